/*
 * Handles the outcome of a callback event sent to a subscriber and routes it to the node that owns
 * the event. The owner is found by looking up the request's rkey in SCNDistributionManager. If
 * this node is the owner, the executor bookkeeping is updated and dispatchResponse delivers the
 * result toward the node where the event began. Otherwise dispatchToSourceALS forwards it as
 * type-3 data, which ServiceMessageListener on the owner handles with the same bookkeeping.
 * onError adds a bounded retry for 408 timeouts before reaching the same routing.
 */
package com.adventnet.wms.servercommon.components.scn.als.wcp.listener;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.callback.WCPResponseCBListener;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.scn.ServiceCBNotificationManager;
import com.adventnet.wms.servercommon.components.scn.als.SCNDistributionManager;
import com.adventnet.wms.servercommon.components.scn.als.nfe.SCNDispatcher;
import com.adventnet.wms.servercommon.components.scn.als.nfe.SCNExecutorService;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SCNCBResponseListener implements WCPResponseCBListener {

    private static Logger logger = Logger.getLogger(SCNCBResponseListener.class.getName());

    @Override
    public void onResponse(WCPRequest request, WCPResponse response) {
        try {
            String rkey = request.getRKey();
            String alsIP = SCNDistributionManager.getServer(rkey);
            String alsNfid = request.getParam("alsnfid");
            // Releases the dispatcher's entry for this notification id on every outcome, before
            // routing, so it also happens when the result is forwarded.
            SCNDispatcher.updateResponse(alsNfid);
            if (SCNDistributionManager.getServerIp().equals(alsIP)) {
                String prd = request.getParam("prd");
                String appServerIP = request.getParam("appserverip");
                SCNExecutorService.updateResponse(prd, alsNfid, appServerIP);
                dispatchResponse(request, response);
            } else {
                dispatchToSourceALS(request, response, alsIP);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Nfe --> Exception in SCNCBResponseListener onResponse ", e);
        }
    }

    @Override
    public void onError(WCPRequest request, WCPResponse response) {
        try {
            String rkey = request.getRKey();
            String alsIP = SCNDistributionManager.getServer(rkey);
            String alsNfid = request.getParam("alsnfid");
            SCNDispatcher.updateResponse(alsNfid);
            // Only a 408 timeout is retried; any other error code goes straight to the routing
            // below.
            if (response.getResponseCode().equals("408")) {
                WMSServiceCBEvent event = HttpDataWraper.getWMSServiceCBEvent(request.getData());
                // The count is a string, and a retry is allowed while it is at most 3. With "3"
                // the event is resent with "4", so a further 408 is routed as a normal error. A
                // non-numeric count throws NumberFormatException, which the outer catch logs, and
                // the result is not routed.
                if (Integer.parseInt(event.getRetryCount()) <= 3) {
                    try {
                        event.setRetryCount(Integer.toString(Integer.parseInt(event.getRetryCount()) + 1));
                        SCNDispatcher.dispatchCBEvent(event);
                        StatsDB.addData("scn_reponse", event.getAPIName(), event.getPrd(), event.getCategory(), event.getListener(), response.getResponseCode(), event.getAppServerIp(), 1);
                        // Returning here skips the owner routing, so a retried attempt produces no
                        // response; its stats row carries the 408 code.
                        return;
                    } catch (Exception e) {
                        event.setResponseCode("501");
                    }
                }
            }
            if (SCNDistributionManager.getServerIp().equals(alsIP)) {
                String prd = request.getParam("prd");
                String appServerIP = request.getParam("appserverip");
                SCNExecutorService.updateResponse(prd, alsNfid, appServerIP);
                dispatchResponse(request, response);
            } else {
                dispatchToSourceALS(request, response, alsIP);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Nfe --> Exception in SCNCBResponseListener onError ", e);
        }
    }

    /**
     * Rebuilds the event from the request body, attaches the result code and any body, and sends
     * it as data type 3 over the scn-isc pool to the owning node. A send failure is only logged,
     * and the stats row is written whether or not the send succeeded.
     */
    private void dispatchToSourceALS(WCPRequest request, WCPResponse response, String alsIP) {
        WMSServiceCBEvent event = HttpDataWraper.getWMSServiceCBEvent(request.getData());
        event.setResponseCode(response.getResponseCode());
        if (response.getResponseData() != null) {
            event.setResponseData(response.getResponseData());
        }
        try {
            WCPDispatcher.sendData("scn-isc", alsIP, 3, HttpDataWraper.getString(event));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Nfe --> Exception in dispatchToSourceALS wcp re-direction to another alsip=" + alsIP + " dispatch apiname - " + event.getAPIName() + " prd - " + event.getPrd() + " ip = " + event.getAppServerIp(), e);
        }
        StatsDB.addData("scn_reponse", event.getAPIName(), event.getPrd(), event.getCategory(), event.getListener(), response.getResponseCode(), event.getAppServerIp(), 1);
    }

    /**
     * Stats are recorded first, so every locally owned result is counted even when no origin
     * header is present.
     */
    private void dispatchResponse(WCPRequest request, WCPResponse response) {
        WMSServiceCBEvent event = HttpDataWraper.getWMSServiceCBEvent(request.getData());
        StatsDB.addData("scn_reponse", event.getAPIName(), event.getPrd(), event.getCategory(), event.getListener(), response.getResponseCode(), event.getAppServerIp(), 1);
        String sourceip = request.getHeader("x-cbevent-origin-ip");
        // Without the origin header the result is only counted and is not delivered anywhere.
        if (sourceip == null) {
            return;
        }
        // When the origin is another node, the result goes back through the dispatcher. When this
        // node is the origin, the result goes to ServiceCBNotificationManager only if
        // isresponseenabled is "true"; Boolean.parseBoolean treats a missing header as false.
        if (!sourceip.equals(SCNDistributionManager.getServerIp())) {
            event.setResponseCode(response.getResponseCode());
            if (response.getResponseData() != null) {
                event.setResponseData(response.getResponseData());
            }
            SCNDispatcher.dispatchCBResponse(event);
        } else if (Boolean.parseBoolean(request.getHeader("isresponseenabled"))) {
            event.setResponseCode(response.getResponseCode());
            if (response.getResponseData() != null) {
                event.setResponseData(response.getResponseData());
            }
            ServiceCBNotificationManager.handleResponse(event);
        }
    }
}
