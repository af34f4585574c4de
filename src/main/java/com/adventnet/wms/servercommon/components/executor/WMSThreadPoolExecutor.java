package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.servercommon.components.queue.BufferedQueue;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * @see ThreadPoolExecutor
 */
public class WMSThreadPoolExecutor {

    private Logger logger = Logger.getLogger(WMSThreadPoolExecutor.class.getName());

    /**
     * The name of the WMSThreadPool
     */
    private final String name;

    /**
     * Boolean field to denote whether queue used by the pool is a BufferedQueue or BlockingQueue
     */
    private final Boolean isBlockingQueue;

    /**
     * Queue to which the work to be done is added
     **/
    private final BufferedQueue workQueue;

    /**
     * Queue to which the work to be done is added
     **/
    private final BlockingQueue workBlockingQueue;

    /**
     * Lock held on updates to pool state
     */
    private final ReentrantLock mainLock = new ReentrantLock();

    /**
     * Set of permanent worker threads.
     */
    private final HashSet<Worker> coreWorkers = new LinkedHashSet<Worker>();

    /**
     * Set of non-permanent worker threads.
     */
    private final HashSet<Worker> nonCoreWorkers = new LinkedHashSet<Worker>();

    /**
     * Ids that are free to be given to new non-core worker threads.
     */
    private final SortedSet<Integer> freeWorkerIds = new TreeSet<Integer>();

    /**
     * Tracks the largest number of threads that have simultaneously existed in the pool.
     */
    private int largestPoolSize = 0;

    /**
     * Tracks the largest number of simultaneously active threads.
     */
    private int largestActivePoolSize = 0;

    /**
     * Tracks the current number of threads in the pool.
     */
    private AtomicInteger currentPoolSize = new AtomicInteger();

    /**
     * Tracks the active threads.
     */
    private AtomicInteger activePoolSize = new AtomicInteger();

    /**
     * Tracks the number of completed tasks in the pool.
     */
    private AtomicLong completedTaskCount = new AtomicLong();

    /**
     * Keep-alive time in milliseconds for non-permanent threads.
     */
    private volatile long keepAliveTime;

    /**
     * Whether the pool is marked as shut down.
     */
    private boolean isShutDown = false;

    /**
     * The core number of threads
     */
    private volatile int corePoolSize;

    /**
     * Maximum number of threads
     */
    private volatile int maximumPoolSize;

    /**
     * Task that handles the queued events
     */
    private WmsTask wmstask;

    /**
     * State of the thread pool
     */
    private String state = "Running";


    /**
     * Suspend resume of threads.
     */
    private boolean isPaused = false;


    /**
     * Lock held on updates to pause state
     */
    private ReentrantLock pauseLock = new ReentrantLock();

    /**
     * Paused workers wait on this condition, and play signals it.
     */
    private Condition pauseCondition = pauseLock.newCondition();

    /**
     * Creates a new WMSThreadPoolExecutor with the given initial parameters
     *
     * @param name             String
     * @param corePoolSize     int
     * @param maximumPoolSize  int
     * @param keepAliveTime    long
     * @param unit             TimeUnit
     * @param workQueue        BufferedQueue
     * @param wmstask          WmsTask
     * @exception IllegalArgumentException if corePoolSize &lt; 0, or maximumPoolSize &lt;= 0, or keepAliveTime &lt; 0
     * @exception NullPointerException     if {@code workQueue} or {@code wmstask} are null
     */
    public WMSThreadPoolExecutor(String name, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BufferedQueue workQueue, WmsTask wmstask) {
        if (corePoolSize < 0 || maximumPoolSize <= 0 || maximumPoolSize < corePoolSize || keepAliveTime < 0) {
            throw new IllegalArgumentException();
        }

        if (workQueue == null || wmstask == null) {
            throw new NullPointerException();
        }
        // Exactly one of the two queues is set, and isBlockingQueue selects it everywhere.
        // getQueue returns null for a BlockingQueue pool.
        this.workBlockingQueue = null;
        this.name = name;
        this.corePoolSize = corePoolSize;
        this.maximumPoolSize = maximumPoolSize;
        this.workQueue = workQueue;
        this.isBlockingQueue = false;
        // The keep-alive is stored in milliseconds, and toMillis truncates. For example, 500
        // microseconds becomes 0, so non-core polls time out at once.
        this.keepAliveTime = unit.toMillis(keepAliveTime);
        this.wmstask = wmstask;
        // A duplicate name is only logged, and the executor is still built and usable.
        if(!WMSThreadPoolExecutorInventory.register(name, this)){
            logger.info("VS --> "+" Executor Name is duplicated name - "+ name);
        }
    }

