/*
 * Holds one query for a table, either as CQL text or as a driver RegularStatement, and turns it
 * into a driver PreparedStatement through QueryExecutor.prepare. Preparation happens either inside
 * the constructor or on the first getPreparedStatement call, depending on the prepare type. Once
 * it succeeds, the result is cached in a volatile field that all callers share. The class also
 * serves as a QueryId whose identifier is the registration key and which always reports itself as
 * preparable.
 */
package com.adventnet.wms.servercommon.cassandra.datastax;

import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.RegularStatement;

import java.util.logging.Logger;

public class DefaultPreparedQueryImpl implements PreparedQuery, QueryId {
	
	private static final Logger LOGGER = Logger.getLogger(DefaultPreparedQueryImpl.class.getName());
	
	private final String identifier;
	
	private final int preparetype;
	private final String query;
	private final RegularStatement regularstatement;
	
	private final DatastaxSession dsession;
	private final String table;
	
	/**
	 * Null until the first successful prepare; volatile so that the unlocked read in
	 * getPreparedStatement sees a fully published statement.
	 */
	private volatile PreparedStatement preparedstatement;
	
	/**
	 * 
	 * @param identifier
	 * @param dsession
	 * @param table
	 * @param query
	 * @param preparetype
	 * @throws Exception
	 */
	public DefaultPreparedQueryImpl(String identifier, DatastaxSession dsession, String table, String query, Integer preparetype) throws Exception {
		this.identifier = identifier;
		// A null type means on demand. Any integer other than PREPARETYPE_ONINIT also acts as on
		// demand, because init compares only against that value; for example, 5 is stored as 5 yet
		// prepared lazily.
		this.preparetype = preparetype == null ? PreparedQuery.PREPARETYPE_ONDEMAND : preparetype.intValue();
		this.dsession = dsession;
		this.table = table;
		this.query = query;
		this.regularstatement = null;
		// Called last, after every field is set, because preparing reads dsession, table, query
		// and regularstatement.
		init();
	}
	
	/**
	 * 
	 * @param identifier
	 * @param dsession
	 * @param table
	 * @param regularstatement
	 * @param preparetype
	 * @throws Exception
	 */
	public DefaultPreparedQueryImpl(String identifier, DatastaxSession dsession, String table, RegularStatement regularstatement, Integer preparetype) throws Exception {
		this.identifier = identifier;
		this.preparetype = preparetype == null ? PreparedQuery.PREPARETYPE_ONDEMAND : preparetype.intValue();
		this.dsession = dsession;
		this.table = table;
		this.query = null;
		this.regularstatement = regularstatement;
		init();
	}
	
	/**
	 * 
	 * @throws Exception 
	 */
	private void init() throws Exception {
		// For on-init queries, a failure to prepare propagates out of the constructor, so the
		// object is never created.
		if(this.preparetype == PreparedQuery.PREPARETYPE_ONINIT) { getPreparedStatement(); }
	}
	
	public String getIdentifier() {
		return this.identifier;
	}
	
	public int getPrepareType() {
		return this.preparetype;
	}
	
	public boolean isPrepared() {
		return this.preparedstatement != null;
	}
	
	public PreparedStatement getPreparedStatement() throws Exception {
		PreparedStatement result = this.preparedstatement;
		// Double-checked: the lock is taken only while nothing is cached, and the recheck stops a
		// second thread from preparing again after the first has finished.
		if(result == null) {
			synchronized(this) {
				LOGGER.info("Inside getPreparedStatement Lock : " + this);
				result = this.preparedstatement;
				if(result == null) {
					// Text takes precedence and the statement is used only when no text was given;
					// a failed prepare leaves the field null, so the next call tries again.
					if(this.query != null) {
						result = (this.preparedstatement = QueryExecutor.prepare(this.dsession, this.table, this.query));
					}else {
						// Reached only when both sources are null.
						if(this.regularstatement == null) { throw new IllegalStateException(); }
						result = (this.preparedstatement = QueryExecutor.prepare(this.dsession, this.table, this.regularstatement));
					}
					
				}
			}
		}
		return result;
	}
	
	public boolean isPreparable() {
		return true;
	}
	
	public String toString() {
		return "[ id: " + this.identifier +  " preptype: " + this.preparetype + " table: " + this.table + " query: " + this.query + " regstmt: " + this.regularstatement + " ]";
	}
}
