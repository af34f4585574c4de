/*
 * Moves RocksDB data from this server to the peer at ARManager.getARIp(), and initialize must
 * succeed before the other calls. File copies go as chunked HTTP POSTs, and the listener for each
 * one wakes the caller through a lock owned by that transfer. Restore, untar, init, ack,
 * sequence-number and verification calls go over the WCP pool and block until the response
 * arrives. WAL streaming runs a RocksDBStreamExecutor on its own thread; startStreaming sets the
 * static streamFlag and endStreaming clears it. A restore result comes back through
 * notifyRestoreComplete, which wakes the thread blocked in executeRemoteRestore.
 */
package com.adventnet.wms.servercommon.rocksdb;

import com.adventnet.wms.nioclient.http.EventDispatcher;
import com.adventnet.wms.nioclient.http.HttpRequest;
import com.adventnet.wms.nioclient.http.NIONetDataProcessor;
import com.adventnet.wms.nioclient.http.NetworkEventProcessor;
import com.adventnet.wms.nioclient.http.SelectorPoolFactory;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.servlet.WCPFuture;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.queue.ar.RocksDBDTConnection;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.grid.ar.ARManager;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Hashtable;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.rocksdb.TransactionLogIterator;

public class RocksDBCommunicator
{
    private static final Logger LOGGER = Logger.getLogger(RocksDBCommunicator.class.getName());

    /**
     * Default chunk size is 5 * 1024 * 1024 = 5,242,880 bytes. The upload listener reads it again
     * on every refill.
     */
    private static int transferBufferSize = 5 * 1024 * 1024;

    private static final Object restoreLock = new Object();
    /**
     * Shared between executeRemoteRestore and notifyRestoreComplete. It is set back to STANDBY
     * whenever a restore ends, whether it succeeded or failed.
     */
    private static int restoreStatus = RocksDBConstants.Restore.STANDBY;

    /**
     * While true, the stream executor keeps polling for new WAL entries. Once endStreaming clears
     * it, the loop runs only until the peer has caught up.
     */
    private static boolean streamFlag = false;
    private static RocksDBStreamExecutor streamExecutor;
    private static FutureTask<Boolean> streamFutureTask;
    /**
     * Passed to startBatch at the start of each streaming round, so a change takes effect on the
     * next round.
     */
    private static int streamBatchSize = 100;


    /**
     * Read only inside initialize, so setNIOClientThreadCount must run before initialize to have
     * any effect.
     */
    private static int nioClientThreadCount = 5;


