/*
 * Builds one load-test data message through chained setters, and in toString serializes it with
 * HttpDataWraper from a Hashtable of named fields. The field names match the headers used in
 * request mode, so both modes carry the same batch, timing and size data.
 */
package com.adventnet.wms.servercommon.components.net.idbloadtest;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.dc.DC;

import java.util.Hashtable;

public class IDBPayload {
    private String batchId;
    private String toDC;
    private String originDC;
    private String payload;
    private int payloadSize;
    private long startTime;
    private long count;
    private long batchCount;
    private long originTime;

    public IDBPayload(String batchId) {
        this.batchId = batchId;
        this.startTime = System.currentTimeMillis(); // add the first time
    }

    public IDBPayload setCount(long count) {
        this.count = count;
        return this;
    }

    public IDBPayload setStartTime() {
        // Replaces the constructor's timestamp with the current time.
        this.startTime = System.currentTimeMillis(); // Overwrite if any revaluation needed
        return this;
    }

    public IDBPayload setBatchCount(long batchCount) {
        this.batchCount = batchCount;
        return this;
    }

    public IDBPayload setPayload(String payload) {
        this.payload = payload;
        return this;
    }

    public IDBPayload setPayloadSize(int payloadSize) {
        this.payloadSize = payloadSize;
        return this;
    }

    public IDBPayload setReqOriginTime(long originTime) {
        this.originTime = originTime;
        return this;
    }

    public IDBPayload setDC(String toDC) {
        this.toDC = toDC;
        return this;
    }

    public IDBPayload setOriginDC() {
        this.originDC = DC.getDCId();
        return this;
    }

    /**
     * Hashtable rejects null values, so setDC, setOriginDC and setPayload must have supplied
     * non-null values before this call. Numeric fields that were never set serialize as 0.
     */
    public String toString () {
        Hashtable<String, String> idbpayload = new Hashtable<>();
        idbpayload.put("batchid",batchId);
        idbpayload.put("dc",toDC);
        idbpayload.put("origin_dc",originDC);
        idbpayload.put("payloadsize",String.valueOf(payloadSize));
        idbpayload.put("msg_starttime",String.valueOf(startTime));
        idbpayload.put("count",String.valueOf(count));
        idbpayload.put("batchcount",String.valueOf(batchCount));
        idbpayload.put("origintime",String.valueOf(originTime));
        // The origin cluster is read at serialization time, not stored in a field.
        idbpayload.put("origin_cluster",DC.getCluster());
        idbpayload.put("payload",payload);

        return HttpDataWraper.getString(idbpayload);
    }
}
