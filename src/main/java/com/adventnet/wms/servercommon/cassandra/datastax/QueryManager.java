/*
 * Feeds prepared-query registrations into a DatastaxSession, either one that is passed in or the
 * one from DatastaxManager.getDefaultSession(), and forwards lookups and forced preparation to
 * that session. Bulk registration reads a Hashtable of entries keyed by table and identifier. Each
 * value is decoded into a query text and an optional prepare type.
 */
package com.adventnet.wms.servercommon.cassandra.datastax;

import com.adventnet.wms.common.HttpDataWraper;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.RegularStatement;

import java.util.Hashtable;
import java.util.logging.Logger;

public class QueryManager {
	
	private static final Logger LOGGER = Logger.getLogger(QueryManager.class.getName());
	
	private static final String KEY_QUERY = "query";
	private static final String KEY_PREPARETYPE = "preparetype";
	
	/**
	 * 
	 * @param dsession
	 * @param querieslist
	 * @throws Exception
	 */
	public static void initializePreparedQueries(DatastaxSession dsession, Hashtable querieslist) throws Exception {
		LOGGER.info("Initializing prepared queries for querieslist: " + querieslist);
		for(Object key: querieslist.keySet()) {
			// Each key must read table:identifier; for example, users:byid gives table users and
			// identifier byid. A key without a colon throws ArrayIndexOutOfBoundsException, and
			// any text after a second colon is ignored.
			String keys[] = (""+key).split(":");
			String table = keys[0];
			String identifier = keys[1];
			// The value's string form is decoded by HttpDataWraper.getObject and must yield a
			// Hashtable, or the cast fails.
			Hashtable value = (Hashtable) HttpDataWraper.getObject(""+ querieslist.get(key));
			String query = (String) value.get(KEY_QUERY);
			// A missing preparetype means on demand; a present one is parsed from its string form,
			// so a non-numeric value throws NumberFormatException.
			int preparetype = value.containsKey(KEY_PREPARETYPE) ? Integer.valueOf(""+value.get(KEY_PREPARETYPE)).intValue() : PreparedQuery.PREPARETYPE_ONDEMAND;
			// Entries are registered one at a time in Hashtable iteration order, so an exception
			// stops the loop and leaves the earlier entries registered.
			dsession.registerPreparedQuery(table, identifier, query, preparetype);
		}
	}
	
	/**
	 * 
	 * @param querieslist
	 * @throws Exception
	 */
	public static void initializePreparedQueries(Hashtable querieslist) throws Exception {
		initializePreparedQueries(DatastaxManager.getDefaultSession(), querieslist);
	}
	
	/**
	 * 
	 * @param table
	 * @param identifier
	 * @param query
	 * @param preparetype
	 * @throws Exception
	 */
	public static void registerPreparedQuery(String table, String identifier, String query, int preparetype) throws Exception {
		DatastaxManager.getDefaultSession().registerPreparedQuery(table, identifier, query, preparetype);
	}
	
	/**
	 * 
	 * @param table
	 * @param identifier
	 * @param regularstatement
	 * @param preparetype
	 * @throws Exception
	 */
	public void registerPreparedQuery(String table, String identifier, RegularStatement regularstatement, int preparetype) throws Exception {
		// An instance method that uses no instance state; like the static methods, it targets the
		// default session.
		DatastaxManager.getDefaultSession().registerPreparedQuery(table, identifier, regularstatement, preparetype);
	}
	
	/**
	 * 
	 * @param table
	 * @param queryidentifier
	 * @return PreparedStatement
	 * @throws Exception
	 */
	public PreparedStatement getPreparedStatement(String table, String queryidentifier) throws Exception {
		// Same lookup as DatastaxSession.getPreparedStatement, so an unknown identifier ends in
		// NullPointerException.
		return DatastaxManager.getDefaultSession().getPreparedQueriesFor(table).get(queryidentifier).getPreparedStatement();
	}
	
	/**
	 * 
	 * @param table
	 * @param queryidentifiers
	 * @throws Exception
	 */
	public void prepareTheseQueries(String table, String...queryidentifiers) throws Exception {
		DatastaxManager.getDefaultSession().prepareTheseQueries(table, queryidentifiers);
	}
}
