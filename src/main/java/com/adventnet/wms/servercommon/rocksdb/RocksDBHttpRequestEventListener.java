/*
 * Streams one file as the chunked body of an HTTP request and reports the result to a thread
 * waiting on a lock the caller supplies. Each time the NIO client asks for more body,
 * onWriteRefill reads up to getBufferSize() bytes, deflates them, and writes either the deflated
 * or the raw bytes; the last chunk is flagged when the bytes read reach the file length. Response,
 * error and timeout callbacks all end in notifyComplete, which records a FileTransfer status,
 * closes the file and notifies the lock, while the caller polls getCompletionStatus. onDisconnect
 * logs the byte totals and the ratio.
 */
package com.adventnet.wms.servercommon.rocksdb;

import com.adventnet.wms.nioclient.http.HttpRequest;
import com.adventnet.wms.nioclient.http.HttpRequestEventListener;
import com.adventnet.wms.nioclient.http.HttpRequestWrapper;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.util.DeflaterUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

class RocksDBHttpRequestEventListener implements HttpRequestEventListener
{
    private static final Logger LOGGER = Logger.getLogger(RocksDBHttpRequestEventListener.class.getName());

    private File fileToUpload;
    private FileInputStream fis;
    private DeflaterUtil deflater;
    private Object lock;
    private boolean compress;

    private long totalBytesRead = 0;
    private long totalBytesSent = 0;
    private long transferStartTime;

    /**
     * Starts at STANDBY; the waiting caller keeps looping until a callback changes it.
     */
    private int status = RocksDBConstants.FileTransfer.STANDBY;

    /**
     * The file is opened here, so a missing file throws to the caller. The transfer time stats are
     * measured from this moment.
     */
    RocksDBHttpRequestEventListener(File file, Object lock, boolean compress) throws Exception
    {
        fileToUpload = file;
        fis = new FileInputStream(fileToUpload);
        deflater = new DeflaterUtil();
        this.lock = lock;
        this.compress = compress;
        transferStartTime = System.currentTimeMillis();
    }


    @Override
    public void onConnectError(HttpRequestWrapper wrapper) {
        LOGGER.log(Level.WARNING, "SNA--> RocksDB - File Transfer onConnect Error");
        notifyComplete(RocksDBConstants.FileTransfer.FAIL);
    }

    @Override
    public void onReadTimeout(HttpRequestWrapper wrapper) {
        LOGGER.log(Level.WARNING, "SNA--> RocksDB - File Transfer Read Timeout");
        notifyComplete(RocksDBConstants.FileTransfer.FAIL);
    }

    @Override
    public void onConnect(HttpRequestWrapper wrapper) {
        LOGGER.log(Level.WARNING, "SNA--> RocksDB - File Transfer onConnect");
    }

    @Override
    public void onSubmit(HttpRequestWrapper wrapper) {
    }

    @Override
    public void onSubmitError(HttpRequestWrapper wrapper) {
        notifyComplete(RocksDBConstants.FileTransfer.FAIL);
    }

    @Override
    public void onResponse(HttpRequestWrapper wrapper)
    {
        LOGGER.log(Level.INFO, "SNA-- Response Code {0}", wrapper.getResponse().getResponseCode());
        switch (wrapper.getResponse().getResponseCode())
        {
            case 200:
                LOGGER.log(Level.INFO, "SNA-- RocksDB - File Transfer Success response");
                // Records the file length and the milliseconds since the listener was built.
                StatsDB.addDataInstant(System.currentTimeMillis(),"rocksdbarfiletransfer", DC.getServertype(), fileToUpload.length(), (System.currentTimeMillis() - transferStartTime));
                notifyComplete(RocksDBConstants.FileTransfer.SUCCESS);
                break;
            case 400:
                LOGGER.log(Level.WARNING, "SNA-- RocksDB - File Transfer Fail - {0}", wrapper.getResponse().getResponseMessage());
                notifyComplete(RocksDBConstants.FileTransfer.FAIL);
                break;
            case 500:
                LOGGER.log(Level.WARNING, "SNA-- RocksDB - File Transfer Server Error - {0}", wrapper.getResponse().getResponseMessage());
                notifyComplete(RocksDBConstants.FileTransfer.FAIL);
                break;
            default:
                LOGGER.log(Level.WARNING, "SNA-- RocksDB - File Transfer Invalid response code");
                notifyComplete(RocksDBConstants.FileTransfer.FAIL);
                break;
        }
    }

