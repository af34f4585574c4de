/*
 * Sets up the WCP networking stack once and uses it to ask the DR data centre who owns a key.
 * initialize runs the servlet mapper, dispatcher and session manager setup, then creates the
 * "mdckmsreq" connection pool that register sends through. A failure is only logged and leaves
 * isInitialized false, so a later call tries again. register sends the key to the /registermdckey
 * path, blocks for the reply, and decodes the returned field map with RedisManager's converter.
 */
package com.adventnet.wms.servercommon.components.mdckms;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.mdckms.stats.MultiDCKeyMgmtStats;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.net.servlet.WCPFuture;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServletMapper;
import com.adventnet.wms.servercommon.dc.DC;

import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WCPManager {
    private static final Logger LOGGER = Logger.getLogger(WCPManager.class.getName());
    /**
     * Set only after every setup step succeeds, so a partial failure lets the next initialize call
     * run all steps again.
     */
    private static boolean isInitialized = false;
    private static final String WCP_MDC_KMS_REQ = "mdckmsreq";
    private static final String WCP_MDC_KMS_CONTEXT = "mdckms";

    protected static void initialize(Properties wcpProps) {
        if (isInitialized) {
            return;
        }
        try {
            WCPServletMapper.initialize(wcpProps);
            WCPDispatcher.initialize();
            WCPSessionManager.initialize();
            // The pool name here must match the one register passes to sendRequestToDR.
            WCPDispatcher.createWCPConnPool(WCP_MDC_KMS_REQ, DC.getServertype(), DC.getServertype(), DC.getCluster(), WCP_MDC_KMS_CONTEXT, true);
            isInitialized = true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while initializing WCP ", e);
        }
    }

    public static OwnershipObject register(String key, Set<String> dcList) throws Exception {
        long startTime = System.currentTimeMillis();
        OwnershipObject ownershipObject = null;
        WCPRequest request = new WCPRequest("/registermdckey");
        request.setData(key);
        WCPFuture futureObj = WCPDispatcher.sendRequestToDR(WCP_MDC_KMS_REQ, request, null, key);
        // Blocks until the DR side answers.
        WCPResponse wcpResponse = futureObj.get();
        // "ERROR" is what RegisterMDCKey sends when its lookup throws. A null response, or an OK
        // response with no data, falls through and returns null, meaning no owner.
        if (wcpResponse != null && "ERROR".equals(wcpResponse.getResponseCode())) {
            throw new Exception("Key ownership lookup failed in DR for key " + key);
        }
        if (wcpResponse != null && wcpResponse.getResponseData() != null) {
            // The data is the encoded field map built on the DR side. An empty map converts to
            // null.
            ownershipObject = RedisManager.convertMapToOwnershipObject((java.util.Map<String, String>) HttpDataWraper.getObject(wcpResponse.getResponseData()));
        }
        // Timing is recorded only when no exception was thrown.
        MultiDCKeyMgmtStats.addWCPRegisterRequest(key, DC.getDrDCId(), System.currentTimeMillis() - startTime);
        return ownershipObject;
    }
}
