/*
 * Entry point for recording global session register and unregister events to the SQM cluster. init
 * sets up the "gsr_sqm" connection pool, starts GSRDispatcher, registers the shared SQM
 * distribution manager once, and maps the sid-sync servlet to the given listener's class. After
 * that, each record call builds a string map of the event and queues it through GSRDispatcher.
 * Until init succeeds, record calls log and return.
 */
package com.adventnet.wms.servercommon.components.sqm.sessions;

import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServletMapper;
import com.adventnet.wms.servercommon.components.sqm.SQMDistributionManager;
import com.adventnet.wms.servercommon.dc.DC;

import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GlobalSessionRecorder
{
    private static final Logger LOGGER = Logger.getLogger(GlobalSessionRecorder.class.getName());

    public static final String GSR_POOL_NAME = "gsr_sqm";
    public static final String GSR_SQM_CLUSTER = "sqmserver-main";

    /**
     * Set only once every init step has completed without an exception.
     */
    private static boolean isInitialized = false;

    public static void init(AbsGSRListener listener)
    {
        try
        {
            // A WCP layer that is not ready is only logged. Setup continues, and any failure from
            // the pool calls below lands in the catch.
            if (!WCPDispatcher.isInitialised() || !WCPSessionManager.isInitialised())
            {
                LOGGER.severe("[GSR][Not initialized][WCPDispatcher init : " + WCPDispatcher.isInitialised() + "][WCPSessionManager init : " + WCPSessionManager.isInitialised() + "]");
            }
            // The context is the server type plus "_sqm_gsr", so a server type "chat" gives
            // "chat_sqm_gsr".
            WCPConnPoolConfig conf = new WCPConnPoolConfig(GSR_POOL_NAME, DC.getServertype(), "sqmserver", GSR_SQM_CLUSTER).setContext(DC.getServertype() + "_sqm_gsr");
            WCPDispatcher.createWCPConnPool(conf);
            GSRDispatcher.init();

            // initializing SQM cd
            if (!DC.isRegisteredCD(SQMDistributionManager.SQM_CD))
            {
                // The "sqmcd" key is shared with GlobalFunctionalUsageRecorder. Whichever recorder
                // initialises first registers the manager and triggers a distribution update for
                // the cluster, and the other skips this block.
                DC.registerDistributionManager(SQMDistributionManager.SQM_CD, new SQMDistributionManager());
                DC.updateClusterDistribution(GSR_SQM_CLUSTER, null);
            }

            Properties properties = new Properties();
            // Only the class name of the passed listener is used here; the mapper receives that
            // name under the "sqm/gslistner" key, not the instance.
            properties.setProperty("sqm/gslistner", listener.getClass().getName());
            WCPServletMapper.initialize(properties);

            // Skipped if any step above threw, even if GSRDispatcher was already started. In that
            // case record calls are still refused.
            isInitialized = true;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "[WCP_INIT][createWCPConnPool - GSR]", e);
        }
    }

    public static void recordRegister(String sid, String remoteIp, String prd, String zaid, String orgId)
    {
        if (!isInitialized)
        {
            LOGGER.severe("[GSR][Not initialized][recordRegister]");
            return;
        }
        // Hashtable rejects null values, so a null argument throws NullPointerException here
        // instead of being recorded.
        Hashtable<String, String> sessionData = new Hashtable<>();
        sessionData.put("sid", sid);
        sessionData.put("remote_ip", remoteIp);
        sessionData.put("prd", prd);
        sessionData.put("zaid", zaid);
        sessionData.put("orgid", orgId);
        sessionData.put("opr", "register");

        GSRDispatcher.recordUsage(sessionData);
    }

    public static void recordUnRegister(String sid, String remoteIp, String prd, String zaid, String orgId, String unRegReason)
    {
        if (!isInitialized)
        {
            LOGGER.severe("[GSR][Not initialized][recordUnRegister]");
            return;
        }
        Hashtable<String, String> sessionData = new Hashtable<>();
        sessionData.put("sid", sid);
        sessionData.put("remote_ip", remoteIp);
        sessionData.put("prd", prd);
        sessionData.put("zaid", zaid);
        sessionData.put("orgid", orgId);
        // The "opr" value tells register events from unregister events within one batch. Only
        // unregister events add "reason".
        sessionData.put("opr", "unregister");
        sessionData.put("reason", unRegReason);

        GSRDispatcher.recordUsage(sessionData);
    }
}
