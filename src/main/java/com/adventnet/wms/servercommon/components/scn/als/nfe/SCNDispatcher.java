/*
 * Sends service callback events to app servers over WCP and routes their responses back to the ALS
 * that sent them. dispatchCBEvent sends an event on a local connection when one exists. Otherwise
 * it forwards the event to another ALS holding the connection, or hands it to a timeout listener
 * for a later retry. Each successful send records the ALS nfid against the WCP request id in
 * pendingMap, and updateResponse clears that entry. shutDown writes the data of requests still
 * pending into a disk-backed queue, which initialize drains and re-dispatches, so initialize must
 * run before shutDown.
 */
package com.adventnet.wms.servercommon.components.scn.als.nfe;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.net.servlet.WCPFuture;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.util.WCPUtil;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;
import com.adventnet.wms.servercommon.components.scn.ServiceCBNotificationManager;
import com.adventnet.wms.servercommon.components.scn.als.SCNDistributionManager;
import com.adventnet.wms.servercommon.components.scn.als.WCPConnectionInfo;
import com.adventnet.wms.servercommon.components.scn.als.wcp.listener.SCNCBResponseListener;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.grid.DistributionManager;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SCNDispatcher{

    private static Logger logger = Logger.getLogger(SCNDispatcher.class.getName());
    private static SCNCBResponseListener cbListener = new SCNCBResponseListener();
    /**
     * Maps an API name to its callback pool name, for example "chat" to "chat-servicecb"; entries
     * are added on first use and never removed.
     */
    private static Map<String,String> poolNameMap = new HashMap<>();
    /**
     * Maps a source cluster to the name of the pool created for it; an entry is added only after
     * the pool is created without error.
     */
    private static HashMap<String,String> poolMap = new HashMap<>();
    private static SCNTimeOutListener listener = new SCNTimeOutListener();
    public static final String RKEY_DELIMITER = "-";
    /**
     * ALS nfid to WCP request id for callbacks sent but not yet answered; shutDown reads it to
     * decide what to persist.
     */
    private static ConcurrentHashMap<String,String> pendingMap = new ConcurrentHashMap<String,String>();
    /**
     * Assigned only in initialize, so every other method that touches it depends on initialize
     * having run.
     */
    private static BufferedQueue pendingQueue;


    public static void initialize()
    {
        // Opens the persisted pending queue under the server data home, in the nfe_api/pending_tmp
        // directory.
        pendingQueue = new BufferedQueue(ServerUtil.dataHome+ "newbqueue" + File.separator + "nfe_api"+ File.separator +"pending_tmp", "nfe_pending", 1000,true, "SCN", "Pending Queue");
        // Drains every event saved by the last shutDown and dispatches it again; the dispatch
        // result is ignored, so an event that cannot be sent is not put back into this queue.
        while(!pendingQueue.isEmpty()){
            String queuedData = (String)pendingQueue.get();
            if(queuedData != null){
                WMSServiceCBEvent event = HttpDataWraper.getWMSServiceCBEvent(queuedData);
                dispatchCBEvent(event);
            }
        }
    }

    /**
     * Removing the entry once a response arrives keeps shutDown from persisting a callback that
     * was already answered.
     */
    public static void updateResponse(String nfid)
    {
        pendingMap.remove(nfid);
    }

    public static boolean dispatchCBEvent(WMSServiceCBEvent event)
    {

        // Three outcomes: send on a local connection, redirect to another ALS that has the
        // connection, or schedule a retry through the timeout listener.
        if(WCPConnectionInfo.isConnPresent(event.getPrd(),event.getAppServerIp())){
            try
            {
                WCPRequest wcpRequest = new WCPRequest("scn/sendservicecb");
                wcpRequest.addParam("prd",event.getPrd());
                wcpRequest.addParam("alsnfid",event.getALSNfid());
                wcpRequest.addParam("appserverip",event.getAppServerIp());
                if(event.getSourceIP() != null){
                    wcpRequest.addHeader("x-cbevent-origin-ip",event.getSourceIP());
                }
                if(event.getNfid() != null){
                    wcpRequest.addHeader("nfid",event.getNfid());
                }
                if(event.getSourceCluster()!= null){
                    wcpRequest.addHeader("cluster",event.getSourceCluster());
                }
                wcpRequest.addHeader("isresponseenabled",event.isResponseEnabled());
                String scnRkey = event.getSCNRkey();
                // When the event carries no routing key, one is built from the API name, product,
                // category and listener. For example "chat", "p1", "c", "l" gives "chat-p1-c-l".
                if(scnRkey == null)
                {
                    StringBuffer rkeyBuffer = new StringBuffer();
                    rkeyBuffer.append(event.getAPIName()).append(RKEY_DELIMITER).append(event.getPrd()).append(RKEY_DELIMITER).append(event.getCategory()).append(RKEY_DELIMITER).append(event.getListener());
                    scnRkey = rkeyBuffer.toString();
                }
                wcpRequest.setRkey(scnRkey);
                wcpRequest.setData(HttpDataWraper.getString(event));
                // The long expiry time is cast to int, so it becomes the request timeout.
                wcpRequest.setTimeOut((int)event.getExpiryTime());
                if(!poolNameMap.containsKey(event.getAPIName())){
                    poolNameMap.put(event.getAPIName(),event.getAPIName()+"-"+"servicecb");
                }
                // cbListener receives the response asynchronously, so this call does not wait for
                // the app server.
                WCPFuture future = WCPDispatcher.sendCBRequest(event.getAPINameForWCP(),event.getAppServerIp(),poolNameMap.get(event.getAPIName()),wcpRequest,cbListener);
                String reqid = future.getRequest().getReqId();
                // Recorded only after sendCBRequest returns a future; if it throws, nothing is
                // tracked and the method returns false.
                pendingMap.put(event.getALSNfid(),reqid);
                return true;

            } catch (Exception e) {
                logger.log(Level.WARNING,"Nfe --> Exception in NotificationEngine wcp "+" dispatch apiname - "+event.getAPIName()+" prd - "+event.getPrd()+" ip = "+event.getAppServerIp(),e);
            }
        }
        else{

            // The local connection cache may not be up-to-date, so look up another ALS in this cluster holding the connection
            String alsIP = WCPConnectionInfo.getALSIP(event.getPrd(),event.getAppServerIp());

            // A null IP means no ALS in this cluster is known to hold the connection.
            if(alsIP != null){

                try {

                    // The event is sent whole, serialized to a string, so the receiving ALS can
                    // dispatch it again on its own connection.
                    WCPDispatcher.sendData("scn-isc", alsIP, 2, HttpDataWraper.getString(event));
                    return true;
                }catch (Exception e){

                    logger.log(Level.WARNING,"Nfe --> Exception in NotificationEngine wcp re-direction to another alsip="+alsIP+" dispatch apiname - "+event.getAPIName()+" prd - "+event.getPrd()+" ip = "+event.getAppServerIp(),e);
                }
            }
            else{

                // The table gives the listener the product, engine and app server IP, which
                // identify the connection to look up again when it retries.
                Hashtable<String, String> table = new Hashtable<>();
                table.put("prd",event.getPrd());
                table.put("engine",event.getEngine());
                table.put("ip",event.getAppServerIp());
                table.put("retrycount","1");
                listener.touch(table);      // Allowing some time for the connection info to update before retrying
                return false;
            }
        }
        return false;
    }


    /**
     * Routes a callback response to the server that first received the event, identified by its
     * source IP and source cluster.
     */
    public static void dispatchCBResponse(WMSServiceCBEvent event)
    {

        // This server originated the event. The response is handled here only when the event
        // enabled responses; otherwise it is dropped.
        if(SCNDistributionManager.getServerIp().equals(event.getSourceIP()))
        {
            if(Boolean.parseBoolean(event.isResponseEnabled()))
            {
                ServiceCBNotificationManager.handleResponse(event);
            }
        }
        else
        {
            // In the same cluster the response goes straight to the source ALS by IP. A failure is
            // only logged, and the response is lost.
            if(DC.getCluster().equals(event.getSourceCluster())){
                try {

                    // Sending data to original ALS IP if available otherwise we are discarding the data
                    WCPDispatcher.sendData("scn-isc", event.getSourceIP(), 4, HttpDataWraper.getString(event));
                }
                catch(Exception ex){
                    logger.log(Level.WARNING,"Nfe --> Exception in dispatchToSourceALS wcp re-direction to another alsip="+event.getSourceIP()+" dispatch apiname - "+event.getAPIName()+" prd - "+event.getPrd()+" ip = "+event.getAppServerIp(),ex);
                }
            }
            else{
                // Checked again inside the lock so that when threads race, only one of them
                // creates the pool for a cluster. A failed creation leaves no entry, so the next
                // response tries again.
                if(poolMap.get(event.getSourceCluster()) == null)
                {
                    String poolName = "servicecb"+"-"+event.getSourceCluster();
                    synchronized (WCPUtil.getObjLockForRegister(poolName))
                    {
                        if(poolMap.get(event.getSourceCluster()) == null)
                        {
                            try
                            {
                                WCPConnPoolConfig config = new WCPConnPoolConfig(poolName, DC.getServertype(), WCPUtil.getServerType(event.getSourceCluster()), event.getSourceCluster());
                                config.setContext("scn/callback").create();
                                poolMap.put(event.getSourceCluster(),poolName);
                            }
                            catch(Exception ex){
                                logger.log(Level.SEVERE,"CB_ERR --> Unable to create connection pool cluster = "+event.getSourceCluster(),ex);
                            }
                        }
                    }
                }

                try
                {
                    // A routing key takes priority. Without one, the response goes to the source
                    // IP if that server is still present in the cluster, and otherwise to any
                    // server in the pool.
                    if(event.getRkey() != null)
                    {
                        WCPDispatcher.sendData(poolMap.get(event.getSourceCluster()),null,HttpDataWraper.getString(event),event.getRkey());
                    }
                    else
                    {
                        if(DistributionManager.isServerPresent(event.getSourceCluster(),event.getSourceIP()))
                        {
                            WCPDispatcher.sendData(poolMap.get(event.getSourceCluster()),event.getSourceIP(),HttpDataWraper.getString(event));
                        }
                        else
                        {
                            WCPDispatcher.sendData(poolMap.get(event.getSourceCluster()),HttpDataWraper.getString(event));
                        }
                    }
                }

                catch(Exception ex){
                    logger.log(Level.WARNING,"Nfe --> Exception in dispatchToSourceALS wcp re-direction to source ip ="+event.getSourceIP()+" dispatch apiname - "+event.getAPIName()+" prd - "+event.getPrd()+" ip = "+event.getAppServerIp(),ex);
                }
            }
        }
    }

    /**
     * Each pending request is found through its future, and its serialized event data is saved to
     * the pending queue for initialize to replay on the next start.
     */
    public static void shutDown(){
        for(Map.Entry<String,String> entry : pendingMap.entrySet())
        {
            String wcpReqid = entry.getValue();
            WCPFuture future = WCPSessionManager.getWCPFutureObj(wcpReqid);
            WCPRequest request = future.getRequest();
            String data = request.getData();
            pendingQueue.add(data);
        }
    }

}
