/*
 * Adds the rowkey / column1 / value column names, a partition-key validator and select, insert and
 * delete builders to the table model, and supplies row and single-column deletes for subclasses.
 * Queries are prepared by id through prepareQuery, which builds the two common deletes here, hands
 * every other id to the subclass's getStatementToPrepareForQuery, and registers any non-null
 * statement with the session. At call time each delete checks whether its id is prepared and binds
 * it. Otherwise it builds a literal statement with a fresh timestamp, and either way it runs the
 * statement through QueryExecutor as a DEL.
 */
package com.adventnet.wms.servercommon.cassandra.datastax.tablemodels;

import com.adventnet.wms.servercommon.cassandra.CassandraIDGenerator;
import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxSession;
import com.adventnet.wms.servercommon.cassandra.datastax.QueryExecutor;
import com.adventnet.wms.servercommon.cassandra.datastax.QueryId;
import com.adventnet.wms.servercommon.cassandra.datastax.StatementBuilder;
import com.adventnet.wms.servercommon.cassandra.datastax.validation.PartitionKeyValidator;
import com.adventnet.wms.servercommon.cassandra.datastax.validation.ValidatorException;
import com.datastax.driver.core.RegularStatement;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.querybuilder.QueryBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

// Base model for tables laid out as rowkey / column1 / value, with the common delete queries
public abstract class AbstractThriftCompatibleTableModel extends AbstractTableModel {
	private static final Logger LOGGER = Logger.getLogger(AbstractThriftCompatibleTableModel.class.getName());

	protected String name_rowkey;
	protected String name_column1;
	protected String name_value;

	/**
	 * May be null when the session has no validator for the table, and validated then passes keys
	 * through unchecked.
	 */
	protected final PartitionKeyValidator<String> pkvalidator;

	protected final StatementBuilder.SelectStatement select;
	protected final StatementBuilder.InsertStatement insert;
	protected final StatementBuilder.DeleteStatement delete;

	/**
	 * These delete queries are inherited by every subclass, and both are marked preparable, so
	 * allPreparableIds always includes them.
	 */
	public enum CommonQuery implements QueryId {
		DELETECOLUMN(true), DELETEROW(true);

		private final boolean ispreparable;

		private CommonQuery(boolean ispreparable) {
			this.ispreparable = ispreparable;
		}

		@Override
		public String getIdentifier() {
			return this.name();
		}

		@Override
		public boolean isPreparable() {
			return this.ispreparable;
		}
	}

	/**
	 * Returns the preparable common ids followed by the preparable subclass ids in the order
	 * given. For example, passing the four CounterQuery values yields DELETECOLUMN, DELETEROW,
	 * GETONE, INCREMENT, DELETEONE, DELETEFULLROW.
	 */
	protected static QueryId[] allPreparableIds(QueryId...subclassvalues) {
		List<QueryId> allpreparableids = new ArrayList<>(CommonQuery.values().length + subclassvalues.length);

		for(QueryId queryid : CommonQuery.values()) {
			if(queryid.isPreparable()) {
				allpreparableids.add(queryid);
			}
		}

		for(QueryId queryid : subclassvalues) {
			if(queryid.isPreparable()) {
				allpreparableids.add(queryid);
			}
		}

		return allpreparableids.toArray(new QueryId[0]);
	}

	public AbstractThriftCompatibleTableModel(DatastaxSession dsession, String table, String name_rowkey, String name_column1, String name_value) {
		super(dsession, table);
		this.name_rowkey = name_rowkey;
		this.name_column1 = name_column1;
		this.name_value = name_value;

		// The validator and the builders are fixed for each instance, and all three builders are
		// keyed on the rowkey column.
		this.pkvalidator = dsession.getPartitionKeyValidator(table);
		this.select = StatementBuilder.select(dsession, table, name_rowkey);
		this.insert = StatementBuilder.insert(dsession, table, name_rowkey);
		this.delete = StatementBuilder.delete(dsession, table, name_rowkey);
	}

	/**
	 * Throws ValidatorException before any statement is sent when the validator rejects the key
	 * for this operation. Otherwise it returns the key unchanged so it can sit inline in a bind
	 * chain.
	 */
	protected String validated(QueryExecutor.Operation opr, String pkvalue) throws ValidatorException {
		if(pkvalidator != null) {
			pkvalidator.validate(opr, pkvalue);
		}

		return pkvalue;
	}

