/*
 * Moves queue files from this server to a peer during an AR run and writes the files it receives
 * from a peer, while also keeping a registry of every BufferedQueue for status and stats
 * reporting. On the sending side, initiateAR closes the AR-enabled queues and lists their files
 * into a work queue. BQPacketWriter threads then packetize each file and write it over a
 * BQDTConnection, and the semaphore caps how many sent files can be waiting for an ack. On the
 * receiving side, addBQPacket hands each packet to a pooled BQPacketReader, which writes the file
 * and queues an ack string for the BQAckPacketWriter threads. When those acks come back,
 * updateBQAck releases permits and records results, and the last writer thread to finish waits for
 * pending acks and reports completion to ARManager.
 */
package com.adventnet.wms.servercommon.components.queue;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.executor.StatusCollector;
import com.adventnet.wms.servercommon.components.queue.ar.BQAckConnection;
import com.adventnet.wms.servercommon.components.queue.ar.BQAckWSHandler;
import com.adventnet.wms.servercommon.components.queue.ar.BQDTConnection;
import com.adventnet.wms.servercommon.components.queue.ar.BQWSHandler;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.grid.ar.ARConstants;
import com.adventnet.wms.servercommon.grid.ar.ARManager;
import com.adventnet.wms.servercommon.grid.ar.ARModule;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;
import com.adventnet.wms.servercommon.util.FileUtil;
import com.adventnet.wms.servercommon.util.WMSUtil.HumanReadable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds only static state and methods. It is never instantiated, and all callers share the one
 * registry and one AR run at a time.
 */
public class BQInventory {
    private static final Logger LOGGER = Logger.getLogger(BQInventory.class.getName());
    /**
     * Registered queues, keyed by file path plus "/" plus file name. That key format is shared by
     * register, unRegister and the single-queue getDetailedStatus lookup.
     */
    private static Map<String, BufferedQueue> bqInventoryMap = new ConcurrentHashMap<>();
    
    //AR Specific Variables Below
    
    private static Hashtable<String, BQPacketStat> bqARInventory = new Hashtable<String, BQPacketStat>();
    /**
     * Results of the current AR run, keyed by sent file path. A path moves out of bqARInventory
     * (files sent or queued but not yet acked) into one of these two maps when its ack arrives.
     * clear() replaces all three maps with new ones.
     */
    private static Hashtable<String, BQPacketStat> bqARSuccessAckMap = new Hashtable<String, BQPacketStat>();
    private static Hashtable<String, BQPacketStat> bqARErrorAckMap = new Hashtable<String, BQPacketStat>();
    
    /**
     * Target address that writer threads connect to. It is set by initiateAR and reset to null by
     * clear().
     */
    private static String wnet = null;
    /**
     * Absolute file paths waiting to be sent. The queue is created fresh and filled completely in
     * initiateAR before any writer thread starts, so an empty poll means the run's work is done.
     */
    private static LinkedBlockingQueue<String> bqPacketWriterBLQ = null;
    /**
     * Encoded ack strings produced by BQPacketReader and drained by the BQAckPacketWriter threads.
     * Unlike the AR maps, this queue is not replaced by clear().
     */
    private static LinkedBlockingQueue<String> bqAckPacketWriterLBQ = new LinkedBlockingQueue<String>();
    private static ArrayList<Thread> bqAckWriterThreads = new ArrayList<>();
    /**
     * Names of the writer threads still running. The thread that empties this map is the one that
     * waits for the remaining acks and reports the final status.
     */
    private static Map<String, String> bqPacketWriterThreadInventory = new ConcurrentHashMap<>();

    
    /**
     * Per writer thread, the number of packets it has written that are still waiting for an ack.
     * The count goes up in BQPacketWriter and down in updateBQAck.
     */
    private static Hashtable<String, AtomicLong> threadPacketCount = new Hashtable<>();
    private static LinkedBlockingQueue<Runnable> bqPacketReaderBLQ = new LinkedBlockingQueue<>();
    /**
     * Runs BQPacketReader tasks. With an unbounded LinkedBlockingQueue, a ThreadPoolExecutor never
     * grows past its core size, so at most 50 readers run at once and the rest wait in
     * bqPacketReaderBLQ.
     */
    private static ThreadPoolExecutor tpe = new ThreadPoolExecutor(50, 100, 1, TimeUnit.SECONDS, bqPacketReaderBLQ);
    private static ARModule arModule = null;;
    /**
     * Numerator of the semaphore permit calculation in initiateAR. It is divided by the average
     * file size in thousands of bytes.
     */
    private static final long MAXIMUM_IN_MEMORY = 350000l;
    /**
     * Files listed for the current run. It is reassigned in initiateAR and not reset by clear(),
     * so progress maps keep showing the last run's total.
     */
    private static long totalFilesCount = 0;
    private static long totalDataSize = 0;
    
    
    /**
     * Number of successful acks and the sum of their transfer times in milliseconds. Together they
     * give the per-file average in getDetailedARStatus.
     */
    private static AtomicLong totalAckReceived = new AtomicLong(0l);
    
    private static AtomicLong totalAckReceivedTime = new AtomicLong(0l);
    /**
     * inCount counts packets handed to the reader pool, outCount counts packets written by writer
     * threads, and writeCount counts reader tasks whose write call returned.
     */
    private static AtomicLong inCount  = new AtomicLong(0l);
    private static AtomicLong outCount = new AtomicLong(0l);
    private static AtomicLong writeCount = new AtomicLong(0l);
 
    private static AtomicLong totalDataSizeSent = new AtomicLong(0l);