    /**
     * Returns false at the first step that fails: pool creation, NIO startup or listener
     * registration. If the stats definitions fail to load, StatsDB is simply not initialized and
     * the method still returns true.
     */
    public static boolean initialize()
    {
        LOGGER.log(Level.INFO, "SNA-- initializing RocksDBCommunicator");
        try
        {
            LOGGER.log(Level.INFO, "SNA-- RocksDBCommunicator creating con pool");
            WCPDispatcher.createWCPConnPool(
                    RocksDBConstants.ROCKSDB_CONPOOL, DC.getServertype(), DC.getServertype(), null, RocksDBConstants.ROCKSDB_CONTEXT,
                    false, 1, "/grid/ar", ARManager.getGACPort()
                    );
        } catch (Exception wcpe) {
            LOGGER.log(Level.WARNING, "SNA-- Unable to create WCPDispatcher connection pool for RocksDB", wcpe);
            return false;
        }
        // The NIO selector pool and processors are started here only when the server mode is
        // SERVERMODE_OLD.
        if(ARManager.getServerMode() == com.adventnet.wms.servercommon.grid.ar.ARConstants.SERVERMODE_OLD)
        {
            try
            {
                LOGGER.log(Level.INFO, "SNA-- initailizing nio ");
                SelectorPoolFactory.init(7070, 3);
                NIONetDataProcessor.initialize(nioClientThreadCount, nioClientThreadCount);
                NetworkEventProcessor.initialize(2);
                EventDispatcher.initialize(nioClientThreadCount);
            }
            catch(Exception e)
            {
                LOGGER.log(Level.WARNING, "SNA-- Exception while initailizing nio ", e);
                return false;
            }
        }
        try
        {
            LOGGER.log(Level.INFO, "SNA-- RocksDBCommunicator registering listener");
            // Both listeners must register. Because of short-circuit evaluation, the callback
            // listener is not attempted when the first registration returns false.
            if( !(WCPDispatcher.registerListener(RocksDBConstants.ROCKSDB_CONTEXT, new RocksDBListener())) ||
                    !(WCPDispatcher.registerCBListener(RocksDBConstants.ROCKSDB_CONTEXT, new RocksDBCBListener())) ) {
                LOGGER.log(Level.WARNING, "SNA-- Unable to register WCPDispatcher listeners for RocksDB");
                return false;
            }
            LOGGER.log(Level.INFO, "SNA-- RocksDBCommunicator registration completed");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "SNA-- Unable to register WCPDispatcher listeners for RocksDB", e);
            return false;
        }
        // The keys "rocksdbar" and "rocksdbarfiletransfer" are the ones later passed to
        // StatsDB.addData and StatsDB.addDataInstant.
        Hashtable<String, String> statsDefs = new Hashtable<>();
        statsDefs.put("rocksdbar",
                "[[\"qos\",\"qos_rocksdb\",\"\",\"rocksdbar\",false],[\"opr\",\"servertype\"],[],[\"timetaken\"]]");
        statsDefs.put("rocksdbarfiletransfer",
                "[[\"qos\",\"qos_rocksdb\",\"\",\"rocksdbarfiletransfer\",true],[\"servertype\"],[],[\"filesize\",\"timetaken\"]]");
        if(StatsConf.loadStatsKeyDef(statsDefs) )
        {
           StatsDB.initialize();
           LOGGER.info("SNA-- RocksDBCommunicator - influx stats initialized]");
        }
        return true;
    }

    /**
     * Compression is on by default.
     */
    public static boolean transferFile(String filePath, String destPath)
    {
        return transferFile(filePath, destPath, true);
    }

    /**
     * Sends the file as a streamed, chunked POST to port 7070 at /grid/rocksdbft, with the body
     * supplied by the listener's onWriteRefill callbacks. It blocks until the listener leaves
     * STANDBY and returns true only on SUCCESS. Any exception, including one from opening the
     * file, gives false.
     */
    public static boolean transferFile(String filePath, String destPath, boolean compress)
    {
        // A new lock for each call, so two transfers running at once never wake each other.
        Object lock = new Object();
        try
        {
            LOGGER.log(Level.INFO, "SNA-- Transfering file. filePath : {0}", filePath);
            File fileToSend = new File(filePath);
            RocksDBHttpRequestEventListener listener = new RocksDBHttpRequestEventListener(fileToSend, lock, compress);
            HttpRequest httpRequest = new HttpRequest(ARManager.getARIp(), 7070, "POST", listener);
            httpRequest.setRequestURI("/grid/rocksdbft");
            httpRequest.setReadTimeout(60000);
            httpRequest.registerStreamWrite();
            httpRequest.addHeader("Transfer-Encoding", "chunked");
            httpRequest.addHeader("x-streammode", "1");
            httpRequest.addHeader("Content-Type", "application/octet-stream");
            // The headers carry the destination path, the send start time and whether the chunks
            // are deflated.
            httpRequest.addHeader("destpath", destPath);
            httpRequest.addHeader("start-time", ""+System.currentTimeMillis());
            httpRequest.addHeader("iscompressed", ""+compress);
            httpRequest.connect();

            // The listener stores its status before it takes the lock, so a transfer that finishes
            // before this block is seen by the loop test and no wait happens. Each wait is capped
            // at 300000 ms (5 minutes), after which the status is checked again.
            synchronized (lock)
            {
                while(listener.getCompletionStatus() == RocksDBConstants.FileTransfer.STANDBY)
                {
                    lock.wait(300000);
                }
            }
            if(listener.getCompletionStatus() == RocksDBConstants.FileTransfer.SUCCESS)
            {
                LOGGER.log(Level.WARNING, "SNA-- RocksDB - File Transfer Completed Successfully. filePath : {0}", filePath);
                return true;
            }
            LOGGER.log(Level.WARNING, "SNA-- RocksDB - File Transfer failed. filePath: {0}", filePath);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.WARNING, "SNA-- RocksDB - Exception while sending nio http request", e);
        }
        return false;
    }

    /**
     * Sends code 101 with the tar file name over the WCP pool, marks the restore INPROGRESS, then
     * blocks until notifyRestoreComplete wakes it. The result is the status that call stored.
     */
    public static boolean executeRemoteRestore(String tarFile) throws Exception
    {
        // This check is made before restoreLock is taken.
        if(restoreStatus == RocksDBConstants.Restore.INPROGRESS)
        {
            LOGGER.log(Level.WARNING, "SNA-- RocksDB - Restore already in progress");
            return false;
        }
        synchronized(restoreLock)
        {
            WCPDispatcher.sendData(RocksDBConstants.ROCKSDB_CONPOOL, ARManager.getARIp(), 101, tarFile);
            restoreStatus = RocksDBConstants.Restore.INPROGRESS;
            LOGGER.log(Level.INFO, "SNA-- RocksDB - restore command sent, waiting for restore response");
            // Waits with no timeout, so it returns only after notifyRestoreComplete calls notify
            // on restoreLock.
            restoreLock.wait();
        }
        if(restoreStatus == RocksDBConstants.Restore.SUCCESS)
        {
            LOGGER.log(Level.WARNING, "SNA-- RocksDB - Restore Completed Successfully");
            restoreStatus = RocksDBConstants.Restore.STANDBY;
            return true;
        }
        LOGGER.log(Level.WARNING, "SNA-- RocksDB - Restore Failed");
        restoreStatus = RocksDBConstants.Restore.STANDBY;
        return false;
    }

    /**
     * Refuses to start while an earlier stream task has not finished. Each run gets a new executor
     * and FutureTask on a plain thread, and the result is read later by endStreaming.
     */
    static boolean startStreaming() {
        if(streamFutureTask != null && !streamFutureTask.isDone()) {
            LOGGER.log(Level.WARNING, "SNA-- RocksDB - WAL stream already in progress");
            return false;
        }
        streamFlag = true;
        streamExecutor = new RocksDBStreamExecutor();
        streamFutureTask = new FutureTask<>(streamExecutor);
        Thread RocksDBWALStreamThread = new Thread(streamFutureTask);
        LOGGER.log(Level.INFO, "SNA-- RocksDB - initiating WAL stream");
        RocksDBWALStreamThread.start();
        return true;
    }

    /**
     * Clearing the flag lets the loop exit once the peer holds the latest sequence number. The
     * method then waits at most 30 seconds for the task's result, and a TimeoutException or
     * ExecutionException propagates to the caller.
     */
    static boolean endStreaming() throws Exception {
        LOGGER.log(Level.INFO, "SNA-- RocksDB - WAL stream is ending");
        streamFlag = false;
        if(!streamFutureTask.get(30, TimeUnit.SECONDS)) {
            LOGGER.log(Level.WARNING, "SNA-- WAL stream unsuccessful");
            return false;
        }
        return true;
    }

    /**
     * Closes the data connection of the current executor. Nothing happens if streaming was never
     * started.
     */
    static void abortStreaming() {
        if(streamExecutor != null) {
            LOGGER.log(Level.WARNING, "SNA-- RocksDB Aborting Stream");
            streamExecutor.abortStream();
        }
    }

    /**
     * Sends the data to grid/rocksdbuntar and blocks on the future. Returns true only when the
     * response text equals RocksDBConstants.SUCCESS.
     */
    static boolean executeRemoteUntar(String data) throws Exception {
        LOGGER.log(Level.INFO, "SNA-- sending remote untar request");
        WCPRequest req = new WCPRequest("grid/rocksdbuntar");
        req.setData(data);
        WCPFuture future = WCPDispatcher.sendRequest(RocksDBConstants.ROCKSDB_CONPOOL, ARManager.getARIp(), req, null);
        WCPResponse res = future.get();
        LOGGER.log(Level.INFO, "SNA-- remote untar response:{0}", res.getResponseData());
        return res.getResponseData().equals(RocksDBConstants.SUCCESS);
    }

    /**
     * Same request and response pattern as executeRemoteUntar, with no payload, against
     * grid/rocksdbinit.
     */
    static boolean executeRemoteRocksDBInit() throws Exception
    {
        LOGGER.log(Level.INFO, "SNA-- sending remote init request");
        WCPRequest req = new WCPRequest("grid/rocksdbinit");
        WCPFuture future = WCPDispatcher.sendRequest(RocksDBConstants.ROCKSDB_CONPOOL, ARManager.getARIp(), req, null);
        WCPResponse res = future.get();
        LOGGER.log(Level.INFO, "SNA-- remote rocksdb init and restore response:{0}", res.getResponseData());
        return res.getResponseData().equals(RocksDBConstants.SUCCESS);
    }

    /**
     * Same pattern against grid/rocksdback, with true only on a SUCCESS response.
     */
    private static boolean getWriteAck() throws Exception
    {
        LOGGER.log(Level.INFO, "SNA-- requesting write ack");
        WCPRequest req = new WCPRequest("grid/rocksdback");
        WCPFuture future = WCPDispatcher.sendRequest(RocksDBConstants.ROCKSDB_CONPOOL, ARManager.getARIp(), req, null);
        WCPResponse res = future.get();
        LOGGER.log(Level.INFO, "SNA-- write ack response:{0}", res.getResponseData());
        return res.getResponseData().equals(RocksDBConstants.SUCCESS);
    }

    /**
     * The request carries no data. The peer's response is compared with the local value passed in,
     * so a null verificationValue throws.
     */
    static boolean verifyRecord(String verificationValue) throws Exception
    {
        LOGGER.log(Level.INFO, "SNA-- requesting Verification record");
        WCPRequest req = new WCPRequest("grid/rocksdbverifyrecord");
        WCPFuture future = WCPDispatcher.sendRequest(RocksDBConstants.ROCKSDB_CONPOOL, ARManager.getARIp(), req, null);
        WCPResponse res = future.get();
        LOGGER.log(Level.INFO, "SNA-- OLD Server verification value:{0}", verificationValue);
        LOGGER.log(Level.INFO, "SNA-- NEW Server verification value:{0}", res.getResponseData());
        return verificationValue.equals(res.getResponseData());

    }

    /**
     * Replays this server's WAL to the peer in batches. A checkpoint of -1 means the next round
     * asks the peer for its latest sequence number. Any other value resumes from the last sequence
     * number the peer received before a batch failed.
     */
    private static class RocksDBStreamExecutor implements Callable<Boolean> {
        RocksDBDTConnection rocksDBDTCon;
        private long checkpoint = -1;
        /**
         * Counts rounds that resume from a checkpoint. It is never reset, so the fourth such round
         * in a whole stream run makes call return false.
         */
        private int checkpointCounter = 0;

        RocksDBStreamExecutor() {
            rocksDBDTCon = new RocksDBDTConnection();
        }

        @Override
        public Boolean call() {
            try {
                // Opens the data connection to port 7070 on the peer.
                rocksDBDTCon.init(ARManager.getARIp() + ":7070", new RocksDBWSHandler(rocksDBDTCon), true);
                long latestSeqNo=0, curSeqNo=0;
                boolean allDataSent=false;

                long walStreamStartTime = System.currentTimeMillis();

                //while this flag is set keep checking for WAL updates and send them to the passive server
                while(streamFlag || !allDataSent) {
                    curSeqNo = 0;
                    //get the latest seqNo from the passive server
                    if (!isCheckpointValid()) {
                        LOGGER.log(Level.WARNING, "SNA-- Failed to send WAL data after 3 retries");
                        return false;
                    }
                    if(checkpoint == -1) {
                        latestSeqNo= getLatestSequenceNumber();
                    } else {
                        latestSeqNo = checkpoint;
                    }
                    //if no more WAL data is to be sent then continue
                    if (RocksDBManager.getLatestSequenceNumber()==latestSeqNo) {
                        allDataSent = true;
                        continue;
                    }
                    //get the WAL iterator
                    TransactionLogIterator walIter = RocksDBManager.getUpdatesSince(latestSeqNo+1);
                    LOGGER.log(Level.INFO, "SEQ-- OLD SERVER Latest Sequence number {0}", RocksDBManager.getLatestSequenceNumber());
                    LOGGER.log(Level.INFO, "SEQ-- NEW SERVER Latest Sequence number {0}", latestSeqNo);
                    // Progress is reported only in the drain phase after endStreaming. Records
                    // left are the local latest minus the peer's last received; for example, 1200
                    // - 1150 gives "50 Records Left".
                    if(!streamFlag) {
                        RocksDBARModule.updateProgress(String.format("%d Records Left", RocksDBManager.getLatestSequenceNumber()-rocksDBDTCon.getLastReceivedSeqNo()), "100");
                    }

                    rocksDBDTCon.startBatch(streamBatchSize);
                    //send a batch of WAL data
                    while(walIter.isValid()) {
                        TransactionLogIterator.BatchResult batchResult = walIter.getBatch();
                        curSeqNo = batchResult.sequenceNumber();
                        byte[] batchData = batchResult.writeBatch().data();
                        // Each message is the 8-byte big-endian sequence number followed by the
                        // write batch bytes, so a 120-byte batch becomes a 128-byte message.
                        ByteBuffer byteBuffer = ByteBuffer.allocate(batchData.length+8);
                        byteBuffer.putLong(curSeqNo);
                        byteBuffer.put(batchData);
                        // A true result from write ends this batch early; the rest is sent in a
                        // later round.
                        if(rocksDBDTCon.write(byteBuffer.array(), curSeqNo)) {
                            break;
                        }
                        walIter.next();
                    }
                    // If the batch was not fully received, the next round resumes from the peer's
                    // last received sequence number instead of asking the peer again.
                    if(rocksDBDTCon.awaitBatchCompletion()) { //wait for all the WAL data in this batch to be sent
                        checkpoint = -1; //if passive server got the complete batch reset the checkpoint
                    } else {
                        LOGGER.log(Level.WARNING, "SNA-- WAL data failed to send");
                        checkpoint = rocksDBDTCon.getLastReceivedSeqNo(); //if passive server fails to get the complete batch make latest checkpoint as last received seqNo
                    }

                    // Computed from what the peer has actually received, so local writes that
                    // arrive during the round keep it false.
                    allDataSent = rocksDBDTCon.getLastReceivedSeqNo() == RocksDBManager.getLatestSequenceNumber();
                }

                long walStreamTime = System.currentTimeMillis()-walStreamStartTime;
                StatsDB.addData("rocksdbar", "walstreamtime",  DC.getServertype(), walStreamTime);
                RocksDBARModule.updateStatus("WAL Stream time", walStreamTime);
                RocksDBARModule.updateStatus("Total WAL records sent", rocksDBDTCon.getTotalSentCount());
                RocksDBARModule.setNumRecordsSent(rocksDBDTCon.getTotalSentCount());
                // The connection is closed here only on the normal path; after an exception it is
                // left to abortStreaming.
                rocksDBDTCon.close();
            }
            catch (Exception e) {
                LOGGER.log(Level.WARNING, "SNA-- Exception while streaming RocksDB WAL",e);
                return false;
            }
            return true;
        }

        void abortStream() {
            rocksDBDTCon.close();
        }

        boolean isCheckpointValid() {
            // Short-circuit evaluation means the counter grows only on rounds that resume from a
            // checkpoint.
            if(checkpoint == -1 || ++checkpointCounter<=3) {
                return true;
            }
            return false;
        }
    }

    /**
     * Stores the status before taking the lock, so the woken waiter reads the new value. Only one
     * waiter is woken.
     */
    public static void notifyRestoreComplete(int status)
    {
        restoreStatus = status;
        synchronized(restoreLock)
        {
            restoreLock.notify();
        }
    }

    public static void setStreamBatchSize(int streamBatchSize) {
        RocksDBCommunicator.streamBatchSize = streamBatchSize;
    }


    /**
     * onWriteRefill reads this on every call, so a change also affects a transfer already running,
     * from its next chunk on.
     */
    public static void setBufferSize(int size) {
        transferBufferSize = size;
    }

    public static int getBufferSize() {
        return transferBufferSize;
    }

    public static void setNIOClientThreadCount(int maxThreadsForIncrementalBackup)
    {
        nioClientThreadCount = maxThreadsForIncrementalBackup;
    }

    /**
     * Asks the peer for its latest WAL sequence number and parses the response text, so a
     * non-numeric response throws NumberFormatException.
     */
    public static long getLatestSequenceNumber() throws Exception
    {
        WCPRequest req = new WCPRequest("grid/rocksdbseqno");
        WCPFuture future = WCPDispatcher.sendRequest(RocksDBConstants.ROCKSDB_CONPOOL, ARManager.getARIp(), req, null);
        WCPResponse res = future.get();
        return Long.parseLong(res.getResponseData());
    }

    /**
     * Shuts down the NIO processors and dispatcher started in initialize. Exceptions are logged
     * and not rethrown, and SelectorPoolFactory is not touched.
     */
    public static void close() {
        try {
            LOGGER.log(Level.INFO, "SNA-- reinitailizing nio ");
            NIONetDataProcessor.shutdown();
            NetworkEventProcessor.shutdown();
            EventDispatcher.shutdown();
        } catch(Exception e) {
            LOGGER.log(Level.WARNING, "SNA-- Exception while reinitailizing nio ", e);
        }
    }
}
