/*
 * Wraps one time-series table, named "TimeSeries", behind static helpers that turn each caller key
 * into a row key with WMSBaseCF.getRowKey and read or write at LOCAL_QUORUM. Every call first
 * looks the table model up on the given session and builds one if the session returns none, so no
 * setup call is needed before put or get. Writes carry a three-year TTL and a timestamp from
 * CassandraIDGenerator.
 */
package com.adventnet.wms.servercommon.cassandra;

import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxSession;
import com.adventnet.wms.servercommon.cassandra.datastax.tablemodels.TimeSeriesModel;
import com.datastax.driver.core.ConsistencyLevel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WMSTimeSeriesCF {
    private static final Logger LOGGER = Logger.getLogger(WMSTimeSeriesCF.class.getName());
    
    private static String cfname = "TimeSeries";
    
    /**
     * Asks the session for a model registered under the table name. On null it creates one with
     * the given column names and prepared statement ids.
     */
    private static TimeSeriesModel getTimeSeriesModel(DatastaxSession session) throws Exception {
        TimeSeriesModel wmsTimeSeriesCF = ((TimeSeriesModel) session.getModel(cfname));
        if(wmsTimeSeriesCF == null) {
            wmsTimeSeriesCF = session.createTimeSeriesModelFor(cfname, false, "key", "column1", "value", 1, TimeSeriesModel.allPreparableIds());
        }
        return wmsTimeSeriesCF;
    }
    
    public static void put(DatastaxSession session, String key, Hashtable data) throws Exception{
        put(session, new String[]{key}, data);
    }

    /**
     * Writes the same data under every key in turn. If a key throws, the loop stops: earlier keys
     * stay written and neither the log line nor the stats hit happens. An empty array writes
     * nothing but still logs and counts a put.
     */
    public static void put(DatastaxSession session, String[] keys, Hashtable data) throws Exception {
        for (String key : keys) {
            getTimeSeriesModel(session).add(WMSBaseCF.getRowKey(key), data, WMSBaseCF.THREE_YEARS, ConsistencyLevel.LOCAL_QUORUM, CassandraIDGenerator.getTimeStamp());
        }
        LOGGER.log(Level.FINE, "GS --> {0} update success {1}", new Object[]{cfname, "Success"});
		// Counts one hit per call, not one per key.
		CassandraStats.hit("put", cfname, System.currentTimeMillis(), null);
    }

    public static ArrayList get(DatastaxSession session, String key, int limit) throws Exception
    {
        return getTimeSeriesModel(session).getFirstN(WMSBaseCF.getRowKey(key), limit, ConsistencyLevel.LOCAL_QUORUM);
    }
    
    public static Hashtable getFirstColumn(DatastaxSession session, String key) throws Exception
    {
        return getTimeSeriesModel(session).getFirstColumn(WMSBaseCF.getRowKey(key), ConsistencyLevel.LOCAL_QUORUM);
    }

}