    /**
     * Created per run in initiateAR. A writer takes one permit before each send and updateBQAck
     * returns it when the ack arrives, so the number of permits bounds how many unacked packets
     * are in flight.
     */
    private static Semaphore semaphore = null;
    /**
     * The lock and condition let the finishing writer thread wait for bqARInventory to drain.
     * updateBQAck signals the condition when a success ack empties the inventory.
     */
    private static final ReentrantLock ACK_LOCK = new ReentrantLock();
    private static final Condition ACK_AVAILABLE = ACK_LOCK.newCondition();
    
    
    /**
     * Makes sure the AR stats definitions are loaded once, either on the first initiateAR or on
     * the first incoming packet.
     */
    private static boolean isBQStatsRegistered = false;
    
    private static boolean isARInProgress = false;
    /**
     * Shown as the progress title. getARProgress compares it to the exact text "BQPacket
     * transmission started", so that literal must stay the same in both places.
     */
    private static String arProgress = "Yet to start";
    private static boolean isStatsEnabled = true;

 
    // registers the BQ status collector
    static {
        // Runs once when the class loads, so status collection is available before any queue
        // registers.
        StatusCollector.register(new BQStatusCollector());
    }
    
    /////////************** Regular Methods ***********////////////
    
    public static void register(BufferedQueue bq) {
        // A second queue with the same path and name replaces the first in the map.
        bqInventoryMap.put(bq.getFilePath()+"/"+bq.getFileName(), bq);
    }
    
    public static void unRegister (BufferedQueue bq) {
    	bqInventoryMap.remove(bq.getFilePath()+"/"+bq.getFileName());
    }
    
    /////////************** AR Methods ***********////////////
    
    public static void createBQAckConnection() {
    	// Starts 20 ack sender threads with IDs 1 to 20. Each one opens its own ack connection
    	// inside run(). Because IDs start at 1 and the list begins empty, index i-1 is the thread
    	// that was just added.
    	try {
    		 for(int i = 1; i <= 20; i++) {
    	    		bqAckWriterThreads.add(new BQAckPacketWriter(bqAckPacketWriterLBQ, i));
    	    		bqAckWriterThreads.get(i-1).start();
    	    	}
    	} catch(Exception e) {
    		LOGGER.log(Level.SEVERE, "HB--> Error while creating BQACKWriter Threads", e);
    	}
    }
    
    /**
     * Returns how many threads interrupt() was called on, which includes threads that have already
     * ended. Interrupting a thread that is blocked in take() makes its run loop exit and close the
     * connection.
     */
    public static int interruptBqAckWriterThreads() {
    	int count = 0 ;
    	for(Thread t : bqAckWriterThreads) {
    		try {
        		t.interrupt();
        		count++;
        	} catch(Exception e) {
        		LOGGER.log(Level.SEVERE, "HB--> Error while interrupting BQACKWriterThread", e);
        	}
    	}
    	return count;
    }
    
    /**
     * Returns false and changes nothing when threadCount is zero or negative. Otherwise it resets
     * the run state, lists the files and starts the writers. It returns true even when there was
     * nothing to send, in which case it reports COMPLETED to ARManager right away.
     */
    public static boolean initiateAR(String wnet, int threadCount, BQARModule arModule) throws Exception {
        if(threadCount > 0) {
        	isARInProgress = true;
        	arProgress = "BQAR initiated";
        	clear();
        	if(!isBQStatsRegistered){
        		addBQARInfluxStats();
        	}
        	int semaphorePermits;
        	try{
        	 // The permit count is MAXIMUM_IN_MEMORY divided by the average file size in thousands
        	 // of bytes. For example, 100,000,000 bytes across 1000 files gives 100,000 / 1000 =
        	 // 100, then 350000 / 100 = 3500, which the cap cuts to 1000. If the size is below
        	 // 1000 bytes or there are no files, the long division by zero throws and the catch
        	 // uses threadCount instead.
        	 semaphorePermits = (int) (MAXIMUM_IN_MEMORY / (getTotalSize()/ 1000 / getTotalFilesCount() ));
        	 if (semaphorePermits > 1000) {  
                 semaphorePermits = 1000;  
        	 } else if (semaphorePermits < 0){
        		 semaphorePermits = threadCount;
        	 }
        	} catch (Exception e) {
        		semaphorePermits = threadCount;
        	}
        	// The semaphore is rebuilt for every run, so permits held from a previous run do not
        	// carry over.
        	semaphore = new Semaphore(semaphorePermits);
            BQInventory.arModule = arModule;
            BQInventory.wnet = wnet;
            bqPacketWriterBLQ = new LinkedBlockingQueue<>();
            //adding file paths in BLQ for further writing in bq channel.
            for(Entry<String, BufferedQueue> entry : bqInventoryMap.entrySet()) {
                // Per-queue count, used only for the log line below.
                int count = 0;
                BufferedQueue bq = entry.getValue();
                if(bq.isAREnabled() == true) {
                    // Each AR-enabled queue is closed before its directory is listed. abortAR
                    // reopens these queues.
                    bq.close();
                    File fileDir = new File(bq.getFilePath());
                    File[] listOfFiles = fileDir.listFiles();
                    if(listOfFiles != null) {
                        for(File file :  listOfFiles) {
                    		if(file.isDirectory()) {
                    			LOGGER.warning("BQWARN--> File is a directory; Hence skipping; file=" + file.toString());
                    			continue;
                    		}
                    		else if(bqARInventory.containsKey(file.toString())) {
                    			LOGGER.warning("BQWARN--> File is has been already added; Hence skipping; file=" + file.toString());
                    			continue;
                    		}
                            // The path is queued and its stat recorded in the same step, so every
                            // path a writer polls already has a BQPacketStat to look up.
                            bqPacketWriterBLQ.add(file.toString());
                            BQPacketStat bqps = new BQPacketStat();
                            bqps.setStartTime(System.currentTimeMillis());
                            bqARInventory.put(file.toString(), bqps);
                            count++;
                        }
                    }
                LOGGER.info("NSAR--> queue = "+bq.getFilePath() + " filecount = "+count);
                } else {
                    LOGGER.info("NSAR--> AR disabled for queue = " +entry.getKey());
                }
                
                
                }
            	// totalFilesCount here is the number of files actually listed, not the
            	// getTotalFilesCount figure used for the permits.
            	totalDataSize = getTotalSize();
                totalFilesCount = bqARInventory.size();
            // With no files, no writer thread starts. Without writer threads, nothing would ever
            // report completion, so it is reported here.
            if(bqPacketWriterBLQ.isEmpty() == true) {
                LOGGER.info("HBAR--> No bq files found with AR enabled");
                ARManager.updateStatus(arModule, ARConstants.Perform.COMPLETED, " No BQ files found ");
                return true;
            }
            
            // start thread workers for writing packets using bq channel.
            
            for (int i=1;i<=threadCount;i++) {
                // All writer names are registered before any writer starts. Otherwise an early
                // writer could find the map empty and report completion while others are still
                // sending.
                bqPacketWriterThreadInventory.put("BQDT-"+i, "");
            }
            for (int i=1;i<=threadCount;i++) {
                new Thread(new BQPacketWriter(bqPacketWriterBLQ, i)).start();
            } 
            LOGGER.info("NSAR--> BQPacketWriter started successfully. threadCount="+threadCount+" totalfilesCount="+totalFilesCount);
            arProgress = "BQPacket transmission started";
            return true;      
        }
        return false;        
    }
    
