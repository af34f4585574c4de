/*
 * Provides the shared flow for bringing a node into the cluster. initialise loads a per-provision
 * properties file into a type and a string map. startProvisioning then dispatches on that type,
 * either to the abstract steps a subclass supplies or to ARManager. Requests from elsewhere arrive
 * through handleProvision, which decodes the map and runs deprovision or prepare work on a single
 * background thread. initialise must run before startProvisioning; otherwise the type is still -1
 * and nothing is done.
 */
package com.adventnet.wms.servercommon.grid;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.grid.ar.ARConstants;
import com.adventnet.wms.servercommon.grid.ar.ARManager;
import com.adventnet.wms.servercommon.util.FileUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ProvisionHandler {

    private final Logger logger = Logger.getLogger(ProvisionHandler.class.getName());

    /**
     * Stays -1 when the file lacks a parsable provtype, and startProvisioning treats that value as
     * invalid.
     */
    private int provisionType = -1;
    private boolean provStatus = false;
    private Map<String, String> provisionMap = null;

    private ThreadPoolExecutor tpexecutor;
    /**
     * Holds at most five waiting tasks; with the one worker busy and five queued, execute throws
     * and handleProvision returns false.
     */
    private ArrayBlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<>(5);

    public ProvisionHandler() {
        // One core and one maximum thread, so queued tasks run one at a time in submission order.
        tpexecutor = new ThreadPoolExecutor(1, 1, 300, TimeUnit.SECONDS, workQueue);
    }

    public boolean initialise(long provisionId) {
        try {
            String serverHome = System.getProperty("server.home");
            Properties provisionProp = FileUtil.getFileAsProperties(serverHome + File.separator + "conf" + File.separator + provisionId + ".properties");
            // A missing status key parses as false.
            provStatus = Boolean.parseBoolean((String) provisionProp.get("status"));
            try {
                provisionType = Integer.parseInt((String) provisionProp.get("provtype"));
            } catch (Exception ex) {
            }
            if (provStatus) {
                // The map is decoded from the provmap string only when status is true; otherwise
                // an empty map is used, so later calls get a non-null map.
                provisionMap = (Map<String, String>) HttpDataWraper.getObject((String) provisionProp.get("provmap"));
            } else {
                provisionMap = new HashMap<String, String>();
                logger.info("NS--> Provisioning map is not set as status is false. ");

            }
            logger.info("NS--> Successfully initialised ProvisionHandler. ");

            // Any failure reading or decoding the file returns false, with the fields left as far
            // as they were set.
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "NSERR--> Error while initialising ProvisionHandler. \n", e);
            return false;
        }
    }
    
    public int getProvType() {
        return provisionType;
    }

    public Map<String, String> getProvMap() {
        return provisionMap;
    }

    public boolean startProvisioning() {
        boolean status = false;
        try {
            logger.info("AR-->" + provisionType);
            // 1: new node, 4: warm, 5: upgrade, 3: replace active, 2: replace failure
            if (provisionType == 1) {
                status = provisionAsNewNode(provisionMap);
            } else if (provisionType == 4) {
                status = provisionWarmly(provisionMap);
            } else if (provisionType == 5) {
                status = provisionAsUpgrade(provisionMap);
            } else if (provisionType == 3) {
                // Type 3 is handled by ARManager in new-server mode, not by
                // provisionAsReplaceActive.
                status = ARManager.startActiveReplacement(ARConstants.SERVERMODE_NEW, provisionMap);
            } else if (provisionType == 2) {
                status = provisionAsReplaceFailure(provisionMap);
            }
            else{
                logger.info("NS--> Invalid provision type: " + provisionType);
            }
        } catch (Exception ex) {
            // Exceptions from the steps are logged and reported as false.
            logger.log(Level.SEVERE, "NS--> Error inside start Provisioning method. provisionType=" + provisionType, ex);
        }
        return status;
    }

    public abstract boolean provisionAsNewNode(Map<String, String> provisionMap);

    public abstract boolean provisionAsReplaceActive(Map<String, String> provisionMap);

    public abstract boolean provisionAsReplaceFailure(Map<String, String> provisionMap);

    public abstract boolean provisionWarmly(Map<String, String> provisionMap);

    public abstract boolean provisionAsUpgrade(Map<String, String> provisionMap);

    public abstract void deprovisionInEvictMode(Map<String, String> provisionMap);

    public abstract void prepareFor(Map<String, String> provisionMap);

    public boolean handleProvision(final int opr, final int type, String provisionMap) throws Exception {

        logger.info("NS_DEBUG--> provMap " + provisionMap + " type " + type);
        try {
            // A decode failure or a rejected task lands in the catch below and returns false. True
            // means only that the task was queued, not that it succeeded.
            final Map<String, String> provMap = (Map<String, String>) HttpDataWraper.getObject(provisionMap);
            tpexecutor.execute(new Runnable() {
                @Override
                public void run() {

                    // Any opr other than 4 or 11, or opr 4 with a type other than 1 or 2, leaves
                    // the task doing nothing but this log line.
                    logger.info("NS_DEBUG--> Inside handleProvision Thread; provMap = " + provMap + " opr=" + opr);
                    // opr 4: deprovision, opr 11: prepare
                    if (opr == 4) {
                        // type 2: replace failure, type 1: evict
                        if (type == 2) {
                            try {
                                // Replacement failure runs here in old-server mode, the
                                // counterpart of type 3 in startProvisioning.
                                ARManager.startActiveReplacement(ARConstants.SERVERMODE_OLD, provMap);
                            } catch (Exception ex) {
                                logger.log(Level.SEVERE, "NS--> Error while starting Active Replacement provMap="+provMap, ex);
                            }
                        } else if (type == 1) {
                            deprovisionInEvictMode(provMap);
                        }
                    }
                    else if (opr == 11) {
                        // For an upgrade, ARManager.waitTillARComplete is called with ten seconds
                        // before the prepare step runs.
                        if ("upgrade".equals(provMap.get("opr"))) {
                            ARManager.waitTillARComplete(10, TimeUnit.SECONDS);
                        }
                        prepareFor(provMap);
                    }

                }
            });

            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "NSERR--> Error inside handleProvision type=" + type + " provisionMap=" + provisionMap, e);
            return false;
        }
    }
}
