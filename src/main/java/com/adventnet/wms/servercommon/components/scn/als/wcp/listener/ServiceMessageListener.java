/*
 * Receives events forwarded between nodes over WCP and acts on each one according to the numeric
 * data type the sender chose. Type 1 comes from ServiceMessageServlet forwarding a new event to
 * its owner. Type 3 comes from SCNCBResponseListener returning a result to the owner, and gets the
 * same executor update and response dispatch the owner applies to a local result. Parse and
 * handling failures are logged and swallowed.
 */
package com.adventnet.wms.servercommon.components.scn.als.wcp.listener;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.components.net.callback.WCPListener;
import com.adventnet.wms.servercommon.components.scn.als.nfe.SCNDispatcher;
import com.adventnet.wms.servercommon.components.scn.als.nfe.SCNExecutorService;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceMessageListener implements WCPListener {
    private static final Logger LOGGER = Logger.getLogger(ServiceMessageListener.class.getName());

    @Override
    public void onMessage(String source, int dataType, String data) {
        try {
            WMSServiceCBEvent event = HttpDataWraper.getWMSServiceCBEvent(data);
            switch (dataType) {
                case 1: 
                        try {
                            SCNExecutorService.sendCBNotification(event);
                        } catch (WMSException e) {
                            StringBuffer strBuffer = new StringBuffer();
                            strBuffer.append("Error sending data in NES event rkey").append(event.getSCNRkey());
                            LOGGER.log(Level.SEVERE, strBuffer.toString(), e);
                            event.setResponseCode("501");
                            SCNDispatcher.dispatchCBResponse(event);
                        }
                        break;
                case 2:
                        SCNDispatcher.dispatchCBEvent(event);
                        break;
                case 3:
                        SCNExecutorService.updateResponse(event.getPrd(), event.getALSNfid(), event.getAppServerIp());
                        SCNDispatcher.dispatchCBResponse(event);
                        break;
                case 4:
                        SCNDispatcher.dispatchCBResponse(event);
                        break;
                // Unknown data types are ignored without logging.
                default: break;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "NFE_ERR --> Exception in ServiceMessageListener ", e);
        }
    }

    /**
     * Send failures reported to this listener are discarded.
     */
    @Override
    public void onError(String poolName, int dataType, String data, String reason) {
        
    }

    @Override
    public Hashtable handleForward(String source, Hashtable header) {
        return null;
    }
}
