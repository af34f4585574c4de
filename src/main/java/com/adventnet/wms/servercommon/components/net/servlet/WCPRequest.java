/*
 * Holds one WCP request: its URI, headers, params, body, ids, peer IPs and timing. getReqAsData
 * writes the request into a Hashtable under keys that the Hashtable constructor reads back, so a
 * request can travel as an HttpDataWraper string and be rebuilt. The expiry time is derived in
 * setOriginTime from origin time plus timeOutInMillis, so the timeout must be set first for the
 * expiry to reflect it. Only the fields placed in that table survive the round trip.
 */
package com.adventnet.wms.servercommon.components.net.servlet;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.net.WCPConfManager;
import com.adventnet.wms.servercommon.components.net.util.WCPUtil;

import java.util.Hashtable;

public class WCPRequest {

    private String uri = "";
    private String reqId = "-1";
    private String rkey = "";
    private long originTime = -1l;
    /**
     * The default timeout is read from WCPConfManager when each instance is created.
     */
    private long timeOutInMillis = WCPConfManager.getWCPRequestTimeOutInMillis();
    /**
     * The value stays -1 until setOriginTime or setExpiryTimeInMillis is called, and isExpired
     * reports true while it is -1.
     */
    private long expiryTimeInMillis = -1l;
    private String data = null;
    private Hashtable<String, String> header = null;
    private Hashtable<String, String> params = null;
    private String remoteIp = "null";
    private String destIp = "unknown";

    public WCPRequest(String uri, Hashtable<String, String> header, Hashtable<String, String> params, String data) {

        this.uri = uri;
        this.header = header;
        this.params = params;
        this.data = data;

        // Empty tables, not only null ones, are replaced with fresh ones, so a caller's empty
        // table will not see later addHeader or addParam calls.
        if (CommonUtil.isEmpty(header)) {
            this.header = new Hashtable();
        }
        if (CommonUtil.isEmpty(params)) {
            this.params = new Hashtable();
        }
    }

    public WCPRequest(String uri) {
        this.uri = uri;
        this.data = "";
        this.header = new Hashtable();
        this.params = new Hashtable();
    }

    /**
     *
     * @param ht Source data to construct Request object
     */
    public WCPRequest(Hashtable<String, String> ht) {
        this.uri = ht.get("uri");

        // A missing or empty serialized header or param entry becomes an empty table, so later
        // lookups and puts have a table to work on.
        this.header = (!CommonUtil.isEmpty(ht.get("header"))) ? (Hashtable) HttpDataWraper.getObject(ht.get("header")) : new Hashtable();

        this.params = (!CommonUtil.isEmpty(ht.get("param"))) ? (Hashtable) HttpDataWraper.getObject(ht.get("param")) : new Hashtable();

        this.data = ht.get("data");

        // The timeout is set before the origin time because setOriginTime computes expiry from it.
        // For example, timeout 5000 and origin 1000 give an expiry of 6000. The next line then
        // overwrites that with the serialized expiry when present. Otherwise it uses now plus the
        // configured default, not the parsed timeout.
        this.setTimeOutInMillis(WCPUtil.parseLong(ht.get("timeoutinmillis"), WCPConfManager.getWCPRequestTimeOutInMillis()));

        this.setOriginTime(WCPUtil.parseLong(ht.get("reqorigintimeinmillis"), System.currentTimeMillis()));

        this.setExpiryTimeInMillis(WCPUtil.parseLong(ht.get("expirytimeinmillis"), WCPConfManager.getWCPRequestTimeOutInMillis() + System.currentTimeMillis()));
    }

    public void addHeader(String key, String value) {
        this.header.put(key, value);
    }

    public void addParam(String key, String value) {
        this.params.put(key, value);
    }

    public void setURI(String uri) {
        this.uri = uri;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setReqId(String reqId) {
        this.reqId = reqId;
    }

    public void setRkey(String rkey) {
        this.rkey = rkey;
    }

    public void setRemoteIp(String ip) {
        this.remoteIp = ip;
    }

    public void setDestinationIp(String ip) {
        this.destIp = ip;
    }

    public void setOriginTime(long time) {
        this.originTime = time;
        // The expiry is recomputed only here. For example, origin 1000 and timeout 30000 give
        // 31000, and later timeout changes leave it untouched.
        this.setExpiryTimeInMillis(time + timeOutInMillis);
    }

    public String getData() {
        return data;
    }

    public Hashtable<String, String> getHeaders() {
        return this.header;
    }

    public Hashtable<String, String> getParameters() {
        return this.params;
    }

    public String getURI() {
        return this.uri;
    }

    public String getReqId() {
        return this.reqId;
    }

    public String getRKey() {
        return this.rkey;
    }

    public String getParam(String key) {
        return this.params.get(key);
    }

    public String getHeader(String key) {
        return this.header.get(key);
    }

    public String getRemoteIp() {
        return this.remoteIp;
    }

    public String getDestinationIp() {
        return this.destIp;
    }

    public long getOriginTime() {
        return originTime;
    }

    /**
     *
     * @return request full information added as a string
     */
    public String getReqAsData() {
        // reqId, rkey, remoteIp and destIp are not written, so a request rebuilt from this data
        // has their default values.
        Hashtable<String, String> ht = new Hashtable<String, String>();

        ht.put("uri", uri);

        ht.put("timeoutinmillis", Long.toString(timeOutInMillis));

        ht.put("reqorigintimeinmillis", Long.toString(this.getOriginTime()));

        ht.put("expirytimeinmillis", Long.toString(this.getExpiryTime()));

        if (header != null) {
            ht.put("header", HttpDataWraper.getString(header));
        }

        if (params != null) {
            ht.put("param", HttpDataWraper.getString(params));
        }

        if (data != null) {
            ht.put("data", data);
        }
        return HttpDataWraper.getString(ht);
    }

    public void setTimeOut(int timeInSeconds) {
        // The product is computed as an int before widening, so inputs above 2147483 seconds wrap.
        // As with setTimeOutInMillis, the stored expiry is not updated.
        timeOutInMillis = timeInSeconds * 1000;
    }

    public void setTimeOutInMillis(long timeInMillis) {
        timeOutInMillis = timeInMillis;
    }

    public long getTimeOutInMillis() {
        return this.timeOutInMillis;
    }

    /**
     * Note **** This might not give the exact state
     *
     * @return true if the request is expired
     */
    public boolean isExpired() {
        // The comparison is strict, so at exactly the expiry millisecond the request is not yet
        // expired.
        return System.currentTimeMillis() > this.getExpiryTime();
    }

    public void setExpiryTimeInMillis(long timeInMillis) {
        this.expiryTimeInMillis = timeInMillis;
    }

    public long getExpiryTime() {
        return this.expiryTimeInMillis;
    }

    public WCPRequest duplicate() {
        // Only the header table is copied. The params table is passed through, so a non-empty one
        // is shared with the original and addParam on either request shows in both. Origin time,
        // reqId, rkey and IPs are not carried over.
        WCPRequest req = new WCPRequest(uri, new Hashtable(header), params, data);
        req.setTimeOutInMillis(this.getTimeOutInMillis());
        req.setExpiryTimeInMillis(this.getExpiryTime());
        return req;
    }

}
