/*
 * Builds one task engine per entry in conf/taskmanager/<tmName>/taskengine.conf and routes each
 * incoming event to the engine named by the text before the first dot of its operation. All
 * engines share one WMSQueueScheduler for their worker threads and one disk-backed isolation queue
 * and executor, whose EventHandler passes events back to the owning engine's process method.
 * delegate and chain first drop events disabled through ignoretasks, then count them and hand them
 * to the engine. The block, isolate and drain admin calls go either to one named engine or to
 * every engine, and each returns a status string. initialize must run before any other call,
 * because the scheduler, the isolation queue and the executor are only created there.
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.TraceLogConfManager;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;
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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is responsible for initializing and loading the TaskEngine Instances This
 * class is responsible for delegating the controls to the TaskEngine
 * 
 */
public class TaskManager extends AbsTaskManager
{
    private static Logger logger = Logger.getLogger(TaskManager.class.getName());
    /**
     * Used only by printTrace, for events whose operation and rkey have debug tracing switched on.
     */
    private Logger msgtracelogger = Logger.getLogger("msgtracelogger");

    private String tmName;
    private String tesVersion = "";
    /**
     * Set and cleared only by blockAllEngines and unblockAllEngines. While it is true, the
     * per-engine engine and task block and unblock calls and dropTask are refused with a message,
     * but the rkey, prd and isolation calls still go through.
     */
    private boolean isBlocked = false;
    private boolean isAREnabled;
    private String taskConfDir;
    /**
     * Keyed by engine name as read from taskengine.conf and filled only in initialize. The same
     * map object is handed to the scheduler and to EventHandler, so they see the engines added
     * after they were built.
     */
    private HashMap<String , TaskEngine> taskEngine = new HashMap<String, TaskEngine >();
    /**
     * Counts delegated events per full operation name, through hit(String). getStats returns this
     * live map and resetStats clears it; chain does not add to it.
     */
    private ConcurrentHashMap<String , AtomicLong> taskcounter = new ConcurrentHashMap<String, AtomicLong>(100,0.75f,16);
    /**
     * Stays null until enablePrdStats, disablePrdStats or resetPrdStats assigns it. It maps prd to
     * (operation to count) and is written only by addPrdTask, when prd stats are on and influx
     * task-engine stats are off.
     */
    private ConcurrentHashMap<String , Hashtable<String , AtomicLong>> prdtaskcounter = null;
    /**
     * A value of -1 turns the slow-delegation log in delegate off; any other value is a limit in
     * milliseconds.
     */
    private long timeout = -1 ;
    /**
     * Keyed by engine name or by full operation. Each value is a Hashtable whose keys are prds; a
     * null or empty value disables the key for every prd. setIgnoreTasks replaces the whole table.
     */
    private Hashtable ignoretasks = new Hashtable();
    private boolean prdstatsenabled = false;
    private WMSQueueScheduler wmsQueueScheduler = null;
    private int corePoolSize = 0;
    private int maxPoolSize = 0;
    private int isoPoolSize = 0;
    /**
     * Overwritten as each engine starts, so it ends up holding the last engine's start time; with
     * no engines it stays 0. getStatus and getDetailedStatus measure uptime from it.
     */
    private long startupTime = 0L;

    /**
     * Disk-backed queue that feeds isolationExecutor. It is counted in getTotalQueueSize and
     * emptied by drainQueue when isIsolation is true.
     */
    private BufferedQueue isolationQueue;
    private WMSThreadPoolExecutor isolationExecutor;
    /**
     * Per-operation counts from both delegate and chain. getDetailedStatus shows this live map,
     * and nothing here ever clears it.
     */
    private ConcurrentHashMap<String, AtomicLong> tasksCountMap = new ConcurrentHashMap<>();

