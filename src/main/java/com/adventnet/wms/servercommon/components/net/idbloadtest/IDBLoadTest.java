/*
 * Runs inter-cluster load tests over a WCP connection pool and reports per-batch progress. init
 * sets up a servlet mapping, the pool and two session listeners once the dispatcher and session
 * manager are ready, and creates the static status table keyed by batch id. getInfo branches on
 * the "operation" parameter: status requests read that table, while the other accepted operations
 * start an IDBLoadTestProducer thread under a fresh batch id. getMap returns the same table so
 * other classes can reach it.
 */
package com.adventnet.wms.servercommon.components.net.idbloadtest;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServletMapper;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.runtime.WmsRuntime;
import com.adventnet.wms.servercommon.util.WMSUtil;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IDBLoadTest extends WmsRuntime {

    private static final Logger LOGGER = Logger.getLogger(IDBLoadTest.class.getName());

    /**
     * The same name is used to create the pool in init and is handed to every producer thread, so
     * both refer to one pool.
     */
    private static String poolName = "idb-load-test-pool";
    /**
     * Becomes true only after every setup step succeeds; a failed attempt leaves it false, so the
     * next call to init repeats the whole setup.
     */
    private static boolean isInit = false;
    /**
     * Membership is checked case-sensitively in getInfo, while the earlier "status" check ignores
     * case, so a "status" operation is always handled by the status branch first.
     */
    private static HashSet<String> oprVal = null;
    /**
     * Stays null until init succeeds, so getMap returns null before then; each successful setup
     * assigns a new empty table.
     */
    private static Hashtable<String, IDBPayloadStatus> status;

    /**
     * Each construction replaces oprVal with a new set, even when init has already run or has
     * failed.
     */
    public IDBLoadTest() {
        init();
        oprVal = new HashSet<>();
        oprVal.add("status");
        oprVal.add("data");
        oprVal.add("req");
        oprVal.add("timeddata");
        oprVal.add("timedreq");
    }

    /**
     * Does nothing once isInit is true; while the dispatcher or session manager is not ready it
     * only logs and returns false, so callers can retry later.
     */
    public static boolean init() {
        if (!isInit) {
            if (WCPDispatcher.isInitialised() && WCPSessionManager.isInitialised()) {
                try {
                    status = new Hashtable<>();
                    Properties servletMapping = new Properties();
                    servletMapping.put("idbloadtestservlet", "com.adventnet.wms.servercommon.components.net.idbloadtest.IDBLoadTestServlet");
                    WCPServletMapper.initialize(servletMapping);
                    // The context string must match the one passed to both listener registrations
                    // below.
                    WCPConnPoolConfig conf = new WCPConnPoolConfig(poolName, DC.getServertype(), DC.getServertype(), DC.getCluster()).setContext("idb-load-test-context");
                    WCPDispatcher.createWCPConnPool(conf);
                    WCPSessionManager.registerListener("idb-load-test-context", new IDBLoadTestListener());
                    WCPSessionManager.registerCBListener("idb-load-test-context", new IDBLoadTestCBListener());
                    LOGGER.info("SH --> " + poolName + " successfully created");
                    // Set last so that an exception in any step above leaves init retryable.
                    isInit = true;
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "SH --> Exception in initializing listener", ex);
                }
            } else {
                LOGGER.warning("SH --> WCPDispatcher and WCPSessionManager not initialized");
            }
        }
        return isInit;
    }

    /**
     * Exceptions are logged rather than thrown, so the caller always gets a map, which may be
     * empty or partly filled.
     */
    @Override
    public Hashtable getInfo(Hashtable params) {
        Hashtable<String, Object> resultMap = new Hashtable<>();
        try {
            String opr = (String)params.get("operation");
            if (!init()) {
                resultMap.put("Not able to initialize", "check if WCPDispatcher and WCPSessionManager are initialized");
            } else if ("status".equalsIgnoreCase(opr) || (opr == null && CommonUtil.isEmpty((String)params.get("batchid")))) {
                // With a non-empty batchid this builds a detailed view of that one batch;
                // otherwise a short summary of every batch follows.
                if (params.containsKey("batchid") && !CommonUtil.isEmpty((String)params.get("batchid"))) {
                    String batchId = (String)params.get("batchid");
                    IDBPayloadStatus st = status.get(batchId);
                    if (st == null) {
                        resultMap.put("invalid batchid", "Pls check the batchid you have entered.");
                        return resultMap;
                    }
                    Hashtable<String, String> batchDetails = new Hashtable<>();
                    String type = capitalize(st.getType());
                    // Something sent and nothing received is read as the sending side, which shows
                    // round-trip figures; any other mix is shown as the receiving side. Example:
                    // 100 sent and 0 received selects the RTT view.
                    if (st.getDataSent() != 0 && st.getDataReceived() == 0) {
                        if (st.isEnded()) {
                            batchDetails.put("Total RTT", WMSUtil.HumanReadable.getDuration(st.getTotalTime(), true));
                            // "_order" holds a JSON-style list giving the display order of the
                            // labels.
                            batchDetails.put("_order", "[\"Start Time\",\"Destination Cluster\",\"No. of " + type + " Sent\",\"Per. of " + type + " Sent\",\"Response Received\",\"Error Received\",\"Per. of " + type + " Loss\",\"Total RTT\"]");
                        } else {
                            batchDetails.put("RTT (Not received fully)", WMSUtil.HumanReadable.getDuration(st.getTotalTime(), true));
                            batchDetails.put("_order", "[\"Start Time\",\"Destination Cluster\",\"No. of " + type + " Sent\",\"Per. of " + type + " Sent\",\"Response Received\",\"Error Received\",\"Per. of " + type + " Loss\",\"RTT (Not received fully)\"]");
                        }
                        batchDetails.put("No. of " + type + " Sent", String.valueOf(st.getDataSent()));
                        batchDetails.put("Percentage of " + type + " Sent", String.valueOf(100.0 - st.calcPercentange(st.getDataSent(), st.getCount())) + "%");
                        batchDetails.put("Response Received", String.valueOf(st.getResponseReceived()));
                        batchDetails.put("Error Received", String.valueOf(st.getErrorReceived()));
                        batchDetails.put("Percentage of " + type + " Loss", String.valueOf(st.getResponseReceivedPercentageLoss()) + "%");
                        batchDetails.put("Destination Cluster", st.getCluster());
                    } else {
                        if (st.isEnded()) {
                            batchDetails.put("Total Forward Time", WMSUtil.HumanReadable.getDuration(st.getTotalTime(), true));
                            batchDetails.put("_order", "[\"Start Time\",\"No. of Response Sent\",\"Per. of Response Sent\",\"" + type + " Received\",\"Error Received\",\"Per. of " + type + " Loss\",\"Total Forward Time\"]");
                        } else {
                            batchDetails.put("Forward time (Not received fully)", WMSUtil.HumanReadable.getDuration(st.getTotalTime(), true));
                            batchDetails.put("_order", "[\"Start Time\",\"No. of Response Sent\",\"Per. of Response Sent\",\"" + type + " Received\",\"Error Received\",\"Per. of " + type + " Loss\",\"Forward time (Not received fully)\"]");
                        }
                        batchDetails.put("No. of Response Sent", String.valueOf(st.getResponseSent()));
                        batchDetails.put("Percentage of Response Sent", String.valueOf(100.0 - st.calcPercentange(st.getResponseSent(), st.getCount())) + "%");
                        batchDetails.put(type + " Received", String.valueOf(st.getDataReceived()));
                        batchDetails.put("Error Received", String.valueOf(st.getErrorReceived()));
                        batchDetails.put("Percentage of " + type + " Loss", String.valueOf(st.getDataReceivedPercentageLoss()) + "%");
                    }
                    // Filled for both sides, after the branch-specific keys.
                    batchDetails.put("Start Time", WMSUtil.HumanReadable.getTime(st.getStartTime()));
                    // The detailed view is keyed by the status's DC, not by the batch id.
                    resultMap.put(st.getDC(), batchDetails);
                } else {
                    // The summary uses the raw totalTime number, and a value of -1 is shown as "in
                    // progress".
                    Set<String> ids = status.keySet();
                    for (String batchId : ids) {
                        IDBPayloadStatus st = status.get(batchId);
                        Hashtable<String, String> batchDetails = new Hashtable<>();
                        batchDetails.put("count", String.valueOf(st.getCount()));
                        batchDetails.put("start time", WMSUtil.HumanReadable.getTime(st.getStartTime()));
                        if (st.getDataSent() != 0 && st.getDataReceived() == 0) {
                            if (st.getTotalTime() != -1) {
                                batchDetails.put("Total round trip time", String.valueOf(st.getTotalTime()));
                            } else {
                                batchDetails.put("Request is", "in progress");
                            }
                            batchDetails.put("Destination DC", st.getDC());
                            batchDetails.put("Destination Cluster", st.getCluster());
                        } else {
                            if (st.getTotalTime() != -1) {
                                batchDetails.put("total forward time", String.valueOf(st.getTotalTime()));
                            } else {
                                batchDetails.put("Request is", "in progress");
                            }
                            batchDetails.put("Source DC", st.getDC());
                            batchDetails.put("Source Cluster", st.getCluster());
                        }
                        batchDetails.put("Type", st.getType());
                        resultMap.put(batchId, batchDetails);
                    }
                }
            } else if (oprVal.contains(opr)) {
                // A new random id per request names the batch; the producer runs on its own
                // thread, so this call returns at once with the id to poll.
                String batchID = UUID.randomUUID().toString();
                new Thread(new IDBLoadTestProducer(params, 1, poolName, batchID)).start();
                resultMap.put("Request has been started. Check with batch id : ", batchID);
            } else {
                resultMap.put("Invalid opr", "Check with 'man idbloadtest'");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "SH --> ERROR", ex);
        }
        return resultMap;
    }

    /**
     * Upper-cases only the first character, so "data" becomes "Data"; for null or empty input the
     * substring call throws, the exception is swallowed and the input comes back unchanged.
     */
    private static String capitalize(String str) {
        String retStr = str;
        try {
            retStr = str.substring(0, 1).toUpperCase() + str.substring(1);
        } catch (Exception e) {
        }
        return retStr;
    }

    /**
     * Returns the live table itself, so changes made by callers show up in later getInfo results.
     */
    public static Hashtable<String, IDBPayloadStatus> getMap() {
        return status;
    }
}
