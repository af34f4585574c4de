/*
 * Runs tasks for isolated sequence IDs on a fixed set of buffered queues with one dispatcher
 * thread per queue, so the events of one seqID are handled in order on the queue chosen by
 * abs(hashCode % isolationThreads). start() launches VersionControler and blocks on
 * versionCondition until that thread has built currentQueueMap from the _iso.meta file and mapped
 * the counters file; only then are persisted isolations reloaded. isolationMap counts the
 * outstanding events per seqID. Each change travels as a "seqID=value" line through isolationQueue
 * to IsolationManager, which appends it to and compacts the properties files. Queue sets of older
 * versions are drained by their own dispatchers and then deleted.
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.common.exception.WMSEventException;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.taskengine.WmsTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the per-engine isolation state shared by its inner threads: the queue maps, the dispatcher
 * registry, the isolation counters and the memory-mapped in/out counters. add, addIfIsolated and
 * isolate rely on start() having returned, because currentQueueMap is filled by VersionControler
 * before start() resumes.
 */
public class IsolatedSequentialTaskEngine {

    private static Logger logger = Logger.getLogger(IsolatedSequentialTaskEngine.class.getName());
    private String teName;
    private String tmName;
    private String tesVersion = "";
    private boolean isAREnabled;
    /**
     * Capacity handed to every BufferedQueue; getStats and getWmsQStats multiply it by the active
     * thread count to decide overflow.
     */
    private final int inMemBufSize;
    /**
     * Number of current-version queues. Every seqID is routed to queue abs(hashCode %
     * isolationThreads), so this must not be zero, or the modulo throws ArithmeticException.
     */
    private int isolationThreads = 0;
    /**
     * add() refuses new isolations once isolationMap holds more than this many entries.
     */
    private int maxIsolationLimit;
    /**
     * Queue sets keyed by version name. It holds the current set and any older sets still being
     * drained, so stop() can close all of them.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<Integer, SequentialTaskQueue>> queuesMap = new ConcurrentHashMap<String, ConcurrentHashMap<Integer, SequentialTaskQueue>>();
    /**
     * Queue set of the current version, keyed 0..isolationThreads-1; VersionControler replaces the
     * whole map before start() resumes.
     */
    private ConcurrentHashMap<Integer, SequentialTaskQueue> currentQueueMap = new ConcurrentHashMap<Integer, SequentialTaskQueue>();
    /**
     * Maps a queue index to the dispatcher currently registered for it; a dispatcher unregisters
     * only itself, using the two-argument remove.
     */
    private Hashtable<Integer, TaskDispatcher> threadsMap = new Hashtable<Integer, IsolatedSequentialTaskEngine.TaskDispatcher>();
    /**
     * Guards the check-then-start of dispatchers against an idle dispatcher removing itself at the
     * same moment.
     */
    private ReentrantLock threadsMapLock = new ReentrantLock();
    /**
     * start() holds this lock while waiting on versionCondition, and VersionControler must take
     * the same lock to signal, so the signal cannot fire before start() is waiting.
     */
    private ReentrantLock versionLock = new ReentrantLock();
    private Condition versionCondition = versionLock.newCondition();
    /**
     * Set by stop() and shutdown(); VersionControler checks it to abandon draining old versions
     * and to skip restarting current dispatchers.
     */
    private boolean stopEngine;
    /**
     * Directory tes/<tm>/<te> under ServerUtil.dataHome that holds the isolation properties files,
     * the _iso.meta version file and the .mmap counters; it is set in start() before any thread
     * uses it.
     */
    private String isoPropDir;
    private IsolationManager isolationManager;
    /**
     * Outstanding-event count per isolated seqID. The AtomicLong itself is the monitor for every
     * check-and-update, and a seqID is de-isolated when its count drops to zero. A manual
     * isolation adds one extra unit so the count cannot reach zero while it stands.
     */
    private ConcurrentHashMap<String, AtomicLong> isolationMap = new ConcurrentHashMap<String, AtomicLong>();
    /**
     * SeqIDs isolated by hand through isolate(); only the keys matter, and this class never
     * updates the values.
     */
    private ConcurrentHashMap<String, AtomicLong> manualIsolationMap = new ConcurrentHashMap<String, AtomicLong>();
    /**
     * Lines of the form seqID=value consumed by IsolationManager. The value is a queue index for
     * an automatic isolation, -2 for a manual one and -1 for a removal.
     */
    private LinkedBlockingQueue<String> isolationQueue = new LinkedBlockingQueue<String>();
    /**
     * Number of dispatchers currently inside a task handler; VersionControler and IsolationManager
     * wait for it to reach zero.
     */
    private AtomicInteger activeThreadCount = new AtomicInteger();
    /**
     * Number of dispatcher threads whose run loop is live.
     */
    private AtomicInteger threadCount = new AtomicInteger();
    /**
     * Peak of activeThreadCount since the last reset through getMaxThreadCount(true).
     */
    private Integer maxThreadCount = 0;
    /**
     * Peak isolationMap size. getMaxIsolatedSeqIDs returns it and restarts it from the current
     * size.
     */
    private Integer maxIsolatedSeqIDCount = 0;
    /**
     * When true, dispatchers call handleDrain instead of the normal handler for every event.
     */
    private boolean drain;
    /**
     * Tasks keyed by the second dot-separated segment of an event's operation name.
     */
    private HashMap<String,WmsTask> taskMap;
    /**
     * Operation name to deferred-executor name. An isolated event whose opr is listed here is
     * handed to DeferredExecutorService instead of being queued.
     */
    private HashMap<String, String> deferredMap;
    /**
     * Told through shutdownCompleted() once IsolationManager has finished.
     */
    private SequentialTaskManager manager;

    /**
     * Persistent counters file mapped read-write, with two longs per queue: events in, then events
     * out.
     */
    private MappedByteBuffer mappedBB ;
    /**
     * Byte offset of queue i's in-counter, i * 16; for example, queue 2 maps to 32.
     */
    private Map<Integer, Integer> inQueuePosition = new HashMap<Integer, Integer>();
    /**
     * Byte offset of queue i's out-counter, eight bytes after its in-counter; queue 2 maps to 40.
     */
    private Map<Integer, Integer> outQueuePosition = new HashMap<Integer, Integer>();
    /**
     * Events left from the previous run for each queue, in minus out clamped at zero; for example,
     * in 120 and out 100 give 20. TaskDispatcher reads it only when it is created with
     * isOldDataAvailable.
     */
    private Map<Integer, Long> initialCountInQueue = new HashMap<Integer, Long>();
    //Add to support blocking eviction
    private ConcurrentHashMap<String, AtomicLong> blockedTaskMap ;
    /**
     * Together with blockedTaskMap above, these are shared with the caller: per operation, blocked
     * routing keys with their drop counters.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, AtomicLong>> blockedRKeyMap ;
    /**
     * Per operation, blocked 'prd' data values with their drop counters.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, AtomicLong>> blockedPrdMap;
    /**
     * Size in bytes of one counter in mappedBB.
     */
    private static final int LONG_BYTES = 8;

    /**
     * Only stores configuration and shared references; no queue, file or thread exists until
     * start(). The blocked maps are the caller's own objects, so entries changed there take effect
     * at the next isBlocked check.
     */
    IsolatedSequentialTaskEngine(String tmName, String teName, String tesVersion, int inMemBufSize, boolean isAREnabled, int isolationThreads, int maxIsolationLimit,HashMap<String,WmsTask> taskMap,
                                 SequentialTaskManager manager, ConcurrentHashMap<String, AtomicLong> blockedTaskMap,
                                 ConcurrentHashMap<String, ConcurrentHashMap<String, AtomicLong>> blockedRKeyMap,
                                 ConcurrentHashMap<String, ConcurrentHashMap<String, AtomicLong>> blockedPrdMap, HashMap<String, String> deferredMap) {

        this.teName = teName;
        this.tmName = tmName;
        this.tesVersion = tesVersion;
        this.isolationThreads = isolationThreads;
        this.taskMap=taskMap;
        this.inMemBufSize = inMemBufSize;
        this.isAREnabled = isAREnabled;
        this.maxIsolationLimit = maxIsolationLimit;
        this.manager = manager;
        this.deferredMap = deferredMap;
        //blocking eviction
        this.blockedTaskMap = blockedTaskMap;
        this.blockedRKeyMap = blockedRKeyMap;
        this.blockedPrdMap = blockedPrdMap;
    }

