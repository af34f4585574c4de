/*
 * Tracks the progress of one load-test batch with atomic counters that the producer, servlet and
 * request listener increment as messages are sent, received, answered or fail. Each receive, reply
 * or error moves endTime forward and checks whether received messages plus errors have reached
 * batchCount, which sets isEnded. The getters expose the counts, the percentage loss against
 * batchCount and the elapsed time from startTime to the last recorded event.
 */
package com.adventnet.wms.servercommon.components.net.idbloadtest;

import java.util.concurrent.atomic.AtomicInteger;

public class IDBPayloadStatus {
    private boolean isEnded = false;
    private String batchId;
    private String dc;
    private String type;
    private String cluster;
    private long batchCount;
    /**
     * A value of -1 means no receive, reply or error has been recorded yet.
     */
    private long endTime = -1;
    private long startTime;
    /**
     * AtomicInteger keeps increments from concurrent callers from being lost.
     */
    private AtomicInteger responseSent = new AtomicInteger(0);
    private AtomicInteger responseReceived = new AtomicInteger(0);
    private AtomicInteger errorReceived = new AtomicInteger(0);
    private AtomicInteger dataSent = new AtomicInteger(0);
    private AtomicInteger dataReceived = new AtomicInteger(0);

    public IDBPayloadStatus(String batchId, long batchCount, long startTime, String type) {
        this.batchId = batchId;
        this.batchCount = batchCount;
        this.startTime = startTime;
        this.type = type;
    }

    public void responseRecieved() {
        this.endTime = System.currentTimeMillis();// keep end time as last response recieved time
        responseReceived.incrementAndGet();
        checkRTTEnd();
    }

    /**
     * An error counts toward both end checks because it can take the place of a missing reply or a
     * missing arrival.
     */
    public void errorReceived() {
        this.endTime = System.currentTimeMillis();
        errorReceived.incrementAndGet();
        checkRTTEnd();
        checkForwardEnd();
    }

    public void responseSent() {
        responseSent.incrementAndGet();
    }

    public void dataRecieved() {
        this.endTime = System.currentTimeMillis();
        dataReceived.incrementAndGet();
        checkForwardEnd();
    }

    public void dataSent() {
        dataSent.incrementAndGet();
    }

    public void setDC(String dc) {
        this.dc = dc;
    }

    public void setCluster(String cluster) {
        this.cluster = cluster;
    }

    public boolean isEnded() {
        return isEnded;
    }

    public String getCluster() {
        return cluster;
    }

    public String getType() {
        return this.type;
    }

    public String getDC() {
        return this.dc;
    }

    public int getResponseReceived() {
        return responseReceived.get();
    }

    public int getResponseSent() {
        return responseSent.get();
    }

    public int getDataSent() {
        return dataSent.get();
    }

    public int getDataReceived() {
        return dataReceived.get();
    }

    public int getErrorReceived() {
        return errorReceived.get();
    }

    public double getResponseReceivedPercentageLoss() {
        return calcPercentange(responseReceived.get(), batchCount);
    }

    public double getResponseSentPercentageLoss() {
        return calcPercentange(responseSent.get(), batchCount);
    }

    public double getDataSentPercentageLoss() {
        return calcPercentange(dataSent.get(), batchCount);
    }

    public double getDataReceivedPercentageLoss() {
        return calcPercentange(dataReceived.get(), batchCount);
    }

    public String getBatchID() {
        return batchId;
    }

    public long getCount() {
        return batchCount;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Returns -1 until an event has set endTime.
     */
    public long getTotalTime() {
        if (endTime != -1) {
            return endTime - startTime;
        }
        return -1;
    }

    /**
     * Uses exact equality, so the batch is marked ended only when the sum reaches batchCount
     * exactly; isEnded is never reset afterwards.
     */
    private void checkForwardEnd() {
        if (dataReceived.get() + errorReceived.get() == batchCount) {
            this.isEnded = true;
        }
    }

    private void checkRTTEnd() {
        if (responseReceived.get() + errorReceived.get() == batchCount) {
            this.isEnded = true;
        }
    }

    /**
     * Returns the percentage of total not covered by num, rounded to five decimals. Example: num 1
     * of total 3 gives 100 - 33.3333... = 66.66667.
     */
    double calcPercentange(long num, long total) {
        return (double) (Math.round((100 - (double) (num * 100) / total) * 100000)) / 100000;
    }
}
