/*
 * Reads, increments and deletes long counter values in a rowkey / column1 / value table, one
 * counter per key and column pair. Each operation checks whether its CounterQuery id is prepared
 * in the session and binds it, or otherwise builds an equivalent literal statement. An optional
 * consistency level is then applied, and the statement runs through QueryExecutor. The build
 * factories create the model and prepare the requested ids straight away, with this class
 * supplying the statements for its own ids. Unlike in the base class, deletes here carry no
 * timestamp, and reading a missing counter gives 0.
 */
package com.adventnet.wms.servercommon.cassandra.datastax.tablemodels;

import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxSession;
import com.adventnet.wms.servercommon.cassandra.datastax.QueryExecutor;
import com.adventnet.wms.servercommon.cassandra.datastax.QueryId;
import com.adventnet.wms.servercommon.cassandra.datastax.StatementBuilder;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.RegularStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.querybuilder.QueryBuilder;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CounterModel extends AbstractThriftCompatibleTableModel {
	private static final Logger LOGGER = Logger.getLogger(CounterModel.class.getName());

	/**
	 * Builds the increment statement over the rowkey, column1 and value columns.
	 */
	private final StatementBuilder.UpdateStatement update;

	public enum CounterQuery implements QueryId {
		/**
		 * All four ids are preparable, and the no-argument constructor would mark an id as not
		 * preparable.
		 */
		GETONE(true), INCREMENT(true), DELETEONE(true), DELETEFULLROW(true);

		private final boolean ispreparable;

		private CounterQuery() {
			this(false);
		}

		private CounterQuery(boolean ispreparable) {
			this.ispreparable = ispreparable;
		}

		@Override
		public boolean isPreparable() {
			return this.ispreparable;
		}

		@Override
		public String getIdentifier() {
			return this.name();
		}
	}

	/**
	 * Hides the inherited helper of the same name and returns only the four CounterQuery ids,
	 * without DELETECOLUMN and DELETEROW.
	 */
	public static QueryId[] allPreparableIds() {
		return CounterQuery.values();
	}

	public CounterModel(DatastaxSession dsession, String tablename, String name_rowkey, String name_column1, String name_value) {
		super(dsession, tablename, name_rowkey, name_column1, name_value);
		update = new StatementBuilder.UpdateStatement(dsession, tablename, name_rowkey, name_column1, name_value);
	}

	public static CounterModel build(DatastaxSession dsession, String tablename, String name_rowkey, String name_column1, String name_value) throws Exception {
		return new CounterModel(dsession, tablename, name_rowkey, name_column1, name_value);
	}

	/**
	 * Every id is prepared with the same prepare type. A null array prepares nothing, and
	 * prepareQuery skips ids that are not preparable.
	 */
	public static CounterModel build(DatastaxSession dsession, String tablename, String name_rowkey, String name_column1, String name_value, int preparetype, QueryId...queriestoprepare) throws Exception {
		CounterModel countermodel = new CounterModel(dsession, tablename, name_rowkey, name_column1, name_value);

		if(queriestoprepare != null) {
			for(QueryId query : queriestoprepare) {
				countermodel.prepareQuery(query, preparetype);
			}
		}

		return countermodel;
	}

	/**
	 * In this variant each id carries its own prepare type from the map.
	 */
	public static CounterModel build(DatastaxSession dsession, String tablename, String name_rowkey, String name_column1, String name_value, Map<QueryId, Integer> queriestoprepare) throws Exception {
		CounterModel countermodel = new CounterModel(dsession, tablename, name_rowkey, name_column1, name_value);
		countermodel.prepareQueries(queriestoprepare);
		return countermodel;
	}

	@Override
	protected RegularStatement getStatementToPrepareForQuery(QueryId querytoprepare) throws Exception {
		RegularStatement query = null;

		if(querytoprepare == CounterQuery.GETONE) {
			// The first unnamed marker takes the row key and the second takes the column name,
			// which is the positional order in which get binds them.
			query = this.select.byFirstClusteringColumn(new String[]{this.name_value}, QueryBuilder.bindMarker(), this.name_column1, QueryBuilder.bindMarker());
		} else if(querytoprepare == CounterQuery.INCREMENT) {
			// All three markers are named after their columns so that increment can bind them by
			// name.
			query = update.incrementValueColumn(QueryBuilder.bindMarker(this.name_rowkey), QueryBuilder.bindMarker(this.name_column1), QueryBuilder.bindMarker(this.name_value));
		} else if(querytoprepare == CounterQuery.DELETEONE) {
			if(dsession.isProtocolVersionV1() == false) {
				// Null goes where the base class passes a timestamp, so this delete has only the
				// rowkey and column1 markers. Under protocol V1 the method returns null and
				// nothing is registered.
				query = this.delete.byFirstClusteringKey(null, QueryBuilder.bindMarker(this.name_rowkey), this.name_column1, QueryBuilder.bindMarker(this.name_column1));
			}
		} else if(querytoprepare == CounterQuery.DELETEFULLROW) {
			if(dsession.isProtocolVersionV1() == false) {
				query = this.delete.byPartitionKey(null, QueryBuilder.bindMarker(this.name_rowkey));
			}
		}

		// The result is null for any id not listed above, so prepareQuery registers nothing for
		// it.
		return query;
	}

	/**
	 * Adds 1 and leaves the consistency level unset.
	 */
	public void increment(String key, String cname) throws Exception {
		increment(key, cname, 1L, null);
	}

	public void increment(String key, String cname, long value) throws Exception {
		increment(key, cname, value, null);
	}

	public void increment(String key, String cname, long value, ConsistencyLevel consistencylevel) throws Exception {
		Statement query = null;

		try {
			if(super.isPreparedQuery(CounterQuery.INCREMENT) == true) {
				query = super.getPreparedStatement(CounterQuery.INCREMENT).bind()
						.setString(this.name_rowkey, validated(QueryExecutor.Operation.INCR, key))
						.setString(this.name_column1, cname)
						.setLong(this.name_value, value);
			} else {
				// Here the key is not passed through validated, unlike in the prepared branch.
				query = update.incrementValueColumn(key, cname, value);
			}

			// A null level leaves the statement as built. The level is set after either branch, so
			// both paths apply it.
			if(consistencylevel != null) {
				query.setConsistencyLevel(consistencylevel);
			}

			LOGGER.fine("CounterModel#increment for key: " + key + " cname: " + cname + " value: " + value + " cl: "+ consistencylevel);

			QueryExecutor.execute(this.dsession, QueryExecutor.Operation.INCR, this.table, query);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception in CounterModel#incr", e);
			throw e;
		}
	}

	/**
	 * Reads with no explicit consistency level.
	 */
	public long get(String key, String cname) throws Exception {
		return get(key, cname, null);
	}

	public long get(String key, String cname, ConsistencyLevel consistencylevel) throws Exception {
		ResultSet resultset = null;
		Statement query = null;

		try {
			if(super.isPreparedQuery(CounterQuery.GETONE) == true) {
				// Binds by position, key first and then cname, matching the marker order in
				// getStatementToPrepareForQuery.
				query = super.getPreparedStatement(CounterQuery.GETONE).bind(validated(QueryExecutor.Operation.GET, key), cname);
			} else {
				query = this.select.byFirstClusteringColumn(new String[]{this.name_value}, key, this.name_column1, cname);
			}

			if(consistencylevel != null) {
				query.setConsistencyLevel(consistencylevel);
			}

			LOGGER.fine("CounterModel#get for key: " + key + " cname: " + cname + " cl: "+ consistencylevel);

			resultset = QueryExecutor.execute(this.dsession, QueryExecutor.Operation.GET, this.table, query);

			// A counter that was never incremented, or a null result from the executor, reads as 0
			// instead of failing; for example, get on an unused key returns 0L.
			if(resultset == null) {
				return 0L;
			}

			Row row = resultset.one();

			if(row == null) {
				return 0L;
			}

			// Only the first row is read, since the query selects the value for one column1 under
			// one key.
			return row.getLong(this.name_value);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception in CounterModel#get", e);
			throw e;
		}
	}

	/**
	 * Overrides the base delete to use DELETEONE without a timestamp, so the base
	 * deleteColumn(key, list) also runs through this method.
	 */
	@Override
	public void deleteColumn(String key, String cname) throws Exception {
		Statement query = null;

		try {
			if(super.isPreparedQuery(CounterQuery.DELETEONE) == true) {
				query = super.getPreparedStatement(CounterQuery.DELETEONE).bind()
						.setString(this.name_rowkey, validated(QueryExecutor.Operation.DEL, key))
						.setString(this.name_column1, cname);
			} else {
				// Null timestamp, matching the prepared DELETEONE, which binds only the key and
				// the column name.
				query = delete.byFirstClusteringKey(null, key, this.name_column1, cname);
			}

			LOGGER.fine("CounterModel#deleteColumn for key: " + key + " cname: " + cname);

			QueryExecutor.execute(this.dsession, QueryExecutor.Operation.DEL, this.table, query);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception in CounterModel#deleteColumn", e);
			throw e;
		}
	}

	/**
	 * Follows the same pattern for the whole row using DELETEFULLROW, and logs and rethrows any
	 * failure.
	 */
	@Override
	public void deleteRow(String key) throws Exception {
		Statement query = null;

		try {
			if(super.isPreparedQuery(CounterQuery.DELETEFULLROW) == true) {
				query = super.getPreparedStatement(CounterQuery.DELETEFULLROW).bind()
						.setString(this.name_rowkey, validated(QueryExecutor.Operation.DEL, key));
			} else {
				// Null timestamp, matching the prepared DELETEFULLROW, which binds only the row
				// key.
				query = delete.byPartitionKey(null, key);
			}

			LOGGER.fine("CounterModel#deleteRow for key: " + key);

			QueryExecutor.execute(this.dsession, QueryExecutor.Operation.DEL, this.table, query);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception in CounterModel#deleteRow", e);
			throw e;
		}
	}
}
