/*
 * Holds the identifying fields of one API connection from a remote IP, together with a thread-safe
 * count of the sessions that share them.
 */
package com.adventnet.wms.servercommon.components.net;

import java.util.concurrent.atomic.AtomicInteger;

class APIRemoteIPSessionInfo {
    String prd, uri, sid, poolName, remoteIp, apiName;
    AtomicInteger sessionCount;

    APIRemoteIPSessionInfo(String uri, String apiName, String poolName, String ip, String sid, String prd) {
        this.prd = prd;
        this.uri = uri;
        this.sid = sid;
        this.poolName = poolName;
        this.remoteIp = ip;
        this.apiName = apiName;
        // The count starts at 1, so creating the object counts as the first session.
        this.sessionCount = new AtomicInteger(1);
    }

    /**
     * The increment and decrement methods change the count atomically and return the new value, so
     * concurrent callers each see a distinct result.
     */
    public int incrementSessionsCount() {
        return this.sessionCount.incrementAndGet();
    }

    public int decrementSessionsCount() {
        return this.sessionCount.decrementAndGet();
    }
    public int getSessionsCount() {
        return this.sessionCount.intValue();
    }

    public String getPrd() {
        return prd;
    }

    public String getPoolName() {
        return poolName;
    }
    public String getSid() {
        return sid;
    }
    public String getRemoteIp() {
        return remoteIp;
    }
    public String getApiName() {
        return apiName;
    }
}
