/*
 * Runs one load-test batch on its own thread. run reads the string parameters, works out segment
 * sizing, picks a DC or DR target and hands off to one of four senders chosen by the operation
 * parameter. Each sender first registers an IDBPayloadStatus under the batch ID in the map from
 * IDBLoadTest.getMap(); IDBLoadTestServlet and IDBLoadTestRequestListener update that same status
 * as requests arrive and replies come back. The data senders push serialized IDBPayload strings
 * with no listener, while the request senders build WCPRequest objects carrying the same fields as
 * headers and wait on a shared listener. The timed variants spread count messages over randomly
 * sized segments that together last about timetorun minutes.
 */
package com.adventnet.wms.servercommon.components.net.idbloadtest;

import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.dc.DC;

import java.util.Hashtable;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Generates IDB load test traffic for one batch.
 * <operation> - this can be,
 * data - count number of data will be sent to the node
 * req - count number of request will be sent to the node
 * timeddata - count number of data will be sent to node divided over timetorun minutes
 * timedreq - count number of request will be sent to node divided over timetorun minutes
 *
 * other parameters :
 * count
 * dc_name
 * cluster
 * timeout
 * sleeptime
 * timetorun
 **/
public class IDBLoadTestProducer implements Runnable {
    private static final Logger LOGGER = Logger.getLogger(IDBLoadTestProducer.class.getName());
    private String poolName;
    private String cluster;
    private String batchID; // two batch are equal if they belong to same test and will help to get stat per batch
    /**
     * Stays -1 until run parses the count parameter; the senders and the status object read it
     * only after that.
     */
    private long count = -1;
    private long reqTimeout;
    private long sleepTime;
    private int dataType;
    /**
     * The segment fields are computed in run and used only by the timed senders. segments is the
     * number of bursts, timePerSegment the target length of each, finalTimePerSegment the
     * milliseconds lost to integer division, and countPerSegment the mean number of messages per
     * burst.
     */
    private int segments;
    private long timeInMin;
    private long timePerSegment;
    private long finalTimePerSegment;
    private long countPerSegment;
    /**
     * False unless the dc_name key is present; when true, every sender uses the per-DC dispatch
     * calls with dcName instead of the DR calls.
     */
    private boolean sendToDC;
    private Hashtable params = null;
    private String dcName = null;
    /**
     * Shared table from batch ID to status. The servlet and the request listener look statuses up
     * here by the batchid header, so each sender puts its entry before the first message goes out.
     */
    private Hashtable<String, IDBPayloadStatus> map = IDBLoadTest.getMap();
    private Random random;

    /**
     * Only stores its arguments; params is read when run executes, not here.
     */
    public IDBLoadTestProducer(Hashtable params, int dataType, String poolName, String batchID) {
        this.poolName = poolName;
        this.params = params;
        this.dataType = dataType;
        this.batchID = batchID;
        this.random = new Random();
    }

    /**
     * Every parameter value is cast to String, and a non-numeric count, timetorun, timeout or
     * sleeptime fails in Long.parseLong before anything is sent.
     */
    public void run() {
        String opr = (String) params.get("operation");

        // The defaults are 1000 messages and 10 minutes.
        count = ((params.get("count") == null) ? 1000 : Long.parseLong((String) params.get("count")));
        timeInMin = ((params.get("timetorun") == null) ? 10 : Long.parseLong((String) params.get("timetorun")));

        segments = random.nextInt((int)timeInMin * 3) + 1;  // generating random number of segments from 1 to timeInMin * 3
        // Example: timetorun 10 with 7 segments gives 600000 / 7 = 85714.28, which is truncated to
        // 85714 ms per segment.
        timePerSegment = (long) (timeInMin * 60000.0 / segments); // calculating time per segments
        // Continuing the example, 600000 - 85714 * 7 = 2 ms are left over, and they are added to
        // the sleep before the last segment.
        finalTimePerSegment = 60000 * timeInMin - timePerSegment * segments; // used to calculate remainng time for last segement
        // With count 1000 and 7 segments this is 142; the 6 messages lost to integer division go
        // into the last segment.
        countPerSegment = count / segments; // count to send per segment
        // An unset cluster falls back to this node's cluster. An unset timeout is 30000 ms and an
        // unset sleeptime is 0 ms; sleeptime is the pause after each message in data and req and
        // after each segment in timedreq, and timeddata does not use it.
        cluster = ((params.get("cluster") == null) ? DC.getCluster() : (String) params.get("cluster"));
        reqTimeout = ((params.get("timeout") == null) ? 30000 : Long.parseLong((String) params.get("timeout")));
        sleepTime = ((params.get("sleeptime") == null) ? 0 : Long.parseLong((String) params.get("sleeptime")));

        // A dc_name entry sends all traffic to the named DC, or to the DR DC ID when the value is
        // null.
        if (params.containsKey("dc_name")) {
            if (params.get("dc_name") == null) {
                sendToDC = true;
                dcName = DC.getDrDCId();
            } else {
                sendToDC = true;
                dcName = (String) params.get("dc_name");
            }
        }
        // An operation not matched below, including status, sends nothing and creates no status
        // entry.
        switch (opr) {
            case "data":
                handleData();
                break;

            case "req":
                handleRequest();
                break;

            case "timeddata":
                handleDataTimed();
                break;

            case "timedreq":
                handleRequestTimed();
                break;

            case "status":
                break;

        }//switch

    }

