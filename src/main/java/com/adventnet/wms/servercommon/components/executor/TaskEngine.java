/*
 * Runs one named task engine inside a task manager: it loads task handlers from a properties file,
 * screens incoming events, and hands them to a queue group that the scheduler drains. Events
 * arrive through handle (queued) or chain (run at once on the caller's thread), and queued events
 * come back through process, which picks the handler method and records timing. Every entry point
 * first passes isBlocked, which checks block maps keyed by "engine.task" against the event's
 * operation, plus per-task rkey and prd maps and the event's expiry. Admin methods change these
 * block, drop and isolation maps at runtime, and two flags widen a block or isolation to the whole
 * engine. start must run before events arrive, because it fills the task map and creates the
 * per-task rkey and prd maps.
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.common.exception.WMSEventException;
import com.adventnet.wms.common.exception.WMSTaskNotFoundException;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskEngine {

    private static Logger logger = Logger.getLogger(TaskEngine.class.getName());
    /**
     * Static, so it is shared by every engine and overwritten by each call to start.
     */
    private static String taskConfDir;

    private final String name;
    private final String tmName;

    /**
     * Only passed on to the queue group as its in-memory buffer size.
     */
    private final int inMemBufSize;

    /**
     * When true, process sends every event to handleDrain, whatever its bounce or defer state.
     */
    private boolean drain;

    /**
     * Once set, handle and chain reject every event; restart reopens the queue group but does not
     * clear this flag.
     */
    private boolean stopEngine = false;
    /**
     * While set, per-task block, unblock and drop calls are refused, so engine-wide blocking can
     * only be undone through unblockEngine.
     */
    private boolean isBlocked = false;
    private boolean isIsolated = false;

    private TaskQueueGroup queueGroup;
    WMSQueueScheduler wmsQueueScheduler;
    WMSThreadPoolExecutor isolationExecutor;

    /**
     * Keyed by the bare task name, the part after the first dot of an operation; filled only by
     * start.
     */
    private HashMap<String, com.adventnet.wms.servercommon.taskengine.WmsTask> taskMap = new HashMap<> ();
    /**
     * Keys are "engineName.task", compared with the event's full operation string; values count
     * the events rejected while blocked.
     */
    private ConcurrentHashMap<String, AtomicLong> blockedTaskMap = new ConcurrentHashMap<> ();
    /**
     * Remaining number of events to discard for each "engineName.task"; an entry is removed once
     * its count reaches zero.
     */
    private ConcurrentHashMap<String, AtomicLong> droppedTaskMap = new ConcurrentHashMap<> ();
    /**
     * Outer key is "engineName.task", inner key is a blocked rkey with its rejection count; start
     * creates the inner map for each loaded task.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, AtomicLong>> blockedRKeyMap = new ConcurrentHashMap<> ();
    /**
     * Same layout as the rkey map, with prd values as inner keys.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, AtomicLong>> blockedPrdMap = new ConcurrentHashMap<> ();

    /**
     * Task keys are "engineName.task"; the prd and rkey maps below are engine-wide, not per task.
     */
    private ConcurrentHashMap<String, AtomicLong> isolatedTaskMap = new ConcurrentHashMap<> ();
    private ConcurrentHashMap<String, AtomicLong> isolatedRKeyMap = new ConcurrentHashMap<> ();
    private ConcurrentHashMap<String, AtomicLong> isolatedPrdMap = new ConcurrentHashMap<> ();

    /**
     * Thread counts reach the queue group in medium, high, low order, unlike the parameter order
     * here.
     */
    public TaskEngine(String name,String tmName, String tesVersion, int bufSize, int highprioritythreads, int mediumprioritythreads, int lowprioritythreads, WMSQueueScheduler wmsQueueScheduler, WMSThreadPoolExecutor isolationExecutor, boolean isAREnabled){
        this.name = name;
        this.tmName = tmName;
        this.inMemBufSize = bufSize;
        this.wmsQueueScheduler = wmsQueueScheduler;
        this.isolationExecutor = isolationExecutor;
        queueGroup = new TaskQueueGroup(tmName, name, tesVersion, mediumprioritythreads, highprioritythreads, lowprioritythreads, this.inMemBufSize, isAREnabled);
    }

    /**
     * Returns false if the config file cannot be read or any later step throws; a single bad task
     * class is only logged and skipped.
     */
    public boolean start(){
        String taskClass;
        try {
            // Builds serverHome/conf/taskmanager/<tmName>/, where each engine has a
            // <name>.properties file.
            taskConfDir = ServerUtil.serverHome + File.separator + "conf" + File.separator + "taskmanager" + File.separator + this.tmName + File.separator;
            Properties classMap = ServerUtil.getProperties(taskConfDir + this.name + ".properties");
            // Each property name is a task name and its value is a class name, created through its
            // no-argument constructor.
            Enumeration e = classMap.propertyNames();
            while (e.hasMoreElements()) {
                String taskName = (String)e.nextElement();
                taskClass = (String)classMap.get(taskName);
                try {
                    this.taskMap.put(taskName, (com.adventnet.wms.servercommon.taskengine.WmsTask) Class.forName(taskClass).newInstance());
                } catch (Exception exp) {
                    logger.log(Level.SEVERE, "TES_ERR --> TASK_NOT_FOUND Unable to load task " + taskName + " engine = " + this.name + " tmname = " + this.tmName, exp);
                    StatsDB.recordError(ComponentConstants.TES.getModuleCode(),ComponentConstants.TES.TASK_NOT_FOUND.getErrorCode(), 1);
                }
            }
            // The scheduler is prepared only when the queue group already holds events.
            if (!queueGroup.isEmpty()){
                wmsQueueScheduler.prepare(queueGroup);
            }

            // These empty inner maps must exist before blockRkey or blockPrd with a task is
            // called, since those calls use get(...).put without a null check.
            for (String task: taskMap.keySet()) {
                blockedRKeyMap.put(name + "." +task, new ConcurrentHashMap<String, AtomicLong>());
            }

            for (String task: taskMap.keySet()) {
                blockedPrdMap.put(name + "." +task, new ConcurrentHashMap<String, AtomicLong>());
            }
            // Registration with the scheduler comes last, after the task and block maps are ready.
            wmsQueueScheduler.add(queueGroup);
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "TES_ERR--> TE_INITIALIZATION_FAILED " + this.name , e);
            StatsDB.recordError(ComponentConstants.TES.getModuleCode(),ComponentConstants.TES.TE_INITIALIZATION_FAILED.getErrorCode(),1);
            return false;
        }
    }

    public void restart(){
        queueGroup.open();
    }

    public void setDrain(boolean isdrain){
        this.drain = isdrain;
    }
    public void stop(){
        stopEngine = true;
        queueGroup.close();
    }

    /**
     * Queued path: stop, block and isolation checks, then the task's filter decides whether the
     * event is queued.
     */
    public void handle(WmsEvent event) {
        if(stopEngine){
            StatsDB.addData("stopengine", DC.getServertype(), DC.getCluster(), this.tmName, this.name, event.getOpr(), 1);
            StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TE_HANDLE_STOPPED.getErrorCode(), 1);
            return;
        }

        String prd = event.getDataAsString("prd");
        // A missing prd or rkey becomes the literal "null", so isolating the value "null" catches
        // events that carry none.
        if (prd == null) {
            prd = "null";
        }
        String rkey = event.getRKey();
        if (rkey == null) {
            rkey = "null";
        }
        if (isBlocked(event)) {
            return;
        }
        // Isolated events skip the queue group and run on the separate isolation executor; the
        // task check uses the full operation, the prd and rkey checks use the values alone.
        if (isolatedTaskMap.containsKey(event.getOpr()) || isolatedPrdMap.containsKey(prd) || isolatedRKeyMap.containsKey(rkey)) {
            isolationExecutor.execute(event);
            return;
        }
        // For operation "mail.send" the lookup key is "send"; an operation with no dot fails here
        // and the exception leaves the method.
        com.adventnet.wms.servercommon.taskengine.WmsTask task = this.taskMap.get(event.getOpr().split("\\.")[1]);
        if (task != null) {
            if (task.filter(event)) {
                queueGroup.add(event);
                // The scheduler is notified after every add so it knows this group has work.
                wmsQueueScheduler.addQueue(queueGroup);
            } else {
                StatsDB.addData("tesfilterstats", DC.getServertype(), DC.getCluster(), this.tmName, this.name, event.getOpr(), 1);
                ServerUtil.logExternal(event, "delegate", "event_filter_end");
            }
        } else {
            StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.INVALID_TASK.getErrorCode(), 1);
            logger.log(Level.SEVERE, "TES_ERR --> INVALID_TASK Task {0} not found task manager - {1}", new Object[]{event.getOpr(), this.tmName});
        }
    }
    /**
     * Synchronous path: runs the task on the caller's thread and returns true only when the
     * handler was called without throwing.
     */
    public boolean chain(WmsEvent event) {
        if(stopEngine){
            StatsDB.addData("stopengine", DC.getServertype(), DC.getCluster(), tmName, name, event.getOpr(), 1);
            StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TE_CHAIN_STOPPED.getErrorCode(), 1);
            return false;
        }
        String rkey = event.getRKey();
        if (rkey == null) {
            rkey = "null";
        }
        // isBlocked returns true for a null operation, so such events return false here.
        if (isBlocked(event)) {
            return false;
        }
        try {
            if (event.getOpr() == null) {
                throw new WMSEventException("Operation Not Defined");
            }
            com.adventnet.wms.servercommon.taskengine.WmsTask task = this.taskMap.get(event.getOpr().split("\\.")[1]);
            if (task != null) {
                // Bounced events are refused on this path and left to the caller.
                if(event.isBounced()){
                    return false;
                }
                // Stamps the time that process later reads as inqueuetime; it is stored as a
                // decimal string.
                event.putData("inqueuetime", ""+System.currentTimeMillis());
                task.handle(event);
                return true;
            } else {
                StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.INVALID_TASK.getErrorCode(), 1);
                logger.log(Level.SEVERE, "TES_ERR --> INVALID_TASK Task {0} not found task manager - {1}", new Object[]{event.getOpr(), this.tmName});
                throw new WMSTaskNotFoundException("Task " + event.getOpr() + " not found" );
            }
        } catch (Exception exp) {
            logger.log(Level.INFO, "TES_ERR --> Unable to chain task : " + exp.getMessage() + " : " + event.getOpr(), exp);
            StatsDB.recordError(ComponentConstants.TES.getModuleCode(),ComponentConstants.TES.TE_HANDLE_EXP.getErrorCode(), 1);
            return false;
        }
    }

    /**
     * The recorded figure is the size before minus the size after, so a group going from 120 to 20
     * records 100.
     */
    public String drainQueue(String queueID, int drainCount){
        int previousSize = queueGroup.size();
        logger.info("TES --> drain initiated taskmanager - " + this.tmName + " taskengine - " + this.name + " queueID - " + queueID + " drainCount - " + drainCount + " queue size - " + previousSize);
        String result = queueGroup.drain(queueID, drainCount);
        logger.info("TES --> drain completed taskmanager - " + this.tmName + " taskengine - " + this.name + " queueID - " + queueID + " drainCount - " + drainCount + " queue size - " + queueGroup.size());
        StatsDB.addDataInstant(System.currentTimeMillis(),"drainstats",DC.getServertype(),DC.getCluster(),this.tmName, this.name, queueID, (previousSize - queueGroup.size()));
        return result;
    }

    /**
     * Adds a counter for every loaded task, so isBlocked rejects all of this engine's operations;
     * existing task counters are kept.
     */
    public String blockEngine() {
        if (isBlocked) {
            return "TaskEngine - " + name + " is already blocked";
        }
        String task;
        for (Iterator<String> it = taskMap.keySet().iterator(); it.hasNext(); ) {
            task = it.next();
            if (!blockedTaskMap.containsKey(name + "." + task)) {
                blockedTaskMap.put(name + "." + task, new AtomicLong());
            }
        }
        isBlocked = true;
        return "Blocked TaskEngine - " + name;
    }

    public String blockTask(String task) {
        if (isBlocked)  {
            return "TaskEngine - " + name + " is blocked";
        }
        if (!taskMap.containsKey(task)) {
            return "invalid task";
        }
        if (!blockedTaskMap.containsKey(name + "." + task)) {
            blockedTaskMap.put(name + "." + task, new AtomicLong());
            return "Blocked Task - " + name + "." + task;
        }
        return "Task - " + name + "." + task + " is alredy blocked";
    }

    /**
     * put replaces any existing counter, so a second call resets the count instead of adding to
     * it; for example count 3 discards the next three events for that task in process.
     */
    public String dropTask(String task, int count) {
        if (count <= 0) {
            return "Invalid count - " + count;
        }
        if (isBlocked) {
            return "TaskEngine - " + name + " is blocked";

        }
        if (!taskMap.containsKey(task)) {
            return "invalid task";
        }
        droppedTaskMap.put(name + "." + task, new AtomicLong(count));
        return "Dropped Task - " + name + "." + task;
    }

    /**
     * Blocks the rkey only for one task; the task must have been loaded by start.
     */
    public String blockRkey(String rkey, String task){
        if(!taskMap.containsKey(task)){
            return "invalid task";
        }
        blockedRKeyMap.get(name + "." + task).put(rkey, new AtomicLong());
        return "RKey - " + rkey + " is blocked";
    }

    /**
     * Blocks the rkey for every task that start created a map for.
     */
    public String blockRkey(String rkey ){
        for (Iterator<String> it = blockedRKeyMap.keySet().iterator(); it.hasNext(); ) {
            String opr = it.next();
            blockedRKeyMap.get(opr).put(rkey, new AtomicLong());
        }
        return "Blocked Rkey - " + rkey;
    }

    public String blockPrd(String prd, String task){
        if(!taskMap.containsKey(task)){
            return "invalid task";
        }
        blockedPrdMap.get(name +"." + task).put(prd, new AtomicLong());
        return "Prd - " + prd + " is blocked";
    }

    /**
     * Blocks the prd for every task that start created a map for.
     */
    public String blockPrd(String prd ){
        for (Iterator<String> it = blockedPrdMap.keySet().iterator(); it.hasNext(); ) {
            String opr = it.next();
            blockedPrdMap.get(opr).put(prd, new AtomicLong());
        }
        return "Blocked prd - " + prd;
    }

    /**
     * Sends every loaded task's events to the isolation executor in handle; per-item isolation
     * calls are refused while this flag is set.
     */
    public String isolatedEngine() {
        if (isIsolated) {
            return "TaskEngine - " + name + " is already isolated";
        }
        String task;
        for (Iterator<String> it = taskMap.keySet().iterator(); it.hasNext(); ) {
            task = it.next();
            if (!isolatedTaskMap.containsKey(name + "." + task)) {
                isolatedTaskMap.put(name + "." + task, new AtomicLong());
            }
        }
        isIsolated = true;
        return "Isolated TaskEngine - " + name;
    }

    public String isolateTask(String task) {
        if (isIsolated)  {
            return "TaskEngine - " + name + " is isolated";
        }
        if (!taskMap.containsKey(task)) {
            return "invalid task";
        }
        if (!isolatedTaskMap.containsKey(name + "." + task)) {
            isolatedTaskMap.put(name + "." + task, new AtomicLong());
            return "Isolated Task - " + name + "." + task;
        }
        return "Task - " + name + "." + task + " is alredy isolated";
    }

    /**
     * Isolation by prd is engine-wide and needs no loaded task.
     */
    public String isolatePrd(String prd) {
        if (isIsolated)  {
            return "TaskEngine - " + name + " is isolated";
        }
        if (!isolatedPrdMap.containsKey(prd)) {
            isolatedPrdMap.put(prd, new AtomicLong());
            return "Isolated Prd - " + prd;
        }
        return "Prd - " + prd + " is alredy isolated";
    }

    public String isolateRkey(String rkey) {
        if (isIsolated)  {
            return "TaskEngine - " + name + " is isolated";
        }
        if (!isolatedRKeyMap.containsKey(rkey)) {
            isolatedRKeyMap.put(rkey, new AtomicLong());
            return "Isolated RKey - " + rkey;
        }
        return "RKey - " + rkey + " is alredy isolated";
    }

    /**
     * Swaps in a new empty map, which also drops per-task blocks made before the engine-wide
     * block.
     */
    public String unblockEngine() {
        if (!isBlocked) {
            return "TaskEngine - " + name + " is already unblocked";
        }
        blockedTaskMap = new ConcurrentHashMap<>();
        isBlocked = false;
        return "Unblocked TaskEngine - " + name;
    }

    public String unblockTask(String task) {
        if (isBlocked) {
            return "TaskEngine - " + name + " is blocked";
        }
        if (!taskMap.containsKey(task)) {
            return "invalid task";
        }
        if (blockedTaskMap.containsKey(name + "." + task)) {
            blockedTaskMap.remove(name + "." + task);
            return "Unblocked Task - " + name + "." + task;
        }
        return "Task - " + name + "." + task + " is not blocked";
    }

    /**
     * Removing an rkey that was not blocked leaves the map unchanged and returns the same message.
     */
    public String unblockRkey(String rkey, String task) {
        if (!taskMap.containsKey(task)) {
            return "invalid task";
        }
        blockedRKeyMap.get(name + "." + task).remove(rkey);
        return "RKey - " + rkey + " is unblocked";
    }

    /**
     * Removes the rkey from every task's map; tasks where it was not blocked are unchanged.
     */
    public String unblockRkey(String rkey ){
        for (Iterator<String> it = blockedRKeyMap.keySet().iterator(); it.hasNext(); ) {
            String opr = it.next();
            blockedRKeyMap.get(opr).remove(rkey);
        }
        return "UnBlocked Rkey - " + rkey;
    }

    public String unblockPrd(String prd, String task) {
        if (!taskMap.containsKey(task)) {
            return "invalid task";
        }
        blockedPrdMap.get(name + "." + task).remove(prd);
        return "Prd - " + prd + " is unblocked";
    }

    public String unblockPrd(String prd ){
        for (Iterator<String> it = blockedPrdMap.keySet().iterator(); it.hasNext(); ) {
            String opr = it.next();
            blockedPrdMap.get(opr).remove(prd);
        }
        return "UnBlocked prd - " + prd;
    }

    /**
     * Swaps in a new empty map, so per-task isolations made before the engine-wide call are gone
     * too; prd and rkey isolations stay.
     */
    public String deIsolateEngine() {
        if (!isIsolated) {
            return "TaskEngine - " + name + " is already deisolated";
        }
        isolatedTaskMap = new ConcurrentHashMap<>();
        isIsolated = false;
        return "Deisolated TaskEngine - " + name;
    }

    public String deIsolateTask(String task) {
        if (isIsolated) {
            return "TaskEngine - " + name + " is isolated";
        }
        if (!taskMap.containsKey(task)) {
            return "invalid task";
        }
        if (isolatedTaskMap.containsKey(name + "." + task)) {
            isolatedTaskMap.remove(name + "." + task);
            return "Deisolated Task - " + name + "." + task;
        }
        return "Task - " + name + "." + task + " is not isolated";
    }

    public String deIsolatePrd(String prd) {
        if (isIsolated) {
            return "TaskEngine - " + name + " is isolated";
        }
        if (isolatedPrdMap.containsKey(prd)) {
            isolatedPrdMap.remove(prd);
            return "Deisolated Prd - " + prd;
        }
        return "Prd - " + prd + " is not isolated";
    }

    public String deIsolateRkey(String rkey) {
        if (isIsolated) {
            return "TaskEngine - " + name + " is isolated";
        }
        if (isolatedRKeyMap.containsKey(rkey)) {
            isolatedRKeyMap.remove(rkey);
            return "Deisolated RKey - " + rkey;
        }
        return "RKey - " + rkey + " is not isolated";
    }

    /**
     * The "task" entry is the live map; the rkey and prd entries are top-level copies that share
     * their inner maps with the engine.
     */
    public ConcurrentHashMap<String,Object> getBlockedStatus() {
        ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<>();
        if (!blockedTaskMap.isEmpty()) {
            map.put("task", blockedTaskMap);
        }
        ConcurrentHashMap<String, ConcurrentHashMap<String, AtomicLong>> rkeyMap = new ConcurrentHashMap<>();
        rkeyMap.putAll(blockedRKeyMap);
        // Removing entries while iterating is allowed on ConcurrentHashMap, and it only trims the
        // copy, not the engine's own map.
        for (Map.Entry<String,ConcurrentHashMap<String,AtomicLong>> entry  : rkeyMap.entrySet()) {
            if (entry.getValue().isEmpty()) {
                rkeyMap.remove(entry.getKey());
            }
        }
        if (!rkeyMap.isEmpty()) {
            map.put("rkey", rkeyMap);
        }
        ConcurrentHashMap<String, ConcurrentHashMap<String, AtomicLong>> prdMap = new ConcurrentHashMap<>();
        prdMap.putAll(blockedPrdMap);
        for (Map.Entry<String,ConcurrentHashMap<String,AtomicLong>> entry  : prdMap.entrySet()) {
            if (entry.getValue().isEmpty()) {
                prdMap.remove(entry.getKey());
            }
        }
        if (!prdMap.isEmpty()) {
            map.put("prd", prdMap);
        }
        return map;
    }

    /**
     * Returns the live isolation maps, leaving out any that are empty.
     */
    public HashMap<String, ConcurrentHashMap<String, AtomicLong>> getIsolationStatus() {
        HashMap<String,ConcurrentHashMap<String,AtomicLong>>map = new HashMap<>();
        if (!isolatedTaskMap.isEmpty()) {
            map.put("task", isolatedTaskMap);
        }
        if (!isolatedPrdMap.isEmpty()) {
            map.put("prd", isolatedPrdMap);
        }
        if (!isolatedRKeyMap.isEmpty()) {
            map.put("rkey", isolatedRKeyMap);
        }
        return map;
    }


    /**
     * These stat and size accessors pass straight through to the queue group.
     */
    public Hashtable<String,String> getStats() {
        return queueGroup.getStats();
    }

    public ArrayList<Hashtable<String,String>> getWmsQStats(){
        return queueGroup.getWmsQStats();
    }

    public void clearStats(){
        queueGroup.clearStats();
    }

    public int getQueueSize(){
        return queueGroup.size();
    }

    /**
     * Runs one queued event: block and drop checks, handler dispatch, then timing stats; all
     * exceptions are caught and logged.
     */
    public void process(WmsEvent event){
        try {
            if (isBlocked(event)) {
                return;
            }
            // Tampered events are counted but still processed.
            if(event.isTampered()){
                StatsDB.addData("testampered", DC.getServertype(), DC.getCluster(), this.tmName, this.name, event.getOpr(), 1);
            }
            String opr = event.getOpr();
            // The drop check happens here, when the event is taken from the queue, so events
            // queued before dropTask are discarded too.
            if (droppedTaskMap.containsKey(opr)) {
                try {
                    // With a count of 1 the decrement gives 0, the entry is removed, and this
                    // event is the last one discarded.
                    long count = droppedTaskMap.get(opr).decrementAndGet();
                    if (count <= 0) {
                        droppedTaskMap.remove(opr);
                    }
                    return;
                }catch(NullPointerException e){
                    logger.fine("NullPointerException --> " + e.getMessage());
                    return;
                }
            }
            // Stays -1 when chain did not stamp the event, and the wait figure below then becomes
            // stime + 1.
            long inqtime = -1;
            if(event.getData("inqueuetime")!= null){
                inqtime = Long.parseLong((String)event.getData("inqueuetime"));
            }
            com.adventnet.wms.servercommon.taskengine.WmsTask task = this.taskMap.get(opr.split("\\.")[1]);
            if (task != null) {
                // Marks this run as not isolated before the handler; the finally block below calls
                // clear even when the handler throws.
                com.adventnet.wms.servercommon.taskengine.WmsTask.setAsIsolatedTask(false);
                long stime = System.currentTimeMillis();
                String handleType = "";
                try {
                    // Priority order: drain first, then bounce, then deferred events whose desdata
                    // list goes to the list handler, then the normal handler.
                    if (this.drain) {
                        handleType = "drain";
                        task.handleDrain(event);
                    } else if (event.isBounced()) {
                        handleType = "bounce";
                        task.handleBounce(event.getBounceDetails(), event);
                    } else if (Boolean.parseBoolean(event.getHeader("isdeferredevent"))) {
                        handleType = "defer";
                        task.handle((List) event.getData("desdata"));
                    } else {
                        handleType = "handle";
                        task.handle(event);
                    }
                } catch (Exception e) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("TES_ERR --> TE_HANDLE_EXP Exception in task evt: opr = ").append(event.getOpr()).
                            append(" || tmname = ").append(this.tmName).append(" || reqid = ").append(event.getHeader("reqid")).
                            append(" || rkey = ").append(event.getRKey()).append(" || isBounced = ").append(event.isBounced()).
                            append(" || drain = ").append(this.drain);
                    logger.log(Level.SEVERE, buffer.toString(), e);
                    StatsDB.recordError(ComponentConstants.TES.getModuleCode(),ComponentConstants.TES.TE_HANDLE_EXP.getErrorCode(), 1);
                } finally {
                    com.adventnet.wms.servercommon.taskengine.WmsTask.clear();
                }

                String prd = event.getDataAsString("prd");
                if(prd == null){
                prd = "unknown";
                }
                long currenttime = System.currentTimeMillis();
                // Wait is currenttime - inqtime - executiontime: with inqtime 1000, stime 1200 and
                // currenttime 1250, execution is 50 and wait is 200.
                long executiontime = currenttime - stime;
                StatsDB.addData("taskenginetime", this.tmName, this.name, event.getOpr(), 1,(currenttime-inqtime-executiontime), executiontime);
                StatsDB.addData("tesoutstats",DC.getServertype(),DC.getCluster(),this.tmName, this.name, event.getOpr(), prd, handleType, 1, (currenttime-inqtime-executiontime), executiontime);
                ServerUtil.logExternal(event, "delegate", "event_end");
            } else {
                StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.INVALID_TASK.getErrorCode(), 1);
                logger.log(Level.SEVERE, "TES_ERR --> INVALID_TASK Task {0} not found task manager - {1}", new Object[]{event.getOpr(), this.tmName});
            }
        }catch(Exception exp){
            StringBuffer buffer = new StringBuffer();
            buffer.append("TES_ERR --> TE_PROCESS_EXP Exception in task evt: opr = ").append(event.getOpr()).
                    append(" || tmname = ").append(this.tmName).append(" || reqid = ").append(event.getHeader("reqid")).
                    append(" || rkey = ").append(event.getRKey());
            logger.log(Level.SEVERE,  buffer.toString(),  exp);
            ServerUtil.logExternal(event, "delegate", "event_error:"+exp.getMessage());
            StatsDB.recordError(ComponentConstants.TES.getModuleCode(),ComponentConstants.TES.TE_PROCESS_EXP.getErrorCode(), 1);
        }
    }

    /**
     * Shared gate for handle, chain and process; true means the event must be dropped, and each
     * case is logged and counted before returning.
     */
    private boolean isBlocked(WmsEvent event) {
        // An event with no operation is treated as blocked, since every later check and the task
        // lookup need it.
        if (event.getOpr() == null) {
            ServerUtil.logExternal(event, "delegate", "event_opr_not_present");
            return true;
        }
        if (blockedTaskMap.containsKey(event.getOpr())) {
            // The try guards the gap between containsKey and get, where an unblock on another
            // thread may have removed the entry.
            try{
                blockedTaskMap.get(event.getOpr()).incrementAndGet();
            }catch(NullPointerException e){
                logger.fine("NullPointerException --> " + e.getMessage());
            }
            ServerUtil.logExternal(event, "delegate", "event_dropped_opr_blocked");
            StatsDB.addData("blockedevents", DC.getServertype(), DC.getCluster(), this.tmName, this.name, event.getOpr(), 1);
            return true;
        }
        // Looks up the inner map by the event's full operation, which matches the
        // "engineName.task" keys made by start.
        if (event.getRKey() != null && blockedRKeyMap.get(event.getOpr()) != null && blockedRKeyMap.get(event.getOpr()).containsKey(event.getRKey())) {
            try {
                blockedRKeyMap.get(event.getOpr()).get(event.getRKey()).incrementAndGet();
            }catch(NullPointerException e){
                logger.fine("NullPointerException --> " + e.getMessage());
            }
            ServerUtil.logExternal(event, "delegate", "event_dropped_rkey_blocked");
            StatsDB.addData("blockedevents", DC.getServertype(), DC.getCluster(), this.tmName, this.name, event.getOpr(), 1);
            return true;
        }
        // prd checks use the event's raw prd, so no "null" default applies here, unlike handle.
        if( event.getDataAsString("prd") != null && blockedPrdMap.get(event.getOpr()) != null && blockedPrdMap.get(event.getOpr()).containsKey(event.getDataAsString("prd"))) {
            try {
                blockedPrdMap.get(event.getOpr()).get(event.getDataAsString("prd")).incrementAndGet();
            }catch(NullPointerException e){
                logger.fine("NullPointerException --> " + e.getMessage());
            }
            ServerUtil.logExternal(event, "delegate", "event_dropped_prd_blocked");
            StatsDB.addData("blockedevents", DC.getServertype(), DC.getCluster(), this.tmName, this.name, event.getOpr(), 1);
            return true;
        }

        // An expiry time of zero or less means the event never expires.
        if(event.getExpiryTime() > 0 && event.getExpiryTime() < System.currentTimeMillis()){
            ServerUtil.logExternal(event, "delegate", "event_dropped_ttl");
            StatsDB.addData("droppedevents", DC.getServertype(), DC.getCluster(), this.tmName, this.name, event.getOpr(), 1);
            return true;
        }
        return false;
    }

    public String getName(){
        return name;
    }
}
