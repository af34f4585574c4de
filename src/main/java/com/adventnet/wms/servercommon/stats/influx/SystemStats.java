/*
 * Collects one round of JVM, host and server runtime statistics and writes them to StatsDB under
 * the time key given at construction. dispatch first pulls hit, bandwidth and session snapshots
 * from RuntimeAdmin with a reset flag, reads GC beans and task queue stats, then calls the record
 * methods in a fixed order, some gated by StatsConf flags. Static fields carry state from one
 * round to the next: previous GC totals for deltas, the last memory reading, a cached file store
 * with its refresh counter, and the last process CPU time. Most record methods catch their own
 * exceptions so one failing metric does not stop the others, while dispatch's outer catch logs and
 * counts an error.
 */
package com.adventnet.wms.servercommon.stats.influx;

import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.executor.TaskExecutorService;
import com.adventnet.wms.servercommon.components.executor.WMSThreadPoolExecutorInventory;
import com.adventnet.wms.servercommon.components.queue.BQInventory;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.rocksdb.RocksDBManager;
import com.adventnet.wms.servercommon.runtime.RuntimeAdmin;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;
import com.adventnet.wms.servercommon.taskengine.TaskManager;
import com.adventnet.wms.servercommon.wdb.engine.WDBManager;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.math.RoundingMode;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The static fields below are shared by every instance, so consecutive SystemStats objects build
 * on each other's readings; timeKey is inherited from Stats.
 */
class SystemStats extends Stats
{
    private static final Logger LOGGER = Logger.getLogger(SystemStats.class.getName());

    /**
     * Cumulative GC time in ms per collector name as of the previous round; recordGCStats
     * subtracts it from the current total to get the time spent in this interval.
     */
    private static Hashtable<String,Long> gctimeDetails = new Hashtable<String,Long>();
    /**
     * Cumulative GC count per collector name as of the previous round, used the same way for the
     * interval collection count.
     */
    private static Hashtable<String,Long> gccountDetails = new Hashtable<String,Long>();
    /**
     * Seeded when the class loads and overwritten on every recordMemInfo call before it is written
     * out.
     */
    private static long totalmem = Runtime.getRuntime().totalMemory();
    /**
     * Last positive used-memory reading, reported again whenever a new total-minus-free
     * computation comes out zero or negative.
     */
    private static long usedmem = 0L;

    /**
     * Stays null until initFileStorage succeeds; recordDiskUsage reuses it between refreshes.
     */
    private static FileStore homeFileStore = null;
    /**
     * Number of recordDiskUsage calls since the file store was last looked up.
     */
    private static int fileStoreTime = 0;
    /**
     * Process CPU time in ms seen in the previous round; starting at 0 means the first round
     * reports all CPU time used since the process started.
     */
    private static long lastCpuTime = 0L;

    SystemStats(long timekey)
    {
        this.timeKey = timekey;
    }

