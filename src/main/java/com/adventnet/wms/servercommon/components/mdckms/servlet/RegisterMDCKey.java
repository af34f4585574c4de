/*
 * Answers a WCP request by looking up the key in the request data through MultiDCKeyMgmtHandler
 * and sending back the encoded ownership map, the reply WCPManager.register decodes.
 */
package com.adventnet.wms.servercommon.components.mdckms.servlet;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.mdckms.MultiDCKeyMgmtHandler;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServlet;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RegisterMDCKey implements WCPServlet {
    private static final Logger LOGGER = Logger.getLogger(RegisterMDCKey.class.getName());
    @Override
    public void wcpService(WCPRequest wcpRequest, WCPResponse wcpResponse) throws Exception {
        try {
            String key = wcpRequest.getData();
            Map ownershipObject = MultiDCKeyMgmtHandler.lookup(key);
            // With no record the reply is OK with no data, which the caller reads as no owner.
            if (ownershipObject != null) {
                wcpResponse.setResponseData(HttpDataWraper.getString(ownershipObject));
            }
            wcpResponse.setResponseCode("OK");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while looking up key ownership", e);
            // Any failure becomes "ERROR", which register turns into an exception.
            wcpResponse.setResponseCode("ERROR");
        }
        // Sent on both the success and the error path, so the caller's future always completes.
        wcpResponse.sendResponse();
    }
}
