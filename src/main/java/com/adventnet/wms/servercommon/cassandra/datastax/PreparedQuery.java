/*
 * Contract for a query that yields a driver PreparedStatement, prepared either eagerly or on
 * demand, and that reports whether preparation has happened yet.
 */
package com.adventnet.wms.servercommon.cassandra.datastax;

import com.datastax.driver.core.PreparedStatement;

public interface PreparedQuery {
	
	public static final int PREPARETYPE_ONINIT = 0;
	public static final int PREPARETYPE_ONDEMAND = 1;
	
	/**
	 * 
	 * @return PREPARETYPE_ONINIT / PREPARETYPE_ONDEMAND
	 */
	public int getPrepareType();
	
	/**
	 * 
	 * @return isPrepared
	 */
	public boolean isPrepared();
	
	/**
	 * 
	 * @return PreparedStatement
	 */
	public PreparedStatement getPreparedStatement() throws Exception;
}
