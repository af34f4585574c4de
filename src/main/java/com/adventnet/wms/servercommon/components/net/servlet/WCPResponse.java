/*
 * Holds one WCP response: status code and text (defaults "200" and "OK"), headers, body, request
 * and response ids and a time value. getResAsData stores the code, text, headers and body under
 * keys that the Hashtable constructor reads back. The ids and time are not part of that data.
 * sendResponse serializes the response and hands it, with both ids and the request's source IP, to
 * WCPSessionManager.sendResponsePacket.
 */
package com.adventnet.wms.servercommon.components.net.servlet;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;

import java.util.Hashtable;

public class WCPResponse {

    private String reqId = null;
    private String resId = null;
    private String response_code = "200";
    private String response_str = "OK";
    private Hashtable<String, String> headers = null;
    private String response_data = null;
    private long time = 0l;

    public WCPResponse(String reqId, String resId) {
        this.reqId = reqId;
        this.resId = resId;
        this.headers = new Hashtable();
    }

    /**
     * The ids stay null here, and a missing "code" entry leaves response_code null, which makes
     * the Hashtable put in getResAsData throw a NullPointerException.
     */
    public WCPResponse(Hashtable<String, String> ht) {
        this.response_code = ht.get("code");
        this.response_str = ht.get("res_str");
        this.headers = (Hashtable) HttpDataWraper.getObject(ht.get("header"));
        this.response_data = ht.get("data");
    }

    public void setResponseCode(int code) {
        this.response_code = Integer.toString(code);
    }

    public void setResponseCode(String code) {
        this.response_code = code;
    }

    public void setResponseStr(String str) {
        this.response_str = str;
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    /**
     * Merges into the existing headers: keys already present are overwritten, others are kept, and
     * null is ignored.
     */
    public void setHeaders(Hashtable<String, String> ht) {
        if (ht != null) {
            headers.putAll(ht);
        }
    }

    public void setResponseData(String res) {
        this.response_data = res;
    }
    public void setResponseTime(long time) {
        this.time = time;
    }

    public String getResponseCode() {
        return response_code;
    }

    public String getResponseStr() {
        return response_str;
    }

    public Hashtable<String, String> getResponseHeaders() {
        return this.headers;
    }

    public String getHeader(String key) {
        return this.headers.get(key);
    }

    public String getResponseData() {
        return this.response_data;
    }

    public String getResAsData() {
        Hashtable<String, String> ht = new Hashtable<String, String>();

        ht.put("code", response_code);

        // Hashtable rejects null values, so the optional fields are added only when set.
        if (response_str != null) {
            ht.put("res_str", this.response_str);
        }

        if (headers != null) {
            ht.put("header", HttpDataWraper.getString(headers));
        }

        if (response_data != null) {
            ht.put("data", this.response_data);
        }
        return HttpDataWraper.getString(ht);
    }

    public String getRequestId() {
        return this.reqId;
    }

    public String getResponseId() {
        return this.resId;
    }

    public long getResponseTime(){
        return this.time;
    }

    public void sendResponse() throws Exception {
        // The source IP header is removed before getResAsData runs, so it is left out of the sent
        // payload. Because the removal changes the table, a second call would pass null as the
        // source IP.
        String sourceIp = headers.remove("x-req-source-ip"); // source ip taken from the request header
        WCPSessionManager.sendResponsePacket(resId, reqId, getResAsData(),sourceIp);
    }
}
