/*
 * Builds one SequentialTaskEngine for each entry in taskengine.conf under this manager's conf
 * folder, then routes every delegated or chained WmsEvent to the engine named by the part of its
 * opr before the first dot. Along the way it drops events that the ignore-task table disables,
 * counts tasks per opr and optionally per product, and times slow delegations. The rest of the
 * class fans admin requests out to one named engine or to all of them: block, drain, isolate,
 * debug, thread control and stats. initialize must run first, because it alone fills the engine
 * map that every other call reads. During shutdown each engine calls shutdownCompleted, and the
 * last of those calls reports to TaskExecutorService.
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.TraceLogConfManager;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;
import com.adventnet.wms.servercommon.util.WMSUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is the TaskManager implementation for handling sequential tasks. It maintains multiple TaskEngines, which are
 * responsible for actual execution of the tasks.
 * 
 */
public class SequentialTaskManager extends AbsTaskManager {
    private Logger logger = Logger.getLogger(SequentialTaskManager.class.getName());
    /**
     * Used only by printTrace, which writes one line per traced event.
     */
    private Logger msgtracelogger = Logger.getLogger("msgtracelogger");

    // tmName depicts the name of the task manager instance
    private String tmName;
    /**
     * Passed to each engine and later to TaskExecutorService.shutdownCompleted.
     */
    private String tesVersion = "";
    /**
     * Stored once in initialize and handed to every engine it creates.
     */
    private boolean isAREnabled;
    /**
     * Set by blockAllEngines and cleared by unblockAllEngines. While it is true, the per-engine
     * block, unblock and drop calls are refused with a message, but the rkey and prd calls still
     * go through.
     */
    private boolean isBlocked = false;
    /**
     * Resolves to serverHome/conf/taskmanager/<tmname>/ with a trailing separator, so file names
     * can be appended directly.
     */
    private String taskConfDir;

    // Map <TASKENGINENAME,TASKENGINE>
    private HashMap<String, SequentialTaskEngine> taskEngine = new HashMap<String, SequentialTaskEngine>();
    // Map<TASKNAME,COUNT>
    private ConcurrentHashMap<String, AtomicLong> taskcounter = new ConcurrentHashMap<String, AtomicLong>(100, 0.75f, 16);
    /**
     * Stays null until enablePrdStats, resetPrdStats or disablePrdStats creates it. It is only
     * read by addPrdTask while prdstatsenabled is true, and enablePrdStats sets the flag and the
     * map together.
     */
    private ConcurrentHashMap<String, Hashtable<String, AtomicLong>> prdtaskcounter = null;
    /**
     * Counts every accepted delegate and chain call by full opr. It is never cleared here and is
     * exposed live through getDetailedStatus.
     */
    private ConcurrentHashMap<String, AtomicLong> tasksCountMap = new ConcurrentHashMap<String, AtomicLong>();
    /**
     * Incremented once per engine that starts and decremented by each shutdownCompleted callback,
     * so reaching zero means every started engine has finished shutting down.
     */
    private AtomicInteger engineCount = new AtomicInteger();

    /**
     * -1 disables slow-delegation logging. initialize replaces it with the configured limit only
     * after all engines start.
     */
    private long timeout = -1;
    /**
     * Stays 0 if initialize fails, and getStatus measures uptime from it.
     */
    private long startupTime = 0;
    /**
     * Keys are either an engine prefix or a full opr. Each value is a table of disabled products,
     * and a null or empty value disables every product. setIgnoreTasks replaces the whole table.
     */
    private Hashtable ignoretasks = new Hashtable();
    /**
     * Turned on only by enablePrdStats. When it is false, hit(WmsEvent) returns before touching
     * prdtaskcounter.
     */
    private boolean prdstatsenabled = false;