    /**
     * Creates a new WMSThreadPoolExecutor with the given initial parameters
     *
     * @param name              String
     * @param corePoolSize      int
     * @param maximumPoolSize   int
     * @param keepAliveTime     long
     * @param unit              TimeUnit
     * @param workBlockingQueue BlockingQueue
     * @param wmstask           WmsTask
     * @exception IllegalArgumentException if corePoolSize &lt; 0, or maximumPoolSize &lt;= 0, or keepAliveTime &lt; 0
     * @exception NullPointerException     if {@code workBlockingQueue} is null
     */
    public WMSThreadPoolExecutor(String name, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue workBlockingQueue, WmsTask wmstask) {
        if (corePoolSize < 0 || maximumPoolSize <= 0 || maximumPoolSize < corePoolSize || keepAliveTime < 0) {
            throw new IllegalArgumentException();
        }

        if (workBlockingQueue == null || workBlockingQueue == null) {
            throw new NullPointerException();
        }
        this.workQueue = null;
        this.name = name;
        this.isBlockingQueue = true;
        this.corePoolSize = corePoolSize;
        this.maximumPoolSize = maximumPoolSize;
        this.workBlockingQueue = workBlockingQueue;
        this.keepAliveTime = unit.toMillis(keepAliveTime);
        this.wmstask = wmstask;
        if(!WMSThreadPoolExecutorInventory.register(name, this)){
            logger.info("VS --> "+" Executor Name is duplicated name - "+ name);
        }
    }

    /**
     * ThreadPool Started
     */
    public void start() {
        freeWorkerIds.clear();
        // Non-core worker ids run from corePoolSize+1 to maximumPoolSize. For example, core 2 and
        // max 5 give {3, 4, 5}. The set is cleared first so a repeated start does not keep old
        // ids. Without start the set stays empty and addWorker refuses non-core workers.
        for (int i = corePoolSize + 1; i <= maximumPoolSize; i++) {
            freeWorkerIds.add(i);
        }
        // Only a BufferedQueue pool prestarts threads for events queued before start, one per
        // event up to the limits. For example, core 2, max 5 and 4 queued events give 2 core and 2
        // non-core workers. A BlockingQueue pool gets its threads from execute or
        // prestartAllCoreThreads.
        if(!isBlockingQueue && !workQueue.isEmpty()){
            int queueSize = workQueue.size();
            if(queueSize < corePoolSize){
                for (int i = 0; i < queueSize; i++) {
                    addWorker(true);
                }
            } else if(queueSize < maximumPoolSize){
                for (int i = 0; i < corePoolSize; i++) {
                    addWorker(true);
                }
                for (int i = corePoolSize; i < queueSize; i++) {
                    addWorker(false);
                }
            } else {
                for (int i = 0; i < corePoolSize; i++) {
                    addWorker(true);
                }
                for (int i = corePoolSize; i < maximumPoolSize; i++) {
                    addWorker(false);
                }
            }
        }
        isShutDown =false;
        logger.info("NSTPE--> Pool="+name+" started sucessfully. CurrentPoolSize="+currentPoolSize.get()+" CorePoolSize="+corePoolSize+" MaxPoolSize="+maximumPoolSize);
    }

