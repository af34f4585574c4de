/*
 * Records executor-pool metrics in the stats store and serves pool stats on request. initialize
 * must run first: until it succeeds, every add method and getInfo does nothing. The task runner
 * calls the add methods as each task is queued, fails or finishes.
 */
package com.adventnet.wms.servercommon.tpexecutor;

import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.runtime.WmsRuntime;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TPEStats extends WmsRuntime {
    private static Logger logger = Logger.getLogger(TPEStats.class.getName());
    /**
     * Read once when the class loads; every later data point is tagged with this value.
     */
    private static String serverType = DC.getServertype();
    private static boolean initialized = false; 
    
    /**
     * Aborts when no server type is set, so a later call can still initialize. Otherwise it marks
     * the class initialized even if StatsConf rejects the definitions, in which case StatsDB is
     * not started.
     */
    public static void initialize() {
		if (DC.getServertype() == null) {
			logger.log(Level.INFO,  "Servertype is Null. Abort Stats Initialization.");
			return;
		}
		
		if (initialized) {
			logger.log(Level.INFO,  "TPEStats Already initialized.");
			return;
		}
			
        Hashtable<String, String> statsDefs = new Hashtable<String, String>();
        
        // In each definition, the last array names the value fields in the order addData receives
        // them after the server type and pool name.
        statsDefs.put("tpe_rate","[[\"qos\",\"qos_tpe\",\"\",\"tpe_rate\",false],[\"servertype\",\"tpe_name\"],[],[\"in_count\",\"out_count\",\"failed_count\"]]");
        statsDefs.put("tpe_exetime","[[\"qos\",\"qos_tpe\",\"\",\"tpe_exetime\",false],[\"servertype\",\"tpe_name\"],[],[\"exe_time\",\"count\"]]");
        statsDefs.put("tpe_activethrd","[[\"qos\",\"qos_tpe\",\"\",\"tpe_activethrd\",false],[\"servertype\",\"tpe_name\"],[],[\"thrd_count\"]]");
        statsDefs.put("tpe_failed","[[\"qos\",\"qos_tpe\",\"\",\"tpe_failed\",false],[\"servertype\",\"tpe_name\"],[],[\"exp_count\"]]");
        
        if (StatsConf.loadStatsKeyDef(statsDefs)) {
            StatsDB.initialize();
            logger.info ("[TPExecutorFactory - Influx Stats Initialized!!]");
        }
        
        initialized = true;
    }
    
    /**
     * Adds one count to a single field of tpe_rate. For example, TPE_OUT sends 0,1,0, so only
     * out_count grows. An unknown type records nothing.
     */
    public static void addTPERateStats ( String tpe_name, int type) {
        
    	if (!initialized) {
    		return;
    	}
    	
        try {
            switch(type) {
                case TPEConstants.TPE_IN :
                    StatsDB.addData ("tpe_rate", serverType, tpe_name, 1, 0, 0);
                    break;
                case TPEConstants.TPE_OUT :
                    StatsDB.addData ("tpe_rate", serverType, tpe_name, 0, 1, 0);
                    break;
                case TPEConstants.TPE_FAILED :
                    StatsDB.addData ("tpe_rate", serverType, tpe_name, 0, 0, 1);
                    break;
				default: break;
            }
        }
        catch ( Exception ex ) {
            logger.info ("[Exception][TPEStats - addTPERateStats][Can't Collect Stats]");
        }
    }
    
    /**
     * Each call adds the elapsed milliseconds to exe_time and adds 1 to count, so exe_time divided
     * by count gives the mean duration.
     */
    public static void addTPEExeTimeStats (String tpe_name, long time) {
    	
    	if (!initialized) {
    		return;
    	}
    	
        try {
            StatsDB.addData("tpe_exetime", serverType, tpe_name, time, 1);
        }
        catch ( Exception ex ) {
            logger.info ("[Exception][TPEStats - addTPEExeTimeStats][Can't Collect Stats]");
        }
        
    }
    
    /**
     * Stores the given thread count as the thrd_count value; it does not add to it.
     */
    public static void addTPEActiveThreadStats ( String tpe_name, int count) {
    	
    	if (!initialized) {
    		return;
    	}
    	
        try {
            StatsDB.addData ("tpe_activethrd", serverType, tpe_name, count);
        }
        catch ( Exception ex ) {
            logger.info ("[Exception][TPEStats - addTPEActiveThreadStats][Can't Collect Stats]");
        }
        
    }
    
    public static void addTPEFailedStats( String tpe_name) {
    	
    	if (!initialized) {
    		return;
    	}
    	
        try {
            StatsDB.addData("tpe_failed", serverType, tpe_name, 1);
        }
        catch ( Exception ex ) {
            logger.info ("[Exception][TPEStats - addTPEFailedStats][Can't Collect Stats]");
        }
        
    }
    
    /**
     * An empty map only triggers TPExecutorFactory.punchThreadStats and returns an empty table. A
     * "tname" entry limits the stats to that pool; any other non-empty map returns stats for all
     * pools.
     */
    @Override
    public Hashtable getInfo(Hashtable params) {
    	
		if (!initialized) {
			return new Hashtable();
		}
		
		if (params != null && params.isEmpty()) {
			TPExecutorFactory.punchThreadStats();
        	
        	return new Hashtable();
        }
		
		Hashtable data = null;
		
        // A null params map reaches here, and its NullPointerException ends up in the catch.
        try {
            if ( params.containsKey("tname") ) {
                data = TPExecutorFactory.getStats((String)params.get("tname"));
            }
            else {
                data = TPExecutorFactory.getStats();
            }
           
        }
        catch ( Exception ex ) {
            // Failures are returned to the caller under the key "Exception" instead of being
            // thrown.
            data = new Hashtable();
            data.put("Exception", ex);
        }
        
        return data;
    }
}
