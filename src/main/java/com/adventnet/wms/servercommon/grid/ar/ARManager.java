package com.adventnet.wms.servercommon.grid.ar;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpConnection;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.qos.QOSClient;
import com.adventnet.wms.servercommon.util.WMSUtil;

import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ARManager {

    private static final Logger LOGGER = Logger.getLogger(ARManager.class.getName());

    /**
     * Last progress type passed to setARDetails along with a non-empty title; it is sent to the
     * admin payload as "Type".
     */
    private static int arStage = 0;
    /**
     * Index into the status list for the phase now running; -1 before the first phase, and the
     * executor increments it once for the parallel step and once for the sequential step of each
     * operation.
     */
    private static int moduleStage = -1;
    /**
     * Mode given to startActiveReplacement; passed to module init, onComplete, getStatus and DC
     * calls, and -1 until a start sets it.
     */
    private static int serverMode = -1;
    /**
     * Start of the span being timed; setOverAllDuration measures from it, and the executor resets
     * it after each phase so each overAllDuration slot holds only that phase's time.
     */
    private static long stime = 0;
    /**
     * Set by updateStatus on a parallel failure or an invalid code, or by the executor on a
     * parallel timeout; the executor checks it after every wait slice.
     */
    private static boolean parallelModuleFailed = false;
    /**
     * True from a successful DC.notifyARStart inside the executor until run ends or abortAR runs;
     * register refuses new modules while it is true.
     */
    private static boolean executionInProgress = false;
    private static boolean isARCompleted = false;
    /**
     * Value is null until the module reports, then holds its last status code; the number of keys
     * is also the semaphore's permit count.
     */
    private static Map<ARModule,Integer> parallelModules = new HashMap<ARModule, Integer>();
    /**
     * A LinkedHashMap, so perform visits sequential modules in registration order; updateStatus
     * writes each code into the same entry that perform reads after waking.
     */
    private static Map<ARModule,Integer> sequentialModules = new LinkedHashMap<ARModule, Integer>();
    /**
     * Keyed by module name, so register can reject a second module with the same name; abort,
     * onComplete, progress polling and the status methods iterate it.
     */
    private static Map<String,ARModule> arModulesInventory = new LinkedHashMap<String, ARModule>();
    /**
     * Summary table published as "ARDetails": progress (kept as a string), title, status,
     * duration, start time and module name lists; setARDetails seeds it on its first call.
     */
    private static Hashtable<String,Object> arDetails = new Hashtable<String, Object>();
    /**
     * Request map handed to startActiveReplacement; every getter below reads from it and guards
     * against null.
     */
    private static Map<String,String> arProvDetails = new HashMap<String,String>();
    /**
     * Per-module timing, status, stage and progress; register creates each entry, and most methods
     * below dereference statDetail.get(module) without a null check.
     */
    private static Map<ARModule,ARModuleStat> statDetail = new HashMap();
    /**
     * The executor holds this lock while it starts workers and while it awaits MODULECOMPLETED;
     * updateStatus must take the same lock before signalling, so a module that finishes at once
     * cannot signal before the executor is waiting.
     */
    private static final ReentrantLock MODULELOCK = new ReentrantLock();
    private static final Condition MODULECOMPLETED = MODULELOCK.newCondition();
    /**
     * Created in ARExecutor.run with one permit per parallel module; perform takes one per started
     * worker and updateStatus gives it back, so all permits available means every parallel module
     * has reported.
     */
    private static Semaphore semaphore;
    /**
     * Single permit held by the executor for the length of the completion POST, letting
     * waitTillARComplete wait for that request to finish.
     */
    private static Semaphore notifyARStatus = new Semaphore(1);
    /**
     * Only read in this class, to log time spent sending data to the admin side.
     */
    public static long notifyAdminTime = 0;
    /**
     * Slot type-1 holds the human-readable elapsed time of the phase numbered type.
     */
    private static List<String> overAllDuration = new ArrayList<String>();
    /**
     * One status text per module stage; reset fills it with four null slots so set can be used for
     * stages 0 to 3.
     */
    private static List<String> status = new ArrayList<String>();
    
    /**
     * Format for the "StartTime" entry of arDetails.
     */
    private static final DateFormat DATEFORMAT = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss");

    /**
     * Resets all state, records the mode and keeps the caller's map as arProvDetails; that map
     * itself gets the derived "wnet" entry. In old mode it starts the executor thread and returns
     * true without waiting for it; in new mode it returns the result of DC.notifyARStart. An
     * unknown mode or any exception runs abortAR and returns false.
     */
    public static boolean startActiveReplacement(int serverMode, Map<String,String> arDetailsMap) throws Exception {
        long starteTime = System.currentTimeMillis();
        try {
            // Clears the module maps, so only modules that register after this call and before the
            // executor sets executionInProgress take part.
            reset();
            isARCompleted = false;
            setServerMode(serverMode);
            arProvDetails = arDetailsMap;
            if(arProvDetails.containsKey("ip") && arProvDetails.containsKey("server_port")){
                // Derived address such as "hostA:8080" from ip "hostA" and server_port "8080";
                // getARWnet returns it.
                arProvDetails.put("wnet", arProvDetails.get("ip") + ":" + arProvDetails.get("server_port") );
            }
            LOGGER.info("ARProvDetails = " + arProvDetails);
            if (serverMode == ARConstants.SERVERMODE_OLD) {
                // Copied so the first setARDetails in the executor formats StartTime from the
                // request's start time before run overwrites stime.
                if(arDetailsMap.containsKey("stime")) stime = Long.valueOf(arDetailsMap.get("stime"));
                // The executor runs on its own thread; true only means it was started.
                new ARExecutor().start();
                LOGGER.info("NS--> ActiveReplacement started in " + (System.currentTimeMillis() - starteTime) + "ms [ServerMode: "+serverMode +"] [ARProvDetails: "+arDetailsMap+"] [Version: "+getVersion()+"]");
                return true;
            }
            else if (serverMode == ARConstants.SERVERMODE_NEW) {
                return DC.notifyARStart(serverMode);
            }
            throw new Exception(" Invalid server mode " + serverMode );
        }
        catch (Exception e) {
            // Also reached for an invalid mode, so DC and every registered module are told of the
            // failure.
            abortAR("Exception while notifying Active Replacement Start "+e.getMessage());
            LOGGER.log(Level.SEVERE, "Exception while notifying Active Replacement Start ", e);
        }
        return false;
    }

    /**
     * True only between a successful start notification in the executor and the end of run or an
     * abort.
     */
    public static boolean isARInProgress(){
        return executionInProgress;
    }

    /**
     * Set only when the replacement machine answers "Completed"; cleared at each start.
     */
    public static boolean isARCompleted(){
        return isARCompleted;
    }

    /**
     * Builds the admin payload from getStatus(true) plus run-level fields and sends it through
     * QOSClient; setARDetails calls this on every update, including each 3-second refresh.
     * Version, operation, cluster and stime are added only when the request carried a "version";
     * isHeaderTitle adds an empty "__store" entry.
     */
    public static void sendDataToAdmin(boolean isHeaderTitle){
        Hashtable data = getStatus(true);
        if(arProvDetails.containsKey("version")) {
            data.put("version", getVersion());
            data.put("operation", getOperation());
            data.put("cluster", DC.getCluster());
            data.put("stime", arProvDetails.get("stime"));
        }
        if(isHeaderTitle)  {
            data.put("__store", "");
        }
        // Raw milliseconds since the request's stime, unlike the lowercase "duration" entry below,
        // which holds the per-phase list from setDuration.
        if(arProvDetails.containsKey("stime")) data.put("Duration", (System.currentTimeMillis() - Long.valueOf(arProvDetails.get("stime"))));
        data.put("Type", String.valueOf(arStage));
        data.put("duration", HttpDataWraper.getString(setDuration()));
        data.put("status", HttpDataWraper.getString(status));
        data.put("overallduration", HttpDataWraper.getString(overAllDuration));
        data.put("moduleStage",moduleStage);
        QOSClient.GridLogger.ActiveReplacement.send(data);
    }

    /**
     * Computes four human-readable durations: slots 0 and 1 are prepare time and slots 2 and 3
     * perform time, picked by execution type minus one. Sequential modules run one after another,
     * so their times add; parallel modules run together, so the longest one counts. Example:
     * sequential prepares of 2000 and 3000 ms give 5000 ms, parallel ones give 3000 ms.
     */
    public static List<String> setDuration(){
        List<String> duration = new ArrayList<String>();
        try{
            long[] durationInMillis = {0,0,0,0};
            for(ARModule module : arModulesInventory.values()){
                // An execution type outside 1 and 2 falls outside the four slots; the exception is
                // caught below and an empty list is returned, since the list is filled only after
                // this loop.
                int index = module.getExecutionType() - 1;
                // Element 0 of the module's duration list is read as prepare time and element 1 as
                // perform time.
                long prepareTime = (Long)statDetail.get(module).getDurationInMillis().get(0);
                long performTime = (Long)statDetail.get(module).getDurationInMillis().get(1);
                if(module.getExecutionType() == ARConstants.EXECUTION_TYPE_SEQUENTIAL){
                    durationInMillis[index] += prepareTime;
                    durationInMillis[index+2] += performTime;
                }
                else{
                    durationInMillis[index] = (durationInMillis[index] < prepareTime) ? prepareTime : durationInMillis[index];
                    durationInMillis[index+2] = (durationInMillis[index+2] < performTime) ? performTime : durationInMillis[index+2];
                }
            }
            for(int index = 0 ; index < 4 ; index++){
                duration.add(index, WMSUtil.HumanReadable.getDuration(durationInMillis[index], true));
            }
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE, "Error while setting AR duration for modulestage", e);
        }
        return duration;
    }

    /**
     * Writes the text into the slot of the current moduleStage; with moduleStage still -1 the set
     * throws and the error is only logged.
     */
    public static void setStatus(String statusMsg){
        try{
            status.set(moduleStage, statusMsg);
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception while setting status", e);
        }
    }

    /**
     * @param module ARModule type variable.
     * @throws Exception
     * This function is called by every new AR module which needs to be added.
     */
    public static synchronized void register(ARModule module) throws Exception {
        if(module == null){
            return ;
        }
        // The executor iterates the module maps once started, so late registration is refused.
        if(executionInProgress){
            LOGGER.info("AR-->Tried to register after AR start.module : "+module.getModuleName());
            throw new Exception("AR started.Can't register Module");
        }
        if(arModulesInventory.containsKey(module.getModuleName())){
            throw new Exception("Module Name is already present.Try a different module name");
        }
        // The module goes into its type map with a null status before init runs.
        switch(module.getExecutionType()){
            case ARConstants.EXECUTION_TYPE_PARALLEL :
                parallelModules.put(module, null);
                break;
            case ARConstants.EXECUTION_TYPE_SEQUENTIAL :
                sequentialModules.put(module, null);
                break;
            default :
                LOGGER.info("AR--> Invalid execution type for register --> "+module.getExecutionType() +
                    " for moduleName: "+module.getModuleName() + " [Version: "+getVersion()+"]");
                throw new Exception(" Invalid execution type for module. ");
        }
        // init receives the current serverMode, which is -1 unless startActiveReplacement has
        // already run.
        if(!module.init(serverMode)){
            throw new Exception("ARERR--> "+module.getModuleName()+ " initialisation failed. ");
        }
        // The stat entry must exist before perform or updateStatus touch this module, since both
        // dereference it directly.
        statDetail.put(module,new ARModuleStat(module.getModuleName(), module.getExecutionType()));
        arModulesInventory.put(module.getModuleName(), module);
        LOGGER.info("AR--> Module "+module.getModuleName() + " registered successfully."
            + "Execution Type : "+ARConstants.getExecutionType(module.getExecutionType()));
    }

    /**
     * Callback through which a module, a worker or the executor reports the end of a module's
     * current operation. It is synchronized, so reports are handled one at a time. It checks the
     * module and code, skips duplicate reports, stores the code and wakes the executor under
     * MODULELOCK, then in finally updates the module's stats, its progress map and arDetails,
     * which also pushes data to the admin side.
     */
    public static synchronized void updateStatus(ARModule module, int statusCode, String message) throws Exception {
        int stage = -1;
        int operationType = -1;
        // Only modules held in one of the two execution maps may report.
        if(module == null || !(sequentialModules.containsKey(module) || parallelModules.containsKey(module))){
            throw new Exception("Invalid module.");
        }
        // An invalid code for the module's current operation marks everything failed, wakes the
        // executor so it stops waiting, aborts the run and throws to the caller.
        if(!ARConstants.isValidStatusCode(statusCode,statDetail.get(module).getOperation())){
            LOGGER.warning("AR--> Invalid status code inside updateStatus--> " + statusCode + " for moduleName: "
            + module.getModuleName() + " [Version: "+getVersion()+"]");
            statDetail.get(module).setStatus("Failed");
            statDetail.get(module).setOverAllStatus("Failed");
            setStatus("Failed");
            if(parallelModules.containsKey(module)){
                parallelModuleFailed = true;
            }
            // Condition.signal requires holding the lock the condition belongs to.
            MODULELOCK.lock();
            try{
                MODULECOMPLETED.signal();
            }
            finally{
                MODULELOCK.unlock();
            }
            abortAR("Invalid StatusCode from "+module.getModuleName());
            throw new Exception("Invalid StatusCode.");
        }
        // The operation that perform stored for the module picks the stage; anything not equal to
        // the PREPARE entry is handled as PERFORM.
        if(statDetail.get(module).getOperation() == ARConstants.Operation.operationsMap.get(ARConstants.Operation.PREPARE)){
            operationType = ARConstants.Operation.PREPARE;
            stage = ARConstants.Progress.PREPARE;
        }
        else{
            operationType = ARConstants.Operation.PERFORM;
            stage = ARConstants.Progress.PERFORM;
        }
        // Once a module has reported for this operation, later reports return here; for example, a
        // worker that reports after the executor has already forced a timeout failure is ignored.
        if(!statDetail.get(module).isInProgress(operationType)){
            LOGGER.info("AR-->Already updated module "+ module.getModuleName());
            return;
        }
        try{
            statDetail.get(module).setEndTime(System.currentTimeMillis());
            MODULELOCK.lock();
            LOGGER.info("AR-->\tCalling update status for " +module.getModuleName()+ " and status is " + message
                    + "  "+ ARConstants.getStatusMessage(statusCode)+". [Version: "+getVersion()+"]");
            if(sequentialModules.containsKey(module)){
                // The executor, woken by this signal, reads the code back from the same map entry
                // in perform.
                sequentialModules.put(module, statusCode);
                MODULECOMPLETED.signal();
            }
            else if(parallelModules.containsKey(module)){
                // The permit goes back first so the count check below includes this module; with
                // three parallel modules, the third report brings permits to 3, equal to the map
                // size, and signals.
                semaphore.release();
                LOGGER.info("AR-->\tReleased semaphore; Available permits : "+ semaphore.availablePermits());
                parallelModules.put(module, statusCode);
                // A failure wakes the executor at once, without waiting for the other parallel
                // modules.
                if(statusCode == ARConstants.Prepare.FAILED_AND_ABORT || statusCode == ARConstants.Perform.FAILED_AND_ABORT){
                    parallelModuleFailed = true;
                    MODULECOMPLETED.signal();
                    LOGGER.warning("NSERR--> Failure in parallel module: "+module.getModuleName()+" status: "+
                            ARConstants.getStatusMessage(statusCode) + " [Version: "+getVersion()+"]");
                }
                else if(semaphore.availablePermits() == parallelModules.size()){
                    MODULECOMPLETED.signal();
                }
            }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "AR-->\tError while updating execution status for Active Replacement module. [Version: "
                +getVersion()+"]\n",e);
        }
        finally{
            // A failure adds no progress; a success adds 17 divided by the number of registered
            // modules, e.g. 4.25 per report with four modules, and marks the overall status
            // Completed only after the PERFORM operation.
            if(statusCode == ARConstants.Prepare.FAILED_AND_ABORT || statusCode == ARConstants.Perform.FAILED_AND_ABORT){
                statDetail.get(module).setStatus("Failed");
                statDetail.get(module).setOverAllStatus("Failed");
                setStatus("Failed");
                setARDetails(0, module.getModuleName()+"  "+ARConstants.getStatusMessage(statusCode), "Failed", stage);
            }
            else{
                statDetail.get(module).setStatus("Completed");
                setARDetails(((double)17/arModulesInventory.size()), module.getModuleName()+"  "+
                    ARConstants.getStatusMessage(statusCode), "Inprogress", stage);
                if(operationType == ARConstants.Operation.PERFORM){
                    statDetail.get(module).setOverAllStatus("Completed");
                }
            }
            Map<String,String> progresMap = module.getProgress();
            // A non-empty message becomes the "Title" of the module's progress map; if the module
            // returned an empty map, a new one is created for it.
            if(!CommonUtil.isEmpty(message)){
                if(CommonUtil.isEmpty(progresMap)){
                    progresMap = new HashMap<String, String>();
                }
                progresMap.put("Title",message);
            }
            statDetail.get(module).setProgress(progresMap);
            statDetail.get(module).setCurrentStage(statDetail.get(module).getCurrentStage()+1);
            // Balances the lock taken inside the try above.
            MODULELOCK.unlock();
        }
    }

    private static void setServerMode(int mode) {
        serverMode = mode;
    }

    public static int getServerMode() {
        return serverMode;
    }

    /**
     * Host of the replacement machine from the request map; null before a start supplies the map.
     */
    public static String getARIp(){
        if(arProvDetails != null){
            return (String)arProvDetails.get("ip");
        }
        return null;
    }

    public static String getARWnet(){
        if(arProvDetails != null){
            return (String)arProvDetails.get("wnet");
        }
        return null;
    }

    public static String getVersion(){
        if(arProvDetails != null){
            return (String)arProvDetails.get("version");
        }
        return null;
    }

    public static String getRequestMethod(){
        if(arProvDetails != null){
            return (String)arProvDetails.get("reqmethod");
        }
        return null;
    }

    /**
     * Returns an empty string instead of null, so it can be sent as a request parameter and passed
     * to DC as is.
     */
    public static String getOperation(){
        if(arProvDetails != null && arProvDetails.containsKey("operation")){
            return (String)arProvDetails.get("operation");
        }
        return "";
    }

    /**
     * Port used for the completion POST; 7070 when there is no request map or when "gac_port" is
     * missing or not a number, since parsing then throws and is caught.
     */
    public static int getGACPort() {
        try {
            if(arProvDetails == null) {
                return 7070;
            }
            return Integer.parseInt((String)arProvDetails.get("gac_port"));
        }
        catch(Exception e) {
            LOGGER.log(Level.WARNING, "NS--> Error while getting GAC Port. Hence returning default port value 7070. [Version: "
                    +getVersion()+"]\n", e);
            return 7070;
        }
    }

    public static String getServerPort(){
        if(arProvDetails != null){
            return (String)arProvDetails.get("server_port");
        }
        return null;
    }

    public static String getWeight(){
        if(arProvDetails != null) {
            return (String)arProvDetails.get("weight");
        }
        return null;
    }

    public static String getPosition(){
        if(arProvDetails != null){
            return (String)arProvDetails.get("position");
        }
        return null;
    }

    /**
     * Records the time since stime in slot type-1; types of zero or less are ignored. If that slot
     * does not exist yet, it is appended at that index, which works only when type-1 equals the
     * list size. Example: on an empty list type 1 is added at 0, while type 3 with one entry fails
     * both ways and is only logged.
     */
    public static void setOverAllDuration(int type){
        if(type > 0) {
            try{
                overAllDuration.set(type - 1,WMSUtil.HumanReadable.getDuration((System.currentTimeMillis()- stime), true));
            }
            catch(Exception e){
                try{
                    overAllDuration.add(type - 1,WMSUtil.HumanReadable.getDuration((System.currentTimeMillis()- stime), true));
                }
                catch (Exception ex){
                    LOGGER.log(Level.SEVERE, "Exception while setting overall duration for type : " + type, ex);
                }
            }
        }
    }

    /**
     * Stores the names of parallel and sequential modules in arDetails once per run; the presence
     * of "ParallelModules" stops later calls from rebuilding them.
     */
    public static void getRegisteredModules(){
        try {
            if(!arDetails.containsKey("ParallelModules")){
                List<String> modules = new ArrayList<String>();
                for(ARModule module : parallelModules.keySet()){
                    modules.add(module.getModuleName());
                }
                arDetails.put("ParallelModules", HttpDataWraper.getString(modules));
                modules = new ArrayList<String>();
                for(ARModule module : sequentialModules.keySet()){
                    modules.add(module.getModuleName());
                }
                arDetails.put("SequentialModules", HttpDataWraper.getString(modules));
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while adding module details in AR Details Map : " + arDetails,e);
        }
    }

    /**
     * Same update without the header flag for the admin payload.
     */
    public static void setARDetails(double progress, String title, String status, int type){
        setARDetails(progress, title, status, type, false);
    }

    /**
     * Adds progress to the running total, refreshes duration, replaces title, status and stage
     * when a title is given, and pushes the result to the admin side. A null title, as used by the
     * 3-second refreshes, updates progress and duration only; type -1 leaves arStage as it is.
     */
    public static void setARDetails(double progress, String title, String status, int type, boolean isHeaderTitle){
        try {
            // The first call seeds run-level fields, with StartTime formatted from stime as it
            // stands then.
            if(!arDetails.containsKey("StartTime")) {
                arDetails.put("_order", HttpDataWraper.getString(ARConstants.AR_ORDER));
                arDetails.put("ReplacementIP", getARIp());
                arDetails.put("OldIP", InetAddress.getLocalHost().getHostAddress());
                arDetails.put("User", arProvDetails.get("user"));
                // Progress starts at 16.67, and every call adds its delta: the executor's 7 and 10
                // bring it to 33.67.
                arDetails.put("Progress","16.67");
                arDetails.put("StartTime", DATEFORMAT.format(stime));
            }
            if(arProvDetails.containsKey("stime")) arDetails.put("Duration",WMSUtil.HumanReadable.getDuration(System.currentTimeMillis() -
                    Long.valueOf(arProvDetails.get("stime")),true));

            // Stored as a string, so it is parsed back before adding; a delta of 0 leaves it
            // unchanged.
            double prevProgress = Double.valueOf((String)arDetails.get("Progress"));
            arDetails.put("Progress",String.valueOf(prevProgress+progress));

            if(!CommonUtil.isEmpty(title)){
                arDetails.put("Title",title);
                arDetails.put("Status",status);
                arDetails.put("Status",status);
                if(type != -1) arStage = type;
            }
            sendDataToAdmin(isHeaderTitle);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while setting AR details\n"+arDetails+". [Version: "+getVersion()+"]\n",e);
        }
    }

    /**
     * Tells DC the run has completed for this mode and operation; the result is only logged, and
     * errors are logged rather than rethrown.
     */
    protected static void notifyARComplete() {
        try {
            if(DC.notifyARComplete(getServerMode(),getOperation())) {
                LOGGER.info("ARSUCCESS--> Successfully completed. onComplete status true;");
            }
            else {
                LOGGER.info("ARSUCCESS--> Successfully completed. onComplete status false;");
            }
        }
        catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Error while notifying AR Complete. [Version: "+getVersion()+"]\n",e);
        }
    }

    /**
     * Waits up to the given time for the notifyARStatus permit, which the executor holds only
     * during the completion POST, then gives it straight back. When no POST is running it returns
     * at once.
     */
    public static void waitTillARComplete(long time, TimeUnit timeUnit){
        try {
            if(notifyARStatus.tryAcquire(time, timeUnit)){
                notifyARStatus.release();
                LOGGER.info("AR--> Shutdown Completed successfully.");
            }
            else{
                LOGGER.warning("AR--> ShutDown timed out.");
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "NS--> Error inside waitTillARComplete. " +
                    "wait-time="+time+" TimeUnit="+timeUnit.name(), e);
        }
    }

    /**
     * Stops the run: clears executionInProgress, tells DC, calls abort on each module inside its
     * own try so one failure does not skip the others, reports failure to DC, then records failed
     * status, duration and details with the header flag. An exception in any of these steps skips
     * the steps after it and is logged.
     */
    protected static void abortAR(String error){
        try {
            LOGGER.info("AR-->aborted active replacement. "+error+" [Version: "+getVersion()+"]");
            executionInProgress  = false;
            DC.abortAR(ARManager.getARIp());
            for (ARModule module : arModulesInventory.values()) {
                try{
                    module.abort();
                }
                catch (Exception ex){
                    LOGGER.log(Level.SEVERE, "AR-->Exception while aborting active replacement for module :"+
                            module.getModuleName(), ex);
                }
            }
            DC.notifyARFailure(serverMode, -1, -1);
            setStatus("Failed");
            setOverAllDuration(ARConstants.Progress.FAILED);
            setARDetails(0,"Aborted Active Replacement "+error, "Failed",ARConstants.Progress.FAILED,true);
            LOGGER.info("AR--> Total time taken to send data to Admin server : "+
                    WMSUtil.HumanReadable.getDuration(notifyAdminTime));
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "AR-->Exception while aborting active replacement",ex);
        }
    }

    /**
     * Calls onComplete with the current mode on every registered module, each in its own try so
     * one failure does not stop the rest.
     */
    public static void notifyOnComplete(){
        try {
            LOGGER.info("AR--> Inside notify notifyOnComplete [Version: "+getVersion()+"]");
            for (ARModule module : arModulesInventory.values()) {
                try{
                    module.onComplete(serverMode);
                }
                catch (Exception ex){
                    LOGGER.log(Level.SEVERE, "AR--> Exception while notifying active replacement for module :"+
                            module.getModuleName(), ex);
                }
            }
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "AR--> Exception inside notifyOnComplete [Version: "+getVersion()+"]", ex);
        }
    }

    /**
     * Returns all run state to its starting values; arProvDetails stays null until
     * startActiveReplacement assigns the new map.
     */
    private static void reset(){
        arStage = 0;
        moduleStage = -1;
        serverMode = -1;
        semaphore = null;
        arProvDetails = null;
        parallelModuleFailed = false;
        arDetails = new Hashtable<String, Object>();
        parallelModules = new HashMap<ARModule, Integer>();
        sequentialModules = new LinkedHashMap<ARModule, Integer>();
        arModulesInventory = new HashMap<String, ARModule>();
        executionInProgress = false;
        status = new ArrayList<String>();
        overAllDuration = new ArrayList<String>();
        // Four slots are needed because moduleStage reaches at most 3 with two operations of two
        // steps each.
        status.add(null);
        status.add(null);
        status.add(null);
        status.add(null);
    }

    /**
     * Returns a limit in milliseconds. A sequential module uses its own prepare or perform limit,
     * even one under 3000. Parallel modules share the largest limit of all of them, but never less
     * than 3000 because comparisons start from that default; limits of 2000 and 5000 give 5000,
     * and two of 1000 give 3000. On an exception the value reached so far is returned.
     */
    private static long getMaximumExecutionTime(ARModule module,int executionType,int operationType){
        long maximumExecutionTime = 3*1000;
        try{
            if(executionType == ARConstants.EXECUTION_TYPE_SEQUENTIAL){
                if(operationType == ARConstants.Operation.PREPARE){
                    maximumExecutionTime = module.getMaximumPrepareTime();
                }
                else if(operationType == ARConstants.Operation.PERFORM){
                    maximumExecutionTime = module.getMaximumPerformTime();
                }
            }
            else if(executionType == ARConstants.EXECUTION_TYPE_PARALLEL ){
                for(ARModule armodule : parallelModules.keySet()){
                    if(operationType == ARConstants.Operation.PREPARE && (armodule.getMaximumPrepareTime() > maximumExecutionTime)){
                        maximumExecutionTime = armodule.getMaximumPrepareTime();
                    }
                    else if (operationType == ARConstants.Operation.PERFORM && (armodule.getMaximumPerformTime() > maximumExecutionTime)){
                        maximumExecutionTime = armodule.getMaximumPerformTime();
                    }
                }
            }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE,"Error while getting maxmimum execution time", e);
        }
        return maximumExecutionTime;
    }

    /**
     * Copies each module's current progress into its stats; a slow getProgress over 500 ms is
     * logged, and one module's exception does not skip the others.
     */
    private static void getProgressForModules(){
        for(ARModule module : arModulesInventory.values()) {
            try {
                long stime = System.currentTimeMillis();
                statDetail.get(module).setProgress(module.getProgress());
                long etime = System.currentTimeMillis();
                if((etime - stime) > 500) {
                    LOGGER.info("ARDEBUG-->Exceeded GetProgress time "+WMSUtil.HumanReadable.getDuration((etime - stime), true)+" for module : "+module.getModuleName());
                }
            }
            catch(Exception e) {
                LOGGER.log(Level.SEVERE, "AR-->Exception while getting progress for "+module.getModuleName(), e);
            }
        }
    }

    /**
     * Background thread that runs the whole replacement once, named with the request's version.
     */
    private static class ARExecutor extends Thread {

        private ARExecutor(){
            super("ARExecutor-"+getVersion());
        }

        @Override
        public void run(){
            try {
                // This first call seeds arDetails, so StartTime uses stime before the reset on the
                // next lines.
                setARDetails(7, "Notifying Active Replacement Start", "Started", ARConstants.Progress.STARTED);
                setOverAllDuration(ARConstants.Progress.STARTED);
                stime = System.currentTimeMillis();
                // Modules run only after DC accepts the start; otherwise the run is aborted here.
                if (!DC.notifyARStart(serverMode)) {
                    LOGGER.info("AR-->Error  while notifying AR start.Aborting active replacement");
                    setARDetails(0, "Error while notifying AR Start", "Failed", ARConstants.Progress.FAILED);
                    abortAR("Failure while notifying AR start");
                    return;
                }
                executionInProgress = true;
                getRegisteredModules();
                setOverAllDuration(ARConstants.Progress.NOTIFIED_AR_START);
                stime = System.currentTimeMillis();
                // One permit per parallel module; see the semaphore field.
                semaphore = new Semaphore(parallelModules.size());
                setARDetails(10, arModulesInventory.size() + " Modules registered Successfully."
                + "Active Replacement started", "Inprogress", ARConstants.Progress.NOTIFIED_AR_START, true);
                int type = ARConstants.Progress.PREPARE;
                // type becomes PERFORM when that operation comes up and stays there for later
                // keys.
                for(int operationType :ARConstants.Operation.operationsMap.keySet()){
                    if(operationType == ARConstants.Operation.PERFORM){
                        type = ARConstants.Progress.PERFORM;
                    }
                    setOverAllDuration(type);
                    // Stage slot for the parallel step of this operation.
                    moduleStage++;
                    if(!parallelModules.isEmpty()){
                        try{
                            // Held while workers start and released only inside await, so
                            // updateStatus, which needs this lock to signal, cannot signal before
                            // the executor waits.
                            MODULELOCK.lock();
                            setStatus("Inprogress");
                            perform(ARConstants.EXECUTION_TYPE_PARALLEL,operationType, type);
                            long interval = 0;
                            long maximumExecutionTime = getMaximumExecutionTime(null,ARConstants.EXECUTION_TYPE_PARALLEL,operationType);
                            LOGGER.info("ARDEBUG--> Maximum execution time for parallel prepare = "+maximumExecutionTime);
                            boolean isAwaitElapsed;
                            // Waits in slices of at most 3 seconds so durations and progress are
                            // refreshed and pushed after each one; a 10000 ms limit gives waits of
                            // 3000, 3000, 3000 and 1000.
                            while(interval < maximumExecutionTime){
                                long remainingTime = maximumExecutionTime - interval;
                                long waitingTime = remainingTime > 3*1000 ? 3*1000 : remainingTime;
                                isAwaitElapsed = MODULECOMPLETED.await(waitingTime, TimeUnit.MILLISECONDS);
                                setOverAllDuration(type);
                                getProgressForModules();
                                setARDetails(0, null, null, arStage);
                                // await returns true when signalled before the slice ended, which
                                // updateStatus does on a failure or when every permit is back.
                                if(isAwaitElapsed || parallelModuleFailed) {
                                    break;
                                }
                                interval += waitingTime;
                                LOGGER.info("AR-->"+ interval/1000 +" secs elapsed..awaiting again [parallel modules]["+
                                        ARConstants.Operation.operationsMap.get(operationType)+ " operation] [Version: "
                                        +ARManager.getVersion()+"]");
                                // Also ends the wait once every permit is back, even if no signal
                                // arrived.
                                if(semaphore.availablePermits() == parallelModules.size()){
                                    LOGGER.info("AR-->Parallel modules Completed.Break");
                                    break;
                                }
                            }
                            // Reached only when every slice ran out without an earlier break.
                            if(interval >= maximumExecutionTime){
                                // Dropped before calling the synchronized updateStatus, so this
                                // thread does not hold MODULELOCK while waiting for the class
                                // monitor that a worker inside updateStatus may hold while it
                                // waits for MODULELOCK.
                                MODULELOCK.unlock();
                                try{
                                for(ARModule module : parallelModules.keySet()){

                                    // Only modules still running this operation are forced to
                                    // fail; modules that have already reported are skipped.
                                    if(operationType == ARConstants.Operation.PREPARE && statDetail.get(module).isInProgress(ARConstants.Operation.PREPARE)){
                                        updateStatus(module,ARConstants.Prepare.FAILED_AND_ABORT, "Time exceeded more than given time : "+ (maximumExecutionTime/1000) +
                                                "s");
                                    }
                                    else if (operationType == ARConstants.Operation.PERFORM && statDetail.get(module).isInProgress(ARConstants.Operation.PERFORM)){
                                        updateStatus(module,ARConstants.Perform.FAILED_AND_ABORT, "Time exceeded more than given time :" + (maximumExecutionTime/1000)
                                        + "s");
                                    }
                                    LOGGER.info("AR-->Calling abort."+module.getModuleName()+" Time exceeded more than given time :" + (maximumExecutionTime/1000)
                                        + "s");
                                }
                                }
                                finally{
                                    // Taken again so the outer finally's unlock stays balanced.
                                    MODULELOCK.lock();
                                }
                                parallelModuleFailed = true;
                            }
                            LOGGER.info("ARDEBUG--> Maximum execution time for parallel prepare = "+maximumExecutionTime + " interval="+
                                    interval+" parallelModuleStatus="+parallelModuleFailed);
                            // A parallel failure becomes an exception, which run's catch turns
                            // into abortAR.
                            if(parallelModuleFailed){
                                setStatus("Failed");
                                arDetails.put("Status","Failed");
                                LOGGER.info("AR-->Parallel module failed");
                                throw new Exception("Parallel Module Failed.");
                            }
                            setStatus("Completed");
                        }
                        finally {
                            setOverAllDuration(type);
                            MODULELOCK.unlock();
                        }
                    }
                    // Stage slot for the sequential step; it is incremented even when there are no
                    // parallel modules.
                    moduleStage++;
                    setStatus("Inprogress");
                    // Runs the sequential modules one by one, returning only when each has
                    // reported or throwing on a failure or timeout.
                    perform(ARConstants.EXECUTION_TYPE_SEQUENTIAL,operationType, type);
                    setStatus("Completed");
                    setOverAllDuration(type);
                    // Restarts the timer so the next phase's duration begins here.
                    stime = System.currentTimeMillis();
                    setARDetails(0,(operationType == ARConstants.Operation.PREPARE ? "Warming up" : "Stop the world") +
                        " completed", "Inprogress", type, true);
                }
                // Reached only after every operation succeeded for all modules.
                notifyARStatusToReplacementIP();
            }
            catch (Exception e) {
                // Any failure or exception aborts the run, and a further failed details update is
                // pushed after abortAR's own.
                abortAR("Exception in ARManager "+e.getMessage());
                setARDetails(0,"Aborted Active Replacement. "+e.getMessage(), "Failed",ARConstants.Progress.FAILED);
                LOGGER.log(Level.SEVERE, "ARERR-->\tError in ARExecutor Thread for Active Replacement. [Version: "
                +ARManager.getVersion()+"]\n",e);
            }
            // Cleared on every way out of run, including success.
            executionInProgress = false;
        }

        /**
         * Starts the given operation on each module of one execution type. Each module's stats are
         * reset and a start update is pushed. A parallel module takes a permit and its worker is
         * started without waiting. A sequential module's worker is started and then awaited in
         * 3-second slices up to its own limit. A timeout or a FAILED_AND_ABORT code throws, which
         * skips the remaining modules.
         */
        private void perform(int executionType,int operationType, int type) throws Exception{
            Map<ARModule,Integer> modules = null;
            if(executionType == ARConstants.EXECUTION_TYPE_PARALLEL){
                modules = parallelModules;
            }
            else if(executionType == ARConstants.EXECUTION_TYPE_SEQUENTIAL){
                modules = sequentialModules;
            }
            for(Map.Entry<ARModule,Integer> moduleDetail :modules.entrySet()){
                LOGGER.info("AR--> Started  " +ARConstants.Operation.operationsMap.get(operationType)+ " for module "
                    +moduleDetail.getKey().getModuleName() + " and Execution type : "
                    + ARConstants.getExecutionType(executionType) + ". [Version: "+ARManager.getVersion()+"]");
                // Stats are reset before the worker starts, so isInProgress reflects this
                // operation when the worker reports.
                statDetail.get(moduleDetail.getKey()).setOperation(operationType);
                statDetail.get(moduleDetail.getKey()).setStatus("Inprogress");
                statDetail.get(moduleDetail.getKey()).setOverAllStatus("Inprogress");
                statDetail.get(moduleDetail.getKey()).setCurrentStage(moduleStage);
                statDetail.get(moduleDetail.getKey()).setProgress(null);
                setARDetails(0,"Started  "+ARConstants.Operation.operationsMap.get(operationType) + " for module "+
                        moduleDetail.getKey().getModuleName(),"Inprogress", type);
                try{
                    // Taken before the worker starts, so the worker's signal cannot arrive before
                    // the await below.
                    MODULELOCK.lock();
                    switch(executionType){
                        case ARConstants.EXECUTION_TYPE_PARALLEL:
                            // One permit per started parallel worker, returned by updateStatus
                            // when that module reports.
                            semaphore.acquire();
                            new ARWorkerThread(moduleDetail.getKey(),operationType).start();
                            break;
                        case ARConstants.EXECUTION_TYPE_SEQUENTIAL:
                            new ARWorkerThread(moduleDetail.getKey(),operationType).start();
                            long interval = 0;
                            long maximumExecutionTime = getMaximumExecutionTime(moduleDetail.getKey(),executionType,operationType);
                            LOGGER.info("ARDEBUG-->Maximum execution time for sequential module "+
                                    moduleDetail.getKey().getModuleName()+" is : "+ WMSUtil.HumanReadable.getDuration(maximumExecutionTime, true));
                            boolean isAwaitElapsed;
                            while(interval < maximumExecutionTime) {
                                long remainingTime = maximumExecutionTime - interval;
                                long waitingTime = remainingTime > 3*1000 ? 3*1000 : remainingTime;
                                isAwaitElapsed = MODULECOMPLETED.await(waitingTime, TimeUnit.MILLISECONDS);
                                setOverAllDuration(type);
                                getProgressForModules();
                                setARDetails(0, null, null, type);
                                if(isAwaitElapsed){
                                    break;
                                }
                                interval += waitingTime;
                                LOGGER.info("AR-->"+ interval/1000 +" secs Time Elapsed.awaiting for "+
                                    moduleDetail.getKey().getModuleName() + " to complete. [Version: "+ARManager.getVersion()+"]");
                                // Also stops waiting once the module has reported, even without a
                                // signal.
                                if(!statDetail.get(moduleDetail.getKey()).isInProgress(operationType)){
                                    LOGGER.info("AR-->"+moduleDetail.getKey().getModuleName() +" Completed.Break");
                                    break;
                                }
                            }
                            // The module never reported within its limit; it is forced to fail
                            // through updateStatus, after dropping the lock as in run, and then
                            // the operation ends with an exception.
                            if(interval >= maximumExecutionTime){
                                MODULELOCK.unlock();
                                try{
                                if(operationType == ARConstants.Operation.PREPARE){
                                    updateStatus(moduleDetail.getKey(), ARConstants.Prepare.FAILED_AND_ABORT, "Time exceeded more than "+
                                            (maximumExecutionTime/1000)+"s");
                                }
                                else if (operationType == ARConstants.Operation.PERFORM){
                                    updateStatus(moduleDetail.getKey(), ARConstants.Perform.FAILED_AND_ABORT, "Time exceeded more than "+
                                            (maximumExecutionTime/1000) +"s");
                                }
                                }
                                finally{
                                    MODULELOCK.lock();
                                }
                                LOGGER.info("AR-->Calling abort."+moduleDetail.getKey().getModuleName()+" Time exceeded more than given time :" + (maximumExecutionTime/1000)
                                        + "s");
                                throw new Exception("Module " + moduleDetail.getKey().getModuleName() + " "+ statDetail.get(moduleDetail.getKey()).getOperation()
                                        + " time exceeded more than "+(maximumExecutionTime/1000) +"s");
                            }
                            // The entry's value is the code updateStatus put into
                            // sequentialModules for this module.
                            if(moduleDetail.getValue() == ARConstants.Prepare.FAILED_AND_ABORT || moduleDetail.getValue() == ARConstants.Perform.FAILED_AND_ABORT){
                                LOGGER.warning("AR-->Module "+ moduleDetail.getKey().getModuleName() + " failure alert." +
                                    " with statusCode="+ARConstants.getStatusMessage(moduleDetail.getValue())
                                    +". [Version: "+ARManager.getVersion()+"]");
                                throw new Exception("Module "+moduleDetail.getKey().getModuleName() + " "+
                                        statDetail.get(moduleDetail.getKey()).getOperation()+ " Failed.");
                            }
                            // Leaves the switch only; the loop goes on to the next module.
                            break;
                    }
                }
                finally{
                    // Runs for every module, also when an exception leaves the loop, recording the
                    // phase duration and releasing the lock.
                    setOverAllDuration(type);
                    MODULELOCK.unlock();
                }
            }
        }

        /**
         * Reports completion to the replacement machine and waits for its answer. Only HTTP 200
         * with a body of exactly "Completed" finishes the run: isARCompleted is set, DC is
         * notified and success details are sent. Any other status, body or exception aborts the
         * run with the reason in the failure details.
         */
        private void notifyARStatusToReplacementIP() {
            Hashtable<String,String> header = new Hashtable<String,String>();
            header.put("version", getVersion());
            Hashtable<String,String> params = new Hashtable<String, String>();
            params.put("status", String.valueOf(ARConstants.AR_COMPLETED));
            params.put("operation", getOperation());
            stime = System.currentTimeMillis();
            // The address is built from the request's ip and the GAC port, and two timeout values
            // in milliseconds are passed to HttpConnection.
            HttpConnection con = new HttpConnection("http://"+getARIp()+":"+getGACPort()+"/grid/arstatus",60000,30000);
            String failureReason = "";
            try{
                // Held for the whole request so waitTillARComplete can wait for its end.
                notifyARStatus.acquire();
                String requestMethod = getRequestMethod();
                String response;
                // "mpost" selects the three-argument doPost with null as the last argument; any
                // other method uses the two-argument call.
                if("mpost".equals(requestMethod)) {
                    response = (String)con.doPost(params, header, null);
                }
                else {
                    response = (String)con.doPost(params, header);
                }
                setOverAllDuration(ARConstants.Progress.NOTIFIED_NEW);
                setARDetails(17,"Notified AR Completion to new machine successfully", "Inprogress", ARConstants.Progress.NOTIFIED_NEW,true);
                LOGGER.info("AR--> " + response +" "+ con.getStatusCode());
                if( con.getStatusCode() == 200){
                    LOGGER.info("AR-->Time taken to take over new machine "+WMSUtil.HumanReadable.getDuration(System.currentTimeMillis() - stime));
                    stime = System.currentTimeMillis();
                    // A 200 reply with any other body is treated as failure, and that body is kept
                    // as the reason.
                    if("Completed".equals(response)){
                        isARCompleted = true;
                        notifyARComplete();
                        setOverAllDuration(ARConstants.Progress.COMPLETED);
                        setARDetails(17, "Active Replacement Completed Successfully", "Completed",ARConstants.Progress.COMPLETED,true);
                        LOGGER.info("AR--> Total time taken to send data to Admin server : "+
                                WMSUtil.HumanReadable.getDuration(notifyAdminTime));
                        // The finally below still runs, so the permit is released on success too.
                        return ;
                    }
                    failureReason = "Message received from New IP : "+response;
                }
                else{
                    failureReason = "Connection status "+con.getStatusCode();
                }
            }
            catch(Exception e){
                    failureReason = "Error Message : "+e.getMessage();
                    LOGGER.log(Level.SEVERE, "Error while notifying AR status to Replacement ip",e);
            }
            finally {
                notifyARStatus.release();
            }
            LOGGER.info("AR-->Time taken to take over new machine "+WMSUtil.HumanReadable.getDuration(System.currentTimeMillis() - stime));
            // Reached on a non-200 status, an unexpected body or an exception.
            abortAR("Failed to attach New IP");
            setOverAllDuration(ARConstants.Progress.FAILED);
            setARDetails(0, "Error while connecting to new machine."+failureReason, "Failed",ARConstants.Progress.NOTIFIED_NEW,true);
        }
    }

    /**
     * Runs one operation of one module on its own thread. A normal return reports nothing, so the
     * executor keeps waiting until updateStatus is called for this module or the limit passes. An
     * exception is reported as FAILED_AND_ABORT for the operation.
     */
    private static class ARWorkerThread extends Thread {
        int operationType;
        ARModule arModule = null;

        ARWorkerThread(ARModule module,int operationType) {
            this.arModule = module;
            this.operationType = operationType;
            this.setName("AR-"+getVersion()+"-"+arModule.getModuleName()+'-'
                    +ARConstants.Operation.operationsMap.get(operationType));
        }

        @Override
        public void run() {
            try {
                // Start time is taken on the worker thread, just before the module's code runs.
                statDetail.get(arModule).setStartTime();
                // An operation other than PREPARE or PERFORM runs nothing and reports nothing.
                switch(operationType){
                    case ARConstants.Operation.PREPARE:
                        arModule.prepare();
                        break;
                    case ARConstants.Operation.PERFORM:
                        arModule.perform();
                        break;
                }
            }
            catch (Exception e) {
                LOGGER.log(Level.SEVERE,"NS--> Error inside ARWorker thread module :  "+ arModule.getModuleName() +
                        " and operation : "+ ARConstants.Operation.operationsMap.get(operationType)+". [Version: "+
                        ARManager.getVersion()+"]\n",e);
                try {
                    // The failure code must match the operation, or updateStatus treats it as an
                    // invalid code and aborts.
                    if(operationType == ARConstants.Operation.PREPARE) {
                        updateStatus(arModule,ARConstants.Prepare.FAILED_AND_ABORT,"Error inside ARWorker thread");
                    }
                    else {
                        updateStatus(arModule,ARConstants.Perform.FAILED_AND_ABORT,"Error inside ARWorker thread");
                    }
                }
                catch (Exception ex){
                    LOGGER.log(Level.SEVERE, "ARERR--> Exception while updating Perform Failed status in ARWorker Thread for module "+
                            arModule.getModuleName()+". [Version: "+ARManager.getVersion()+"]\n",ex);
                }
            }
        }
    }

	/**
	 * @return Hashtable<String,Object>
	 * Function returns hashtable object which contains ARDetails and ModuleDetails.
	 * AR Details is started time,over all progress,type,title of task and status
	 * Module Details contains status and progress of given modules.
	 */
	
    public static Hashtable<String,Object> getStatus(boolean forAdmin) {
        Hashtable<String,Object> data=new Hashtable<String, Object>();
        Hashtable<String,Hashtable<String,Object>> moduleDetails = new Hashtable<String, Hashtable<String, Object>>();
        try {
            // The shared arDetails table itself is stored, so later changes to it show in this
            // result.
            data.put("ARDetails",arDetails);
            for(Map.Entry<String,ARModule> entry : arModulesInventory.entrySet()) {
                // The module's own status table is extended with the stats details, which win on
                // equal keys since they are added last; when the module returns an empty table,
                // the stats details are used alone.
                Hashtable<String,Object> moduleStatus = entry.getValue().getStatus(getServerMode());
                if(CommonUtil.isEmpty(moduleStatus)){
                    moduleStatus = statDetail.get(entry.getValue()).getDetails(forAdmin);
                }
                else {
                    moduleStatus.putAll(statDetail.get(entry.getValue()).getDetails(forAdmin));
                }
                moduleDetails.put(entry.getKey(), moduleStatus);
            }
            data.put("ModuleDetails", moduleDetails);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "NAV--> Error while getting AR status for all modules. [Version: "
            +ARManager.getVersion()+"]\n", e);
        }
        return data;
    }
	
	/**
	 * @param moduleName String type variable.
	 * @return Hashtable<String,Object>
	 * Function returns hashtable object which contains ARDetails and ModuleDetails.
	 * AR Details is started time,over all progress,type,title of task and status
	 * Module Details is given modules status and progress.
	 */

    public static Hashtable<String,Object> getStatus(String moduleName, boolean forAdmin) {
        Hashtable<String,Object> data=new Hashtable<String, Object>();
        Hashtable<String,Hashtable<String,Object>> moduleDetails=new Hashtable<String, Hashtable<String, Object>>();
        try {
            data.put("ARDetails",arDetails);
            // An unknown name gives an "ERROR" entry instead, e.g. name "x" yields ERROR mapped to
            // {x: "Enter valid module name."}.
            if(arModulesInventory.containsKey(moduleName)) {
                Hashtable<String,Object> moduleStatus = arModulesInventory.get(moduleName).getStatus(getServerMode());
               if(CommonUtil.isEmpty(moduleStatus)){
                    moduleStatus = statDetail.get(arModulesInventory.get(moduleName)).getDetails(forAdmin);
                }
                else {
                    moduleStatus.putAll(statDetail.get(arModulesInventory.get(moduleName)).getDetails(forAdmin));
                }
                moduleDetails.put(moduleName, moduleStatus);
            }
            else {
                Hashtable<String, Object> error = new Hashtable<String, Object>();
                error.put(moduleName, "Enter valid module name.");
                moduleDetails.put("ERROR", error);
            }
            data.put("ModuleDetails", moduleDetails);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "NAV-->Error while getting AR status for module : " + moduleName
                    + ". [Version: "+ARManager.getVersion()+"]\n", e);
        }
        return data;
    }

	/**
	 * @return Hashtable<String,Object>
	 * Function returns hashtable object which contains ARDetails and ModuleDetails.
	 * AR Details is started time,over all progress,type,title of task and status
	 * Module Details contains detailed status and progress of given modules.
	 */
	
    public static Hashtable<String,Object> getDetailedStatus(){
        Hashtable<String,Object> data=new Hashtable<String, Object> ();
        Hashtable<String, Hashtable<String,Object>> moduleDetails = new Hashtable<String, Hashtable<String, Object>>();
        try {
            data.put("ARDetails", arDetails);
            for(Map.Entry<String,ARModule> entry : arModulesInventory.entrySet()) {
              // Uses the module's detailed status and the stats details without the admin flag.
              Hashtable<String,Object> moduleStatus  = entry.getValue().getDetailedStatus(getServerMode());
               if(CommonUtil.isEmpty(moduleStatus)){
                    moduleStatus = statDetail.get(entry.getValue()).getDetails(false);
                }
                else {
                    moduleStatus.putAll(statDetail.get(entry.getValue()).getDetails(false));
                }
                moduleDetails.put(entry.getKey(), moduleStatus);
            }
            // Stored under "Module Details" with a space, while the other three status methods use
            // "ModuleDetails".
            data.put("Module Details", moduleDetails);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "NAV-->Error while getting detailed AR status. [Version: "
                    +ARManager.getVersion()+"] \n" , e);
        }
        return data;
    }

	/**
	 * @param moduleName String type variable.
	 * @return Hashtable<String,Object>
	 * Function returns hashtable object which contains ARDetails and ModuleDetails.
	 * AR Details is started time,over all progress,type,title of task and status
	 * Module Details contains detailed status and progress of given modules.
	 */
	

    public static Hashtable<String,Object> getDetailedStatus(String moduleName){
        Hashtable<String,Object> data=new Hashtable<String, Object> ();
        Hashtable<String, Hashtable<String,Object>> moduleDetails = new Hashtable<String, Hashtable<String, Object>>();
        try {
            data.put("ARDetails", arDetails);
            if(arModulesInventory.containsKey(moduleName)){
               // Same merge as above for one module, with the stats details added last so they win
               // on equal keys.
               Hashtable<String,Object> moduleStatus =  arModulesInventory.get(moduleName).getDetailedStatus(getServerMode());
                if(CommonUtil.isEmpty(moduleStatus)){
                    moduleStatus = statDetail.get(arModulesInventory.get(moduleName)).getDetails(false);
                }
                else {
                    moduleStatus.putAll(statDetail.get(arModulesInventory.get(moduleName)).getDetails(false));
                }
                moduleDetails.put(moduleName, moduleStatus);
            }
            else {
                // Unknown names are reported under an "ERROR" entry mapping the name to a message.
                Hashtable<String, Object> error = new Hashtable<String, Object>();
                error.put(moduleName, "Enter valid module name.");
                moduleDetails.put("ERROR", error);
            }
            data.put("ModuleDetails", moduleDetails);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE,"NAV-->Error while getting Detailed AR status for module : "
                    +moduleName+". [Version: "+ARManager.getVersion()+"]\n",e);
        }
        return data;
    }
}
