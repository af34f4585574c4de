/*
 * Passes notify, response and IDB callback-notify packets to the owning WCPServerConnPool on an
 * executor thread. putData wraps the pool name, ip and packet in a WCPCBEvent and submits it to an
 * executor backed by a BufferedQueue named after the pool. WCPIDBCallBackNotifier checks the
 * packet type, tags the source ip with the type's name and calls connPool.processIDBNotifyPackets
 * with the complete packet bytes. Handling time is recorded per event against the pool's server
 * types, cluster, name and context. start and closeCBNotifyHandler control the lifecycle in the
 * same way as in the other handlers.
 */
package com.adventnet.wms.servercommon.components.net.callback;

import com.adventnet.wms.servercommon.components.executor.WMSThreadPoolExecutor;
import com.adventnet.wms.servercommon.components.executor.WmsTask;
import com.adventnet.wms.servercommon.components.net.WCPServerConnPool;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;
import com.adventnet.wms.servercommon.components.net.util.WCPConstants;
import com.adventnet.wms.servercommon.components.net.util.WCPPacket;
import com.adventnet.wms.servercommon.components.net.util.WCPPacketTypes;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WCPIDBCBNotifyHandler {

    private Logger logger = Logger.getLogger(WCPIDBCBNotifyHandler.class.getName());

    private boolean closed = false;
    private BufferedQueue bq = null;
    private WCPServerConnPool connPool = null;
    private WMSThreadPoolExecutor wmsTPE = null;



    public WCPIDBCBNotifyHandler(WCPServerConnPool connPool, String dir, String fileName, int queueSize) {
        this.connPool = connPool;
        // The pool name is part of the queue label and the executor name, so each connection pool
        // gets its own queue and thread.
        bq = new BufferedQueue(dir, fileName, queueSize, false, "WCP", "IDBCBNotifyHandler-"+connPool.getPoolName());
        wmsTPE = new WMSThreadPoolExecutor("WCP/"+connPool.getPoolName()+"-WCPIDBCBNotifyHandler", 1, 1, 5, TimeUnit.SECONDS, bq, new WCPIDBCallBackNotifier());
    }


    /**
     * A failure to enqueue is logged with prd and ip and then swallowed; once closed is set,
     * packets are dropped silently.
     */
    public void putData(String prd,String ip, WCPPacket packet) {
        try{
            if(!closed) {
                wmsTPE.execute(new WCPCBEvent(prd, ip,packet));
            }
        }catch(Exception ex) {
            logger.log(Level.SEVERE,"Error while adding packet into TPE; connPool="+prd+" ip="+ip, ex);
        }
    }


    public synchronized void setCorePoolSize(int corePoolSize){
        wmsTPE.setCorePoolSize(corePoolSize);
    }


    public synchronized void setMaximumPoolSize(int maximumPoolSize) {
        wmsTPE.setMaximumPoolSize(maximumPoolSize);
    }


    public synchronized void setPoolSize(int corePoolSize,int maximumPoolSize) {
        wmsTPE.setPoolSize(corePoolSize,maximumPoolSize);
    }


    public void start() {
        wmsTPE.start();
        wmsTPE.prestartAllCoreThreads();
    }


    /**
     * This is a one-way switch: nothing sets closed back to false, so the handler cannot be
     * reopened.
     */
    public void closeCBNotifyHandler() {
        closed = true;
    }




    class WCPIDBCallBackNotifier implements WmsTask {

        public void handle(Object wcpCBEvent){

            long processTime =  System.currentTimeMillis();
            WCPCBEvent cbe=(WCPCBEvent)wcpCBEvent;
            if(cbe!=null){
                try{
                    int packetType = cbe.getWCPPacket().getPacketType();
                    // only packet types 4, 8 and 13 are handed to the pool
                    if(packetType == WCPPacketTypes.NOTIFY || packetType == WCPPacketTypes.RESPONSE || packetType == WCPPacketTypes.IDB.CB_NOTIFY) {
                        String sourceIp = cbe.getWCPPacket().getHeader("x-req-source-ip");
                        sourceIp = sourceIp +":"+ WCPConstants.PacketType.getPacketTypeString(packetType);
                        // The event's own ip is passed separately from the tagged header value.
                        // The whole packet data goes on, not just the payload.
                        connPool.processIDBNotifyPackets(connPool.getContext(),cbe.getIP(),sourceIp, cbe.getWCPPacket().getCompletePacketData());
                    }
                    else {
                        // Any other packet type is only logged and never reaches the pool.
                        logger.warning("Invalid packet inside CallBack Handler; packettype="+cbe.getWCPPacket().getPacketType()+" ConnPool="+connPool.getPoolName());
                    }
                }catch(Exception ex){
                    logger.log(Level.SEVERE,"WCPERR--> Error while executing callback inside connPool="+connPool.getPoolName(),ex);
                }
            }

            // Recorded outside the try, so every event, whether handled, rejected or failed, adds
            // to the timing stats.
            WCPStats.addWCPHandlerProcessingTime(connPool.getServerType(),connPool.getRemoteServerType(),connPool.getClusterName(),connPool.getPoolName(), connPool.getContext(),"IDBCallBackNotifier", (System.currentTimeMillis()-processTime));
        }
    }


    public long getQueueSize(){
        return bq.size();
    }


    public int getActiveThreadsCount(){
        return wmsTPE.getActivePoolSize();
    }


    public int getMaxThreadsCount(){
        return wmsTPE.getMaximumPoolSize();
    }
}