    /**
     * Must run once before events are added. It creates the directory, waits for VersionControler
     * to build the current queues, restores persisted isolations into isolationMap and the queues,
     * and then starts IsolationManager to persist later changes.
     */
    protected void start() {

        isoPropDir = ServerUtil.dataHome + File.separator + "tes" + File.separator + tmName + File.separator + teName + File.separator;
        new File(isoPropDir).mkdirs();

        File isolatedseqidsFile = new File(isoPropDir + "isolatedSeqidFile.properties");
        File tempIsoSeqIdFile = new File(isoPropDir + "tempIsoSeqIdFile.properties");

        try {
            versionLock.lock();
            VersionControler versionController = new VersionControler(this);
            versionController.start();
            try {
                // Returns after VersionControler signals; an interrupt is only logged, and start()
                // carries on.
                versionCondition.await();
            } catch (InterruptedException e) {
                logger.fine("InterruptedException");
            }
        } finally {
            versionLock.unlock();
        }

        try {
            Boolean isPropertiesAvailable = false;
            Properties isoDetails = ServerUtil.getProperties(isoPropDir + "isolatedSeqidFile.properties");
        //if isolatedSeqidFile.properties has data and is newer than tempIsoSeqIdFile.properties then isolation lookup should get isolated seqids from there
            if (isoDetails != null) {
                // File.lastModified gives 0 for a missing file, so an existing main file that
                // loaded wins over a missing temp file.
                if (isolatedseqidsFile.lastModified() > tempIsoSeqIdFile.lastModified()) {
                    isPropertiesAvailable = true;
                }
            }
            if (isPropertiesAvailable) {
                Enumeration<?> e = isoDetails.propertyNames();
                while (e.hasMoreElements()) {
                    String seqID = (String) e.nextElement();
                    // -1 marks a de-isolated seqID and -2 a manual isolation; any other value is
                    // the queue index add() wrote when it isolated the seqID.
                    if (!isoDetails.get(seqID).equals("-1")) {
                        if (isoDetails.get(seqID).equals("-2")) {
                            // A manual isolation is restored with count 1, the extra unit that
                            // keeps dispatchers from de-isolating it. It is not marked on any
                            // queue.
                            isolationMap.put(seqID, new AtomicLong(1));
                            manualIsolationMap.put(seqID, new AtomicLong());
                        } else {
                            // An automatic isolation restarts at count 0 and is re-marked on the
                            // queue its hash selects now. That queue can differ from the stored
                            // index if isolationThreads changed, for example hash % 4 versus hash
                            // % 8.
                            isolationMap.put(seqID, new AtomicLong());
                            // Example: a hashCode of -7 with 4 threads gives -7 % 4 = -3, so queue
                            // 3. Taking the remainder before abs keeps the result in
                            // 0..isolationThreads-1, even for Integer.MIN_VALUE.
                            int code = (Math.abs(seqID.hashCode() % isolationThreads));
                            SequentialTaskQueue queue = currentQueueMap.get(code);
                            queue.isolate(seqID);
                        }
                    } else {
                        // Dropping -1 entries compacts the set that is written back below.
                        isoDetails.remove(seqID);
                    }
                }

                try {
                    // Both files receive the same compacted content. The main file is written
                    // second, so it is normally not older, and either choice at the next start
                    // reads the same set.
                    isoDetails.store(new FileOutputStream(isoPropDir + "tempIsoSeqIdFile.properties"), null);
                    isoDetails.store(new FileOutputStream(isoPropDir + "isolatedSeqidFile.properties"), null);
                } catch (FileNotFoundException e1) {
                    logger.log(Level.SEVERE, "VS_ERR --> FileNotFoundException", e1);
                } catch (IOException e1) {
                    logger.log(Level.SEVERE, "VS_ERR --> IOException", e1);
                }
            }
            // otherwise isolation lookup should get isolatedseqids from tempIsoSeqIdFile.properties
            else {
                // Fallback source; if neither file loads, nothing is restored.
                isoDetails = ServerUtil.getProperties(isoPropDir + "tempIsoSeqIdFile.properties");
                if (isoDetails != null) {
                    Enumeration<?> e = isoDetails.propertyNames();

                    while (e.hasMoreElements()) {
                        String seqID = (String) e.nextElement();

                        // Same decoding as the branch above: -1 is dropped, -2 is restored as
                        // manual, and any other value is re-isolated on its current hash queue.
                        if (!isoDetails.get(seqID).equals("-1")) {
                            if (isoDetails.get(seqID).equals("-2")) {
                                isolationMap.put(seqID, new AtomicLong(1));
                                manualIsolationMap.put(seqID, new AtomicLong());
                            } else {
                                isolationMap.put(seqID, new AtomicLong());
                                int code = (Math.abs(seqID.hashCode() % isolationThreads));
                                SequentialTaskQueue queue = currentQueueMap.get(code);
                                queue.isolate(seqID);
                            }
                        } else {
                            isoDetails.remove(seqID);
                        }
                    }
                    try {
                        isoDetails.store(new FileOutputStream(isoPropDir + "tempIsoSeqIdFile.properties"), null);
                        isoDetails.store(new FileOutputStream(isoPropDir + "isolatedSeqidFile.properties"), null);
                    } catch (FileNotFoundException e1) {
                        logger.log(Level.SEVERE, "VS_ERR --> FileNotFoundException", e1);
                    } catch (IOException e1) {
                        logger.log(Level.SEVERE, "VS_ERR --> IOException", e1);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "VS_ERR --> Exception while getting isolated seqids", e);
        }
        logger.info("NSINFO--> taskmanager - " + tmName + " taskengine - " + teName + " initialCountInQueue " + initialCountInQueue + " for taskmanager - " + tmName +" taskengine - "+ teName);

        // Started only after restore has rewritten both files, so its appends land on the
        // compacted temp file.
        isolationManager = new IsolationManager(isolationQueue);
        isolationManager.start();

        stopEngine = false;
        logger.info("VS --> Sequential TaskEngine started tmname - "+ tmName +" tename - "+ teName + " bufSize - "+inMemBufSize+" workerThreads - "+isolationThreads+" maxIsolationLimit - " + maxIsolationLimit + " isAREnabled - "+isAREnabled + " deferredMap = "+deferredMap);
        logger.info("VS --> Sequential TaskEngine started tmname - "+ tmName +" tename - "+ teName + " bufSize - "+inMemBufSize+" workerThreads - "+isolationThreads+" maxIsolationLimit - " + maxIsolationLimit + " isAREnabled - "+isAREnabled);
    }


    /**
     * Queues the event on its seqID's isolation queue and returns true when the seqID is currently
     * isolated. Otherwise it returns false and touches nothing, leaving the event to the caller.
     * Each accepted event adds one to the seqID's count, and its dispatcher later subtracts it.
     */
    protected boolean addIfIsolated(WmsEvent event, String seqID) {

        boolean isIsolated = false;

        // Read without a lock first; the counter object then serves as the monitor.
        AtomicLong count = isolationMap.get(seqID);

        if (count != null) {
            int code = (Math.abs(seqID.hashCode() % isolationThreads));

            // The recheck inside the monitor covers a dispatcher that removed the seqID between
            // the get above and this lock, because every removal also happens under this monitor.
            // In that case the event is not queued and false is returned.
            synchronized (count) {
                if (isolationMap.containsKey(seqID)) {
                    count.incrementAndGet();
                    isIsolated = true;
                    // Operations with a deferred executor are diverted, unless the isdeferredevent
                    // header shows the event already came back from that executor. The count has
                    // already been incremented for the event, and its seqID goes into the
                    // desgroupid header.
                    String deferredName = deferredMap.get(event.getOpr());
                    if (deferredName != null && (!Boolean.parseBoolean(event.getHeader("isdeferredevent")))) {
                        try {
                            event.putHeader("desgroupid", seqID);
                            // On success the method returns at once without ensuring a dispatcher.
                            // On failure it logs and falls through to queue the event normally.
                            DeferredExecutorService.add(deferredName, event, false);
                            return true;
                        } catch (Exception e) {
                            StringBuffer buffer = new StringBuffer();
                            buffer.append("VS--> Exception in Adding to DES opr = ");
                            buffer.append(event.getOpr());
                            buffer.append(" deferredName = ");
                            buffer.append(deferredName);
                            logger.log(Level.SEVERE, buffer.toString(), e);
                        }
                    }

                    // Queued while the counter's monitor is still held, so a dispatcher cannot
                    // de-isolate the seqID between the count increment and the enqueue.
                    currentQueueMap.get(code).add(event);
                }
            }

            // Double-checked under threadsMapLock. An idle dispatcher removes itself only under
            // the same lock after seeing an empty queue, so either it sees this event or a new
            // dispatcher is started here.
            if (!threadsMap.containsKey(code)) {
                try {
                    threadsMapLock.lock();
                    if (!threadsMap.containsKey(code)) {
                        TaskDispatcher taskDispatcher;

                        taskDispatcher = new TaskDispatcher(tmName, teName, currentQueueMap.get(code), code, false, true);
                        taskDispatcher.start();
                        threadsMap.put(code, taskDispatcher);

                    }
                } finally {
                    threadsMapLock.unlock();
                }
            }

            // True when the event was queued or handed to the deferred service.
            return isIsolated;
        } else {
            return isIsolated;
        }
    }

    /**
     * Isolates a seqID for the first time with this event: sets its count to 1, queues the event,
     * records the queue index for persistence and makes sure a dispatcher exists. Once
     * isolationMap already holds more than maxIsolationLimit entries, it queues nothing and
     * returns false.
     */
    protected boolean add(WmsEvent event, String seqID) {

        boolean status = false;

        // The check allows one entry past the limit: with maxIsolationLimit 2 and two entries
        // present, a third is still accepted.
        if (isolationMap.size() <= maxIsolationLimit) {
            // put replaces any counter already present for this seqID with a fresh one at 1.
            isolationMap.put(seqID, new AtomicLong(1));
            int code = (Math.abs(seqID.hashCode() % isolationThreads));
            SequentialTaskQueue queue = currentQueueMap.get(code);
            queue.add(event);
            queue.isolate(seqID);
            // The persisted value is the queue index, for example "abc=3\r\n", which start() reads
            // back as an automatic isolation.
            isolationQueue.add(seqID + "=" + code + "\r\n");
            logger.info("VS --> seqid = " + seqID + " is isolated in taskmanager - " + tmName + " taskengine - " + teName);

            try {
                threadsMapLock.lock();
                // Unlike addIfIsolated, this checks for a dispatcher only while holding the lock.
                if (!threadsMap.containsKey(code)) {
                    TaskDispatcher taskDispatcher;

                    taskDispatcher = new TaskDispatcher(tmName, teName, currentQueueMap.get(code), code, false, true);
                    taskDispatcher.start();
                    threadsMap.put(code, taskDispatcher);

                }
            } finally {
                threadsMapLock.unlock();
            }

            status = true;
            // Plain check-then-set peak tracking; getMaxIsolatedSeqIDs reads it and resets it.
            if (isolationMap.size() > maxIsolatedSeqIDCount) {
                maxIsolatedSeqIDCount = isolationMap.size();
            }
        }
        return status;
    }


    /**
     * Manual isolation: adds one unit to the seqID's count so dispatchers cannot bring it to zero,
     * then persists it as -2. A seqID already isolated by hand is left unchanged, and the result
     * is always true.
     */
    public boolean isolate(String seqID) {
        if (!manualIsolationMap.containsKey(seqID)) {

            AtomicLong count =  isolationMap.get(seqID);
            if (count != null) {
                // Rechecked under the monitor because a dispatcher may have removed the seqID
                // after the get; in that case a fresh counter at 1 is installed.
                synchronized (count) {
                    if (isolationMap.containsKey(seqID)) {
                        count.incrementAndGet();
                    } else {
                        isolationMap.put(seqID, new AtomicLong(1));
                    }
                }
            } else {
                isolationMap.put(seqID, new AtomicLong(1));
            }

            isolationQueue.add(seqID + "=-2\r\n"); // To identify manually isolated seqIDs
            manualIsolationMap.put(seqID, new AtomicLong());
            logger.info("VS --> seqid = " + seqID + " is isolated manually in taskmanager - " + tmName + " taskengine - " + teName);

        }
        return true;
    }

    /**
     * Undoes only a manual isolation. It takes back the extra unit and de-isolates fully only if
     * no events remain, returning false for a seqID not isolated by hand. Example: a count of 3
     * (two pending events plus the manual unit) drops to 2, so the seqID stays isolated until its
     * dispatcher has processed both events.
     */
    public boolean deisolate(String seqID) {
        if (manualIsolationMap.containsKey(seqID)) {

            AtomicLong count = isolationMap.get(seqID);

            if (count != null) {
                synchronized (count) {
                    logger.info("VS --> seqid = " + seqID + " is deisolated manually in taskmanager - " + tmName + " taskengine - " + teName);

                    if (count.decrementAndGet() == 0) {
                        isolationMap.remove(seqID);
                        // The queue is found with the same hash used by add(), so this clears the
                        // mark set there.
                        currentQueueMap.get(Math.abs(seqID.hashCode() % isolationThreads)).deisolate(seqID);
                        isolationQueue.add(seqID + "=-1\r\n");
                        logger.info("VS --> seqid = " + seqID + " is deisolated in taskmanager - " + tmName + " taskengine - " + teName);
                    }
                }
            }
            // The manual entry is dropped even when isolationMap no longer held the seqID.
            manualIsolationMap.remove(seqID);
            return true;
        }
        return false;
    }

    /**
     * Returns the live maps, not copies, under the keys "auto" and "manual", so callers see later
     * changes.
     */
    public HashMap<String, ConcurrentHashMap<String, AtomicLong>> getIsolatedSeqIDs() {
        HashMap<String, ConcurrentHashMap<String, AtomicLong>> map = new HashMap<String, ConcurrentHashMap<String, AtomicLong>>();
        map.put("auto", isolationMap);
        map.put("manual", manualIsolationMap);
        return map;
    }


    /**
     * Drops events from one current-version queue chosen by index. A drainCount of -1 drops
     * everything, anything below -1 is rejected, and any other value goes to BufferedQueue.drop.
     * Returns the queue's result message, or "invalid queue id" for a non-numeric or unknown
     * index.
     */
    public String drainQueue(String queueID, int drainCount) {

        int queueid;

        try
        {
            queueid = Integer.parseInt(queueID);
        }
        catch(NumberFormatException e)
        {
            return "invalid queue id";
        }

        if (currentQueueMap.containsKey(queueid)) {

            SequentialTaskQueue queue = currentQueueMap.get(queueid);
            int previousSize = queue.size();
            logger.info("VS --> drain initiated taskmanager - "+ tmName +" taskengine - " + teName + " queueID - " +queueID+" drainCount - "+ drainCount + " queue size - " + previousSize);
            String result = queue.drop(drainCount);
            logger.info("VS --> drain completed taskmanager - "+ tmName +" taskengine - " + teName + " queueID - " +queueID+" drainCount - "+ drainCount + " queue size - " + queue.size());
            // Records the net size change as drained; for example, 50 before and 30 after records
            // 20. Adds or removals made by dispatchers meanwhile are folded into that figure.
            StatsDB.addDataInstant(System.currentTimeMillis(), "drainstats", DC.getServertype(), DC.getCluster(), tmName, teName, queueID, previousSize - queue.size());

            return result;
        }
        return "invalid queue id";
    }

    /**
     * Stops every registered dispatcher: the flag ends its loop, and the interrupt wakes it if it
     * is blocked in the queue poll.
     */
    public void shutdown() {

        stopEngine = true;
        try {
            threadsMapLock.lock();
            // The keys are queue indices, although the loop variable is called seqID.
            for (Integer seqID : threadsMap.keySet()) {

                threadsMap.get(seqID).shutdown();
                threadsMap.get(seqID).interrupt();
            }
        } finally {
            threadsMapLock.unlock();
        }
    }

    /**
     * Clears the manager's loop flag and interrupts its blocking take(), so it flushes the
     * remaining entries, waits for active tasks and reports shutdownCompleted.
     */
    public void shutdownIsolationManager() {
        isolationManager.shutdown();
        isolationManager.interrupt();
    }

    /**
     * Clears stopEngine and reopens only the current-version queues; it starts no dispatchers
     * itself.
     */
    public void restart() {
        stopEngine = false;
        for(SequentialTaskQueue que : currentQueueMap.values()) {
            if(que != null) {
                que.open();
            }
        }
    }

    /**
     * Closes the queues of every version, old and current. The interrupt only cuts
     * IsolationManager's current batch short; its loop continues until shutdownIsolationManager
     * clears its flag.
     */
    protected void stop() {
        stopEngine = true;
        for(Map.Entry<String, ConcurrentHashMap<Integer, SequentialTaskQueue>> entry : queuesMap.entrySet()) {
            ConcurrentHashMap<Integer, SequentialTaskQueue> versionQueueMap = entry.getValue();
            for(Map.Entry<Integer, SequentialTaskQueue> versionMapEntry : versionQueueMap.entrySet()) {
                versionMapEntry.getValue().close();
            }
        }
        isolationManager.interrupt(); 
    }

    /**
     * Sums only the current-version queues; events still waiting in older versions are not
     * counted.
     */
    public int getQueueSize() {
        int size = 0;
        for (SequentialTaskQueue que : currentQueueMap.values()) {
            size += que.size();
        }
        return size;
    }

    public int getCurrentThreadCount() {
        return threadCount.get();
    }

    public int getActiveThreadCount() {
        return activeThreadCount.get();
    }

    /**
     * Returns the peak since the last reset; with reset set, the peak starts over from 0.
     */
    public int getMaxThreadCount(boolean reset) {
        int count = maxThreadCount;

        if (reset) {
            synchronized (maxThreadCount) {
                maxThreadCount = 0;
            }
        }
        return count;
    }

    /**
     * Returns the peak since the previous call and restarts it from the present size, so each call
     * reports one interval.
     */
    public int getMaxIsolatedSeqIDs() {
        int count = maxIsolatedSeqIDCount;

        synchronized (maxIsolatedSeqIDCount) {
            maxIsolatedSeqIDCount = isolationMap.size();
        }
        return count;
    }

    public void setDrain(boolean isdrain)
    {
        drain=isdrain;
    }

    /**
     * Stats for each current-version queue that holds events, keyed by queue name, such as
     * "<teName>-3".
     */
    public Hashtable<String, Hashtable<String, String>> getIsolationQueueStats() {

        Hashtable<String, Hashtable<String, String>> returnhash = new Hashtable<String, Hashtable<String,String>>();

        for (SequentialTaskQueue que : currentQueueMap.values()) {
            if(!que.isEmpty()) {
                returnhash.put(que.getname(), que.getStats());
            }
        }

        return returnhash;
    }

    /**
     * Adds up BufferedQueue stats across the current-version queues; "waitingthreads" counts as 0
     * for a queue that does not report it.
     */
    public Hashtable<String, String> getStats() {

        int in = 0, out = 0, size = 0, waiting=0;
        Hashtable<String, String> stats;

        for (SequentialTaskQueue que : currentQueueMap.values()) {
            if(que != null) {
                stats = que.getStats();
                in += Integer.parseInt(stats.get("in"));
                out += Integer.parseInt(stats.get("out"));
                size += Integer.parseInt(stats.get("size"));
                waiting += Integer.parseInt(stats.getOrDefault("waitingthreads", "0"));
            }
        }

        // Overflow means more queued events than the active threads' in-memory buffers can hold.
        // With 2 active threads and inMemBufSize 1000, a size of 2500 is overflow; with no active
        // thread, any queued event is.
        boolean overflow = size > (activeThreadCount.get() * inMemBufSize);
        Hashtable<String, String> returnhash = new Hashtable<String, String>();
        returnhash.put("in", "" + in);
        returnhash.put("out", "" + out);
        returnhash.put("size", "" + size);
        returnhash.put("overflow", "" + overflow);
        returnhash.put("waitingthreads", "" + waiting);
        returnhash.put("totalthreads", "" + activeThreadCount.get());
        return returnhash;
    }

    public void clearStats() {
        for (SequentialTaskQueue que : currentQueueMap.values()) {
            if(que != null) {
                que.clearStats();
            }
        }
    }

    /**
     * Same aggregation over the queues' WmsQ stats; a missing key becomes the text "null" and
     * fails parsing with NumberFormatException.
     */
    public Hashtable<String, String> getWmsQStats() {
        long in = 0, out = 0, size = 0, createdfiles=0, proccesdfiles=0,savetofiletime=0, loadfromfiletime=0, remainingfiles=0;
        Hashtable<String, String> stats;

        for (SequentialTaskQueue que : currentQueueMap.values()) {
            if(que != null) {
                stats = que.getWmsQStats();
                in += Long.parseLong(stats.get("in")+"");
                out += Long.parseLong(stats.get("out")+"");
                size += Long.parseLong(stats.get("size")+"");
                createdfiles += Long.parseLong(stats.get("createdfiles")+"");
                proccesdfiles += Long.parseLong(stats.get("proccesdfiles")+"");
                savetofiletime += Long.parseLong(stats.get("savetofiletime")+"");
                loadfromfiletime += Long.parseLong(stats.get("loadfromfiletime")+"");
                remainingfiles += Long.parseLong(stats.get("remainingfiles")+"");
            }
        }

        boolean overflow = size > (activeThreadCount.get() * inMemBufSize);
        Hashtable<String, String> returnhash = new Hashtable<String, String>();
        returnhash.put("in", "" + in);
        returnhash.put("out", "" + out);
        returnhash.put("size", "" + size);
        // Reported under the name iso-seq-<teName>.
        returnhash.put("bqname", "iso-seq-" + teName);
        returnhash.put("overflow", "" + overflow);
        returnhash.put("createdfiles", "" + createdfiles);
        returnhash.put("proccesdfiles", "" + proccesdfiles);
        returnhash.put("savetofiletime", "" + savetofiletime);
        returnhash.put("loadfromfiletime", "" + loadfromfiletime);
        returnhash.put("remainingfiles", "" + remainingfiles);
        return returnhash;
    }

    /**
     * Read-modify-write of queue queueId's in-counter in the mapped file. The value survives
     * restarts, and VersionControler reads it back to derive initialCountInQueue. mappedBB and the
     * queue's offset must already be set, or unboxing throws NullPointerException.
     */
    public void incrementInQueue(int queueId){
        long count=mappedBB.getLong(((Integer)inQueuePosition.get(queueId)));
        count+=1;
        mappedBB.putLong((Integer)inQueuePosition.get(queueId), count);
    }

    /**
     * Counterpart for events taken out; in minus out is the backlog seen at the next start.
     */
    public void incrementOutQueue(int queueId){
        long count=mappedBB.getLong(((Integer)outQueuePosition.get(queueId)));
        count+=1;
        mappedBB.putLong((Integer)outQueuePosition.get(queueId), count);
    }

    /**
     * Raw in-counter of a queue, read from the mapped file.
     */
    private long getInQueue(int queueId){
        long count = mappedBB.getLong(((Integer)inQueuePosition.get(queueId)));
        return count;
    }

    /**
     * Raw out-counter of a queue, read from the mapped file.
     */
    private long getOutQueue(int queueId){
        long count = mappedBB.getLong(((Integer)outQueuePosition.get(queueId)));
        return count;
    }

    /**
     * Zeroed together with the out-counter when a current-version dispatcher finds its queue
     * empty, so the next start sees no backlog.
     */
    private void resetInQueue(int queueId){
        mappedBB.putLong(((Integer)inQueuePosition.get(queueId)),0);
    }

    private void resetOutQueue(int queueId){
        mappedBB.putLong(((Integer)outQueuePosition.get(queueId)),0);
    }

    //Added to support blocking eviction
    private boolean isBlocked(WmsEvent event){
        // Decides whether an event is dropped instead of handled. It checks, in order: operation
        // blocked, routing key blocked for that operation, 'prd' value blocked for that operation,
        // then expiry. The first match bumps its counter where one exists, logs the drop and
        // records a stat.
        if(blockedTaskMap.containsKey(event.getOpr())){
            // NullPointerException is caught because the shared entry can be removed between
            // containsKey and get.
            try{
                blockedTaskMap.get(event.getOpr()).incrementAndGet();
            }catch (NullPointerException e) {
                logger.fine("NullPointerException --> "+e.getMessage());
            }

            ServerUtil.logExternal(event,"delegate", "event_dropped_opr_blocked");
            StatsDB.addData("blockedevents", DC.getServertype(), DC.getCluster(), tmName, teName, event.getOpr(), 1);
            return true;
        }
        // An event without a routing key skips this check.
        if(event.getRKey()!=null && blockedRKeyMap.containsKey(event.getOpr()) && blockedRKeyMap.get(event.getOpr()).containsKey(event.getRKey())){
            try {
                blockedRKeyMap.get(event.getOpr()).get(event.getRKey()).incrementAndGet();
            }catch (NullPointerException e) {
                logger.fine("NullPointerException --> "+e.getMessage());
            }
            ServerUtil.logExternal(event,"delegate", "event_dropped_rkey_blocked");
            StatsDB.addData("blockedevents", DC.getServertype(), DC.getCluster(), tmName, teName, event.getOpr(), 1);
            return true;
        }
        // An event without a 'prd' data value skips this check.
        if(event.getDataAsString("prd")!=null && blockedPrdMap.containsKey(event.getOpr()) && blockedPrdMap.get(event.getOpr()).containsKey(event.getDataAsString("prd"))){
            try {
                blockedPrdMap.get(event.getOpr()).get(event.getDataAsString("prd")).incrementAndGet();
            }catch (NullPointerException e) {
                logger.fine("NullPointerException --> "+e.getMessage());
            }
            ServerUtil.logExternal(event,"delegate", "event_dropped_prd_blocked");
            StatsDB.addData("blockedevents", DC.getServertype(), DC.getCluster(), tmName, teName, event.getOpr(), 1);
            return true;
        }
        // Expiry applies only when positive, so 0 means no TTL; for example, an expiry of 1000
        // with now at 2000 drops the event.
        if((event.getExpiryTime()>0)&&(event.getExpiryTime() < System.currentTimeMillis())){
            ServerUtil.logExternal(event,"delegate", "event_dropped_ttl");
            StatsDB.addData("droppedevents", DC.getServertype(), DC.getCluster(), tmName, teName, event.getOpr(), 1);
            return true;
        }
        return false;
    }


    //--------------------------------------------------------------------------//
    //------------------------ Sequential Task Queue ---------------------------//

    class SequentialTaskQueue { 

        /**
         * Backing BufferedQueue. Its files live under newbqueue/tes/<tm>/<te>/isolated/<version>/,
         * so VersionControler can delete a drained version as one directory.
         */
        private BufferedQueue bq;
        private String queueName;
        /**
         * Only current-version queues get the listener and release their seqIDs when idle.
         */
        private boolean isCurrentVersion;
        /**
         * SeqIDs isolated on this queue, released in bulk by removeAllIsolatedSeqids; the values
         * are unused.
         */
        private ConcurrentHashMap<String, Integer> isolationSeqidMap = new ConcurrentHashMap<String, Integer>();



        /**
         * Current-version queues attach a SequentialIsoQueueListener that is given the queue index
         * and the engine. Old-version queues use the constructor that takes the category TES and
         * subcategory <tm>-<te> directly.
         */
        public SequentialTaskQueue(String tmName, String queueName, String version, int inMemBufSize, boolean isAREnabled, int queueId, boolean isCurrentVersion, IsolatedSequentialTaskEngine isoTE) {

            this.queueName = queueName;
            this.isCurrentVersion = isCurrentVersion;
            String filePath = ServerUtil.dataHome + "newbqueue" + File.separator + "tes" + File.separator + tmName + File.separator + teName + File.separator + "isolated" + File.separator + version + File.separator + queueName +"_tmp";
            String fileName = "iso-" +queueName;

            if(isCurrentVersion){
                bq = new BufferedQueue(filePath ,fileName, inMemBufSize, isAREnabled, new SequentialIsoQueueListener(filePath, fileName, queueId, isoTE));
                StringBuffer strBuffer = new StringBuffer();
                strBuffer.append(tmName).append("-").append(teName);
                bq.setCategory("TES");
                bq.setSubCategory(strBuffer.toString());
            }
            else{

                StringBuffer strBuffer = new StringBuffer();
                strBuffer.append(tmName).append("-").append(teName);

                bq = new BufferedQueue(filePath, fileName, inMemBufSize, isAREnabled, "TES", strBuffer.toString());
            }
        }

        public void add(WmsEvent event) {
            bq.add(event);
        }

        public WmsEvent remove() {
            WmsEvent event = null;
            // Waits with a timeout of 1000L * 30; a null result is what lets the dispatcher treat
            // the queue as idle.
            event = (WmsEvent) bq.poll(1000L * 30);
            return event;
        }

        public int size() {
            return bq.size();
        }

        public boolean isEmpty() {
            return bq.isEmpty();
        }

        /**
         * -1 drops everything, anything below -1 is rejected, and any other value goes to
         * BufferedQueue.drop. A false result from the queue yields "Drain failed for <name>".
         */
        public String drop(int drainCount) {
            if (drainCount < -1) {
                return "invalid count";
            }
            if (drainCount == -1) {
                if (bq.dropAll()) {
                    return "Drain completed for " + queueName;
                }
            } else {
                if (bq.drop(drainCount)) {
                    return "Drain completed for " + queueName;
                }
            }
            return "Drain failed for " + queueName;
        }

        public Hashtable<String, String> getStats() {
            return bq.getStats();
        }

        public Hashtable<String, String> getWmsQStats() {

            return bq.getWmsQStats();
        }

        public void clearStats() {
            bq.clearStats();
        }

        public void open() {
            bq.open();
        }

        public void close() {

            bq.close();
        }

        public String getname() {
            return queueName;
        }

        /**
         * Marks a seqID so that removeAllIsolatedSeqids can release it when this queue goes idle.
         */
        public void isolate(String seqID) {
            isolationSeqidMap.put(seqID,1);
        }

        public void deisolate(String seqID) {
            isolationSeqidMap.remove(seqID);
        }
        /**
         * Run by an idle current-version dispatcher. It de-isolates every seqID marked on this
         * queue, removing each from isolationMap under its counter's monitor and persisting -1.
         * ConcurrentHashMap allows removing entries while iterating over them.
         */
        public void removeAllIsolatedSeqids(){
            if(isCurrentVersion){
                String seqID="";
                for(Map.Entry<String,Integer> entry : isolationSeqidMap.entrySet()){
                    seqID = entry.getKey();
                    AtomicLong count = isolationMap.get(seqID);
                    if(count != null){
                        synchronized (count) {
                            isolationMap.remove(seqID);
                            isolationQueue.add(seqID + "=-1\r\n");
                            isolationSeqidMap.remove(seqID);
                        }

                    } else{
                        isolationQueue.add(seqID +"=-1\r\n");
                        isolationSeqidMap.remove(seqID);
                    }

                }
            }
        }
    }

    //--------------------------------------------------------------------------//
    //---------------------------- Task Dispatcher -----------------------------//

    class TaskDispatcher extends Thread {
        /**
         * Queue this thread drains; when it belongs to an old version, the thread only empties it.
         */
        private SequentialTaskQueue queue;
        private int queueId;
        private String teName;
        private String tmName;
        /**
         * Events to process before isolation counts are touched; it stays 0 unless
         * isOldDataAvailable is set.
         */
        private long initialSize = 0;
        private AtomicInteger processedCount;
        /**
         * Loop flag, cleared by shutdown() or when the queue is found idle and empty.
         */
        boolean dispatchTask = true;
        private boolean isDraininitiated = false;
        private int drainCount = 0;
        private boolean isCurrentVersion;

        /**
         * The thread name encodes version, manager, engine and queue index, ending in
         * -iso-<queueId>.
         */
        public TaskDispatcher(String tmName, String teName, SequentialTaskQueue queue, int queueId, boolean isOldDataAvailable, boolean isCurrentVersion) {
            super("TES/" + tesVersion + "-" +tmName+ "-"+teName+"-iso-"+queueId);
            this.tmName = tmName;
            this.queue = queue;
            this.queueId = queueId;
            this.teName = teName;
            this.isCurrentVersion = isCurrentVersion;
            processedCount = new AtomicInteger();
            if(isOldDataAvailable){
                // Unboxes the stored backlog, so initialCountInQueue must already hold queueId.
                initialSize = initialCountInQueue.get(queueId);
            }
        }

        /**
         * Takes one event at a time, skips blocked or expired ones, dispatches each to the task
         * matched by operation name, records timing stats and then releases one unit of the
         * seqID's isolation count. Events on one queue are handled strictly one after another,
         * which keeps each seqID's order.
         */
        public void run() {

            threadCount.incrementAndGet();
            while (dispatchTask) {
                WmsEvent event = null;

                try {

                    event = queue.remove();
                    // Nothing arrived within the poll timeout.
                    if (event == null) {
                        try {
                            threadsMapLock.lock();
                        /*
                         * locked so that the queue's dispatcher reference is not removed
                         * while new data is being dispatched into this isolation queue
                         */
                            if (queue.isEmpty()) {
                                dispatchTask = false;
                                // The two-argument remove keeps a newer dispatcher registered for
                                // the same index from being unregistered.
                                threadsMap.remove(queueId, this);
                                if(isCurrentVersion){
                                    // Nothing is pending, so the isolations tied to this queue are
                                    // released and its in/out counters reset.
                                    queue.removeAllIsolatedSeqids();
                                    resetInQueue(queueId);
                                    resetOutQueue(queueId);
                                }
                            }
                        } finally {
                            threadsMapLock.unlock();
                        }
                        // With dispatchTask cleared, continue ends the loop; otherwise the thread
                        // polls again.
                        continue;
                    }
                //support for blocking eviction service
                    if(isBlocked(event)){
                        // Dropped events skip the handler and change neither activeThreadCount nor
                        // the isolation count.
                        continue;
                    }
                    // Tampered events are only counted; they are still handled.
                    if(event.isTampered()){
                        StatsDB.addData("testampered", DC.getServertype(), DC.getCluster(), tmName,
                                teName, event.getOpr(),	1);
                    }

                    // Unlocked read-then-set of the peak.
                    if ((activeThreadCount.incrementAndGet()) > maxThreadCount) {
                        maxThreadCount = activeThreadCount.get();
                    }
                    processedCount.incrementAndGet();
                    // Stays -1 when the event carries no inqueuetime.
                    long inqtime = -1;
                    if (event.getData("inqueuetime") != null) {
                        inqtime = Long.parseLong((String) event.getData("inqueuetime"));
                    }
                    if (event.getOpr() == null) {
                        // Goes to the outer catch, which logs and reports it.
                        throw new WMSEventException("Operation Not Defined");
                    }

                    // The task name is the second dot-separated part of opr, so "chat.send" gives
                    // "send". An opr without a dot throws ArrayIndexOutOfBoundsException into the
                    // outer catch.
                    WmsTask task = taskMap.get(event.getOpr().split("\\.")[1]);
                    if (task == null) {
                        StatsDB.recordError(ComponentConstants.TES.getModuleCode(),
                                ComponentConstants.TES.INVALID_TASK.getErrorCode(), 1);
                        logger.log(Level.SEVERE,
                                "TES_ERR --> INVALID_TASK Task {0} not found task manager - {1}", new Object[]{event.getOpr(), tmName});
                        // The event is skipped after undoing the active count.
                        activeThreadCount.decrementAndGet();
                        continue;
                    }
                    // Paired with WmsTask.clear() in the finally below, which runs on every
                    // outcome.
                    WmsTask.setAsIsolatedTask(true);

                    long stime = System.currentTimeMillis();

                    String handleType = "";

                    try{
                        // Handler choice order: drain mode wins, then bounced, then deferred
                        // batch, then normal handling; handleType names the branch for the stats.
                        if (drain) {
                            handleType = "drain";
                            task.handleDrain(event);
                        } else if (event.isBounced()) {
                            handleType = "bounce";
                            task.handleBounce(event.getBounceDetails(), event);
                        } else if (Boolean.parseBoolean(event.getHeader("isdeferredevent"))) {
                            handleType = "defer";
                            // A deferred event carries its batch in desdata.
                            List list = (List) event.getData("desdata");
                            task.handle(list);
                            String seqID = event.getSeqID();
                            AtomicLong count = isolationMap.get(seqID);
                            // Each event in the batch was counted once when addIfIsolated handed
                            // it to the deferred service, so the batch releases list.size() units
                            // here. If the batch event was itself queued through addIfIsolated,
                            // the regular decrement below releases its own unit. Example: 5
                            // diverted events plus the queued batch event make 6, brought to 1
                            // here and to 0 below.
                            count.addAndGet(-list.size());
                        } else {
                            handleType = "handle";
                            task.handle(event);
                        }
                    }    catch (Exception e) {
                        StringBuffer buffer = new StringBuffer();
                        buffer.append("TES_ERR --> TE_HANDLE_EXP Exception in isolated sequential task evt: opr = ").append(event.getOpr()).append(" || tmname = ").append(tmName).append(" || reqid = ").append(event.getHeader("reqid")).append(" || rkey = ").append(event.getRKey()).append(" || isBounced = ").append(event.isBounced()).append(" || drain = ").append(drain);
                        logger.log(Level.SEVERE, buffer.toString(), e);
                        StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TE_HANDLE_EXP.getErrorCode(), 1);
                    } catch(Error e) {
                        StringBuffer buffer = new StringBuffer();
                        buffer.append("VS_ERR --> TE_HANDLE_ERR Error while processing in isolated sequential TaskEngine in ").append(event.getOpr()).append(" || tmname = ").append(tmName).append(" || reqid = ").append(event.getHeader("reqid")).append(" || rkey = ").append(event.getRKey()).append(" ||  thred id = ").append(Thread.currentThread().getName());
                        logger.log(Level.SEVERE, buffer.toString(), e);
                        activeThreadCount.decrementAndGet();
                        threadCount.decrementAndGet();
                        try{
                            threadsMapLock.lock();
                            threadsMap.remove(queueId, this);
                        }finally{
                            threadsMapLock.unlock();
                        }
                        throw e;
                    } finally {
                        WmsTask.clear();
                    }

                    // Timing example: with inqueuetime 1000, start 1500 and end 1700, execution is
                    // 200 ms and the reported wait is (1700 - 1000) - 200 = 500 ms.
                    long currenttime = System.currentTimeMillis();
                    long executiontime = currenttime - stime;
                    StatsDB.addData("taskenginetime", tmName, teName, event.getOpr(),
                            1, (currenttime - inqtime) - (executiontime), (executiontime));

                    // Events without 'prd' are grouped as "unknown".
                    String prd = event.getDataAsString("prd");
                    if(prd==null){
                        prd="unknown";
                    }
                    StatsDB.addData("tesoutstats", DC.getServertype(), DC.getCluster(), tmName, teName,event.getOpr(), prd, handleType, 1, (currenttime - inqtime) - (executiontime), (executiontime));
                    StatsDB.addData("seqstats", DC.getServertype(),DC.getCluster(), tmName, teName, event.getOpr(),"iso-"+queueId,1,(currenttime - inqtime)-(executiontime),(executiontime));

                    ServerUtil.logExternal(event,"delegate", "event_end");
                    activeThreadCount.decrementAndGet();
                    // Only current-version dispatchers release isolation units; old-version
                    // dispatchers just drain.
                    if(isCurrentVersion){
                        // With initialSize 0, this holds from the first event on.
                        if (processedCount.get() > initialSize) {
                            String seqID = event.getSeqID();
                            try {
                                AtomicLong count = isolationMap.get(seqID);
                                // A missing counter makes synchronized throw NullPointerException,
                                // which the empty catch below absorbs.
                                synchronized (count) {
                                    // Reaching zero de-isolates the seqID: it is removed, -1 is
                                    // persisted and the queue mark is cleared. All of this happens
                                    // under the monitor addIfIsolated uses, so no event can be
                                    // queued for the seqID in between.
                                    if (count.decrementAndGet() <= 0) {
                                        isolationMap.remove(seqID);
                                        isolationQueue.add(seqID + "=-1\r\n");
                                        queue.deisolate(seqID);
                                        logger.info("VS --> seqid = " + seqID + " is deisolated in taskmanager - " + tmName + " taskengine - " + teName);
                                    }
                                }
                            } catch (Exception e) {
                            }

                        }
                    }

                } catch (Exception exp) {
                    // Any exception outside the handler, such as a missing opr or a bad
                    // inqueuetime, is logged, and the loop moves on to the next event.
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("TES_ERR --> TE_PROCESS_EXP Exception in isolated sequential task evt: opr = ").append(event.getOpr()).append(" || tmname = ").append(tmName).append(" || reqid = ").append(event.getHeader("reqid")).append(" || rkey = ").append(event.getRKey()).append(" || isBounced = ").append(event.isBounced()).append(" || drain = ").append(drain);
                    logger.log(Level.SEVERE, buffer.toString(), exp);
                    StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TE_PROCESS_EXP.getErrorCode(), 1);
                    ServerUtil.logExternal(event,"delegate", "event_error:"+exp.getMessage());
                }
            }
            // Reached only when the loop ends normally; the Error path has already decremented.
            threadCount.decrementAndGet();
        }


        /**
         * Takes effect once the current poll or task returns; the engine's shutdown() also
         * interrupts the thread to cut the wait short.
         */
        protected void shutdown() {
            dispatchTask = false;
        }
    }
    //--------------------------------------------------------------------------//
    //----------------------- Isolation Version Control ------------------------//