    /**
     * This method Initializes the TaskMager and individual TaskEngines declared in the
     * conf/taskmanager/<tmName>/taskengine.conf This method also starts the TaskEngines
     * 
     * @param tmName task manager name
     * @param timelimit time limit for event delegation in task manager, -1 for none
     * @return true if successfully initialized
     */
    public boolean initialize(String tmName,String tesVersion ,long timelimit,int corePoolSize,int maxPoolSize,int keepAliveTime,boolean isAREnabled)
    {
        // Order matters here: the scheduler and the isolation executor must exist before the loop,
        // because every TaskEngine constructor receives them. Pool sizes are settled only after
        // the loop, because their defaults come from the ratios summed over all engines.
        try {
            this.tmName = tmName;
            this.tesVersion = tesVersion;
            this.isAREnabled = isAREnabled;
            wmsQueueScheduler = new WMSQueueScheduler(tmName, tesVersion,keepAliveTime,TimeUnit.MILLISECONDS);
            this.taskConfDir = ServerUtil.serverHome + File.separator + "conf" + File.separator + "taskmanager" + File.separator + tmName + File.separator;
            StringBuffer strBuffer = new StringBuffer();
            strBuffer.append(tmName);
            // One isolation queue per task manager, stored under
            // dataHome/newbqueue/tes/<tmName>/isolation_tmp; strBuffer holds only tmName.
            this.isolationQueue = new BufferedQueue(ServerUtil.dataHome + "newbqueue" + File.separator + "tes" + File.separator + tmName + File.separator + "isolation_tmp", tmName+"-isolation", 500, isAREnabled, "TES", strBuffer.toString());
            this.isolationExecutor = new WMSThreadPoolExecutor("TES/-" + tmName + "-isolation", 0, 1, 30L, TimeUnit.SECONDS, isolationQueue, new EventHandler(taskEngine));

            // Each property maps an engine name to "bufSize,medium,high,low". For example,
            // E=1000,4,2,1 gives bufSize 1000, medium 4, high 2 and low 1, which adds 7 to
            // poolSize.
            Properties tconf = ServerUtil.getProperties(this.taskConfDir + "taskengine.conf");
            int poolSize = 0;
            for(Enumeration e = tconf.propertyNames();e.hasMoreElements();){
                String teName = (String)e.nextElement();
                String teParam = (String)tconf.get(teName);
                String teParams[]  = teParam.split(",");

                // bufSize is required. If the first field is missing or not a number, the
                // exception reaches the outer catch and initialize returns false.
                int bufSize = new Integer(teParams[0]);
                int mediumpriorityratio;
                // A missing or non-numeric ratio becomes 0. For example, E=500 sets all three
                // ratios to 0 and adds nothing to poolSize.
                try{
                    mediumpriorityratio = new Integer(teParams[1]);
                }catch(Exception exp){
                    mediumpriorityratio = 0;
                }
                int highpriorityratio ;
                try{
                    highpriorityratio  = new Integer(teParams[2]);
                }catch(Exception exp){
                    highpriorityratio = 0;
                }
                int lowpriorityratio ;
                try{
                    lowpriorityratio  = new Integer(teParams[3]);
                }catch(Exception exp){
                    lowpriorityratio = 0;
                }
                poolSize += mediumpriorityratio+highpriorityratio+lowpriorityratio;

                // The constructor takes high before medium, which differs from the medium, high,
                // low order of the conf value.
                TaskEngine engine = new TaskEngine(teName, tmName, tesVersion, bufSize, highpriorityratio,mediumpriorityratio,lowpriorityratio, wmsQueueScheduler, isolationExecutor, isAREnabled);

                // If an engine fails to start, initialize returns false at once. Engines started
                // before it stay started and remain in the map, while the scheduler pool sizes and
                // the isolation executor are never set up.
                if(!engine.start())
                {
                    return false;
                }
                taskEngine.put(teName ,engine);
                this.startupTime = System.currentTimeMillis();
            }

            // Non-positive arguments fall back to the ratio sum. For example, core 0, max 20 and a
            // ratio sum of 7 give core 7 and max 20.
            if(corePoolSize <= 0){
                corePoolSize = poolSize;
            }
            if(maxPoolSize <= 0){
                maxPoolSize = poolSize;
            }
            this.corePoolSize = corePoolSize;
            this.maxPoolSize = maxPoolSize;
            timeout = timelimit;
            // The scheduler gets its sizes first, then the engine map, and only then starts its
            // fair-policy allocator.
            wmsQueueScheduler.intialize(corePoolSize,maxPoolSize);
            wmsQueueScheduler.setTaskEngineMap(taskEngine);
            wmsQueueScheduler.startFairPolicyAllocator();

            // The isolation executor gets a third of maxPoolSize and at least 1 thread: max 20
            // gives 6, while max 2 gives 0, which is raised to 1.
            this.isoPoolSize = maxPoolSize/3;
            if(this.isoPoolSize == 0) {
                this.isoPoolSize = 1;
            }
            isolationExecutor.setMaximumPoolSize(this.isoPoolSize);
            isolationExecutor.start();
            logger.info("TES --> Task Manager::"+tmName+" intialized "+this.taskEngine);
        }
        catch(Exception e)
        {
            // Any parse, construction or start exception ends up here; it is logged, recorded as
            // TM_INITIALIZATION_FAILED, and the method returns false.
            logger.log(Level.SEVERE, "TES_ERR--> TM_INITIALIZATION_FAILED "+tmName,e);
            StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TM_INITIALIZATION_FAILED.getErrorCode(),1L);
            return false;
        }

