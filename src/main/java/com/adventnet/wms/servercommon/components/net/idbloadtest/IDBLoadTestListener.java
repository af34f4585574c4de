/*
 * Receiving side of the load test: each incoming message is decoded, counted against its batch
 * status in the map shared with IDBLoadTest, timed, and echoed back to its source as a callback
 * notification. Forwarded requests get null, and errors are only logged.
 */
package com.adventnet.wms.servercommon.components.net.idbloadtest;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.callback.WCPListener;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;

import java.util.Hashtable;
import java.util.logging.Logger;

public class IDBLoadTestListener implements WCPListener {

    private static Logger logger = Logger.getLogger(IDBLoadTestListener.class.getName());
    private static Hashtable<String, IDBPayloadStatus> map = IDBLoadTest.getMap();

    @Override
    public Hashtable handleForward(String table, Hashtable request) {
        return null;
    }

    @Override
    public void onError(String poolName, int dataType, String data, String reason) {
        logger.info("SH --> onError load test : poolName=" + poolName + " dataType=" + dataType + " data=" + data + " reason=" + reason);
    }

    @Override
    public void onMessage(String source, int dataType, String data) {
        logger.info("SH --> onMessage load test : source=" + source + " dataType=" + dataType + " data=" + data);
        try {
            Hashtable<String, String> idbpayload = (Hashtable<String, String>)HttpDataWraper.getObject(data);
            // Double-checked creation under the map's lock ensures that concurrent first messages
            // of a batch create a single status, so none of their counts land on an entry that is
            // then replaced.
            if (!map.containsKey(idbpayload.get("batchid"))) {
                synchronized (map) {
                    if (!map.containsKey(idbpayload.get("batchid"))) {
                        IDBPayloadStatus st = new IDBPayloadStatus(idbpayload.get("batchid"), Long.parseLong(idbpayload.get("batchcount")), Long.parseLong(idbpayload.get("origintime")), "data");
                        st.setDC(idbpayload.get("origin_dc"));
                        st.setCluster(idbpayload.get("origin_cluster"));
                        map.put(idbpayload.get("batchid"), st);
                    }
                }
            }
            // Receive latency goes in the first timing slot with the response slot at zero, the
            // mirror of the callback listener's record.
            map.get(idbpayload.get("batchid")).dataRecieved();
            WCPStats.addIDBLoadTestStats("data", idbpayload.get("dc"), idbpayload.get("origin_dc"), idbpayload.get("batchid"), (System.currentTimeMillis() - Long.parseLong(idbpayload.get("msg_starttime"))), 0, Long.parseLong(idbpayload.get("payloadsize")));
            WCPDispatcher.sendCBNotifyData(source, dataType, data);
            // Counted only after the send returns; if decoding, stats or sending throws, the catch
            // logs it and no response is counted.
            map.get(idbpayload.get("batchid")).responseSent();
        } catch (Exception ex) {
            logger.severe("SH --> Exception while sending CB Notify ==> source=" + source + " dataType=" + dataType + " data=" + data);
        }
    }
}