    protected void dispatch()
    {
        try
        {
            // One params table is shared by all fetches; getSessions adds its own key to it, and
            // because it runs after the hits and bandwidth calls those two do not see that key.
            Hashtable params = new Hashtable();
            params.put("reset_and_getstats",true);

            // Only triggers the runtime's tpestats command; the result is not used here.
            getTPEStats();

            Hashtable<String,Hashtable> hits    = getHits(params);
            Hashtable<String,Hashtable> bandwidth    = getBandwidthStats(params);
            Hashtable<String,Hashtable<String, Hashtable<String,Hashtable<String,Hashtable<String,Hashtable<String,AtomicLong>>>>>> connectionsStatsMap = getSessions(params);
            // GC beans and both task-queue snapshots are taken up front, so everything recorded
            // below reflects the same moment.
            List<GarbageCollectorMXBean> gcbeans = ManagementFactory.getGarbageCollectorMXBeans();
            Hashtable<String,ArrayList<Hashtable<String,String>>> tqstats = TaskManager.getWmsQStats();
            Hashtable<String,Hashtable<String,ArrayList<Hashtable<String,String>>>> newTQStats = TaskExecutorService.getWmsQStats();

            recordHitsInfo(timeKey,hits);
            recordMemInfo(timeKey);
            recordBandWidth(timeKey,bandwidth);
            recordGCStats(timeKey,gcbeans);
            recordDiskUsage(timeKey);
            // recordCPUInfo takes no time argument and writes with the inherited timeKey, which is
            // the same value passed to the other record calls.
            recordCPUInfo();
            // recordBQStats has no own try block, so an exception there jumps to the outer catch
            // and skips all the gated sections below.
            recordBQStats();

            if(StatsConf.isTaskEngineBbklgEnabled())
            {
                // The TaskManager queues are labelled "old" by the two-argument overload; each
                // TaskExecutorService manager is then recorded under its own name.
                recordTaskQBklgData(timeKey,tqstats);
                for(String tmName : newTQStats.keySet())
                {
                    recordTaskQBklgData(timeKey,newTQStats.get(tmName),tmName);
                }
            }

            if(StatsConf.isTaskEngineStatsEnabled())
            {
                HashMap<String , Integer> currentThreadCountMap = TaskExecutorService.getCurrentThreadCount();
                // The reset-and-get call clears the peak allotment figures, so each round reports
                // peaks for its own interval only.
                HashMap <String,ConcurrentHashMap<String ,Long>> map=TaskExecutorService.resetAndGetMaxThreadAllotmentDetails();
                if(map!=null) {
                    for (Map.Entry<String, ConcurrentHashMap<String, Long>> entry : map.entrySet()) {
                        String tmname = entry.getKey();
                        ConcurrentHashMap<String, Long> threadAllocationMap = entry.getValue();
                        // maxThreads is removed before the loop so it is not written as a thread
                        // allocation row; if the key is absent, unboxing the null throws and the
                        // outer catch abandons the rest of dispatch.
                        long maxThreads = threadAllocationMap.remove("maxThreads");
                        for (Map.Entry<String, Long> threadAllocationMapEntry : threadAllocationMap.entrySet()) {
                            StatsDB.addDataInstant(timeKey,"tethreadallocation",DC.getServertype(),DC.getCluster(),tmname,threadAllocationMapEntry.getKey(),threadAllocationMapEntry.getValue());
                        }

                        // Per manager, one row holds the configured max, the current count and the
                        // pool size, the count being looked up by the same manager name.
                        StatsDB.addDataInstant(timeKey,"tefpstats",DC.getServertype(),DC.getCluster(), tmname,maxThreads,currentThreadCountMap.get(entry.getKey()),TaskExecutorService.getPoolSize(entry.getKey()));

                    }
                }

                // Isolation details nest manager name, then isolation key, then a map of counters
                // from which seqidcount, isothreadcount and poolsize are read.
                HashMap <String,HashMap<String,HashMap<String,Long>>> isoDetails = TaskExecutorService.getIsolationDetails();
                for(Map.Entry<String,HashMap<String,HashMap<String,Long>>> entry: isoDetails.entrySet() ) {
                    String tmname = entry.getKey();
                    HashMap<String,HashMap<String,Long>> isoMap = entry.getValue();
                    for (Map.Entry<String, HashMap<String, Long>> isoMapEntry : isoMap.entrySet()) {
                        StatsDB.addDataInstant(timeKey, "isolationstats", DC.getServertype(), DC.getCluster(), tmname, isoMapEntry.getKey(), isoMapEntry.getValue().get("seqidcount"), isoMapEntry.getValue().get("isothreadcount"), isoMapEntry.getValue().get("poolsize"));
                    }
                }
            }

            if(StatsConf.isWMSTPEStatsEnabled())
            {
                Hashtable<String,Hashtable<String,String>> threadStats = WMSThreadPoolExecutorInventory.getThreadStats();
                Hashtable<String,String> bqStats = WMSThreadPoolExecutorInventory.getBQStats();
                for(Map.Entry<String,Hashtable<String,String>> entry : threadStats.entrySet())
                {
                    String executor = entry.getKey();
                    Hashtable<String,String> stats = entry.getValue();
                    // Pool figures are passed as the strings stored in the stats table, looked up
                    // by their exact key names.
                    StatsDB.addDataInstant(timeKey,"tpethreadstats",DC.getServertype(),DC.getCluster(), executor,stats.get("CorePoolSize"),stats.get("MaxPoolSize"),stats.get("LargestPoolSize"),stats.get("LargestActivePoolSize"));

                    // A backlog row is written only for executors that also appear in the BQ stats
                    // table.
                    if(bqStats.containsKey(executor))
                    {
                       StatsDB.addDataInstant(timeKey,"tpebqstats",DC.getServertype(),DC.getCluster(),executor,bqStats.get(executor));
                    }
                }
            }

            if(StatsConf.isSessionStatsEnabled())
            {
                // The session snapshot was already fetched above (and is empty when session stats
                // are off), so this only writes it.
                recordSessions(timeKey,connectionsStatsMap);
            }
            if(StatsConf.isWDBStatsEnabled()) {
                WDBManager.recordDBInfo(timeKey);
                RocksDBManager.recordDBInfo(timeKey);
            }
        }
        catch(Exception e)
        {
            // Counts the failure under the StatsDB module code so a skipped round is visible in
            // the stats, not just in the log.
            StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode() ,ComponentConstants.StatsDB.EXCEPTION_IN_SYSTEM_STATS.getErrorCode(),1L);
            LOGGER.log(Level.INFO,"PS --> :: EXCEPTION_IN_SYSTEM_STATS :: Cant collect grid and system stats due to : ",e);
        }
    }

    /**
     * Delegates to BQInventory, which does its own stats update; nothing is written here directly.
     */
    private void recordBQStats()
    {
        LOGGER.log(Level.FINE,"BQSTATS--> recordBQStats");
        BQInventory.updateBQStats();
    }
    /**
     * Labels the task-engine queues with the fixed manager name "old" so they share the row layout
     * of the per-manager queues.
     */
    private void recordTaskQBklgData(long timems, Hashtable<String,ArrayList<Hashtable<String,String>>> tqstats)
    {
        recordTaskQBklgData(timems, tqstats, "old");
    }

    /**
     * Walks task name to list of per-queue tables and writes backlog rows for each non-empty queue
     * whose size is missing or not "0"; the two writes have separate try blocks so a failure in
     * one does not stop the other.
     */
    private void recordTaskQBklgData(long timems, Hashtable<String,ArrayList<Hashtable<String,String>>> tqstats, String tmName)
    {
        try
        {
            Enumeration<String> qenum = tqstats.keys();
            while(qenum.hasMoreElements())
            {
                String taskname = qenum.nextElement();
                ArrayList<Hashtable<String,String>> qstatsarray = tqstats.get(taskname);
                for(Hashtable<String,String> qstats : qstatsarray)
                {
                    String qSize = qstats.get("size");
                    // A table with size "0" is skipped entirely, but a table with no size key is
                    // still recorded with a null size.
                    if( !qstats.isEmpty() && ( qSize == null || !qSize.equals("0") ) )
                    {
                        try {

                            StatsDB.addDataInstant(timems, "taskqueue", tmName, qstats.get("bqname"), qstats.get("in"), qstats.get("out"), qSize);
                            StatsDB.addDataInstant(timems, "tesbklg", DC.getServertype(), DC.getCluster(),tmName, qstats.get("bqname"), qstats.get("in"), qstats.get("out"), qSize);
                        }
                        catch(Exception e)
                        {
                            LOGGER.log(Level.INFO,"PS --> CANT UPLOAD TASKQSIZE STATS DATA ",e);
                        }

                        try
                        {
                            // Concatenating with "" turns a missing key into "null", which makes
                            // parseLong throw, so a queue lacking any of these five keys gets no
                            // bq row.
                            long createdfiles = Long.parseLong(""+ qstats.get("createdfiles"));
                            long proccesdfiles = Long.parseLong(""+ qstats.get("proccesdfiles"));
                            long savetofiletime = Long.parseLong(""+ qstats.get("savetofiletime"));
                            long loadfromfiletime = Long.parseLong(""+ qstats.get("loadfromfiletime"));
                            long remainingfiles = Long.parseLong(""+ qstats.get("remainingfiles"));

                            // Example: createdfiles 0, proccesdfiles 0, savetofiletime 0,
                            // loadfromfiletime 0, remainingfiles 3 still writes a row because one
                            // value is above zero.
                            if(createdfiles > 0 || proccesdfiles > 0
                                    || savetofiletime > 0 || loadfromfiletime > 0
                                    || remainingfiles > 0)
                            {
                                // The series name joins manager and queue, e.g. manager "tm1" with
                                // queue "mail" becomes "tm1_mail".
                                StatsDB.addDataInstant(timems, "bq", "taskengine", tmName+"_"+qstats.get("bqname"), createdfiles, proccesdfiles, savetofiletime, loadfromfiletime, remainingfiles);
                            }
                        }
                        catch(Exception e)
                        {
                            LOGGER.log(Level.INFO,"PS --> CANT UPLOAD TASKBQ STATS DATA ",e);
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            LOGGER.warning("PS --> CANT UPLOAD STATS DATA "+ e.toString());
        }
    }

    /**
     * Walks domain, then access, then schema, writing one httphits row per schema with a non-zero
     * total; it uses addData without a time argument, unlike the other writers here.
     */
    private void recordHitsInfo(long timems,Hashtable<String,Hashtable> hits)
    {
        try
        {
            Enumeration<String> domainEnum = hits.keys();
            while(domainEnum.hasMoreElements())
            {
                String domain = domainEnum.nextElement();
                Hashtable<String,Hashtable> accessTable = hits.get(domain);
                Enumeration<String> accessEnum = accessTable.keys();
                while(accessEnum.hasMoreElements())
                {
                    String access = accessEnum.nextElement();
                    Hashtable<String,Hashtable>  schematable = accessTable.get(access);
                    Enumeration<String> schemaenum = schematable.keys();

                    while(schemaenum.hasMoreElements())
                    {
                        String schema = schemaenum.nextElement();
                        Hashtable<String,String>  readandwrite = schematable.get(schema);
                        // Only NumberFormatException is caught below, so one non-numeric total
                        // stops the remaining hits for this round; other exceptions go to
                        // dispatch's outer catch.
                        long totalhit = Long.parseLong(readandwrite.get("total"));
                        if(totalhit == 0)
                        {
                            continue;
                        }
                        StatsDB.addData("httphits",DC.getServertype(),domain,access,schema,totalhit);
                    }
                }

            }
        }
        catch(NumberFormatException e)
        {
            LOGGER.log(Level.INFO,"PS --> Cant upload httphits data ",e);
        }
    }
    private void recordMemInfo(long timems)
    {
        try
        {
            // totalmem is refreshed inside the expression, and used is total minus free, e.g. 512
            // MB total with 200 MB free gives 312 MB.
            long temp = (totalmem = Runtime.getRuntime().totalMemory()) - Runtime.getRuntime().freeMemory();
            // A non-positive result falls back to the previous reading, which is 0 until the first
            // positive one.
            usedmem = temp > 0 ? temp : usedmem;
            StatsDB.addDataInstant(timems,"meminfo", DC.getServertype(),totalmem,usedmem);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.INFO,"PS --> Cant meminfo httphits data ",e);
        }
    }
    /**
     * Walks access then schema; a schema with both write and read totals at zero is skipped.
     */
    private void recordBandWidth(long timems,Hashtable<String,Hashtable> bandwidth)
    {
        try
        {
            Enumeration<String> accessEnum = bandwidth.keys();
            while(accessEnum.hasMoreElements())
            {
                String access = accessEnum.nextElement();
                Hashtable<String,Hashtable> schematable = bandwidth.get(access);
                Enumeration<String> schemaenum = schematable.keys();

                while(schemaenum.hasMoreElements())
                {
                    String schema = schemaenum.nextElement();
                    Hashtable<String,String>  readandwrite = schematable.get(schema);
                    long totalwrite = Long.parseLong(readandwrite.get("totalwrite"));
                    long totalread = Long.parseLong(readandwrite.get("totalread"));
                    if(totalwrite == 0 && totalread == 0)
                    {
                        continue;
                    }
                    StatsDB.addDataInstant(timems,"bandwidth",DC.getServertype(),access,schema,totalwrite,totalread);
                }
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.INFO,"PS --> Cant bandwidth httphits data ",e);
        }
    }

    /**
     * Converts each collector's cumulative count and time into per-interval deltas using the
     * static maps; a collector seen for the first time reports its full totals since JVM start.
     */
    private void recordGCStats(long timems,List<GarbageCollectorMXBean> gcbeans)
    {
        try
        {
            for(GarbageCollectorMXBean gcbean : gcbeans)
            {
                long ccount = gcbean.getCollectionCount();
                long ctime = gcbean.getCollectionTime();
                long inttime = ctime;
                long intcnt = ccount;
                String gcname = gcbean.getName();
                // Hashtable rejects null keys, so a nameless collector is skipped before the maps
                // are touched.
                if(gcname == null)
                {
                    continue;
                }

                if(gctimeDetails.get(gcname) != null)
                {
                    // Example: 1200 ms stored last round and 1500 ms now gives 300 ms for this
                    // interval.
                    inttime = ctime-gctimeDetails.get(gcname);
                }

                if(gccountDetails.get(gcname) != null)
                {
                    intcnt = ccount-gccountDetails.get(gcname);
                }
                // The baseline is stored before the zero check so idle collectors still move it
                // forward.
                gctimeDetails.put(gcname,ctime);
                gccountDetails.put(gcname,ccount);

                // A collector with no time and no collections in the interval produces no row.
                if(inttime == 0 && intcnt == 0)
                {
                    continue;
                }
                StatsDB.addDataInstant(timems,"gc",DC.getServertype(),gcname,inttime,intcnt);
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.INFO,"PS --> Cant gc httphits data ",e);
        }
    }

    private void recordDiskUsage(long timems) {
        try {
            // The post-increment means that after a reset the lookup repeats on the 62nd call (the
            // counter is compared as 0 through 61); when homeFileStore is null the counter is not
            // incremented. If the lookup fails, homeFileStore stays null and the next line throws
            // into the catch.
            if (homeFileStore == null || fileStoreTime++ > 60) {
                initFileStorage();
                fileStoreTime = 0;
            }

            long totalSize = homeFileStore.getTotalSpace();
            long freeSize = homeFileStore.getUsableSpace();
            // Used is total minus unallocated while free is usable space, so used plus free can be
            // less than total.
            long usedSize = homeFileStore.getTotalSpace() - (homeFileStore).getUnallocatedSpace();
            // Example: 200 GB total with 50 GB used gives "25.00"; a zero total makes the double
            // division NaN, and the format follows the default locale.
            String usedPercentage = String.format("%.2f", ((double) usedSize * 100) / totalSize);
            String freePercentage = String.format("%.2f", ((double) freeSize * 100) / totalSize);

            StatsDB.addDataInstant(timems, "diskusage", DC.getServertype(), totalSize, usedSize, freeSize, usedPercentage, freePercentage);
        } catch(Exception e) {
            LOGGER.log(Level.INFO,"PS --> StatsDB --> Error in recordDiskUsage ",e);
            StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode() ,ComponentConstants.StatsDB.EXCEPTION_IN_DISK_USAGE.getErrorCode(),1L);
        }
    }

    /**
     * Records load average, system and process CPU load, CPU time used since the previous round,
     * and thread count in one cpu_info row.
     */
    private void recordCPUInfo() {
        /*
         * recordCPUInfo --> create stats based on cpu usage and thread count
         */
        try {
            OperatingSystemMXBean osBean  = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
            int availableProcessors = osBean.getAvailableProcessors();
            // HALF_UP rounding to at most three decimals, e.g. 12.3455 becomes "12.346".
            DecimalFormat df = new DecimalFormat("#.###");
            df.setRoundingMode(RoundingMode.HALF_UP);
            try {
                // The JDK returns a negative load average when it is not available, and that value
                // passes through to the output unchanged.
                double loadAverage = osBean.getSystemLoadAverage();
                // Load is scaled by core count, e.g. load 2.0 on 4 processors gives "50".
                String loadPercentage = df.format(loadAverage * 100 / availableProcessors);
                int threadCount = threadBean.getThreadCount();

                // Both load values are fractions from 0 to 1 scaled to percent; the JDK returns a
                // negative value when they are unavailable.
                String systemCpuLoad = df.format(osBean.getSystemCpuLoad() * 100);
                String processCpuLoad = df.format(osBean.getProcessCpuLoad() * 100);

                // Nanoseconds to milliseconds.
                long processCpuTime = osBean.getProcessCpuTime() / 1000000;
                // Example: 90000 ms now and 85000 ms last round gives "5000"; the stored value is
                // then replaced for the next round.
                String cpuTime = df.format(processCpuTime - lastCpuTime);
                lastCpuTime = processCpuTime;

                LOGGER.fine("PS --> CPUInfo --> [ loadAvg : " + df.format(loadAverage) + " ] [ loadPercentage : "+ loadPercentage +" ] [ systemCpuPercentage : "+ systemCpuLoad +" ] [ processCpuPercentage : "+ processCpuLoad +" ] [ cpuTime : " + cpuTime + " ] [ threadCount : " + threadCount + " ]");

                // Written with the inherited timeKey; the core count is passed along with its
                // integer half and a constant 1.
                StatsDB.addDataInstant(timeKey, "cpu_info", DC.getServertype(), df.format(loadAverage), loadPercentage, systemCpuLoad, processCpuLoad, cpuTime, threadCount, availableProcessors, availableProcessors/2, 1);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE,"PS --> Exception in CPUMonitor",e);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"PS --> Exception in CPUMonitor",e);
        }
    }

    /**
     * Walks the six-level map product, connection, session type, access, domain, port and writes
     * one wmssessions row per port count; each product has its own try so an error in one product
     * does not stop the others.
     */
    private void recordSessions(long timems,Hashtable<String,Hashtable<String, Hashtable<String,Hashtable<String,Hashtable<String,Hashtable<String,AtomicLong>>>>>> connectionsStatsMap)
    {
        try
        {

            //MAP<PRODUCT,<CONNECTION,<SESSIONTYPE,<ACCESS,<DOMAIN,<PORT,COUNT>>>>>>
            if(connectionsStatsMap != null)
            {
                Enumeration<String> cenu = connectionsStatsMap.keys();
                while(cenu.hasMoreElements())
                {
                    String prd = cenu.nextElement();

                    Hashtable<String, Hashtable<String,Hashtable<String,Hashtable<String,Hashtable<String,AtomicLong>>>>> connection = connectionsStatsMap.get(prd);
                    try
                    {
                        Enumeration<String> ctypeenum = connection.keys();
                        while(ctypeenum.hasMoreElements())
                        {
                            String ctype = ctypeenum.nextElement();
                            Hashtable<String,Hashtable<String,Hashtable<String,Hashtable<String,AtomicLong>>>> sessiontypemap = connection.get(ctype);
                            Enumeration<String> sessiontypemapenum = sessiontypemap.keys();
                            while(sessiontypemapenum.hasMoreElements())
                            {
                                String sessiontype = sessiontypemapenum.nextElement();
                                Hashtable<String,Hashtable<String,Hashtable<String,AtomicLong>>> accesssmap = sessiontypemap.get(sessiontype);
                                Enumeration<String> accesssmapenum = accesssmap.keys();
                                while(accesssmapenum.hasMoreElements())
                                {
                                    String access = accesssmapenum.nextElement();
                                    Hashtable<String,Hashtable<String,AtomicLong>> portmap = accesssmap.get(access);
                                    Enumeration<String> portmapenum = portmap.keys();
                                    while(portmapenum.hasMoreElements())
                                    {
                                        String domain = portmapenum.nextElement();
                                        Hashtable<String,AtomicLong> domains = portmap.get(domain);
                                        Enumeration<String> domainsenum = domains.keys();
                                        while(domainsenum.hasMoreElements())
                                        {
                                            String port = domainsenum.nextElement();
                                            AtomicLong al = domains.get(port);
                                            // longValue reads the counter at this moment, so
                                            // increments made while the walk runs may or may not
                                            // be included.
                                            StatsDB.addDataInstant(timems, "wmssessions",DC.getServertype(),prd,ctype,sessiontype,access,domain,port,al.longValue());
                                        }
                                    }

                                }

                            }


                        }
                    }
                    catch(Exception e)
                    {
                        LOGGER.log(Level.INFO,"PS --> Cant wmssessions httphits data ",e);
                    }
                }
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.INFO,"PS --> Cant session httphits data ",e);
        }
    }



    /**
     * On failure an empty table is returned, so recordBandWidth writes nothing for the round
     * instead of failing.
     */
    private Hashtable getBandwidthStats(Hashtable params)
    {
        try
        {
           return  RuntimeAdmin.execute("bw", params);
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.INFO,"PS --> Error while getting stats info from runtime for bandwidth due to ",ex);
            return new Hashtable();
        }

    }

    /**
     * Returns an empty table on failure so recordHitsInfo writes nothing for the round.
     */
    private Hashtable getHits(Hashtable params)
    {
        try
        {
           return RuntimeAdmin.execute("hits",params);
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.INFO,"PS --> Error while getting stats info from runtime for hits due to ",ex);
            return new Hashtable();
        }
    }

    /**
     * Runs the runtime's tpestats command for its effect only; failures are logged and do not stop
     * dispatch.
     */
    private void getTPEStats() {
        try {
            RuntimeAdmin.execute("tpestats", new Hashtable());
        }catch(Exception ex) {
            LOGGER.log(Level.INFO, "RPT->Error while getting stats info from tpestats due to", ex);
        }
    }

    /**
     * When session stats are off or the call fails, an empty table is returned; dispatch checks
     * the flag again before calling recordSessions.
     */
    private Hashtable getSessions(Hashtable params)
    {
        if(StatsConf.isSessionStatsEnabled())
        {
            try
            {
                // Adding the key changes the shared params table that dispatch passed in.
                params.put("getsessionsstats", true);
                return  RuntimeAdmin.execute("session", params);
            }
            catch(Exception ex)
            {
                LOGGER.log(Level.INFO,"PS --> Error while getting stats info from runtime for sessions due to ",ex);
            }
        }

       return new Hashtable();
    }

    /**
     * Looks up the file store holding /home on Unix-style separators; an IOException is logged and
     * leaves homeFileStore at its earlier value, which may be null.
     */
    private void initFileStorage() {
        try {
            homeFileStore = Files.getFileStore(Paths.get(File.separator + "home"));
        } catch (IOException e) {
            LOGGER.log(Level.INFO,"PS --> StatsDB --> Error in homeFileStore ",e);
        }
    }
}
