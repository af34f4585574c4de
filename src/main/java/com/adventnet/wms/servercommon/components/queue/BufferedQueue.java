/*
 * A first-in first-out object queue for producer and consumer threads. New objects go into an
 * in-memory ring buffer, each full buffer is written to a numbered file in a folder, and reads
 * come from a second ring buffer that is refilled from those files in number order before falling
 * back to the in buffer. add() works under inLock and wakes waiting readers through the
 * dataAvailable condition. get(), peek() and the drop methods take outLock first and then inLock,
 * while the inner DiskController hands out read and write file numbers and makes a reader wait
 * while its file is still being written. close() freezes the queue and saves both buffers to disk,
 * and open() unfreezes it and reloads the saved out buffer; an optional AckController holds taken
 * objects per category and sequence id until handleAck() removes them.
 */
package com.adventnet.wms.servercommon.components.queue;

import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.serialization.WMSSerialization;
import com.adventnet.wms.servercommon.serialization.WMSSerializationFactory;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Queue that keeps objects in memory ring buffers and spills full buffers to
 * files on disk.
 */
public class BufferedQueue {

    private static Logger logger = Logger.getLogger(BufferedQueue.class.getName());

    /**
     * Receives every add(); when full it is written to the next numbered file and replaced by a
     * fresh list of qSize, so it only holds the newest objects.
     */
    private CircularList inRingBuffer = null;
    /**
     * Source of reads, replaced by each list loaded from disk, or by the .mem list at construction
     * and open(); readers take from it before looking at files or the in buffer.
     */
    private CircularList outRingBuffer = null;
    /**
     * Counts objects stored by add(), while outcounter counts non-null objects returned by get();
     * both are zeroed only through clearStats() and the next getWmsQStats() call.
     */
    private long incounter = 0L;
    private long outcounter = 0L;
    /**
     * Baselines stored at the end of each getWmsQStats() call, so its in and out values are
     * differences since the previous call.
     */
    private long previncounter = 0L;
    private long prevoutcounter = 0L;
    /**
     * Separate baselines for collectStatsAndReset(), so that method and getWmsQStats() each
     * measure from their own previous call.
     */
    private long bqStatIncounter = 0L;
    private long bqStatOutcounter = 0L;
    /**
     * Set by close() and cleared by open(); while true, add() returns false, get, peek and poll
     * return null, isEmpty() is true and size() is 0.
     */
    private boolean freezeQ = false;
    private boolean isClosed = false;
    /**
     * Capacity of each ring buffer, and also the number of objects each pending file is counted as
     * in size() and drop().
     */
    private int qSize;
    /**
     * Used when a constructor gets a size of 0 or less.
     */
    private final int defaultSize = 500;
    /**
     * Set by clearStats(); the next getWmsQStats() zeroes incounter and outcounter after reporting
     * them, then clears this flag.
     */
    private boolean clearStats = false;
    /**
     * Incremented by Serializer on each successful write or read, including .mem and Ackmap files,
     * and zeroed by every getWmsQStats() call.
     */
    private int createdfiles = 0;
    private int proccesdfiles = 0;
    /**
     * Guards inRingBuffer and its spilling to disk; add() holds only this lock.
     */
    private final ReentrantLock inLock;
    /**
     * Guards outRingBuffer for readers; code needing both locks takes outLock before inLock.
     */
    private final ReentrantLock outLock;
    /**
     * Bound to inLock; add() signals it after each insert and interruptIfEmpty() signals it to
     * release a waiter.
     */
    private final Condition dataAvailable;
    /**
     * Creation time in milliseconds, from which the stats methods report alive time in whole
     * minutes.
     */
    private long st;
    
    private ErrorMonitor em = null;
    private Serializer serializer = null;
    private AckController ackController = null;
    private DiskController diskController = null;
    /**
     * Only the constructor taking ackQueueSize sets this and ackController; close() and
     * swapQueues() check it before touching the ack map.
     */
    private boolean isAckCntlrEnabled = false;
    private String fileName;
    private String folderPath;
    private boolean isAREnabled;
    /**
     * Set by interruptIfEmpty(); it makes the next wait skip and the next get() or peek() return
     * null, and that call clears it.
     */
    private boolean isInterrupted;
    private QueueListener queueListener;
    private String category = "Default";
    private String subcategory = "Default";
    /**
     * Constructor takes the folder, file name and size of the queue.
     *
     * @param folderPath directory holding the queue files.
     * @param fileName File name mandatory.
     * @param qSize size of each in-memory buffer. Use 0 for default size.
     */
    public BufferedQueue(String folderPath, String fileName, int qSize, boolean isAREnabled, String category, String subcategory) {
        // A null category or subcategory keeps the default value.
        if(category != null) {
            this.category = category;
        }

        if(subcategory != null) {
            this.subcategory = subcategory;
        }
        
        inLock = new ReentrantLock();
        outLock = new ReentrantLock();
        dataAvailable = inLock.newCondition();
        // Normalizes the size and writes it back to the parameter too, so the CircularList built
        // below uses the same value; for example 0 or -3 becomes 500.
        this.qSize = qSize = qSize > 0 ? qSize : defaultSize;
        this.serializer = new Serializer();
        this.em = new ErrorMonitor();
        // DiskController must be initialized before loadMemFile(), because initialize() sets the
        // directory and reads the first and next file numbers from names already in the folder; a
        // failure aborts construction with a RuntimeException.
        this.diskController = new DiskController(folderPath, fileName);
        if(!this.diskController.initialize()){
            logger.severe("HB_ERR --> DiskController is not initialized. filePath="+folderPath+", fileName="+fileName);
            throw new RuntimeException("Unable to initialize the DiskController");
        }
        this.inRingBuffer = new CircularList(qSize);
        // A .mem list saved by an earlier close() becomes the out buffer so its objects are read
        // first; loading deletes that file, so it is used once. Without one an empty list of qSize
        // is made.
        this.outRingBuffer = this.diskController.loadMemFile();
        if (this.outRingBuffer == null) {
            this.outRingBuffer = new CircularList(qSize);
        }
        this.isAREnabled = isAREnabled;
        this.isInterrupted = false;
        this.fileName = fileName;
        this.folderPath = folderPath;
        BQInventory.register(this);

        // set start time from live.
        st = System.currentTimeMillis();
    }

    /**
     * Constructor takes the folder, file name and size of the queue.
     *
     * @param folderPath directory holding the queue files.
     * @param fileName File name mandatory.
     * @param qSize size of each in-memory buffer. Use 0 for default size.
     */
    public BufferedQueue(String folderPath, String fileName, int qSize, boolean isAREnabled, QueueListener queueListener) {
        // Same setup as the category constructor, but keeps the default category names and stores
        // a listener that add() and get() notify.
        this.inLock = new ReentrantLock();
        this.outLock = new ReentrantLock();
        this.dataAvailable = inLock.newCondition();
        this.qSize = qSize = qSize > 0 ? qSize : defaultSize;
        this.serializer = new Serializer();
        this.em = new ErrorMonitor();
        this.diskController = new DiskController(folderPath, fileName);
        if(!this.diskController.initialize()){
            logger.severe("HB_ERR --> DiskController is not initialized. filePath="+folderPath+", fileName="+fileName);
            throw new RuntimeException("Unable to initialize the DiskController");
        }
        this.inRingBuffer = new CircularList(qSize);
        this.outRingBuffer = this.diskController.loadMemFile();
        if (this.outRingBuffer == null) {
            this.outRingBuffer = new CircularList(qSize);
        }
        this.isAREnabled = isAREnabled;
        this.isInterrupted = false;
        this.fileName = fileName;
        this.folderPath = folderPath;
        this.queueListener = queueListener;
        BQInventory.register(this);

        // set start time from live.
        st = System.currentTimeMillis();
    }

