/*
 * Moves API connections to other servers by sending each one a control packet that names a
 * "redirectip" header, logging each attempt and recording it in StatsDB as success or failed.
 * rebalanceContext picks one of two input shapes. If the map holds a "hits" key, every other key
 * is a remote IP that maps to redirect IPs, each with its own control type. Otherwise the map is
 * read as redirect IPs with session counts, and remote IPs are taken one by one from
 * WCPSessionManager by a running index. Failures on single sends only make the result false, while
 * any other failure is logged and rethrown.
 */
package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.net.util.WCPConstants;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.grid.AbsAutoReBalancer;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WCPApiHitsReBalancer extends AbsAutoReBalancer {
    private static final Logger LOGGER = Logger.getLogger(WCPApiReBalancer.class.getName());

    public static final String CONTEXT = "wcpapi";
    public static final String CONTEXT_ROUTER = "router";

    @Override
    public boolean rebalanceContext(Map<String, Object> rebalanceDetails, String context) throws Exception {
        boolean sendControlPacketResult = true;
        // Only the presence of the "hits" key picks this path; its value is never read.
        if (rebalanceDetails.containsKey("hits")) {
            try {
                // The marker is removed from the caller's own map, so the loop below sees only
                // remote IP keys.
                rebalanceDetails.remove("hits");
                LOGGER.info("WMSAPI Hits rebalancer--> " + rebalanceDetails + " for context : " + context);
                for (String remoteIp:
                        rebalanceDetails.keySet()) {
                    // Each value must be a Hashtable from redirect IP to control type; any other
                    // value type throws ClassCastException, which the outer catch logs and
                    // rethrows.
                    Hashtable<String, Integer> redirectIpContolType = (Hashtable<String, Integer>) rebalanceDetails.get(remoteIp);
                    for(String redirectIp: redirectIpContolType.keySet()){
                        int controlType = redirectIpContolType.get(redirectIp);
                        Hashtable<String, String> header = new Hashtable<>();
                        header.put("redirectip", redirectIp);
                        try {
                            WCPSessionManager.sendControlDataToApi(WCPSessionManager.getApiName(remoteIp), remoteIp, controlType, header);
                            StatsDB.addData("wcpapirebalancer", DC.getCluster(), redirectIp, WCPSessionManager.getApiName(remoteIp), WCPSessionManager.getPrd(remoteIp), remoteIp, "success", 1);
                            LOGGER.info("WMSAPI Hits rebalance source=" + WCPSessionManager.getApiName(remoteIp) + " remoteIp=" + remoteIp + " poolName=" + WCPSessionManager.getPoolName(remoteIp) + " controlType="+WCPConstants.CONTROL.getName(controlType));
                        }catch (Exception e){
                            LOGGER.log(Level.SEVERE, "ARB HITS-->Exception while sending control packet to remoteip :" + remoteIp + " source=" + WCPSessionManager.getApiName(remoteIp) + " for context : " + context + " controlType="+WCPConstants.CONTROL.getName(controlType), e);
                            StatsDB.addData("wcpapirebalancer", DC.getCluster(), redirectIp, WCPSessionManager.getApiName(remoteIp), WCPSessionManager.getPrd(remoteIp), remoteIp, "failed", 1);
                            // A single failed send makes the whole call return false, but the
                            // remaining pairs are still tried.
                            sendControlPacketResult = false;
                        }
                    }
                }
            }catch (Exception e){
                LOGGER.log(Level.SEVERE, "ARB HITS-->Exception in rebalanceContext : " + context, e);
                // Failures of single sends are caught above, so this rethrow is reached only by
                // errors outside them, such as a bad cast.
                throw e;
            }
        }else {
            try {
                LOGGER.info("WMSAPI Session rebalancer--> " + rebalanceDetails + " for context : " + context);
                // The map is turned into JSON text and parsed again, so keys are redirect IPs and
                // values are session counts read with getLong; a non-numeric count throws and is
                // rethrown from the catch below.
                JSONObject rebalanceData = new JSONObject(HttpDataWraper.getString(rebalanceDetails));
                Iterator<String> keys = rebalanceData.keys();
                // The index is shared across all redirect IPs, so each session takes the next
                // remote IP: for {A:2, B:1}, indexes 0 and 1 go to A and index 2 to B.
                int index = 0;
                while (keys.hasNext()) {
                    String redirectip = keys.next();
                    long sessions = rebalanceData.getLong(redirectip);
                    for (int counter = 0; counter < sessions; counter++) {
                        Hashtable<String, String> header = new Hashtable<>();
                        header.put("redirectip", redirectip);
                        String remoteip = WCPSessionManager.getRemoteip(index++);
                        if (CommonUtil.isEmpty(remoteip)) {
                            // break leaves only the counter loop; the next redirect IP still runs
                            // and asks for the next index.
                            break;
                        }
                        try {
                            WCPSessionManager.sendControlData(CONTEXT_ROUTER, remoteip, 5, header, "api");
                            StatsDB.addData("wcpapirebalancer", DC.getCluster(), redirectip, WCPSessionManager.getApiName(remoteip), WCPSessionManager.getPrd(remoteip), remoteip, "success", 1);
                            LOGGER.info("WMSAPI Session rebalance source=" + WCPSessionManager.getApiName(remoteip) + " remoteIp=" + remoteip + " poolName=" + WCPSessionManager.getPoolName(remoteip));
                        } catch (Exception e) {
                            sendControlPacketResult = false;
                            LOGGER.log(Level.SEVERE, "ARB SESSION-->Exception while sending control packet to remoteip :" + remoteip + " for context : " + context, e);
                            StatsDB.addData("wcpapirebalancer", DC.getCluster(), redirectip, WCPSessionManager.getApiName(remoteip), WCPSessionManager.getPrd(remoteip), remoteip, "failed", 1);

                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "ARB SESSION-->Exception while sending control packet for context : " + context, e);
                throw e;
            }
        }
        // True when no send failed, including when there was nothing to send.
        return sendControlPacketResult;
    }
}