    /**
     * Reopens only the AR-enabled queues, which are the ones initiateAR closed. Files already sent
     * are not recalled.
     */
    public static void abortAR() {
    	int count = 0;
        for(Entry<String, BufferedQueue> entry : bqInventoryMap.entrySet()) {
            BufferedQueue bq = entry.getValue();
            if(bq.isAREnabled() == true) {
            	bq.open();
            	count++;
            }
        }
        LOGGER.info("BQAR--> Inside AbortAR; re-opened BQ's Count=" + count);
    }
    
    /**
     * An exception stops the loop, so the returned count is the number of queues closed before the
     * failure. reopen behaves the same way for opening.
     */
    public static int shutDown() {
    	int count = 0;
    	try {
	    	for(Entry<String, BufferedQueue> entry : bqInventoryMap.entrySet()) {
	            BufferedQueue bq = entry.getValue();
	            bq.close();
	            count++;
	        }
    	}catch(Exception e) {
    		LOGGER.log(Level.SEVERE, "Exception while closing BufferedQueues. ", e);
    	}
    	LOGGER.info("BufferedQueue ShutDown--> Closed BQ Count=" + count);
    	return count;
    }
    
    public static int reopen() {
    	int count = 0;
    	try {
	    	for(Entry<String, BufferedQueue> entry : bqInventoryMap.entrySet()) {
	            BufferedQueue bq = entry.getValue();
	            bq.open();
	            count++;
	        }
    	}catch(Exception e) {
    		LOGGER.log(Level.SEVERE, "Exception while ReOpening BufferedQueues. ", e);
    	}
    	LOGGER.info("BufferedQueue reopen--> reopened BQ Count=" + count);
    	return count;
    }
    
    
    public static String getWnet() {
        return wnet;
    }

    /**
     * A null payload is ignored and not counted. Every other packet is queued to the reader pool
     * and counted in inCount.
     */
    public static void addBQPacket(byte[] data) {

    	if(!isBQStatsRegistered){
    		addBQARInfluxStats();
    	}
        if(data != null) {
            tpe.execute(new BQPacketReader(data));
            inCount.incrementAndGet();
        } 
    }   
    
    /**
     * Takes the ack map built by BQPacketReader, with keys filepath, writestatus, errorcode and
     * errormsg. A success ack stores timings in the success map, and a failed ack stores the error
     * in the error map.
     */
    public static void updateBQAck(Hashtable<String, String> writeStatus) {
    	String filePath = writeStatus.get("filepath");
    	
    	// Removing the entry first means a second ack for the same path finds null and returns
    	// early. That keeps it from releasing a second permit or decrementing the thread count
    	// twice.
    	BQPacketStat bqps = bqARInventory.remove(filePath);
    	
    	if(bqps == null) {
    		LOGGER.warning("BQWARN--> BQPacketStat is empty for filePath="+filePath+"; Hence skipping writeStatus update;; writeStatus="+writeStatus);
    		return;
    	}
    	// Both success and failure free the sender's in-flight slot, so an error ack still lets
    	// the writer go on sending.
    	threadPacketCount.get(bqps.getWorkerThreadName()).decrementAndGet();
    	semaphore.release();
    	boolean status = Boolean.parseBoolean(writeStatus.get("writestatus")); 
    	if(status) {
    		// Ack time is measured from when the file was listed in initiateAR. Transfer time is
    		// measured from when the writer got its permit. A file listed at t=0, sent at 400 and
    		// acked at 1000 has an ack time of 1000 and a transfer time of 600.
    		bqps.setAckTime(System.currentTimeMillis() - bqps.getStartTime());
    		long transferTime = System.currentTimeMillis() - bqps.getTransferStartTime();
    		bqps.setTransferTime(transferTime);
    		bqARSuccessAckMap.put(filePath, bqps);
    		totalAckReceived.incrementAndGet();
    		totalAckReceivedTime.addAndGet(transferTime);
    		StatsDB.addData("bqarstats", DC.getServertype(), DC.getCluster(), ARManager.getARIp(), ARManager.getVersion(),
    				filePath, 0, 1, 0, 0, transferTime, 0, 0);
    		// The signal wakes the finishing writer as soon as the last pending file is acked, so
    		// it does not have to wait out its 2-second timeout.
    		ACK_LOCK.lock();
    		try {
    			if(bqARInventory.isEmpty()) {
    				ACK_AVAILABLE.signal();
    			}
    		} finally {
    			ACK_LOCK.unlock();
    		}
    		return;
    	}
    	// The reader sends code 0 when the write returned false and 1 when it threw. A missing or
    	// non-numeric code is recorded as -2. Failed acks do not signal ACK_AVAILABLE.
    	try {
    		bqps.setErrorCode(Integer.parseInt(writeStatus.get("errorcode")));
    	} catch(Exception e) {
    		bqps.setErrorCode(-2);
    	}
		bqps.setErrorMsg(writeStatus.get("errormsg"));
    	bqARErrorAckMap.put(filePath, bqps);
    }
    
