/*
 * Collects per-query Cassandra statistics in two places: in-process counters (a grand total, a
 * count per operation name and a CFStats per table name) and rows sent to StatsDB. Callers take an
 * optional handler reference from start, run the query, then call one of the hit or hitFailure
 * overloads with the start time; every overload reaches the nine-argument hit. That method updates
 * the in-memory counters with the caller's operation and table names and notifies any handler. It
 * then derives its own operation, table and host from the ResultSet or statement for the StatsDB
 * rows. getStats reads the counters and reset zeroes them.
 */
package com.adventnet.wms.servercommon.cassandra;

import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxManager;
import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxSession;
import com.adventnet.wms.servercommon.cassandra.datastax.QueryExecutor;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.counters.RangeCounter;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.exceptions.CoordinatorException;
import com.datastax.driver.core.exceptions.InvalidQueryException;
import com.datastax.driver.core.exceptions.NoHostAvailableException;
import com.datastax.driver.core.exceptions.QueryExecutionException;
import com.datastax.driver.core.exceptions.QueryValidationException;
import com.datastax.driver.core.exceptions.ReadTimeoutException;
import com.datastax.driver.core.exceptions.UnsupportedFeatureException;
import com.datastax.driver.core.exceptions.WriteTimeoutException;
import com.datastax.driver.core.querybuilder.BuiltStatement;
import com.datastax.driver.core.querybuilder.Delete;
import com.datastax.driver.core.querybuilder.Insert;
import com.datastax.driver.core.querybuilder.Select;
import com.datastax.driver.core.querybuilder.Update;

