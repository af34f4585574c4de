/*
 * Holds the identity and bookkeeping of one connection to a remote server (remote IP, session id,
 * pool, server types and connect time), with default callbacks and writes that do nothing, report
 * false or return zero. The connect time set at construction feeds addConnStats, which turns it
 * into a lifetime figure and reports connect and close events to WCPStats under the pool's name.
 */
package com.adventnet.wms.servercommon.components.net.connection;

import com.adventnet.wms.servercommon.components.net.WCPServerConnPool;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;
import com.adventnet.wms.servercommon.components.net.util.WCPPacket;

import java.util.concurrent.atomic.AtomicLong;

public class WCPConnection {

    protected String remoteIp;
    protected AtomicLong packetId;
    protected WCPServerConnPool connPool;
    protected String sid;
    /**
     * Milliseconds since the epoch at construction; addConnStats subtracts it from the current
     * time to get the connection's age.
     */
    protected long connectionTime;
    /**
     * Stays null until setCloseReason receives a non-null value.
     */
    protected String closeReason = null;
    protected String serverType;
    protected String remoteServerType;
    protected String remoteClusterName;
    
    public WCPConnection(final String serverType, final String remoteServerType, final String remoteClusterName, String ip, long msgId, String sid, WCPServerConnPool connPool) {
        this.serverType = serverType;
        this.remoteServerType = remoteServerType;
        this.remoteClusterName = remoteClusterName;
        this.remoteIp = ip;
        this.packetId = new AtomicLong(0);
        this.sid = sid;
        this.connPool = connPool;
        this.connectionTime = System.currentTimeMillis();
    }

    /**
     * Leaves serverType and remoteServerType null, so stats from this instance carry null for both
     * unless they are set elsewhere.
     */
    public WCPConnection(String remoteClusterName, String ip, long msgId, String sid, WCPServerConnPool connPool) {
        this.remoteClusterName = remoteClusterName;
        this.remoteIp = ip;
        this.packetId = new AtomicLong(0);
        this.connPool = connPool;
        this.sid = sid;
        this.connectionTime = System.currentTimeMillis();
    }
    
    public String getRemoteIP() {
        return this.remoteIp;
    }

    public String getSID() {
        return this.sid;
    }
    
    public String getRemoteServerType() {
        return this.remoteServerType;
    }
    
	public long getAvgMsgRecieveTime(){
    	return 0L;
    }
    
    public void setWCPConnPool(WCPServerConnPool connPool) {
        this.connPool = connPool;
    }

    public void onConnect() {

    }

    /**
     * The base version sends nothing and returns false; the byte-array overload and isAlive behave
     * the same way.
     */
    public boolean writeData(WCPPacket packet) throws Exception {
        return false;
    }

    public boolean writeData(byte[] serialzedPacket) throws Exception {
        return false;
    }

    public void onMessage(byte[] message) {

    }

    public void onClose() {

    }

    public void close() throws Exception {

    }

    public boolean isAlive() {
        return false;
    }

    public long getMsgID() {
        return this.packetId.get();
    }
    
    protected void addConnStats(String event, String operation) {
        // Age in milliseconds, e.g. a connection made at 10000 and reported at 12500 gives 2500.
        long connLife = System.currentTimeMillis() - connectionTime;
        // Without a pool, the stats are filed under the fixed name serverconn.
        String poolName = (connPool ==null) ? "serverconn" : connPool.getPoolName();
        if (operation == null){
        		operation = "object-null";
        }
        try {
            // Only conn_onconnect and conn_onclose are recorded and other events add nothing; a
            // null event throws inside the try and is dropped like any other stats failure.
            switch (event) {
                case "conn_onconnect":
                    WCPStats.addWCPConnection(this.serverType, this.remoteServerType, poolName, this.remoteIp, "conn_onconnect", "success", operation, connLife);
                    break;
                case "conn_onclose":
                    WCPStats.addWCPConnection(this.serverType, this.remoteServerType, poolName, this.remoteIp, "conn_onclose", "lifetime", operation, connLife);
                    break;
            }
        } catch (Exception ex) {
        		// Ignore
        }
    }
    
    /**
     * A null argument is ignored, so an earlier reason is kept.
     */
    public void setCloseReason(String closeReason){
	    	if (closeReason != null) {
	    		this.closeReason = closeReason;
	    	}
    }
}