    /**
     * The counts are not exclusive: one queue can count as AR-enabled, backlogged and empty at the
     * same time.
     */
    public static LinkedHashMap<String, Object> getStatus() {
        int arCount = 0;
        int backlogCount = 0;
        int zerodataCount = 0;
        LinkedHashMap<String, Object> bufferedQueueStatus = new LinkedHashMap<>();
        for(Entry<String, BufferedQueue> entry : bqInventoryMap.entrySet()) {
            if(entry.getValue().isAREnabled()) {
                arCount++;
            }
            if(entry.getValue().isOverFlowed()) {
                backlogCount++;
            }
            if(entry.getValue().size() == 0) {
                zerodataCount++;
            }
        }
        bufferedQueueStatus.put("Number of BQs", bqInventoryMap.size());
        bufferedQueueStatus.put("No. of AR Enabled BQs", arCount);
        bufferedQueueStatus.put("Number of BQs with Backlog", backlogCount);
        bufferedQueueStatus.put("Number of BQs with Zero Data", zerodataCount);
        // The key list is taken before "_order" is added, so it names only the four count entries,
        // in insertion order.
        ArrayList<String> bufferedQueueStatusOrder = new ArrayList<>(bufferedQueueStatus.keySet());
        bufferedQueueStatus.put("_order", bufferedQueueStatusOrder);
        return bufferedQueueStatus;
    }
    
    public static LinkedHashMap<String, Object> getDetailedStatus() {
        LinkedHashMap<String, Object> bufferedQueueStatus = new LinkedHashMap<>();
        for(Entry<String, BufferedQueue> entry : bqInventoryMap.entrySet()) {
            bufferedQueueStatus.put(entry.getKey(), entry.getValue().getDetailedStatus());
        }
        return bufferedQueueStatus;
    }
    
    /**
     * fileName must be the full registry key, which is path plus "/" plus name, and not the bare
     * file name.
     */
    public static LinkedHashMap<String, Object> getDetailedStatus(String fileName) {
        if(!bqInventoryMap.containsKey(fileName)) {
            LinkedHashMap<String, Object> errorStatus = new LinkedHashMap<>();
            errorStatus.put("Error", "Invalid Buffered Queue Name");
            return errorStatus;
        }
        return bqInventoryMap.get(fileName).getDetailedStatus();
    }
    
    
    /**
     * Sends ack strings back to the peer over a dedicated ack connection, one string per write, in
     * the order it takes them from the shared queue.
     */
    private static class BQAckPacketWriter extends Thread{
    	int threadID = -1;
    	String threadName = null;
    	BQAckConnection bqAckConn = null;
    	LinkedBlockingQueue<String> lbq = null;
    	
    	public BQAckPacketWriter(LinkedBlockingQueue<String> lbq, int threadID) {
			this.lbq = lbq;
			this.threadID = threadID;
			threadName = "BQAck-"+threadID;
			setName(threadName);
		}
    	
    	@Override
    	public void run() {
    		try {
    	    	bqAckConn = new BQAckConnection();
        		// The connection goes to ARManager's address and GAC port and not to wnet, so acks
        		// travel on a separate channel from the data.
        		bqAckConn.init(ARManager.getARIp()+":"+ARManager.getGACPort(), new BQAckWSHandler(), false);
        		LOGGER.info("HB--> bqack connection created successfully - threadName="+threadName);
        		do{
    				// take() blocks until an ack is queued. The loop ends only through an
    				// interrupt or an exception, and then the finally block closes the connection.
    				String ackFile = lbq.take();
    				if(ackFile == null && lbq.isEmpty()) {
    					LOGGER.info("BQARDEBUG--> ackQueue is empty.");
    					break;
    				}
                    StatsDB.addData("bqarstats", DC.getServertype(), DC.getCluster(), ARManager.getARIp(), ARManager.getVersion(),
                            ackFile, 0, 0, 0, 0, 0, 0, 1);
    				LOGGER.info("BQARDEBUG--> sending ackPacket. file=" + ackFile);
					bqAckConn.write(ackFile.getBytes());
					LOGGER.info("BQARDEBUG--> ackPacket SENT. file=" + ackFile);
    			}while(true);
    		} catch(InterruptedException e) {
    			LOGGER.log(Level.SEVERE, "HB--> BQAckPacketWriter thread Interrupted. id="+threadID, e);
    		} catch(Exception e) {
    			LOGGER.log(Level.SEVERE, "HB--> Error inside BQAckPacketWriter thread id="+threadID, e);
    		} finally {
    			if(bqAckConn != null) {
    				bqAckConn.close();
    				bqAckConn =null;
    			}
    		}
    	}
    }
    