import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CassandraStats {
	private static final Logger LOGGER   = Logger.getLogger(CassandraStats.class.getName());
	public static final String      INIT = "init";
	public static final String      PUT  = "put";
	public static final String      GET  = "get";
	public static final String      DEL  = "del";
	public static final String      INCR = "incr";
	public static final String      UNKNOWN = "unknown";

	/**
	 * Count of all hit calls that got this far since the last reset; getStats hands out this
	 * object itself, so readers see later increments.
	 */
	private static AtomicLong total = new AtomicLong(0L);
	/**
	 * Operation name to call count, keyed by the opr string the caller passes; reset replaces the
	 * whole map rather than clearing it.
	 */
	private static ConcurrentHashMap<String, AtomicLong> totalOps= new ConcurrentHashMap<String, AtomicLong>();
    /**
     * Table name, as passed by the caller, to its CFStats; entries are only ever added, and reset
     * zeroes them without removing them.
     */
    private static ConcurrentHashMap<String, CFStats> cf= new ConcurrentHashMap<String, CFStats>();

	/** Returns a reference that should be passed to the stats methods */
	public static Object start(String opr, String cfname)
	{
		// The reference is whatever the handler produces; without a handler it is null, and hit
		// passes it to handleComplete unchanged.
		if(DatastaxManager.getStatsHandler() != null)
			return DatastaxManager.getStatsHandler().handleStart(cfname,opr);
		return null;
	}

    /**
     * Success overloads: each forwards to the full hit with success true and null for every source
     * it does not take.
     */
    public static void hit(String opr, String cfname, long sTime, Object reference) {
        hit(opr, cfname, sTime, true, reference, null, null, null, null);

    }

    /**
     * Passing the ResultSet lets the full hit take the host address from the driver's execution
     * info and the table name from the column metadata.
     */
    public static void hit(String opr,String cfname,long sTime, Object reference, ResultSet rs, Statement queryStatement) {
        hit(opr, cfname, sTime, true, reference, rs, null, queryStatement, null);
    }
    
    public static void hit(String opr,String cfname,long sTime, Object reference, PreparedStatement preparedStatement) {
        hit(opr, cfname, sTime, true, reference, null, preparedStatement, null, null);
    }

    /**
     * Failure overloads set success false; when an exception is given, the full hit logs it and
     * counts it in StatsDB.
     */
    public static void hitFailure(String opr, String cfname, long sTime, Object reference) {
        hit(opr, cfname, sTime, false, reference, null, null, null, null);
    }

    public static void hitFailure(String opr,String cfname,long sTime, Object reference, Statement statement, Exception failException) {
        hit(opr, cfname, sTime, false, reference, null, null, statement, failException);
    }

    public static void hitFailure(String opr,String cfname,long sTime, Object reference, PreparedStatement preparedStatement, Exception failException) {
        hit(opr, cfname, sTime, false, reference, null, preparedStatement, null, failException);
    }


    /**
     * Single-source shortcuts into getOperation and getCfName; the source not supplied is passed
     * as null, which decides the branch taken there.
     */
    private static String getOperation(Statement statement) {
        return getOperation(statement, null);
    }

    private static String getOperation(PreparedStatement preparedStatement) {
        return getOperation(null, preparedStatement);
    }

    private static String getCfName(ResultSet rs, Statement statement, String opr, String keyspace) {
        return getCfName(rs, null, statement, opr, keyspace);
    }

    private static String getCfName(ResultSet rs, PreparedStatement preparedStatement, String opr, String keyspace) {
        return getCfName(rs, preparedStatement, null, opr, keyspace);
    }

    private static String getCfName(PreparedStatement preparedStatement, String opr, String keyspace) {
        return getCfName(null, preparedStatement, null, opr, keyspace);
    }

    private static String getCfName(Statement statement, String opr, String keyspace) {
        return getCfName(null, null, statement, opr, keyspace);
    }

    /**
     * Maps a query to GET, PUT, DEL or INCR. Query-builder statements are classified by Java type,
     * including intermediate clause types such as Select.Where. Anything else is classified by the
     * exact text before the first space, so 'SELECT * FROM t' gives GET but 'select * from t'
     * gives UNKNOWN. The Statement is used in preference to the PreparedStatement.
     */
    private static String getOperation(Statement statement, PreparedStatement preparedStatement) {
        String opr = UNKNOWN;
        // A BuiltStatement whose type matches none of the listed classes stays UNKNOWN.
        if (statement instanceof  BuiltStatement) {
            try {
                if (statement instanceof  Select || statement instanceof  Select.Where) {
                    opr = GET;
                } else if (statement instanceof Insert || statement instanceof Insert.Options) {
                    opr = PUT;
                } else if (statement instanceof Delete || statement instanceof Delete.Conditions ||
                        statement instanceof Delete.Options || statement instanceof Delete.Where) {
                    opr = DEL;
                } else if (statement instanceof Update || statement instanceof Update.Assignments ||
                        statement instanceof Update.Conditions || statement instanceof Update.IfExists ||
                        statement instanceof Update.Options || statement instanceof Update.Where) {
                    opr = INCR;
                }
            } catch (Exception e) {
                LOGGER.info("CASS_STATS --> Error while getting opr from query (BuiltStatement) ["+ statement.toString() +"] --> "+e);
            }
        } else {
            String queryStr = null;
            int idx = 0;
            try {
                if (statement != null) {
                    queryStr = statement.toString();
                } else {
                    queryStr = preparedStatement.getQueryString();
                }
                // A query with no space gives -1, so substring throws, the catch logs it and
                // UNKNOWN is returned; a null Statement together with a null PreparedStatement
                // ends the same way.
                idx = queryStr.indexOf(" ");
                String oprStr = queryStr.substring(0, idx);
                
                switch (oprStr) {
                    case "SELECT":
                        opr = GET;
                        break;
                    case "INSERT":
                        opr = PUT;
                        break;
                    case "DELETE":
                        opr = DEL;
                        break;
                    case "UPDATE":
                        opr = INCR;
                        break;
                    default:
                        break;
                }

            } catch (Exception e) {
                LOGGER.info("CASS_STATS --> Error while getting opr from query (string parsing) [query: " + queryStr + "][endIdx: " + idx + "] --> " + e);
            }
        }
        
        return opr;
    }

    /**
     * Finds the table name in this order: the table of the first result column, the table of the
     * first bind variable of the prepared statement, and otherwise parsing the query text. If
     * parsing throws, the exception is logged and the last value assigned to cfname is returned,
     * which is UNKNOWN when the failure came before the first substring.
     */
    private static String getCfName(ResultSet rs, PreparedStatement preparedStatement, Statement statement, String opr, String keyspace) {
        String cfname = UNKNOWN;
        
        if (rs != null && rs.getColumnDefinitions().size() > 0) {
            cfname = rs.getColumnDefinitions().getTable(0);
        } else if (preparedStatement != null && preparedStatement.getVariables().size() > 0) {
            cfname = preparedStatement.getVariables().getTable(0);
        } else {
            int idx = 0, endIdx = 0, checkDotIdx = 0;
            String queryStr = null;

            try {
                String keyspaceFromStatement;

                // Only when no ResultSet is given but a PreparedStatement is does the text come
                // from the prepared query; otherwise the Statement supplies both the text and the
                // keyspace.
                if (rs != null) {
                    keyspaceFromStatement = statement.getKeyspace();
                    queryStr = statement.toString();
                } else if (preparedStatement != null) {
                    keyspaceFromStatement = preparedStatement.getQueryKeyspace();
                    queryStr = preparedStatement.getQueryString();
                } else {
                    keyspaceFromStatement = statement.getKeyspace();
                    queryStr = statement.toString();
                }

                // A PREPARE call names no data operation, so the real one is read from the query
                // text to know where the table name starts.
                if (opr.equals(QueryExecutor.Operation.PREPARE.value())) {
                    opr = getOperation(statement, preparedStatement);
                }

                // idx becomes the start of the table name: just past ' FROM ' for SELECT and
                // DELETE, 12 for 'INSERT INTO ', 7 for 'UPDATE '. The DELETE search starts at 6 so
                // that 'DELETE FROM' matches directly. If ' FROM ' is missing, idx stays -1, the
                // substring below throws and UNKNOWN comes back through the catch.
                switch (opr) {
                    case GET:
                        idx = queryStr.indexOf(" FROM ", 7);
                        if(idx > 0) {
                            idx += 6;
                        }

                        break;
                    case PUT:
                        idx = 12;
                        break;
                    case DEL:
                        idx = queryStr.indexOf(" FROM ", 6);
                        if(idx > 0) {
                            idx += 6;
                        }
                        break;
                    case INCR:
                        idx = 7;
                        break;
                    default:
                        return cfname;
                }

                // The name ends at the next space, or at the end of the text minus a trailing ';'.
                // Example: 'SELECT * FROM ks.users WHERE id=?' gives idx 14 and endIdx 22, so
                // 'ks.users'.
                endIdx = queryStr.indexOf(" ", idx);

                if (endIdx < 0) {
                    endIdx = queryStr.endsWith(";") ? queryStr.length() - 1 : queryStr.length();
                }

                cfname = queryStr.substring(idx, endIdx);

                // checkDotIdx is where the dot after the keyspace is expected: the statement
                // keyspace's length ('ks' gives 2, and 'ks.users' has its '.' at 2, leaving
                // 'users'). Without a statement keyspace, it is derived from the session keyspace,
                // plus 3 when that keyspace starts with a quote.
                if (keyspaceFromStatement != null) {
                    checkDotIdx = keyspaceFromStatement.length();
                } else {
                    checkDotIdx = keyspace.length() - 1;

                    if (keyspace.charAt(0) == '"') {
                        checkDotIdx += 3;
                    }
                }

                // Names no longer than checkDotIdx are kept whole; otherwise, if the dot is not at
                // the expected place, the first '.' is used, and no dot (-1) or a dot at position
                // 0 leaves the name unchanged.
                if (cfname.length() > checkDotIdx) {
                    if (cfname.charAt(checkDotIdx) != '.') {
                        checkDotIdx = cfname.indexOf(".");
                    }

                    if (checkDotIdx > 0) {
                        cfname = cfname.substring(checkDotIdx + 1);
                    }
                }

                // A name starting with a quote loses its first and last characters, so '"Users"'
                // becomes 'Users'.
                if (cfname.charAt(0) == '"') {
                    cfname = cfname.substring(1, cfname.length() - 1);
                }

                // Tabs and line breaks are replaced with the NUL character rather than removed, so
                // the name keeps its length.
                cfname = cfname.replace('\t', '\0');
                cfname = cfname.replace('\n', '\0');
                cfname = cfname.replace('\r', '\0');

            } catch (Exception e) {
                LOGGER.info("Error while getting cfname [query: " + queryStr + "][opr: " + opr + "][startIdx: " + idx + "][endIdx: " + endIdx + "][checkDotIdx: " + checkDotIdx + "][cfname: " + cfname + "] --> " + e);
            }
        }

        return cfname;
    }

    /**
     * Counts one StatsDB error under a code chosen by exception type, then writes a
     * 'cassandradberror' row with the cluster, keyspace, table, host, server type, operation and
     * exception class name. The specific types are tested before QueryValidationException and
     * QueryExecutionException, so an exception matching both is counted under its specific code;
     * anything unmatched uses the unhandled code.
     */
    private static void recordErrorInStatsDB(Exception e, String cluster, String keyspace, String cfname, String ip, String opr) {
        if (e instanceof NoHostAvailableException) {
            StatsDB.recordError(ComponentConstants.CASSANDRADB.getModuleCode(), ComponentConstants.CASSANDRADB.NO_HOST_AVAILABLE_EXCEPTION.getErrorCode(), 1L);
        } else if (e instanceof InvalidQueryException) {
            StatsDB.recordError(ComponentConstants.CASSANDRADB.getModuleCode(), ComponentConstants.CASSANDRADB.INVALID_QUERY_EXCEPTION.getErrorCode(), 1L);
        } else if (e instanceof WriteTimeoutException) {
            StatsDB.recordError(ComponentConstants.CASSANDRADB.getModuleCode(), ComponentConstants.CASSANDRADB.WRITE_TIMEOUT.getErrorCode(), 1L);
        } else if (e instanceof ReadTimeoutException) {
            StatsDB.recordError(ComponentConstants.CASSANDRADB.getModuleCode(), ComponentConstants.CASSANDRADB.READ_TIMEOUT.getErrorCode(), 1L);
        } else if (e instanceof UnsupportedFeatureException) {
            StatsDB.recordError(ComponentConstants.CASSANDRADB.getModuleCode(), ComponentConstants.CASSANDRADB.UNSUPPORTED_FEATURE_IN_PROTOCOL_VERSION.getErrorCode(), 1L);
        } else if (e instanceof QueryValidationException) {
            StatsDB.recordError(ComponentConstants.CASSANDRADB.getModuleCode(), ComponentConstants.CASSANDRADB.QUERY_VALIDATION_EXCEPTION.getErrorCode(), 1L);
        } else if (e instanceof QueryExecutionException) {
            StatsDB.recordError(ComponentConstants.CASSANDRADB.getModuleCode(), ComponentConstants.CASSANDRADB.QUERY_EXECUTION_EXCEPTION.getErrorCode(), 1L);
        } else {
            StatsDB.recordError(ComponentConstants.CASSANDRADB.getModuleCode(), ComponentConstants.CASSANDRADB.UNHANDLED_EXCEPTION.getErrorCode(), 1L);
        }

        StatsDB.addData("cassandradberror", cluster, keyspace, cfname, ip, DC.getServertype(), opr, e.getClass().getSimpleName(), 1);
    }

	/**
	 * Records one query in order: elapsed time and in-memory counters, then the handler, then
	 * StatsDB. Everything sits in one try, so a failure at any step is logged and never reaches
	 * the caller, while the steps already done stay recorded. The opr and cfname arguments key
	 * only the in-memory counters and handler calls; the StatsDB rows use values derived again
	 * from the ResultSet or statements.
	 */
	public static void hit(String opr,String cfname,long sTime,boolean success,Object reference, ResultSet rs, PreparedStatement preparedStatement, Statement statement, Exception failException)
	{
		try
		{
			// sTime must come from System.currentTimeMillis; diff is the elapsed milliseconds, and
			// CFStats counts a negative value as 0.
			long diff = System.currentTimeMillis() - sTime;
			total.incrementAndGet();

			// Counters are created the first time an operation or table name is seen; a null opr
			// or cfname makes ConcurrentHashMap throw NullPointerException, and the catch below
			// ends the call with the remaining steps skipped.
			AtomicLong oprCounter = (AtomicLong) totalOps.get(opr);
			if (oprCounter == null)
			{
				oprCounter = new AtomicLong(0L);
				totalOps.put(opr, oprCounter);
			}
			oprCounter.incrementAndGet();

			CFStats cfstats = (CFStats) cf.get(cfname);
			if (cfstats == null)
			{
				cfstats = new CFStats(cfname);
				cf.put(cfname, cfstats);
			}
			cfstats.hit(opr, diff);


			if(DatastaxManager.getStatsHandler() != null)
			{
				DatastaxManager.getStatsHandler().handleHit(cfname, opr);
				DatastaxManager.getStatsHandler().handleComplete(cfname, opr, diff, success, reference);
			}

            // Keyspace and cluster for the StatsDB rows come from the default session, not from
            // the statement.
            final DatastaxSession dSession = DatastaxManager.getDefaultSession();
            final String keyspace = dSession.getKeyspace();
            final String cluster = dSession.getClusterName();
            String ip = "unknown";
            // The caller's names are set aside here: opr survives only when it is the PREPARE
            // value, and cfname restarts as UNKNOWN, to be read from whichever query objects were
            // passed.
            opr = opr.equals(QueryExecutor.Operation.PREPARE.value()) ? opr : UNKNOWN;
            cfname = UNKNOWN;

            // With a ResultSet, the host is the one that served the query, and a BoundStatement is
            // classified through its PreparedStatement. Without one, a PREPARE uses the prepared
            // or plain statement only for the table and keeps opr as PREPARE. Any other call uses
            // the statement; with no statement, opr and cfname stay UNKNOWN.
            if (rs != null) {
                ip = rs.getExecutionInfo().getQueriedHost().getAddress().getHostAddress();
                if (statement instanceof BoundStatement) {
                    BoundStatement boundStatement = (BoundStatement) statement;
                    opr = getOperation(boundStatement.preparedStatement());
                    cfname = getCfName(rs, boundStatement.preparedStatement(), opr, keyspace);
                } else {
                    opr = getOperation(statement);
                    cfname = getCfName(rs, statement, opr, keyspace);
                }
            } else if (opr.equals(QueryExecutor.Operation.PREPARE.value())) {
                if (preparedStatement != null) {
                    cfname = getCfName(preparedStatement, opr, keyspace);
                } else if (statement != null) {
                    cfname = getCfName(statement, opr, keyspace);
                }
            } else if (statement != null) {
                if (statement instanceof BoundStatement) {
                    BoundStatement boundStatement = (BoundStatement) statement;
                    opr = getOperation(boundStatement.preparedStatement());
                    cfname = getCfName(boundStatement.preparedStatement(), opr, keyspace);
                } else {
                    opr = getOperation(statement);
                    cfname = getCfName(statement, opr, keyspace);
                }
            }

            // For a coordinator-side error, the host is taken from the exception's address when it
            // has one, replacing the ResultSet host or 'unknown'.
            if (failException != null) {
                if (failException instanceof CoordinatorException) {
                    InetSocketAddress contactedHost = ((CoordinatorException) failException).getAddress();
                    if (contactedHost != null) {
                        ip = contactedHost.getAddress().getHostAddress();
                    }
                }

                LOGGER.severe("CASS_STATS --> [keyspace : "+ keyspace +"][columnFamily : "+ cfname +"][cassandraIP: "+ ip +"][operation: "+ opr +"] Exception : "+ failException);
                recordErrorInStatsDB(failException, cluster, keyspace, cfname, ip, opr);
            }

            // One 'cassandra_usage' row with the elapsed time is written for every call that
            // reaches this point, failed or not.
            StatsDB.addData("cassandra_usage", DC.getServertype(), cluster , keyspace , cfname , ip , opr , diff, 1);
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE, "CASS_STATS --> Error while recording stats for cassandra --> ", ex);
		}
	}

    /**
     * Writes one 'cassandra_read_range' row with the number of results read; a StatsDB failure is
     * only logged.
     */
    public static void statRetrievedResultCount(String cluster, String keyspace, String cfname, String ip, int count) {
        try {
            StatsDB.addData("cassandra_read_range", DC.getServertype(), cluster, keyspace, cfname, ip, count);
        } catch (Exception e) {
            LOGGER.severe("CASS_STATS --> Could not insert stats for [serverType: "+DC.getServertype()+"][cluster: "+cluster+"][keyspace: "+keyspace+"][cfname: "+cfname+"][ip: "+ip+"][count: "+count+"] error msg: "+e);
        }
    }

    /**
     * 'totalSummary' holds the live total counter object itself, 'opsSummary' copies each
     * operation count as a long, and 'cf' holds each table's CFStats.getStats table.
     */
    public static Hashtable getStats() {
        Hashtable stats = new Hashtable();
        stats.put("totalSummary", total);
        Hashtable opsMap = new Hashtable();
        stats.put("opsSummary", opsMap);
        Enumeration e = totalOps.keys();
        while (e.hasMoreElements()) {
            String opr = (String) e.nextElement();
            opsMap.put(opr, ((AtomicLong) totalOps.get(opr)).get());
        }
        Hashtable cfMap = new Hashtable();
        stats.put("cf", cfMap);
        Enumeration<String> e1 = cf.keys();
        while (e1.hasMoreElements()) {
            String cfname = (String) e1.nextElement();
            cfMap.put(cfname, ((CFStats) cf.get(cfname)).getStats());
        }
        return stats;
    }

    /**
     * Zeroes the total and swaps in an empty operation map, so operation names drop out of
     * getStats. Each CFStats is reset in place, so table names stay listed with zero counts.
     */
    public static void reset() {
        total.set(0);
        totalOps = new ConcurrentHashMap();
        Enumeration e = cf.elements();
        while (e.hasMoreElements()) {
            CFStats cfstats = (CFStats) e.nextElement();
            cfstats.reset();
        }
    }

	/**
	 * Per-table counters: a call total plus one RangeCounter of elapsed times per operation name.
	 */
	static class CFStats {
		private AtomicLong allOps= new AtomicLong(0L);

		private ConcurrentHashMap<String, RangeCounter> ops= new ConcurrentHashMap();

		private String cfname;
		/**
		 * cfMaxRate and cfMaxRateTime are set only by the constructor and reset, to 0 and the
		 * current time, and getStats reports them as they are.
		 */
		private long cfMaxRate;
		private long cfMaxRateTime;
		public CFStats(String cfname) {this.cfname = cfname;
			this.cfMaxRate = 0L;
			this.cfMaxRateTime = System.currentTimeMillis();
		}
		public void hit(String opr, long time) {
			this.allOps.incrementAndGet();

			// A negative elapsed time, as when sTime was later than the current time, is counted
			// as 0.
			time = time < 0L ? 0L : time;

			RangeCounter counter = (RangeCounter)this.ops.get(opr);
			if (counter == null)
			{
				// A new operation gets its own RangeCounter built with 10 and 1000; every later
				// hit for that operation adds its elapsed time there.
				counter = new RangeCounter(10L, 1000L);
				this.ops.put(opr, counter);
			}
			counter.add(time);
		}

		public Hashtable getStats()
		{
			Hashtable stats = new Hashtable();
			// 'total' is the live AtomicLong rather than a copy; each operation maps to its
			// RangeCounter's getHash result.
			stats.put("total", this.allOps);
			stats.put("maxRate", Long.valueOf(this.cfMaxRate));
			stats.put("maxRateTime", Long.valueOf(this.cfMaxRateTime));
			Hashtable dbops = new Hashtable();
			stats.put("ops", dbops);
			Enumeration<String> e = this.ops.keys();
			while (e.hasMoreElements()) {
				String opr = (String)e.nextElement();
				dbops.put(opr, ((RangeCounter)this.ops.get(opr)).getHash());
			}
			return stats;
		}

		/**
		 * Zeroes the counters in place; operation keys and their RangeCounters are kept.
		 */
		public void reset()
		{
			this.cfMaxRate = 0L;
			this.cfMaxRateTime = System.currentTimeMillis();
			this.allOps.set(0L);
			Enumeration e = this.ops.elements();
			while (e.hasMoreElements())
			{
				RangeCounter rc = (RangeCounter)e.nextElement();
				rc.reset();
			}
		}
	}
}
