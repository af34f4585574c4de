/*
 * Registers callback subscribers sent by an app server and groups them by the node that owns each
 * subscriber's rkey. A first-hand request is forwarded whole to every other owning node, with the
 * caller's IP and a forwarded marker. Each node keeps only its own share, stores it through
 * SCNSubscriberInfo and registers it with SCNExecutorService. The caller gets "success", or
 * "failure" with code 500.
 */
package com.adventnet.wms.servercommon.components.scn.als.wcp.servlet;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.service.callback.CallBackSubscriber;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.WCPThreadLocal;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServlet;
import com.adventnet.wms.servercommon.components.scn.als.SCNDistributionManager;
import com.adventnet.wms.servercommon.components.scn.als.SCNSubscriberInfo;
import com.adventnet.wms.servercommon.components.scn.als.nfe.SCNExecutorService;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RegisterNFSubscriber implements WCPServlet {
    private static Logger logger =  Logger.getLogger(RegisterNFSubscriber.class.getName());
    
    @Override
    public void wcpService(WCPRequest request, WCPResponse response) throws Exception {
        logger.info("SCN --> register req received params - " + request.getParam("cbsubscriber"));
        try {
            // This is the connecting peer's IP. On a forwarded request it belongs to the
            // forwarding node, which is why the original IP travels in remotappserverip.
            String subscriberIP = WCPThreadLocal.getRemoteIp();
            List<String> rawSubscribersList = (List) HttpDataWraper.getObject(request.getParam("cbsubscriber"));
            Map<String, List<CallBackSubscriber>> subscribersMap = new HashMap<>();
            for (String currentSub : rawSubscribersList) {
                CallBackSubscriber cbSubscriber = new CallBackSubscriber(currentSub);
                if (!Boolean.parseBoolean(request.getHeader("x-req-scn-forwarded"))) {
                    cbSubscriber.setSubscriberIP(subscriberIP);
                } else {
                    cbSubscriber.setSubscriberIP(request.getParam("remotappserverip"));
                }
                String alsIP = SCNDistributionManager.getServer(cbSubscriber.getSCNRkey());
                if (!subscribersMap.containsKey(alsIP)) {
                    subscribersMap.put(alsIP, new ArrayList<CallBackSubscriber>());
                }
                subscribersMap.get(alsIP).add(cbSubscriber);
				// A Register stats row is written for every parsed subscriber, including those
				// owned by other nodes, so a forwarded subscriber is counted again on the node
				// that receives it.
				StatsDB.addData("scn_subscriber_info",cbSubscriber.getAPIName(),cbSubscriber.getPrd(),cbSubscriber.getCategory(),cbSubscriber.getListener(),"Register",cbSubscriber.getSubscriberIP(),1);
            }

            // The forwarded header stops a receiving node from forwarding again, so a list crosses
            // at most one hop. Receiving nodes get the full original list, not just their share,
            // and filter it with the same ownership lookup.
            if(!Boolean.parseBoolean(request.getHeader("x-req-scn-forwarded"))) {
                for(String alsIP : subscribersMap.keySet()) {
                    if(!alsIP.equals(SCNDistributionManager.getServerIp())){
                        WCPRequest req = new WCPRequest("scn/registerservicecb");
                        req.addParam("cbsubscriber", request.getParam("cbsubscriber"));
                        req.addParam("remotappserverip",subscriberIP);
                        req.addHeader("x-req-scn-forwarded","true");
                        WCPDispatcher.sendRequest("scn-isc",alsIP,req,null);
                    }
                }
            }

            // Redis details are written before engine registration; when this node owns none of
            // the subscribers, nothing is registered here.
            if(subscribersMap.get(SCNDistributionManager.getServerIp()) != null) {
                addToSubscriberRedisConnInfo(subscribersMap.get(SCNDistributionManager.getServerIp()));
                registerToNFEngine(subscribersMap.get(SCNDistributionManager.getServerIp()));
            }
            response.setResponseData("success");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error processing register nf request data = " + request.getReqAsData(), e);
            response.setResponseData("failure");
            response.setResponseCode(500);
        } finally {
            // Because the send is in finally, a reply goes out after both success and failure.
            response.sendResponse();
        }
    }
    
    public static void addToSubscriberRedisConnInfo(List<CallBackSubscriber> subscriberList) {
        for (CallBackSubscriber subscriber : subscriberList) {
            SCNSubscriberInfo.addSubscriberDetails(subscriber);
        }
    }
    
    /**
     * Each subscriber is registered on its own: a failure is logged and the loop continues, and
     * the method returns true regardless.
     */
    public static boolean registerToNFEngine(List<CallBackSubscriber> subscribersList) {
        for (CallBackSubscriber currentSubscriber : subscribersList) {
            try {
                SCNExecutorService.registerIP(currentSubscriber);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "SUBREG --> Error while adding to NF Engine " + currentSubscriber.toString(), e);
            }
        }
        return true;
    }
}