    /**
     * Sends the queued files until the work queue is empty. The last writer to finish also
     * finalizes the AR run.
     */
    private static class BQPacketWriter implements Runnable {
        int threadID = -1;
        String threadName=null;
        BQDTConnection conn = null;
        LinkedBlockingQueue<String> lbq = null;
        
        public BQPacketWriter(LinkedBlockingQueue<String> lbq, int threadID) {
            this.lbq = lbq;
            this.threadID = threadID;
            threadName = "BQDT-"+threadID;
            // The packet counter is created in the constructor, before the thread starts, so
            // updateBQAck can find it as soon as this thread writes.
            threadPacketCount.put(threadName, new AtomicLong());
        }
        
        @Override
        public void run() {
        	Thread.currentThread().setName(threadName);
        	long startTime = System.currentTimeMillis();
            try {
            	conn = new BQDTConnection();
            	conn.init(getWnet(), new BQWSHandler(), false);
                do{
                    // A null result after the 100 ms poll, with the queue still empty, ends the
                    // loop. Because the queue was filled before any thread started, nothing is
                    // added later.
                    String filePath = lbq.poll(100, TimeUnit.MILLISECONDS);
                    if(filePath == null && lbq.isEmpty()) {
                        break;
                    }
                    long st  = System.currentTimeMillis();
                    File file = new File(filePath);
                    byte[] data = FileUtil.readAllBytes(file);
                    
                    // The bytes counted as sent are added as soon as the file is read, even if
                    // packetizing then fails and the file is skipped.
                    totalDataSizeSent.addAndGet(file.length());
                    BQPacketStat bqps = bqARInventory.get(filePath);
                    bqps.setFileLoadTime(System.currentTimeMillis()-st);
                    bqps.setFileSize(data.length);
                    BQPacket bqpacket = BQPacketizer.getPacketFromData(System.currentTimeMillis(), 0, filePath, data);
                    
                    // A file skipped here never takes a permit or gets an ack, so it stays in
                    // bqARInventory and is reported as un-acked at the end.
                    if(bqpacket == null) {
                        LOGGER.info("NS--> BQPacket is null " + filePath);
                        continue;
                    }
                    data = bqpacket.getCompletePacketData();
                    
                    if(data == null) {
                        LOGGER.info("NS--> BQCompletePacket is null "+ filePath);
                        continue;
                    }
                    // sending packet to channel        
                    semaphore.acquire();
                    
                    // The transfer clock starts after the permit is granted, so time spent blocked
                    // on the semaphore is not part of transferTime.
                    bqps.setTransferStartTime(System.currentTimeMillis());
                    
                    conn.write(data);
                    outCount.incrementAndGet();
                    // The thread name is set after the write. An ack that arrived before this line
                    // would look up the count under a null name.
                    bqps.setWorkerThreadName(threadName);
                    threadPacketCount.get(threadName).incrementAndGet();
        			StatsDB.addData("bqarstats", DC.getServertype(), DC.getCluster(), ARManager.getARIp(), ARManager.getVersion(),
                            filePath, 1, 0, data.length, 0, 0, 0, 0);
                }while(true);
            }catch(Exception e) {
                LOGGER.log(Level.SEVERE, "NS--> Error inside BQPacketWriter thread id="+threadID, e);
            }finally {
                // Runs on normal exit and on error, so a writer that failed still drops out of the
                // inventory and lets finalization happen.
                bqPacketWriterThreadInventory.remove(threadName);
                if(bqPacketWriterThreadInventory.isEmpty()) {
                	ACK_LOCK.lock();
                	try {
                		int retryCount =0 ;
                		// Waits for acks while holding ACK_LOCK. retryCount runs from 0 to 3, so
                		// there are at most four 2-second waits (about 8 seconds), and the loop
                		// stops early once bqARInventory is empty.
                		do {
                			if(bqARInventory.isEmpty() == true) {
                				break;
                			}
                			ACK_AVAILABLE.await(2, TimeUnit.SECONDS);
                			retryCount++;
                		}while(retryCount <= 3);
                	} catch(Exception e) {
                		LOGGER.log(Level.SEVERE, "HB--> Error while ackLock-await, 6sec", e);
                	} finally {
                		ACK_LOCK.unlock();
                	}
                    //start validation here for AR 
                    if(bqARErrorAckMap.isEmpty() == true && bqARInventory.isEmpty() == true ) {
                    	// Both branches report COMPLETED with the same "acked/listed files
                    	// (bytes)" summary. The else branch also logs the un-acked paths and the
                    	// error acks.
                    	try {
                    		ARManager.updateStatus(arModule, ARConstants.Perform.COMPLETED, totalAckReceived.get() +"/"+totalFilesCount+" files ("+ HumanReadable.getMemSize(totalDataSizeSent.get())+") Transferred ");
                    	} catch (Exception e) {
                    		LOGGER.log(Level.FINE, "NS--> Exception while calling updateStatus inside BQInventory", e);
                    	}
                    } else {
                        LOGGER.severe("NSERR--> Un-Acked BQ's: " + bqARInventory.size() + " Ack with Error: " + bqARErrorAckMap + " Un-Acked BQ's " +bqARInventory.keySet());
                    	try {
                    		ARManager.updateStatus(arModule, ARConstants.Perform.COMPLETED, totalAckReceived.get() +"/"+totalFilesCount+" files ("+ HumanReadable.getMemSize(totalDataSizeSent.get())+") Transferred ");
                    	} catch (Exception e) {
                    		LOGGER.log(Level.FINE, "NS--> Exception while calling updateStatus inside BQInventory", e);
                    	}
                    }
                    // Clearing the in-progress flag makes getARProgress return an empty map from
                    // now on.
                    arProgress = "BQAR completed";
                    isARInProgress = false;
                    LOGGER.info("NSAR--> BQ Files written count="+outCount.get()+" Total Data Size Transfered = "
                    +HumanReadable.getMemSize(totalDataSizeSent.get())+
                    " Raw Size: "+HumanReadable.getMemSize(totalDataSizeSent.get()));
                    // The four numbers sent here are total files, total bytes, files still
                    // un-acked and error acks, in that order.
                    StatsDB.addData("bqarstatus", DC.getServertype(), DC.getCluster(), ARManager.getARIp(), 
                            ARManager.getVersion(), totalFilesCount, totalDataSize, bqARInventory.size(), bqARErrorAckMap.size());
                }
                int counter = 0;
                
                // Every writer, not just the last one, waits for its own in-flight packets to be
                // acked before closing its connection. counter goes from 0 to 20, so there are at
                // most 21 one-second sleeps.
                while(threadPacketCount.get(threadName).get() != 0 && counter++ <= 20) {
                	try {
                		Thread.sleep(1000);
                	} catch(InterruptedException e) {
                		LOGGER.fine( "NS--> Thread Interrupted ");
                	}
                }
            	
            	conn.close();
            	
                LOGGER.info(threadName +" ended, Time Taken = "+ (System.currentTimeMillis()-startTime)+"ms");
            }
        }
    }
    