    /**
     * ThreadPoolExecutor actual execute method
     *
     * @param event the event to queue for processing
     */
    public void execute(final Object event) {
        // Workers read a null from the queue as "no work", so a null event cannot be queued.
        if (event == null)
            throw new NullPointerException();
        // The event is queued even when the pool is shut down. Only worker creation is skipped, so
        // such events wait in the queue until start runs again.
        if (isBlockingQueue) {
            workBlockingQueue.add(event);
        } else {
            workQueue.add(event);
        }
        StatsDB.addData("tpeinstats" , DC.getServertype(), DC.getCluster(), name, 1);
        if (isShutDown) {
            return;
        }
        if (isBlockingQueue) {
            if (currentPoolSize.get() < corePoolSize) {
              addWorker(true);
            } else if (workBlockingQueue.size() > maximumPoolSize && currentPoolSize.get() < maximumPoolSize) {
              addWorker(false);
            }
        } else {
            if (currentPoolSize.get() < corePoolSize) {
              addWorker(true);
            } else if ((workQueue.size() > maximumPoolSize || currentPoolSize.get() == 0) && currentPoolSize.get() < maximumPoolSize ) {
              addWorker(false);
            }
        }
    }

    /**
     * Returns the approximate number of threads that are
     * actively executing tasks.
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
     * Returns the approximate total number of tasks that have
     * completed execution.
     *
     * @return the number of tasks
     */
    public long getCompletedTaskCount() {
        return completedTaskCount.get();
    }

    /**
     * Returns the core number of threads.
     *
     * @return the core number of threads
     */
    public int getCorePoolSize() {
        return corePoolSize;
    }

