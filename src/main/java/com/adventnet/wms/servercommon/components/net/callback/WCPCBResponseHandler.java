/*
 * Routes callback-response packets back to the callers waiting on them. putData wraps each packet
 * and its request source in a WCPCBEvent and passes it to an executor fed by a BufferedQueue.
 * WCPCBResponseNotifier handles each event: it reads the packet's "reqid" header, removes the
 * matching WCPFuture from WCPSessionManager and completes it with the decoded payload. start
 * launches the executor and prestarts its core threads, and closeCBNotifyHandler stops new packets
 * from being accepted.
 */
package com.adventnet.wms.servercommon.components.net.callback;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.executor.WMSThreadPoolExecutor;
import com.adventnet.wms.servercommon.components.executor.WmsTask;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.net.servlet.WCPFuture;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;
import com.adventnet.wms.servercommon.components.net.util.WCPPacket;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;

import java.util.Hashtable;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WCPCBResponseHandler {

    private Logger logger = Logger.getLogger(WCPCBResponseHandler.class.getName());

    /**
     * Only closeCBNotifyHandler sets this and nothing clears it, so once closed, putData drops
     * every later packet without logging.
     */
    private boolean closed = false;
    private BufferedQueue bq = null;
    private WMSThreadPoolExecutor wmsTPE = null;



    public WCPCBResponseHandler(String dir, String fileName, int queueSize) {
        bq = new BufferedQueue(dir, fileName, queueSize, false, "WCP", "CBResponseHandler");
        wmsTPE = new WMSThreadPoolExecutor("WCP/-CBResponseHandler", 1, 1, 5, TimeUnit.SECONDS, bq, new WCPCBResponseNotifier());
    }

    /**
     * Any exception raised while enqueuing is logged with the request source and swallowed, so
     * callers never see a failure here.
     */
    public void putData(String reqSource, WCPPacket packet) {
        try{
            if(!closed) {
                wmsTPE.execute(new WCPCBEvent("cbrequest", reqSource,packet));
            }
        }catch(Exception ex) {
            logger.log(Level.SEVERE,"WCPERR--> putData exception with prd. ip="+reqSource, ex);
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
        // Core threads are prestarted right after start so queued events are picked up without
        // waiting for a new submission.
        wmsTPE.prestartAllCoreThreads();
    }


    public void closeCBNotifyHandler() {
        closed = true;
    }




    class WCPCBResponseNotifier implements WmsTask {

        public void handle(Object wcpCBEvent){

        	long processTime =  System.currentTimeMillis();
        	// Events handed to execute in putData arrive here, so the cast to WCPCBEvent matches
        	// what was queued.
        	WCPCBEvent cbe=(WCPCBEvent)wcpCBEvent;
            if(cbe!=null){
                try{
                    // 15: callback response packet
                    if(cbe.getWCPPacket().getPacketType() == com.adventnet.wms.servercommon.components.net.util.WCPPacketTypes.CB_RESPONSE){
                        // reqid is "<reqSource>@<sid>@<reqId>"
                        String id=(String)cbe.getWCPPacket().getHeaderAsTable().get("reqid");
                        // Example: "hostA@s1@42" gives reqSource "hostA", sid "s1" and reqId "42".
                        // Only reqId is used for the lookup; the other two parts appear only in
                        // the log. A missing header or fewer than three parts throws, and the
                        // catch below logs it.
                        String splt[]=id.split("@");
                        String reqSource=splt[0];
                        String sid=splt[1];
                        String reqId=splt[2];
                        // The future is removed rather than read, so a second response with the
                        // same reqId finds null and is only logged.
                        WCPFuture future=WCPSessionManager.removeWCPFutureObj(reqId);
                        if(future!=null) {
                            // The payload bytes are decoded as UTF-8, and HttpDataWraper turns the
                            // text into the Hashtable that becomes the WCPResponse.
                            String data=new String(cbe.getWCPPacket().getPayLoadData(),"UTF-8");
                            Hashtable ht=(Hashtable)HttpDataWraper.getObject(data);
                            WCPResponse res=new WCPResponse(ht);
                            future.setResponse(res);
                        }
                        else {
                            logger.info("[WCP][No WCPFutureObject CBRequest][" + reqSource + "]["+sid+"]["+reqId+"]");
                        }

                    }
                    else {
                        logger.warning("Invalid packet inside WCPCBResponse-Handler; packettype="+cbe.getWCPPacket().getPacketType());
                    }
                }catch(Exception ex){
                    logger.log(Level.SEVERE,"WCPERR--> Error while executing WCPCBReponse inside",ex);
                }
            }

            // This runs after the try, so time is recorded for null events, wrong packet types and
            // failed lookups alike.
            WCPStats.addWCPHandlerProcessingTime("CBResponseHandler", (System.currentTimeMillis()-processTime));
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