    /**
     * Same setup as the listener constructor without a listener; folderPath takes the filePath
     * argument.
     */
    @Deprecated
    public BufferedQueue(String filePath, String fileName, int qSize, boolean isAREnabled) {
        this.inLock = new ReentrantLock();
        this.outLock = new ReentrantLock();
        this.dataAvailable = inLock.newCondition();
        this.qSize = qSize = qSize > 0 ? qSize : defaultSize;
        this.serializer = new Serializer();
        this.em = new ErrorMonitor();
        this.diskController = new DiskController(filePath, fileName);
        if(!this.diskController.initialize()){
            logger.severe("HB_ERR --> DiskController is not initialized. filePath="+filePath+", fileName="+fileName);
            throw new RuntimeException("Unable to initialize the DiskController");
        }
        this.inRingBuffer = new CircularList(qSize);
        this.outRingBuffer = this.diskController.loadMemFile();
        if (this.outRingBuffer == null) {
            this.outRingBuffer = new CircularList(qSize);
        }
        this.isAREnabled = isAREnabled;
        this.isInterrupted = false;
        this.fileName = fileName;
        this.folderPath = filePath;
        BQInventory.register(this);
        st = System.currentTimeMillis();
    }

    /**
     * Sets up the queue like the other constructors and adds an AckController holding at most
     * ackQueueSize unacknowledged objects per category.
     */
    @Deprecated
    public BufferedQueue(String folderPath, String fileName, int qSize, int ackQueueSize, boolean isAREnabled) {
        this.inLock = new ReentrantLock();
        this.outLock = new ReentrantLock();
        this.dataAvailable = inLock.newCondition();
        this.qSize = qSize = qSize > 0 ? qSize : defaultSize;
        this.serializer = new Serializer();
        this.em = new ErrorMonitor();
        this.diskController = new DiskController(folderPath, fileName);
        if(!this.diskController.initialize()){
            logger.severe("HB_ERR --> DiskController is not initialized.  filePath="+folderPath+", fileName="+fileName);
            throw new RuntimeException("Unable to initialize the DiskController");
        }
        this.inRingBuffer = new CircularList(qSize);
        this.outRingBuffer = this.diskController.loadMemFile();
        if (this.outRingBuffer == null) {
            this.outRingBuffer = new CircularList(qSize);
        }
        // Built after initialize() because it opens Ackmap.dmp in the DiskController's directory;
        // enabling it lets close() save unacknowledged objects.
        this.ackController = new AckController(ackQueueSize);
        this.isAckCntlrEnabled  = true;
        this.isAREnabled = isAREnabled;
        this.fileName = fileName;
        this.folderPath = folderPath;
        BQInventory.register(this);
        this.isAREnabled = isAREnabled;
        this.isInterrupted = false;
        this.fileName = fileName;
        this.folderPath = folderPath;
        BQInventory.register(this);

        // set start time from live.
        st = System.currentTimeMillis();
    }

    /**
     * Adds an object into the Queue. Return false if the object was discarded.
     *
     * @param obj
     * @return
     */
    public boolean add(Object obj) {
        // A frozen queue refuses the object without locking and reports it with false; every other
        // path returns true.
        if (freezeQ) {
            return false;
        }
        this.inLock.lock();
        try {
            // When the in buffer is full its contents go to the next numbered file before the new
            // object is stored. getNextWriteFile() counts the file as pending at once, so a reader
            // may pick it before saveToFile() finishes; DiskController makes that reader wait for
            // the write.
            if (this.inRingBuffer.isFull()) {
                int tryCount = 0;
                File file = this.diskController.getNextWriteFile();
                // Each failed save is retried and counted in tryWriteCount; once tryCount reaches
                // 3 the failure is logged and recorded and the buffer is given up.
                while(!this.diskController.saveToFile(this.inRingBuffer, file) && tryCount<3) {
                    tryCount++;
                    em.tryWriteCount++;
                }
                if(tryCount>=3) {
                    logger.severe("BQERR--> Failure while saving CL. Dropping CircularList for fileName="+this.fileName+" filePath="+this.folderPath);
                    StatsDB.recordError(ComponentConstants.BufferedQueue.getModuleCode(), ComponentConstants.BufferedQueue.FILE_DROPPED_FAILED_TO_SAVE.getErrorCode(), 1l);
                }
                
                // A fresh list replaces the full one in every case; with qSize 500 the 501st
                // object starts a new buffer while the first 500 sit in a file.
                this.inRingBuffer = new CircularList(qSize);
            }
            // The counter and listener are updated under inLock, so onAdd() calls follow the order
            // of inserts.
            this.incounter++;
            this.inRingBuffer.put(obj);
            if (this.queueListener != null) {
                this.queueListener.onAdd();
            }
            // Wakes one reader waiting in waitTillDataAvailable(); signalling needs inLock, which
            // is held here.
            this.dataAvailable.signal();
        } finally {
            this.inLock.unlock();
        }
        return true;
    }

    /**
     * Waits up to the given time for data, then peeks the next object of the
     * queue. Returns null if nothing is available.
     * 
     * @param time
     * @return 
     */
    public Object peek(final long time) {
        if (this.freezeQ) {
            return null;
        }
        // The wait ends on data, timeout or interrupt and does not promise an object, so the peek
        // below may still return null.
        this.waitTillDataAvailable(time);

        return this.peek();
    }

    /**
     * Peeks the next object of the queue without waiting.
     *
     * @return
     */
    public Object peek() {
        if (this.freezeQ) {
            return null;
        }
        // Reads follow age order: the out buffer first, then spilled files from the lowest number,
        // and only then the in buffer.
        this.outLock.lock();
        try {
            Object obj = null;
            // An interrupt from interruptIfEmpty() makes this call return null; the finally block
            // clears the flag so only one call is affected.
            if (this.isInterrupted) {
                return obj;
            }

            // Loading a file deletes it and makes its list the out buffer, so even peek() moves
            // data from disk into memory.
            if (this.outRingBuffer.isEmpty()) {
                CircularList clbuff = null;
                if (this.diskController.hasFilesInDisk()) {
                    clbuff = this.diskController.loadFromFile();
                    // A file that is missing, unreadable or empty yields null or an empty list;
                    // the loop moves to the next number, counting each skip, until one has data or
                    // none remain.
                    while ((clbuff == null || clbuff.isEmpty()) && this.diskController.hasFilesInDisk()) {
                        em.skipReadFile++;
                        clbuff = this.diskController.loadFromFile();
                    }
                }

                // If every pending file was empty the old, empty out buffer is kept.
                if (clbuff != null) {
                    this.outRingBuffer = clbuff;
                }
            }

            if (!this.outRingBuffer.isEmpty()) {
                obj = this.outRingBuffer.peek();
            } else {
                // Falls back to the in buffer only when no file is pending. A pending file here
                // means add() spilled the in buffer after the load above, so that file is older
                // than what the in buffer now holds; returning null keeps the order and the caller
                // can try again.
                this.inLock.lock();
                try {
                    if (this.diskController.hasFilesInDisk()) {
                        this.em.ringModifiedOnWait++;
                        obj = null;
                    } else {
                        obj = this.inRingBuffer.peek();
                    }
                } finally {
                    this.inLock.unlock();
                }
            }
            return obj;
        } finally {
            this.isInterrupted = false;
            this.outLock.unlock();
        }

    }

