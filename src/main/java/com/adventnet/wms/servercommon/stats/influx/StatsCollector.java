/*
 * Runs a background loop that, while stats stay enabled, sleeps until the next minute boundary or
 * for the profiler interval. After each sleep it adds one SystemStats snapshot, plus AppStats for
 * each StatRecord in StatsDB that is not instant-dispatch, to StatsByteArrayUploader. Two static
 * fields are shared by every instance: a running flag that makes a second run() return at once,
 * and the last wake-up time that getStatus reports. In drain mode the loop stops after one
 * collection and reports completion to StatsDB.
 */
package com.adventnet.wms.servercommon.stats.influx;

import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;
import com.adventnet.wms.servercommon.util.WMSUtil;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is responsible for periodically collecting system statistics and the statistics of the
 * StatRecord instances in the StatsDB and handing them to the StatsByteArrayUploader.
 */
public class StatsCollector extends Thread {

    private static final Logger LOGGER = Logger.getLogger(StatsCollector.class.getName());

    private static long lastExecutedTime = -1;
    private static boolean isStatsCollectorRunning = false;
    
    public StatsCollector() {
        super.setName("Stats/StatsCollector");
    }
    
    /**
     * Gives a minute-aligned timestamp: the current minute when true, the next minute when false.
     * For 10:15:42.300, true gives 10:15:00.000 and false gives 10:16:00.000.
     */
    static long getTimeKey(boolean isPeriodicCollector) {
        Calendar cal = Calendar.getInstance();
        if(!isPeriodicCollector) {
            cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE)+1);
        }
        
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        
        return cal.getTimeInMillis();
    }

    /**
     * Get the status of this thread.
     * @return status of this thread in a hashtable.
     */
    protected static Hashtable<String,Object> getStatus() {
        Hashtable<String,Object> statsCollectorStatus = new Hashtable<String,Object>();
        statsCollectorStatus.put("is Running",isStatsCollectorRunning);
        statsCollectorStatus.put("last Executed Time",WMSUtil.HumanReadable.getTime(lastExecutedTime));
        return statsCollectorStatus;
    }

    /**
     * Fetch data from the StatsDB and hand it to the StatsByteArrayUploader.
     * Runs either at the start of every minute or at the configured profiler interval.
     */
    public void run() {
        // A thread started while another is running logs and returns without collecting.
        if(isStatsCollectorRunning){
            LOGGER.severe("PS --> StatsCollector is already running...");
            return;
        }
        isStatsCollectorRunning = true;
        while(StatsConf.isStatsEnabled()) {
           try {
               if (StatsConf.collectAtStartofMin()) {
                   Calendar nextMinute = Calendar.getInstance();
                   nextMinute.set(Calendar.MINUTE, nextMinute.get(Calendar.MINUTE) + 1);
                   
                   nextMinute.set(Calendar.SECOND, 0);
                   nextMinute.set(Calendar.MILLISECOND, 0);
                   
                   // Sleeps only until the next whole minute, so collection lines up with minute
                   // starts; at 10:15:42.300 this is 17,700 ms.
                   long diff = nextMinute.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
                   
                   LOGGER.fine("PS --> Sleep for this time : "+diff+" :: collectAtStartofMin : true");
                   Thread.sleep(diff);
               }
               else {
                   LOGGER.fine("PS --> Sleep for this time : "+StatsConf.getProfilerInterval()+" :: collectAtStartofMin : false");
                   Thread.sleep(StatsConf.getProfilerInterval());
               }
           }
           catch (InterruptedException e) {
               LOGGER.fine("PS --> Exception in StatsCollector...");
           }
           lastExecutedTime  = System.currentTimeMillis();   
           try {                                    
               // Passes the same setting that chose the sleep mode, so after a minute-aligned
               // wake-up the key is the minute just reached.
               long timems = getTimeKey(StatsConf.collectAtStartofMin());
               SystemStats systemstats = new SystemStats(timems);
               StatsByteArrayUploader.add(systemstats);
               ConcurrentHashMap statMap = StatsDB.getStatsMap();
               Enumeration<StatRecord> enu = statMap.elements();
               while(enu.hasMoreElements()){
                   try {
                       StatRecord stat = enu.nextElement();
                       // Instant-dispatch records are skipped and are not sent by this loop.
                       if(stat.isInstantDispatch()){
                           continue;
                       }
                       if(stat.isSampleTimeAvailable()){
                           ConcurrentHashMap<String,ConcurrentHashMap> statmapwithtime = stat.getStatsData();
                           Enumeration<String> timekeyenum = statmapwithtime.keys();
                           while(timekeyenum.hasMoreElements()){
                               String timeStrKey = timekeyenum.nextElement();
                               // Keys here are sample-slot numbers; multiplying by the sample time
                               // in ms gives the timestamp, so key "5" with 60,000 ms becomes
                               // 300,000.
                               long time = Long.parseLong(timeStrKey);
                               AppStats appstats = new AppStats(time * stat.getSampleTimeInMills(), stat, statmapwithtime.get(timeStrKey));
                               StatsByteArrayUploader.add(appstats);
                           }
                       }
                       else {
                           AppStats appstats = new AppStats(timems, stat, stat.getStatsData());
                           StatsByteArrayUploader.add(appstats);
                       }
                   } catch(Exception e) {
                       LOGGER.log(Level.INFO, "PS --> StatsCollector Unable to collect data", e);
                   }
               }
           }
           catch(Exception e) {
               LOGGER.log(Level.INFO, "PS --> StatsCollector Unable to collect data", e);
           }
           catch(Error e){
               isStatsCollectorRunning = false;
               LOGGER.log(Level.SEVERE, "PS --> Error in StatsCollector Try/Catch...",e);
               throw e;
           }
           // In drain mode the loop runs one final collection and then exits, instead of sleeping
           // again.
           if(StatsDB.isDrainMode()){
               StatsDB.notifyComplete("StatsCollector");
               break;
           }
        }
        // Reset on normal exit, such as stats being disabled or drain mode, so the collector can
        // be started again.
        isStatsCollectorRunning = false;
    }   
}