    /**
     * Request-mode counterpart of handleDataTimed. It uses the same segment split and pacing, but
     * each message is a WCPRequest whose reply goes to the listener, and it adds a sleeptime pause
     * after every segment.
     */
    private void handleRequestTimed() {
        IDBLoadTestRequestListener listener = new IDBLoadTestRequestListener();
        String uri = "idbloadtestservlet";
        long originTime = System.currentTimeMillis();// Origin time of request
        IDBPayloadStatus plStatus = new IDBPayloadStatus(batchID, count, originTime, "Request");
        // Replaces any earlier status under this batch ID, so reusing an ID restarts its counters.
        map.put(batchID, plStatus);
        plStatus.setCluster(cluster);
        String pl = "aaaaaaaaaaaaaaaaaaaa"; //20aaaa

        long slTime = 0;

        // lastRand holds the random share that the previous segment sent. Starting it at
        // countPerSegment makes the carry term zero for the first segment.
        long lastRand = countPerSegment;
        for (int i = 0; i < segments; i++) {
            try {
                long toSend;

                // Each segment sends the previous segment's shortfall (countPerSegment - lastRand)
                // plus a fresh random share, so the terms cancel out. Example with count 428, 3
                // segments (142 each, remainder 2) and shares 50 and 100: the sends are 50, then
                // 92 + 100 = 192, then 42 + 142 + 2 = 186, which total 428.
                if (segments == i + 1) // if last segment, then send remaining count to match count and time
                    toSend = countPerSegment - lastRand + countPerSegment + (count - segments * countPerSegment);// ------------->need to check limit in case  for out of bound
                else {
                    // nextLong(countPerSegment) yields a value from 0 to countPerSegment - 1.
                    toSend = countPerSegment - lastRand + ThreadLocalRandom.current().nextLong(countPerSegment);
                    // Removes the carried shortfall so that lastRand records only this segment's
                    // random share.
                    lastRand = toSend - (countPerSegment - lastRand);
                }

                // The send time is measured so that the sleep below only fills what remains of the
                // segment's slot.
                long startTime = System.currentTimeMillis();

                for (int k = 0; k < toSend; k++) {
                    // A new request is built per message, so each one carries its own
                    // msg_starttime.
                    WCPRequest req = new WCPRequest(uri);
                    req.addHeader("batchid", batchID);
                    req.addHeader("origin_dc", DC.getDCId());
                    req.addHeader("origintime", String.valueOf(originTime));
                    req.addHeader("msg_starttime", String.valueOf(System.currentTimeMillis()));
                    req.addHeader("batchcount", String.valueOf(count));
                    // In the timed sender the count header carries the segment index i, not the
                    // message index.
                    req.addHeader("count", String.valueOf(i));
                    req.addHeader("payloadsize", String.valueOf(pl.length()));
                    req.addHeader("origin_cluster", DC.getCluster());
                    req.setTimeOutInMillis(reqTimeout);
                    req.setData(pl);


                    if (sendToDC) {
                        req.addHeader("dc", dcName);
                        plStatus.setDC(dcName);
                        WCPDispatcher.sendRequestToDc(poolName, dcName, req, listener);
                        LOGGER.info("SH --> request sent " + dcName + "-" + i + "-IDB-Req-Res-TODC");
                    } else {
                        req.addHeader("dc", DC.getDrDCId());
                        plStatus.setDC(DC.getDrDCId());
                        WCPDispatcher.sendRequestToDR(poolName, req, listener, null, cluster);
                        LOGGER.info("SH --> request sent " + i + "-IDB-Req-Res-TODR cl" + cluster);
                    }

                    // Counted only when the dispatch call returns without throwing. A throw jumps
                    // to the catch and skips the rest of the segment, including its slot sleep.
                    plStatus.dataSent();
                }
                // last segment added the left time
                if (segments == i + 2) {
                    // When the next segment is the last one, this sleep also absorbs
                    // finalTimePerSegment, because the last segment is never followed by a slot
                    // sleep.
                    slTime = timePerSegment + finalTimePerSegment - (System.currentTimeMillis() - startTime);
                } else {
                    slTime = timePerSegment - (System.currentTimeMillis() - startTime);
                }

                // If sending overran the slot, slTime is zero or negative and the next segment
                // starts at once.
                if ((slTime > 0) && (segments != i + 1)) // last segment need not be added
                    Thread.sleep(slTime);


            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while sending IDB-Load-Test REQ. opr = request; cluster = " + cluster + "; dcname = " + dcName + " count = " + count, e);
            }


            // Runs even after a failed segment, adding a fixed gap between segments on top of the
            // slot pacing.
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                LOGGER.log(Level.SEVERE, "SH --> InterruptedException", e);
            }
        }//for
    }


    /**
     * Sends count data messages with no reply listener, spread over the segments and paced so that
     * each segment lasts timePerSegment.
     */
    private void handleDataTimed() {
        long originTime = System.currentTimeMillis();// Origin time of data
        IDBPayloadStatus plStatus = new IDBPayloadStatus(batchID, count, originTime, "data");
        map.put(batchID, plStatus);
        plStatus.setCluster(cluster);
        String pl = "aaaaaaaaaaaaaaaaaaaa"; //20aaaa
        long slTime = 0;

        long lastRand = countPerSegment;

        for (int i = 0; i < segments; i++) {
            try {
                long toSend;

                if (segments == i + 1) // if last segment, then send remaining count to match count and time
                    toSend = countPerSegment - lastRand + countPerSegment + (count - segments * countPerSegment);// ------------->need to check limit in case  for out of bound
                else {
                    toSend = countPerSegment - lastRand + ThreadLocalRandom.current().nextLong(countPerSegment);
                    lastRand = toSend - (countPerSegment - lastRand);
                }

                long startTime = System.currentTimeMillis();

                // A fresh IDBPayload is built per message so that msg_starttime reflects this
                // send.
                for (int k = 0; k < toSend; k++) {
                    if (sendToDC) {
                        IDBPayload payload = new IDBPayload(batchID)
                                .setReqOriginTime(originTime)
                                .setStartTime()
                                .setBatchCount(count)
                                .setCount(i)
                                .setDC(dcName)
                                .setOriginDC()
                                .setPayload(pl)
                                .setPayloadSize(pl.length());
                        // Only the DC path passes dataType, so dataType matters only when dc_name
                        // is given.
                        WCPDispatcher.sendDataToDc(poolName, dataType, payload.toString(), dcName, null, cluster);
                        plStatus.setDC(dcName);
                        LOGGER.info("SH --> data sent " + i + "-TEST-MSG-TODC");
                    } else {
                        IDBPayload payload = new IDBPayload(batchID)
                                .setReqOriginTime(originTime)
                                .setStartTime()
                                .setBatchCount(count)
                                .setCount(i)
                                .setDC(DC.getDrDCId())
                                .setOriginDC()
                                .setPayload(pl)
                                .setPayloadSize(pl.length());
                        WCPDispatcher.sendDataToDr(poolName, payload.toString(), null, cluster);
                        plStatus.setDC(DC.getDrDCId());
                        LOGGER.info("SH --> data sent " + i + "-TEST-MSG-TODR");
                    }

                    plStatus.dataSent();

                }
                // last segment added the left time
                if (segments == i + 2) {
                    slTime = timePerSegment + finalTimePerSegment - (System.currentTimeMillis() - startTime);
                } else {
                    slTime = timePerSegment - (System.currentTimeMillis() - startTime);
                }
                if ((slTime > 0) && (segments != i + 1)) // last segment need not be added
                    Thread.sleep(slTime);

            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while sending IDB-Load-Test DATA. opr = data; cluster = " + cluster + "; dcname = " + dcName + " count = " + count, e);
            } //try-catch
        }//for
    }

    /**
     * Sends count data messages back to back with no reply listener, pausing sleeptime after each
     * one.
     */
    private void handleData() {
        long originTime = System.currentTimeMillis();// Origin time of data
        IDBPayloadStatus plStatus = new IDBPayloadStatus(batchID, count, originTime, "data");
        map.put(batchID, plStatus);
        plStatus.setCluster(cluster);
        String pl = "aaaaaaaaaaaaaaaaaaaa"; //20aaaa

        for (int i = 0; i < count; i++) {
            try {
                if (sendToDC) {
                    IDBPayload payload = new IDBPayload(batchID)
                            .setReqOriginTime(originTime)
                            .setStartTime()
                            .setBatchCount(count)
                            .setCount(i)
                            .setDC(dcName)
                            .setOriginDC()
                            .setPayload(pl)
                            .setPayloadSize(pl.length());
                    WCPDispatcher.sendDataToDc(poolName, dataType, payload.toString(), dcName, null, cluster);
                    plStatus.setDC(dcName);
                    LOGGER.info("SH --> data sent " + i + "-TEST-MSG-TODC");
                } else {
                    IDBPayload payload = new IDBPayload(batchID)
                            .setReqOriginTime(originTime)
                            .setStartTime()
                            .setBatchCount(count)
                            .setCount(i)
                            .setDC(DC.getDrDCId())
                            .setOriginDC()
                            .setPayload(pl)
                            .setPayloadSize(pl.length());
                    WCPDispatcher.sendDataToDr(poolName, payload.toString(), null, cluster);
                    plStatus.setDC(DC.getDrDCId());
                    LOGGER.info("SH --> data sent " + i + "-TEST-MSG-TODR");
                }

                // A failed send is logged and the loop moves on to the next index, so dataSent can
                // end below count.
                plStatus.dataSent();

            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while sending IDB-Load-Test DATA. opr = data; cluster = " + cluster + "; dcname = " + dcName + " count = " + count, e);
            } //try-catch

            // The pause runs whether or not the send failed. An interrupt is logged, ends only the
            // current pause, and the loop continues.
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                LOGGER.log(Level.SEVERE, "SH --> InterruptedException", e);
            }//try-catch
        }//for
    }

    /**
     * Untimed request mode: sends count WCPRequests, each with the configured timeout and the
     * shared listener, and pauses sleeptime after each.
     */
    private void handleRequest() {


        IDBLoadTestRequestListener listener = new IDBLoadTestRequestListener();
        String uri = "idbloadtestservlet";
        long originTime = System.currentTimeMillis();// Origin time of request
        IDBPayloadStatus plStatus = new IDBPayloadStatus(batchID, count, originTime, "Request");
        map.put(batchID, plStatus);
        plStatus.setCluster(cluster);
        String pl = "aaaaaaaaaaaaaaaaaaaa"; //20aaaa

        for (int i = 0; i < count; i++) {
            try {
                WCPRequest req = new WCPRequest(uri);
                req.addHeader("batchid", batchID);
                // IDBLoadTestServlet echoes these headers back, which is how the listener recovers
                // batchid, dc, origin_dc, msg_starttime and payloadsize from the response.
                req.addHeader("origin_dc", DC.getDCId());
                req.addHeader("origintime", String.valueOf(originTime));
                req.addHeader("msg_starttime", String.valueOf(System.currentTimeMillis()));
                req.addHeader("batchcount", String.valueOf(count));
                req.addHeader("count", String.valueOf(i));
                req.addHeader("payloadsize", String.valueOf(pl.length()));
                req.addHeader("origin_cluster", DC.getCluster());
                req.setTimeOutInMillis(reqTimeout);
                req.setData(pl);


                if (sendToDC) {
                    req.addHeader("dc", dcName);
                    plStatus.setDC(dcName);
                    WCPDispatcher.sendRequestToDc(poolName, dcName, req, listener);
                    LOGGER.info("SH --> request sent " + dcName + "-" + i + "-IDB-Req-Res-TODC");
                } else {
                    // In the DR branch the dc header names the DR DC, so stats record a
                    // destination on both paths.
                    req.addHeader("dc", DC.getDrDCId());
                    plStatus.setDC(DC.getDrDCId());
                    WCPDispatcher.sendRequestToDR(poolName, req, listener, null, cluster);
                    LOGGER.info("SH --> request sent " + i + "-IDB-Req-Res-TODR cl" + cluster);
                }

                plStatus.dataSent();

            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while sending IDB-Load-Test REQ. opr = request; cluster = " + cluster + "; dcname = " + dcName + " count = " + count, e);
            } //try-catch


            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                LOGGER.log(Level.SEVERE, "SH --> InterruptedException", e);
            }//try-catch
        }//for
    }
} // public class