    /**
     * Takes the next object from the Queue without waiting. To empty the queue
     * we have to <code>get()</code> multiple times till it return
     * <code>null</code>
     */
    public Object get() {
        if (this.freezeQ) {
            return null;
        }
        this.outLock.lock();
        try {
            Object obj = null;
            if (this.isInterrupted) {
                return obj;
            }

            // Same source order as peek(), but the object is removed from whichever buffer held
            // it.
            if (this.outRingBuffer.isEmpty()) {
                CircularList clbuff = null;
                if (this.diskController.hasFilesInDisk()) {
                    clbuff = this.diskController.loadFromFile();
                    while ((clbuff == null || clbuff.isEmpty()) && this.diskController.hasFilesInDisk()) {
                        em.skipReadFile++;
                        clbuff = this.diskController.loadFromFile();
                    }
                }

                if (clbuff != null) {
                    this.outRingBuffer = clbuff;
                }
            }

            if (!this.outRingBuffer.isEmpty()) {
                obj = this.outRingBuffer.take();
            } else {
                this.inLock.lock();
                try {
                    if (this.diskController.hasFilesInDisk()) {
                        this.em.ringModifiedOnWait++;
                        obj = null;
                    } else {
                        obj = this.inRingBuffer.take();
                    }
                } finally {
                    this.inLock.unlock();
                }
            }
            // Only a returned object counts as out and triggers onRemove(), so empty polls leave
            // the counter unchanged.
            if (obj != null) {
                this.outcounter++;
            }
            if (this.queueListener != null && obj != null) {
                this.queueListener.onRemove();
            }
            return obj;
        } finally {
            // Clearing in finally also resets an interrupt that arrived while this call was
            // running.
            this.isInterrupted = false;
            this.outLock.unlock();
        }
    }
    
    /**
     * Releases a reader blocked in poll() or peek(time) when there is nothing to read. The flag is
     * set under inLock, the lock under which waitTillDataAvailable() checks it, so a reader about
     * to wait sees it and skips the wait. Returns true even when the queue was not empty and
     * nothing was done.
     */
    public boolean interruptIfEmpty() 
    {
        this.inLock.lock();
        try
        {
            if (isEmpty())
            {
                this.isInterrupted  = true;
                dataAvailable.signal();
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "HB_ERR--> Exception while interruptIfEmpty", e);
            StatsDB.recordError(ComponentConstants.BufferedQueue.getModuleCode(), ComponentConstants.BufferedQueue.INTERRUPT_IF_EMPTY.getErrorCode(), 1l);
        }
        finally
        {
            inLock.unlock();
        }
        return true;
    }

    /**
     * Gets the object from the end of the Queue with retry for the given count.
     *
     * @see the method <code>get()</code>
     */
    public Object get(int retryCount) {
        // Caps the attempts at 1000, so get(5000) makes at most 1000 calls. Retries stop once an
        // object comes back or size() reports 0, so a null from get() caused by a spill during the
        // read gets another attempt.
        if (retryCount > 1000) {
            retryCount = 1000;
        }
        Object obj = null;
        while (obj == null && retryCount > 0 && this.size() > 0) {
            obj = this.get();
            retryCount--;
        }
        return obj;
    }

    /**
     * Gets the object from the end of the Queue.
     *
     * @return
     */
    public Object poll() {
        // No Timeout
        return poll(-1);
    }

    /**
     * Gets the object from the end of the Queue. Waits for the specified time
     * before returning.
     *
     * @param time
     * @return Object
     */
    public Object poll(long time) {
        if (this.freezeQ) {
            return null;
        }
        // -1 waits without a timeout; any other value is a timeout in milliseconds.
        this.waitTillDataAvailable(time);
        return this.get();
    }
    
    /**
     *
     * @param time
     * @param seqId
     * @return
     * @see ackController.get(long seqId)
     */
    @Deprecated
    public Object poll(long time, long seqId) {
        if (this.freezeQ) {
            return null;
        }

        // Needs a queue built with ackQueueSize; the taken object is held under seqId in the
        // default category until handleAck().
        this.waitTillDataAvailable(time);
        return get(seqId);
    }

    /**
     *
     * @param categoryId
     * @param seqId
     * @return
     * @see ackController.get(String categoryId, long seqId)
     */
    @Deprecated
    public Object poll(String categoryId, long seqId) {
        // Passes -1, so this waits without a timeout until data arrives or interruptIfEmpty() is
        // called.
        return poll(-1, categoryId, seqId);
    }

    /**
     *
     * @param time
     * @param categoryId
     * @param seqId
     * @return
     * @see ackController.get(String categoryId, long seqId)
     */
    @Deprecated
    public Object poll(long time, String categoryId, long seqId) {
        if (this.freezeQ) {
            return null;
        }
        this.waitTillDataAvailable(time);
        // Waits like poll(time), then takes through the ack controller so the object stays in the
        // category's map.
        return get(categoryId, seqId);
    }

    /**
     * Takes the next object and keeps it as unacknowledged under seqId in the
     * default category.
     *
     * @param seqId
     * @return Object
     *
     * @see bufferedQueue.poll()
     * @see ackController
     */
    public Object get(long seqId) {
        // ackController is only created by the ackQueueSize constructor, so these ack methods need
        // a queue built that way.
        return ackController.get(seqId);
    }

    /**
     * Takes the next object and keeps it as unacknowledged under seqId in the
     * given category.
     *
     * @see bufferedQueue.poll()
     * @see ackController
     *
     * @param categoryId
     * @param seqId
     * @return Object
     */
    public Object get(String categoryId, long seqId) {
        // Goes through the ack controller, which takes the object with get() only when the
        // category has room.
        return this.ackController.get(categoryId, seqId);
    }

    /**
     * Remove the seqId from AckMap in matching category id.
     *
     * @param categoryId
     * @param seqId
     */
    public void handleAck(String categoryId, long seqId) {
        // An unknown category or seqId is only logged at fine level; nothing is thrown.
        this.ackController.handleAck(categoryId, seqId);
    }

    /**
     * Remove the seqId from AckMap in default category id.
     *
     * @param seqId
     */
    public void handleAck(long seqId) {
        ackController.handleAck(seqId);
    }

    /**
     * Return unAcknoledge object by categoryId and seqId.
     *
     * @param categoryId
     * @param seqId
     * @return
     */
    public synchronized Object getUnAckData(String categoryId, long seqId) {
        // Reads without removing, so the object stays held until handleAck().
        return this.ackController.getUnAckData(categoryId, seqId);
    }

    /**
     * Returns the elements of the ackMap in given categoryId as a list.
     *
     * @param categoryId
     * @return ArrayList
     */
    public synchronized ArrayList getUnAckQueue(String categoryId) {
        // Returns a new list of the category's objects in the order they were taken, or an empty
        // list if the category is unknown.
        return this.ackController.getUnAckQueue(categoryId);
    }

    /**
     * Returns the ackMap attached in "default_sid" category
     *
     * @return ArrayList
     */
    public synchronized ArrayList getUnAckQueue() {
        return this.ackController.getUnAckQueue(AckController.DEFAULT_CATEGORY);
    }

