/*
 * Handles callback notifications for load-test batches: each method decodes the payload, finds the
 * batch's status in the map shared with IDBLoadTest, and marks a response or an error.
 */
package com.adventnet.wms.servercommon.components.net.idbloadtest;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.net.callback.WCPCBListener;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;

import java.util.Hashtable;
import java.util.logging.Logger;

public class IDBLoadTestCBListener implements WCPCBListener {

    private static Logger logger = Logger.getLogger(IDBLoadTestCBListener.class.getName());
    private static Hashtable<String, IDBPayloadStatus> map = IDBLoadTest.getMap();

    @Override
    public void onNotify(String source, String ip, String data) {
        Hashtable<String, String> idbpayload = (Hashtable<String, String>)HttpDataWraper.getObject(data);
        map.get(idbpayload.get("batchid")).responseRecieved();
        // Round-trip time goes in the second timing slot, e.g. msg_starttime 1000 and now 1250
        // records 250 ms, while the receiving listener fills the first slot.
        WCPStats.addIDBLoadTestStats("data", idbpayload.get("dc"), idbpayload.get("origin_dc"), idbpayload.get("batchid"), 0, (System.currentTimeMillis() - Long.parseLong(idbpayload.get("msg_starttime"))), Long.parseLong(idbpayload.get("payloadsize")));
    }

    @Override
    public void onError(String poolName, int dataType, String data, String reason) {
        Hashtable<String, String> idbpayload = (Hashtable<String, String>)HttpDataWraper.getObject(data);
        map.get(idbpayload.get("batchid")).errorReceived();
    }
}