    /**
     * Returns the thread keep-alive time, which is the amount of time
     * which threads in excess of the core pool size may remain
     * idle before being terminated.
     *
     * @param unit the desired time unit of the result
     * @return the time limit
     */
    public long getKeepAliveTime(TimeUnit unit) {
        return unit.convert(keepAliveTime, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns the largest number of threads that have ever
     * simultaneously been in the pool.
     *
     * @return the number of threads
     */
    public int getLargestPoolSize() {
        return largestPoolSize;
    }

    /**
     * Return the largest number of active threads.
     */
    public int getLargestActivePoolSize() {
        return largestActivePoolSize;
    }

    /**
     * Reset largest pool size emphasizing that the value
     * is not of all time but from the reset.
     */
    protected void resetLargestPoolSize() {
        // The peak restarts from the present count rather than from zero.
        this.largestPoolSize = currentPoolSize.get();
    }

    /**
     * Reset largest active pool size emphasizing that the value
     * is not of all time but from the reset.
     */
    protected void resetLargestActivePoolSize() {
        // The peak restarts from the present count rather than from zero.
        this.largestActivePoolSize = activePoolSize.get();
    }

    /**
     * Returns the maximum allowed number of threads.
     *
     * @return the maximum allowed number of threads
     */
    public int getMaximumPoolSize() {
        return maximumPoolSize;
    }

    /**
     * Returns the task queue used by this executor. Access to the
     * task queue is intended primarily for debugging and monitoring.
     *
     * @return the task queue
     */
    public BufferedQueue getQueue() {
        return workQueue;
    }

    /**
     * Returns the task queue used by this executor. Access to the
     * task queue is intended primarily for debugging and monitoring.
     *
     * @return the task queue
     */
    public BlockingQueue getBlockingQueue() {
        return this.workBlockingQueue;
    }

    /**
     * Starts all core threads, causing them to idly wait for work.
     *
     * @return the number of threads started
     */
    public int prestartAllCoreThreads() {
        int n = 0;
        // This keeps adding core workers until the count reaches corePoolSize. It returns 0 if
        // that many threads already exist.
        while (addWorker(true))
            ++n;
        return n;
    }

    /**
     * Returns a string identifying this pool, as well as its state,
     * including indications of run state and estimated worker and
     * task counts.
     *
     * @return a string identifying this pool, as well as its state
     */
    @Override
    public String toString() {
        if (isBlockingQueue) {
            return super.toString() +
                   "[" + state +
                   ", pool size = " + currentPoolSize.get() +
                   ", active threads = " + activePoolSize.get() +
                   ", queued tasks = " + workBlockingQueue.size() +
                   ", completed tasks = " + completedTaskCount.get() +
                   "]";
        } else {
            return super.toString() +
                   "[" + state +
                   ", pool size = " + currentPoolSize.get() +
                   ", active threads = " + activePoolSize.get() +
                   ", queued tasks = " + workQueue.size() +
                   ", completed tasks = " + completedTaskCount.get() +
                   "]";
        }
    }

    /**
     * Sets the core and maximum pool sizes. This overrides any
     * defaults specified in the constructor.
     *
     * @param corePoolSize    the new core size
     * @param maximumPoolSize the new maximum
     * @see #getCorePoolSize
     * @see #getMaximumPoolSize
     */
    public synchronized void setPoolSize(int corePoolSize, int maximumPoolSize) {
        if (corePoolSize < 0 || maximumPoolSize <= 0 || maximumPoolSize < corePoolSize || keepAliveTime < 0) {
            throw new IllegalArgumentException();
        }
        // The order keeps each setter's own check valid. setCorePoolSize rejects a core above the
        // current maximum, and setMaximumPoolSize rejects a maximum below the current core. For
        // example, core 4 and max 8 moving to (2, 3) lowers the core first, while moving to (10,
        // 20) raises the maximum first.
        if (maximumPoolSize < this.corePoolSize) {
            setCorePoolSize(corePoolSize);
            setMaximumPoolSize(maximumPoolSize);
        } else {
            setMaximumPoolSize(maximumPoolSize);
            setCorePoolSize(corePoolSize);
        }
    }


    /**
     * Dynamically sets the core number of threads. This overrides
     * any value set in the constructor.
     *
     * @param rightSize the new core size
     * @throws IllegalArgumentException if <tt>rightSize</tt> less than zero
     *                                  or greater than maximum pool size
     * @see #getCorePoolSize
     */
    public synchronized void setCorePoolSize(int rightSize) {
        if (isShutDown) {
            return;
        }
        try {
            mainLock.lock();
            if (rightSize > maximumPoolSize || rightSize < 0) {
                throw new IllegalArgumentException();
            }
            int delta = rightSize - this.corePoolSize;
            this.corePoolSize = rightSize;
            if (delta > 0) {
                // Promote existing non-core workers to core workers
                if (currentPoolSize.get() > rightSize) {
                    for (Iterator<Worker> i = nonCoreWorkers.iterator(); i.hasNext();) {
                        Worker worker = i.next();
                        worker.setasCore();
                        coreWorkers.add(worker);
                        i.remove();
                        if (--delta == 0)
                            break;
                    }
                }
            } else if (delta < 0) {
                // Demote core workers to non-core so they can time out
                for (Iterator<Worker> i = coreWorkers.iterator(); i.hasNext(); ) {
                    Worker worker = i.next();
                    worker.removeAsCore();
                    // The interrupt wakes a worker blocked in take(). The outer catch swallows the
                    // exception, and on the next pass the worker, now non-core, uses the timed
                    // poll and can expire.
                    worker.interrupt();
                    i.remove();
                    nonCoreWorkers.add(worker);
                    if (++delta == 0)
                        break;
                }
            }
        } finally {
            mainLock.unlock();
        }
    }

    /**
     * Sets the maximum allowed number of threads. This overrides any
     * value set in the constructor. If the new value is smaller than
     * the current value, excess non-core threads are shut down
     * and interrupted.
     *
     * @param rightSize the new maximum
     * @throws IllegalArgumentException if rightSize &lt;= 0 or less than the core pool size
     * @see #getMaximumPoolSize
     */
    public synchronized void setMaximumPoolSize(int rightSize) {
        if (isShutDown) {
            return;
        }
        int delta = 0;
        try {
            mainLock.lock();
            if (corePoolSize > rightSize || rightSize < 1) {
                throw new IllegalArgumentException();
            }
            delta = rightSize - this.maximumPoolSize;
            // Shrinking stops at most one non-core worker per slot removed, and only when more
            // threads exist than the new maximum. Core workers are never stopped here.
            if (delta < 0) {
                if (currentPoolSize.get() > rightSize) {
                    for (Worker worker : nonCoreWorkers) {
                        worker.shutdown();
                        worker.interrupt();
                        if (++delta == 0) {
                            break;
                        }
                    }
                }
            } else if (delta != 0) {
                // Growing adds the new ids before the field changes, since the ids are counted
                // from the old maximum. For example, max 5 to 8 adds 6, 7 and 8.
                for (int i = 1; i <= delta; i++) {
                    freeWorkerIds.add(i + maximumPoolSize);
                }
            }
            this.maximumPoolSize = rightSize;
        } finally {
            mainLock.unlock();
        }
        // These workers start after mainLock is released. delta is zero or negative when
        // shrinking, so the loop does not run then.
        for (int i = 0; i < delta; i++) {
            addWorker(false);
        }
    }

    /**
     * Sets the thread keep-alive time, which is the amount of time
     * which threads in excess of the core pool size may remain
     * idle before being terminated.
     *
     * @param time the time
     * @param unit the unit of the time argument
     */
    public void setKeepAliveTime(long time, TimeUnit unit) {
        if (isShutDown) {
            return;
        }
        this.keepAliveTime = unit.toMillis(time);
    }

    /**
     * Stop the execution, Interrupts the worker threads.
     */
    public boolean shutdown() {
        if (isShutDown) {
            return false;
        }
        try {
            mainLock.lock();
            isShutDown = true;
            state = "Shutting down";
            for (Worker worker : coreWorkers) {
                worker.shutdown();
                worker.interrupt();
            }
            for (Worker worker : nonCoreWorkers) {
                worker.shutdown();
                worker.interrupt();
            }
            // The pool counts as terminated only after two zero readings of the active count taken
            // 100 ms apart. There is no time limit, and interrupts of the calling thread are
            // logged and ignored. mainLock stays held throughout, so exiting workers block in
            // their cleanup until this returns.
            while (true) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    logger.fine("VS_ERR --> InterruptedException while ShuttingDown " + name);
                }
                //Double check if there are no active threads
                if (activePoolSize.get() == 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        logger.fine("VS_ERR --> InterruptedException while ShuttingDown " + name);
                    }
                    if (activePoolSize.get() == 0) {
                        state = "Terminated";
                        return true;
                    }
                }
            }
        } finally {
            mainLock.unlock();
        }
    }

    /**
     * Stop the execution after processing all the events.
     */
    public boolean drain() {
        if (isShutDown) {
            return false;
        }
        state = "Draining";
        if (isBlockingQueue) {
            // The queue is polled every 100 ms without any lock while execute can still add
            // events. Once it is empty, the pool stops exactly as shutdown does.
            while (!workBlockingQueue.isEmpty()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    logger.fine("VS_ERR --> InterruptedException while ShuttingDown " + name);
                }
            }
        } else {
            while (!workQueue.isEmpty()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    logger.fine("VS_ERR --> InterruptedException while ShuttingDown " + name);
                }
            }
        }
        try {
            mainLock.lock();
            isShutDown = true;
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
                } catch (InterruptedException e) {
                    logger.fine("VS_ERR --> InterruptedException while ShuttingDown " + name);
                }
                //Double check if there are no active threads
                if (activePoolSize.get() == 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        logger.fine("VS_ERR --> InterruptedException while ShuttingDown " + name);
                    }
                    if (activePoolSize.get() == 0) {
                        state = "Terminated";
                        return true;
                    }
                }
            }
        } finally {
            mainLock.unlock();
        }
    }

    /**
     * Pause the execution asynchronously, Threads are suspended in the next processing cycle.
     */
    public void pauseAsync() {
        state = "Paused";
        isPaused = true;
    }

    /**
     * Pause the execution synchronously, wait for all the currently processing threads to finish and then return.
     */
    public void pauseSync() {
        state = "Paused";
        isPaused = true;
        // This waits, checking every 500 ms, until no worker is inside a handler. Events already
        // dequeued by paused workers stay pending.
        while (activePoolSize.get() != 0) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                logger.fine("VS --> InterruptedException");
            }
        }
    }

    /**
     * Resumes all suspended threads.
     */
    public void play() {
        if (isPaused) {
            state = "Running";
            try {
                // The flag is cleared before signalling so that workers reaching the check
                // afterwards do not wait.
                isPaused = false;
                pauseLock.lock();
                pauseCondition.signalAll();
            } finally {
                pauseLock.unlock();
            }
        }
    }

    /**
     * Start worker threads based on the parameter.
     *
     * @param isCore whether the new worker is a core worker
     * @return true if a worker was started
     */
    private synchronized boolean addWorker(final boolean isCore) {
        // Core workers are capped at corePoolSize and non-core workers at maximumPoolSize, both
        // compared with the total thread count.
        if (currentPoolSize.get() >= (isCore ? corePoolSize : maximumPoolSize)) {
            return false;
        }
        // A non-core worker needs a free id, so the number of non-core threads is bounded by the
        // ids handed out in start() and setMaximumPoolSize.
        if (!isCore && freeWorkerIds.isEmpty()) {
            return false;
        }
        int count = 0;
        try {
            mainLock.lock();
            count = currentPoolSize.incrementAndGet();
            if (!isCore) {
                // The TreeSet iterator yields the smallest free id, so non-core threads are named
                // with the lowest available index, for example name_3. Core threads are named by
                // the new pool count.
                count = freeWorkerIds.iterator().next();
            }
            Worker worker = null;
            if (isBlockingQueue) {
                worker = new Worker(isCore, keepAliveTime, workBlockingQueue, wmstask, name + "_" + count, count);
            } else {
                worker = new Worker(isCore, keepAliveTime, workQueue, wmstask, name + "_" + count, count);
            }
            // The worker is started while mainLock is still held. A worker that exits at once must
            // take mainLock to remove itself, so it cannot do so before it has been added to its
            // set below.
            worker.start();
            if (isCore) {
                coreWorkers.add(worker);
            } else {
                nonCoreWorkers.add(worker);
            }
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
     * This is an inner thread, so it shares the pool's pause state, counters, worker sets and
     * keep-alive.
     */
    class Worker extends Thread {
        private int threadIndex;

        private boolean isCore;

        private WmsTask handler;

        private BufferedQueue workQueue;

        private BlockingQueue workBlockingQueue;

        private boolean isBlockingQueue;

        private boolean isThreadAlive = true;

        public Worker(boolean isCore, long keepAliveTime, BufferedQueue workQueue, WmsTask handler, String threadName, int index) {
            this.isCore = isCore;
            this.workQueue = workQueue;
            this.handler = handler;
            this.setName(threadName);
            this.threadIndex = index;
            this.isBlockingQueue = false;
        }

        public Worker(boolean isCore, long keepAliveTime, BlockingQueue workBlockingQueue, WmsTask handler, String threadName, int index) {
            this.isCore = isCore;
            this.workBlockingQueue = workBlockingQueue;
            this.handler = handler;
            this.setName(threadName);
            this.threadIndex = index;
            this.isBlockingQueue = true;
        }

        @Override
        public void run() {
            while (isThreadAlive) {
                try {
                    Object event = null;
                    if (isBlockingQueue) {
                        if (isCore) {
                            event = workBlockingQueue.take();
                        } else {
                            // keepAliveTime is the outer field, read on each pass, so
                            // setKeepAliveTime applies from the next poll. isCore is also re-read,
                            // so promotion and demotion take effect on the next poll.
                            event = workBlockingQueue.poll(keepAliveTime, TimeUnit.MILLISECONDS);
                        }
                    } else {
                        if (isCore) {
                            event = workQueue.poll();
                        } else {
                            event = workQueue.poll(keepAliveTime);
                        }
                    }
                    // The pause check comes after the dequeue, so a worker paused here keeps the
                    // event it took and handles it after play.
                    if (isPaused) {
                        try {
                            pauseLock.lock();
                            // The flag is read again under pauseLock because play signals under
                            // the same lock, so a wakeup cannot fall between this check and await.
                            // An interrupt while waiting is logged, and the worker goes on with
                            // the event it already holds.
                            if (isPaused) {
                                pauseCondition.await();
                            }
                        } catch (InterruptedException e) {
                            logger.fine("VS --> InterruptedException");
                        } finally {
                            pauseLock.unlock();
                        }
                    }
                    if (event != null) {
                        if (activePoolSize.incrementAndGet() > largestActivePoolSize) {
                            largestActivePoolSize = activePoolSize.get();
                        }
                        try {
                            final long srtTime = System.currentTimeMillis();
                            handler.handle(event);
                            completedTaskCount.incrementAndGet();
                            StatsDB.addData("tpeoutstats" , DC.getServertype(), DC.getCluster(), name, 1, System.currentTimeMillis()-srtTime);

                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "VS_ERR --> Exception while processing in WMSThreadPoolExecutor in " + name, e);
                        } catch (Error e) {
                            activePoolSize.decrementAndGet();
                            StringBuffer buffer = new StringBuffer();
                            buffer.append("VS_ERR --> Error while processing in WMSThreadPoolManager in ").append(name).append(" thred id - ").append(threadIndex);
                            logger.log(Level.SEVERE, buffer.toString(), e);
                            try {
                                mainLock.lock();
                                if (isCore) {
                                    coreWorkers.remove(this);
                                } else {
                                    nonCoreWorkers.remove(this);
                                    if ((threadIndex <= maximumPoolSize) && (threadIndex >= corePoolSize)) {
                                        freeWorkerIds.add(threadIndex);
                                    }
                                }
                                currentPoolSize.decrementAndGet();
                            } finally {
                                mainLock.unlock();
                            }
                            if (coreWorkers.isEmpty() && nonCoreWorkers.isEmpty() && currentPoolSize.get() == maximumPoolSize) {
                                state = "Terminated due to Error";
                                isShutDown = true;
                            }
                            throw e;
                        }
                        activePoolSize.decrementAndGet();
                    } else {
                        try {
                            mainLock.lock();
                            // A null event means nothing arrived in time. A non-core worker then
                            // ends and returns its id, but only when the id lies within
                            // [corePoolSize, maximumPoolSize]. A core worker just polls again.
                            if (!isCore) {
                                isThreadAlive = false;
                                nonCoreWorkers.remove(this);
                                if ((threadIndex <= maximumPoolSize) && (threadIndex >= corePoolSize)) {
                                    freeWorkerIds.add(threadIndex);
                                }
                            }
                        } finally {
                            mainLock.unlock();
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "VS_ERR --> Exception in worker threads", e);
                }
            }
            // This is the exit path for shutdown and for a non-core timeout. A non-core worker
            // that timed out was already removed at the timeout branch, and removing it again from
            // the set has no effect. The id is not returned here after a shutdown.
            try {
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

        void shutdown() {
            this.isThreadAlive = false;
        }

        void setasCore() {
            this.isCore = true;
        }

        void removeAsCore() {
            this.isCore = false;
        }
    }
}