        return true;
    }


    /**
     * Delegates the requesting task to the TaskEngine named by the first part of the
     * event's operation
     * 
     * @param event The event which requests the operation
     * @param needsDuplication whether the event is duplicated before handing it over
     */
    @Override
    public void delegate(WmsEvent event, boolean needsDuplication)
    {
        // Null and disabled events return silently without being counted. Every other event is
        // traced, counted in tasksCountMap, stamped with inqueuetime, optionally duplicated,
        // marked "d", counted in taskcounter and handed to its engine.
        try{
            if(event == null){
                return ;
            }

            if (isDisabledEvent(event)) {
                logger.fine("TES --> disabled event="+event);
                return ;
            }
            long starttime = System.currentTimeMillis();
            printTrace(event, "delegate");
            incrementTaskCount(event);
            // The timestamp goes onto the incoming event before any duplicate is taken, and the
            // value is a string of epoch milliseconds.
            event.putData("inqueuetime", ""+starttime);

            if (needsDuplication) {
                // From here on, the trackOpr mark, the counters and the hand-off all work on the
                // object that duplicate() returns.
                event = event.duplicate();
            }

            event.trackOpr("d");
            long duplicationtime = System.currentTimeMillis();
            hit(event.getOpr());
            ServerUtil.logExternal(event, "delegate", "event_in");
            // The engine is picked by the operation prefix, so "E.send" goes to engine "E". An
            // unknown prefix gives null, and the resulting exception is caught below as
            // TM_DELEGATE_FAILED.
            taskEngine.get(event.getOpr().split("\\.")[0]).handle(event);
            long totaltime = System.currentTimeMillis();
            // For example, with timeout 100, a start at 0, duplication done at 30 and hand-off
            // done at 120, the elapsed 120 ms is at least 100, so this logs. Note that the value
            // logged as duplicationtime is duplicationtime minus starttime.
            if( (timeout != -1) && (((totaltime - starttime) >= timeout ) || ((totaltime - duplicationtime) >= timeout)) ){
                logger.info("TES --> Timeout in taskmanager totaltime: " + (totaltime - starttime) + " duplicationtime: " + (duplicationtime - starttime));
            }

            // Adds to the per-prd counters only when enablePrdStats is on.
            hit( event );
        }catch(Exception e){
            logger.log(Level.SEVERE, "TES_ERR --> TM_DELEGATE_FAILED Unable to delegate task event : " + event.getOpr(), e );
            StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TM_DELEGATE_FAILED.getErrorCode(), 1L);
        }
    }

    /**
     * Chains the task to the TaskEngine named by the first part of the event's operation
     * 
     * @param event The event which requests the operation
     * @return the result of the TaskEngine's chain, false if disabled or on failure
     */
    @Override
    public boolean chain(WmsEvent event)
    {
        // Unlike delegate, chain takes no duplicate, sets no inqueuetime and makes no taskcounter
        // or prd hits. It marks the event "c" and returns the engine's own chain result. Any
        // exception, including one from an unknown engine prefix, gives false and records
        // TM_CHAIN_FAILED.
        try {
            if(event == null){
                return false;
            }

            if (isDisabledEvent(event)) {
                return false;
            }
            printTrace(event, "chain");
            event.trackOpr("c");
            incrementTaskCount(event);

            ServerUtil.logExternal(event, "chain", "event_start");
            return taskEngine.get(event.getOpr().split("\\.")[0]).chain(event);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "TES_ERR --> TM_CHAIN_FAILED Unable to chain task event : " + event.getOpr(), e );
            StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TM_CHAIN_FAILED.getErrorCode(), 1L);
        }
        return false;

    }

    /**
     * When debug tracing is on for this operation and rkey, logs the whole event and calls
     * enableTrace on it.
     */
    @Override
    public void printTrace(WmsEvent event, String method) {
        if(TraceLogConfManager.isDebugEnabled(event.getOpr(), event.getRKey())) {
            msgtracelogger.info("TaskManager [" + method + "] [" + event.getOpr() + "] [" + event.getRKey() + "] [Event] " + event.toString());
            event.enableTrace();
        }
    }

    @Override
    public boolean isAREnabled() {
        return this.isAREnabled;
    }

    /**
     * Shuts down the queue scheduler and the isolation executor
     */
    @Override
    public void shutdown()
    {
        // Stops the thread pools only. The engines are stopped by stopAllEngines, which also
        // closes the isolation queue.
        this.wmsQueueScheduler.shutdown();
        this.isolationExecutor.shutdown();
    }

    /**
     * Stops all the Task Engines and closes the isolation queue
     */
    @Override
    public void stopAllEngines()
    {
        // restart reverses this step by step: it restarts every engine and then reopens the
        // isolation queue.
        for(TaskEngine engine : taskEngine.values()){
                engine.stop();
        }
        isolationQueue.close();
    }

    /**
     * Restarts all the task engines and reopens the isolation queue
     */
    @Override
    public void restart()
    {
        for(TaskEngine engine : taskEngine.values()){
                engine.restart();
        }
        isolationQueue.open();
    }

    @Override
    public ConcurrentHashMap<String , AtomicLong> getStats()
    {
        return this.taskcounter;
    }

    @Override
    public void resetStats(){
        taskcounter.clear();
    }

    /**
     * putIfAbsent followed by get means two threads hitting a new name at the same time both
     * increment the same AtomicLong. A null name is ignored.
     */
    private void hit(String taskName)
    {
        if(taskName == null){
            return ;
        }
        try {
            taskcounter.putIfAbsent(taskName, new AtomicLong());
            taskcounter.get(taskName).incrementAndGet();
        }catch(Exception exp) {
            logger.log(Level.INFO, "TES_ERR --> Error in adding stats. taskName :" + taskName, exp);
        }
    }

    /**
     * Enabling always starts from a new empty map, which drops any earlier counts. Disabling also
     * installs an empty map, so getPrdStats returns an empty map afterwards instead of old data.
     */
    @Override
    public void enablePrdStats(){
        prdstatsenabled =true;
        prdtaskcounter = new ConcurrentHashMap<String , Hashtable<String , AtomicLong>>();
    }

    @Override
    public void disablePrdStats(){
        prdstatsenabled = false;
        prdtaskcounter = new ConcurrentHashMap<String , Hashtable<String , AtomicLong>>();
    }

    /**
     * Forwards to the scheduler only. The maxPoolSize field, getPoolSize and isoPoolSize keep the
     * values set in initialize.
     */
    public void setPoolSize(int corePoolSize,int maximumPoolSize){
        wmsQueueScheduler.setPoolSize(corePoolSize,maximumPoolSize);
    }

    @Override
    public ConcurrentHashMap<String , Hashtable<String , AtomicLong>> getPrdStats(){
        return prdtaskcounter;
    }

    /**
     * With isIsolation, a drainCount of -1 drops the whole isolation queue and any other count
     * drops that many entries. If the drop returns false, the call falls through to draining the
     * named engine's queue, so teName still matters.
     */
    @Override
    public String drainQueue(String teName,String queueID,int drainCount,boolean isIsolation) {
        if(isIsolation){
            if(drainCount == -1){
                if (isolationQueue.dropAll()){
                    return "Drain completed for "+isolationQueue.getFileName();
                }
            }else{
                if (isolationQueue.drop(drainCount)){
                    return "Drain completed for "+isolationQueue.getFileName();
                }
            }
        }
        if(taskEngine.containsKey(teName)){
            return taskEngine.get(teName).drainQueue(queueID,drainCount);
        }
        return "invalid taskenginename";
    }

    /**
     * Blocks every engine and sets the manager-wide flag; calling it again while already blocked
     * changes nothing.
     */
    @Override
    public String blockAllEngines() {
        if(this.isBlocked){
            return "TaskManager - "+this.tmName+" is already blocked";
        }
        for(TaskEngine engine : taskEngine.values()){
            engine.blockEngine();
        }
        this.isBlocked = true;
        return "blocked TaskManager - "+this.tmName;
    }

    /**
     * The per-engine block, task and drop calls below refuse to run while the whole manager is
     * blocked, and return an "invalid taskenginename" string when the name is unknown.
     */
    @Override
    public String blockEngine(String teName){
        if(this.isBlocked){
            return "TaskManager - "+this.tmName+" is blocked";
        }
        if(taskEngine.containsKey(teName)){
            return taskEngine.get(teName).blockEngine();
        }
        return "invalid taskenginename";
    }

    @Override
    public String blockTask(String teName,String task){
        if(this.isBlocked){
            return "TaskManager - "+this.tmName+" is blocked";
        }
        if(taskEngine.containsKey(teName)){
            return taskEngine.get(teName).blockTask(task);
        }
        return "invalid taskenginename";
    }

    @Override
    public String dropTask(String teName,String task,int count){
        if(this.isBlocked){
            return "TaskManager - "+this.tmName+" is blocked";
        }
        if(taskEngine.containsKey(teName)){
            return taskEngine.get(teName).dropTask(task,count);
        }
        return "invalid taskenginename";
    }

    /**
     * No isBlocked check here. Note that the engine method takes rkey before task, the reverse of
     * this method's parameters.
     */
    @Override
    public String blockRkey(String teName,String task,String rkey) {
        if(taskEngine.containsKey(teName)){
            return taskEngine.get(teName).blockRkey(rkey,task);
        }
        return "invalid taskenginename";
    }

    @Override
    public String blockRkey(String teName,String rkey) {
        if(taskEngine.containsKey(teName)){
            return taskEngine.get(teName).blockRkey(rkey);
        }
        return "invalid taskenginename";
    }

    /**
     * The all-engine variants ignore each engine's reply and always return a fixed message.
     */
    @Override
    public String blockRkey(String rkey) {
        for(TaskEngine engine : taskEngine.values()){
            engine.blockRkey(rkey);
        }
        return "Blocked Rkey - "+rkey;
    }

    @Override
    public String blockPrd(String teName,String task,String prd) {
        if(taskEngine.containsKey(teName)){
            return taskEngine.get(teName).blockPrd(prd,task);
        }
        return "invalid taskenginename";
    }

    @Override
    public String blockPrd(String teName,String prd) {
        if(taskEngine.containsKey(teName)){
            return taskEngine.get(teName).blockPrd(prd);
        }
        return "invalid taskenginename";
    }

    @Override
    public String blockPrd(String prd) {
        for(TaskEngine engine : taskEngine.values()){
            engine.blockPrd(prd);
        }
        return "Blocked Prd - "+prd;
    }

    @Override
    public String unblockAllEngines() {
        if(!this.isBlocked){
            return "TaskManager - "+this.tmName+" is already unblocked";
        }
        for(TaskEngine engine : taskEngine.values()){
            engine.unblockEngine();
        }
        this.isBlocked = false;
        return "unblocked TaskManager - "+this.tmName;
    }

    /**
     * This call is refused while the manager-wide block is on, so that block must be lifted
     * through unblockAllEngines first.
     */
    @Override
    public String unblockEngine(String teName){
        if(this.isBlocked){
            return "TaskManager - "+this.tmName+" is blocked";
        }
        if(taskEngine.containsKey(teName)){
            return taskEngine.get(teName).unblockEngine();
        }
        return "invalid taskenginename";
    }

    @Override
    public String unblockTask(String teName,String task){
        if(this.isBlocked){
            return "TaskManager - "+this.tmName+" is blocked";
        }
        if(taskEngine.containsKey(teName)){
            return taskEngine.get(teName).unblockTask(task);
        }
        return "invalid taskenginename";
    }

    /**
     * The engine call takes rkey before task, and like the other rkey and prd calls it ignores the
     * manager-wide block.
     */
    @Override
    public String unblockRkey(String teName,String task,String rkey) {
        if(taskEngine.containsKey(teName)){
            return taskEngine.get(teName).unblockRkey(rkey,task);
        }
        return "invalid taskenginename";
    }

    @Override
    public String unblockRkey(String teName,String rkey) {
        if(taskEngine.containsKey(teName)){
            return taskEngine.get(teName).unblockRkey(rkey);
        }
        return "invalid taskenginename";
    }

    @Override
    public String unblockRkey(String rkey) {
        for(TaskEngine engine : taskEngine.values()){
            engine.unblockRkey(rkey);
        }
        return "Blocked Rkey - "+rkey;
    }

    @Override
    public String unblockPrd(String teName,String task,String prd) {
        if(taskEngine.containsKey(teName)){
            return taskEngine.get(teName).unblockPrd(prd,task);
        }
        return "invalid taskenginename";
    }

    @Override
    public String unblockPrd(String teName,String prd) {
        if(taskEngine.containsKey(teName)){
            return taskEngine.get(teName).unblockPrd(prd);
        }
        return "invalid taskenginename";
    }

    @Override
    public String unblockPrd(String prd) {
        for(TaskEngine engine : taskEngine.values()){
            engine.unblockPrd(prd);
        }
        return "UnBlocked Prd - "+prd;
    }

    /**
     * Forwards to the engine's isolatedEngine and returns its reply. The engine-wide, task, prd
     * and rkey isolate and deIsolate calls below follow the same pattern: a named engine's reply,
     * or a fixed message for the all-engine forms.
     */
    public String isolateEngine(String teName){
        if(taskEngine.containsKey(teName)){
            return taskEngine.get(teName).isolatedEngine();
        }
        return "invalid taskenginename";
    }

    public String isolateTask(String teName,String task){
        if(taskEngine.containsKey(teName)){
            return taskEngine.get(teName).isolateTask(task);
        }
        return "invalid taskenginename";
    }

    public String isolatePrd(String prd){
        for(TaskEngine engine : taskEngine.values()){
            engine.isolatePrd(prd);
        }
        return "Isolated Prd - "+prd;
    }

    public String isolateRkey(String rkey){
        for(TaskEngine engine : taskEngine.values()){
            engine.isolateRkey(rkey);
        }
        return "Isolated Rkey - "+rkey;
    }

    public String isolatePrd(String teName,String prd){
        if(taskEngine.containsKey(teName)){
            return taskEngine.get(teName).isolatePrd(prd);
        }
        return "invalid taskenginename";
    }

    public String isolateRkey(String teName,String rkey){
        if(taskEngine.containsKey(teName)){
            return taskEngine.get(teName).isolateRkey(rkey);
        }
        return "invalid taskenginename";
    }

    public String deIsolateEngine(String teName){
        if(taskEngine.containsKey(teName)){
            return taskEngine.get(teName).deIsolateEngine();
        }
        return "invalid taskenginename";
    }

    public String deIsolateTask(String teName,String task){
        if(taskEngine.containsKey(teName)){
            return taskEngine.get(teName).deIsolateTask(task);
        }
        return "invalid taskenginename";
    }

    public String deIsolatePrd(String prd){
        for(TaskEngine engine : taskEngine.values()){
            engine.deIsolatePrd(prd);
        }
        return "DeIsolated Prd - "+prd;
    }

    public String deIsolateRkey(String rkey){
        for(TaskEngine engine : taskEngine.values()){
            engine.deIsolateRkey(rkey);
        }
        return "DeIsolated Rkey - "+rkey;
    }

    public String deIsolatePrd(String teName,String prd){
        if(taskEngine.containsKey(teName)){
            return taskEngine.get(teName).deIsolatePrd(prd);
        }
        return "invalid taskenginename";
        }

    public String deIsolateRkey(String teName,String rkey){
        if(taskEngine.containsKey(teName)){
            return taskEngine.get(teName).deIsolateRkey(rkey);
        }
        return "invalid taskenginename";
    }

    /**
     * Unlike initialize, this sets no minimum of 1, so any count is passed straight to the
     * executor and recorded as isoPoolSize.
     */
    public void setIsolationThreadsCount(int count) {
        this.isolationExecutor.setMaximumPoolSize(count);
        this.isoPoolSize = count;
    }

    /**
     * Returns the Blocked Status of the Tasks, Rkeys, Prds Under each TaskEngine, keyed by
     * TaskEngine name. Engines with nothing blocked are left out.
     * @return map of TaskEngine name to its blocked status
     */
    @Override
    public HashMap<String , ConcurrentHashMap<String ,Object>> getBlockedStatus()
    {
        HashMap<String,ConcurrentHashMap<String ,Object>> resultmap = new HashMap<String,ConcurrentHashMap<String ,Object>> ();
        for(TaskEngine engine : taskEngine.values()){
            ConcurrentHashMap<String,Object> emap = engine.getBlockedStatus();
            if(!emap.isEmpty()){
                    resultmap.put(engine.getName(),emap);
            }
        }
        return resultmap;
    }

    /**
     * Engines whose isolation status is empty are left out, in the same way as getBlockedStatus.
     */
    public HashMap<String , HashMap<String ,ConcurrentHashMap< String,AtomicLong>>> getIsolationStatus(){
        HashMap<String , HashMap<String ,ConcurrentHashMap< String,AtomicLong>>> resultmap = new HashMap< String , HashMap<String ,ConcurrentHashMap< String,AtomicLong>>>();
        for(TaskEngine engine : taskEngine.values()){
            HashMap<String ,ConcurrentHashMap<String,AtomicLong>> emap = engine.getIsolationStatus();
            if(!emap.isEmpty()){
                    resultmap.put(engine.getName(),emap);
            }
        }
        return resultmap;
    }


    @Override
    public void resetPrdStats() {
        // Replaces the map whether or not prd stats are enabled.
        prdtaskcounter =  new ConcurrentHashMap<String , Hashtable<String , AtomicLong>>();
        return;
    }

    /**
     * Each event is counted twice: once under its own prd and once under "wms" as an overall
     * total. An event without a prd is still counted under "wms", because only a null prd argument
     * is skipped.
     */
    private void hit( WmsEvent event )
    {
        if(!this.prdstatsenabled){
            return;
        }

        String taskname = event.getOpr();
        if(taskname == null){
            return ;
        }

        String prd = event.getDataAsString("prd");
        // count for the event's prd
        addPrdTask(prd,taskname);
        // count for overall prd
        addPrdTask("wms",taskname);
    }

    /**
     * When influx task-engine stats are on, the method writes two data points and returns, so
     * prdtaskcounter is not updated at all.
     */
    private void addPrdTask(String prd,String taskname)
    {
        if(prd == null){
            return;
        }

         // Check to add to influx db
        if(StatsConf.isTaskEngineStatsEnabled()){
            // The fourth field is the engine name, taken from the operation prefix.
            StatsDB.addData("tasks", tmName, prd, taskname, taskname.split("\\.")[0], 1);
            StatsDB.addData("tesinstats", DC.getServertype(), DC.getCluster(), prd, tmName, taskname.split("\\.")[0], taskname, 1);
            return ;
        }

        // Gets the table or creates it. A new table is seeded with a 0 counter for the task, which
        // is then found and incremented: the first "E.send" for prd P leaves {E.send=1}.
        Hashtable<String,AtomicLong> tcount  = this.prdtaskcounter.get(prd);
        if(tcount == null){
            tcount = new Hashtable<String,AtomicLong>();
            tcount.put(taskname,new AtomicLong());
            this.prdtaskcounter.put(prd,tcount);
        }
        AtomicLong al = tcount.get(taskname);
        if(al  == null){
            al = new AtomicLong();
            tcount.put(taskname,al);
        }
        al.incrementAndGet();
    }

    @Override
    public Hashtable<String , Hashtable<String ,String>> getQueStats(){
        Hashtable<String , Hashtable<String ,String>> details = new Hashtable<String , Hashtable<String ,String>> ();
        for(TaskEngine engine : taskEngine.values()){
                details.put(engine.getName(),engine.getStats());
        }
        return details;
    }

    /**
     * Adds one "isolation" entry that holds the single isolation queue's stats, next to one entry
     * per engine.
     */
    @Override
    public Hashtable<String , ArrayList<Hashtable<String ,String>> > getWmsQStats(){
        Hashtable<String , ArrayList<Hashtable<String ,String>>> details = new Hashtable<String , ArrayList<Hashtable<String ,String>>> ();
        for(TaskEngine engine : taskEngine.values()){
            details.put(engine.getName(),engine.getWmsQStats());
        }
        ArrayList<Hashtable<String ,String>> isoDetails = new ArrayList<Hashtable<String ,String>>();
        isoDetails.add(this.isolationQueue.getWmsQStats());
        details.put("isolation", isoDetails);
        return details;
    }
    @Override
    public void clearQueStats() {
        for(TaskEngine engine : taskEngine.values()) {
            engine.clearStats();
        }

    }

    @Override
    public boolean isDisabledEvent(WmsEvent event) {
        // A null or empty ignoretasks disables nothing.
        if (ignoretasks == null || ignoretasks.size() == 0) {
            return false;
        }
        Hashtable disabledprds = null;
        // The engine-name key is checked first and the full operation only if the engine key is
        // absent. For example, {"E": {}} disables every "E.*" event, and {"E.send": {"P": ...}}
        // disables E.send only for prd P. When the engine key holds a non-empty table, any
        // full-operation entry is never consulted.
        if (ignoretasks.containsKey(event.getOpr().split("\\.")[0])) {
            disabledprds = (Hashtable) ignoretasks.get(event.getOpr().split("\\.")[0]);
            if (disabledprds == null || disabledprds.size() == 0) {
                return true; // task disabled to all prds
            }
        } else if (ignoretasks.containsKey(event.getOpr())) {
            disabledprds = (Hashtable) ignoretasks.get(event.getOpr());
            if (disabledprds == null || disabledprds.size() == 0) {
                return true; // task disabled to all prds
            }
        }
        // The prd test uses whichever table was found above; when neither key matched,
        // disabledprds is null and the event passes.
        if (event.getData("prd") != null && disabledprds != null && disabledprds.containsKey(event.getData("prd"))) {
                return true; // task disabled to this prd
        }
        return false;
    }

    /**
     * The following structure will be passed Hashtable<"task",Hashtable<prdname,prddetails>>
     * <p>
     * The Events matching these taskname will be disabled
     *
     * @param properties the tasks to ignore
     */
    @Override
    public void setIgnoreTasks(Hashtable properties) {
        ignoretasks = properties;
    }

    @Override
    public void initiateDrain() {
        // Each engine is put into drain mode and then restarted; stopDrain only clears the flag
        // and does not restart anything.
        for(TaskEngine engine : taskEngine.values()) {
            engine.setDrain(true);
            engine.restart();
        }

    }

    @Override
    public void stopDrain() {
        for(TaskEngine engine : taskEngine.values()) {
            engine.setDrain(false);
        }
    }

    @Override
    public int getTotalQueueSize(){
        int size = 0;
        for(TaskEngine engine : taskEngine.values()) {
            size+=engine.getQueueSize();
        }
        // The total covers every engine queue plus the shared isolation queue.
        size += this.isolationQueue.size();
        return size;
    }

    /**
     * Adds the isolation executor's largest pool size under "isolation" and adds it to
     * "maxThreads", then resets the executor's largest size. This relies on the scheduler's map
     * holding "maxThreads", since a missing entry would fail on unboxing.
     */
    public ConcurrentHashMap<String, Long> resetAndGetMaxThreadAllotmentDetails() {
        ConcurrentHashMap<String, Long> map = wmsQueueScheduler.resetAndGetMaxThreadAllotmentDetails();
        if(this.isolationExecutor.getLargestPoolSize() != 0) {
            map.put("isolation", Long.valueOf(this.isolationExecutor.getLargestPoolSize()));
            map.put("maxThreads", map.get("maxThreads")+this.isolationExecutor.getLargestPoolSize());
        }
        this.isolationExecutor.resetLargestPoolSize();
        return map;
    }

    /**
     * Same merge as the reset variant above, but the executor's largest pool size is left
     * untouched.
     */
    public ConcurrentHashMap<String, Long> getMaxThreadAllotmentDetails() {
        ConcurrentHashMap<String, Long> map = wmsQueueScheduler.getMaxThreadAllotmentDetails();
        if(this.isolationExecutor.getLargestPoolSize() != 0) {
            map.put("isolation", Long.valueOf(this.isolationExecutor.getLargestPoolSize()));
            map.put("maxThreads", map.get("maxThreads")+this.isolationExecutor.getLargestPoolSize());
        }
        return map;
    }

    public ConcurrentHashMap<String, AtomicLong> getCurrentThreadAllotmentDetails() {
        ConcurrentHashMap<String, AtomicLong> map = wmsQueueScheduler.getCurrentThreadAllotmentDetails();
        // The check uses the executor's current pool size, while the values added are its active
        // thread count.
        if(this.isolationExecutor.getCurrentPoolSize() != 0) {
            map.put("isolation", new AtomicLong(this.isolationExecutor.getActivePoolSize()));
            map.get("currentThreads").addAndGet(this.isolationExecutor.getActivePoolSize());
        }
        return map;
    }

    @Override
    public int getCurrentThreadCount() {
        // Adds the scheduler's threads and the isolation executor's threads together.
        return wmsQueueScheduler.getCurrentThreadCount()+this.isolationExecutor.getCurrentPoolSize();
    }

    @Override
    public int getActiveThreadCount() {
        return wmsQueueScheduler.getActiveThreadCount()+this.isolationExecutor.getActivePoolSize();
    }

    @Override
    public int getPoolSize() {
        // Returns the maxPoolSize settled in initialize; setPoolSize does not change it.
        return this.maxPoolSize;
    }

    @Override
    public Hashtable<String, Object> getShutdownStatus() {
        return wmsQueueScheduler.getShutdownStatus();
    }

    /**
     * The first sighting of an operation stores 1 and later sightings increment it. The key is the
     * full operation name.
     */
    private void incrementTaskCount(WmsEvent event) {
        if(tasksCountMap.containsKey(event.getOpr())) {
            tasksCountMap.get(event.getOpr()).incrementAndGet();
        }
        else {
            tasksCountMap.put(event.getOpr(), new AtomicLong(1));
        }
    }

    @Override
    public LinkedHashMap<String, Object> getStatus() {
        LinkedHashMap<String, Object> taskDetails = new LinkedHashMap<>();
        long duration = System.currentTimeMillis() - this.startupTime;

        // Adds engine count plus one to the created threads, the same figure that
        // getDetailedStatus reports as Basic Thread Count. The "_order" list records the key order
        // before "_order" itself is added.
        taskDetails.put("Thread Count", this.getCurrentThreadCount() + (taskEngine.size() + 1));
        taskDetails.put("Total Execution Time", WMSUtil.HumanReadable.getDuration(duration, true));
        ArrayList<String> taskDetailsOrder = new ArrayList<String>(taskDetails.keySet());
        taskDetails.put("_order", taskDetailsOrder);
        return taskDetails;
    }

    @Override
    public LinkedHashMap<String, Object> getDetailedStatus() {
        LinkedHashMap<String, Object> taskDetails = new LinkedHashMap<>();
        long duration = System.currentTimeMillis() - this.startupTime;
        LinkedHashMap<String, Object> taskThreadDetails = new LinkedHashMap<>();

        taskThreadDetails.put("Max Thread Count", this.getPoolSize());
        taskThreadDetails.put("Created Thread Count", this.getCurrentThreadCount());
        // Takes the currentThreads total, with any isolation threads already added by
        // getCurrentThreadAllotmentDetails, by removing it from the map that method returns.
        taskThreadDetails.put("Active Thread Count", this.getCurrentThreadAllotmentDetails().remove("currentThreads"));
        taskThreadDetails.put("Basic Thread Count", taskEngine.size() + 1);

        ArrayList<String> taskThreadDetailsOrder = new ArrayList<String>(taskThreadDetails.keySet());
        taskThreadDetails.put("_order", taskThreadDetailsOrder);

        taskDetails.put("Thread Details", taskThreadDetails);
        taskDetails.put("Total Execution Time", WMSUtil.HumanReadable.getDuration(duration, false));
        // Puts the live tasksCountMap into the result, so the counts keep changing after this
        // returns.
        taskDetails.put("Task Details", tasksCountMap);
        ArrayList<String> taskDetailsOrder = new ArrayList<String>(taskDetails.keySet());
        taskDetails.put("_order", taskDetailsOrder);


        return taskDetails;
    }

    /**
     * Runs inside the isolation executor and sends each queued event to the process method of the
     * engine named by its operation prefix.
     */
    private class EventHandler implements WmsTask {

        HashMap<String , TaskEngine> taskEngineMap;

        public EventHandler(HashMap<String , TaskEngine> taskEngineMap) {
            this.taskEngineMap = taskEngineMap;
        }

        @Override
        public void handle(Object obj) {
            WmsEvent event = (WmsEvent)obj;
            String opr = event.getOpr();
            String engineName = opr.split("\\.")[0];
            try {
                taskEngineMap.get(engineName).process(event);
            } catch (Error e) {
                StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TE_HANDLE_ERR.getErrorCode(), 1L);
                logger.log(Level.SEVERE, "TES_ERR --> TE_HANDLE_ERR Error while processing in WMSThreadPoolManager in "+tmName+" for event opr "+event.getOpr() ,e);
                throw e;
            }
            StatsDB.addData("isolationcount" , DC.getServertype() , DC.getCluster() , TaskManager.this.tmName , engineName , event.getOpr(), 1);
        }
    }

    @Override
    public String getName() {
        return this.tmName;
    }

}