    class VersionControler extends Thread {
        /**
         * Engine handed to each queue it builds, so current-version listeners receive it.
         */
        private IsolatedSequentialTaskEngine isoEngine;

        public VersionControler(IsolatedSequentialTaskEngine isoEngine) {
            setName("TES/" + tesVersion + "-" +tmName+ "-"+teName+"-iso-versioncontroler");
            this.isoEngine = isoEngine;
        }

        /**
         * Rebuilds queue sets from <teName>_iso.meta, whose "versions" key lists version names
         * with the current one last, and where each version name maps to its queue count. It maps
         * the counters file, builds currentQueueMap, signals start(), drains old versions one at a
         * time and finally starts the current dispatchers. Without a meta file, or after any
         * exception, it creates a brand-new version.
         */
        public void run() {
            RandomAccessFile raf = null;
            try {

                Properties versionDetails = ServerUtil.getProperties(isoPropDir + teName + "_iso.meta");
                logger.info("VS --> isolation versionDetails = " + versionDetails + " for taskmanager - " + tmName + " taskengine - " + teName);

                if (versionDetails != null) {



                    String versions = versionDetails.get("versions").toString();
                    ArrayList<String> versionList = CommonUtil.getList(versions);

                    // Every listed version except the last is old; versions without a queue-count
                    // entry are skipped.
                    for (int i = 0; i < (versionList.size() - 1); i++) {

                        ConcurrentHashMap<Integer, SequentialTaskQueue> map = null;
                        String version = versionList.get(i);
                        if (versionDetails.containsKey(version)) {
                            int queueSize = Integer.parseInt((String) versionDetails.get(version));
                            map = new ConcurrentHashMap<Integer, SequentialTaskQueue>();

                            for (int j = 0; j < queueSize; j++) {
                                // Old queues are non-current: they get no listener, and their
                                // dispatchers never touch isolation counts.
                                SequentialTaskQueue que = new SequentialTaskQueue(tmName, teName + "-" + j, version, inMemBufSize, isAREnabled, j, false, isoEngine);
                                map.put(j, que);
                            }
                            queuesMap.put(version, map);
                        }

                    }
                /* Current version */
                    String version = versionList.get(versionList.size() - 1);
                    int lastQueueSize = Integer.parseInt((String) versionDetails.get(version));

                    // The current version is reused only while its queue count still equals
                    // isolationThreads, because both the hash routing and the counters layout
                    // depend on that number.
                    if (lastQueueSize == isolationThreads) {
                        try {
                            raf = new RandomAccessFile((isoPropDir + teName) + ".mmap", "rw");
                            // The mapping covers isolationThreads * 2 longs, so 4 queues take 64
                            // bytes. The mapping stays valid after raf is closed below.
                            mappedBB = raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, isolationThreads * 2 * LONG_BYTES);
                        }catch (FileNotFoundException e) {
                            logger.log(Level.SEVERE, "VS_ERR --> FileNotFoundException ", e);
                        }catch (IOException io) {
                            logger.log(Level.SEVERE, "VS_ERR --> IOException ", io);
                        }finally {
                            if(raf != null){
                                try {
                                    raf.close();
                                } catch (IOException e) {
                                    logger.log(Level.FINE, "VS_ERR --> IOException ", e);
                                }
                            }
                        }


                        ConcurrentHashMap<Integer, SequentialTaskQueue> map = new ConcurrentHashMap<Integer, SequentialTaskQueue>();
                        for (int i = 0; i < lastQueueSize; i++) {

                            inQueuePosition.put(i, i * 2 * LONG_BYTES);
                            outQueuePosition.put(i, i * 2 * LONG_BYTES + LONG_BYTES);
                            // Backlog from the last run: in minus out, clamped at zero.
                            long size = getInQueue(i) - getOutQueue(i);
                            initialCountInQueue.put(i, size > 0 ? size : 0);
                            SequentialTaskQueue que = new SequentialTaskQueue(tmName, teName + "-" + i, version, inMemBufSize, isAREnabled, i, true, isoEngine);
                            map.put(i, que);

                        }
                        queuesMap.put(version, map);
                        currentQueueMap = map;
                        logger.info("VS --> Current versionID = " + version + " workers count = "+ isolationThreads + " in taskmanager - " + tmName + " taskengine - " + teName);
                    } else {
                        // The thread count changed, so the previous current version becomes an old
                        // one to drain, and a new version named by the current time in
                        // milliseconds gets isolationThreads queues. Example: versions "100,200"
                        // with 200=4 and 8 threads become "100,200,<now>", and both 100 and 200
                        // are drained.
                        ConcurrentHashMap<Integer, SequentialTaskQueue> map = new ConcurrentHashMap<Integer, SequentialTaskQueue>();
                        for (int i = 0; i < lastQueueSize; i++) {

                            SequentialTaskQueue que = new SequentialTaskQueue(tmName, teName + "-" + i, version, inMemBufSize, isAREnabled, i, false, isoEngine);
                            map.put(i, que);
                        }
                        queuesMap.put(version, map);

                        // The counters file is deleted because its layout belonged to the old
                        // queue count.
                        new File((isoPropDir + teName) + ".mmap").delete();

                        map = new ConcurrentHashMap<Integer, SequentialTaskQueue>();
                        version = Long.toString(System.currentTimeMillis());

                        raf = null;
                        try {
                            raf = new RandomAccessFile((isoPropDir + teName) + ".mmap", "rw");
                            mappedBB = raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, isolationThreads * 2 * LONG_BYTES);
                        }catch (FileNotFoundException e) {
                            logger.log(Level.SEVERE, "VS_ERR --> FileNotFoundException ", e);
                        }catch (IOException io) {
                            logger.log(Level.SEVERE, "VS_ERR --> IOException ", io);
                        }finally {
                            if(raf != null){
                                try {
                                    raf.close();
                                } catch (IOException e) {
                                    logger.log(Level.FINE, "VS_ERR --> IOException ", e);
                                }
                            }
                        }

                        for (int i = 0; i < isolationThreads; i++) {

                            inQueuePosition.put(i, i * 2 * LONG_BYTES);
                            outQueuePosition.put(i, i * 2 * LONG_BYTES + LONG_BYTES);
                            long size = getInQueue(i) - getOutQueue(i);
                            initialCountInQueue.put(i, size > 0 ? size : 0);
                            SequentialTaskQueue que = new SequentialTaskQueue(tmName, teName + "-" + i, version, inMemBufSize, isAREnabled, i, true, isoEngine);
                            map.put(i, que);
                        }


                        // versionList also gains the new name, so the drain loop below, which
                        // stops before the last entry, covers the replaced version.
                        versions += ("," + version);
                        versionList.add(version);
                        versionDetails.setProperty("versions", versions);
                        versionDetails.setProperty(version, Long.toString(isolationThreads));

                        currentQueueMap = map;
                        queuesMap.put(version, map);

                        try {
                            // The meta file is saved before draining, so a restart mid-drain still
                            // knows every version.
                            versionDetails.store(new FileOutputStream(isoPropDir + teName + "_iso.meta"), null);
                        } catch (IOException e) {
                            logger.log(Level.SEVERE, "VS_ERR --> Exception in writing properties", e);
                        }


                        logger.info("VS --> New Version created versionID = " + version + " workers count = "+ isolationThreads + " in taskmanager - " + tmName + " taskengine - " + teName);
                    }


                    logger.info("VS --> Isolated Seq queuesMap = " + queuesMap + " for taskmanager - " + tmName + " taskengine - " + teName);

                    try {
                        // start() is released as soon as currentQueueMap is ready; draining
                        // continues in this thread.
                        versionLock.lock();
                        versionCondition.signal();
                    } finally {
                        versionLock.unlock();
                    }
                /* Drain old versionIds */

                    outer: for (int i = 0; i < (versionList.size() - 1); i++) {
                        // Each old version still listed gets one dispatcher per queue. putIfAbsent
                        // leaves an existing registration in place, but the new thread runs either
                        // way.
                        version = versionList.get(i);

                        if (versionDetails.containsKey(version)) {

                            long time = System.currentTimeMillis();
                            logger.info("VS --> taskmanager - " + tmName + " taskengine - " + teName + " draining version id - " + version + " in isolation");
                            int queueSize = Integer.parseInt((String) versionDetails.get(version));
                            ConcurrentHashMap<Integer, SequentialTaskQueue> versionQueuemap = queuesMap.get(version);
                            for (int j = 0; j < queueSize; j++) {
                                TaskDispatcher taskDispatcher;

                                taskDispatcher = new TaskDispatcher(tmName, teName, versionQueuemap.get(j), j, false, false);
                                taskDispatcher.start();
                                threadsMap.putIfAbsent(j, taskDispatcher);
                            }

                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                logger.fine("InterruptedException int VersionControler");
                            }

                            // Polls once a second until no task is active anywhere in the engine
                            // and every queue of this version is empty, so activity on the current
                            // queues also delays it.
                            do {
                                if (activeThreadCount.get() == 0 && isQueueMapEmpty(versionQueuemap)) {
                                    logger.info("VS --> taskmanager - " + tmName + " taskengine - " + teName + "version id = " + version + " is drained in " + (System.currentTimeMillis() - time) + " ms in isolation");
                                    // Once drained, the version is removed from the meta file,
                                    // queuesMap and disk.
                                    versionDetails.remove(version);
                                    ArrayList<String> list = CommonUtil.getList(versions);
                                    list.remove(version);
                                    versionDetails.setProperty("versions", CommonUtil.getString(list));
                                    try {
                                        versionDetails.store(new FileOutputStream(isoPropDir + teName + "_iso.meta"), null);
                                    } catch (IOException e) {
                                        logger.log(Level.SEVERE, "VS_ERR --> Exception in writing properties", e);
                                    }
                                    queuesMap.remove(version);
                                    deleteRecursive(new File(ServerUtil.dataHome + "newbqueue" + File.separator + "tes" + File.separator + tmName + File.separator + teName + File.separator + "isolated" + File.separator + version + File.separator));
                                    continue outer;
                                } else {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        logger.fine("InterruptedException int VersionControler");
                                    }
                                }
                                // stopEngine abandons draining and ends the thread; the remaining
                                // versions stay in the meta file for the next start.
                                if (stopEngine) {
                                    return;
                                }
                            } while (true);
                        }
                    }
                /*Drain for old versionIds ends*/