	protected void prepareQueries(Map<QueryId, Integer> queryidmap) throws Exception {
		// Each entry's value is the prepare type handed to the session, and ids are prepared in
		// the map's iteration order.
		for(QueryId queryid : queryidmap.keySet()) {
			prepareQuery(queryid, queryidmap.get(queryid));
		}
	}

	protected void prepareQuery(QueryId querytoprepare, Integer preparetype) throws Exception {
		RegularStatement query = null;

		// Non-preparable ids are skipped silently rather than causing a failure.
		if(querytoprepare.isPreparable() == false) {
			return;
		}

		if(querytoprepare == CommonQuery.DELETECOLUMN) {
			// Under protocol V1 no statement is built, so nothing is registered for this id, and
			// deleteColumn takes its literal branch whenever the session reports the id as
			// unprepared.
			if(dsession.isProtocolVersionV1() == false) {
				// The first argument is the timestamp slot, left as an unnamed marker. The rowkey
				// and column1 markers are named so that deleteColumn can set them by column name.
				query = delete.byFirstClusteringKey(QueryBuilder.bindMarker(), QueryBuilder.bindMarker(this.name_rowkey), this.name_column1, QueryBuilder.bindMarker(this.name_column1));
			}
		} else if(querytoprepare == CommonQuery.DELETEROW) {
			if(dsession.isProtocolVersionV1() == false) {
				query = delete.byPartitionKey(QueryBuilder.bindMarker(), QueryBuilder.bindMarker(this.name_rowkey));
			}
		} else {
			// Any other id goes to the subclass, which may return null so that nothing is
			// registered.
			query = getStatementToPrepareForQuery(querytoprepare);
		}

		if(query != null) {
			registerPreparedQuery(querytoprepare, query, preparetype);
		}
	}

	protected abstract RegularStatement getStatementToPrepareForQuery(QueryId querytoprepare) throws Exception;

	public void deleteColumn(String key, String cname) throws Exception {
		Statement query = null;

		try {
			// Validation runs only on the prepared path, and the literal branch below uses the key
			// as given.
			if(super.isPreparedQuery(CommonQuery.DELETECOLUMN) == true) {
				query = super.getPreparedStatement(CommonQuery.DELETECOLUMN).bind()
						.setString(this.name_rowkey, validated(QueryExecutor.Operation.DEL, key))
						.setString(this.name_column1, cname)
						.setLong(BM_TIMESTAMP, CassandraIDGenerator.getTimeStamp());
			} else {
				query = delete.byFirstClusteringKey(CassandraIDGenerator.getTimeStamp(), key, this.name_column1, cname);
			}

			LOGGER.fine("Deleting column for key: " + key + " cname: " + cname);

			QueryExecutor.execute(this.dsession, QueryExecutor.Operation.DEL, this.table, query);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception in AbstractThriftCompatibleTableModel#deleteColumn", e);
			throw e;
		}
	}

	/**
	 * Sends one delete per name through deleteColumn, so a subclass override is the one used. An
	 * empty list sends nothing, and a failure stops the loop with the earlier deletes already
	 * applied.
	 */
	public void deleteColumn(String key, ArrayList<String> cnames) throws Exception {
		for(String cname : cnames) {
			deleteColumn(key, cname);
		}
	}

	public void deleteRow(String key) throws Exception {
		Statement query = null;

		try {
			if(super.isPreparedQuery(CommonQuery.DELETEROW) == true) {
				query = super.getPreparedStatement(CommonQuery.DELETEROW).bind()
						.setString(this.name_rowkey, validated(QueryExecutor.Operation.DEL, key))
						.setLong(BM_TIMESTAMP, CassandraIDGenerator.getTimeStamp());
			} else {
				// The timestamp is taken from CassandraIDGenerator at call time, the same source
				// the prepared branch binds.
				query = delete.byPartitionKey(CassandraIDGenerator.getTimeStamp(), key);
			}

			LOGGER.fine("Deleting row for key: " + key);

			QueryExecutor.execute(this.dsession, QueryExecutor.Operation.DEL, this.table, query);
		} catch (Exception e) {
			// The exception is logged and then rethrown, so callers still receive the original
			// exception.
			LOGGER.log(Level.SEVERE,"Exception in AbstractThriftCompatibleTableModel#deleteRow", e);
			throw e;
		}
	}
}
