/*
 * Serves the idbloadtestservlet URI on the receiving node. It counts each incoming load-test
 * request against its batch, echoes the payload and headers back with code 200, and records the
 * one-way latency in WCPStats. The batch status comes from the shared IDBLoadTest map and is
 * created from the request headers the first time a batch ID is seen here.
 */
package com.adventnet.wms.servercommon.components.net.idbloadtest;

import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServlet;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IDBLoadTestServlet implements WCPServlet {

    private static Logger logger = Logger.getLogger(IDBLoadTestServlet.class.getName());
    private static Hashtable<String, IDBPayloadStatus> map = IDBLoadTest.getMap();

    @Override
    public void wcpService(WCPRequest req, WCPResponse res) throws Exception {
        try {
            logger.info("SH --> arrived request=" + req.getReqAsData());

            // Check, lock, then check again, so that concurrent first requests of one batch create
            // a single status and no counts land on a discarded object.
            if (!map.containsKey(req.getHeader("batchid"))) {
                synchronized (map) {
                    if (!map.containsKey(req.getHeader("batchid"))) {
                        IDBPayloadStatus st = new IDBPayloadStatus(req.getHeader("batchid"),
                                                                   Long.parseLong(req.getHeader("batchcount")),
                                                                   Long.parseLong(req.getHeader("origintime")),
                                                                   "req");
                        map.put(req.getHeader("batchid"), st);
                        st.setDC(req.getHeader("origin_dc"));
                        st.setCluster(req.getHeader("origin_cluster"));
                    }
                }
            }

            // Sets the batch's end time, and marks the batch ended once received messages plus
            // errors equal batchcount.
            map.get(req.getHeader("batchid")).dataRecieved();

            res.setResponseData(req.getData());
            // Copying all request headers lets the sender's listener read batchid, msg_starttime
            // and payloadsize from the reply.
            res.setHeaders(req.getHeaders());
            res.setResponseCode("200");
            res.sendResponse();

            // The one-way time is now minus msg_starttime, taken after the response was sent; the
            // response-time slot is zero here.
            WCPStats.addIDBLoadTestStats("req", req.getHeader("dc"), req.getHeader("origin_dc"), req.getHeader("batchid"),
                                (System.currentTimeMillis() - Long.parseLong(req.getHeader("msg_starttime"))),
                                0,
                                Long.parseLong(req.getHeader("payloadsize")));

            map.get(req.getHeader("batchid")).responseSent();


        } catch (Exception e) {
            // Any failure, including a missing or non-numeric header, is logged together with the
            // whole map and then swallowed. If it happens before sendResponse, this method sends
            // no reply.
            logger.log(Level.SEVERE, "SH --> ERROR IN REQ LISTENER " + "map = " + map + " :::::::::::::::::: req=" + req.getHeaders(), e);
        }
    }
}