    /**
     * Handles one received packet on the pool. It decodes the packet, writes the file to its
     * original path, and always queues an ack, whether the write succeeded or failed.
     */
    private static class BQPacketReader implements Runnable {
    	byte[] data = null;
    	Hashtable<String, String> ackstat;
    
    	public BQPacketReader(byte[] data) {
    		this.data = data;
    		this.ackstat = new Hashtable<String, String>();
    	}
    	public void run() {
    		String filePath = null;
    		Boolean writeStatus = false;
    		try {
				// The path inside the packet comes from the sender, so it is checked against the
				// registered queue directories below before anything is written.
				BQPacket bqpacket = BQPacketizer.getDataFromPacket(data);
				filePath = new String(bqpacket.getFilePathData(), "UTF-8");
				ackstat.put("filepath", filePath);
				File file = new File(filePath);
				if(!isInQueueDirectory(file)) {
					throw new IOException("File path is not inside a registered queue directory");
				}
    			StatsDB.addData("bqarstats", DC.getServertype(), DC.getCluster(), ARManager.getARIp(), ARManager.getVersion(),
                        filePath, 0, 0, 0, data.length, 0, 1, 0);
    			// FileUtil.writeAllBytes reports failure by returning false, which becomes error
    			// code 0. An exception anywhere in the try block becomes error code 1, with the
    			// exception message as the error text.
    			writeStatus = FileUtil.writeAllBytes(bqpacket.getData(), file);
    			if(writeStatus == false) {
    				ackstat.put("errorcode", "0");
    				ackstat.put("errormsg", "IOException while writing in file");
    			}
    			writeCount.incrementAndGet();
    		} catch (Exception e) {
    			ackstat.put("errorcode", "1");
    			ackstat.put("errormsg", e.getMessage());
    			
    			LOGGER.log(Level.SEVERE, "NS--> Error inside BQPacketReader inside BQInventory filePath=" + filePath, e);
    		} finally {
    			//send ack
    			try {
    				// writeStatus stays false unless the write returned true. So an ack is sent,
    				// marked as failed, even when decoding failed and filepath is missing.
    				ackstat.put("writestatus", ""+writeStatus);
                    ackstat.put("attempt", ""+1);
    				bqAckPacketWriterLBQ.add(HttpDataWraper.getString(ackstat));
    				LOGGER.info("VS --> Send ack for file = "+filePath);
    			} catch (Exception e) {
    				LOGGER.log(Level.SEVERE, "NS--> Error while sending error-ack in finally-BQPacketReader. filePath=" + filePath, e);
    			}
    		}
    	}
    }
    
