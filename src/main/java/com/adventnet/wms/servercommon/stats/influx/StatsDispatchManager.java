/*
 * Keeps one StatsDispatcher thread per stat type, creating it on the first dispatch for that type
 * and handing each payload to it after counting the write in StatsDB. Dispatchers live in a shared
 * static table that removal, config reset and network reporting iterate over, while a second map
 * holds each type's last reported thread status and timestamp. Shutdown runs through interrupt,
 * which takes one semaphore permit per dispatcher, interrupts each, then waits up to 15 seconds on
 * a condition that notifyComplete signals once the returned permits match the dispatcher count.
 */
package com.adventnet.wms.servercommon.stats.influx;

import com.adventnet.wms.servercommon.LockManager;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;
import com.adventnet.wms.servercommon.util.WMSUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StatsDispatchManager {

    private static final Logger LOGGER = Logger.getLogger(StatsDispatchManager.class.getName());

    /**
     * Keyed by stat type; single gets and puts are synchronized by Hashtable, but the
     * check-then-create in dispatch also needs the per-type lock below.
     */
    private static Hashtable<String, StatsDispatcher> dispatcherMap  = new Hashtable<String, StatsDispatcher>();
    /**
     * Each value is a two-element list: index 0 is the Boolean thread status and index 1 the Long
     * timestamp, written by addDispatcherThreadStatus and read by getDispatcherThreadStatus.
     */
    private static ConcurrentHashMap<String, ArrayList<Object>> dispatcherStatusMap = new ConcurrentHashMap<String, ArrayList<Object>>();
    
    private static LockManager statTypeLock = new LockManager();
    
    public static void setStatsAccessKey(String statsAccessKey) {
        StatsDispatcher.setStatsAccessKey(statsAccessKey);
    }

    /**
     * Returns false when no server is configured for the stat type, when no dispatcher can be
     * found, or on any exception; a failure while counting usage is only logged and does not stop
     * delivery.
     */
    static boolean dispatch(String db, String rp, String stattype, byte[] data, String msr, String statDataType)
    {
        try{
            StatsDispatcher dispatcher = dispatcherMap.get(stattype);
            
            // Double-checked creation: the unlocked read covers the common case, and the
            // containsKey check under the per-type lock stops two threads from both creating a
            // dispatcher.
            if(dispatcher == null)
            {
                try{
                synchronized(statTypeLock.lock(stattype))
                {
                    if(!dispatcherMap.containsKey(stattype)){

                        // With no server configured nothing is created and false is returned; the
                        // finally block still releases the per-type lock.
                        if(StatsConf.getWnet(stattype) == null)
                        {
                           LOGGER.severe("PS --> StatsDispatchManager : StatsDispatcher cannot be created , StatsServer for stattype is not configured " + stattype);
                           return false;
                        }
                        dispatcher = new StatsDispatcher(stattype);
                        dispatcherMap.put(stattype, dispatcher);
                        LOGGER.info("PS --> StatsDispatchManager : Started thread for statType : " + stattype);
                        // Started only after it is in the map, so callers waiting on the lock find
                        // it when they re-read.
                        dispatcher.start();
                    }
                }
                }finally{
                    statTypeLock.release(stattype);
                }
                dispatcher = dispatcherMap.get(stattype);	// also when another thread created it
            }
            try
            {
                // A null or empty retention policy is recorded as "-" in the usage stats.
                if(rp == null || rp.isEmpty())
                {
                    StatsDB.addData("influx_write_usage",stattype,db,"-",msr, statDataType, DC.getServertype() , 1);
                }
                else
                {
                    StatsDB.addData("influx_write_usage",stattype,db,rp,msr, statDataType, DC.getServertype() , 1);
                }
            }
            catch(Exception e)
            {
                 LOGGER.log(Level.SEVERE,"PS --> Error for influx_usage [ statType : " + stattype + " ] [ db : " + db + " ] [ rp : "  + rp +" ] [ msr : "  + msr + " ] [ statDataType : "  + statDataType + " ]", e);
            }
            // The re-read can still give null if the type was removed between creation and this
            // point.
            if(dispatcher != null) {
                dispatcher.add(db, rp, data);
                return true;
            }
            LOGGER.log(Level.SEVERE,"PS --> Dispatcher is null");
            return false;

        }catch(Exception e){
            return false;
        }
    }

    static boolean removeStatTypeFromDispatcher(String statType) {
        try{
            // Removing an unknown type yields null, so interrupt throws; that is caught and
            // logged, and true is returned either way.
            StatsDispatcher statsDispatcher = dispatcherMap.remove(statType);
            statsDispatcher.interrupt();
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"PS --> Interrupt thread for : "+statType, e);
        }
        return true;
    }

    static Set<String> listStatTypeFromDispatcher() {
        // Returns the table's live key view, so later additions and removals show through it.
        return dispatcherMap.keySet();
    }

    static void resetDispatcherConfigs() {
        Enumeration<StatsDispatcher> enu = dispatcherMap.elements(); 
        while(enu.hasMoreElements()){
            try{
                // Each dispatcher is updated in its own try, so one failure does not skip the
                // rest.
                enu.nextElement().updateConfig();

            }catch(Exception e){
                LOGGER.log(Level.SEVERE,"PS --> Exception in resetDispatcherConfig...",e);
            }
        }
    }

    protected static Hashtable getErrorStats(){
        return StatsDispatcher.getErrorResponseCodes(); 
    }

    protected static Hashtable getNetworkStats(){
        Hashtable<String,Hashtable> details = new Hashtable<String,Hashtable>();
        Enumeration<StatsDispatcher> enu = dispatcherMap.elements();
        while(enu.hasMoreElements()){
            StatsDispatcher dispatcher = enu.nextElement();
            Hashtable<String,Object> wnetdetails = new Hashtable<String,Object>();
            wnetdetails.put("stattype", dispatcher.getStatType());
            wnetdetails.put("wnet", dispatcher.getWnetAddress());
            wnetdetails.put("disconnected", dispatcher.getDisConnectedCount() + " times");
            wnetdetails.put("status", dispatcher.isConnected()?"CONNECTED":"DISCONNECTED");
            // Entries are keyed by server address, so dispatchers sharing an address overwrite
            // each other and only the last one iterated is reported.
            details.put(dispatcher.getWnetAddress() , wnetdetails);
        }
        return details;
    }

    static Hashtable getDispatcherThreadStatus() {
        Hashtable<String, Hashtable> statusMap = new Hashtable();
        for (String statType : dispatcherStatusMap.keySet()) {
            Hashtable<String, Object> status = new Hashtable();
            status.put("status", dispatcherStatusMap.get(statType).get(0));
            // The stored Long is unboxed by the cast before being formatted.
            status.put("time", WMSUtil.HumanReadable.getTime((long)dispatcherStatusMap.get(statType).get(1)));
            statusMap.put(statType, status);
        }
        return statusMap;
    }

    protected static void addDispatcherThreadStatus(String statType, boolean threadStatus, long timeStamp) {
        if(dispatcherStatusMap != null) {
            ArrayList<Object> statusList = dispatcherStatusMap.get(statType);
            // The first report for a type builds the list; later reports overwrite both slots in
            // place.
            if(statusList == null) {
                statusList = new ArrayList();
                statusList.add(threadStatus);
                statusList.add(timeStamp);
            } else {
                statusList.set(0, threadStatus);
                statusList.set(1, timeStamp); 
            }
            dispatcherStatusMap.put(statType, statusList);
        } else {
            LOGGER.severe("PS --> ThreadStatusMap in StatsDispatchManager is null...");
        }
    }

    static void removeDispatcher(String statType) {
        LOGGER.info("PS --> StatsDispatchManager : removed thread for statType : " + statType);
        // Only drops the table entry; unlike removeStatTypeFromDispatcher it does not interrupt
        // the thread.
        dispatcherMap.remove(statType);
    }


    private static Semaphore semaphore;
    private static final ReentrantLock MODULE_LOCK = new ReentrantLock();
    private static final Condition MODULE_COMPLETED = MODULE_LOCK.newCondition();

    static void interrupt() {
        try{
            MODULE_LOCK.lock();
            // One permit per dispatcher, so each acquire succeeds at once; with 3 dispatchers all
            // 3 permits are taken and none remain after the loop.
            semaphore = new Semaphore(dispatcherMap.size());
            for(String statType : dispatcherMap.keySet()){
                try{
                    semaphore.acquire();
                    dispatcherMap.get(statType).interrupt();
                }catch(InterruptedException e){
                    LOGGER.severe("PS --> Got interrupt exception while drain stats for statsDispatchManager");
                }
            }

            // await releases MODULE_LOCK while waiting, which lets notifyComplete take it and
            // signal; it returns false on the 15-second timeout, and StatsDB is notified in either
            // case.
            boolean status = MODULE_COMPLETED.await(15, TimeUnit.SECONDS);
            LOGGER.info("PS --> Drain statsDispatchManager status for await : "+status);
            StatsDB.notifyComplete("StatsDispatchManger");

        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "PS --> Exception while drain statsDispatchManger",e);
        }finally{
            MODULE_LOCK.unlock();
        } 
    }
  
    /**
     * Called when the dispatcher of the given statType has finished draining.
     * Signals {@link #interrupt()} once all dispatchers have finished.
     * @param statType the stat type whose dispatcher completed
     */
    static void notifyComplete(String statType){
        LOGGER.info("PS --> Release lock for statType : " + statType);
        semaphore.release();
        // Compared with the current table size: with 3 dispatchers the third return brings permits
        // to 3 and the waiting interrupt is signalled.
        if(semaphore.availablePermits() == dispatcherMap.size()){
            try{
                MODULE_LOCK.lock();
                LOGGER.info("PS --> Completed all the statType");
                MODULE_COMPLETED.signal();

            }catch(Exception exp){
                LOGGER.log(Level.SEVERE,"PS --> Error during updateStatus for drain for Module : StatsDispatchManger",exp);
            }finally{
                MODULE_LOCK.unlock();
            }
        }
    }
}
