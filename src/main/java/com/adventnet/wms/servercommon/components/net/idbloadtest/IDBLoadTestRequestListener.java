/*
 * Handles replies to load-test requests sent by IDBLoadTestProducer, and updates the shared batch
 * status and WCPStats from the headers that IDBLoadTestServlet copied into the response.
 */
package com.adventnet.wms.servercommon.components.net.idbloadtest;

import com.adventnet.wms.servercommon.components.net.callback.WCPResponseCBListener;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;

import java.util.Hashtable;

public class IDBLoadTestRequestListener implements WCPResponseCBListener {
    private static Hashtable<String, IDBPayloadStatus> map = IDBLoadTest.getMap();

    public void onResponse(WCPRequest req, WCPResponse res) {

        // The round-trip time is now minus the sender's msg_starttime. It goes in the
        // response-time slot, with zero in the request-time slot.
        map.get(res.getHeader("batchid")).responseRecieved();
        WCPStats.addIDBLoadTestStats("req", // STAT
                                     res.getHeader("dc"), //TO
                                     res.getHeader("origin_dc"), //FROM
                                     res.getHeader("batchid"),
                                     0, // up to request time(Without res)
                                     (System.currentTimeMillis() - Long.parseLong(res.getHeader("msg_starttime"))),
                                     Long.parseLong(res.getHeader("payloadsize")));

    }

    public void onError(WCPRequest req, WCPResponse res) {

        // The batch ID is taken from the original request's headers rather than from the response.
        map.get(req.getHeader("batchid")).errorReceived();

    }

}