    private void waitTillDataAvailable(long time) {
        // The emptiness check and the wait happen under inLock, and add() signals under the same
        // lock, so an insert cannot slip in between them unseen. The check runs once, not in a
        // loop, so a wakeup with nothing to read, or a thread interrupt, lets the caller go on and
        // get null.
        try {
            this.inLock.lock();
            if (isEmpty() && !this.isInterrupted) {
                // -1 means wait until signalled; any other value is a timeout in milliseconds, and
                // 0 or a negative value other than -1 returns at once.
                if (time == -1) {
                    // No Timeout
                    this.dataAvailable.await();
                } else {
                    this.dataAvailable.await(time, TimeUnit.MILLISECONDS);
                }
            }
        }
        catch (InterruptedException e) {
        }
        catch(Exception ex) {
            StatsDB.recordError(ComponentConstants.BufferedQueue.getModuleCode(), ComponentConstants.BufferedQueue.LOCK_DATA_AVAILABLE.getErrorCode(), 1l);
        }
        finally {
            this.inLock.unlock();
        }
    }

    /**
     * Return the CategoryMap
     *
     * @return HashMap
     */
    public HashMap<String, LinkedHashMap<Long, Object>> getCategoryMap() {
        // Returns the live map, not a copy, so changes made by the caller affect ack handling.
        return this.ackController.getCategoryMap();
    }
    
    public void setCategory(String category) {
        this.category = category;
    }
    
    public void setSubCategory(String subcategory) {
        this.subcategory = subcategory;
    }

    /**
     * Set the CategeryMap object into the map.
     *
     * @param categoryMap
     */
    public void setCategoryMap(HashMap<String, LinkedHashMap<Long, Object>> categoryMap) {
        // Replaces the map by reference; swapQueues() uses this so both queues then share one map.
        ackController.setCategoryMap(categoryMap);
    }

    /**
     * Opens the Queue for reading and writing.
     */
    public synchronized void open() {
        // Unfreezes the queue, rescans the folder for numbered files and reloads a .mem list saved
        // by close(). It does not check isClosed; resetting it lets a later close() run again.
        this.freezeQ = false;
        isClosed = false;
        this.diskController.resetFileCounts();	// files handed over by BQ AR since the queue was built
        // When no .mem file exists, the current out buffer is kept; after close() it is empty.
        CircularList buffer = this.diskController.loadMemFile();
        if (buffer != null) {
            this.outRingBuffer = buffer;
        }
    }

