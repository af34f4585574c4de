/*
 * Sends binary records over a WebSocket to the host's "/grid/rocksdbdt" path and checks their
 * acknowledgements batch by batch. init builds the URL and connects, and startBatch resets the
 * counters and starts a thread that runs a fresh StreamReceiver. write sends data and queues its
 * sequence number, while onReceive, called with each acknowledged number, matches it against the
 * oldest queued one. The receiver thread blocks until the batch is full, the stream has been ended
 * with every send acknowledged, or the socket closes with a status other than -1.
 * awaitBatchCompletion then waits up to 30 seconds for that verdict, and startBatch must run
 * before write, onReceive or onClose.
 */
package com.adventnet.wms.servercommon.components.queue.ar;

import com.adventnet.wms.common.exception.WMSCommunicationException;
import com.adventnet.wms.common.websocket.WebSocket;
import com.adventnet.wms.common.websocket.WebSocketFactory;
import com.adventnet.wms.common.websocket.WebSocketHandler;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RocksDBDTConnection {

    private static final Logger LOGGER = Logger.getLogger(RocksDBDTConnection.class.getName());
    private WebSocket ws;
    private WebSocketHandler wsHandler = null;
    private String sockurl;
    private HashMap<String, String> headers;
    private int batchSize = 100;
    private volatile int receivedCounter;
    private volatile int sentCounter;
    private volatile Queue<Long> sentQueue;
    private volatile long receivedSeqNo = 0;
    private long totalSentCount = 0;
    StreamReceiver streamReceiver;
    FutureTask<Boolean> streamReceiveTask;
    /**
     * Static, so one flag is shared by every instance: after any instance initialises, another
     * instance's init without reInitialize only logs and leaves its own socket unset.
     */
    private static boolean isInitialised = false;

    public void init(String wnet, WebSocketHandler wsHandler, boolean reInitialize) throws WMSCommunicationException {
        init(wnet, null, wsHandler, reInitialize);
    }

    public void init(String wnet, HashMap<String, String> headers, WebSocketHandler wsHandler, boolean reInitialize) throws WMSCommunicationException {
        try {
            if (isInitialised && !reInitialize) {
                LOGGER.info("NS--> QOSClient is already initialised. ");
            } else {
                if (wnet == null) {
                    throw new Exception("NS--> QOS Connecting url is null. Unable to establish connection.");
                }
                this.wsHandler = wsHandler;
                this.sockurl = "ws://" + wnet + "/grid/rocksdbdt";
                ws = WebSocketFactory.createSocket(sockurl, true);
                if (headers != null && !headers.isEmpty()) {
                    this.headers = headers;
                    ws.addHeaders(headers);
                }
                ws.setHandler(this.wsHandler);
                ws.connect();
                isInitialised = true;
            }
        } catch (Exception e) {
            LOGGER.severe("NS--> Exception while initializing QOSClient. Exception: " + e.getMessage());
            isInitialised = false;
            if (e instanceof WMSCommunicationException) {
                throw (WMSCommunicationException) e;
            }
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public void reconnect() throws WMSCommunicationException {
        // Reuses the URL, headers and handler stored by the last successful init.
        ws = WebSocketFactory.createSocket(sockurl);
        if (headers != null && !headers.isEmpty()) {
            ws.addHeaders(headers);
        }
        ws.setHandler(this.wsHandler);
        ws.connect();
    }

    public void startBatch(int batchSize) {
        sentCounter = 0;
        receivedCounter = 0;
        // -1 means no acknowledgement has arrived yet in this batch.
        receivedSeqNo = -1;
        sentQueue = new ConcurrentLinkedQueue<>();
        this.batchSize = batchSize;
        streamReceiver = new StreamReceiver();
        streamReceiveTask = new FutureTask<>(streamReceiver);
        new Thread(streamReceiveTask).start();
    }

    public boolean awaitBatchCompletion() throws Exception {
        streamReceiver.endStreamReceiver();
        // The count is added before waiting, so it also includes batches that fail or time out.
        totalSentCount += sentCounter;
        // Throws TimeoutException if the receiver is not woken within 30 seconds.
        return streamReceiveTask.get(30, TimeUnit.SECONDS);
    }

    public long getLastReceivedSeqNo() {
        return receivedSeqNo;
    }

    public long getTotalSentCount() {
        return totalSentCount;
    }

    public void onReceive(long receivedSeqNo) {
        receivedCounter++;
        this.receivedSeqNo = receivedSeqNo;
        streamReceiver.onReceive();
    }

    public void onClose(int status) {
        streamReceiver.onClose(status);
    }

    public boolean write(byte[] data, long sentSeqNo) throws WMSCommunicationException {
        ws.writeBinary(data);
        sentQueue.add(sentSeqNo);
        sentCounter++;
        // True only on the write that reaches batchSize, so with a size of 100 the 100th write
        // returns true and any later write returns false.
        return (sentCounter == batchSize);
    }

    public void close() {
        ws.close();
    }

    class StreamReceiver implements Callable<Boolean> {

        private final Object streamLock = new Object();
        private volatile boolean endStreamFlag = false;
        /**
         * Never reset, so each StreamReceiver serves one batch, which is why startBatch creates a
         * new one.
         */
        private boolean notified = false;
        private boolean result = false;

        @Override
        public Boolean call() throws Exception {
            synchronized (streamLock) {
                while (!notified) {
                    streamLock.wait();
                }
            }
            LOGGER.log(Level.INFO, "SEQ-- Stream receiver result = {0}", result);
            return result;
        }

        private void wake() {
            synchronized (streamLock) {
                notified = true;
                streamLock.notify();
            }
        }

        void onReceive() {
            // Acknowledgements must arrive in send order, and result reflects only the most recent
            // one.
            if (sentQueue.peek() != null && sentQueue.peek().longValue() == receivedSeqNo) {
                sentQueue.remove();
                result = true;
            } else {
                LOGGER.log(Level.WARNING, "SEQ-- sent seq no does not match with received seq no");
                result = false;
            }
            // Once the stream is ended, the receiver wakes as soon as every send so far is
            // acknowledged, even below batchSize.
            if (endStreamFlag && sentCounter == receivedCounter) {
                LOGGER.log(Level.INFO, "SEQ-- endstream flag, sent counter == received counter");
                wake();
                return;
            }
            // A full batch wakes the receiver whether or not the stream was ended.
            if (batchSize == receivedCounter) {
                wake();
            }
        }

        void onClose(int statusCode) {
            LOGGER.log(Level.WARNING, "SNA-- Stream close status {0}", statusCode);
            // A status of -1 leaves the receiver waiting.
            if (statusCode != -1) {
                result = false;
                wake();
            }
        }

        void endStreamReceiver() {
            LOGGER.log(Level.INFO, "SEQ-- end Stream receiver");
            endStreamFlag = true;
            if (sentCounter == receivedCounter) {
                // An empty batch counts as success; otherwise the last acknowledgement's result
                // stands, and if acknowledgements are still outstanding, onReceive wakes the
                // receiver later.
                result = result || sentCounter == 0;
                wake();
            }
        }
    }
}
