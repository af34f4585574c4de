/*
 * Tracks which product's servers are connected from which IP by adding to WCPConnectionInfo on
 * connect and removing on close. The product is parsed from the connection's source name. When the
 * shared filter flag is on, only pools whose name ends in "servicecb" are tracked.
 */
package com.adventnet.wms.servercommon.components.scn.als.wcp.listener;

import com.adventnet.wms.servercommon.components.net.WCPSessionListener;
import com.adventnet.wms.servercommon.components.scn.als.WCPConnectionInfo;

import java.util.logging.Logger;

public class WCPAPISessionListener implements WCPSessionListener {

    private static Logger logger = Logger.getLogger(WCPAPISessionListener.class.getName());

    /**
     * The flag is static, so constructing any instance with the boolean argument changes the
     * filter for every instance; the no-arg constructor leaves the current value.
     */
    private static boolean isSCNFilterNeeded = true;

    public WCPAPISessionListener() {
    }

    public WCPAPISessionListener(boolean isscnFilterNeeded) {
        isSCNFilterNeeded = isscnFilterNeeded;
    }

    @Override
    public void onConnect(String source, String ip, String poolName, String context) {
        String prd = getPrdFromAPIName(source);
        logger.info("On Connect triggerred for " + source + " ip " + ip + "  poolname " + poolName + " context " + context + " prd is " + prd);
        if (isSCNFilterNeeded) {
            if (poolName.endsWith("servicecb")) {
                WCPConnectionInfo.addConnectionDetails(prd, ip);
                logger.info("allowed nf service connect " + prd + "ip " + ip + " with scn filter");
            }
        } else {
            WCPConnectionInfo.addConnectionDetails(prd, ip);
            logger.info("allowed nf service connect " + prd + "ip " + ip + " without scn filter");
        }
    }

    @Override
    public void onClose(String source, String ip, String poolName, String context) {
        logger.info("On Close triggerred for " + source + " ip " + ip + "  poolname " + poolName + " context " + context);
        String prd = getPrdFromAPIName(source);
        if (isSCNFilterNeeded) {
            // Close applies the same pool test as connect, so an entry added under the filter is
            // removed under the same condition.
            if (poolName.endsWith("servicecb")) {
                WCPConnectionInfo.removeConnectionDetails(prd, ip);
                logger.info("allowed nf service close  " + prd + " ip " + ip + " with scn filter");
            }
        } else {
            WCPConnectionInfo.removeConnectionDetails(prd,ip);
            logger.info("allowed nf service close  " + prd + " ip " + ip + " without scn filter");
        }
	}
    
    /**
     * Takes the second hyphen-separated part, so "a-b-c" gives "b"; a name without a hyphen throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getPrdFromAPIName(String source) {
        return source.split("-")[1];
    }
}