                /*Restart dispatcher for current versionId*/
                    if(!stopEngine){
                        // After the old versions are drained, each current queue gets a
                        // current-version dispatcher unless one is already registered; this
                        // replaces any old-version entries.
                        version = versionList.get(versionList.size() - 1);
                        int queueSize = Integer.parseInt((String) versionDetails.get(version));
                        ConcurrentHashMap<Integer, SequentialTaskQueue> versionQueuemap = queuesMap.get(version);
                        for (int j = 0; j < queueSize; j++) {
                            TaskDispatcher taskDispatcher;
                            try {
                                threadsMapLock.lock();
                                TaskDispatcher existing = threadsMap.get(j);
                                if (existing != null && existing.isCurrentVersion) {
                                    continue;
                                }
                                taskDispatcher = new TaskDispatcher(tmName, teName, versionQueuemap.get(j), j, false, true);
                                taskDispatcher.start();
                                threadsMap.put(j, taskDispatcher);
                            } finally {
                                threadsMapLock.unlock();
                            }
                        }

                        // From here on the meta file lists only the current version.
                        versionDetails.setProperty("versions", version);
                        try {
                            versionDetails.store(new FileOutputStream(isoPropDir + teName + "_iso.meta"), null);
                        } catch (IOException e) {
                            logger.log(Level.SEVERE, "VS_ERR --> Exception in writing properties", e);
                        }
                    }
                } else {

                    // No meta file means a first run: a new version is created and its dispatchers
                    // are started right away.
                    try {
                        raf = new RandomAccessFile((isoPropDir + teName) + ".mmap", "rw");
                        mappedBB = raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, isolationThreads * 2 * LONG_BYTES);
                    }catch (FileNotFoundException e) {
                        logger.log(Level.SEVERE, "VS_ERR --> FileNotFoundException ", e);
                    }catch (IOException io) {
                        logger.log(Level.SEVERE, "VS_ERR --> IOException ", io);
                    }finally {
                        if(raf != null){
                            try {
                                raf.close();
                            } catch (IOException e) {
                                logger.log(Level.FINE, "VS_ERR --> IOException ", e);
                            }
                        }
                    }

                    currentQueueMap = new ConcurrentHashMap<Integer, SequentialTaskQueue>();
                    String version = Long.toString(System.currentTimeMillis());

                    for (int i = 0; i < isolationThreads; i++) {

                        inQueuePosition.put(i, i * 2 * LONG_BYTES);
                        outQueuePosition.put(i, i * 2 * LONG_BYTES + LONG_BYTES);
                        long size = getInQueue(i) - getOutQueue(i);
                        initialCountInQueue.put(i, size > 0 ? size : 0);
                        SequentialTaskQueue que = new SequentialTaskQueue(tmName, teName + "-" + i, version, inMemBufSize, isAREnabled, i, true, isoEngine);
                        currentQueueMap.put(i, que);
                        // Dispatchers start immediately here, whereas the reuse branch waits for
                        // old versions to drain; each one exits after its first idle poll on an
                        // empty queue.
                        TaskDispatcher taskDispatcher = new TaskDispatcher(tmName, teName, que, i, false, true);
                        taskDispatcher.start();
                        threadsMap.put(i, taskDispatcher);
                    }
                    queuesMap.put(version, currentQueueMap);
                    versionDetails = new Properties();
                    versionDetails.setProperty("versions", version);
                    versionDetails.setProperty(version, Long.toString(isolationThreads));

                    try {
                        versionDetails.store(new FileOutputStream(isoPropDir + teName + "_iso.meta"), null);
                    } catch (IOException e) {
                        logger.log(Level.SEVERE, "VS_ERR --> Exception in writing properties", e);
                    }

                    logger.info("VS --> New Version created versionID = " + version + " workers count = "+ isolationThreads + " in taskmanager - " + tmName + " taskengine - " + teName);

                    try {
                        versionLock.lock();
                        versionCondition.signal();
                    } finally {
                        versionLock.unlock();
                    }
                }
            }catch (Exception e) {
                // Any failure falls back to a fresh version: the counters file is deleted and
                // remapped, new queues and dispatchers and a new meta file are created, and then
                // start() is signalled.
                logger.log(Level.SEVERE, "VS_ERR --> Exception in VersionController for IsolationSequentialTaskEngine ", e);

                new File((isoPropDir + teName) + ".mmap").delete();

                raf = null;
                try {
                    raf = new RandomAccessFile((isoPropDir + teName) + ".mmap", "rw");
                    mappedBB = raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, isolationThreads * 2 * LONG_BYTES);
                }catch (FileNotFoundException exp) {
                    logger.log(Level.SEVERE, "VS_ERR --> FileNotFoundException ", exp);
                }catch (IOException io) {
                    logger.log(Level.SEVERE, "VS_ERR --> IOException ", io);
                }finally {
                    if(raf != null){
                        try {
                            raf.close();
                        } catch (IOException exp) {
                            logger.log(Level.FINE, "VS_ERR --> IOException ", exp);
                        }
                    }
                }

                currentQueueMap = new ConcurrentHashMap<Integer, SequentialTaskQueue>();
                String version = Long.toString(System.currentTimeMillis());

                for (int i = 0; i < isolationThreads; i++) {

                    inQueuePosition.put(i, i * 2 * LONG_BYTES);
                    outQueuePosition.put(i, i * 2 * LONG_BYTES + LONG_BYTES);
                    long size = getInQueue(i) - getOutQueue(i);
                    initialCountInQueue.put(i, size > 0 ? size : 0);
                    SequentialTaskQueue que = new SequentialTaskQueue(tmName, teName + "-" + i, version, inMemBufSize, isAREnabled, i, true, isoEngine);
                    currentQueueMap.put(i, que);
                    TaskDispatcher taskDispatcher = new TaskDispatcher(tmName, teName, que, i, false, true);
                    taskDispatcher.start();
                    threadsMap.put(i, taskDispatcher);
                }
                queuesMap.put(version, currentQueueMap);
                Properties versionDetails = new Properties();
                versionDetails.setProperty("versions", version);
                versionDetails.setProperty(version, Long.toString(isolationThreads));

                try {
                    versionDetails.store(new FileOutputStream(isoPropDir + teName + "_iso.meta"), null);
                } catch (IOException exp) {
                    logger.log(Level.SEVERE, "VS_ERR --> Exception in writing properties", exp);
                }

                logger.info("VS --> New Version created versionID = " + version + " workers count = "+ isolationThreads + " in taskmanager - " + tmName + " taskengine - " + teName);

                try {
                    versionLock.lock();
                    versionCondition.signal();
                } finally {
                    versionLock.unlock();
                }

            }
        }
    }
    //--------------------------------------------------------------------------//
    //------------------------------ IsolationManager --------------------------//
    class IsolationManager extends Thread {

        /**
         * Cleared by shutdown() and checked between batches and between entries.
         */
        private boolean isthreadAlive = true;
        /**
         * Replaced in the constructor by the engine's queue, which it shadows inside this class.
         */
        private LinkedBlockingQueue<String> isolationQueue = new LinkedBlockingQueue<String>();

        IsolationManager(LinkedBlockingQueue<String> isolationQueue) {
            super("TES/" + tesVersion + "-" +tmName+ "-"+teName+"-isolation manager");
            this.isolationQueue = isolationQueue;
        }

        /**
         * Persists isolation changes in batches. It appends up to 100 lines from the queue to
         * tempIsoSeqIdFile, then reloads that file, drops -1 entries and rewrites both properties
         * files. After shutdown it flushes what is left without blocking, compacts once more,
         * waits for active tasks and reports completion to the manager.
         */
        public void run() {
            String confEntry;
            while (isthreadAlive) {
                FileOutputStream conf = null;
                try {
                    try {

                        File isolatedseqids = new File(isoPropDir + "tempIsoSeqIdFile.properties");
                        // createNewFile does nothing when the file exists, and the stream opens in
                        // append mode.
                        isolatedseqids.createNewFile();
                        conf = new FileOutputStream(isolatedseqids, true);

                    } catch (Exception e)

                    {
                        logger.log(Level.SEVERE, "VS_ERR --> Exception in FileOutputStream while initializing", e);
                    }


                    for (int count = 0; count < 100 && isthreadAlive; count++) {
                        confEntry = null;

                        // take() blocks until a line arrives; an interrupt ends the batch early so
                        // the flag is checked again.
                        try {confEntry = isolationQueue.take();
                        } catch (InterruptedException e) {
                            logger.log(Level.FINE, "VS_ERR --> InterruptedException", e);
                            break;
                        }


                        // Each line already ends in \r\n, so it forms one property line.
                        try {conf.write(confEntry.getBytes());
                        } catch (IOException e) {
                            logger.log(Level.SEVERE, "VS_ERR --> Exception in FileOutputStream while writing", e);
                        }

                    }
                } finally {

                    try {conf.close();
                    } catch (IOException e) {
                        logger.log(Level.SEVERE, "VS_ERR --> Exception in FileOutputStream while closing", e);
                    }
                }

                // Compaction keeps one value per seqID and drops those marked -1, so the file
                // shrinks back to the live isolations after each batch.
                Properties oldProp = ServerUtil.getProperties(isoPropDir + "tempIsoSeqIdFile.properties");
                Properties newProp = new Properties();
                Enumeration<?> e = oldProp.propertyNames();

                while (e.hasMoreElements()) {
                    String seqID = (String) e.nextElement();
                    String value = (String) oldProp.get(seqID);

                    if (!"-1".equals(value)) {
                        newProp.setProperty(seqID, value);
                    }
                }
                try {
                    // try-with-resources closes each stream; the temp file is written first.
                    try (FileOutputStream out = new FileOutputStream(isoPropDir + "tempIsoSeqIdFile.properties")) { newProp.store(out, null); }
                    try (FileOutputStream out = new FileOutputStream(isoPropDir + "isolatedSeqidFile.properties")) { newProp.store(out, null); }
                } catch (IOException e1) {
                    logger.log(Level.SEVERE, "VS_ERR --> Exception in writing properties", e1);
                }
            }

      /* Doing for remaining entries */

            FileOutputStream conf1 = null;
            try {
                try {
                    File isolatedseqids = new File(isoPropDir + "tempIsoSeqIdFile.properties");
                    isolatedseqids.createNewFile();
                    conf1 = new FileOutputStream(isolatedseqids, true);
                } catch (Exception e1) {
                    logger.log(Level.SEVERE, "VS_ERR --> Exception in FileOutputStream while initializing", e1);
                }

                // Final flush without blocking: poll empties whatever remained when the flag was
                // cleared.
                while(!isolationQueue.isEmpty()){
                    String confEntry1 = null;
                    confEntry1 = isolationQueue.poll();
                    if(confEntry1 != null){
                        try {
                            conf1.write(confEntry1.getBytes());
                        } catch (IOException e1) {
                            logger.log(Level.SEVERE, "VS_ERR --> Exception in FileOutputStream while writing", e1);
                        }
                    }
                }

            } finally {
                try {
                    conf1.close();
                } catch (IOException e2) {
                    logger.log(Level.SEVERE, "VS_ERR --> Exception in FileOutputStream while closing", e2);
                }
            }


            Properties oldProp;

            oldProp = ServerUtil.getProperties(isoPropDir + "tempIsoSeqIdFile.properties");
            Properties newProp = new Properties();
            Enumeration<?> e = oldProp.propertyNames();

            while (e.hasMoreElements()) {
                String seqID = (String) e.nextElement();
                String value = (String) oldProp.get(seqID);

                if (!"-1".equals(value)) {
                    newProp.setProperty(seqID, value);
                }
            }
            try {
                // Same compaction as in the loop, written once more so both files reflect the
                // final entries.
                newProp.store(new FileOutputStream(isoPropDir + "tempIsoSeqIdFile.properties"), null);
                newProp.store(new FileOutputStream(isoPropDir + "isolatedSeqidFile.properties"), null);
            } catch (IOException e1) {
                logger.log(Level.SEVERE, "VS_ERR --> Exception in writing properties", e1);
            }


            /* Wait for active tasks to finish before reporting shutdown */
            while (activeThreadCount.get() != 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    logger.fine("VS_ERR --> Exception while ShuttingDown " + tmName);
                }
            }

            logger.info("VS --> TES_SD " + "IsoSeqTaskManager - " + tmName + " SeqTaskEngine - " + teName + " is shutdown");
            // Reported only after the active task count has reached zero.
            manager.shutdownCompleted();
        }

        /**
         * Takes effect at the next check; pair it with interrupt to unblock take().
         */
        protected void shutdown() {
            isthreadAlive = false;
        }
    }

    /**
     * Also true for an empty map.
     */
    private boolean isQueueMapEmpty(ConcurrentHashMap<Integer, SequentialTaskQueue> map) {
        for (SequentialTaskQueue que : map.values()) {
            if (!que.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Deletes children depth-first, since File.delete fails on a non-empty directory.
     */
    private static void deleteRecursive(File file) {
        if (file.isDirectory()) {
            for (File subfiles : file.listFiles()) {
                deleteRecursive(subfiles);
            }
        }
        file.delete();
    }
}
