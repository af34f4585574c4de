/*
 * Runs WmsEvent tasks on a resizable pool of Worker threads that share one unbounded
 * LinkedBlockingQueue, and sends each event to the TaskEngine named by the part of its opr before
 * the first dot. add() starts core workers until corePoolSize is reached. After that it starts
 * non-core workers when the queue backs up, and otherwise blocks the caller, so the queue stays
 * near maximumPoolSize entries. Core workers block in take() with no time limit, and non-core
 * workers retire once poll() times out. mainLock guards the worker sets and the id pool, while
 * blockingQueueLock pairs producers with the consumers that signal them. initialize() must run
 * before workers start so that non-core ids exist.
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WMSThreadPoolManager {

    private Logger logger = Logger.getLogger(WMSThreadPoolManager.class.getName());

    private final String tmName;
    private String tesVersion = "";

    /**
     * Shared with every Worker. The queue itself has no capacity limit, so add() enforces the
     * bound by waiting on blockingQueueFull.
     */
    private BlockingQueue<WmsEvent> workQueue;

    private ReentrantLock blockingQueueLock = new ReentrantLock();
    /**
     * Producers in add() wait here, and each Worker signals once after taking an event, which
     * wakes at most one waiting producer per dequeued task.
     */
    private Condition blockingQueueFull = blockingQueueLock.newCondition();

    /**
     * Guards coreWorkers, nonCoreWorkers and freeWorkerIds. The counters are atomics and are
     * updated outside it.
     */
    private final ReentrantLock mainLock = new ReentrantLock();

    /**
     * Linked sets keep start order, so setCorePoolSize promotes or demotes the oldest workers
     * first.
     */
    private final HashSet<Worker> coreWorkers = new LinkedHashSet<Worker>();
    private final HashSet<Worker> nonCoreWorkers = new LinkedHashSet<Worker>();

    /**
     * Ids that non-core workers can take, from corePoolSize+1 up to maximumPoolSize. Being sorted,
     * addWorker always reuses the smallest free id; with core 2 and max 5 the set starts as
     * {3,4,5}.
     */
    private final SortedSet<Integer> freeWorkerIds = new TreeSet<Integer>();

    private int largestPoolSize = 0;

    private int largestActivePoolSize = 0;

    private long maximumActivePoolSize = 0;

    private AtomicInteger currentPoolSize = new AtomicInteger();

    private AtomicInteger activePoolSize = new AtomicInteger();

    private AtomicLong completedTaskCount = new AtomicLong();

    private HashMap<String, TaskEngine> taskEngineMap;

    /**
     * Idle wait of a non-core worker in poll(), read together with unit.
     */
    private volatile long keepAliveTime;

    private TimeUnit unit;

    private boolean isShutDown = false;

    private volatile int corePoolSize;

    private volatile int maximumPoolSize;

    private String state = "Running";

    /**
     * Per-engine count of workers currently processing an event, keyed by the opr prefix.
     * maxThreadAllocationMap holds the peak of each count.
     */
    private ConcurrentHashMap<String, AtomicLong> currentThreadAllocationMap = new ConcurrentHashMap<String, AtomicLong>();

    private ConcurrentHashMap<String, Long> maxThreadAllocationMap = new ConcurrentHashMap<String, Long>();


    public WMSThreadPoolManager(String name, String tesVer, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit) {
        // Same checks as setPoolSize: core may be zero, but max must be at least 1 and not below
        // core.
        if (corePoolSize < 0 || maximumPoolSize <= 0 || maximumPoolSize < corePoolSize || keepAliveTime < 0) {
            throw new IllegalArgumentException();
        }
        this.tmName = name;
        tesVersion = tesVer;
        this.corePoolSize = corePoolSize;
        this.maximumPoolSize = maximumPoolSize;
        this.workQueue = new LinkedBlockingQueue<WmsEvent>();
        this.unit = unit;
        this.keepAliveTime = keepAliveTime;
    }

    public void initialize() {
        freeWorkerIds.clear();
        // Fills the non-core id range. With core 3 and max 3 the loop never runs, so
        // addWorker(false) always fails until the max is raised.
        for (int i = corePoolSize + 1; i <= maximumPoolSize; i++) {
            freeWorkerIds.add(i);
        }
        isShutDown = false;

        logger.info("VS -->  WMSThreadPoolManager initializedName = " + tmName + " CorePoolSize = " + corePoolSize + " MaxPoolSize = " + maximumPoolSize + " KeepAliveTime = " + keepAliveTime + " TimeUnit = " + unit);
    }


    public void add(WmsEvent event) {
        if (event == null) {
            throw new NullPointerException();
        }

        if (isShutDown) {
            return;
        }

        try {
            blockingQueueLock.lock();
            // Core workers are started on demand, one per add() call, until currentPoolSize
            // reaches corePoolSize.
            if (currentPoolSize.get() < corePoolSize) {
                addWorker(true);
            } else if (workQueue.size() >= maximumPoolSize && currentPoolSize.get() < maximumPoolSize) {
                addWorker(false);
            } else {
                // Otherwise the caller blocks until the queue holds at most maximumPoolSize-1
                // events. await releases blockingQueueLock while waiting, and each Worker take
                // signals one waiter.
                while (workQueue.size() > maximumPoolSize - 1) {
                    try {
                        blockingQueueFull.await();
                    } catch (Exception e) {
                        logger.fine("VS_ERR --> Exception while waiting for adding in blockingqueue in " + tmName);
                    }
                }
            }
            // Reached after any of the three branches, so the event is always queued unless an
            // exception skipped it, in which case it is only logged.
            workQueue.add(event);
        } catch (Exception exe) {
            logger.log(Level.SEVERE, "VS_ERR --> Exception while adding in blockingqueue in " + tmName, exe);
        } finally {
            blockingQueueLock.unlock();
        }
    }


    /**
     * Returns the approximate number of threads that are actively
     * executing tasks.
     *
     * @return the number of threads
     */
    public int getActivePoolSize() {
        return activePoolSize.get();
    }

    /**
     * Returns the current number of threads in the pool.
     *
     * @return the number of threads
     */
    public int getCurrentPoolSize() {
        return currentPoolSize.get();
    }

    /**
     * Returns the number of tasks recorded as completed.
     *
     * @return the number of tasks
     */
    public long getCompletedTaskCount() {
        return completedTaskCount.get();
    }

    public int getCorePoolSize() {
        return corePoolSize;
    }

    public long getKeepAliveTime(TimeUnit unit) {
        return unit.convert(keepAliveTime, TimeUnit.MILLISECONDS);
    }

    public int getLargestPoolSize() {
        return largestPoolSize;
    }

    public int getLargestActivePoolSize() {
        return largestActivePoolSize;
    }

    protected void resetLargestPoolSize() {
        largestPoolSize = currentPoolSize.get();
    }

    protected void resetLargestActivePoolSize() {
        largestActivePoolSize = activePoolSize.get();
    }

    public int getMaximumPoolSize() {
        return maximumPoolSize;
    }

    /**
     * Returns the live shared map rather than a copy, with a "currentThreads" entry overwritten on
     * each call.
     */
    public ConcurrentHashMap<String, AtomicLong> getCurrentThreadAllotmentDetails() {
        ConcurrentHashMap<String, AtomicLong> currentThreadAllocationMap = this.currentThreadAllocationMap;
        currentThreadAllocationMap.put("currentThreads", new AtomicLong(activePoolSize.get()));
        return currentThreadAllocationMap;
    }

    public ConcurrentHashMap<String, Long> getMaxThreadAllotmentDetails() {
        ConcurrentHashMap<String, Long> maxThreadAllocationMap = this.maxThreadAllocationMap;
        maxThreadAllocationMap.put("maxThreads", maximumActivePoolSize);
        maxThreadAllocationMap.put("maxActiveThreadsFromBegining", (long) largestActivePoolSize);
        maxThreadAllocationMap.put("maxThreadsFromBegining", (long) largestActivePoolSize);
        return maxThreadAllocationMap;
    }

    public Hashtable<String, Object> getShutdownStatus() {
        Hashtable<String, Object> table = new Hashtable<>();
        table.put("blocking queue size", workQueue.size());

        // Stores the AtomicInteger itself, so the table shows the count as of the time it is read.
        table.put("remaining threads", currentPoolSize);
        return table;
    }

    public void resetMaxStats() {
        // Swaps in an empty map; per-engine peaks start again from the next incrementThreadCount.
        maxThreadAllocationMap = new ConcurrentHashMap<String, Long>();
        maximumActivePoolSize = activePoolSize.get();

    }


    public int prestartAllCoreThreads() {
        int n = 0;
        // addWorker(true) fails once currentPoolSize reaches corePoolSize, so the return is the
        // number of core threads started by this call.
        while (addWorker(true)) {
            ++n;
        }
        return n;
    }


    public String toString() {
        return super.toString() +
                "[" + state +
                ", pool size = " + currentPoolSize.get() +
                ", active threads = " + activePoolSize.get() +
                ", queued tasks = " + workQueue.size() +
                ", completed tasks = " + completedTaskCount.get() +
                "]";
    }

    public synchronized void setPoolSize(int corePoolSize, int maxPoolSize) {
        if (corePoolSize < 0 || maxPoolSize <= 0 || maxPoolSize < corePoolSize || keepAliveTime < 0) {
            throw new IllegalArgumentException();
        }
        // The order keeps each setter's check passing. From core 5/max 10 to (2,3), core drops to
        // 2 before max goes to 3. To (8,12), max rises to 12 before core goes to 8.
        if (maxPoolSize < this.corePoolSize) {
            setCorePoolSize(corePoolSize);
            setMaximumPoolSize(maxPoolSize);
        } else {
            setMaximumPoolSize(maxPoolSize);
            setCorePoolSize(corePoolSize);
        }
    }

    public synchronized void setCorePoolSize(int corePoolSize) {
        if (isShutDown) {
            return;
        }
        try {
            mainLock.lock();
            if (corePoolSize > maximumPoolSize || corePoolSize < 0) {
                throw new IllegalArgumentException();
            }
            // Only worker roles change here; the pool never starts threads when core grows.
            int delta = corePoolSize - this.corePoolSize;
            this.corePoolSize = corePoolSize;
            if (delta > 0) {
                // When core grows, existing non-core workers are promoted up to delta, but only
                // while the pool holds more threads than the new core size.
                if (currentPoolSize.get() > corePoolSize) {
                    for (Iterator<Worker> iterator = nonCoreWorkers.iterator(); iterator.hasNext(); ) {
                        Worker worker = iterator.next();
                        worker.setasCore();
                        coreWorkers.add(worker);
                        iterator.remove();
                        if (--delta == 0) {
                            break;
                        }
                    }
                }
            } else if (delta < 0) {
                // When core shrinks, the oldest core workers are demoted and interrupted. An idle
                // one blocked in take() gets a null event, sees itself as non-core in the null
                // branch of run(), and retires at once.
                for (Iterator<Worker> iterator = coreWorkers.iterator(); iterator.hasNext(); ) {
                    Worker worker = iterator.next();
                    worker.removeAsCore();
                    worker.interrupt();
                    iterator.remove();
                    nonCoreWorkers.add(worker);
                    if (++delta == 0) {
                        break;
                    }
                }
            }
        } finally {
            mainLock.unlock();
        }
    }

    public synchronized void setMaximumPoolSize(int maximumPoolSize) {
        if (isShutDown) {
            return;
        }
        int delta = 0;
        try {
            mainLock.lock();
            if (corePoolSize > maximumPoolSize || maximumPoolSize < 1) {
                throw new IllegalArgumentException();
            }
            // Negative when shrinking. The loop counts delta up toward zero, so the loop after the
            // lock only runs when growing.
            delta = maximumPoolSize - this.maximumPoolSize;
            if (delta < 0) {
                // Shrinking stops non-core workers only when more threads exist than the new
                // maximum. Stopping up to |delta| of them, the interrupt breaks them out of poll()
                // so they see isThreadAlive false.
                if (currentPoolSize.get() > maximumPoolSize) {
                    for (Iterator iterator = nonCoreWorkers.iterator(); iterator.hasNext(); ) {
                        Worker worker = (Worker) iterator.next();
                        worker.shutdown();
                        worker.interrupt();
                        if (++delta == 0) {
                            break;
                        }
                    }
                }
            } else if (delta != 0) {
                // Growing from 4 to 6 adds ids 5 and 6 to the free pool.
                for (int i = 1; i <= delta; i++) {
                    freeWorkerIds.add(i + this.maximumPoolSize);
                }
            }
            this.maximumPoolSize = maximumPoolSize;
        } finally {
            mainLock.unlock();
        }


        // Runs after mainLock is released, since addWorker takes mainLock itself. Each call stops
        // early once currentPoolSize reaches the new maximum.
        for (int i = 0; i < delta; i++) {
            addWorker(false);
        }
    }

    public void setKeepAliveTime(long time, TimeUnit unit) {
        if (isShutDown) {
            return;
        }
        // Stored in milliseconds, while workers read it with the unit field.
        keepAliveTime = unit.toMillis(time);
    }

    public void setTaskEngineMap(HashMap<String, TaskEngine> taskEngineMap) {
        this.taskEngineMap = taskEngineMap;
    }


    public boolean shutdown() {
        if (isShutDown) {
            return false;
        }
        // From here on add() drops new events and the setters become no-ops.
        isShutDown = true;
        try {

            long count = 0;

            long maxCount = 400;
            // First phase: up to 400 ticks of 100 ms (about 40 s) waiting for queued events to be
            // taken, logging the queue size every 100 ticks.
            while (count++ < maxCount && !workQueue.isEmpty()) {
                if (count % 100 == 0) {
                    logger.info("VS --> WMSThreadPoolManager - " + tmName + " blocking queue size = " + workQueue.size());
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    logger.fine("VS_ERR --> InterruptedException while ShuttingDown " + tmName);
                }
            }

            // Reports this pool's progress to TaskExecutorService before the workers are stopped.
            TaskExecutorService.updateShutdownStatus(tmName, 25);
            mainLock.lock();

            state = "Shutting down";
            // Each worker is flagged to stop and interrupted, so any blocked take() or poll()
            // returns and the worker leaves its loop after the current event.
            for (Worker worker : coreWorkers) {
                worker.shutdown();
                worker.interrupt();
            }
            for (Worker worker : nonCoreWorkers) {
                worker.shutdown();
                worker.interrupt();
            }

            // Unused time from the first phase moves to the second. If the queue was empty at
            // once, count is 1 and the budget becomes 800+399 ticks. If it never emptied, count is
            // 401 and the budget becomes 799.
            maxCount -= count;

            count = 0;
            maxCount = 800 + maxCount;

            while (count++ < maxCount) {

                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    logger.fine("VS_ERR --> InterruptedException while ShuttingDown " + tmName);
                }
                // activePoolSize must read zero twice, 100 ms apart, so a brief gap between a
                // worker's decrement and its next task does not end the wait. Workers decrement
                // activePoolSize before they need mainLock, so holding the lock here does not
                // block the count.
                if (activePoolSize.get() == 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        logger.fine("VS_ERR --> InterruptedException while ShuttingDown " + tmName);
                    }
                    if (activePoolSize.get() == 0) {
                        break;
                    }
                }
                if (count % 100 == 0) {
                    logger.info("VS --> WMSThreadPoolManager - " + tmName + " pending threads = " + activePoolSize.get());
                }
            }
            // Set even when the time budget ran out with tasks still active; the return is true
            // either way.
            state = "Terminated";
            return true;
        } finally {
            mainLock.unlock();
        }
    }

    /**
     * Same sequence as shutdown(), but with no time limits: it waits for the queue to empty and
     * then for activePoolSize to stay at zero, however long that takes.
     */
    public boolean drain() {
        if (isShutDown) {
            return false;
        }
        isShutDown = true;
        state = "Draining";

        while (!workQueue.isEmpty()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                logger.fine("VS_ERR --> InterruptedException while ShuttingDown " + tmName);
            }
        }

        try {
            mainLock.lock();

            for (Worker worker : coreWorkers) {
                worker.shutdown();
                worker.interrupt();
            }
            for (Worker worker : nonCoreWorkers) {
                worker.shutdown();
                worker.interrupt();
            }
            while (true) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    logger.fine("VS_ERR --> InterruptedException while ShuttingDown " + tmName);
                }
                if (activePoolSize.get() == 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        logger.fine("VS_ERR --> InterruptedException while ShuttingDown " + tmName);
                    }
                    if (activePoolSize.get() == 0) {
                        break;
                    }
                }
            }
            state = "Terminated";
            return true;
        } finally {
            mainLock.unlock();
        }

    }


    /**
     * Synchronized, so concurrent callers from add() and setMaximumPoolSize cannot both pass the
     * size check for the last slot.
     */
    private synchronized boolean addWorker(boolean isCore) {
        // Core workers are limited by corePoolSize and non-core by maximumPoolSize; both are
        // measured against the total thread count.
        if (currentPoolSize.get() >= (isCore ? corePoolSize : maximumPoolSize)) {
            return false;
        }
        if (!isCore && freeWorkerIds.isEmpty()) {
            return false;
        }
        int count = 0;
        try {
            mainLock.lock();
            // currentPoolSize is counted for both kinds. A core worker is numbered by the new
            // total, for example the third thread gets index 3, while a non-core worker takes the
            // smallest free id.
            count = currentPoolSize.incrementAndGet();
            if (!isCore) {
                count = freeWorkerIds.iterator().next();
            }
            Worker worker = new Worker(isCore, keepAliveTime, workQueue, taskEngineMap, "TES/" + tesVersion + "-" + tmName + "-" + count, count);
            worker.start();
            if (isCore) {
                coreWorkers.add(worker);
            } else {
                nonCoreWorkers.add(worker);
            }
            // Takes the chosen id out of the free pool. For a core worker, whose index is normally
            // at or below corePoolSize, nothing is removed.
            freeWorkerIds.remove(count);
        } finally {
            mainLock.unlock();
        }
        if (currentPoolSize.get() > largestPoolSize) {
            largestPoolSize = count;
        }
        return true;
    }


    /**
     * One pool thread. Its role flag decides between take() and a timed poll(), and it can be
     * changed by setCorePoolSize while the thread runs.
     */
    class Worker extends Thread {
        private int threadIndex;
        private boolean isCore;
        private BlockingQueue<WmsEvent> workQueue;
        private boolean isThreadAlive = true;

        private String opr = "";
        HashMap<String, TaskEngine> taskEngineMap;


        public Worker(boolean isCore, long keepAliveTime, BlockingQueue<WmsEvent> workQueue, HashMap<String, TaskEngine> taskEngineMap, String threadName, int index) {
            this.isCore = isCore;
            this.workQueue = workQueue;
            setName(threadName);
            threadIndex = index;
            this.taskEngineMap = taskEngineMap;
        }

        public void run() {
            while (isThreadAlive) {
                try {

                    WmsEvent event = null;

                    // Core workers wait indefinitely. Non-core workers give up after
                    // keepAliveTime, which leads to retirement in the null branch below.
                    if (isCore) {
                        try {
                            event = workQueue.take();
                        } catch (InterruptedException ex) {
                            logger.fine("VS_ERR --> Exception while getting element from blocking Queue ");
                        }
                    } else {
                        try {
                            event = workQueue.poll(keepAliveTime, unit);
                        } catch (InterruptedException ex) {
                            logger.fine("VS_ERR --> Exception while getting element from blocking Queue ");

                        }
                    }

                    // Wakes one producer blocked in add(), since the queue just shrank by one.
                    if (event != null) {
                        try {
                            blockingQueueLock.lock();
                            blockingQueueFull.signal();
                        } finally {
                            blockingQueueLock.unlock();
                        }


                        if (activePoolSize.incrementAndGet() > largestActivePoolSize) {
                            largestActivePoolSize = activePoolSize.get();
                        }

                        if (activePoolSize.get() > maximumActivePoolSize) {
                            maximumActivePoolSize = activePoolSize.get();
                        }

                        opr = event.getOpr();

                        // The engine key is the opr text before the first dot; "chat.send" maps to
                        // "chat", and an opr with no dot is used whole.
                        String engineName = opr.split("\\.")[0];

                        incrementThreadCount(engineName);

                        try {
                            taskEngineMap.get(engineName).process(event);
                        } catch (Error e) {
                            activePoolSize.decrementAndGet();

                            StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TE_HANDLE_ERR.getErrorCode(), 1L);
                            logger.log(Level.SEVERE, "VS_ERR --> TE_HANDLE_ERR Error while processing in WMSThreadPoolManager in " + tmName + " for event opr " + event.getOpr(), e);
                            try {
                                mainLock.lock();
                                if (isCore) {
                                    coreWorkers.remove(this);
                                } else {
                                    nonCoreWorkers.remove(this);
                                    // Only ids within the current core-to-max range go back to the
                                    // pool, so ids above a lowered maximum are not reissued.
                                    if ((threadIndex <= maximumPoolSize) && (threadIndex >= corePoolSize)) {
                                        freeWorkerIds.add(threadIndex);
                                    }
                                }
                            } finally {
                                mainLock.unlock();
                            }

                            // Marks the whole pool terminated when no workers remain in either set
                            // while currentPoolSize still equals maximumPoolSize.
                            if (coreWorkers.isEmpty() && nonCoreWorkers.isEmpty() && currentPoolSize.get() == maximumPoolSize) {
                                state = "Terminated due to Error";
                                isShutDown = true;

                            }

                            decrementThreadCount(engineName);
                            currentPoolSize.decrementAndGet();
                            throw e;
                        }

                        decrementThreadCount(engineName);

                        activePoolSize.decrementAndGet();
                    } else {
                        // no event received: a non-core worker retires and releases its id
                        try {
                            mainLock.lock();
                            if (!isCore) {
                                isThreadAlive = false;
                                nonCoreWorkers.remove(this);
                                // The retiring worker returns its id only when it lies within the
                                // current range, as in the Error path.
                                if ((threadIndex <= maximumPoolSize) && (threadIndex >= corePoolSize)) {
                                    freeWorkerIds.add(threadIndex);
                                }
                            }

                        } finally {
                            mainLock.unlock();
                        }
                    }


                } catch (Exception e) {
                    logger.log(Level.SEVERE, "VS_ERR --> Exception in worker threads in WMSThreadPoolManager", e);
                }
            }

            try {
                // Normal exit after shutdown() or retirement removes the worker from its set and
                // lowers the pool count.
                mainLock.lock();
                if (isCore) {
                    coreWorkers.remove(this);
                } else {
                    nonCoreWorkers.remove(this);
                }
                currentPoolSize.decrementAndGet();
            } finally {
                mainLock.unlock();
            }
        }


        private void incrementThreadCount(String moduleIdentity) {
            try {
                // The first event for an engine creates both its current count and its peak at 1.
                // Later events raise the peak whenever the new count exceeds it.
                if (currentThreadAllocationMap.containsKey(moduleIdentity)) {
                    long threadCount = currentThreadAllocationMap.get(moduleIdentity).incrementAndGet();

                    if (maxThreadAllocationMap.containsKey(moduleIdentity)) {
                        if (threadCount > maxThreadAllocationMap.get(moduleIdentity)) {
                            maxThreadAllocationMap.put(moduleIdentity, threadCount);
                        }
                    } else {
                        maxThreadAllocationMap.put(moduleIdentity, threadCount);
                    }

                } else {
                    currentThreadAllocationMap.put(moduleIdentity, new AtomicLong(1));
                    maxThreadAllocationMap.put(moduleIdentity, 1l);
                }
            } catch (Exception e) {
                logger.log(Level.FINE, "VS_ERR --> Exception while incrementing thread count in queueThreadCountMap", e);
            }

        }

        private void decrementThreadCount(String moduleIdentity) {

            try {
                // Never goes below zero. A missing key raises NullPointerException, which is
                // logged at FINE.
                if (currentThreadAllocationMap.get(moduleIdentity).get() > 0) {
                    currentThreadAllocationMap.get(moduleIdentity).decrementAndGet();
                }
            } catch (Exception e) {
                logger.log(Level.FINE, "VS_ERR --> Exception while decrementing thread count in queueThreadCountMap", e);
            }
        }

        /**
         * Takes effect after the current take or poll returns, so callers pair it with
         * interrupt().
         */
        void shutdown() {
            isThreadAlive = false;
        }

        void setasCore() {
            isCore = true;
        }

        void removeAsCore() {
            isCore = false;
        }
    }

}