    /**
     * Accepts a file only when its canonical parent directory equals the canonical directory of
     * some registered queue. Paths that climb out with ".." and files inside subdirectories of a
     * queue are both rejected. A path whose canonical form has no parent returns false.
     */
    private static boolean isInQueueDirectory(File file) throws IOException {
    	File parent = file.getCanonicalFile().getParentFile();
    	if(parent == null) {
    		return false;
    	}
    	for(BufferedQueue bq : bqInventoryMap.values()) {
    		if(parent.equals(new File(bq.getFilePath()).getCanonicalFile())) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Replaces each collection and counter with a new instance instead of emptying the old one.
     * Maps returned earlier by getARStatus keep their old contents, and reader tasks already
     * submitted keep running on the previous executor.
     */
    public static void clear() {
    	bqARSuccessAckMap = new Hashtable<String, BQPacketStat>();
    	bqARErrorAckMap = new Hashtable<String, BQPacketStat>();
    	bqARInventory = new Hashtable<String, BQPacketStat>();
    	wnet = null;
    	bqPacketWriterBLQ = null;
    	bqPacketWriterThreadInventory = new ConcurrentHashMap<>();
    	bqPacketReaderBLQ = new LinkedBlockingQueue<>();
    	tpe = new ThreadPoolExecutor(50, 100, 1, TimeUnit.SECONDS, bqPacketReaderBLQ);
    	arModule = null;
        inCount  = new AtomicLong(0l);
        outCount = new AtomicLong(0l);
        writeCount = new AtomicLong(0l);
        totalDataSizeSent = new AtomicLong(0l);
        totalAckReceived = new AtomicLong(0l);
        totalAckReceivedTime = new AtomicLong(0l);
    }
    
    /**
     * Adds up the directory sizes of AR-enabled queues only. A queue whose path is not a directory
     * is logged and counted as zero.
     */
    public static long getTotalSize() {
    	long size = 0;
    	for(Entry<String, BufferedQueue> entry : bqInventoryMap.entrySet()) {
			BufferedQueue bq = entry.getValue();
			if (bq.isAREnabled() == true) {
				String filePath = bq.getFilePath();
				File directory = new File(filePath);
				if (directory != null && directory.isDirectory()) {
					size += FileUtil.getDirSize(directory);
				}else{
					LOGGER.log(Level.INFO, "BQAR--> getTotalSize - directory not found:{0}", filePath);
				}
			}
		}
        return size;
    }
    
    /**
     * Counts files the same way getTotalSize measures bytes: AR-enabled queues only, and missing
     * directories count as zero.
     */
    public static long getTotalFilesCount() {
    	long count = 0;
    	for(Entry<String, BufferedQueue> entry : bqInventoryMap.entrySet()) {
			BufferedQueue bq = entry.getValue();
			if (bq.isAREnabled() == true) {
				String filePath = bq.getFilePath();
				File directory = new File(filePath);
				if (directory != null && directory.isDirectory()) {
					count += FileUtil.getFilesCount(directory);
				}else{
					LOGGER.log(Level.INFO, "BQAR--> getTotalFilesCount - directory not found:{0}", filePath);
				}
			}
		}
        return count;
    }
    public static Map<String, String> getARProgress(){
        Map<String, String> arMap = new HashMap<>();
        // Returns an empty map when no run is in progress.
        if(isARInProgress){
            if( totalFilesCount == 0 ){
            	getTotalFilesCount();
            }
            try{
                // Percent is computed with integer division. For example, 250 acks of 1000 files
                // gives (100 * 250) / 1000 = 25. With totalFilesCount at 0 the division throws,
                // and the catch reports 100.
                arMap.put("Progress", Long.toString((100 * totalAckReceived.get())/totalFilesCount));
                if(arProgress.equals("BQPacket transmission started")) {
                	arMap.put("Title", totalAckReceived.get() +"/"+ totalFilesCount+" files ("
                            + HumanReadable.getMemSize(totalDataSizeSent.get()) +") Transfered ");
                } else {
                	arMap.put("Title", arProgress);
                }
            } catch (Exception e) {
                arMap.put("Progress", "100");
                arMap.put("Title", arProgress);
            }
        }
        return arMap;
    }
    
    /**
     * The inventory and error map are put into the result by reference, so the caller sees them
     * change as acks arrive until clear() replaces them.
     */
    protected static Hashtable<String, Object> getARStatus(){
        Hashtable<String, Object> arStatus = new Hashtable<>();
        if(totalFilesCount == 0){
        	getTotalFilesCount();
        }
        arStatus.put("Total Files count",totalFilesCount);
        arStatus.put("Total Files Sent",outCount.get());
        arStatus.put("Ack count for Files Sent",totalAckReceived.get());
        arStatus.put("BQ AR Inventory",bqARInventory);
        arStatus.put("BQ AR Error Map",bqARErrorAckMap);
        
        if(totalDataSize == 0){
        	getTotalSize();
        }
        arStatus.put("Total Memory Size",HumanReadable.getMemSize(totalDataSize));
        arStatus.put("Total Memory Sent",HumanReadable.getMemSize(totalDataSizeSent.get()));
        try{
        	arStatus.put("Transfer Percentage", 100*totalAckReceived.get()/totalFilesCount);
        }
        catch(Exception e){
        	arStatus.put("Transfer Percentage", 100);
        }
        return arStatus;
    }
    protected static Hashtable<String, Object> getDetailedARStatus(){
        Hashtable<String, Object> arStatus = new Hashtable<>();
        if(totalFilesCount == 0){
        	getTotalFilesCount();
        }
        arStatus.put("Total Files count",totalFilesCount);
        arStatus.put("Total Files Sent",outCount.get());
        arStatus.put("Ack count for Files Sent",totalAckReceived.get());
        arStatus.put("BQ AR Inventory",bqARInventory);
        arStatus.put("BQ AR Error Map",bqARErrorAckMap);
        if(totalDataSize == 0){
        	getTotalSize();
        }
        arStatus.put("Total Memory Size",HumanReadable.getMemSize(totalDataSize));
        arStatus.put("Total Memory Sent",HumanReadable.getMemSize(totalDataSizeSent.get()));
        try{
        	arStatus.put("Transfer Percentage", 100*totalAckReceived.get()/totalFilesCount);
        }
        catch(Exception e){
        	arStatus.put("Transfer Percentage", 100);
        }
        arStatus.put("Total ack recived",totalAckReceived.get());
        try{
        	// The average is total transfer milliseconds divided by the ack count. For example, 3
        	// acks totaling 900 ms gives 300 ms. With no acks the division throws and this entry
        	// is left out.
        	arStatus.put("per File transfer Time",HumanReadable.getDuration(totalAckReceivedTime.get()/totalAckReceived.get())); 
        } catch(Exception e){}
        
        // Maps each failed path to its error message. "Error" is set to "Nil" when there are none.
        Hashtable<String, Object> errStatus = new Hashtable<String, Object>();
        for(String filePath : bqARErrorAckMap.keySet()) {
        	errStatus.put(filePath, bqARErrorAckMap.get(filePath).getErrorMsg());
        }
        if(errStatus.size() == 0) {
        	arStatus.put("Error", "Nil");
        } else {
        	arStatus.put("Error", errStatus);
        }
        return arStatus;
    }
    
    /**
     * Defines the schemas for the two measurements that the AR code writes. The bqarstats calls
     * pass seven numbers, and the last group here names seven fields. For example, a writer passes
     * 1 and the packet length in the first and third places, which line up with sentfiles and
     * sentdatasize.
     */
    private static void addBQARInfluxStats() {
        Hashtable<String, String> defs = new Hashtable<String, String>();
        defs.put("bqarstats", "[[\"qos\",\"qos_gridandsysteminfo\",\"\",\"bqarstats\",false,,,,2000],"
          +"[\"servertype\",\"cluster\",\"destinationip\",\"versionid\"],"
          +"[\"filename\"],"
          +"[\"sentfiles\",\"ackreceivedfiles\",\"sentdatasize\",\"receiveddatasize\",\"transfertime\",\"receivedfiles\",\"acksent\"]]");
        
        // bqarstatus has no per-file tag and four fields, matching the four totals passed when a
        // run finishes.
        defs.put("bqarstatus", "[[\"qos\",\"qos_gridandsysteminfo\",\"\",\"bqarstatus\",false],"
          +"[\"servertype\",\"cluster\",\"destinationip\",\"versionid\"],"
          +"[],"
          +"[\"sentfiles\",\"sentdatasize\",\"acksmissing\",\"erroracks\"]]"); 
          
        
        if(StatsConf.loadStatsKeyDef(defs)){
        	StatsDB.initialize();
        }
        // Set even when loading the definitions returns false, so the definitions are loaded at
        // most once.
        isBQStatsRegistered =true;
    }
    /////////************** Below CallBack Methods For Data Collector ***********////////////
    
    // Count of buffered queues per category
    protected static Hashtable<String, AtomicInteger> getSummary() {
    	// Counts queues per category. putIfAbsent creates the counter the first time a category is
    	// seen, and later queues only increment it.
    	Hashtable<String, AtomicInteger> categoryVsCount = new Hashtable<>();

    	for (String bqPath : bqInventoryMap.keySet()) {
    		BufferedQueue bq = bqInventoryMap.get(bqPath);
    		categoryVsCount.putIfAbsent(bq.getCategory(), new AtomicInteger(0));
    		categoryVsCount.get(bq.getCategory()).getAndIncrement();  
    	}
    	return categoryVsCount;
    }

    // Details for buffered queues matching the given category / subcategory
    protected static LinkedHashMap<String, Object> getStats(String category, String subcategory) {
    	LinkedHashMap<String, Object> result = new LinkedHashMap<>();

    	for (String bqPath : bqInventoryMap.keySet()) {
    		BufferedQueue bq = bqInventoryMap.get(bqPath);

    		// Matching is a case-insensitive substring test. Both filters must match when both are
    		// given, only category is checked when subcategory is empty, and with an empty
    		// category every queue is returned, even if a subcategory is given.
    		if (!(CommonUtil.isEmpty(category)) && !(CommonUtil.isEmpty(subcategory))) {
    			if (bq.getCategory().toLowerCase().contains(category.toLowerCase()) && 
    					bq.getSubCategory().toLowerCase().contains(subcategory.toLowerCase())) {
    				result.put(bqPath, bq.getDetailedStatus());
    			}
    		} else if (!(CommonUtil.isEmpty(category)) && (CommonUtil.isEmpty(subcategory))) {
    			if (bq.getCategory().toLowerCase().contains(category.toLowerCase())) {
    				result.put(bqPath, bq.getDetailedStatus());
    			}
    		} else {
    			result.put(bqPath, bq.getDetailedStatus());
    		}
    	}
    	return result;
    }

    // Details of all non-empty buffered queues
    protected static LinkedHashMap<String, Object> getStats() {
        // Skips queues whose isEmpty is true. getStatus counts empty queues by size() instead.
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        for (String bqPath : bqInventoryMap.keySet()) {
        	BufferedQueue bq = bqInventoryMap.get(bqPath);
            if (!bq.isEmpty()) {
                result.put(bqPath, bq.getDetailedStatus());
            }
        }
        return result;
    }
    
    public static void disableStats() {
    	isStatsEnabled = false;
    }

    public static void enableStats() {
    	isStatsEnabled = true;
    }
    
    /////////***************** Influx Stats for BQ ****************//////////
    
    public static void updateBQStats() {
    	// Each queue's counters are read and reset in one call. Running this with stats disabled
    	// still resets them, even though nothing is written.
    	for (String bqPath : bqInventoryMap.keySet()) {
            BufferedQueue bq = bqInventoryMap.get(bqPath);
            // The first three values are passed on as in count, out count and queue size, in that
            // order.
            long[] bqstats = bq.collectStatsAndReset();
            addBQStats(bq.getCategory(), bq.getSubCategory(), bqstats[0], bqstats[1], bqstats[2]);
    	}
    }
    
    private static void addBQStats(String category, String subCategory, long incount, long outcount, long qsize) {
    	// The flag is checked for each queue and can be flipped at any time by enableStats and
    	// disableStats.
    	if(!isStatsEnabled) return;
    	// Errors are logged here instead of being thrown, so one failed stats write does not stop
    	// updateBQStats from reaching the remaining queues.
    	try {
    		StatsDB.addData("bqstat", DC.getCluster(), category, incount, outcount, qsize);	
    		StatsDB.addData("bq_servertype", DC.getCluster(), category, subCategory, incount, outcount, qsize);	
    	} catch(Exception e) {
    		LOGGER.log(Level.SEVERE, "Exception in BQStats - bqstat, bq_servertype.", e);
    	}
    }
}
