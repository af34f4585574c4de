/*
 * Keeps a static registry of WmsRuntime instances keyed by name and serves their getInfo results,
 * either locally or by collecting them from other servers over HTTP. initialize reads
 * runtime.properties, where each value is a class name optionally followed by an interval in
 * minutes. It instantiates each class by reflection and schedules those that have an interval on
 * their own Timer, then adds a fixed set of built-in runtimes that are not scheduled.
 * registerRuntime adds more entries later. execute and getInfo look entries up by name, while
 * collectInfo, postInfo and audit call the /runtime endpoint of remote hosts or of the cluster
 * address saved by initialize.
 */
package com.adventnet.wms.servercommon.runtime;

import com.adventnet.wms.common.HttpConnection;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.arstatus.ARStatus;
import com.adventnet.wms.servercommon.components.executor.DESRuntime;
import com.adventnet.wms.servercommon.components.executor.LogLevelRuntime;
import com.adventnet.wms.servercommon.components.executor.SequentialIsolationHandler;
import com.adventnet.wms.servercommon.components.executor.StatusCollectorRuntime;
import com.adventnet.wms.servercommon.components.executor.TESBlockingHandler;
import com.adventnet.wms.servercommon.components.executor.TESDebugHandler;
import com.adventnet.wms.servercommon.components.executor.TESIsolationRuntime;
import com.adventnet.wms.servercommon.components.executor.TEThreadAllocationstats;
import com.adventnet.wms.servercommon.components.executor.TPInfoRuntime;
import com.adventnet.wms.servercommon.components.executor.TaskQueueDrainManager;
import com.adventnet.wms.servercommon.components.executor.WmsLoggerRuntime;
import com.adventnet.wms.servercommon.components.net.WCPCLIRuntime;
import com.adventnet.wms.servercommon.components.net.idbloadtest.IDBLoadTest;
import com.adventnet.wms.servercommon.components.queue.BQCLIRuntime;
import com.adventnet.wms.servercommon.components.scn.als.SCNRuntime;
import com.adventnet.wms.servercommon.stats.influx.StatsCLIRuntime;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RuntimeAdmin{
    
    private static Logger logger = Logger.getLogger(RuntimeAdmin.class.getName());
    private static String runtimeConfFile;
    /**
     * Every runtime by name, whether from the config file, the built-in set or registerRuntime;
     * execute and getInfo read only this map.
     */
    private static HashMap<String, WmsRuntime> runtimeMap = new HashMap<>();
    /**
     * Subset of runtimeMap holding the runtimes that were scheduled on a Timer.
     */
    private static HashMap<String, WmsRuntime> periodicruntimeMap = new HashMap<>();
    /**
     * Set by initialize, and audit sends to this host, so initialize must run before audit.
     */
    private static String clusterIP;
    
    public static boolean initialize(String clusterip){
        // A null server home makes the config path start from ServerUtil.serverHome.
        return initialize(clusterip, null);
    }

    public static boolean initialize(String clusterip, String serverhome){
        try {

            // The file is always <home>/conf/runtime.properties; only the home directory varies.
            if (serverhome == null) {
                runtimeConfFile = ServerUtil.serverHome + File.separator + "conf" + File.separator + "runtime.properties";
            } else {
                runtimeConfFile = serverhome + File.separator + "conf" + File.separator + "runtime.properties";
            }

            Properties runtimeConf = ServerUtil.getProperties(runtimeConfFile);

            // These are set after loading, so both entries always exist and replace any file
            // entries with the same keys; the trailing 1 schedules each one every minute.
            runtimeConf.setProperty("tpestats", "com.adventnet.wms.servercommon.tpexecutor.TPEStats,1");
            runtimeConf.setProperty("threadinfo", "com.adventnet.wms.servercommon.components.threadinfo.ThreadsMonitorRuntime,1");

            clusterIP = clusterip;

            // Extra start delay that grows by 10000 ms for each scheduled runtime, so their first
            // runs are spread 10 s apart instead of firing together.
            long intdiff = 0;
            
            // Properties is a Hashtable, so keys arrive in hash order, and that order decides
            // which runtime gets which stagger offset.
            Enumeration e = runtimeConf.keys();

            while (e.hasMoreElements()) {
                String runtimeName = (String) e.nextElement();
                // A value is either className or className,minutes; a value with more commas is
                // still registered but not scheduled, because only a length of 2 is checked.
                String[] runtimeValues = ((String) runtimeConf.get(runtimeName)).split(",");
                Timer profiler = new Timer("WmsRuntimeProfiler/" + runtimeName);
                // The class needs a public no-argument constructor. A missing class or a failing
                // cast throws and ends the loop, so initialize returns false while the entries put
                // so far stay in the map.
                WmsRuntime wrt = (WmsRuntime) Class.forName(runtimeValues[0]).newInstance();
                wrt.setName(runtimeName);
                runtimeMap.put(runtimeName, wrt);
                if (runtimeValues.length == 2) {
                    periodicruntimeMap.put(runtimeName, wrt);
                    // Converts minutes to milliseconds: a value of 5 gives 5*60*1000 = 300000, so
                    // with intdiff at 10000 the first run is at 310000 ms and later runs follow
                    // every 300000 ms.
                    long interval = Long.parseLong(runtimeValues[1]) * 60 * 1000;
                    // WmsRuntime extends TimerTask, so the Timer calls its run method at a fixed
                    // rate.
                    profiler.scheduleAtFixedRate(wrt, interval + intdiff, interval);
                    intdiff += 10000;
                }
            }
            
            // Built-in runtimes are put after the file entries, so they replace any file entry
            // with the same name, and none of them is scheduled.
            runtimeMap.put("statsdb", new StatsCLIRuntime());
            runtimeMap.put("testhreadstats", new TEThreadAllocationstats());
            runtimeMap.put("seqtes", new SequentialIsolationHandler());
            runtimeMap.put("tesdrain", new TaskQueueDrainManager());
            runtimeMap.put("desconfig", new DESRuntime());
            runtimeMap.put("tesblock", new TESBlockingHandler());
            runtimeMap.put("tesiso", new TESIsolationRuntime());
            runtimeMap.put("tesdebug", new TESDebugHandler());
            runtimeMap.put("status", new StatusCollectorRuntime());
            runtimeMap.put("arstatus", new ARStatus());
            runtimeMap.put("wcp", new WCPCLIRuntime());
            runtimeMap.put("loglevel", new LogLevelRuntime());
            runtimeMap.put("wmslogger", new WmsLoggerRuntime());
            runtimeMap.put("idbloadtest", new IDBLoadTest());
            runtimeMap.put("bq", new BQCLIRuntime());
            runtimeMap.put("tpinfo", new TPInfoRuntime());
            runtimeMap.put("scn", new SCNRuntime());


            logger.info("NS--> WmsRuntime initialized successfully;");

            return true;
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "PS --> Unable to initialize RuntimeAdmin.", exp);
        }
        return false;
    }
    
    public static synchronized boolean registerRuntime(String runtimeName, WmsRuntime runtime){
        // Registers without a schedule, since -1 is not above zero.
        return registerRuntime(runtimeName, runtime, -1);
    }
    
    /**
     * Synchronized, and it refuses a name that is already present, so unlike initialize it never
     * replaces an entry; it returns false in that case.
     */
    public static synchronized boolean registerRuntime(String runtimeName, WmsRuntime runtime, long periodicInterval){
        if(runtimeMap.containsKey(runtimeName)){
            logger.warning("NS--> WmsRuntime already exists. runtimename="+runtimeName);
            return false;
        }
        
        runtimeMap.put(runtimeName, runtime);
        if(periodicInterval > 0){
            periodicruntimeMap.put(runtimeName, runtime);
            // Converts minutes as initialize does but adds no stagger offset, so the first run
            // comes one full interval after registration.
            long interval = periodicInterval*60*1000;
            Timer profiler = new Timer("WmsRuntimeProfiler/"+runtimeName);
            profiler.scheduleAtFixedRate(runtime, interval, interval);
        }
        
        return true;
    }
        
    /**
     * Any exception, including the NullPointerException from an unknown key, leaves rhash as an
     * empty Hashtable; if the runtime's getInfo returns null, null is returned.
     */
    public static Hashtable execute(String rkey, Hashtable params){
        Hashtable rhash = new Hashtable();
        try{
            rhash = (runtimeMap.get(rkey)).getInfo(params);
            
        }catch( Exception e ){
        }
        return rhash;
    }
    
    /**
     * rkeys maps each runtime name to the params Hashtable for its getInfo. An unknown name, a
     * non-Hashtable value, a throwing call or a null result all end in an empty Hashtable for that
     * key, so every requested key appears in the result.
     */
    public static Hashtable getInfo( Hashtable rkeys ){
        Hashtable retval = new Hashtable();
        Enumeration e = rkeys.keys();
        while(e.hasMoreElements()){
            String rkey = (String)e.nextElement();
            try{
                Hashtable params = (Hashtable) rkeys.get(rkey);
                Hashtable rhash = (runtimeMap.get(rkey)).getInfo(params);
                retval.put(rkey, rhash);
            }catch( Exception exp ){
                retval.put(rkey, new Hashtable());
            }
        }
        
        return retval;
    }
        
    public static Hashtable collectInfo( Hashtable serversHash, Hashtable rkeys ){
        Hashtable retHash = new Hashtable();
        Enumeration e = serversHash.keys();
        while(e.hasMoreElements()){
            String wnet = (String)e.nextElement();
            try{
                HttpConnection con = new HttpConnection("http://"+wnet+"/runtime");
                con.addParameter("opr", "getinfo");
                con.addParameter("details", rkeys);
                Hashtable retval = (Hashtable) con.doGet();
                retHash.put(wnet, retval);
            }catch( Exception exp ){
                logger.info("unable to collect info from "+wnet+" details "+rkeys+""+exp.getMessage());
            }
        }
        
        return retHash;
    }
    
    /**
     * Same request and result shape as collectInfo but sent with doPost; the opr is still getinfo.
     */
    public static Hashtable postInfo( Hashtable serversHash, Hashtable rkeys ){
        Hashtable retHash = new Hashtable();
        Enumeration e = serversHash.keys();
        while(e.hasMoreElements()){
            String wnet = (String)e.nextElement();
            try{
                HttpConnection con = new HttpConnection("http://"+wnet+"/runtime");
                con.addParameter("opr", "getinfo");
                con.addParameter("details", rkeys);
                Hashtable retval = (Hashtable) con.doPost();
                retHash.put(wnet, retval);
            }catch( Exception exp ){
                logger.info("unable to collect info from "+wnet+" details "+rkeys+""+exp.getMessage());
            }
        }
        
        return retHash;
    }



    /**
     * Sends msg with opr=audit to the cluster address stored by initialize; the reply is not read
     * and failures are only logged.
     */
    public static void audit(String msg){

        try{
            HttpConnection con = new HttpConnection("http://"+clusterIP+"/runtime");
            con.addParameter("opr", "audit");
            con.addParameter("msg", msg);
            con.doGet();
        }catch( Exception e ){
            logger.info("unable to log the message "+msg+" details "+e.getMessage());
        }

    }

}
