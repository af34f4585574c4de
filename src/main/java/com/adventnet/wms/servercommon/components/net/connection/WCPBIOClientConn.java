/*
 * Runs one outbound WebSocket link from this server to a remote pool member, sending queued
 * packets out and handling what comes back. connect builds a ws or wss URL from the pool settings
 * and opens a WCPWebSocketV13 with this connection as its handler. Raw inbound frames enter
 * through add into a per-connection read queue, which a dedicated read thread drains into
 * onMessage. poll hands out bytes to write in a fixed order: pending acks, then nothing while
 * paused, then one retry of a failed packet, then the shared outbound queue. The manualClose flag,
 * set by close, ends the read loop, makes poll close the socket and stops onClose from
 * reconnecting.
 */
package com.adventnet.wms.servercommon.components.net.connection;

import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.net.WCPConfManager;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.WCPServerConnPool;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;
import com.adventnet.wms.servercommon.components.net.util.WCPConstants;
import com.adventnet.wms.servercommon.components.net.util.WCPPacket;
import com.adventnet.wms.servercommon.components.net.util.WCPPacketTypes;
import com.adventnet.wms.servercommon.components.net.util.WCPPacketizer;
import com.adventnet.wms.servercommon.components.net.util.WCPUtil;
import com.adventnet.wms.servercommon.components.queue.BQInventory;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.grid.DistributionManager;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WCPBIOClientConn extends WCPConnection {

    private Logger logger = Logger.getLogger(WCPBIOClientConn.class.getName());

    /**
     * Current socket; connect replaces it on every reconnect, and the final branch of onClose sets
     * it to null.
     */
    private WCPWebSocketV13 request;
    /**
     * Shared outbound queue that poll drains; it may hold WCPPacket objects or, when the pool
     * handles data as byte buffers, already framed byte arrays.
     */
    private BufferedQueue bq;
    /**
     * Acks built by sendAck wait here; poll drains them before anything else, so acks still go out
     * while the data stream is paused.
     */
    private LinkedBlockingQueue<WCPPacket> ackQueue = new LinkedBlockingQueue<WCPPacket>();
    private String poolName = null;
    private int connectionNumber;
    /**
     * Once true, the read thread stops looping, poll closes the socket, and onClose tears the
     * connection down instead of reconnecting.
     */
    private boolean manualClose = false;
    /**
     * Time of the first close in the current outage, or -1 when none is in progress; onMessage
     * resets it, and onClose measures retries against it.
     */
    private long retryTime = -1;
    /**
     * Updated whenever poll hands out data or an ack and when the link connects; poll compares it
     * with the configured maximum idle time.
     */
    private long recentPacketSentTime;
    /**
     * Holds at most one packet whose write failed, with retryFailedPacket marking it due for the
     * next poll and retryFailedPacketCount counting consecutive stores.
     */
    private byte[] failedPacket = null;
    private boolean retryFailedPacket = false;
    private int retryFailedPacketCount = 0;
    /**
     * Set by control action 1 or pauseDataStream; while true poll returns only acks.
     */
    private boolean isPaused = false;
    private BufferedQueue readQueue;
    private WCPPacketReadThread readThread;
    private boolean isReadTheadLive = false;

    public WCPBIOClientConn(String serverType, String remoteServerType, String poolName, String remoteClusterName, String remoteIp, String sid, WCPServerConnPool connPool, BufferedQueue bq, int connNumber) throws Exception {
        super(serverType, remoteServerType, remoteClusterName, remoteIp, 0, sid, connPool);
        this.bq = bq;
        this.connectionNumber = connNumber;
        this.poolName = poolName;
        retryTime = -1;
        this.recentPacketSentTime = System.currentTimeMillis();
        // Read queue is named after the outbound queue's path and file name with a "-readqueue"
        // suffix plus the trimmed sid, and gets the same size.
        readQueue = new BufferedQueue(bq.getFilePath() + "-readqueue", bq.getFileName() + "-readqueue-" + sid.trim(), bq.qSize(), false, "WCP", "Readqueue-" + poolName);
        // The read thread is only created here; onConnect starts it once the socket reports a
        // connection.
        readThread = new WCPPacketReadThread();
        // Connecting inside the constructor means a failure to open the socket surfaces as a
        // constructor exception.
        connect();
    }

    public void connect() throws Exception {
        // Called again from onClose on every reconnect, so connectionTime always reflects the
        // latest attempt.
        this.connectionTime = System.currentTimeMillis();
        String protocol = "ws://";
        int port = connPool.getPort();
        // SSL pools connect over wss on port 443
        if (connPool.isSSLBased()) {
            protocol = "wss://";
            port = 443;
        }
        String uri = connPool.getURI();
        String context = connPool.getContext();
        // This local holds the query fragment and hides the poolName field; the value comes from
        // the pool, not from the constructor argument.
        String poolName = "&pname=" + connPool.getPoolName();
        // With no remote cluster name the source parameter is sent as "Unknown".
        String source = remoteClusterName != null ? remoteClusterName : "Unknown";
        String sourceCluster = "&sourcecluster=" + DC.getCluster();
        String cntx = "";
        String rst = "";
        // Context and rst parameters are added only when non-null, so a null context yields a URL
        // with no context key at all.
        if (context != null) {
            cntx = "&context=" + context;
        }
        if (serverType != null) {
            rst = "&rst=" + serverType;
        }
        // Cleared so that a reason set before an earlier close is not reported again for this
        // socket.
        this.closeReason = null;
        // Resulting URL has the shape protocol + remoteIp + ":" + port + uri +
        // "?source=...&sid=...[&context=...][&rst=...]&pname=...&sourcecluster=...".
        request = new WCPWebSocketV13(protocol + remoteIp + ":" + port + uri + "?source=" + source + "&sid=" + this.sid.trim() + cntx + rst + poolName + sourceCluster, this);
        request.connect();
    }

    @Override
    public void onConnect() {
        // Restarting the idle clock here keeps poll from closing a freshly connected link as idle.
        this.recentPacketSentTime = System.currentTimeMillis();
        addConnStats("conn_onconnect", "client-onconnect");
        // The liveness flag is set by the thread's own run method, so this guards against starting
        // the thread again after a reconnect once it is running.
        if(!isReadTheadLive) { 
           readThread.start();
        }
        logger.info("[WCP][New Client Connection Established][" + poolName + "][" + remoteIp + "][" + sid + "][" + connectionNumber + "]");
    }

    @Override
    public void onMessage(byte[] data) {
        // Any inbound message proves the link works, so the outage window used by onClose starts
        // over.
        if (retryTime != -1) {
            retryTime = -1;
        }
        try {

            // Null input and frames the packetizer cannot parse are dropped without an ack.
            if (data == null) {
                return;
            }
            WCPPacket packet = WCPPacketizer.getDataFromPacket(data);
            
            if (packet == null) {
                return;
            }

            // Acks confirm packets this side sent; the ack's payload type names which kind of
            // packet is being confirmed.
            if (packet.getPacketType() == WCPPacketTypes.ACK) {
                WCPUtil.printDebugLogs("[Ack Received][" + poolName + "][" + remoteIp + "][" + sid + "][" + packet.getPacketId() + "][" + packet.getPayLoadType() + "]");
                // A status code of 201 on an ack triggers a refresh of the pool's cluster version.
                if (packet.getStatusCode() == 201) {
                    DistributionManager.refreshClusterVersion(connPool.getClusterName());
                }
                int payLoadType = packet.getPayLoadType();
                
                switch (payLoadType) {
                    case WCPPacketTypes.DATA:
                    case WCPPacketTypes.FORWARD:
                    case WCPPacketTypes.REQUEST:
                    case WCPPacketTypes.IDB.DATA:
                    case WCPPacketTypes.IDB.CB_DATA:
                    case WCPPacketTypes.IDB.CB_NOTIFY:
                        WCPStats.addWCPClientData(serverType, remoteServerType, poolName, remoteIp, WCPConstants.PacketType.getPacketTypeString(payLoadType), "ack_received");
                        // Round-trip time is now minus the net-in time carried by the ack, skipped
                        // when that time is -1.
                        if (packet.getNetInTime() != -1) {
                            WCPStats.addWCPClientRTT(serverType, remoteServerType, poolName, remoteIp, WCPConstants.PacketType.getPacketTypeString(payLoadType), System.currentTimeMillis() - packet.getNetInTime());
                        }
                        break;
                    // Acks for any other payload type are only counted and logged as errors.
                    default:
                        StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.INVALID_ACK_PACKET_TYPE_RECEIVED_IN_CLIENT.getErrorCode(), 1);
                        WCPStats.addErrorStats("INVALID_ACK_PACKET_TYPE_RECEIVED_IN_CLIENT", "[packetType : " + packet.getPacketType() + "][payloadType : " + payLoadType + "]");
                        logger.info("WCPERR--> Invalid ack_packetType received. ack_packetType=" + (WCPPacketTypes.isValidPacketType(payLoadType) ? WCPConstants.PacketType.getPacketTypeString(payLoadType) : payLoadType));
                        break;
                }
            } else if (packet.getPacketType() == WCPPacketTypes.NOTIFY) {
                WCPStats.addWCPClientData(serverType, remoteServerType, poolName, remoteIp, "notify", "msg_received");
                // The x-req-source-ip header routes a notify to the IDB notify handler instead of
                // the plain notify handler.
                if (packet.getHeader("x-req-source-ip") != null) {
                    connPool.processWCPIDBNotifyData(remoteIp, packet);
                } else {
                    connPool.processWCPNotifyData(remoteIp, packet);
                }
                WCPUtil.printDebugLogs("[Notify Received][" + poolName + "][" + remoteIp + "][" + sid + "][" + packet.getPacketId() + "]");
                sendAck(packet.getPacketId(), WCPPacketTypes.NOTIFY);
            } else if (packet.getPacketType() == WCPPacketTypes.META) {
                WCPStats.addWCPClientData(serverType, remoteServerType, poolName, remoteIp, "meta", "msg_received");
                connPool.processWCPMetaData(remoteIp, packet);
                WCPUtil.printDebugLogs("[Meta Received][" + poolName + "][" + remoteIp + "][" + sid + "][" + packet.getPacketId() + "]");
                sendAck(packet.getPacketId(), WCPPacketTypes.META);
            } else if (packet.getPacketType() == WCPPacketTypes.RESPONSE) {
                WCPStats.addWCPClientData(serverType, remoteServerType, poolName, remoteIp, "response", "msg_received");
                if (packet.getHeader("x-req-source-ip") != null) {
                    connPool.processWCPIDBNotifyData(remoteIp, packet);
                } else {
                    // Responses are matched to waiting requests by the reqid header; an
                    // IDB-sourced response goes to the IDB handler and is still acked.
                    String id = (String) packet.getHeaderAsTable().get("reqid");
                    connPool.receiveResponse(id, packet);
                    WCPUtil.printDebugLogs("[Response Received][" + poolName + "][" + remoteIp + "][" + sid + "][" + id + "]");
                }
                sendAck(packet.getPacketId(), WCPPacketTypes.RESPONSE);
            } else if (packet.getPacketType() == WCPPacketTypes.CONTROL) {
                WCPStats.addWCPClientData(serverType, remoteServerType, poolName, remoteIp, "control", "msg_received");
                int controlType = packet.getPayLoadType();
                // A control packet with payload type -1 is logged and not acked.
                if (controlType != -1) {
                    logger.info("HB--> Control Packet Received. clusterName=" +DC.getCluster()+" remoteClusterName=" + remoteClusterName + " poolName=" + poolName+ " remoteIp=" + remoteIp + "sid=" + sid  + " controlType=" + WCPConstants.CONTROL.getName(controlType));
                    processControlPacket(controlType);
                    WCPUtil.printDebugLogs("[Control Packet Received][" + poolName + "][" + remoteIp + "][" + sid + "][" + controlType + "][" + packet.getPacketId() + "]");
                    sendAck(packet.getPacketId(), WCPPacketTypes.CONTROL);
                }else {
                    logger.info("HB--> Wrong ControlType Came. controlType=" + controlType);
                }
            } else if (packet.getPacketType() == WCPPacketTypes.IDB.CB_DATA) {
                WCPStats.addWCPClientData(serverType, remoteServerType, poolName, remoteIp, "idb-cb-data", "msg_received");
                // These locals hide the poolName and remoteIp fields; from here on both come from
                // the packet headers, including in the dispatcher calls and debug log.
                String poolName = packet.getHeader("x-req-source-pn");
                String remoteIp = packet.getHeader("x-req-remote-ip");
                // The payload is itself a full packet, unwrapped to decide between a response and
                // a callback notify.
                WCPPacket cbPacket = WCPPacketizer.getDataFromPacket(packet.getPayLoadData());
                switch (cbPacket.getPacketType()) {
                    case WCPPacketTypes.RESPONSE:
                        String id = (String) cbPacket.getHeaderAsTable().get("reqid");
                        WCPDispatcher.receiveResponse(poolName, id, cbPacket);
                        WCPUtil.printDebugLogs("[IDB-CB Response Received][" + poolName + "][" + remoteIp + "][" + sid + "][" + id + "]");
                        break;
                    case WCPPacketTypes.IDB.CB_NOTIFY:
                        // Callback notify payload bytes are decoded as UTF-8 text before being
                        // dispatched.
                        WCPDispatcher.processNotifyPackets(poolName, remoteIp, new String(cbPacket.getPayLoadData(), "UTF-8"));
                        break;
                    default:
                        logger.info("Invalid IDB-CB Packet received. packetType=" + WCPConstants.PacketType.getPacketTypeString(cbPacket.getPacketType()));
                }
                sendAck(packet.getPacketId(), WCPPacketTypes.IDB.CB_DATA);
            } else if (packet.getPacketType() == WCPPacketTypes.IDB.CB_NOTIFY) {
                WCPStats.addWCPClientData(serverType, remoteServerType, poolName, remoteIp, "idb-cb-notify", "msg_received");
                connPool.processWCPIDBNotifyData(remoteIp, packet);
                WCPUtil.printDebugLogs("[IDBCBNotify Received][" + poolName + "][" + remoteIp + "][" + sid + "][" + packet.getPacketId() + "]");
                sendAck(packet.getPacketId(), WCPPacketTypes.IDB.CB_NOTIFY);
            } else {
                StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.INVALID_PACKET_TYPE_RECEIVED_IN_CLIENT.getErrorCode(), 1);
                WCPStats.addErrorStats("INVALID_PACKET_TYPE_RECEIVED_IN_CLIENT", "[packetType : " + packet.getPacketType() + "]");
                logger.info("WCPERR--> Invalid packetType received. packetType=" + (WCPPacketTypes.isValidPacketType(packet.getPacketType()) ? WCPConstants.PacketType.getPacketTypeString(packet.getPacketType()) : packet.getPacketType()));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "[Exception - WCPBIOCLientConn.onMessage][" + poolName + "][" + remoteIp + "][" + sid + "]", ex);
        }
    }
    
    /**
     * Inbound bytes are queued rather than processed here; the read thread later feeds them to
     * onMessage.
     */
    public void add(byte[] data) {
        readQueue.add(data);
    }

    /**
     * Returns the next bytes to write, or null when there is nothing to send now; the time
     * argument is passed to the outbound queue's poll.
     */
    public byte[] poll(long time) {
        WCPPacket packet = null;
        try {
            // Acks come first and are not held back by the pause flag.
            packet = ackQueue.poll();
            if (packet != null) {
                this.recentPacketSentTime = System.currentTimeMillis();
                int payLoadType = packet.getPayLoadType();
                switch (payLoadType) {
                    case WCPPacketTypes.META:
                    case WCPPacketTypes.NOTIFY:
                    case WCPPacketTypes.CONTROL:
                    case WCPPacketTypes.RESPONSE:
                    case WCPPacketTypes.IDB.CB_DATA:
                    case WCPPacketTypes.IDB.CB_NOTIFY:
                        WCPStats.addWCPClientData(serverType, remoteServerType, poolName, remoteIp, WCPConstants.PacketType.getPacketTypeString(payLoadType), "ack_sent");
                        WCPUtil.printDebugLogs("[Ack Sent][" + poolName + "][" + remoteIp + "][" + sid + "][" + packet.getPacketId() + "][" + packet.getPayLoadType() + "]");
                        return packet.getCompletePacketData();
                    // An ack whose payload type is not in the list above has already been removed
                    // from the queue, so it is dropped here.
                    default:
                        StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.INVALID_ACK_PACKET_TYPE_SENT_FROM_CLIENT.getErrorCode(), 1);
                        WCPStats.addErrorStats("INVALID_ACK_PACKET_TYPE_SENT_FROM_CLIENT", "[packetType : " + packet.getPacketType() + "][payloadType : " + payLoadType + "]");
                        logger.info("WCPERR--> Invalid ack_packetType sent in client. ack_packetType=" + (WCPPacketTypes.isValidPacketType(payLoadType) ? WCPConstants.PacketType.getPacketTypeString(payLoadType) : payLoadType));
                        return null;
                }
            }

            if (this.isPaused) {
                return null;
            }

            // A stored failed packet is returned once and cleared, so if its write fails again,
            // storeFailedPacket must store it anew.
            if (this.retryFailedPacket && this.failedPacket != null) {
                byte[] data = this.failedPacket;
                retryFailedPacket = false;
                failedPacket = null;
                logger.severe("[WCPBIOClientConn - Retrying FailedPacket][" + poolName + "][" + remoteIp + "][" + sid + "]");
                return data;
            }

            // Reaching this point means no failed packet is pending, so the consecutive-failure
            // count starts over.
            retryFailedPacketCount = 0;

            // close only sets the flag; the socket is closed here, after pending acks and any
            // retry have been handed out.
            if (this.manualClose) {
                logger.info("[WCPBIOClientConn - Request Closing][" + poolName + "][" + remoteIp + "][" + sid + "]");
                request.close();
                return null;
            }
            
            // In byte-buffer mode the queue can hold raw frames; those get a fresh packet id and
            // timestamp written into their header bytes.
            if (connPool.isHandleAsBB()) {
                Object obj = bq.poll(time);
                if (obj != null) {
                    if (obj instanceof byte[]) {
                        byte[] data = (byte[]) obj;
                        ByteBuffer bb = ByteBuffer.wrap(data);
                        int packetType = WCPPacketizer.getPacketType(bb);
                        WCPPacketizer.setPacketInfoOnIDBPacket(bb, packetId.incrementAndGet(), 0, System.currentTimeMillis());
                        WCPStats.addWCPClientData(serverType, remoteServerType, poolName, remoteIp, WCPConstants.PacketType.getPacketTypeString(packetType), "msg_sent");
                        // ByteBuffer.wrap shares the array, so the header stamped above is already
                        // in the returned bytes.
                        return bb.array();
                    } else {
                        packet = (WCPPacket) obj;
                    }
                }
            } else {
                packet = (WCPPacket) bq.poll(time);
            }
            if (packet != null) {
                long currTime = System.currentTimeMillis();
                long pcktId = packetId.incrementAndGet();
                // Header x-bq-intime is the time spent queued; for a packet queued at 1000 and
                // polled at 1120 it is "120".
                packet.addHeader("x-bq-intime", Long.toString(currTime - packet.getQueueInTime()));
                packet.setPacketId(pcktId);
                packet.setQTime(System.currentTimeMillis() - packet.getQueueInTime());
                // Net-in time is stamped now and used for round-trip stats when the matching ack
                // arrives.
                packet.setNetInTime(System.currentTimeMillis());
                this.recentPacketSentTime = System.currentTimeMillis();
                packet.addHeader("time", Long.toString(currTime));

                switch (packet.getPacketType()) {
                    case WCPPacketTypes.DATA:
                    case WCPPacketTypes.FORWARD:
                    case WCPPacketTypes.IDB.DATA:
                    case WCPPacketTypes.IDB.CB_DATA:
                        WCPStats.addWCPClientData(serverType, remoteServerType, poolName, remoteIp, WCPConstants.PacketType.getPacketTypeString(packet.getPacketType()), "msg_sent");
                        break;
                    case WCPPacketTypes.REQUEST:
                        String reqid = packet.getHeader("reqid");
                        // Request ids are made unique across links: an original reqid of 42
                        // becomes remoteClusterName@remoteIp@sid@42.
                        reqid = remoteClusterName + "@" + remoteIp + "@" + sid + "@" + reqid;
                        packet.addHeader("reqid", reqid);
                        WCPStats.addWCPClientData(serverType, remoteServerType, poolName, remoteIp, "request", "msg_sent");
                        break;
                    // Packets of any other type are counted as errors and dropped after taking a
                    // packet id.
                    default:
                        StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.INVALID_PACKET_TYPE_SENT_FROM_CLIENT.getErrorCode(), 1);
                        WCPStats.addErrorStats("INVALID_PACKET_TYPE_SENT_FROM_CLIENT", "[packetType : " + packet.getPacketType() + "]");
                        logger.info("WCPERR--> Invalid packetType sent in client. packetType=" + ((WCPPacketTypes.isValidPacketType(packet.getPacketType()) ? WCPConstants.PacketType.getPacketTypeString(packet.getPacketType()) : packet.getPacketType())));
                        return null;
                }

                byte[] data = packet.getCompletePacketData();
                // Size stats are recorded per packet type with the full framed length.
                WCPStats.addWCPClientDataSize(connPool.getURI(), serverType, remoteServerType, remoteClusterName, poolName, remoteIp, WCPConstants.PacketType.getPacketTypeString(packet.getPacketType()), data.length);
                packet = null;
                return data;
            } else {
                // The idle close happens only when the pool holds more sids for this IP than its
                // minimum; with a minimum of 2 and three sids, this link is closed.
                if ((packet == null) && ((System.currentTimeMillis() - this.recentPacketSentTime) > WCPConfManager.getWCPMaxConnIdelTime())) {
                    if (connPool.getIPSidMap().containsKey(remoteIp) && (connPool.getMinConnPerIp() < ((ArrayList) connPool.getIPSidMap().get(remoteIp)).size())) {
                        this.closeReason = "ConnIdel";
                        // Setting closeReason first makes the later onClose report "ConnIdel" as
                        // the reason.
                        this.close();
                        logger.info("[WCPBIOClientConn - connIdel Close][" + poolName + "][" + remoteIp + "][" + sid + "]");
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "[Exception - WCPBIOCLientConn.Poll][" + poolName + "][" + remoteIp + "][" + sid + "]", ex);
        }
        return null;
    }

    @Override
    public void onClose() {
        try {
            // Only the first close of an outage sets the start time, so later failed reconnects
            // keep counting from it.
            if (retryTime == -1) {
                retryTime = System.currentTimeMillis();
            }
            addConnStats("conn_onclose", closeReason);
            // With a maximum retry time of 60000 ms, a link that closed at time 0 and has not
            // received a message since is retried until 60000 ms have passed.
            if ((!manualClose) && ((System.currentTimeMillis() - retryTime) < WCPConfManager.getWCPMaxRetryTime())) {
                try {
                    try {
                        // An interrupted sleep is ignored and the reconnect goes ahead at once.
                        Thread.sleep(5000);
                    } catch (Exception e) {
                    }

                    logger.info("[WCPBIOClientConn - Reconnecting][" + poolName + "][" + remoteIp + "][" + sid + "]");
                    
                    WCPStats.addWCPConnReconnect(serverType, remoteServerType, poolName, remoteIp);
                    // A failure here is only recorded; no further retry is scheduled from this
                    // call.
                    connect();
                } catch (Exception e) {
                    StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.RECONNECTION_FAILED.getErrorCode(), 1);
                    WCPStats.addErrorStats("RECONNECTION_FAILED", "[remoteIP : " + remoteIp + "][poolName : " + poolName + "][sid : " + sid + "][exception : " + e.getMessage() + "]");
                    WCPUtil.printDebugLogs("[Exception][WCPBIOClientConn - Reconnecting][" + poolName + "][" + remoteIp + "][" + sid + "][" + e.getMessage() + "]", e);
                }
            } else {
                // Setting the flag also ends the read thread loop, and the interrupt below wakes
                // it if it is waiting on the read queue.
                manualClose = true;
                connPool.removeConnFromPool(remoteIp, sid);
                // The read queue is unregistered from the queue inventory before the socket
                // reference is dropped.
                BQInventory.unRegister(readQueue);
                request = null;
                try {
                    readThread.interrupt();
                } catch(Exception e1) {}
            }
        } catch (Exception ex) {
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.ON_CLOSE_FAILED.getErrorCode(), 1);
            WCPStats.addErrorStats("ON_CLOSE_FAILED", "[remoteIP : " + remoteIp + "][poolName : " + poolName + "][sid : " + sid + "][exception : " + ex.getMessage() + "]");
            logger.log(Level.SEVERE, "[Exception][WCPBIOClientConn - onClose][" + poolName + "][" + remoteIp + "][" + sid + "]", ex);
        }
    }

    @Override
    public void close() throws Exception {
        manualClose = true;
    }

    public String getPoolName() {
        return poolName;
    }

    /**
     * Keeps a failed write for one retry through poll; after three consecutive stores without a
     * poll clearing the count, the next failure drops the packet.
     */
    public void storeFailedPacket(byte[] data, long actual_size, Exception ex) {
        // Trace: failures one to three store the packet and raise the count to 3; the fourth call
        // finds 3, drops it and resets all retry state.
        if (retryFailedPacketCount >= 3) {
            logger.info("[Exception][WCPBIOClientConn - WebSocketV13][Dropping FailedPacket][" + poolName + "][" + remoteIp + "][" + sid + "][" + ex.getMessage() + "][" + data.length + "]");
            WCPUtil.printDebugLogs("[Exception][WCPBIOClientConn - WebSocketV13][Dropping FailedPacket][" + poolName + "][" + remoteIp + "][" + sid + "][" + ex.getMessage() + "][" + data.length + "]", ex);
            // Dropped bytes are recorded under "drop" using the caller's actual size, which may
            // differ from data.length.
            WCPStats.addWCPDataSizeStats(serverType, remoteServerType, poolName, remoteIp, "drop", actual_size);
            retryFailedPacket = false;
            failedPacket = null;
            retryFailedPacketCount = 0;
            return;
        }
        logger.info("[Exception][WCPBIOClientConn - WebSocketV13][Storing FailedPacket][" + poolName + "][" + remoteIp + "][" + sid + "][" + ex.getMessage() + "]");
        WCPUtil.printDebugLogs("[Exception][WCPBIOClientConn - WebSocketV13][Storing FailedPacket][" + poolName + "][" + remoteIp + "][" + sid + "][" + ex.getMessage() + "]", ex);
        WCPStats.addWCPDataSizeStats(serverType, remoteServerType, poolName, remoteIp, "failure", actual_size);
        this.failedPacket = data;
        this.retryFailedPacket = true;
        this.retryFailedPacketCount++;
    }

    public void punchWCPDataSizeStats(long dataSize, String status) {
        WCPStats.addWCPDataSizeStats(serverType, remoteServerType, poolName, remoteIp, status, dataSize);
    }

    /**
     * Action 1 pauses data writes, action 2 calls resumeWrite on the socket and leaves isPaused as
     * is, actions 3 and 4 do nothing here, and any other value is logged.
     */
    private void processControlPacket(int action) throws InterruptedException {
        switch (action) {
            case 1:
                // The outbound queue is nudged before pausing so that a poll waiting on it can see
                // the new state.
                bq.interruptIfEmpty();
                isPaused = true;
                break;
            case 2:
                request.resumeWrite();
                break;
            case 3:
            case 4:
                break;
            default:
                logger.info("HB--> WCPControl-INVALID ACTION, action=" + action);
                break;
        }
    }

    public void sendAck(long packetId, int packetType) throws Exception {
        // The ack reuses the received packet's id and carries that packet's type as its payload
        // type, which poll checks before sending.
        WCPPacket ackPacket = WCPPacketizer.getPacketFromData(packetId, WCPPacketTypes.ACK, packetType);
        ackQueue.put(ackPacket);
        // Nudges the outbound queue so that a poll waiting on it can reach the ack queue.
        bq.interruptIfEmpty();
        // While paused, the socket is asked to signal a write so that the queued ack still gets
        // sent.
        if (isPaused) {
            request.signalWrite();
        }
    }

    /**
     * True when no ack is waiting to be sent.
     */
    protected boolean isAckQueueEmpty() {
        return ackQueue.isEmpty();
    }

    protected boolean isPaused() {
        return isPaused;
    }

    protected void pauseDataStream() {
        this.isPaused = true;
    }

    /**
     * Clears the pause flag, as do startDataStream and nothing else shown in this class.
     */
    protected void resumeDataStream() {
        this.isPaused = false;
    }

    protected void startDataStream() {
        this.isPaused = false;
    }

    /**
     * Starts the read thread directly, without the liveness check used in onConnect.
     */
    protected void startReadThead() {
        readThread.start();
    }


    protected String getAccessToken() {
        return connPool.getAccessToken();
    }

    /**
     * Drains the read queue on its own thread so inbound frames are handled apart from whatever
     * thread calls add.
     */
    class WCPPacketReadThread extends Thread {

        @Override
        public void run() {
            setName("WCP/WCPPacketReadThread-" + WCPBIOClientConn.this.poolName + "-" + WCPBIOClientConn.this.connectionNumber);
            logger.info("NS--> WCPPacketReadThread-" + WCPBIOClientConn.this.poolName + "-" + WCPBIOClientConn.this.connectionNumber + " sid=" + sid + " started;");
            // The flag stays true until the loop exits, which lets onConnect skip starting the
            // thread on reconnects while it is running.
            isReadTheadLive = true;
            try {
                // The loop checks manualClose before each poll, so it ends after the flag is set
                // and the current poll returns.
                while(!manualClose) {
                    try {
                        byte[] data = (byte[]) readQueue.poll();
                        if (data != null) {
                            WCPBIOClientConn.this.onMessage(data);
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "NS--> Error while taking from BQ. poolName=" + poolName + " connectionNumber=" + connectionNumber +" sid="  + sid, e);
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "NS--> Error inside WCPPacketReadThread poolName=" + poolName + " connectionNumber=" + connectionNumber +" sid="  + sid, e);
            } finally {
                // Cleared in finally so the flag is false however the loop ends.
                isReadTheadLive = false;
                logger.info("NS--> WCPPacketReadThread-" + WCPBIOClientConn.this.poolName + "-" + WCPBIOClientConn.this.connectionNumber + " sid=" + sid + "closed;");
            }
        }
    }
}
