/*
 * Records functional usage events for the SQM cluster: product, category, sub-category and remote
 * IP. init builds the "gur_sqm" connection pool, starts GFURDispatcher, and registers the shared
 * SQM distribution manager if it is not yet registered. recordRegister then packs each event into
 * a string map and queues it, and calls made before a successful init are logged and dropped.
 */
package com.adventnet.wms.servercommon.components.sqm.usages;

import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.sqm.SQMDistributionManager;
import com.adventnet.wms.servercommon.dc.DC;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GlobalFunctionalUsageRecorder
{
    private static final Logger LOGGER = Logger.getLogger(GlobalFunctionalUsageRecorder.class.getName());

    public static final String GUR_POOL_NAME = "gur_sqm";
    public static final String GUR_SQM_CLUSTER = "sqmserver-main";

    /**
     * Becomes true only after every init step has finished without an exception.
     */
    private static boolean isInitialized = false;

    public static void init()
    {
        try
        {
            // A WCP layer that is not ready is only logged. Setup continues, and errors below are
            // caught.
            if (!WCPDispatcher.isInitialised() || !WCPSessionManager.isInitialised())
            {
                LOGGER.severe("[GUR][Not initialized][WCPDispatcher init : " + WCPDispatcher.isInitialised() + "][WCPSessionManager init : " + WCPSessionManager.isInitialised() + "]");
            }
            // The context becomes the server type plus "_sqm_gur", and the cluster is set through
            // a setter rather than the constructor.
            WCPConnPoolConfig conf = new WCPConnPoolConfig(GUR_POOL_NAME, DC.getServertype(), "sqmserver").setContext(DC.getServertype() + "_sqm_gur").setClusterName(GUR_SQM_CLUSTER);
            WCPDispatcher.createWCPConnPool(conf);
            GFURDispatcher.init();

            // initializing SQM cd
            if (!DC.isRegisteredCD(SQMDistributionManager.SQM_CD))
            {
                // Skipped when GlobalSessionRecorder has already registered the "sqmcd" manager,
                // since both recorders use the same key and the same cluster.
                DC.registerDistributionManager(SQMDistributionManager.SQM_CD, new SQMDistributionManager());
                DC.updateClusterDistribution(GUR_SQM_CLUSTER, null);
            }
            
            // Skipped on any exception, so recordRegister keeps refusing work even if the pool was
            // created.
            isInitialized = true;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "[WCP_INIT][createWCPConnPool - GUR]", e);
        }
    }

    public static void recordRegister(String remoteIp, String prd, String category, String subCategory)
    {
        if (!isInitialized)
        {
            LOGGER.severe("[GUR][Not initialized][recordRegister]");
            return;
        }
        // A null argument makes Hashtable.put throw NullPointerException. Unlike session events,
        // no sid or "opr" key is added.
        Hashtable<String, String> sessionData = new Hashtable<>();
        sessionData.put("remote_ip", remoteIp);
        sessionData.put("prd", prd);
        sessionData.put("category", category);
        sessionData.put("sub_category", subCategory);

        GFURDispatcher.recordSession(sessionData);
    }
}
