/*
 * Moves API sessions to other servers: for each redirect IP and its session count, it takes remote
 * IPs from WCPSessionManager by a running index and sends each one control packet 5 in the router
 * context with a "redirectip" header. Each attempt is counted in StatsDB. The result reports
 * whether the data could be read, not whether the sends succeeded.
 */
package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.grid.AbsAutoReBalancer;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WCPApiReBalancer extends AbsAutoReBalancer {
    private static final Logger LOGGER = Logger.getLogger(WCPApiReBalancer.class.getName());
    public static final String CONTEXT_ROUTER = "router";
    public static final String CONTEXT = "wcpapi";

    @Override
    public boolean rebalanceContext(Map<String, Object> redirectData, String context) {
        LOGGER.info("WMSAPI rebalancer--> " + redirectData + " for context : " + context);
        try {
            // The map is turned into JSON text and parsed again; keys are redirect IPs and values
            // are session counts.
            JSONObject rebalanceDetails = new JSONObject(HttpDataWraper.getString(redirectData));
            Iterator<String> keys = rebalanceDetails.keys();
            // The index runs across all redirect IPs: for {A:2, B:1}, A gets indexes 0 and 1 and B
            // gets index 2.
            int index = 0;
            if (keys.hasNext()) {
              while (keys.hasNext()) {
                String redirectip = keys.next();
                long sessions = rebalanceDetails.getLong(redirectip);
                for (int counter = 0; counter < sessions; counter++) {
                    Hashtable<String, String> header = new Hashtable<>();
                    header.put("redirectip", redirectip);
                    String remoteip = WCPSessionManager.getRemoteip(index++);
                    if (CommonUtil.isEmpty(remoteip)) {
                        // Running out of remote IPs ends the whole call as a success and skips any
                        // redirect IPs that are left.
                        return true;
                    }
                    try {
                        WCPSessionManager.sendControlData(CONTEXT_ROUTER, remoteip, 5, header, "api");
                        StatsDB.addData("wcpapirebalancer", DC.getCluster(), redirectip, WCPSessionManager.getApiName(remoteip), WCPSessionManager.getPrd(remoteip), remoteip, "success", 1);
                    } catch (Exception e) {
                        // A failed send is logged and counted as failed but does not change the
                        // return value.
                        LOGGER.log(Level.SEVERE, "ARB-->Exception while sending control packet to remoteip :" + remoteip + " for context : " + context, e);
                        StatsDB.addData("wcpapirebalancer", DC.getCluster(), redirectip, WCPSessionManager.getApiName(remoteip), WCPSessionManager.getPrd(remoteip), remoteip, "failed", 1);
                    }
                }
              }
            } else {
                // Data with no entries returns false.
                return false;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "ARB-->Exception while sending control packet for context : " + context, e);
            // Any other error, such as a non-numeric count, returns false instead of throwing.
            return false;
        }
        return true;
    }
}
