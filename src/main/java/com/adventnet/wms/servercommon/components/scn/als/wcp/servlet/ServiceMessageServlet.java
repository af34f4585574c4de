/*
 * Accepts a callback event, works out which node owns it, and either notifies subscribers locally
 * through SCNExecutorService or forwards the event as type-1 data. ServiceMessageListener on the
 * owner handles type-1 data the same local way. The reply code is 200 once the hand-off returns
 * and 501 when it throws.
 */
package com.adventnet.wms.servercommon.components.scn.als.wcp.servlet;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServlet;
import com.adventnet.wms.servercommon.components.scn.als.SCNDistributionManager;
import com.adventnet.wms.servercommon.components.scn.als.nfe.SCNExecutorService;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceMessageServlet implements WCPServlet {
    private static final Logger LOGGER = Logger.getLogger(ServiceMessageServlet.class.getName());
    public static final String RKEY_DELIMITER = "-";

    @Override
    public void wcpService(WCPRequest request, WCPResponse response) throws Exception {
        try {
            // When an API name is present, only the "RT" product is accepted; any other product
            // returns before a response code is set or sent.
            if (WCPServlet.getApiName() != null && !WCPServlet.getPRD().equals("RT")) {
                LOGGER.info("SCN --> Not a RTCP API Request from prd = " + WCPServlet.getPRD());
                return;
            }
            WMSServiceCBEvent event = HttpDataWraper.getWMSServiceCBEvent(request.getData());
            try {
                String scnRkey = event.getSCNRkey();
                // Without a stored rkey, one is built from the API name, product, category and
                // listener, so a, p, c and l give "a-p-c-l".
                if (scnRkey == null) {
                    StringBuffer rkeyBuffer = new StringBuffer();
                    rkeyBuffer.append(event.getAPIName()).append(RKEY_DELIMITER).append(event.getPrd()).append(RKEY_DELIMITER).append(event.getCategory()).append(RKEY_DELIMITER).append(event.getListener());
                    scnRkey = rkeyBuffer.toString();
                }
                String serverip = SCNDistributionManager.getServer(scnRkey);
                if(!SCNDistributionManager.getServerIp().equals(serverip)) {
                    WCPDispatcher.sendData("scn-isc",serverip,1, HttpDataWraper.getString(event));
                } else {
                   SCNExecutorService.sendCBNotification(event);
                }
                // 200 is set for a forward as well as a local send, as soon as the call returns
                // without throwing.
                response.setResponseCode("200");
            } catch (WMSException e) {
                StringBuffer strBuffer = new StringBuffer();
                strBuffer.append("Error sending data in NES event category = ").append(event.getCategory()).append(" engine = ").append(event.getEngine());
                LOGGER.log(Level.SEVERE, strBuffer.toString(), e);
                response.setResponseCode("501");
                StatsDB.addData("scn_reponse", event.getAPIName(), event.getPrd(), event.getCategory(), event.getListener(), "501", event.getAppServerIp(), 1);
            }
            response.sendResponse();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error sending data in NES event ", e);
            response.setResponseCode("501");
            response.sendResponse();
        }
    }
}