    /**
     * Closes the Queue for reading and writing. It also ensures that pending
     * objects are commited to file.
     */
    public synchronized void close() {
        // A second close() does nothing until open() clears isClosed.
        if (isClosed) {
            return;
        }
        // Freezing first makes later add() calls return false and reads return null while the
        // buffers are written out.
        freezeQ = true;
        // The in buffer becomes the next numbered file, read after any older files; the out buffer
        // goes to the .mem file, which construction and open() load as the out buffer so it is
        // read first. Together this keeps the order across a reopen.
        if (!this.inRingBuffer.isEmpty()) {
            File file = this.diskController.getNextWriteFile();
            this.diskController.saveToFile(this.inRingBuffer, file);
        }
        if (!this.outRingBuffer.isEmpty()) {
            this.diskController.saveMemFile(this.outRingBuffer);
        }
        // Both lists are emptied after saving, so the objects are then held only on disk.
        this.inRingBuffer.removeAllElements();
        this.outRingBuffer.removeAllElements();
        
        // clear if empty array(ackMap).
        if (this.isAckCntlrEnabled) {
            // Categories with no unacknowledged objects are removed from the live map, and
            // Ackmap.dmp is written only if some category still holds objects.
            HashMap<String, LinkedHashMap<Long, Object>> categoryMap = this.ackController.getCategoryMap();
            Iterator<String> iterator = categoryMap.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (categoryMap.get(key).size() == 0) {
                    iterator.remove();
                }
            }
            if (categoryMap.size() > 0) {
                this.ackController.close();
            }
        }
        isClosed = true;
    }

    /**
     * Method to check whether acknowledge reciever enabled.
     *
     * @return
     */
    public boolean isAREnabled() {
        return isAREnabled;
    }

    /**
     * Checks for any objects in teh Queue.
     *
     * @return
     */
    public boolean isEmpty() {
        if (this.freezeQ) {
            return true;
        }
        // Pending files count as data even before they are read, so a queue whose two buffers are
        // empty is still not empty while a spilled file remains.
        return this.inRingBuffer.isEmpty() && this.outRingBuffer.isEmpty() && !this.diskController.hasFilesInDisk();
    }

    /**
     * Returns the total size of the queue.
     */
    public int size() {
        if (this.freezeQ) {
            return 0;
        }
        // Each pending file counts as a full buffer of qSize objects. Example: qSize 500, 120
        // objects in the in buffer, 30 in the out buffer and 2 files give 120 + 30 + 1000 = 1150.
        return this.inRingBuffer.size() + this.outRingBuffer.size() + this.diskController.getFilesCount() * this.qSize;
    }

    public int qSize() {
        return this.qSize;
    }

    /**
     * This method used to swap data between oldq–>newq
     *
     * @param oldq
     * @param newq
     */
    public void swapQueues(BufferedQueue oldq, BufferedQueue newq) {
        // Works only on the two arguments and ignores the queue it is called on. Objects keep
        // their order because oldq is read with get() and appended to newq with add().
        Object temp;
        while (!oldq.isEmpty()) {
            temp = oldq.get();
            newq.add(temp);
        }
        // When both use ack controllers, newq gets oldq's map itself, not a copy.
        if (oldq.isAckCntlrEnabled && newq.isAckCntlrEnabled && oldq.getCategoryMap() != null) {
            newq.setCategoryMap(oldq.getCategoryMap());
        }
    }

    /**
     * Totals since creation or the last counter reset; unlike getWmsQStats() it changes no
     * counters.
     */
    public Hashtable<String, String> getStats() {
        Hashtable<String, String> stats = new Hashtable<>();
        stats.put("in", String.valueOf(this.incounter));
        stats.put("out", String.valueOf(this.outcounter));
        stats.put("bqname", this.diskController.getFileName());
        int cursize = this.size();
        stats.put("size", String.valueOf(cursize));
        stats.put("bqdir", this.diskController.getFileDir());
        // proccesdfiles and createdfiles here are the next read and write file numbers, not the
        // Serializer counters that getWmsQStats() reports.
        stats.put("proccesdfiles", String.valueOf(this.diskController.getFileStartCount()));
        stats.put("createdfiles", String.valueOf(this.diskController.getFileEndCount()));
        stats.put("pendingfiles", String.valueOf(this.diskController.getFilesCount()));
        // Whole minutes by integer division; 150000 ms alive gives 2min.
        stats.put("alivetime", (System.currentTimeMillis() - st) / (60000) + "min");
        // True once the queue holds more objects than one buffer's capacity.
        stats.put("overflow", String.valueOf(cursize > this.qSize));
        stats.put("isclosed", String.valueOf(isClosed));
        stats.put("savetofiletime", String.valueOf(this.serializer.savetofiletime));
        stats.put("loadfromfiletime", String.valueOf(this.serializer.loadfromfiletime));
        return stats;
    }
    
    /**
     * return the statistics of the Queue since the previous call.
     *
     * @return Hashtable
     */
    public Hashtable<String, String> getWmsQStats() {
        // Reports activity since the previous call and then resets. in and out are differences
        // from the stored baselines, the file and time counters are zeroed after reading, and the
        // baselines move to the current counters. Example: incounter 100 with previncounter 60
        // reports in 40, then previncounter becomes 100.
        Hashtable<String, String> stats = new Hashtable<>();
        stats.put("in", "" + (Math.abs(this.incounter - this.previncounter)));
        stats.put("out", "" + (Math.abs(this.outcounter - this.prevoutcounter)));
        stats.put("bqname", this.diskController.getFileName());
        int cursize = this.size();
        stats.put("size", "" + cursize);
        stats.put("overflow", "" + (cursize > this.qSize));
        stats.put("createdfiles", "" + this.createdfiles);
        stats.put("proccesdfiles", "" + this.proccesdfiles);
        stats.put("remainingfiles", "" + this.diskController.getFilesCount());
        stats.put("savetofiletime", "" + this.serializer.savetofiletime);
        stats.put("loadfromfiletime", "" + this.serializer.loadfromfiletime);
        // After clearStats() the counters are zeroed here, after being reported, so the baselines
        // set below also become 0 and the next call counts from zero.
        if (clearStats) {
            this.incounter = 0L;
            this.outcounter = 0L;
            clearStats = false;
        }
        this.createdfiles = 0;
        this.proccesdfiles = 0;
        this.serializer.savetofiletime = 0L;
        this.serializer.loadfromfiletime = 0L;

        // set previous put() & get() stat.
        previncounter = this.incounter;
        prevoutcounter = this.outcounter;
        return stats;
    }

    /**
     * Same totals as getStats() under different keys, each number prefixed by a space.
     */
    public Hashtable<String, String> getStat() {
        Hashtable<String, String> stats = new Hashtable<>();
        stats.put("PUTS", " " + this.incounter);
        stats.put("GETS", " " + this.outcounter);
        stats.put("PendingFiles", " " + this.diskController.getFilesCount());
        stats.put("Files Created", " " + this.diskController.getFileEndCount());
        stats.put("Files Processed", " " + this.diskController.getFileStartCount());
        int cursize = this.size();
        stats.put("Current Size", "" + cursize);
        stats.put("Overflow", "" + (cursize > this.qSize));
        stats.put("Duration", (System.currentTimeMillis() - st) / (60000) + "min");
        return stats;
    }

    /**
     * return the statistics of the ackMap
     * @return Hashtable
     */
    public Hashtable<String, String> getAckStat() {
        Hashtable<String, String> stats = new Hashtable<>();
        // AckQueueFilledCount is the number of categories in the map, not the number of
        // unacknowledged objects; ackController must exist.
        stats.put("AckQueueCapacity", " " + this.ackController.ackQueueSize);
        stats.put("AckQueueFilledCount ", " " + this.ackController.categoryMap.size());
        return stats;
    }

    public Hashtable<String, String> getErrorStat() {
        return em.getErrorStats();
    }

    /**
     * Clears the counters.
     */
    public void clearStats() {
        // Only sets a flag; the reset happens inside the next getWmsQStats() call.
        clearStats = true;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return folderPath;
    }

    /**
     * return the Queue statistics as LinkedHashMap
     *
     * @return LinkedHashMap
     */
    public LinkedHashMap<String, Object> getDetailedStatus() {
        LinkedHashMap<String, Object> bqDetails = new LinkedHashMap<>();
        bqDetails.put("Size", this.size());
        bqDetails.put("Queue Limit", this.qSize);
        bqDetails.put("In", "" + this.incounter);
        bqDetails.put("Out", "" + this.outcounter);
        bqDetails.put("File Name", this.getFileName());
        bqDetails.put("File Path", this.getFilePath());
        bqDetails.put("Processed Files", this.diskController.getFileStartCount());
        bqDetails.put("Created Files", this.diskController.getFileEndCount());
        bqDetails.put("Pending Files", this.diskController.getFilesCount());
        bqDetails.put("Alive Time", (System.currentTimeMillis() - st) / (60000) + "min");
        bqDetails.put("Backlog", this.isOverFlowed());
        // The key list is copied before _order is added, so _order names the eleven keys above in
        // insertion order and not itself.
        ArrayList<String> bqDetailsOrder = new ArrayList<>(bqDetails.keySet());
        bqDetails.put("_order", bqDetailsOrder);
        return bqDetails;
    }

    public boolean isOverFlowed() {
        // Same test as the overflow stat: true when size() exceeds one buffer's capacity.
        return this.size() > this.qSize;
    }
    
    /**
     * Removes about count objects from the head. Whole files are deleted first, each counted as
     * qSize objects, and the rest are taken one by one with get(). Example: qSize 500, count 1200
     * and 3 files give deleteFilesCount min(2, 3) = 2 and dropElementCount 1200 - 1000 = 200. A
     * count above size() drops everything; 0 or less is only logged and returns false.
     */
    public synchronized boolean drop(int count){
        boolean dropStatus = false;
        int deleteFilesCount = Math.min(count/this.qSize, this.diskController.getFilesCount());
        int dropElementCount = count - deleteFilesCount*this.qSize;
        if(count > 0){
            if(count > this.size()){
                return this.dropAll();
            }
            logger.info("HB--> deleteFilesCount="+deleteFilesCount+" dropElementCount="+dropElementCount);
            // Elements are dropped only when no file had to go or the file deletion succeeded.
            if(deleteFilesCount == 0 || this.dropFiles(deleteFilesCount)){
                this.dropElements(dropElementCount);
                dropStatus = true;
            }
        } else {
            logger.info("HB--> Invalid drop count. size="+this.size()+" count="+count);
        }
        return dropStatus;
    }
    
    public synchronized void dropElements(int count){
        // The loop always makes count calls; a get() that returns null removes nothing, so fewer
        // objects can go than count.
        for(int i=0; i<count; i++){
            this.get();
        }
        logger.info("HB--> Successfully dropped "+count+" elements");
    }
    
    public synchronized boolean dropFiles(){
        return this.dropFiles(-1);
    }
    
    /**
     * A count of 0 or less deletes every pending file. Holding outLock and then inLock, in the
     * same order as get(), keeps readers and add() from moving the file numbers during the loop.
     */
    public synchronized boolean dropFiles(int count){
        this.outLock.lock();
        this.inLock.lock();
        try{
            int totalFilesCount = 0;
            if(count > 0){
                totalFilesCount = count;
            } else {
                totalFilesCount = this.diskController.getFilesCount();
            }
            for(int i=0; i<totalFilesCount; i++){
                // Advancing the read number skips the file whatever the delete does; on an
                // exception the method stops with false, and files deleted before it stay gone.
                File file = this.diskController.getNextReadFile();
                try{
                    this.serializer.deleteFile(file);
                }catch(Exception e){
                    logger.info("Error while dropping the file. file="+file.getAbsolutePath());
                    return false;
                }
            }
            logger.info("HB--> Successfully dropped "+totalFilesCount+" files");
            return true;
        } finally {
            this.inLock.unlock();
            this.outLock.unlock();
        }
    }
    
    public synchronized boolean dropAll(){
        boolean dropStatus = this.dropFiles();
        if(dropStatus){
            // After all files are gone, 2*qSize get() calls are enough to empty both ring buffers
            // when each holds at most qSize objects.
            this.dropElements(2*this.qSize);
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Write state of the file DiskController last handed out: ALOCATED from getNextWriteFile()
     * until saveToFile() returns, then COMPLETED.
     */
    private static enum STATUS {ALOCATED, COMPLETED};
    /**
     * Maps the queue to files named <fileName>-<n>.dmp plus one <fileName>.mem. The read number
     * dataFilesStartCount and write number dataFilesEndCount only move up under fileCounterLock,
     * and their difference is the count of pending files.
     */
    class DiskController {
        /**
         * Number of the last write file handed out; getNextReadFile() compares it with the file it
         * picked to decide whether to wait.
         */
        private int currentFileNo;
        private STATUS writeStatus;
        private File directory;
        private String fileName;
        private String strDir;
        private int dataFilesStartCount = 0;
        private int dataFilesEndCount = 0;
        /**
         * Guards the two counters so a number is handed out only once for reading and once for
         * writing.
         */
        private final ReentrantLock fileCounterLock = new ReentrantLock();
        
        public DiskController(String strDir, String fileName) {
            this.strDir = strDir;
            this.fileName = fileName;
        }
        
        public boolean initialize(){
            try{
                // mkdirs() is tried when the path is not a directory; if the path still does not
                // exist the exception is caught, recorded and turned into false.
                this.directory = new File(this.strDir + File.separator);
                if (!this.directory.isDirectory()) {
                    this.directory.mkdirs();
                }
                if (!this.directory.exists()) {
                    throw new IllegalArgumentException(this.strDir + " temp directory does not exist");
                }
                // Resumes from existing files. Marking the write COMPLETED keeps the first read
                // from waiting on a file that no one is writing.
                resetFileCounts();
                this.currentFileNo = this.dataFilesEndCount;
                this.writeStatus = STATUS.COMPLETED;
                return true;
            }catch(Exception e){
                logger.log(Level.SEVERE,"HB_ERR --> Unable to initialize the DiskController filePath="+this.strDir+", fileName="+this.fileName, e);
                StatsDB.recordError(ComponentConstants.BufferedQueue.getModuleCode(), ComponentConstants.BufferedQueue.DISKCONTROLLER_INIT_FAILED.getErrorCode(), 1l);
                return false;
            }
        }

        /**
         * Used for numbered files; it always marks the write COMPLETED at the end, even on
         * failure, so a reader waiting in getNextReadFile() moves on.
         */
        public boolean saveToFile(CircularList persistL, File file) {
            boolean status = false;
            try {
                status = serializer.saveToFile(persistL, file);
            } 
            catch (RuntimeException re) {
                // When serialization fails on an element that cannot be serialized, such elements
                // are removed and the save is tried once more, so the rest of the buffer still
                // reaches disk. Any other RuntimeException leaves status false.
                if(re.getMessage() != null && re.getMessage().contains("does not implement Serializable or externalizable")) {
                    int unSerializableElements = persistL.removeAllUnSerializableElements();
                    logger.severe(" Number of UnSerializableElements in queue ="+this.fileName+" in filePath="+folderPath 
                            + " is " + unSerializableElements);
                    try {
                        status = serializer.saveToFile(persistL, file);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "BQERR--> Error while re-writing the CircularList ",e);
                        StatsDB.recordError(ComponentConstants.BufferedQueue.getModuleCode(), ComponentConstants.BufferedQueue.SAVE_TO_FILE_FAIELD.getErrorCode(), 1l);
                    }
                }
            }
            this.writeStatus = STATUS.COMPLETED;
            return status;
        }

        public CircularList loadFromFile() {
            // The read number advances even when the file is absent, so a missing number is
            // skipped with a null result and readers try the next one.
            File file = this.getNextReadFile();
            if (file.exists()) {
                return (CircularList) serializer.loadFromFile(file);
            }
            return null;
        }

        public File getNextWriteFile() {
            File file = null;
            try {
                this.fileCounterLock.lock();
                // Example: fileName q with dataFilesEndCount 7 gives q-7.dmp and the write number
                // becomes 8; the file counts as pending from here on.
                file = new File(directory, fileName + "-" + this.dataFilesEndCount + ".dmp"); // NO I18N
                this.currentFileNo = this.dataFilesEndCount;
                this.writeStatus = STATUS.ALOCATED;
                this.dataFilesEndCount++;
            } finally {
                this.fileCounterLock.unlock();
            }

            return file;
        }

        private File getNextReadFile() {
            File file = null;
            try {
                this.fileCounterLock.lock();
                // Takes the file at the read number and moves it on, e.g. q-3.dmp with the read
                // number becoming 4.
                file = new File(directory, fileName + "-" + this.dataFilesStartCount + ".dmp"); // NO I18N
                this.dataFilesStartCount++;
            } finally {
                this.fileCounterLock.unlock();
            }
            
            // If the picked file is the one last handed to a writer and its write is not
            // COMPLETED, the reader polls every millisecond until saveToFile() finishes, and the
            // time spent is added to ErrorMonitor. An interrupt during the sleep is logged and the
            // polling goes on.
            long st = System.currentTimeMillis();
            boolean waitingToWriteFile = false;
            // wait while the file being read is still being written
            while (currentFileNo == this.dataFilesStartCount - 1 && this.writeStatus != STATUS.COMPLETED) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    logger.log(Level.FINE,"HB_ERR --> InterruptedException while getting the next read file, file="+file.getAbsolutePath(), e);
                    StatsDB.recordError(ComponentConstants.BufferedQueue.getModuleCode(), ComponentConstants.BufferedQueue.INTERRUPTED_ON_LAST_FILE.getErrorCode(), 1l);
                }
                waitingToWriteFile = true;
            }
            if(waitingToWriteFile){
                em.waitingToWriteFile++;
                em.waitingToWriteFileTime = (em.waitingToWriteFileTime + (System.currentTimeMillis() - st));
            }
            return file;
        }

        private void resetFileCounts() {
            // Scans the directory for names starting with fileName and a dash and reads the part
            // between the dash and the four-character extension as a number. The smallest becomes
            // the read number and one past the largest the write number. Example: q-3.dmp and
            // q-7.dmp give 3 and 8, so numbers 4 to 6 count as pending even if absent. q.mem lacks
            // the dash and is ignored; with no match both counters keep their values.
            int min = -1;
            int max = -1;
            File[] fileList = this.directory.listFiles();
            
            for(File file : fileList)
            {
                String currFile = file.getName();
                if (currFile.startsWith(fileName + "-")) { // NO I18N
                    String baseName = currFile.substring(fileName.length() + 1, currFile.length() - 4);
                    // A matching name whose middle is not a number makes parseInt throw, which
                    // initialize() reports as false.
                    int currVal = Integer.parseInt(baseName);
                    if (currVal <= min || min == -1) {
                        min = currVal;
                    }
                    if (currVal >= max || max == -1) {
                        max = currVal + 1;
                    }
                }
            }
            if (min != -1) {
                this.dataFilesStartCount = min;
            }
            if (max != -1) {
                this.dataFilesEndCount = max;
            }
        }

        public CircularList loadMemFile() {
            File file = new File(directory, fileName + ".mem"); // NO I18N
            // Loading goes through Serializer.loadFromFile(), which deletes the file afterwards,
            // so a saved out buffer is restored only once.
            if (file.exists()) {
                return (CircularList) serializer.loadFromFile(file);
            }
            return null;
        }

        /**
         * Method to save current main memory data into persistant storage.
         *
         * @param persistL
         * @return
         */
        public boolean saveMemFile(CircularList persistL) {
            return serializer.saveToFile(persistL, new File(directory, fileName + ".mem")); // NO I18N
        }

        public int getFilesCount() {
            // Counts numbers, not files present on disk; read 3 and write 8 give 5.
            return this.dataFilesEndCount - this.dataFilesStartCount;
        }

        /**
         * Method to check for any pending file(s).
         *
         * @return boolean
         */
        public boolean hasFilesInDisk() {
            if (this.dataFilesEndCount > this.dataFilesStartCount) {
                return true;
            }
            return false;
        }

        public String getFileName() {
            return fileName;
        }

        public String getFileDir() {
            return strDir;
        }

        public int getCurrentFileNo() {
            return currentFileNo;
        }

        public STATUS getWriteStatus() {
            return writeStatus;
        }
        public int getFileStartCount() {
            return this.dataFilesStartCount;            
        }
        public int getFileEndCount() {
            return this.dataFilesEndCount;            
        }
    }

    /**
     * Serializer class to manage all the serialization function(s).
     */
    class Serializer {
        /**
         * Running totals of milliseconds spent writing and reading; getWmsQStats() resets both to
         * 0.
         */
        private long savetofiletime = 0L, loadfromfiletime = 0L;

        /**
         * A RuntimeException from the stream is rethrown so DiskController.saveToFile() can check
         * its message; checked exceptions are logged and give false. The stream is closed in
         * finally, and a close failure also gives false.
         */
        private boolean saveToFile(Object persistL, File file) throws RuntimeException {
            WMSSerialization oos = null;
            long stime = System.currentTimeMillis();
            try {
                oos = WMSSerializationFactory.getInstance(2);
                oos.openStream(file.toString());
                oos.writeObject(persistL);
                // Counted once writeObject returns, before the stream is closed.
                createdfiles++;
            } 
            catch (RuntimeException re) {
                throw re;
            }
            catch (Exception e) {
                logger.log(Level.SEVERE,"HB_ERR --> Unable to write the CircularList to filePath="+file.getAbsolutePath(), e);
                StatsDB.recordError(ComponentConstants.BufferedQueue.getModuleCode(), ComponentConstants.BufferedQueue.FST_WRITE.getErrorCode(), 1l);
                return false;
            } finally {
                try {
                    if (oos != null) {
                        oos.closeStream();
                        oos = null;
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE,"HB_ERR --> Unable to close the file stream(write) filePath="+file.getAbsolutePath(), ex);
                    StatsDB.recordError(ComponentConstants.BufferedQueue.getModuleCode(), ComponentConstants.BufferedQueue.FST_CLOSE_ON_WRITE.getErrorCode(), 1l);
                    return false;
                }
                savetofiletime = savetofiletime + (System.currentTimeMillis() - stime);
            }

            return true;
        }

        /**
         * Returns null when reading fails. The file is deleted in finally whether or not the read
         * worked, so a damaged file is not read twice.
         */
        public Object loadFromFile(File file) {
            WMSSerialization ois = null;
            Object data = null;
            long stime = System.currentTimeMillis();
            try {
                ois = WMSSerializationFactory.getInstance(1);
                ois.openStream(file.toString());
                data = ois.readObject();
                proccesdfiles++;
            } catch (Exception e) {
                logger.log(Level.SEVERE,"HB_ERR --> Unable to load the file from disk, filePath="+file.getAbsolutePath(), e);
                StatsDB.recordError(ComponentConstants.BufferedQueue.getModuleCode(), ComponentConstants.BufferedQueue.FST_READ.getErrorCode(), 1l);
            } finally {
                try {
                    if (ois != null) {
                        ois.closeStream();
                        ois = null;
                    }
                    deleteFile(file);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE,"HB_ERR --> Unable to close the file stream(read) filePath="+file.getAbsolutePath(), ex);
                    StatsDB.recordError(ComponentConstants.BufferedQueue.getModuleCode(), ComponentConstants.BufferedQueue.FST_CLOSE_ON_READ.getErrorCode(), 1l);
                }
            }
            loadfromfiletime = loadfromfiletime + (System.currentTimeMillis() - stime);
            return data;
        }

        /**
         * The result of delete() is not checked.
         */
        private void deleteFile(File file) {
            if (file.exists()) {
                file.delete();
            }
        }
    }

    class AckController {

        /**
         * Maps each category id to its unacknowledged objects keyed by seqId, in the order they
         * were taken.
         */
        private HashMap<String, LinkedHashMap<Long, Object>> categoryMap = null;
        /**
         * One monitor object per category, created on first use, so categories do not block each
         * other.
         */
        private Hashtable<String, Object> lockMap = null;
        private int ackQueueSize = 5;
        private static final String DEFAULT_CATEGORY = "default_sid"; // NO I18N

        /**
         * Restores a map saved by close() from Ackmap.dmp in the queue's directory; reading
         * deletes that file.
         */
        public AckController(int ackQueueSize) {
            File file = new File(diskController.directory, "Ackmap.dmp"); // NO I18N
            this.ackQueueSize = ackQueueSize;
            if (file.exists()) {
                this.categoryMap = (HashMap) serializer.loadFromFile(file);
            } else {
                this.categoryMap = new HashMap<>();
            }
            this.lockMap = new Hashtable<>();
        }

        private Object categoryLock(String categoryId) {
            if(lockMap.get(categoryId) == null) {
                lockMap.put(categoryId, new Object());
            }
            return lockMap.get(categoryId);
        }

        //////////////////////////// handle get method ////////////////////////////////
        /**
         * Gets the object from diskcontroller based on its DEFAULT_CATEGORY and
         * seqId. Invoked internally by userdefined poll(long seqId).
         *
         * @see bufferedQueue.poll(long time, long seqId)
         *
         * @param seqId
         * @return Object
         */
        public Object get(long seqId) {
            // Each overload boxes the seqId and ends in get(String, Long); calls without a
            // category use DEFAULT_CATEGORY.
            return get(Long.valueOf(seqId));
        }

        /**
         * @see bufferedQueue.get(long seqId)
         *
         * @param seqId
         * @return Object
         */
        public Object get(Long seqId) {
            return get(DEFAULT_CATEGORY, seqId);
        }

        /**
         * Gets the object from disk-controller based on its categoryId and
         * seqId. Invoked internally by the userdefined poll(String categoryId,
         * long seqId).
         *
         * @see bufferedQueue.poll(String categoryId, long seqId)
         *
         * @param categoryId
         * @param seqId
         * @return Object
         */
        public Object get(String categoryId, long seqId) {
            return get(categoryId, Long.valueOf(seqId));
        }

        /**
         * @see bufferedQueue.get(String categoryId, long seqId)
         *
         * @param categoryId
         * @param seqId
         * @return Object
         */
        public Object get(String categoryId, Long seqId) {
            Object obj = null;
            // Nothing is taken while the queue is empty, and a category gets its map on first use.
            if (!isEmpty()) {
                // for initialization.
                if (categoryMap.get(categoryId) == null) {
                    categoryMap.put(categoryId, new LinkedHashMap<Long, Object>());
                }
                // A full category returns null and leaves the queue untouched; with ackQueueSize
                // 5, a sixth get() before any ack returns null until handleAck() frees a slot.
                if (categoryMap.get(categoryId).size() == ackQueueSize) {
                    logger.fine("AckMap is FULL. category=" + categoryId + ", seqId=" + seqId);
                    obj = null;
                } else {
                    synchronized(categoryLock(categoryId)) {
                        obj = BufferedQueue.this.get();
                        // A seqId already present keeps its earlier object; the newly taken object
                        // is still returned but not stored.
                        if (categoryMap.get(categoryId).get(seqId) == null) {
                            categoryMap.get(categoryId).put(seqId, obj);
                        } else {
                            logger.info("given seqId already found. category=" + categoryId + ", seqId=" + seqId);
                        }
                    }
                }
            }
            return obj;
        }

        ///////////////////////////// handle Ack method ///////////////////////////////
        /**
         * @see bufferedQueue.handleAck(long seqId).
         *
         * @param seqId
         */
        public void handleAck(long seqId) {
            // Like get(), the overloads end in handleAck(String, Long), using DEFAULT_CATEGORY
            // when no category is given.
            handleAck(Long.valueOf(seqId));
        }

        /**
         * @see bufferedQueue.handleAck(long seqId)
         *
         * @param seqId
         */
        public void handleAck(Long seqId) {
            handleAck(DEFAULT_CATEGORY, seqId);
        }

        /**
         * @see bufferedQueue.handleAck(String categoryId, long seqId).
         *
         * @param categoryId
         * @param seqId
         */
        public void handleAck(String categoryId, long seqId) {
            handleAck(categoryId, Long.valueOf(seqId));
        }

        /**
         * @see bufferedQueue.handleAck(String categoryId, long seqId).
         *
         * @param categoryId
         * @param seqId
         */
        public void handleAck(String categoryId, Long seqId) {
            try {
                // if category not found then skip it.
                if (categoryMap.get(categoryId) != null) {
                    LinkedHashMap<Long, Object> ackMap = categoryMap.get(categoryId);
                    if (ackMap.size() > 0) {
                        Object obj = null;
                        // Removal runs under the category's monitor, the one get() holds while
                        // storing.
                        synchronized(categoryLock(categoryId)) {
                            obj = ackMap.remove(seqId);
                         }
                        if (obj == null) {
                            logger.fine("ackMap doesn't have the seqId, category=" + categoryId + ", seqId=" + seqId);
                        }
                    } else {
                        logger.fine("AckMap is empty. category=" + categoryId + ", seqId=" + seqId);
                    }
                } else {
                    logger.fine("categoryMap doesn't have the categoryId as key, category=" + categoryId + ", seqId=" + seqId);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE,"HB_ERR --> Unable to handle the ack, category=" + categoryId + ", seqId=" + seqId, e);
            }
        }

        /**
         * return unAckObject based on seqId in given category otherwise it
         * returns null.
         *
         * @param categoryId
         * @param seqId
         * @return
         */
        public Object getUnAckData(String categoryId, long seqId) {
            Object obj = null;
            try {
                if(categoryMap.get(categoryId) != null) {
                    LinkedHashMap<Long, Object> ackMap = categoryMap.get(categoryId);
                    if (ackMap.size() > 0) {
                        synchronized(categoryLock(categoryId)) {
                            obj = ackMap.get(seqId);
                        }
                        if(obj == null) {
                            logger.fine("[getUnAckData] ackMap doesn't have the seqId, category=" + categoryId + ", seqId=" + seqId);
                        }
                    } else {
                        logger.fine("[getUnAckData] AckMap is empty. category=" + categoryId + " ,seqId" + seqId);
                    }
                } else {
                    logger.fine("[getUnAckData] categoryMap doesn't have the categoryId as key, categoryId=" + categoryId + ", seqId" + seqId);
                }
            }catch(Exception e) {
                logger.log(Level.SEVERE,"HB_ERR --> Unable to get unAckData, category="+categoryId+", seqId="+seqId, e);
            }

            return obj;
        }

        /**
         * return categorized unAckQueue list in given categoryId.
         *
         * @param category
         * @return
         */
        public synchronized ArrayList getUnAckQueue(String category) {
            ArrayList objs = new ArrayList();
            try {
                LinkedHashMap<Long, Object> currAckMap = null;
                // return empty array. if the given categoryId not found in categoryMap.
                if (categoryMap.get(category) == null) {
                    logger.info("HB_ERR --> categoryMap doesn't have the categoryID, categoryId="+category);
                    return objs;
                }
                currAckMap = categoryMap.get(category);
                // Values are copied into a new list, so later acks do not change the returned
                // list.
                for(Map.Entry<Long, Object> entry : currAckMap.entrySet()) {
                    objs.add(entry.getValue());
                }
            }catch(Exception e) {
                logger.log(Level.SEVERE,"HB_ERR --> Unable to get unAckQueue, categoryId="+category, e);
            }

            return objs;
        }

        public HashMap<String, LinkedHashMap<Long, Object>> getCategoryMap() {
            return categoryMap;
        }

        /**
         * this method used to set category map . if we set the pre ACk queued
         * object in queue along with categoryMap.
         *
         * @param categoryMap
         */
        public void setCategoryMap(HashMap<String, LinkedHashMap<Long, Object>> categoryMap) {
            this.categoryMap = categoryMap;
        }

        public void close() {
            // Written by BufferedQueue.close() after it removes empty categories; the
            // AckController constructor reads it back.
            File file = new File(diskController.directory, "Ackmap.dmp"); // NO I18N
            serializer.saveToFile(this.categoryMap, file);
        }
    }

    /**
     * Counters set directly by the outer code: save retries, skipped read files, null results
     * caused by a spill during a read, and waits for a file still being written with their total
     * milliseconds.
     */
    class ErrorMonitor {
        private long waitingToWriteFileTime;
        private int waitingToWriteFile;
        private int ringModifiedOnWait;
        private int skipReadFile;
        private int tryWriteCount;
        
        public Hashtable<String, String> getErrorStats() {
            Hashtable<String, String> stats = new Hashtable<>();
            stats.put("TryWriteCount", ""+this.tryWriteCount);
            stats.put("SkipReadFile", ""+this.skipReadFile);
            stats.put("RingModifiedOnWait", ""+this.ringModifiedOnWait);
            stats.put("WaitingToWriteFile", ""+this.waitingToWriteFile);
            stats.put("WaitingToWriteFileTime", ""+this.waitingToWriteFileTime);
            return stats;
        }
    }
    
    public String getCategory() {
        return category;
    }
    
    public String getSubCategory() {
        return subcategory;
    }
    
    public long[] collectStatsAndReset() {
        /*
		 * in - incounter, out - outcounter, bqOverflow - size
         */
        long[] bqstats = new long[3];
        // Example: incounter 250 with bqStatIncounter 200 gives 50, and the baseline then becomes
        // 250; the absolute value keeps the result non-negative.
        bqstats[0] = Math.abs(this.incounter - this.bqStatIncounter);
        bqstats[1] = Math.abs(this.outcounter - this.bqStatOutcounter);
        bqstats[2] = this.size();

        // set before put() & get() stat.
        this.bqStatIncounter = this.incounter;
        this.bqStatOutcounter = this.outcounter;
        return bqstats;
    }
    
    public void closeAndClear() {
        // Closes first so the buffers and ack map are written out, then deletes every regular file
        // directly in folderPath, including the files just written and any other files in that
        // folder.
        this.close();
        Hashtable<String, Integer> status = deleteDirectory(new File(this.folderPath));
        logger.log(Level.INFO,"HB--> closeAndClear Status:{0}", status);
    }
    
    /**
     * Works on the top level only: subdirectories are counted but left alone. A delete that throws
     * is counted in securityException, and one that returns false is simply not counted as
     * deleted.
     */
    private synchronized Hashtable<String, Integer> deleteDirectory(File file) {
        Hashtable<String, Integer> deleteResult = new Hashtable<>();
        int filesDeleted = 0, directoryCount=0, totalFilesCount = 0, securityException = 0;
        boolean isFileDeleted = false;
        for (File subfile : file.listFiles()) {
            isFileDeleted = false;
            if (subfile.isDirectory()) {
                directoryCount++;
            }else {
                totalFilesCount++;
                try{
                    isFileDeleted = subfile.delete();
                }catch(Exception e) {
                    securityException++;
                    logger.log(Level.SEVERE,"HB_ERR --> Unable to delete file. fileName="+subfile, e);
                }
                if(isFileDeleted) {
                    filesDeleted++;
                }
            }
        }
        deleteResult.put("deletedFilesCount", filesDeleted);
        deleteResult.put("directoryCount", directoryCount);
        deleteResult.put("totalFilesCount", totalFilesCount);
        deleteResult.put("securityException", securityException);
        return deleteResult;
    }
}
