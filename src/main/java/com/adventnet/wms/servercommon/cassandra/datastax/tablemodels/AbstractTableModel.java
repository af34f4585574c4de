/*
 * Holds a session and a table name, and forwards prepared-statement checks, lookups and
 * registrations to that session. Each call passes the table together with the query's identifier
 * string, so subclasses refer to queries only by QueryId.
 */
package com.adventnet.wms.servercommon.cassandra.datastax.tablemodels;

import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxSession;
import com.adventnet.wms.servercommon.cassandra.datastax.QueryId;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.RegularStatement;

public abstract class AbstractTableModel implements TableModel {
	protected DatastaxSession dsession;
	protected String table;

	public AbstractTableModel(DatastaxSession dsession, String table) {
		this.dsession = dsession;
		this.table = table;
	}

	/**
	 * QueryIds reach the session only as their identifier strings, so for this table the session
	 * cannot tell apart two ids whose identifiers match.
	 */
	protected boolean isPreparedQuery(QueryId query) {
		return dsession.isPreparedQuery(table, query.getIdentifier());
	}

	protected PreparedStatement getPreparedStatement(QueryId query) throws Exception {
		return dsession.getPreparedStatement(table, query.getIdentifier());
	}

	protected void registerPreparedQuery(QueryId query, RegularStatement statement, Integer preparetype) throws Exception {
		dsession.registerPreparedQuery(table, query.getIdentifier(), statement, preparetype);
	}

	@Override
	public String toString() {
		// Gives the concrete class name and the table, for example CounterModel(counts) for a
		// counter model on a table named counts.
		return this.getClass().getSimpleName() + "(" + table + ")";
	}
}
