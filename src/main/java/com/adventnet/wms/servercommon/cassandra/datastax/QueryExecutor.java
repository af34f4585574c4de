package com.adventnet.wms.servercommon.cassandra.datastax;

import com.adventnet.wms.servercommon.cassandra.CassandraStats;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.RegularStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.SimpleStatement;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.exceptions.SyntaxError;

import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryExecutor {
	
	private static final Logger LOGGER = Logger.getLogger(QueryExecutor.class.getName());
	
	public enum Operation {
		PUT("put"), GET("get"), DEL("del"), INCR("incr"), PREPARE("prepare"), UNSPECIFIED("unspecified"); 
		
		private final String value; 
		Operation(String value) {
			this.value = value;
		}
		
		public String value() {
			return this.value; 
		}
	}
	
	private static final String TABLE_UNSPECIFIED = "unspecified";
	
	/**
	 * 
	 * @param dsession
	 * @param table
	 * @param stmt_or_query
	 * @param values
	 * @return ResultSet
	 * @throws Exception
	 */
	private static ResultSet safeExecute(DatastaxSession dsession, String table, Object stmt_or_query, Object... values) throws Exception {
		Statement statement;
		if(!dsession.isInstrumentationEnabled()) {
			statement = getStatementObject(dsession, table, stmt_or_query, values);
		}else{
			statement = (Statement) stmt_or_query;
		}
		LOGGER.fine("QE executing statement: " + statement + " for table: " + table);
		return new WrappedResultSet(dsession, dsession.getSession().execute(statement));
	}
	
	/**
	 * 
	 * @param dsession
	 * @param stmt_or_query
	 * @return PreparedStatement
	 * @throws Exception
	 */
	private static PreparedStatement safePrepare(DatastaxSession dsession, Object stmt_or_query) throws Exception {
		if(stmt_or_query instanceof RegularStatement) { 
			LOGGER.fine("QE preparing statement: " + stmt_or_query);
			return dsession.getSession().prepare((RegularStatement) stmt_or_query); 
		}
		if(stmt_or_query instanceof String) { 
			LOGGER.fine("QE preparing query: " + stmt_or_query);
			return dsession.getSession().prepare((String) stmt_or_query); 
		}
		throw new IllegalArgumentException("Illegal argument passed: " + stmt_or_query);
	}
	
	/**
	 * 
	 * @param dsession
	 * @param table
	 * @param stmt_or_query
	 * @param values
	 * @return Statement
	 * @throws Exception
	 */
	private static Statement getStatementObject(DatastaxSession dsession, String table, Object stmt_or_query, Object... values) throws Exception {
		Statement statement = null;
		if(stmt_or_query instanceof Statement) {
			statement = (Statement) stmt_or_query;
		}else if(stmt_or_query instanceof String) {
			if(values != null && values.length > 0) {
				if(dsession.isProtocolVersionV1()) { throw new UnsupportedOperationException("Parameterized statements not supported in V1"); }
				statement = new SimpleStatement((String) stmt_or_query, values);
			}else {
				statement = new SimpleStatement((String) stmt_or_query);
			}
		}else {
			throw new IllegalArgumentException("Illegal argument passed: " + stmt_or_query);
		}
		
		DatastaxSession.TableProps props = dsession.getPropsFor(table);
		if(props != null) {
			if(statement.getConsistencyLevel() == null && props.consistencylevel != null) {
				LOGGER.finer("Setting table level consistencylevel: " + props.consistencylevel);
				statement.setConsistencyLevel(props.consistencylevel); 
			}
			if(!dsession.isProtocolVersionV1() && statement.getFetchSize() <= 0 && props.fetchsize > 0) { 
				LOGGER.finer("Setting table level fetchsize: " + props.fetchsize);
				statement.setFetchSize(props.fetchsize); //V2
			}
			if(statement.getRetryPolicy() == null && props.retrypolicy != null) { 
				LOGGER.finer("Setting table level retrypolicy: " + props.retrypolicy);
				statement.setRetryPolicy(props.retrypolicy); 
			}
		}
		return statement;
	}
	
	/**
	 * 
	 * @param dsession
	 * @param opr
	 * @param table
	 * @param stmt_or_query
	 * @param values
	 * @return ResultSet
	 * @throws Exception
	 */
	private static ResultSet instrumentAndExecute(DatastaxSession dsession, Operation opr, String table, Object stmt_or_query, Object... values) throws Exception {
		long startTime = System.currentTimeMillis();
		Object statsref = null;
		ResultSet resultset = null;
		
		//Prepare for safe-exec
		if(table == null) {
			table = TABLE_UNSPECIFIED;
		}
		if(opr == null) {
			opr = Operation.UNSPECIFIED;
		}
		
		//Get Statement object
		Statement statement;
		try {
			statement = getStatementObject(dsession, table, stmt_or_query, values);
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "QE error while getting statement object for statement or query passed --> ", e);
			throw e;
		}
		
		//Execute the statement and update stats
		try {
			statsref = CassandraStats.start(opr.value(), table);
			resultset = safeExecute(dsession, table, statement, values);
			CassandraStats.hit(opr.value(), table, startTime, statsref, resultset, statement);
			return resultset;
		}catch(Exception e) {
			if(e instanceof SyntaxError) { statement = null; }
			CassandraStats.hitFailure(opr.value(), table, startTime, statsref, statement, e);
			throw e;
		}
	}
	
	/**
	 * 
	 * @param dsession
	 * @param table
	 * @param stmt_or_query
	 * @return PreparedStatement
	 * @throws Exception
	 */
	private static PreparedStatement instrumentAndPrepare(DatastaxSession dsession, String table, Object stmt_or_query) throws Exception {
		long startTime = System.currentTimeMillis();
		Object statsref = null;
		PreparedStatement preparedstatement = null;
		
		//Prepare for safe-prepare
		if(table == null) {
			table = TABLE_UNSPECIFIED;
		}
		
		//Get a prepared statement and update stats
		try {
			statsref = CassandraStats.start(Operation.PREPARE.value(), table);
			preparedstatement = safePrepare(dsession, stmt_or_query);
			CassandraStats.hit(Operation.PREPARE.value(), table, startTime, statsref, preparedstatement);
			return preparedstatement;
		}catch(Exception e) {
			Statement statement = null;
			if(!(e instanceof SyntaxError)) { // No statement is reported for a SyntaxError
				try {
					statement = getStatementObject(dsession, table, stmt_or_query);
				}catch(Exception exception) { 
					LOGGER.info("QE Error while creating SimpleStatement object " + exception);
				}
			}
			CassandraStats.hitFailure(Operation.PREPARE.value(), table, startTime, statsref, statement, e);
			throw e;
		}
	}
	
	/**
	 * 
	 * @param dsession
	 * @param statement
	 * @return ResultSet
	 * @throws Exception
	 */
	public static ResultSet execute(DatastaxSession dsession, Statement statement) throws Exception {
		return execute(dsession, null, null, statement);
	}
	
	/**
	 * 
	 * @param dsession
	 * @param query
	 * @param values
	 * @return ResultSet
	 * @throws Exception
	 */
	public static ResultSet execute(DatastaxSession dsession, String query, Object... values) throws Exception {
		return execute(dsession, null, null, query, values);
	}
	
	/**
	 * 
	 * @param dsession
	 * @param query
	 * @return PreparedStatement
	 * @throws Exception
	 */
	public static PreparedStatement prepare(DatastaxSession dsession, String query) throws Exception {
		return prepare(dsession, null, query);
	}
	
	/**
	 * 
	 * @param dsession
	 * @param statement
	 * @return PreparedStatement
	 * @throws Exception
	 */
	public static PreparedStatement prepare(DatastaxSession dsession, RegularStatement statement) throws Exception {
		return prepare(dsession, null, statement);
	}
	
	/**
	 * 
	 * @param dsession
	 * @param opr
	 * @param table
	 * @param statement
	 * @return ResultSet
	 * @throws Exception
	 */
	public static ResultSet execute(DatastaxSession dsession, Operation opr, String table, Statement statement) throws Exception {
		return dsession.isInstrumentationEnabled() ? instrumentAndExecute(dsession, opr, table, statement) : safeExecute(dsession, table, statement);
	}
	
	/**
	 * 
	 * @param dsession
	 * @param opr
	 * @param table
	 * @param query
	 * @param values
	 * @return ResultSet
	 * @throws Exception
	 */
	public static ResultSet execute(DatastaxSession dsession, Operation opr, String table, String query, Object... values) throws Exception {
		return dsession.isInstrumentationEnabled() ? instrumentAndExecute(dsession, opr, table, query, values) : safeExecute(dsession, table, query, values);
	}
	
	/**
	 * 
	 * @param dsession
	 * @param table
	 * @param query
	 * @return PreparedStatement
	 * @throws Exception
	 */
	public static PreparedStatement prepare(DatastaxSession dsession, String table, String query) throws Exception {
		return dsession.isInstrumentationEnabled() ? instrumentAndPrepare(dsession, table, query) : safePrepare(dsession, query);
	}
	
	/**
	 * 
	 * @param dsession
	 * @param table
	 * @param statement
	 * @return PreparedStatement
	 * @throws Exception
	 */
	public static PreparedStatement prepare(DatastaxSession dsession, String table, RegularStatement statement) throws Exception {
		return dsession.isInstrumentationEnabled() ? instrumentAndPrepare(dsession, table, statement) : safePrepare(dsession, statement);
	}
}