    /**
     * This method is used for initializing the TaskManager instance.
     * 
     * @param tmname
     *            :- The unique name of the TaskManager, with which this TaskManager instance will be registered in the TaskExecutorService(TES).
     *            This task manager name will be given in WmsEvent tm field.
     * @param tesversion
     *            :- This is the TES version to which the TaskEngine is being registered.
     * @param timelimit
     *            :- Delegations taking longer than this time limit will be logged.
     * @param isAREnable
     *            :- Boolean which depicts if AR is enabled or not.
     * 
     * @return boolean :- Returns true, if the TaskManager instance is successful or false otherwise.
     */
    public boolean initialize(String tmname, String tesversion, long timelimit, boolean isAREnable) {
        // Each property name in taskengine.conf becomes an engine name, and its value is a comma
        // list: bufSize,workerThreads,isolationThreads, then the optional
        // maxEntries,isoThreshold,maxIsolationLimit.
        try {
            this.tmName = tmname;
            this.tesVersion = tesversion;
            this.isAREnabled = isAREnable;
            this.taskConfDir = ServerUtil.serverHome + File.separator + "conf" + File.separator + "taskmanager" + File.separator + tmname
                    + File.separator;

            Properties tconf = ServerUtil.getProperties(taskConfDir + "taskengine.conf");
            Enumeration<?> e = tconf.propertyNames();
            while (e.hasMoreElements()) {
                String teName = (String) e.nextElement();
                String teParam = (String) tconf.get(teName);
                String[] teParams = teParam.split(",");
                // The first three fields are required. A missing or non-numeric one throws, the
                // outer catch handles it, and the method returns false.
                int bufSize = new Integer(teParams[0]);
                int workerThreads = new Integer(teParams[1]);
                int isolationThreads = new Integer(teParams[2]);
                int maxEntriesforMap;
                // A missing fourth field throws ArrayIndexOutOfBoundsException, which this catch
                // also absorbs. Missing, non-numeric or non-positive values all fall back to 1000.
                try {
                    maxEntriesforMap = Integer.parseInt(teParams[3]);
                    if (maxEntriesforMap <= 0 ) {
                        throw(new Exception("maxEntriesforMap cannot be zero or negative"));
                    }
                } catch(Exception exp) {
                    maxEntriesforMap = 1000;
                }
                // Same fallback pattern as above, with a default of 100.
                int isoThreshold;
                try {
                    isoThreshold = Integer.parseInt(teParams[4]);
                    if (isoThreshold <= 0 ) {
                        throw(new Exception("isoThreshold cannot be zero or negative"));
                    }
                } catch(Exception exp) {
                    isoThreshold = 100;
                }
                // 0 means no limit and becomes Integer.MAX_VALUE, while a negative or missing
                // value becomes 1000. For example "64,4,2,500,50,0" gives bufSize 64, 4 workers, 2
                // isolation threads, 500 map entries, threshold 50 and an unlimited isolation
                // limit.
                int maxIsolationLimit;
                try {
                    maxIsolationLimit = Integer.parseInt(teParams[5]);
                    if (maxIsolationLimit == 0) {
                        maxIsolationLimit = Integer.MAX_VALUE;
                    } else if (maxIsolationLimit < 0) {
                        throw (new Exception("maxIsolationLimit cannot be negative"));
                    }
                } catch(Exception exp) {
                    maxIsolationLimit = 1000;
                }

                SequentialTaskEngine engine = new SequentialTaskEngine(tmname, teName, tesversion, bufSize, workerThreads, isolationThreads, isAREnabled, maxEntriesforMap, isoThreshold, maxIsolationLimit, this);
                // If one engine fails to start, the method returns at once. Engines already
                // started stay in the map, and neither startupTime nor timeout is set.
                if (!engine.start()) {
                    return false;
                }
                // Counted only after a successful start, so shutdownCompleted waits for exactly
                // the engines that are running.
                engineCount.incrementAndGet();
                taskEngine.put(teName, engine);
            }

            // Set only after every configured engine has started.
            startupTime = System.currentTimeMillis();
            this.timeout = timelimit;
            logger.info("Task Manager intialized " + taskEngine);
        } catch (Exception e) {
            // Reached for any exception, including bad required fields or a missing conf file.
            // Callers get false.
            logger.log(Level.SEVERE, "TES_ERR --> TM_INITIALIZATION_FAILED " + tmname, e);
            StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TM_INITIALIZATION_FAILED.getErrorCode(), 1L);
            return false;
        }
        return true;
    }

    /**
     * This method is used for delegating the tasks to the sequential TaskManager instance.
     * 
     * @param event
     *            :- WmsEvent to be delegated to the TaskManager
     * @param dplx
     *            :- Boolean which depicts whether the given WmsEvent needs duplication or not
     */
    @Override
    public void delegate(WmsEvent event, boolean dplx) {
        // The steps run in order: filter, trace, count, stamp the queue time, optionally
        // duplicate, hand off to the engine, check for slowness, then record per-product stats.
        // Failures are logged and recorded, never thrown.
        try {
            if (event == null) {
                return;
            }
            // Disabled events return before any counting, so they appear in no stats.
            if (isDisabledEvent(event)) {
                logger.fine("disabled event=" + event);
                return;
            }
            long starttime = System.currentTimeMillis();

            printTrace(event, "delegate");
            incrementTaskCount(event);
            // The queue-entry time is stamped on the caller's event before any duplication.
            event.putData("inqueuetime", "" + starttime);
            // The optional duplication is timed separately. From here on, only the copy is
            // tracked, counted and handed to the engine.
            if (dplx) {
                event = event.duplicate();
            }
            event.trackOpr("d");
            long duplicationtime = System.currentTimeMillis();
            // Per-opr counter that getStats reads and resetStats clears.
            hit(event.getOpr());
            ServerUtil.logExternal(event, "delegate", "event_start");
            // The engine is chosen by the opr text before the first dot, so "chat.send" goes to
            // engine "chat". An unknown prefix yields null, the resulting exception is caught
            // below, and it is recorded as TM_DELEGATE_FAILED.
            taskEngine.get(event.getOpr().split("\\.")[0]).handle(event);
            long totaltime = System.currentTimeMillis();
            // Logs when either the whole call or the part after duplication reached the limit. For
            // example, with timeout 500, start 1000, dup 1100 and total 1600, the total of 600 is
            // at least 500, so it logs totaltime 600 and duplicationtime 100.
            if (((timeout != -1) && ((totaltime - starttime) >= timeout)) || (timeout != -1) && (((totaltime - duplicationtime) >= timeout))) {
                logger.info("Timeout in taskmanager totaltime: " + (totaltime - starttime) + " duplicationtime: " + (duplicationtime - starttime));
            }
            // Per-product counting runs only after the engine has accepted the event.
            hit(event);
        } catch (Exception e) {
            // If duplication already happened, event here refers to the copy.
            logger.log(Level.SEVERE, "TES_ERR --> TM_DELEGATE_FAILED Unable to delegate task event : " + event.getOpr(), e);
            StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TM_DELEGATE_FAILED.getErrorCode(), 1L);
        }
    }

    /**
     * This method is used for chaining the tasks to the sequential TaskManager instance.
     * 
     * @param event
     *            :- The event to be chained.
     * 
     * @return boolean :- Returns true if the event is chained. Otherwise returns false.
     */
    @Override
    public boolean chain(WmsEvent event) {
        // Unlike delegate, chaining does no duplication, queue-time stamp, timing, taskcounter hit
        // or per-product stats. Its result is whatever the engine's chain returns.
        try {
            if (event == null) {
                return false;
            }
            if (isDisabledEvent(event)) {
                return false;
            }
            printTrace(event, "chain");
            event.trackOpr("c");

            incrementTaskCount(event);
            ServerUtil.logExternal(event, "chain", "event_start");
            logger.fine("chain event opr = " + event.getOpr() + "  event = " + event);
            return taskEngine.get(event.getOpr().split("\\.")[0]).chain(event);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "TES_ERR --> TM_CHAIN_FAILED Unable to chain task event : " + event.getOpr(), e);
            StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TM_CHAIN_FAILED.getErrorCode(), 1L);
            return false;
        }
    }

    /**
     * Trace output depends on the debug settings for both the opr and the routing key. enableTrace
     * marks the event so later stages can follow it too.
     */
    @Override
    public void printTrace(WmsEvent event, String method) {
        if (TraceLogConfManager.isDebugEnabled(event.getOpr(), event.getRKey())) {
            msgtracelogger.info("TaskManager [" + method + "] [" + event.getOpr() + "] [" + event.getRKey() + "] [Event] " + event.toString());
            event.enableTrace();
        }
    }

    /**
     * This method returns whether the AR is enabled
     * 
     * @return boolean :- Returns true, if the AR is enabled. Otherwise returns false.
     */
    @Override
    public boolean isAREnabled() {
        return this.isAREnabled;
    }

    /**
     * This method is used for restarting the taskengines.
     */
    @Override
    public void restart() {
        // Restarts engines one after another in map order.
        for (SequentialTaskEngine engine : taskEngine.values()) {
            engine.restart();
        }
    }

    /**
     * Returns the live map rather than a snapshot, so callers see later increments and the
     * clearing done by resetStats.
     */
    @Override
    public ConcurrentHashMap<String, AtomicLong> getStats() {
        return this.taskcounter;
    }

    @Override
    public void resetStats() {
        taskcounter.clear();
    }

    /**
     * putIfAbsent followed by get means two threads seeing a new opr at the same moment share a
     * single counter, and neither increment is lost.
     */
    private void hit(String taskName) {
        try {
            if (taskName == null) {
                return;
            }
            taskcounter.putIfAbsent(taskName, new AtomicLong());
            taskcounter.get(taskName).incrementAndGet();
        }
        catch (Exception exp) {
            logger.log(Level.INFO, "Error in adding stats. taskName :" + taskName, exp);
        }
    }

    /**
     * Replaces any earlier per-product counts with an empty map.
     */
    @Override
    public void enablePrdStats() {
        this.prdstatsenabled = true;
        this.prdtaskcounter = new ConcurrentHashMap<String, Hashtable<String, AtomicLong>>();
    }

    @Override
    public ConcurrentHashMap<String, Hashtable<String, AtomicLong>> getPrdStats() {
        return prdtaskcounter;
    }

    @Override
    public void resetPrdStats() {
        this.prdtaskcounter = new ConcurrentHashMap<String, Hashtable<String, AtomicLong>>();
    }

    /**
     * Each event is counted under its own "prd" value and again under "wms" as a running total.
     * When prd is absent, only the "wms" entry grows.
     */
    private void hit(WmsEvent event) {
        if (!prdstatsenabled) {
            return;
        }
        String taskname = event.getOpr();
        if (taskname == null) {
            return;
        }

        String prd = event.getDataAsString("prd");
        addPrdTask(prd, taskname);
        addPrdTask("wms", taskname);
    }

    /**
     * A null prd is skipped, which is how events without a product end up counted only under
     * "wms".
     */
    private void addPrdTask(String prd, String taskname) {
        if (prd == null) {
            return;
        }

        // When the stats database is enabled, two points are written, one per measurement, keyed
        // by manager, product, engine prefix and opr. The in-memory map is then bypassed entirely.
        if (StatsConf.isTaskEngineStatsEnabled()) {
            StatsDB.addData("tasks", tmName, prd, taskname, taskname.split("\\.")[0], 1);
            StatsDB.addData("tesinstats", DC.getServertype(), DC.getCluster(), prd, tmName, taskname.split("\\.")[0], taskname, 1);
            return;
        }

        // A product's first hit creates its table with a zero counter, and the increment below
        // raises it to 1. Later hits reuse the table and add a counter per new opr.
        Hashtable<String, AtomicLong> tcount = prdtaskcounter.get(prd);
        if (tcount == null) {
            tcount = new Hashtable<String, AtomicLong>();
            tcount.put(taskname, new AtomicLong());
            prdtaskcounter.put(prd, tcount);
        }
        AtomicLong al = tcount.get(taskname);
        if (al == null) {
            al = new AtomicLong();
            tcount.put(taskname, al);
        }
        al.incrementAndGet();
    }

    /**
     * This method clears the sequential queue stats count.
     */
    @Override
    public void clearQueStats() {
        for (SequentialTaskEngine engine : taskEngine.values()) {
            engine.clearStats();
        }
    }

    /**
     * Dropped-event rule used by both delegate and chain.
     */
    @Override
    public boolean isDisabledEvent(WmsEvent event) {
        // With no ignore table, or an empty one, every event passes.
        if (ignoretasks == null || ignoretasks.size() == 0) {
            return false;
        }
        Hashtable disabledprds = null;

        // The engine-prefix key is checked first. If it exists, a full-opr key is never consulted.
        // For example, {"chat": {}} drops every chat.* event, and {"chat.send": {"p1": ...}} drops
        // chat.send only for prd p1.
        if (ignoretasks.containsKey(event.getOpr().split("\\.")[0])) {
            disabledprds = ((Hashtable) ignoretasks.get(event.getOpr().split("\\.")[0]));
            if (disabledprds == null || disabledprds.size() == 0) {
                return true;
            }
        } else if (ignoretasks.containsKey(event.getOpr())) {
            disabledprds = ((Hashtable) ignoretasks.get(event.getOpr()));
            if (disabledprds == null || disabledprds.size() == 0) {
                return true;
            }
        }

        // Reached only when the matching entry lists specific products, or when no key matched at
        // all, in which case disabledprds is null and the method returns false.
        if (event.getData("prd") != null) {
            if (disabledprds != null && disabledprds.containsKey(event.getData("prd"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Swaps the reference in as given. A null table is allowed because isDisabledEvent checks for
     * null.
     */
    @Override
    public void setIgnoreTasks(Hashtable properties) {
        this.ignoretasks = properties;
    }

    /**
     * Each engine gets the drain flag and is then restarted. stopDrain clears the flag without
     * restarting.
     */
    @Override
    public void initiateDrain() {
        for (SequentialTaskEngine engine : taskEngine.values()) {
            engine.setDrain(true);
            engine.restart();
        }
    }

    @Override
    public void stopDrain() {
        for (SequentialTaskEngine engine : taskEngine.values()) {
            engine.setDrain(false);
        }
    }

    /**
     * Returns false for an unknown engine name. The all-engines overload below ignores each
     * engine's result.
     */
    public boolean isolate(String teName, String seqID) {
        if (taskEngine.containsKey(teName)) {
            return taskEngine.get(teName).isolate(seqID);
        }
        return false;
    }

    public void isolate(String seqID) {
        for (SequentialTaskEngine engine : taskEngine.values()) {
            engine.isolate(seqID);
        }
    }

    public boolean deisolate(String teName, String seqID) {
        if (taskEngine.containsKey(teName)) {
            return taskEngine.get(teName).deisolate(seqID);
        }
        return false;
    }

    public void deisolate(String seqID) {
        for (SequentialTaskEngine engine : taskEngine.values()) {
            engine.deisolate(seqID);
        }
    }

    /**
     * Keyed by engine name, with each value the engine's own isolated-sequence map.
     */
    public HashMap<String, HashMap<String, ConcurrentHashMap<String, AtomicLong>>> getIsolatedSeqIDs() {
        HashMap<String, HashMap<String, ConcurrentHashMap<String, AtomicLong>>> map = new HashMap<String, HashMap<String, ConcurrentHashMap<String, AtomicLong>>>();

        for (SequentialTaskEngine engine : taskEngine.values()) {
            map.put(engine.getName(), engine.getIsolatedSeqIDs());
        }

        return map;
    }

    /**
     * Unknown engine names get a message string rather than an exception. The engine methods below
     * follow the same pattern.
     */
    public String enableDebug(String teName, int queueid, long duration) {
        if (taskEngine.containsKey(teName)) {
            return taskEngine.get(teName).enableDebug(queueid, duration);
        }
        return "invalid taskenginename";
    }

    public String disableDebug(String teName, int queueid) {
        if (taskEngine.containsKey(teName)) {
            return taskEngine.get(teName).disableDebug(queueid);
        }
        return "invalid taskenginename";
    }

    @Override
    public String drainQueue(String teName, String queueID, int drainCount, boolean isIsolation) {
        if (taskEngine.containsKey(teName)) {
            return taskEngine.get(teName).drainQueue(queueID, drainCount, isIsolation);
        }
        return "invalid taskenginename";
    }

    /**
     * Blocks every engine and sets the manager flag. A second call is answered with a message and
     * changes nothing.
     */
    @Override
    public String blockAllEngines() {
        if (isBlocked) {
            return "TaskManager - " + tmName + " is already blocked";
        }
        for (SequentialTaskEngine engine : taskEngine.values()) {
            engine.blockEngine();
        }
        isBlocked = true;
        return "blocked TaskManager - " + tmName;
    }

    /**
     * Refused while the whole manager is blocked, so engine-level state cannot be changed under a
     * full block.
     */
    @Override
    public String blockEngine(String teName) {
        if (isBlocked) {
            return "TaskManager - " + tmName + " is blocked";
        }
        if (taskEngine.containsKey(teName)) {
            return taskEngine.get(teName).blockEngine();
        }
        return "invalid taskenginename";
    }

    @Override
    public String blockTask(String teName, String task) {
        if (isBlocked) {
            return "TaskManager - " + tmName + " is blocked";
        }
        if (taskEngine.containsKey(teName)) {
            return taskEngine.get(teName).blockTask(task);
        }
        return "invalid taskenginename";
    }

    @Override
    public String dropTask(String teName, String task, int count) {
        if (isBlocked) {
            return "TaskManager - " + tmName + " is blocked";
        }
        if (taskEngine.containsKey(teName)) {
            return taskEngine.get(teName).dropTask(task, count);
        }
        return "invalid taskenginename";
    }

    /**
     * The rkey and prd variants skip the isBlocked check. Note that the engine method takes rkey
     * before task.
     */
    @Override
    public String blockRkey(String teName, String task, String rkey) {
        if (taskEngine.containsKey(teName)) {
            return taskEngine.get(teName).blockRkey(rkey, task);
        }
        return "invalid taskenginename";
    }

    @Override
    public String blockRkey(String teName, String rkey) {
        if (taskEngine.containsKey(teName)) {
            return taskEngine.get(teName).blockRkey(rkey);
        }
        return "invalid taskenginename";
    }

    /**
     * Applies to every engine and ignores their individual results, so the confirmation is
     * returned even with no engines.
     */
    @Override
    public String blockRkey(String rkey) {
        for (SequentialTaskEngine engine : taskEngine.values()) {
            engine.blockRkey(rkey);
        }
        return "Blocked Rkey - " + rkey;
    }

    @Override
    public String blockPrd(String teName, String task, String prd) {
        if (taskEngine.containsKey(teName)) {
            return taskEngine.get(teName).blockPrd(prd, task);
        }
        return "invalid taskenginename";
    }

    @Override
    public String blockPrd(String teName, String prd) {
        if (taskEngine.containsKey(teName)) {
            return taskEngine.get(teName).blockPrd(prd);
        }
        return "invalid taskenginename";
    }

    @Override
    public String blockPrd(String prd) {
        for (SequentialTaskEngine engine : taskEngine.values()) {
            engine.blockPrd(prd);
        }
        return "Blocked Prd - " + prd;

    }

    /**
     * Calls unblockEngine on every engine, which includes engines that were blocked one by one
     * before the full block.
     */
    @Override
    public String unblockAllEngines() {
        if (!isBlocked) {
            return "TaskManager - " + tmName + " is already unblocked";
        }
        for (SequentialTaskEngine engine : taskEngine.values()) {
            engine.unblockEngine();
        }
        isBlocked = false;
        return "unblocked TaskManager - " + tmName;
    }

    /**
     * Same guard as blockEngine: engine-level unblocking waits until the manager-wide block is
     * lifted.
     */
    @Override
    public String unblockEngine(String teName) {
        if (isBlocked) {
            return "TaskManager - " + tmName + " is blocked";
        }
        if (taskEngine.containsKey(teName)) {
            return taskEngine.get(teName).unblockEngine();
        }
        return "invalid taskenginename";
    }

    @Override
    public String unblockTask(String teName, String task) {
        if (isBlocked) {
            return "TaskManager - " + tmName + " is blocked";
        }
        if (taskEngine.containsKey(teName)) {
            return taskEngine.get(teName).unblockTask(task);
        }
        return "invalid taskenginename";
    }

    @Override
    public String unblockRkey(String teName, String task, String rkey) {
        if (taskEngine.containsKey(teName)) {
            return taskEngine.get(teName).unblockRkey(rkey, task);
        }
        return "invalid taskenginename";
    }

    @Override
    public String unblockRkey(String teName, String rkey) {
        if (taskEngine.containsKey(teName)) {
            return taskEngine.get(teName).unblockRkey(rkey);
        }
        return "invalid taskenginename";
    }

    @Override
    public String unblockRkey(String rkey) {
        for (SequentialTaskEngine engine : taskEngine.values()) {
            engine.unblockRkey(rkey);
        }
        return "UnBlocked Rkey - " + rkey;
    }

    @Override
    public String unblockPrd(String teName, String task, String prd) {
        if (taskEngine.containsKey(teName)) {
            return taskEngine.get(teName).unblockPrd(prd, task);
        }
        return "invalid taskenginename";
    }

    @Override
    public String unblockPrd(String teName, String prd) {
        if (taskEngine.containsKey(teName)) {
            return taskEngine.get(teName).unblockPrd(prd);
        }
        return "invalid taskenginename";
    }

    @Override
    public String unblockPrd(String prd) {
        for (SequentialTaskEngine engine : taskEngine.values()) {
            engine.unblockPrd(prd);
        }
        return "UnBlocked Prd - " + prd;

    }

    /**
     * Engines whose blocked-status map is empty are left out of the result.
     */
    @Override
    public HashMap<String, ConcurrentHashMap<String, Object>> getBlockedStatus() {
        HashMap<String, ConcurrentHashMap<String, Object>> result = new HashMap<String, ConcurrentHashMap<String, Object>>();
        for (SequentialTaskEngine engine : taskEngine.values()) {
            ConcurrentHashMap<String, Object> map = engine.getBlockedStatus();
            if (!map.isEmpty()) {
                result.put(engine.getName(), map);
            }
        }
        return result;
    }

    /**
     * Keyed by engine name, with each value the engine's isolation queue stats.
     */
    public Hashtable<String, Hashtable<String, Hashtable<String, String>>> getIsolationQueueStats() {
        Hashtable<String, Hashtable<String, Hashtable<String, String>>> returnHash = new Hashtable<String, Hashtable<String, Hashtable<String, String>>>();
        for (SequentialTaskEngine engine : taskEngine.values()) {
            returnHash.put(engine.getName(), engine.getIsolationQueueStats());
        }
        return returnHash;
    }

    /**
     * Only starts shutdown. Each engine later reports back through shutdownCompleted.
     */
    @Override
    public void shutdown() {
        for (SequentialTaskEngine engine : taskEngine.values()) {
            engine.shutdown();
        }
    }

    @Override
    public void stopAllEngines() {
        for (SequentialTaskEngine engine : taskEngine.values()) {
            engine.stop();
        }
    }

    /**
     * Only the callback that brings the count to zero reports to TaskExecutorService, so the
     * report happens once per manager.
     */
    public void shutdownCompleted() {
        if (engineCount.decrementAndGet() == 0) {
            logger.info("VS --> TES_SD SeqTaskManager - " + tmName + " is shutdown");
            TaskExecutorService.shutdownCompleted(tesVersion, tmName);
        }
    }

    /**
     * Turns off per-product counting and also discards the counts gathered so far.
     */
    @Override
    public void disablePrdStats() {
        this.prdstatsenabled = false;
        this.prdtaskcounter = new ConcurrentHashMap<String, Hashtable<String, AtomicLong>>();
    }

    /**
     * Keyed by engine name, with each value that engine's getStats table.
     */
    @Override
    public Hashtable<String, Hashtable<String, String>> getQueStats() {
        Hashtable<String, Hashtable<String, String>> details = new Hashtable<String, Hashtable<String, String>>();
        for (SequentialTaskEngine engine : taskEngine.values()) {
            details.put(engine.getName(), engine.getStats());
        }
        return details;
    }

    @Override
    public Hashtable<String, ArrayList<Hashtable<String, String>>> getWmsQStats() {
        Hashtable<String, ArrayList<Hashtable<String, String>>> details = new Hashtable<String, ArrayList<Hashtable<String, String>>>();
        for (SequentialTaskEngine engine : taskEngine.values()) {
            details.put(engine.getName(), engine.getWmsQStats());
        }
        return details;
    }

    /**
     * Sum over all engines. An uninitialized manager returns 0, and the three counters below work
     * the same way.
     */
    @Override
    public int getCurrentThreadCount() {
        int count = 0;
        for (SequentialTaskEngine engine : taskEngine.values()) {
            count += engine.getCurrentThreadCount();
        }
        return count;
    }

    @Override
    public int getActiveThreadCount() {
        int count = 0;
        for (SequentialTaskEngine engine : taskEngine.values()) {
            count += engine.getActiveThreadCount();
        }
        return count;
    }

    @Override
    public int getPoolSize() {
        int count = 0;
        for (SequentialTaskEngine engine : taskEngine.values()) {
            count += engine.getPoolSize();
        }
        return count;
    }

    @Override
    public int getTotalQueueSize() {
        int size = 0;
        for (SequentialTaskEngine engine : taskEngine.values()) {
            size += engine.getQueueSize();
        }
        return size;
    }

    /**
     * A null engine name starts threads on every engine. An unknown name gets an entry holding the
     * error text.
     */
    public Hashtable<String, String> startThreads(String teName, String threadID) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        if (teName == null) {
            for (SequentialTaskEngine engine : taskEngine.values()) {
                table.put(engine.getName(), engine.startThreads(threadID));
            }
        } else if (taskEngine.containsKey(teName)) {
            table.put(teName, taskEngine.get(teName).startThreads(threadID));
        } else {
            table.put(teName, "invalid taskenginename");
        }
        return table;
    }

    /**
     * Same dispatch as startThreads: null means all engines, and an unknown name yields an error
     * entry.
     */
    public Hashtable<String, String> getThreadStatus(String teName) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        if (teName == null) {
            for (SequentialTaskEngine engine : taskEngine.values()) {
                table.put(engine.getName(), engine.getThreadStatus());
            }
        } else if (taskEngine.containsKey(teName)) {
            table.put(teName, taskEngine.get(teName).getThreadStatus());
        } else {
            table.put(teName, "invalid taskenginename");
        }
        return table;
    }

    @Override
    public String getName() {
        return tmName;
    }

    /**
     * "remaining threads" is the current thread total across all engines.
     */
    @Override
    public Hashtable<String, Object> getShutdownStatus() {
        Hashtable<String, Object> table = new Hashtable<String, Object>();
        table.put("remaining threads", getCurrentThreadCount());
        return table;
    }

    /**
     * Merges the AR transfer files of every engine into one list.
     */
    protected ArrayList<File> getArTransferFiles() {
        ArrayList<File> list = new ArrayList<File>();
        for (SequentialTaskEngine engine : taskEngine.values()) {
            list.addAll(engine.getARTransferFiles());
        }
        return list;
    }

    /**
     * Keyed by full opr, and a first sighting starts the count at 1.
     */
    private void incrementTaskCount(WmsEvent event) {
        if (tasksCountMap.containsKey(event.getOpr())) {
            tasksCountMap.get(event.getOpr()).incrementAndGet();
        } else {
            tasksCountMap.put(event.getOpr(), new AtomicLong(1));
        }
    }

    /**
     * Reports total current threads and the time since initialize finished, formatted by WMSUtil.
     */
    @Override
    public LinkedHashMap<String, Object> getStatus() {
        LinkedHashMap<String, Object> taskDetails = new LinkedHashMap<String, Object>();
        long duration = System.currentTimeMillis() - startupTime;
        int threadCount = 0;
        for (SequentialTaskEngine engine : taskEngine.values()) {
            threadCount += engine.getCurrentThreadCount();
        }
        taskDetails.put("Thread Count", threadCount);
        taskDetails.put("Total Execution Time", WMSUtil.HumanReadable.getDuration(duration, true));

        return taskDetails;
    }

    /**
     * "Basic threads" shows engineCount, which is the number of started engines not yet reported
     * as shut down. "Task Details" is the live tasksCountMap rather than a copy.
     */
    @Override
    public LinkedHashMap<String, Object> getDetailedStatus() {
        LinkedHashMap<String, Object> taskDetails = new LinkedHashMap<String, Object>();
        long duration = System.currentTimeMillis() - startupTime;
        Hashtable<String, Integer> threadDetails = new Hashtable<String, Integer>();
        Hashtable<String, Integer> isoThreadDetails = new Hashtable<String, Integer>();
        for (SequentialTaskEngine engine : taskEngine.values()) {
            threadDetails.put(engine.getName(), engine.getNormalThreadCount());
        }

        for (SequentialTaskEngine engine : taskEngine.values()) {
            isoThreadDetails.put(engine.getName(), engine.getIsolationThreadsCount());
        }

        taskDetails.put("Normal Thread Details", threadDetails);
        taskDetails.put("isolated Thread Details", isoThreadDetails);
        taskDetails.put("Basic threads ", engineCount.get());
        taskDetails.put("Total Execution Time", WMSUtil.HumanReadable.getDuration(duration, false));
        taskDetails.put("Task Details", tasksCountMap);
        return taskDetails;
    }

    /**
     * One entry per engine name plus a "currentThreads" total. getCurrentThreadCount is read twice
     * per engine, so the total can differ from the sum of the entries if counts change in between.
     */
    public ConcurrentHashMap<String, AtomicLong> getCurrentThreadStats() {
        ConcurrentHashMap<String, AtomicLong> threadStats = new ConcurrentHashMap<String, AtomicLong>();
        long currentThreads = 0;
        for (SequentialTaskEngine engine : taskEngine.values()) {
            threadStats.put(engine.getName(), new AtomicLong(engine.getCurrentThreadCount()));
            currentThreads += (long) engine.getCurrentThreadCount();
        }
        threadStats.put("currentThreads", new AtomicLong(currentThreads));
        return threadStats;
    }

    /**
     * One entry per engine name plus a "maxThreads" sum of the per-engine maximums.
     */
    public ConcurrentHashMap<String, Long> getMaxThreadStats() {
        ConcurrentHashMap<String, Long> threadStats = new ConcurrentHashMap<String, Long>();
        long maxthreads = 0;
        for (SequentialTaskEngine engine : taskEngine.values()) {
            threadStats.put(engine.getName(), (long) engine.getMaximumThreadCount());
            maxthreads += (long) engine.getMaximumThreadCount();
        }
        threadStats.put("maxThreads", maxthreads);
        return threadStats;
    }

    /**
     * For each engine, gives the maximum isolation thread count, the isolated pool size and the
     * maximum number of isolated sequence ids.
     */
    public HashMap<String, HashMap<String, Long>> getIsolationThreadStats() {
        HashMap<String, HashMap<String, Long>> threadStats = new HashMap<String, HashMap<String, Long>>();
        for (SequentialTaskEngine engine : taskEngine.values()) {
            HashMap<String, Long> stats = new HashMap<String, Long>();
            stats.put("isothreadcount", (long) engine.getMaximumIsolationThreadCount());
            stats.put("poolsize", (long) engine.getIsolatedPoolSize());
            stats.put("seqidcount", (long) engine.getMaxIsolatedSeqIDs());
            threadStats.put(engine.getName(), stats);
        }
        return threadStats;
    }
}