    @Override
    public void onResponseError(HttpRequestWrapper wrapper)
    {
        LOGGER.log(Level.INFO, "SNA-- Response Message {0}", wrapper.getResponse().getResponseMessage());
        LOGGER.log(Level.WARNING, "SNA--> RocksDB - File Transfer onResponseError");
        notifyComplete(RocksDBConstants.FileTransfer.FAIL);
    }

    @Override
    public void onDisconnect(HttpRequestWrapper wrapper)
    {
        LOGGER.log(Level.INFO, "SNA--> RocksDB - File Transfer client onDisconnect");
        LOGGER.log(Level.INFO, "SNA--> RocksDB - Total Bytes Read - {0}", totalBytesRead);
        LOGGER.log(Level.INFO, "SNA--> RocksDB - Total Bytes Sent - {0}", totalBytesSent);
        // Ratio is sent over read; for example, 10,000,000 bytes read and 4,000,000 sent gives
        // 0.4.
        LOGGER.log(Level.INFO, "SNA--> RocksDB - Compression Ratio - {0}", (float)totalBytesSent/(float)totalBytesRead);
        RocksDBARModule.updateStatus("Total Bytes Sent ", totalBytesSent);
        RocksDBARModule.updateStatus("Total Bytes Read", totalBytesRead);
        RocksDBARModule.updateStatus("Compression Ratio ", (float)totalBytesSent/(float)totalBytesRead);
        RocksDBARModule.setFileTransferData(totalBytesRead);
        // Releases the deflater and the file stream once the connection ends.
        deflater.close();
        closeStream();
    }

    @Override
    public void onWriteRefill(HttpRequestWrapper wrapper)
    {
        LOGGER.log(Level.INFO, "SNA--> RocksDB - File Transfer client onWriteRefill");
        try
        {
            HttpRequest request = wrapper.getRequest();
            int bytesRead = 0;

            byte[] dataBuffer = new byte[RocksDBCommunicator.getBufferSize()];
            // Arrays.copyOf below trims the raw buffer to the bytes read, and Math.max keeps the
            // length at 0 when read returns -1 at end of file.
            bytesRead = fis.read(dataBuffer);
            totalBytesRead += bytesRead;
            // Deflation runs even when compress is false, so totalBytesSent always counts deflated
            // bytes.
            byte[] defBytes = deflater.deflate(dataBuffer, 0, bytesRead);
            totalBytesSent += defBytes.length;
            // The final flag is set once the bytes read equal the file length. For a 12 MiB file
            // with 5 MiB chunks, the totals go 5, 10, 12, so the third call sends the last chunk.
            request.writeToStream( ( compress ? defBytes : Arrays.copyOf(dataBuffer, Math.max(bytesRead, 0)) ), totalBytesRead == fileToUpload.length());
            // The percentage is sent * 100 / length with integer division. With compression, sent
            // counts deflated bytes, so it can end below 100.
            RocksDBARModule.updateProgress(totalBytesSent+"/"+fileToUpload.length(), ""+totalBytesSent * 100 / fileToUpload.length());
        }
        catch(Exception e)
        {
            // A failure to read or write ends the transfer as FAIL and releases the waiting
            // caller.
            notifyComplete(RocksDBConstants.FileTransfer.FAIL);
            LOGGER.log(Level.WARNING, "SNA--> RocksDB - Exception During onWriteRefill", e);
        }
    }


    /**
     * The status is stored before the lock is taken, so a caller that has not yet started waiting
     * still sees it in its loop test.
     */
    private void notifyComplete(int status)
    {
        LOGGER.log(Level.INFO, "SNA--Started notifying the complete. Status {0} : ", status);
        this.status = status;
        closeStream();
        synchronized(lock)
        {
            lock.notify();
        }
        LOGGER.log(Level.INFO, "SNA-- Notified the complete. Status {0}: ", status);
    }

    public int getCompletionStatus()
    {
        return status;
    }

    /**
     * Can run both here and from onDisconnect. Errors while closing are only logged.
     */
    private void closeStream()
    {
        try
        {
            fis.close();
        }
        catch(Exception e)
        {
            LOGGER.log(Level.WARNING, "SNA--> RocksDB - Exception closing file stream", e);
        }
    }
}
