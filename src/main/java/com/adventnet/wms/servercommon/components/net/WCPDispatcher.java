/*
 * Keeps a process-wide registry of named WCP connection pools and routes outgoing data, requests,
 * broadcasts, seed refreshes and queue control through it. initialize must run first: it sets up
 * the UID generator, registers the Influx stats definitions, creates the pool map and registers a
 * status collector. Pools take their settings from WCPConfManager defaults or from the caller, and
 * their seeds from a cluster's IP map obtained through DC; the refresh methods later re-read that
 * map and hand it to the pools. The send, forward and request methods check the initialized flag,
 * look up the pool by name, build or pass a WCPPacket, and report any failure to
 * WCPSessionManager.returnErrorMsg, StatsDB and WCPStats before rethrowing. Traffic to another DC
 * is wrapped inside an IDB packet and sent through a shared pool named idbconnpool, which is
 * created on first use.
 */
package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.WmsUIDGenerator;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.executor.StatusCollector;
import com.adventnet.wms.servercommon.components.net.callback.ForwardCBListener;
import com.adventnet.wms.servercommon.components.net.callback.WCPBrdCstCBListnr;
import com.adventnet.wms.servercommon.components.net.callback.WCPCBEvent;
import com.adventnet.wms.servercommon.components.net.callback.WCPCBListener;
import com.adventnet.wms.servercommon.components.net.callback.WCPListener;
import com.adventnet.wms.servercommon.components.net.callback.WCPResponseCBListener;
import com.adventnet.wms.servercommon.components.net.servlet.WCPBroadcastFuture;
import com.adventnet.wms.servercommon.components.net.servlet.WCPFuture;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;
import com.adventnet.wms.servercommon.components.net.timeoutlistener.WCPReqTimeOutListener;
import com.adventnet.wms.servercommon.components.net.util.WCPConstants;
import com.adventnet.wms.servercommon.components.net.util.WCPPacket;
import com.adventnet.wms.servercommon.components.net.util.WCPPacketTypes;
import com.adventnet.wms.servercommon.components.net.util.WCPPacketizer;
import com.adventnet.wms.servercommon.components.net.util.WCPSessionIDGenerator;
import com.adventnet.wms.servercommon.components.net.util.WCPUtil;
import com.adventnet.wms.servercommon.components.security.AccessTokenProvider;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;
import com.adventnet.wms.servercommon.util.WMSUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every member is static, so all callers in the JVM share one registry and one initialized flag.
 * Most methods are thin wrappers: they validate input, pick a pool by name and delegate to
 * WCPServerConnPool or WCPSessionManager.
 */
public class WCPDispatcher
{

    private static Logger logger = Logger.getLogger(WCPDispatcher.class.getName());

    /**
     * Set to true in initialize and never set back to false here. The send, request, broadcast and
     * refresh paths reject work while it is false, so calls made before initialize either throw or
     * return false.
     */
    private static boolean isInitialized = false;

    /**
     * Epoch milliseconds of the most recent initialize that got past its guard, or -1 before that.
     * getInfo derives the start time and running time from it.
     */
    private static long initTime = -1;

    /**
     * Key = pool name; Value = connection pool.
     */
    private static Hashtable<String, WCPServerConnPool> connPoolMap;

    /**
     * Maps a destination DC id to the IDB pool name carried in the idbconnpool header, built once
     * per destination as sourceDC@destinationDC@servertype. sendPacketToIDB reads and fills it
     * while holding this map's monitor, because HashMap is not synchronized.
     */
    private static HashMap<String, String> idbPoolMap = new HashMap<String, String>();

    /**
     * Always forces a full initialization by passing override as true, even when one has already
     * happened.
     */
    public static boolean initialize()
    {

        return initialize(true);
    }

    /**
     * Returns false without doing anything only when override is false and initialization has
     * already happened. Otherwise it runs every setup step and returns true. A re-run keeps the
     * existing pool map and its pools, because the map is created only while it is still null.
     */
    public static boolean initialize(boolean override)
    {
        if( (!override) && isInitialized )
        {
            return false;
        }
        if(!isInitialized || override)
        {
            try
            {
                // Any failure from the UID generator setup is caught and ignored, so the remaining
                // steps still run and isInitialized still becomes true.
                WmsUIDGenerator.initialize(100, 2);
            }
            catch(Exception e)
            {

            }
            
            // Stats definitions are registered before the flag is set. By the time any send path
            // passes the isInitialized check, the StatsDB setup in initInfluxStatsConf has already
            // been attempted.
            initInfluxStatsConf();

            if( connPoolMap == null )
            {
                connPoolMap = new Hashtable<>();

            }
            // connPoolMap is non-null from here on. Many pool methods below dereference it without
            // a null check, so they require initialize to have run first.
            isInitialized = true;
            initTime = System.currentTimeMillis();

            // Each pass through this block registers a new WCPStatusCollector with
            // StatusCollector.
            StatusCollector.register(new WCPStatusCollector());
            logger.log(Level.INFO, "WCPINFO--> WCPDispatcher - Initialized!! ");
        }

        return isInitialized;
    }
    
    /**
     * Registration is delegated to WCPSessionManager under the given context; the boolean result
     * and any exception come from there.
     */
    public static boolean registerListener(String context, WCPListener listener) throws Exception
    {
        return WCPSessionManager.registerListener(context,listener);
    }
    
    /**
     * Callback listeners are registered separately from plain listeners, also keyed by context, in
     * WCPSessionManager.
     */
    public static boolean registerCBListener(String context, WCPCBListener cbListener) throws Exception
    {
        return WCPSessionManager.registerCBListener(context,cbListener);
    }
    
    /**
     * The argument-list overloads form a chain in which each fills in what its caller left out,
     * ending in the seventeen-argument version. Missing values default to a null cluster, context
     * "default", enableAR false, arOpCode 1 and handleAsBB false. URI, port, load-balancing
     * technique, queue sizes and per-IP limits are read from WCPConfManager at the moment of the
     * call.
     */
    public static int createWCPConnPool(String poolName, String serverType, String remoteServerType) throws Exception
    {
        return createWCPConnPool(poolName, serverType, remoteServerType,null, "default", false);
    }
    
    /**
     * Same as the three-argument form, but the pool is seeded from the named cluster instead of
     * starting with an empty seeds map.
     */
    public static int createWCPConnPool(String poolName, String serverType, String remoteServerType,  String clusterName) throws Exception
    {
        return createWCPConnPool(poolName, serverType, remoteServerType, clusterName, "default", false);
    }
    
    /**
     * The caller chooses the context. Every WCPConfManager getter is evaluated during this call,
     * so configuration changed later does not alter the values passed here.
     */
    public static int createWCPConnPool(String poolName, String serverType, String remoteServerType, String clusterName, String context) throws Exception
    {
        return createWCPConnPool(poolName, serverType, remoteServerType, clusterName, context, false, 1, WCPConfManager.getWCPURI(), WCPConfManager.getWCPPort(),
            WCPConfManager.getWCPLBTechnique(), WCPConfManager.getWCPIPQueueSize(), WCPConfManager.getWCPAckQueueSize(), WCPConfManager.getWCPMinConnPerIP(),
            WCPConfManager.getWCPMaxConnPerIP(), WCPConfManager.getWCPMaxDataPerConn(), WCPConfManager.getWCPMaxDataAddRetryCount() );
    }

    /**
     * Only enableAR is set. With no cluster, the pool starts with an empty seeds map.
     */
    public static int createWCPConnPool(String poolName, String serverType, String remoteServerType,  boolean enableAR) throws Exception
    {
        return createWCPConnPool(poolName, serverType, remoteServerType, null, "default", enableAR);
    }

    public static int createWCPConnPool(String poolName, String serverType, String remoteServerType,  String clusterName, boolean enableAR) throws Exception
    {
        return createWCPConnPool(poolName, serverType, remoteServerType, clusterName, "default", enableAR);
    }

    public static int createWCPConnPool(String poolName, String serverType, String remoteServerType, String clusterName, String context, boolean enableAR) throws Exception
    {
        return createWCPConnPool(poolName, serverType, remoteServerType, clusterName, context, enableAR, 1, WCPConfManager.getWCPURI(), WCPConfManager.getWCPPort(),
            WCPConfManager.getWCPLBTechnique(), WCPConfManager.getWCPIPQueueSize(), WCPConfManager.getWCPAckQueueSize(), WCPConfManager.getWCPMinConnPerIP(),
            WCPConfManager.getWCPMaxConnPerIP(), WCPConfManager.getWCPMaxDataPerConn(), WCPConfManager.getWCPMaxDataAddRetryCount() );
    }

    /**
     * arOpCode is passed through unchanged; everything after it comes from WCPConfManager.
     */
    public static int createWCPConnPool(String poolName, String serverType, String remoteServerType, String clusterName, String context, boolean enableAR, int arOpCode) throws Exception
    {
        return createWCPConnPool(poolName, serverType, remoteServerType, clusterName, context, enableAR, arOpCode, WCPConfManager.getWCPURI(), WCPConfManager.getWCPPort(),
            WCPConfManager.getWCPLBTechnique(), WCPConfManager.getWCPIPQueueSize(), WCPConfManager.getWCPAckQueueSize(), WCPConfManager.getWCPMinConnPerIP(),
            WCPConfManager.getWCPMaxConnPerIP(), WCPConfManager.getWCPMaxDataPerConn(), WCPConfManager.getWCPMaxDataAddRetryCount() );
    }

    /**
     * Takes a caller-supplied URI, with the remaining transport and queue settings defaulted.
     * sendPacketToIDB uses this overload to build idbconnpool.
     */
    public static int createWCPConnPool(String poolName, String serverType, String remoteServerType, String clusterName, String context, boolean enableAR, int arOpCode, String uri) throws Exception
    {
        return createWCPConnPool(poolName, serverType, remoteServerType, clusterName, context, enableAR, arOpCode, uri, WCPConfManager.getWCPPort(), WCPConfManager.getWCPLBTechnique(), 
            WCPConfManager.getWCPIPQueueSize(), WCPConfManager.getWCPAckQueueSize(), WCPConfManager.getWCPMinConnPerIP(), WCPConfManager.getWCPMaxConnPerIP(), WCPConfManager.getWCPMaxDataPerConn(), 
            WCPConfManager.getWCPMaxDataAddRetryCount() );
    }

    public static int createWCPConnPool(String poolName, String serverType, String remoteServerType, String clusterName, String context, boolean enableAR, int arOpCode, String uri, int port) throws Exception
    {
        return createWCPConnPool( poolName, serverType, remoteServerType, clusterName, context, enableAR, arOpCode, uri, port,
            WCPConfManager.getWCPLBTechnique(), WCPConfManager.getWCPIPQueueSize(), WCPConfManager.getWCPAckQueueSize(), WCPConfManager.getWCPMinConnPerIP(),
            WCPConfManager.getWCPMaxConnPerIP(), WCPConfManager.getWCPMaxDataPerConn(), WCPConfManager.getWCPMaxDataAddRetryCount() );
    }

    /**
     * Differs from the port overload only by handleAsBB, which is forwarded as given.
     */
    public static int createWCPConnPool(String poolName, String serverType, String remoteServerType, String clusterName, String context, boolean enableAR, int arOpCode, String uri,
        int port, boolean handleAsBB) throws Exception
    {
        return createWCPConnPool( poolName, serverType, remoteServerType, clusterName, context, enableAR, arOpCode, uri, port, handleAsBB,
            WCPConfManager.getWCPLBTechnique(), WCPConfManager.getWCPIPQueueSize(), WCPConfManager.getWCPAckQueueSize(), WCPConfManager.getWCPMinConnPerIP(),
            WCPConfManager.getWCPMaxConnPerIP(), WCPConfManager.getWCPMaxDataPerConn(), WCPConfManager.getWCPMaxDataAddRetryCount() );
    }

    /**
     * Takes explicit load-balancing and queue settings without handleAsBB, and passes false for
     * it.
     */
    public static int createWCPConnPool(String poolName, String serverType, String remoteServerType, String clusterName, String context, boolean enableAR, int arOpCode, String uri,
        int port, String lb_tech, int ipQueueSize, int ackQueueSize, int minConnPerIp, int maxConnPerIp, int maxDataPerConn, int maxDataAddRetryCount) throws Exception
    {
        return createWCPConnPool( poolName, serverType, remoteServerType, clusterName, context, enableAR, arOpCode, uri, port, false,
            lb_tech, ipQueueSize, ackQueueSize, minConnPerIp, maxConnPerIp, maxDataPerConn, maxDataAddRetryCount );
    }

    /**
     * Main creator. It returns 2 and leaves the existing pool untouched when the name is already
     * registered, and returns 1 after registering a new pool. It throws when a cluster name is
     * given but that cluster's seeds cannot be fetched. connPoolMap must already exist, otherwise
     * the first lookup throws NullPointerException.
     */
    public static int createWCPConnPool(String poolName, String serverType, String remoteServerType, String clusterName, String context, boolean enableAR, int arOpCode, String uri,
        int port, boolean handleAsBB, String lb_tech, int ipQueueSize, int ackQueueSize, int minConnPerIp, int maxConnPerIp, int maxDataPerConn, int maxDataAddRetryCount) throws Exception
    {
        if( connPoolMap.containsKey(poolName) )
        {
            logger.log(Level.WARNING, "WCPWARN--> PoolName {0} already exists", poolName);
            return 2;
        }

        // Start time for WCPStats.addConnPoolTime, which records the milliseconds spent on seed
        // lookup plus pool construction. For example, 120 ms elapsed between here and the put is
        // recorded as 120.
        long connPoolStatTime = System.currentTimeMillis();


	Hashtable<String,String> seedsMap = null;
	// Without a cluster the pool gets an empty, non-null seeds map, so the null check below fires
	// only for a failed cluster lookup.
	if(clusterName == null)
	{
	    seedsMap = new Hashtable<String,String>();
	}
	else
	{
    	    // This path always asks DC with the self-connection flag true; the config-object
    	    // overload uses the config's own flag instead.
    	    seedsMap = getSeedsMap(clusterName, true);
	}

        // getSeedsMap returns null both when DC yields no IPs after its retries and when an
        // exception occurs. Either case aborts creation with nothing registered.
        if (seedsMap == null)
        {
            throw new Exception("Error while getting seeds from Admin poolName="+poolName+" cluster="+clusterName);
        }
        logger.log(Level.INFO,"[WCPDispatcher - createWCPConnPool] poolName={0} serverType={1} remoteServerType={2} clusterName={3} seedsMap={4}",
            new Object[]{poolName, serverType, remoteServerType, clusterName, seedsMap});

        WCPServerConnPool connPool = new WCPServerConnPool(poolName, serverType, remoteServerType, clusterName, seedsMap, context, enableAR, arOpCode, uri, port, handleAsBB, lb_tech, ipQueueSize, ackQueueSize, minConnPerIp, maxConnPerIp, maxDataPerConn, maxDataAddRetryCount);
        logger.log(Level.INFO, "[WCP][New ConnectionPool Created] poolName={0} serverType={1} remoteServerType={2} clusterName={3} seedsMap={4}",
            new Object[]{poolName, serverType, remoteServerType, clusterName, seedsMap});
        // The pool is registered only after its constructor returns, so a constructor exception
        // leaves no entry and the same name can be tried again.
        connPoolMap.put(poolName, connPool);

        // The elapsed time is tagged with the remote server type, cluster, pool name and context.
        WCPStats.addConnPoolTime(remoteServerType, clusterName, poolName, context, (System.currentTimeMillis() - connPoolStatTime));

        return 1;
    }

    /**
     * Same contract as the argument-list creator: 2 for an existing name, 1 for success, an
     * exception when seeds fail. Settings come from the config object, and the self-connection
     * flag comes from info.isSelfConnEnabled.
     */
    public static int createWCPConnPool(WCPConnPoolConfig info) throws Exception
    {
        if( connPoolMap.containsKey(info.getPoolName()) )
        {
            logger.warning("WCPWARN--> PoolName " + info.getPoolName() + " already exists");
            return 2;
        }

        long connPoolStatTime = System.currentTimeMillis();


	Hashtable<String,String> seedsMap = null;
        
	if(info.getClusterName() == null)
	{
	    seedsMap = new Hashtable<String,String>();
	}
	else
	{
    	    seedsMap = getSeedsMap(info.getClusterName(), info.isSelfConnEnabled());
	}

        if (seedsMap == null)
        {
            throw new Exception("Error while getting seeds from Admin poolName="+info.getPoolName()+" cluster="+info.getClusterName());
        }
        
        // The caller's config object is mutated here, and after the call it carries the seeds map
        // the pool was built with.
        info.setSeedsMap(seedsMap);
        
        logger.log(Level.INFO,"[WCPDispatcher - createWCPConnPool]"+"["+info.getPoolName()+"]"+"["+info.getServerType()+"]"+"["+info.getRemoteServerType()+"]"
            +"["+info.getClusterName()+"]"+"["+seedsMap+"]");

        WCPServerConnPool connPool = new WCPServerConnPool(info);
        logger.log(Level.INFO, "[WCP][New ConnectionPool Created] connPoolInfo="+info );
        connPoolMap.put(info.getPoolName(), connPool);

        WCPStats.addConnPoolTime(info.getRemoteServerType(), info.getClusterName(), info.getPoolName(), info.getContext(), (System.currentTimeMillis() - connPoolStatTime));

        return 1;
    }
    
    /**
     * Convenience form. The pool's own self-connection setting, read inside the two-argument
     * version, decides which seed list is fetched.
     */
    public static boolean refreshSeedsOfPool(String poolName)
    {
	return refreshSeedsOfPool(poolName,true);
    }

    /**
     * Rebuilds one pool's connections from a fresh seed list. Returns false when WCP is not
     * initialized, the pool is unknown, the seeds are null or empty, or an exception occurs.
     * Returns true for a skipped on-demand pool and after manageConnections completes.
     */
    public static boolean refreshSeedsOfPool(String poolName, boolean isSelfConnEnabled)
    {
        boolean status = false;
        if( !isInitialized )
        {
            // Recorded in StatsDB as a WCP_NOT_INITIALIZED error before giving up.
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.WCP_NOT_INITIALIZED.getErrorCode(), 1);
            logger.log(Level.INFO,"HB--> refreshSeedsOfPool failed. WCP Not Initialized. poolName={0}",poolName);
            return status;
        }
        try
        {
            WCPServerConnPool connPool = connPoolMap.get(poolName);
            if (connPool == null)
            {
                logger.log(Level.WARNING, "WCPWARN--> Given pool {0} is not found", poolName);
                return status;
            }

            // On-demand pools are reported as success without contacting DC, so callers do not
            // count them as failures.
            if ( connPool.isOnDemand() )
            {
                logger.log(Level.WARNING, "WCPWARN--> Given pool {0} is an OnDemand and no cluster name is present, hence skipping connection updation.", poolName);
                return true;
            }

            String clusterName = connPool.getClusterName();
            // Uses the cluster and the self-connection flag stored in the pool itself.
            Hashtable<String, String> newSeedsMap = getSeedsMap(clusterName, connPool.isSelfConnEnabled());

            if (newSeedsMap == null)
            {
                logger.log(Level.WARNING, "WCPWARN--> Error while getting seeds map for pool name={0} for cluster={1}", new Object[]{poolName, clusterName});
                return status;
            }
            // An empty list stops here before manageConnections, so the pool keeps its current
            // connections instead of being handed an empty seed set.
            if( newSeedsMap.isEmpty() )
            {
                logger.log(Level.INFO, "WCPERR--> warmUpConnections - seedList is empty; cluster={0}", clusterName);
                return status;
            }

            // manageConnections receives the map exactly as getSeedsMap built it, with keys and
            // values swapped relative to what DC returned.
            connPool.manageConnections(newSeedsMap);
            logger.log(Level.INFO, "WCPINFO--> WCPDispatcher - updateConnectionsUsingPoolName poolName={0} cluster={1} newSeedsMap={2}",
                new Object[]{poolName, clusterName, newSeedsMap});
            status = true;
        }
        catch( Exception ex )
        {
            // Failures are logged, counted under UPDATE_CONNECTIONS and added to WCPStats, and the
            // method returns false instead of rethrowing.
            logger.log(Level.SEVERE,"[Exception - WCPDispatcher][updateConnectionsUsingPoolName] poolName="+poolName,ex);
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.UPDATE_CONNECTIONS.getErrorCode(), 1);
            WCPStats.addErrorStats("REFRESH_SEEDS_OF_POOL", "[poolName : "+poolName+"]");
        }
        return status;
    }

    /**
     * Refreshes every pool bound to the given cluster. Returns false if WCP is not initialized,
     * WCPUtil.isNull accepts the name, no pool uses the cluster, or the checked seed list is null
     * or empty. Returns true once at least one matching pool has been handed new seeds.
     */
    public static boolean refreshSeeds(String clusterName)
    {
        boolean status = false;
        if( !isInitialized )
        {
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.WCP_NOT_INITIALIZED.getErrorCode(), 1);
            logger.log(Level.INFO,"HB--> refreshSeeds failed. WCP Not Initialized. clusterName={0}", clusterName);
            return status;
        }
        if (  WCPUtil.isNull(clusterName)  )
        {
            logger.log(Level.WARNING, "WCPWARN--> clustername is null.");
            return status;
        }
        try
        {
	    // Stops before any DC lookup when no registered pool names this cluster.
	    if(!isConnPoolAvailable(clusterName)) {
	        return false;
            }	

	    int selfConnEnabledPools = 0;
	    int selfConnDisabledPools = 0;
	    // The counts cover every registered pool, not only this cluster's, and serve only to
	    // decide which seed lists to fetch. Example: p1 enabled and p2 disabled in another
	    // cluster, plus p3 enabled here, give 2 enabled and 1 disabled, so both lists are fetched
	    // even though only p3 is refreshed.
	    int connPoolCount = connPoolMap.size();

	    for( String poolname : connPoolMap.keySet() )
            {
                WCPServerConnPool connPool = connPoolMap.get(poolname);
                if (connPool.isSelfConnEnabled()) 
		{
		    selfConnEnabledPools++;
                }
		else 
		{
		    selfConnDisabledPools++;
		}
	    }

            Hashtable<String,String> newSeedsMap = null;
            Hashtable<String,String> newSeedsMapWithoutSelfIp = null;

	    // When every pool has the flag enabled, only the list fetched with the flag true is
	    // requested. A mix fetches both lists.
	    if(selfConnEnabledPools == connPoolCount)
            {
		newSeedsMap = getSeedsMap(clusterName, true);
            }
	    // Mixed Self Connection Enable model for this server
	    else if (selfConnEnabledPools>0 && selfConnDisabledPools>0)
	    {
		newSeedsMap = getSeedsMap(clusterName, true);
		newSeedsMapWithoutSelfIp = getSeedsMap(clusterName, false);
	    }
	    else
	    {
		newSeedsMapWithoutSelfIp = getSeedsMap(clusterName, false);
	    }

            // When no pool has self connection enabled, only the seeds list without this server is fetched
            Hashtable<String,String> checkedSeedsMap = (selfConnEnabledPools > 0) ? newSeedsMap : newSeedsMapWithoutSelfIp;
            // A null or empty list returns false before any pool is touched.
            if (checkedSeedsMap == null)
            {
                logger.log(Level.WARNING, "WCPWARN--> Error while getting seeds map for clusterName={0}", clusterName);
                return false;
            }
            if( checkedSeedsMap.isEmpty() )
            {
                logger.log(Level.WARNING, "WCPERR--> warmUpConnections - seedList is empty; cluster={0}", clusterName);
                return false;
            }

            for( String poolname : connPoolMap.keySet() )
            {
                WCPServerConnPool connPool = connPoolMap.get(poolname);
                // Only pools whose stored cluster name equals this one are refreshed, and each
                // receives the list that matches its own self-connection flag.
                if( clusterName.equals(connPool.getClusterName()) )
                {
		    if (connPool.isSelfConnEnabled())
		    {
			connPool.manageConnections(newSeedsMap);
                    }
		    else
		    {
			connPool.manageConnections(newSeedsMapWithoutSelfIp);
		    }
                    logger.log(Level.INFO, "WCPINFO--> WCPDispatcher - updateConnectionsUsingClusterName poolName={0} clusterName={1} seedsMap={2} selfConnEnabled={3}",
                        new Object[]{poolname, clusterName, newSeedsMap, connPool.isSelfConnEnabled()});
                    // status stays true once any pool has been updated, even if a later pool's
                    // manageConnections throws and control passes to the catch below.
                    status = true;
                }
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "[Exception - WCPDispatcher][updateConnectionsUsingClusterName] clusterName="+clusterName, ex);
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.UPDATE_CONNECTIONS.getErrorCode(), 1);
            WCPStats.addErrorStats("REFRESH_SEEDS_OF_CLUSTER", "[clusterName : "+clusterName+"]");
        }
        return status;
    }

    /**
     * For asynchronous wcp support
     */
    public static void processNotifyPackets(String poolName,String remoteIp, String data) throws Exception
    {
        // Incoming notify data is handed to WCPSessionManager with the pool's context and name. A
        // null or unknown pool name is only logged, and no exception reaches the caller.
        WCPServerConnPool connPool = null;
        if (poolName != null)
        {
            connPool = connPoolMap.get(poolName);
            if (connPool != null)
            {
                WCPSessionManager.processNotifyPackets(connPool.getContext(),connPool.getPoolName(), remoteIp, data);
            }
            else
            {
                logger.log(Level.INFO, "HB_ERR--> sendCBNotifyData. poolName not found, poolName={0}", poolName);
            }
        }
        else
        {
            logger.log(Level.INFO, "HB_ERR--> poolName is null. remoteIp={0}", remoteIp);
        }
   }

    /**
     * Sent as meta type 1 through WCPSessionManager.sendMetaPacketToAll for the given URI.
     */
    public static void notifySeedsChange(String message,String uri) throws Exception
    {
        sendMetaData(1, message, uri);
    }
    /**
     * For synchronous wcp support
     */
    public static void receiveResponse(String poolName,String id, WCPPacket packet)
    {
        // Routes a synchronous response to its pool by request id. A null or unknown pool name is
        // only logged.
        WCPServerConnPool connPool = null;
        if (poolName != null)
        {
            connPool = connPoolMap.get(poolName);
            if (connPool != null)
            {
                connPool.receiveResponse(id, packet);
            }
            else
            {
                logger.log(Level.INFO, "HB_ERR--> IDB-receiveResponse. poolName not found, poolName={0}", poolName);
            }
        }
        else
        {
            logger.log(Level.INFO, "HB_ERR--> IDB-receiveResponse poolName is null");
        }
    }

    /**
     * Returns false for an unregistered pool; otherwise returns whatever the pool's
     * setCVDependency returns.
     */
    public static boolean setIsPoolCVDependent( String poolName, boolean isCVDependent )
    {
        if( !connPoolMap.containsKey(poolName) )
        {
            logger.log(Level.WARNING, "WCPWARN--> Connection pool not created; PoolName={0}", poolName);
            return false;
        }
        return connPoolMap.get(poolName).setCVDependency(isCVDependent);
    }
    
    /**
     * This and the other deprecated setters without a return value look the pool up without a null
     * check, so an unregistered name throws NullPointerException.
     */
    @Deprecated
    public static void setCallBackHandlerPoolSize(String poolName, int corePoolSize, int maximumPoolSize)
    {
        connPoolMap.get(poolName).setCallBackHandlerPoolSize(corePoolSize, maximumPoolSize);
    }
    
    /**
     * Returns null with a warning for an unregistered pool; getConnPoolInfo relies on this to skip
     * such names.
     */
    public static WCPConnPoolConfig getConnPoolConfig( String poolName )
    {
        if( !connPoolMap.containsKey(poolName) )
        {
            logger.warning("WCPWARN--> Connection pool not created; PoolName=" + poolName);
            return null;
        }
        return connPoolMap.get(poolName).getConnPoolConfig();
    }

    @Deprecated
    public static void setCallBackHandlerCorePoolSize(String poolName, int corePoolSize)
    {
        connPoolMap.get(poolName).setCallBackHandlerCorePoolSize(corePoolSize);
    }

    @Deprecated
    public static void setCallBackHandlerMaxPoolSize(String poolName, int maximumPoolSize)
    {
        connPoolMap.get(poolName).setCallBackHandlerMaxPoolSize(maximumPoolSize);
    }

    @Deprecated
    public static void setResponseHandlerPoolSize(String poolName, int corePoolSize, int maximumPoolSize)
    {
        connPoolMap.get(poolName).setResponseHandlerPoolSize(corePoolSize, maximumPoolSize);
    }

    @Deprecated
    public static void setResponseHandlerCorePoolSize(String poolName, int corePoolSize)
    {
        connPoolMap.get(poolName).setResponseHandlerCorePoolSize(corePoolSize);
    }

    @Deprecated
    public static void setResponseHandlerMaxPoolSize(String poolName, int maximumPoolSize)
    {
        connPoolMap.get(poolName).setResponseHandlerMaxPoolSize(maximumPoolSize);
    }

    @Deprecated
    public static void setIDBCallBackHandlerPoolSize(String poolName, int corePoolSize, int maximumPoolSize)
    {
        connPoolMap.get(poolName).setIDBCallBackHandlerPoolSize(corePoolSize, maximumPoolSize);
    }

    /**
     * The String overloads default ip to null, which uses the pool's ip-less sendPacket, and
     * default dataType to 0 and routing keys to null. Text is encoded as UTF-8 before it reaches
     * the byte-array sendData.
     */
    public static void sendData(String poolName, String data) throws Exception
    {
        sendData(poolName, null, 0, data, null, null);
    }
    public static void sendData(String poolName, String ip, String data) throws Exception
    {
        sendData(poolName, ip, 0, data, null, null);
    }

    /**
     * A list of routing keys takes precedence over a single key in the main sendData; only the
     * list is set here.
     */
    public static void sendData(String poolName, String ip, String data, ArrayList<String> rkeys) throws Exception
    {
        sendData(poolName, ip, 0, data, null, rkeys);
    }

    public static void sendData(String poolName, String ip, String data, String rkey) throws Exception
    {
        sendData(poolName, ip, 0, data, rkey, null);
    }

    public static void sendData(String poolName, int dataType, String data) throws Exception
    {
        sendData(poolName, null, dataType, data, null, null);
    }

    /**
     * No routing keys and no forwarding info, so the main sendData builds a plain type 1 packet.
     */
    public static void sendData(String poolName,String ip, int dataType, String data) throws Exception
    {
        sendData(poolName, ip, dataType, data.getBytes("UTF-8"), null, null, null, null);
    }

    public static void sendData(String poolName, String ip, int dataType, String data, String rkey, ArrayList<String> rkeys) throws Exception
    {
        sendData(poolName, ip, dataType, data.getBytes("UTF-8"), null, null, rkey, rkeys);
    }

    /**
     * The frwdData overloads turn text into UTF-8 bytes and end in the main sendData with
     * forwarding info set. That switches the packet to type 6 and extends the route header.
     */
    public static void frwdData(String poolName, String data, Hashtable frwdinfo) throws Exception
    {
        frwdData(poolName, 0, data, frwdinfo);
    }

    public static void frwdData(String poolName,String ip, String data, Hashtable frwdinfo) throws Exception
    {
        frwdData(poolName, ip, 0, data, frwdinfo);
    }

    public static void frwdData(String poolName, int dataType, String data, Hashtable frwdinfo) throws Exception
    {
        frwdData(poolName, null, dataType, data, frwdinfo);
    }

    public static void frwdData(String poolName,String ip, int dataType, String data, Hashtable frwdinfo) throws Exception
    {
        frwdData(poolName, ip, dataType, data.getBytes("UTF-8"), frwdinfo,null);
    }

    public static void frwdData(String poolName, int dataType, byte[] data, Hashtable frwdinfo, Hashtable header) throws Exception
    {
        frwdData(poolName, null, dataType, data, frwdinfo,header);
    }

    /**
     * Forwarding info is null here, so the main sendData builds a type 1 packet and only the
     * header map is carried over.
     */
    public static void frwdData(String poolName, String ip, int dataType, byte[] data, Hashtable header) throws Exception
    {
        sendData(poolName, ip, dataType, data, null, header, null, null);
    }
    public static void frwdData(String poolName, String ip, int dataType, byte[] data, Hashtable frwdinfo, Hashtable header) throws Exception
    {
        sendData(poolName, ip, dataType, data, frwdinfo, header, null, null);
    }

    /**
     * Main data sender: validates, adds headers, packetizes and hands the packet to the pool,
     * using the ip-specific send when ip is given. Throws for uninitialized WCP, null data,
     * oversized data, an unknown pool or any send exception. A send that returns false raises no
     * exception and is reported to WCPSessionManager as "WCP Limitations".
     */
    public static void sendData(String poolName, String ip, int dataType, byte[] data, Hashtable<String,String> frwdinfo, Hashtable<String,String> header,
        String rkey, ArrayList<String> rkeys) throws Exception
    {
        if( !isInitialized )
        {
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.SEND_DATA_WCP_NOT_INITIALIZED.getErrorCode(), 1);
            throw new Exception("WCP not Initialized");
        }
        if (data == null)
        {
            throw new Exception("Data is null");
        }
        // The limit is read from WCPConfManager on each call, so setWcpMaxAcceptableDataSize takes
        // effect on the next send. Example: with a limit of 1000, 1000 bytes pass, while 1001
        // bytes are recorded as an "exceeds" sample and rejected.
        if( data.length > WCPConfManager.getWcpMaxAcceptableDataSize() )
        {
            if( connPoolMap != null )
            {
                WCPStats.addWCPDataSizeStats(DC.getServertype(), connPoolMap.get(poolName).getRemoteServerType(), poolName, ip, "exceeds", data.length);
            }
            throw new Exception("Data Size greater the maximum acceptable limit");
        }
        // 1 marks plain data; it becomes 6 below when forwarding info is present.
        int packetType = 1;
	// A null header map is replaced by a new one. A caller's non-null map is written into
	// directly, so afterwards it holds the routing, route and forwarding entries added here.
	if (header == null)
	{
	    header = new Hashtable<>();
	}

        // rkeys wins when both are given; rkey is used only when the list is null or empty.
        // Example: rkeys ["a","b"] with rkey "c" stores only "rkeys".
        if (!CommonUtil.isEmpty(rkeys)) {
            header.put("rkeys",HttpDataWraper.getString(rkeys));
        } else if (!CommonUtil.isEmpty(rkey)) {
            header.put("rkey",rkey);
        }

        // Forwarding appends this server's IP to the route header with a "|" separator. A route of
        // A forwarded by B becomes "A|B", and with no route yet the header is just B.
        if (frwdinfo != null)
        {
            packetType = 6;
            String route = header.get("route");
            if (route == null)
            {
                header.put("route", ""+ WCPConfManager.getServerIp());
            }
            else
            {
                header.put("route", route + "|" + WCPConfManager.getServerIp());
            }
            header.put("frwdinfo", HttpDataWraper.getString(frwdinfo));
        }

        boolean sendPacketStatus = false;
        WCPServerConnPool connPool = null;
        try
        {
            // The exception thrown for an unknown pool is handled by the catch below, which logs,
            // reports and rethrows it.
            connPool = connPoolMap.get(poolName);
            if (connPool == null)
            {
                WCPSessionManager.returnErrorMsg(poolName, dataType, new String(data,"UTF-8"), "WCPConnPool Not Initilized!!");
                throw new Exception("WCPConnPool Not Initialized");
            }

            WCPPacket packet = WCPPacketizer.getPacketFromData(-1, packetType, 0, header, dataType, data);
            if( ip != null )
            {
                sendPacketStatus = connPool.sendPacket(packet,ip);
            }
            else
            {
                sendPacketStatus = connPool.sendPacket(packet);
            }
        }
        catch (Exception ex)
        {
            // Every failure in the lookup or send is logged and reported through
            // WCPSessionManager.returnErrorMsg with the data decoded as UTF-8. It is then counted
            // as SEND_DATA_FAILED and rethrown to the caller.
            logger.log(Level.INFO,"[Exception - WCPDispatcher][sendData] poolName={0} ip={1} errorMsg={2}", new Object[]{poolName, ip, ex.getMessage()});
            WCPUtil.printDebugLogs("[Exception - WCPDispatcher][sendData][" + poolName + "][" + ip + "][" + ex.getMessage() + "]", ex);
            WCPSessionManager.returnErrorMsg(poolName,dataType,new String(data,"UTF-8"),ex.getMessage());
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),ComponentConstants.WCP_ENUM.SEND_DATA_FAILED.getErrorCode(),1);
            WCPStats.addErrorStats("SEND_DATA_FAILED", "[poolName : "+poolName+"][remoteIP : "+ip+"][method : sendData]");
            throw ex;
        }
        // A false result means the pool did not take the packet. It is reported with the pool's
        // context as "WCP Limitations", and the method returns normally.
        if(!sendPacketStatus)
        {
            String context = (connPool == null) ? "default":connPool.getContext();
            WCPSessionManager.returnErrorMsg(context, poolName, dataType,new String(data,"UTF-8"),"WCP Limitations");
        }
    }

    /**
     * Sends a ready-built packet through the pool's ip-less send.
     */
    public static void sendPacket(String poolName, WCPPacket packet) throws Exception
    {
        sendPacket(poolName, packet, null);
    }
    
    /**
     * Like the main sendData but for an already built packet, with no size check and no header
     * changes. Error reports carry the packet's type in place of a data type and its payload
     * decoded as UTF-8.
     */
    public static void sendPacket(String poolName, WCPPacket packet, String ip) throws Exception
    {
        if( !isInitialized )
        {
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.SEND_DATA_WCP_NOT_INITIALIZED.getErrorCode(), 1);
            throw new Exception("WCP not Initialized. poolName=" + poolName);
        }
        if( packet == null )
        {
            throw new Exception("Packet is null");
        }

        boolean sendPacketStatus = false;
        WCPServerConnPool connPool = null;
        try
        {
            connPool = connPoolMap.get(poolName);
            if( connPool == null )
            {
                WCPSessionManager.returnErrorMsg(poolName, packet.getPacketType(), new String(packet.getPayLoadData(), "UTF-8"), "WCPConnPool Not Initilized!! [sendPacket]");
                throw new Exception("WCPConnPool Not Initialized");
            }

            if( ip != null )
            {
                sendPacketStatus = connPool.sendPacket(packet, ip);
            }
            else
            {
                sendPacketStatus = connPool.sendPacket(packet);
            }
        }
        catch( Exception ex )
        {
            logger.log(Level.SEVERE, "[Exception - WCPDispatcher][sendData] poolname="+poolName, ex);
            WCPSessionManager.returnErrorMsg(poolName, packet.getPacketType(), new String(packet.getPayLoadData(), "UTF-8"), ex.getMessage());
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.SEND_DATA_FAILED.getErrorCode(), 1);
            WCPStats.addErrorStats("SEND_DATA_FAILED", "[poolName : "+poolName+"][remoteIP : "+ip+"][method : sendPacket][param : wcpPacketObject]");
            throw ex;
        }
        if( !sendPacketStatus )
        {
            String context = (connPool == null) ? "default" : connPool.getContext();
            WCPSessionManager.returnErrorMsg(context, poolName, packet.getPacketType(), new String(packet.getPayLoadData(), "UTF-8"), "WCP Limitations");
        }
    }
    
    /**
     * Raw-byte variant. The bytes go to the pool's three-argument sendPacket with false. Failures
     * are logged, counted and rethrown without a call to WCPSessionManager.returnErrorMsg.
     */
    public static void sendPacket(String poolName, byte[] packet, String ip) throws Exception
    {
        if( !isInitialized )
        {
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.SEND_DATA_WCP_NOT_INITIALIZED.getErrorCode(), 1);
            throw new Exception("WCP not Initialized");
        }
        if( packet == null )
        {
            throw new Exception("Packet is null");
        }
        
        boolean sendPacketStatus = false;
        WCPServerConnPool connPool = null;
        try
        {
            connPool = connPoolMap.get(poolName);
            if( connPool == null )
            {
                throw new Exception("WCPConnPool Not Initialized");
            }
            
	    if(ip != null)
            {
                sendPacketStatus = connPool.sendPacket(packet, ip,false);
            }
        }
        catch( Exception ex )
        {
            logger.log(Level.SEVERE, "[Exception - WCPDispatcher][sendData] poolname="+poolName, ex);
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.SEND_DATA_FAILED.getErrorCode(), 1);
            WCPStats.addErrorStats("SEND_DATA_FAILED", "[poolName : "+poolName+"][remoteIP : "+ip+"][method : sendPacket][param : byteArrayObject]");
            throw ex;
        }
        if( !sendPacketStatus )
        {
            String s = (connPool == null) ? "default" : connPool.getContext();
        }
    }

    /**
     * The sendDataToDr overloads default dataType to 0 and rkey and cluster to null. They resolve
     * the destination with DC.getDrDCId before delegating to sendDataToDc.
     */
    public static void sendDataToDr(String poolName, String data) throws Exception
    {
        sendDataToDr(poolName, 0, data);
    }

    public static void sendDataToDr(String poolName, int dataType, String data) throws Exception
    {
        sendDataToDr(poolName, dataType, data, null, null);
    }

    public static void sendDataToDr(String poolName, int dataType, String data, String rkey) throws Exception
    {
        sendDataToDr(poolName, dataType, data, rkey, null);
    }

    public static void sendDataToDr(String poolName, String data, String rkey) throws Exception
    {
        sendDataToDr(poolName,data,rkey,null);
    }

    public static void sendDataToDr(String poolName, String data, String rkey,String cluster) throws Exception
    {
        sendDataToDr(poolName, 0, data, rkey, cluster);
    }

    /**
     * The DR DC id is looked up again on every call, not cached here.
     */
    public static void sendDataToDr(String poolName, int dataType, String data, String rkey, String cluster) throws Exception
    {
        sendDataToDc(poolName,dataType,data, DC.getDrDCId(),rkey,cluster);
    }

    /**
     * Text is encoded as UTF-8 here, before the byte-array sendDataToDc applies its size check.
     */
    public static void sendDataToDc(String poolName, int dataType, String data, String dcName, String rkey, String cluster) throws Exception
    {
        sendDataToDc(poolName, dataType, data.getBytes("UTF-8"), dcName, rkey, cluster);
    }

    public static void sendDataToDc(String poolName, int dataType, byte[] data, String dcName) throws Exception
    {
        sendDataToDc(poolName, dataType, data, dcName, null, null);
    }

    /**
     * Cross-DC sender. After the same initialized, null and size checks as sendData, the data
     * becomes a DATA packet with no headers and is passed to sendPacketToIDB, which wraps it for
     * idbconnpool.
     */
    public static void sendDataToDc(String poolName, int dataType, byte[] data, String dcName, String rkey, String cluster) throws Exception
    {
        if( !isInitialized )
        {
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.SEND_DATA_WCP_NOT_INITIALIZED.getErrorCode(), 1);
            throw new Exception("WCP not Initialized");
        }
        if (data == null)
        {
            throw new Exception("Data is null");
        }
        if( data.length > WCPConfManager.getWcpMaxAcceptableDataSize() )
        {
            // Oversize samples here are tagged with the fixed remote type "idbserver", pool
            // "idbconnpool" and ip "unknown", because the data leaves through the IDB pool.
            WCPStats.addWCPDataSizeStats(DC.getServertype(), "idbserver", "idbconnpool", "unknown", "exceeds", data.length);
            throw new Exception("Data Size greater the maximum acceptable limit");
        }

        WCPPacket packet = WCPPacketizer.getPacketFromData(0, WCPPacketTypes.DATA, 0, null, dataType, data);
        sendPacketToIDB(dcName, packet, poolName,rkey,cluster);
    }

    /**
     * No routing key and no cluster override, so the destination cluster falls back to the source
     * pool's cluster.
     */
    protected static boolean sendPacketToIDB(String destinationDCId, WCPPacket packet, String poolName) throws Exception
    {
        return sendPacketToIDB(destinationDCId, packet, poolName, null, null);
    }

    /**
     * Wraps a packet for another DC. Returns false when the source pool is unknown, throws for an
     * on-demand source pool, and otherwise returns the result of idbconnpool's sendPacket. The
     * caller's packet is modified: it gains source IP and event id headers before being embedded.
     */
    protected static boolean sendPacketToIDB(
        String destinationDCId,
        WCPPacket packet,
        String poolName,
        String rkey,
        String cluster) throws Exception
    {
        WCPServerConnPool sourcePool = connPoolMap.get(poolName);
        if( sourcePool == null )
        {
            logger.log(Level.WARNING, "HB_ERR--> poolName={0} Not found.", poolName);
            return false;
        }
        if( sourcePool.isOnDemand() )
        {
            logger.log(Level.WARNING, "HB_ERR--> Given connpool is OnDemand. poolName={0}. Can\'t send to another DC", poolName);
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.SEND_DATA_TO_DC_FAILED_ONDEMAND.getErrorCode(), 1);
            throw new Exception("Does not support onDemand across DC's poolName=" + poolName);
        }

        // idbconnpool is created on the first cross-DC send. The lookup is repeated inside a block
        // synchronized on the interned "idbconnpool" literal, so concurrent first senders create
        // it once; later calls take the unsynchronized path. If creation throws, the exception
        // leaves this method before the try below.
        WCPServerConnPool idbConnPool = connPoolMap.get("idbconnpool");
        if( idbConnPool == null )
        {
            synchronized( "idbconnpool" )
            {
                idbConnPool = connPoolMap.get("idbconnpool");
                if( idbConnPool == null )
                {
                    //Throws Exception if failed
                    createWCPConnPool("idbconnpool", DC.getServertype(), "idbserver", "idbserver-main", "intra_dc", false, 1, File.separator + "idb");
                    idbConnPool = connPoolMap.get("idbconnpool");
                    // Right after creation the pool is set to 7 connections per IP and
                    // load-balancing technique "rr", replacing the WCPConfManager defaults used by
                    // createWCPConnPool.
                    idbConnPool.setMaxConnPerIp(7);
                    idbConnPool.setLBTechnique("rr");
                }
            }
        }
        try
        {
            // One event id goes into both the inner packet header and the outer IDB header,
            // linking the two.
            String idbEventId = WCPSessionIDGenerator.getIDBEventId();
            String idbPoolName;
            // putIfAbsent keeps the first name computed for a destination. Example: source DC
            // "dc1", destination "dc2" and server type "st" give "dc1@dc2@st".
            synchronized( idbPoolMap )
            {
                idbPoolMap.putIfAbsent(destinationDCId, DC.getDCId() + "@" + destinationDCId + "@" + DC.getServertype());
                idbPoolName = idbPoolMap.get(destinationDCId);
            }
            packet.addHeader("x-req-source-ip", WCPConfManager.getServerIp());
            packet.addHeader("x-idb-event-id", idbEventId);

            // The outer headers carry the source DC, pool and cluster, the destination DC, the
            // source pool's context as the destination context, the IDB pool name, the event id
            // and the event type.
            Hashtable<String,String> idbHeader = new Hashtable<>();
            idbHeader.put("x-req-source-dc", DC.getDCId());
            idbHeader.put("x-req-source-pn", sourcePool.getPoolName());
            idbHeader.put("x-req-source-cluster", DC.getCluster());
            idbHeader.put("x-req-dest-context", sourcePool.getContext());
            idbHeader.put("x-req-dest-dc", destinationDCId);
            idbHeader.put("idbconnpool", idbPoolName);
            idbHeader.put("x-idb-event-id", idbEventId);
            idbHeader.put("x-idb-event-type", WCPConstants.PacketType.getPacketTypeString(packet.getPacketType()));
            idbHeader.put("x-idb-data-type", "idb-data");

            if (rkey != null) {
                idbHeader.put("rkey",rkey);
            }

            // The given cluster is used unless WCPUtil.isNull rejects it, in which case the source
            // pool's cluster is used.
            if (WCPUtil.isNull(cluster)) {
                idbHeader.put("x-req-dest-cluster", sourcePool.getClusterName());
            } else {
                idbHeader.put("x-req-dest-cluster", cluster);
            }

	        // The complete inner packet, headers included, becomes the payload of an IDB.DATA
	        // packet with dataType 0.
	        WCPPacket idbpacket = WCPPacketizer.getPacketFromData(0, WCPPacketTypes.IDB.DATA, 0, idbHeader, 0, packet.getCompletePacketData());
            return idbConnPool.sendPacket(idbpacket);
        }
        catch( Exception e )
        {
            // Failures inside this try are logged, counted and rethrown; the pool lookups and
            // creation above it are outside the try.
            logger.log(Level.SEVERE, "[Exception - WCPDispatcher][sendDataToDr]", e);
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.SEND_DATA_FAILED.getErrorCode(), 1);
            WCPStats.addErrorStats("SEND_DATA_FAILED", "[poolName : "+poolName+"][method : sendPacketToIDB]");
            throw e;
        }

    }

    public static void sendCBNotifyDataToAPI(String apiName,String prd, int dataType, String data) throws Exception
    {
        WCPSessionManager.sendCBNotifyDataToAPI(apiName,prd, dataType, data);
    }
    
    public static void sendCBNotifyData(String destination, int dataType, String data) throws Exception
    {
        WCPSessionManager.sendCBNotifyData(destination, dataType, data);
    }

    /**
     * Meta packets go to WCPSessionManager.sendMetaPacketToAll with the given type and URI;
     * notifySeedsChange uses type 1.
     */
    public static void sendMetaData(int metaType, String data, String uri) throws Exception
    {
        WCPSessionManager.sendMetaPacketToAll(metaType, data, uri);
    }

    /**
     * In the sendRequest family, a null ip leaves target choice to the pool, and isFrwdRequest
     * defaults to false. A null dcName, rkey and cluster mean no DC, routing-key or cluster
     * override is passed to the pool.
     */
    public static WCPFuture sendRequest(String poolName, WCPRequest req,WCPResponseCBListener listener) throws Exception
    {
        return sendRequest(poolName, null, req, listener);
    }

    public static WCPFuture sendRequest(String poolName, String ip, WCPRequest req,WCPResponseCBListener listener) throws Exception
    {
        return sendRequest(poolName, ip, req, listener, false);
    }

    public static WCPFuture sendRequestToDR(String poolName, WCPRequest req, WCPResponseCBListener listener) throws Exception
    {
        return sendRequestToDR(poolName, req, listener, null);
    }


    /**
     * The DC name is passed to the pool's sendRequest, and ip stays null so the pool picks the
     * target.
     */
    public static WCPFuture sendRequestToDc(String poolName,String dcName, WCPRequest req, WCPResponseCBListener listener) throws Exception
    {
        return sendRequest(poolName, null, req, listener,false,dcName,null,null);
    }

    public static WCPFuture sendRequestToDR(String poolName,WCPRequest req, WCPResponseCBListener listener,String rkey) throws Exception
    {
        return sendRequestToDR(poolName,req,listener,rkey,null);
    }

    /**
     * Targets DC.getDrDCId(), read on each call, with optional routing key and cluster.
     */
    public static WCPFuture sendRequestToDR(String poolName, WCPRequest req, WCPResponseCBListener listener, String rkey, String cluster) throws Exception
    {
        return sendRequest(poolName, null, req, listener, false, DC.getDrDCId(),rkey,cluster);
    }

    protected static WCPFuture sendRequest(String poolName, String ip, WCPRequest req, WCPResponseCBListener listener, boolean isFrwdRequest) throws Exception
    {
        return sendRequest(poolName, ip, req, listener, isFrwdRequest, null,null,null);
    }

    /**
     * Core request path. It throws without recording stats when WCP is not initialized or req is
     * null. An unknown pool is counted, reported through returnErrorMsg and thrown. Otherwise it
     * returns the future from the pool's sendRequest, using the ip-specific form when ip is given.
     */
    protected static WCPFuture sendRequest(String poolName, String ip, WCPRequest req,WCPResponseCBListener listener, boolean isFrwdRequest, String dcName,String rkey, String cluster) throws Exception
    {
        if( !isInitialized )
        {
            throw new Exception("WCP not Initialized");
        }
        if (req == null)
        {
            throw new Exception("Invalid WCPRequest");
        }
        if (connPoolMap.get(poolName) == null)
        {
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.CONNECTION_POOL_NOT_INITIALIZED.getErrorCode(), 1);
            WCPStats.addErrorStats("CONNECTION_POOL_NOT_INITIALIZED", "[poolName : "+poolName+"]");
            WCPSessionManager.returnErrorMsg(poolName, -1, "WCPRequest Error", "WCPConnPool Not Initialized!!");
            throw new Exception("WCPConnPool Not Initialized");
        }
        WCPFuture future = null;
        try
        {
            WCPServerConnPool connPool = connPoolMap.get(poolName);
            if (connPool == null)
            {
                throw new Exception("WCPConnPool Not Initialized");
            }
            if( ip != null )
            {
                future = connPool.sendRequest(req, listener,ip,isFrwdRequest,dcName,rkey,cluster);
            }
            else
            {
                future = connPool.sendRequest(req, listener,isFrwdRequest,dcName,rkey,cluster);
            }
        }
        catch (Exception ex)
        {
            // Failures are logged, reported with data type -1 and the fixed text "WCPRequest
            // Error", counted as SEND_REQUEST_FAILED and rethrown.
            logger.log(Level.INFO,"[Exception - WCPDispatcher][sendRequest] poolName={0} ip={1} errorMsg={2}", new Object[]{poolName, ip, ex.getMessage()});
            WCPUtil.printDebugLogs("[Exception - WCPDispatcher][sendRequest][" + poolName + "][" + ip + "][" + ex.getMessage() + "]", ex);
            WCPSessionManager.returnErrorMsg(poolName,-1,"WCPRequest Error",ex.getMessage());
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),ComponentConstants.WCP_ENUM.SEND_REQUEST_FAILED.getErrorCode(),1);
            WCPStats.addErrorStats("SEND_REQUEST_FAILED", "[poolName : "+poolName+"][IP : "+ ip+"]");
            throw ex;
        }
        return future;
    }
    
    /**
     * Callback requests go through WCPSessionManager, not connPoolMap; this form passes a null ip
     * and a null pool name.
     */
    public static WCPFuture sendCBRequest(String prd, WCPRequest wcpRequest, WCPResponseCBListener listener) throws Exception
    {
        return sendCBRequest(prd, null, null, wcpRequest, listener);
    }
    
    public static WCPFuture sendCBRequest(String prd, String ip, String poolName, WCPRequest wcpRequest, WCPResponseCBListener listener) throws Exception
    {
        return WCPSessionManager.sendCBRequest(prd, ip, poolName, wcpRequest, listener);
    }

    /**
     * Forwards a request and discards the future. The response reaches res through a
     * ForwardCBListener, with isFrwdRequest true.
     */
    public static void forwardRequest(String poolName, String ip, WCPRequest req,WCPResponse res) throws Exception
    {
        sendRequest(poolName, ip, req, new ForwardCBListener(res),true);
    }
    
    /**
     * Packet forward with the same initialized and pool checks as sendRequest. The pool's
     * forwardRequest receives the packet, the target ip and a ForwardCBListener wrapping res, and
     * this method returns its future. Failures are logged under the sendRequest label and
     * rethrown.
     */
    public static WCPFuture forwardRequest(String poolName, String ip, WCPPacket packet,WCPResponse res) throws Exception
    {
        if( !isInitialized )
        {
            throw new Exception("WCP not Initialized");
        }
        
        if (connPoolMap.get(poolName) == null)
        {
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.CONNECTION_POOL_NOT_INITIALIZED.getErrorCode(), 1);
            WCPStats.addErrorStats("CONNECTION_POOL_NOT_INITIALIZED", "[poolName : "+poolName+"]");
            WCPSessionManager.returnErrorMsg(poolName, -1, "WCPRequest Error", "WCPConnPool Not Initialized!!");
            throw new Exception("WCPConnPool Not Initialized");
        }
        WCPFuture future = null;
        try
        {
            WCPServerConnPool connPool = connPoolMap.get(poolName);
            if (connPool == null)
            {
                throw new Exception("WCPConnPool Not Initialized");
            }
            future = connPool.forwardRequest(packet, ip, new ForwardCBListener(res));
        }

        catch (Exception ex)
        {
            logger.log(Level.INFO,"[Exception - WCPDispatcher][sendRequest] poolName={0} ip={1} errorMsg={2}", new Object[]{poolName, ip, ex.getMessage()});
            WCPUtil.printDebugLogs("[Exception - WCPDispatcher][sendRequest][" + poolName + "][" + ip + "][" + ex.getMessage() + "]", ex);
            WCPSessionManager.returnErrorMsg(poolName,-1,"WCPRequest Error",ex.getMessage());
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),ComponentConstants.WCP_ENUM.SEND_REQUEST_FAILED.getErrorCode(),1);
            WCPStats.addErrorStats("SEND_REQUEST_FAILED", "[poolName : "+poolName+"][IP : "+ip+"]");
            throw ex;
        }
        return future;

    }
    
    /**
     * Forward with the caller's own listener; the future from sendRequest is discarded.
     */
    public static void forwardRequest(String poolName, String ip, WCPRequest req,WCPResponseCBListener listener) throws Exception
    {
        sendRequest(poolName, ip, req, listener,true);
    }

    /**
     * A null IP set is passed to the pool's sendBroadCastRequest unchanged.
     */
    public static WCPBroadcastFuture sendBroadCastRequest(String poolName, WCPRequest req, WCPBrdCstCBListnr listener) throws Exception
    {
	    return sendBroadCastRequest(poolName,null,req,listener);
    }

    /**
     * Broadcast to DCs. Throws for uninitialized WCP, a null req, a null DC set or an unknown
     * pool; an empty set is passed through to the pool. Failures are counted as
     * SEND_BROADCAST_REQUEST_FAILED and rethrown.
     */
    public static WCPBroadcastFuture sendBroadCastRequestToDCs(String poolName,Set<String> dcNameList,WCPRequest req, WCPBrdCstCBListnr listener) throws Exception
    {
        if(!isInitialized)
        {
            throw new Exception("WCP not Initialized");
        }
        if(req == null)
        {
            throw new Exception("Invalid WCPRequest");
        }
        if(dcNameList == null)
        {
            throw new Exception("Empty DC List");
        }
        if(connPoolMap.get(poolName) == null)
        {
            WCPSessionManager.returnErrorMsg(poolName,-1,"WCPRequest Error","WCPConnPool Not Initialized!!");
            throw new Exception("WCPConnPool Not Initialized");
        }
        WCPBroadcastFuture bcFuture = null;
        try {
            WCPServerConnPool connPool = connPoolMap.get(poolName);
            if(connPool == null)
            {
                throw new Exception("WCPConnPool Not Initialized");
            }

            bcFuture = connPool.sendBroadCastRequestToDcs(req,listener,dcNameList);
        }
        catch(Exception ex)
        {
            logger.log(Level.INFO,"[Exception - WCPDispatcher][sendBroadCastRequestToDCs] poolName={0} dcNameList={1} errorMsg={2}", new Object[]{poolName, dcNameList, ex.getMessage()});
            WCPUtil.printDebugLogs("[Exception - WCPDispatcher][sendBroadCastRequestToDCs][" + poolName + "][" + dcNameList + "][" + ex.getMessage() + "]", ex);
            WCPSessionManager.returnErrorMsg(poolName,-1,"WCPBroadCastRequest Error",ex.getMessage());
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),ComponentConstants.WCP_ENUM.SEND_BROADCAST_REQUEST_FAILED.getErrorCode(),1);
            WCPStats.addErrorStats("SEND_BROADCAST_REQUEST_FAILED","[poolName : "+poolName+"][ipList : "+ dcNameList+"]");
            throw ex;
        }
        return bcFuture;
    }

    /**
     * Broadcast within one pool. ipList is handed to the pool as given, null included, and the
     * pool's future is returned. Failures are reported, counted and rethrown like other requests.
     */
    public static WCPBroadcastFuture sendBroadCastRequest(String poolName, Set<String> ipList, WCPRequest req, WCPBrdCstCBListnr listener) throws Exception
    {
        if( !isInitialized )
        {
            throw new Exception("WCP not Initialized");
        }
        if (req == null)
        {
            throw new Exception("Invalid WCPRequest");
        }
        if (connPoolMap.get(poolName) == null)
        {
            WCPSessionManager.returnErrorMsg(poolName, -1, "WCPRequest Error", "WCPConnPool Not Initialized!!");
            throw new Exception("WCPConnPool Not Initialized");
        }
        WCPBroadcastFuture bcFuture = null;
        try
        {
            WCPServerConnPool connPool = connPoolMap.get(poolName);
            if (connPool == null)
            {
                throw new Exception("WCPConnPool Not Initialized");
            }
            if (ipList != null)
            {
                bcFuture = connPool.sendBroadCastRequest(req,listener,ipList);
            }
            else
            {
                bcFuture = connPool.sendBroadCastRequest(req,listener,null);
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.INFO,"[Exception - WCPDispatcher][sendBroadCastRequest] poolName={0} ipList={1} errorMsg={2}", new Object[]{poolName, ipList, ex.getMessage()});
            WCPUtil.printDebugLogs("[Exception - WCPDispatcher][sendBroadCastRequest][" + poolName + "][" + ipList + "][" + ex.getMessage() + "]", ex);
            WCPSessionManager.returnErrorMsg(poolName,-1,"WCPBroadCastRequest Error",ex.getMessage());
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),ComponentConstants.WCP_ENUM.SEND_BROADCAST_REQUEST_FAILED.getErrorCode(),1);
            WCPStats.addErrorStats("SEND_BROADCAST_REQUEST_FAILED","[poolName : "+poolName+"][ipList : "+ ipList+"]");
            throw ex;
        }
        return bcFuture;
    }

    /**
     * Only logs the event's source and IP; no other action is taken.
     */
    public static void processMetaPackets(WCPCBEvent cbe)
    {
        logger.log(Level.INFO, "[WCPDispatcher - processMetaPackets] source={0} ip={1}", new Object[]{cbe.getSource(),cbe.getIP()});
    }

    /**
     * Fetches a cluster's IP map from DC and returns it with keys and values swapped. A null
     * cluster yields an empty map, never null. A null return means the lookup failed or found
     * nothing.
     */
    private static Hashtable<String,String> getSeedsMap( String clusterName, boolean isSelfConnEnabled )
    {
        if (clusterName == null)
        {
            return new Hashtable<>();
        }
        try
        {
            Hashtable<String, String> ipPositionSeedsMap = new Hashtable<>();
            Hashtable<String, String> positionIpMap = null;
            int tryCount = 0;
            // Up to 3 attempts, retried only when DC throws. Two exceptions followed by a map use
            // that map on the third attempt; three exceptions leave positionIpMap null. A null or
            // empty result without an exception ends the loop at once, with no retry.
            while (tryCount < 3)
            {
                try
                {
                    // DC returns a map keyed by cluster name; the entry for this cluster is the
                    // inner map.
                    positionIpMap = (Hashtable<String, String>) (DC.getIpsOfAClusterWithPosition(clusterName, false, isSelfConnEnabled)).get(clusterName);
                }
                catch (Exception e)
                {
                    logger.log(Level.WARNING, "Exception while getting seeds. clusterName=" + clusterName + " retryCount=" + tryCount, e);
                    tryCount++;
                    continue;
                }
                break;
            }

            // Missing and empty results are both counted as SEEDS_EMPTY and turned into null,
            // which every caller treats as failure.
            if ( positionIpMap == null || positionIpMap.isEmpty() )
            {
                logger.log(Level.INFO, "HB_ERR--> SeedsMap Empty for cluster={0}", clusterName);
                StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.SEEDS_EMPTY.getErrorCode(), 1);
                WCPStats.addErrorStats("SEEDS_EMPTY", "[clusterName : "+clusterName+"]");
                return null;
            }

            // An entry K→V becomes V→K. If two keys share a value, only the key iterated last
            // survives, so the result can be smaller than the input.
            for( String ip : positionIpMap.keySet() )
            {
                ipPositionSeedsMap.put(positionIpMap.get(ip), ip);
            }

            return ipPositionSeedsMap;
        }
        catch (Exception ex)
        {
            // Any other exception, such as a failed cast of DC's result, is counted as
            // GETTING_SEEDS_MAP and yields null.
            logger.log(Level.SEVERE, "[Exception][WCPDispatcher - getSeedsMap] cluster="+clusterName, ex);
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.GETTING_SEEDS_MAP.getErrorCode(), 1);
            WCPStats.addErrorStats("EXCEPTION_IN_SEEDS_MAP", "[clusterName : "+clusterName+"]");
        }
        return null;
    }

    /**
     * Returns false for a null or unregistered name. Otherwise it marks the pool on-demand, which
     * makes sendPacketToIDB refuse it as a source and refreshSeedsOfPool skip it.
     */
    public static boolean enableOnDemandConnection( String poolName )
    {
        if( poolName == null || connPoolMap.get(poolName) == null )
        {
            return false;
        }
        connPoolMap.get(poolName).setOnDemand(true);
        return true;
    }

    /**
     * These deprecated setters return true when the pool exists and false otherwise; they do not
     * report the pool's own outcome.
     */
    @Deprecated
    public static boolean setIpQueueSize(String poolName, int queueSize)
    {
        if( connPoolMap.get(poolName) != null )
        {
            connPoolMap.get(poolName).setIpQueueSize(queueSize);
            return true;
        }
        return false;
    }

    @Deprecated
    public static boolean setMaxConnPerIp(String poolName, int maxConnPerIp)
    {
        if( connPoolMap.get(poolName) != null )
        {
            connPoolMap.get(poolName).setMaxConnPerIp(maxConnPerIp);
            return true;
        }
        return false;
    }

    /**
     * Sets the minimum without forcing creation of the minimum connections (false).
     */
    @Deprecated
    public static boolean setMinConnPerIp(String poolName, int minConnPerIp)
    {
	return setMinConnPerIp(poolName,minConnPerIp,false);
    }

    @Deprecated
    public static boolean setMinConnPerIp(String poolName, int minConnPerIp,boolean forceCreateMinConnections)
    {
        if( connPoolMap.get(poolName) != null )
        {
            connPoolMap.get(poolName).setMinConnPerIp(minConnPerIp,forceCreateMinConnections);
            return true;
        }
        return false;
    }

    @Deprecated
    public static boolean setMaxDataPerConn(String poolName, int maxDataPerConn)
    {
        if(connPoolMap.get(poolName) != null)
        {
            connPoolMap.get(poolName).setMaxDataPerConn(maxDataPerConn);
            return true;
        }
        return false;
    }

    @Deprecated
    public static boolean setLBTechnique(String poolName, String lb_tech)
    {
        if( connPoolMap.get(poolName) != null )
        {
            connPoolMap.get(poolName).setLBTechnique(lb_tech);
            return true;
        }
        return false;
    }

    @Deprecated
    public static boolean setMaxDataAddRetryCount(String poolName, int maxDataAddRetryCount)
    {
        if( connPoolMap.get(poolName) != null )
        {
            connPoolMap.get(poolName).setMaxDataAddRetryCount(maxDataAddRetryCount);
            return true;
        }
        return false;
    }

    /**
     * Both settings live in WCPConfManager and apply to every pool; sendData and sendDataToDc
     * check the size limit.
     */
    public static void setDebugLogStatus(boolean status)
    {
        WCPConfManager.setDebugLogStatus(status);
    }

    public static void setWcpMaxAcceptableDataSize(long size)
    {
        WCPConfManager.setWcpMaxAcceptableDataSize(size);
    }

    /**
     * Snapshot keyed by pool name, with one entry per registered pool at the time of the call.
     */
    public static Hashtable<String, Hashtable<String, Hashtable<String, String>>> getWCPQStats()
    {
        Hashtable<String, Hashtable<String, Hashtable<String, String>>> connPoolStats = new Hashtable<>();
        for (Iterator<String> itr = connPoolMap.keySet().iterator(); itr.hasNext();)
        {
            String poolName = itr.next();
            connPoolStats.put(poolName, connPoolMap.get(poolName).getWCPQStats());
        }
        return connPoolStats;
    }

    /**
     * Returns null for an unregistered pool; the ip form narrows the stats to one remote IP.
     */
    public static Hashtable<String, Hashtable<String, String>> getWCPQStats(String poolName)
    {
        if (connPoolMap.get(poolName) != null)
        {
            return connPoolMap.get(poolName).getWCPQStats();
        }
        return null;
    }

    public static Hashtable<String, String> getWCPQStats(String poolName, String ip)
    {
        if (connPoolMap.get(poolName) != null)
        {
            return connPoolMap.get(poolName).getWCPQStats(ip);
        }
        return null;
    }

    /**
     * Request ids are split on "@": part 0 names the pool, part 1 is the id inside the pool and
     * part 2 is the expiry in epoch milliseconds. Example: "p@r1@5000" is expired at time 5001 but
     * not at 5000. A malformed id, with fewer than three parts or a non-numeric expiry, is logged
     * and treated as expired.
     */
    public static boolean isWCPReqExpired(String id)
    {
        try
        {
            String[] splt = id.split("@");
            long expTime = Long.parseLong(splt[2]);
            if (System.currentTimeMillis() > expTime)
            {
                return true;
            }
            return false;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "WCPERR--> [Exception - isWCPReqExpired]["+id+"]", e);
            return true;
        }
    }
    
    /**
     * For each id held by WCPReqTimeOutListener.TRACKER: an expired id is invalidated in its pool,
     * if still registered, and removed from the tracker; a live id is touched with its expiry. An
     * exception such as a malformed id or a non-String element ends the loop for the remaining
     * ids, and the method returns true in every case.
     */
    public static boolean invalidateWCPRequest(ArrayList<Object> list)
    {
        try
        {
            for (Iterator<Object> itr = list.iterator(); itr.hasNext();)
            {
                String id = (String) itr.next();
                String[] splt = id.split("@");
                long expTime = Long.parseLong(splt[2]);
                if (System.currentTimeMillis() > expTime)
                {
                    if (connPoolMap.get(splt[0]) != null)
                    {
                        connPoolMap.get(splt[0]).invalidateWCPRequest(splt[1]);
                    }
                    // Removal happens even when the pool is no longer registered, so the tracker
                    // still drops that id.
                    WCPReqTimeOutListener.TRACKER.remove(expTime, id);
                }
                else
                {
                    WCPReqTimeOutListener.TRACKER.touch(expTime, id);
                }
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "NSERR--> Error while invalidating WCPRequest. " + list, ex);
        }
        return true;
    }
    
    /**
     * Valid only when the id has not expired, its pool is registered and the pool's isValidRequest
     * accepts part 1. Expiry is inclusive: an id expiring at 5000 is still valid at 5000.
     * Malformed ids are logged and reported as invalid.
     */
    public static boolean isValidRequest(String id)
    {
        try
        {
            String[] splt = id.split("@");
            long expTime = Long.parseLong(splt[2]);
            if (System.currentTimeMillis() > expTime)
            {
                return false;
            }
            if (connPoolMap.get(splt[0]) != null)
            {
                return connPoolMap.get(splt[0]).isValidRequest(splt[1]);
            }
            return false;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "WCPERR--> [Exception - isValidRequest]["+id+"]", e);
            return false;
        }
    }

    /**
     * Returns the same flag as isInitialized().
     */
    public static boolean isInitialised()
    {
        return isInitialized;
    }

    /**
     * Pausing and resuming default to the "srv" URI, and the returned count comes from
     * WCPSessionManager.
     */
    public static int pauseDataStream() throws Exception
    {
        return pauseDataStream("srv");
    }

    public static int pauseDataStream(String uri) throws Exception
    {
        return WCPSessionManager.pauseDataStream(uri);
    }

    public static int resumeDataStream() throws Exception
    {
        return resumeDataStream("srv");
    }

    public static int resumeDataStream(String uri) throws Exception
    {
        return WCPSessionManager.resumeDataStream(uri);
    }

    /**
     * Resumes sessions on "srv", then reopens the queue of every registered pool, AR-enabled or
     * not. Returns the count from the resume step.
     */
    public static int abortAR() throws Exception
    {
        int resumedSessionsCount = WCPSessionManager.resumeDataStream("srv");
        reopenClientConnections();

        return resumedSessionsCount;
    }

    /**
     * Drains the client BQs of AR-enabled pools and waits for pending responses,
     * checking every retryInterval until totalDuration has elapsed.
     * @param totalDuration total time to wait, in the unit of retryInterval
     * @param retryInterval time between checks
     * @param timeUnit unit used to sleep between checks
     * @return true if no AR-enabled, non-OnDemand pool has queued data left
     */
    public static boolean drain( long totalDuration, int retryInterval, TimeUnit timeUnit )
    {
        int size = 0;
        long retryCount = 0;
        int pendingResponseSize = 0;
        // Keeps checking while retryCount × retryInterval is below totalDuration. Example:
        // totalDuration 10 and retryInterval 3 give checks at 0, 3, 6 and 9, each followed by a
        // sleep. A totalDuration of 0 or less skips the loop. A retryInterval of 0 with a positive
        // totalDuration loops until everything is empty.
        while( ((retryCount*retryInterval)<totalDuration) )
        {
            size=0;
            pendingResponseSize = 0;
            // Pending responses are summed over all pools, but queue sizes only over AR-enabled
            // pools.
            for( Map.Entry<String, WCPServerConnPool> entry : connPoolMap.entrySet() )
            {
                WCPServerConnPool connPool = entry.getValue();
                pendingResponseSize += connPool.getPendingResponses();
                if( !connPool.isAREnabled() )
                {
                    continue;
                }
                size += connPool.getTotalQueueSize();
            }

            // Early success requires both sums to be zero in the same pass.
            if( (size == 0) && (pendingResponseSize == 0) )
            {
                logger.log(Level.INFO, "HB--> DRAIN completed and No pending responses");
                return true;
            }

            try
            {
                logger.log(Level.INFO, "HB--> DRAIN totalQsize={0} completed. pendingResponses={1} retryCount={2} in TotalDuration={3}ms", 
                        new Object[]{size, pendingResponseSize, retryCount, totalDuration});
                // The count advances before the sleep, so an interrupted sleep still uses up an
                // attempt. The interrupt is logged at FINE and the loop continues.
                retryCount++;
                timeUnit.sleep(retryInterval);
            }
            catch( InterruptedException e )
            {
                logger.log(Level.FINE, "InterruptedException", e);
            }
        }
        // From here on pending responses are only logged; they no longer affect the result.
        if( pendingResponseSize == 0 )
        {
            logger.log(Level.INFO, "HB--> Success. No Pending Responses.");
        }

        // Final verdict: only queued data in AR-enabled pools that are not on-demand makes the
        // result false. Example: a single AR-enabled on-demand pool with 5 queued packets still
        // yields true.
        size = 0;
        for( Map.Entry<String, WCPServerConnPool> entry : connPoolMap.entrySet() )
        {
            WCPServerConnPool connPool = entry.getValue();
            
            // Checking drain status only on AR-Enabled Pool.
            if( !connPool.isAREnabled() )
            {
                continue;
            }
            int currPoolSize = connPool.getTotalQueueSize();
            if( currPoolSize > 0 )
            {
                logger.log(Level.INFO, "HB--> DRAIN FAILED poolName={0} bqsize={1} isOnDemand={2}",
                        new Object[]{entry.getKey(), currPoolSize, connPool.isOnDemand()});
                if( !connPool.isOnDemand() )
                {
                    size += currPoolSize;
                }
            }

            int pendingResponses = connPool.getPendingResponses();
            if( pendingResponses > 0 )
            {
                logger.log(Level.INFO, "HB--> DRAIN pendingResponses found. poolName={0} pendingResponsesCount={1} isOnDemand={2}", 
                        new Object[] {entry.getKey(), pendingResponses, connPool.isOnDemand()});
            }
        }
        if( size == 0 ) {
            return true;
        }
        return false;
    }

    /**
     * Drains the BQs and closes the BQs of all AR-enabled pools.
     * @return count of BQs closed
     */
    public static int drainAndClose( long totalDuration, int retryInterval, TimeUnit timeUnit )
    {
        // Same as the four-argument form with proceedOnFailure false.
        return drainAndClose(totalDuration, retryInterval, false, timeUnit);
    }

    /**
     * Drains, then closes the queue of every AR-enabled pool whether or not draining succeeded.
     * Returns the number of queues closed, or -1 when proceedOnFailure is true and draining
     * failed. With proceedOnFailure false, a failed drain still returns the count.
     */
    public static int drainAndClose( long totalDuration, int retryInterval, boolean proceedOnFailure, TimeUnit timeUnit ) 
    {
        int count = 0;
        // The drain uses the same duration, interval and unit that the caller passed here.
        boolean isDrained = drain(totalDuration, retryInterval, timeUnit);
        logger.log(Level.INFO, "HB--> DRAIN isDrained = {0} proceedOnFailure={1}", new Object[]{isDrained, proceedOnFailure});
        for( Map.Entry<String, WCPServerConnPool> entry : connPoolMap.entrySet() )
        {
            WCPServerConnPool connPool = entry.getValue();
            if( connPool.isAREnabled() )
            {
                // closeQueue is called once per AR-enabled pool per call; reopenClientConnections
                // reopens these queues.
                connPool.closeQueue();
                count++;
                logger.log(Level.INFO, "HB--> close BQ. poolName = {0}", entry.getKey());
            }
        }

        if( proceedOnFailure && !isDrained )
        {
            logger.log(Level.INFO, "HB--> DRAIN Failed. ProceedOnFailure. drainedPools={0}", count);
            return -1;
        }
        return count;
    }

    /**
     * Counts every registered pool, AR-enabled or not.
     */
    public static int getConnectionPoolCount()
    {
        return connPoolMap.size();
    }

    /**
     * Counts pools with isAREnabled true, the same set whose queues drain checks and drainAndClose
     * closes.
     */
    public static int getARConnectionPoolCount()
    {
        int count = 0;
        for( Map.Entry<String, WCPServerConnPool> entry : connPoolMap.entrySet() )
        {
            WCPServerConnPool connPool = entry.getValue();
            if( !connPool.isAREnabled() )
            {
                continue;
            }
            count++;
        }
        return count;
    }

    /**
     * Opens the queue of every registered pool, not only AR-enabled ones, and always returns true.
     * abortAR calls it after resuming sessions.
     */
    public static boolean reopenClientConnections()
    {
        for( Map.Entry<String, WCPServerConnPool> entry : connPoolMap.entrySet() )
        {
            logger.log(Level.INFO, "HB--> reopen BQ. poolName = {0}", entry.getKey());
            WCPServerConnPool connPool = entry.getValue();
            connPool.openQueue();
        }
        return true;
    }
    
    private static void initInfluxStatsConf()
    {
        // Each entry maps a stat key to a definition string in the form StatsConf.loadStatsKeyDef
        // parses, and all entries are loaded in one call.
        Hashtable<String,String> statsDefs = new Hashtable<>();
        statsDefs.put("wcp_clientdata",         "[[\"qos\",\"qos_wcp\",\"\",\"wcp_clientdata\",false],[\"servertype\",\"remote_servertype\",\"poolname\",\"remoteip\",\"packet_type\",\"communication\"],[],[\"count\"]]");
        statsDefs.put("wcp_clientconn",         "[[\"qos\",\"qos_wcp\",\"\",\"wcp_clientconn\",false],[\"servertype\",\"remote_servertype\",\"poolname\",\"remoteip\",\"connstatus\",\"reason\"],[],[\"connecttime\",\"onconnect\",\"onclose\",\"connlife\"]]");
        statsDefs.put("wcp_clientdatasize_range",         "[[\"qos\",\"qos_wcp\",\"\",\"wcp_clientdatasize_range\",false,true,0,,,,,3],[\"servertype\",\"remote_servertype\",\"poolname\",\"remoteip\",\"status\"],[],[\"data_size\"]]");
        statsDefs.put("wcp_clientlivestats", "[[\"qos\",\"qos_wcp\",\"\",\"wcp_clientlivestats\",false],[\"servertype\",\"remote_servertype\",\"poolname\",\"remoteip\"],[],[\"connections\",\"optimalconn\",\"bqrate\",\"bqsize\",\"notify_handler_qsize\",\"response_handler_qsize\",\"idb_notifier_qsize\",\"cb_response_handler_qsize\",\"meta_queue_size\",\"pending_responses\"]]");
        statsDefs.put("wcp_clientrtt",          "[[\"qos\",\"qos_wcp\",\"\",\"wcp_clientrtt\",false],[\"servertype\",\"remote_servertype\",\"poolname\",\"remoteip\",\"packet_type\"],[],[\"rtt\",\"count\"]]");
        statsDefs.put("wcp_clientrtt_range",    "[[\"qos\",\"qos_wcp\",\"\",\"wcp_clientrtt_range\",false,true,10,,,,,2],[\"servertype\",\"remote_servertype\",\"poolname\",\"remoteip\",\"packet_type\"],[],[\"rtt\"]]");
        statsDefs.put("wcp_serverrtt_range",    "[[\"qos\",\"qos_wcp\",\"\",\"wcp_serverrtt_range\",false,true,1000,,,,,2],[\"servertype\",\"remote_servertype\",\"context\",\"remoteip\",\"packet_type\"],[],[\"rtt\"]]");

        statsDefs.put("wcp_serverdata",         "[[\"qos\",\"qos_wcp\",\"\",\"wcp_serverdata\",false],[\"uri\",\"servertype\",\"remote_servertype\",\"cluster_name\",\"remote_cluster_name\",\"context\",\"remoteip\",\"packet_type\",\"communication\"],[],[\"count\",\"bqtime\",\"nettime\",\"totaltime\"]]");
        statsDefs.put("wcp_server_api_data",         "[[\"qos\",\"qos_wcp\",\"\",\"wcp_server_api_data\",false],[\"servertype\",\"remote_servertype\",\"cluster_name\",\"api_name\",\"context\",\"packet_type\",\"communication\"],[\"remoteip\"],[\"count\",\"bqtime\",\"nettime\",\"totaltime\"]]");
        
        statsDefs.put("wcp_reconnect",          "[[\"qos\",\"qos_wcp\",\"\",\"wcp_reconnect\",false],[\"servertype\",\"remote_servertype\",\"poolname\",\"remoteip\"],[],[\"recconnect_count\"]]");
        statsDefs.put("wcp_force_close",        "[[\"qos\",\"qos_wcp\",\"\",\"wcp_force_close\",false],[\"servertype\",\"remote_servertype\",\"poolname\",\"remoteip\"],[],[\"close\"]]");
        statsDefs.put("wcp_listnr_process_time","[[\"qos\",\"qos_wcp\",\"\",\"wcp_listnr_time\",false],[\"listener_action\",\"servertype\",\"cluster_name\",\"remoteip\"],[],[\"process_time\",\"count\"]]");
        statsDefs.put("wcp_bqsize", "[[\"qos\",\"qos_wcp\",\"\",\"wcp_bqsize\",false],[\"servertype\",\"remote_servertype\",\"poolname\",\"remoteip\"],[],[\"bqsize\"]]");

        statsDefs.put("wcp_frwd_misuse", "[[\"qos\",\"qos_wcp\",\"\",\"wcp_frwd_misuse\",false],[\"servertype\"],[],[\"misuse_cnt\"]]");
        statsDefs.put("wcp_srv_hits", "[[\"qos\",\"qos_wcp\",\"\",\"wcp_srv_hits\",false],[\"servertype\",\"remote_servertype\",\"remoteip\",\"servlet\",\"status\"],[],[\"count\",\"processtime\"]]");
        statsDefs.put("wcp_api_hits", "[[\"qos\",\"qos_wcp\",\"\",\"wcp_api_hits\",false],[\"servertype\",\"prd\",\"servlet\",\"status\"],[\"remoteip\"],[\"count\",\"processtime\"]]");
        statsDefs.put("wcp_req_timeout", "[[\"qos\",\"qos_wcp\",\"\",\"wcp_req_timeout\",false],[\"servertype\",\"remote_servertype\",\"poolname\",\"cluster_name\",\"remote_cluster_name\",\"remoteip\",\"servlet\",\"is_forward_req\"],[],[\"count\"]]");
        statsDefs.put("wcp_clientrtt_size", "[[\"qos\",\"qos_wcp\",\"\",\"wcp_clientrtt_size\",false],[\"poolname\",\"uri\",\"servertype\",\"remote_servertype\",\"remote_clustername\",\"remoteip\",\"packet_type\"],[],[\"size\",\"in\",\"out\"]]");
        statsDefs.put("wcp_serverrtt_size", "[[\"qos\",\"qos_wcp\",\"\",\"wcp_serverrtt_size\",false],[\"context\",\"uri\",\"servertype\",\"remote_servertype\",\"remote_clustername\",\"remoteip\",\"packet_type\"],[],[\"size\",\"in\",\"out\"]]");
        statsDefs.put("wcp_cv_mismatch","[[\"qos\",\"qos_wcp\",\"\",\"wcp_cv_mismatch\",false],[\"cluster_name\"],[\"old_cv\",\"new_cv\"],[\"count\"]]");
        statsDefs.put("wcpapirebalancer",
                      "[[\"metric\",\"metric_wcp\",\"\",\"autorebalancer\",\"false\"],[\"cluster\",\"redirectip\",\"apiname\",\"prd\",\"remoteip\",\"status\"],[],[\"sidCount\"]]");
        statsDefs.put("wcp_controlpacket_err",
                      "[[\"qos\",\"qos_wcp\",\"\",\"wcp_controlpacket_err\",false],[\"poolname\"],[\"old_cv\",\"new_cv\"],[\"count\"]]");
        statsDefs.put("wcp_randomsid_res", "[[\"qos\",\"qos_wcp\",\"\",\"wcp_randomsid_res\",false],[\"uri\"],[\"reqsource\",\"sid\"],[\"count\"]]");
        statsDefs.put("wcp_filter_fail",
                      "[[\"qos\",\"qos_wcp\",\"\",\"wcp_filter_fail\",false],[\"packet_type\",\"filter_type\",\"servlet_or_context\"],[\"remoteip\"],[\"count\"]]");
        statsDefs.put("wcp_servlet_notfound",
                      "[[\"qos\",\"qos_wcp\",\"\",\"wcp_servlet_notfound\",false],[\"remote_servertype\",\"servlet\",\"uri\"],[\"remoteip\"],[\"count\"]]");
        statsDefs.put("wcp_accesslogger",
                      "[[\"qos\",\"qos_wcp\",\"\",\"wcp_accesslogger\",false],[\"cluster_name\",\"servlet\",\"uri\"],[\"remoteip\"],[\"qsize\",\"log_time\",\"count\"]]");
        statsDefs.put("wcp_request_time", 
                      "[[\"qos\",\"qos_wcp\",\"\",\"wcp_request_time\",false],[\"servertype\",\"cluster_name\",\"poolname\",\"destip\",\"servlet\",\"response_code\"],[],[\"totaltime\",\"count\"]]");

        statsDefs.put("wcp_serversession_stats",         "[[\"qos\",\"qos_wcp\",\"\",\"wcp_serversession_stats\",false],[\"servertype\",\"cluster_name\",\"operation\",\"uri\",\"source\",\"ip\",\"poolname\",\"context\"],[\"req_source\",\"sid\"],[\"listener_time\",\"count\"]]");
        statsDefs.put("wcp_frwd_requests",         "[[\"qos\",\"qos_wcp\",\"\",\"wcp_frwd_requests\",false],[\"servertype\",\"remote_servertype\",\"cluster_name\",\"remote_clustername\",\"poolname\",\"remoteip\",\"destination_ip\",\"servlet\"],[\"frwdips\",\"reqid\"],[\"count\"]]");
        statsDefs.put("wcp_handler_processtime",         "[[\"qos\",\"qos_wcp\",\"\",\"wcp_handler_processtime\",false],[\"servertype\",\"remote_servertype\",\"cluster_name\",\"remote_cluster_name\",\"poolname\",\"context\",\"handler_name\"],[],[\"processtime\",\"count\"]]");
        statsDefs.put("wcp_error_monitoring",         "[[\"qos\",\"qos_wcp\",\"\",\"wcp_errors\",false],[\"error_type\",\"servertype\",\"cluster\"],[\"message\"],[\"count\"]]");
        statsDefs.put("idbloadtest",         "[[\"qos\",\"qos_wcp\",\"\",\"idb_load_test\",false],[\"data_type\",\"destination_dc\",\"source_dc\",\"cluster\"],[\"batchid\"],[\"forward_time\",\"round_trip_time\",\"payload_size\",\"count\"]]");
        statsDefs.put("wcp_serverdata_size",         "[[\"qos\",\"qos_wcp\",\"\",\"wcp_serverdata_size\",false,true,0,,,,,3],[\"uri\",\"servertype\",\"remote_servertype\",\"cluster_name\",\"remote_cluster_name\",\"context\",\"remoteip\",\"packet_type\"],[],[\"datasize\"]]");
        statsDefs.put("wcp_clientdata_size",         "[[\"qos\",\"qos_wcp\",\"\",\"wcp_clientdata_size\",false,true,0,,,,,3],[\"uri\",\"servertype\",\"remote_servertype\",\"cluster_name\",\"remote_cluster_name\",\"poolname\",\"destination_ip\",\"packet_type\"],[],[\"datasize\"]]");
        
        statsDefs.put("wcp_security_failure",         "[[\"qos\",\"qos_wcp\",\"\",\"wcp_security_failure\",false],[\"uri\",\"source\",\"cluster\",\"poolname\",\"context\",\"remoteip\",\"failed_status\"],[],[\"count\"]]");
        statsDefs.put("wcp_connpool_time", "[[\"qos\",\"qos_wcp\",\"\",\"wcp_connpool_time\",false],[\"servertype\",\"remote_servertype\",\"clustername\",\"remote_clustername\",\"poolname\",\"context\"],[],[\"init_time\",\"count\"]]");
        
        // StatsDB.initialize runs only when the definitions load successfully; otherwise nothing
        // is initialized and no error is raised here.
        if(StatsConf.loadStatsKeyDef(statsDefs))
        {
            StatsDB.initialize();
            logger.log(Level.INFO, "[WCPDispatcher - Influx Stats Initialized!!]");
        }
    }
    
    public static boolean isInitialized()
    {
        return isInitialized;
    }

    /**
     * Requires a registered pool; an unknown name makes get return null and the call throws
     * NullPointerException.
     */
    public static boolean isOnDemand(String poolName) {
        return connPoolMap.get(poolName).isOnDemand();
    }

    // FORCE-CLOSE
    public static void enableForceCloseConn(String poolName) {
        // Unknown pool names are logged and not thrown, so the all-pools form below continues past
        // them.
        if (connPoolMap.containsKey(poolName)) {
            connPoolMap.get(poolName).enableForceCloseConn();
        } else {
            logger.log(Level.INFO, "HB_ERR--> enableForceCloseConn - poolName not found. poolName={0}", poolName);
        }
    }

    /**
     * Applies to every registered pool and does nothing when there are none.
     */
    public static void enableForceCloseConn() {
        if (connPoolMap != null && connPoolMap.size() > 0) {
            for (String poolName : connPoolMap.keySet()) {
                enableForceCloseConn(poolName);
            }
        }
    }

    public static void disableForceCloseConn(String poolName) {
        if (connPoolMap.containsKey(poolName)) {
            connPoolMap.get(poolName).disableForceCloseConn();
        } else {
            logger.log(Level.INFO, "HB_ERR--> disableForceCloseConn - poolName not found. poolName={0}", poolName);
        }
    }

    public static void disableForceCloseConn() {
        // Mirrors the enable loop: each registered pool is visited through the single-pool form.
        if (connPoolMap != null && connPoolMap.size() > 0) {
            for (String poolName : connPoolMap.keySet()) {
                disableForceCloseConn(poolName);
            }
        }
    }
    
    /**
     * Returns -1 for a null IP; otherwise returns WCPSessionManager's count.
     */
    public static int getSessionsCount(String remoteip)
    {
        if (remoteip != null) 
        {
            return WCPSessionManager.getSessionsCount(remoteip);
        }
        return -1;        
    }
    
    /**
     * A null IP is reported as no session without asking WCPSessionManager.
     */
    public static boolean isSessionAvailable(String remoteip) 
    {
        if (remoteip != null) 
        {
            return WCPSessionManager.isSessionAvailable(remoteip);
        }
        return false;
    }

    /**
     * True when any registered pool's cluster name equals the given one; a null name gives false.
     * refreshSeeds uses it to skip clusters that have no pools.
     */
    public static boolean isConnPoolAvailable(String clusterName)
    {
	if ( clusterName!= null )
	{
	    for( String poolname : connPoolMap.keySet() )
            	{
	        	WCPServerConnPool connPool = connPoolMap.get(poolname);
			if( clusterName.equals(connPool.getClusterName()) )
			{
				return true;
			}
		}
	}
	return false;
    }

    /**
     * Unknown names are ignored silently. refreshSeeds and refreshSeedsOfPool read the pool's
     * isSelfConnEnabled when choosing which seed list to apply.
     */
    public static void enableSelfConnection(String poolName) {
	if (connPoolMap.containsKey(poolName)) {
            connPoolMap.get(poolName).enableSelfConnection();
        }
    }

    public static void disableSelfConnection(String poolName) {
	if (connPoolMap.containsKey(poolName)) {
            connPoolMap.get(poolName).disableSelfConnection();
        }
    }

    /**
     * The provider is registered, and its class logged, only when the pool exists; for an unknown
     * pool nothing happens and nothing is logged.
     */
    public static void registerAccessTokenProvider(String poolName, AccessTokenProvider accessTokenProvider) {
        if (connPoolMap.containsKey(poolName)) {
            connPoolMap.get(poolName).registerAccessTokenProvider(accessTokenProvider);
            logger.log(Level.INFO, "HB--> registerAccessTokenProvider. poolname={0} accessTokenProvider={1}",
                new Object[]{poolName, accessTokenProvider.getClass()});
        }
    }

    /**
     * SSL is toggled only on a registered pool; unknown names are ignored without logging.
     */
    public static void enableSSL(String poolName) {
        if (connPoolMap.containsKey(poolName)) {
            connPoolMap.get(poolName).enableSSL();
            logger.log(Level.INFO, "HB--> SSL enabled. poolname={0}", poolName);
        }
    }

    public static void disableSSL(String poolName) {
        if (connPoolMap.containsKey(poolName)) {
            connPoolMap.get(poolName).disableSSL();
            logger.log(Level.INFO, "HB--> SSL disabled. poolname={0}", poolName);
        }
    }

    /**
     * Defaults: no IP, which clears at pool level, and a drainLimit of 0, passed through to the
     * pool unchanged.
     */
    public static int clearBQData( String poolName ) {
        return clearBQData(poolName, null, 0);
    }

    public static int clearBQData( String poolName, int drainLimit ) {
        return clearBQData(poolName, null, drainLimit);
    }

    public static int clearBQData( String poolName, String ip ) {
        return clearBQData(poolName, ip, 0);
    }

    /**
     * Clears the buffered queue of the pool, or of one IP when ip is given.
     * Should be used only in emergency cases; it results in packet loss.
     * @param drainLimit - drains up to the limit mentioned. Mostly used if the head of bq is a faulty packet.
     */
    public static int clearBQData(String poolName, String ip, int drainLimit) {

        // A null or empty ip clears the pool-wide buffered queue; otherwise only that IP's queue
        // is cleared, and the pool's result is returned. An unregistered pool is logged and
        // returns 1.
        if( connPoolMap.containsKey(poolName) ) 
        {
            if( CommonUtil.isEmpty(ip) )
            {
                return connPoolMap.get(poolName).clearBQData(drainLimit);
            }
            else
            {
                return connPoolMap.get(poolName).clearBQData(ip, drainLimit);
            }
        }
        logger.log(Level.INFO, "HB--> BufferedQueue - clearBQData - poolName not found. poolName={0}", poolName);
        return 1;
    }
    
    /**
     * True only when the name is currently registered.
     */
    public static boolean isValidPool(String poolName)
    {
        return connPoolMap.containsKey(poolName);
    }
    
    /**
     * Builds one line per pool. For example, cluster "c1" and context "default" give "Remote
     * Cluster:c1\tContext:default", and a null cluster is appended as the text "null". Pools whose
     * config lookup returns null are skipped.
     */
    public static Hashtable<String,String> getConnPoolInfo()
    {
        Hashtable<String,String> info = new Hashtable<>();
        WCPConnPoolConfig conf = null;
        for(String poolname : connPoolMap.keySet())
        {
            conf = getConnPoolConfig(poolname);
            if(conf == null)
            {
                continue;
            }
            StringBuilder shortInfo = new StringBuilder();
            shortInfo.append("Remote Cluster:");
            shortInfo.append(conf.getClusterName());
            shortInfo.append("\tContext:");
            shortInfo.append(conf.getContext());
            info.put(poolname, shortInfo.toString());
        }
        return info;
    }
    
    /**
     * Full config info for one pool; an unregistered name throws instead of returning null.
     */
    public static Hashtable<String,String> getConnPoolInfo(String poolName) throws Exception
    {
        if(connPoolMap.containsKey(poolName) )
        {
            return getConnPoolConfig(poolName).getInfo();
        }
        else
        {
            throw new Exception("poolName is not Valid. poolName="+poolName);
        }
    }
    
    /**
     * "Servers" comes first, then one entry per pool in the Hashtable's iteration order, then
     * "_order", a list of the keys inserted so far, taken before "_order" itself is added.
     * Example: pools a and b give _order ["Servers", a, b] in that iteration order.
     */
    public static LinkedHashMap<String,Object> getStatus()
    {
        LinkedHashMap<String,Object> wcpServerConnPoolStatus = new LinkedHashMap<String,Object>();
        wcpServerConnPoolStatus.put("Servers", WCPSessionManager.getStatus());
        for(Map.Entry< String,WCPServerConnPool> entry : connPoolMap.entrySet())
        {
            wcpServerConnPoolStatus.put(entry.getKey(), entry.getValue().getStatus());
        }
        wcpServerConnPoolStatus.put("_order", new ArrayList<>(wcpServerConnPoolStatus.keySet()));
        return wcpServerConnPoolStatus;
    }
    
    /**
     * Same layout as getStatus, filled with the detailed status from the session manager and from
     * each pool.
     */
    public static LinkedHashMap<String,Object> getDetailedStatus()
    {
        LinkedHashMap<String,Object> wcpServerConnPoolStatus = new LinkedHashMap<String,Object>();
        wcpServerConnPoolStatus.put("Servers", WCPSessionManager.getDetailedStatus());
        for(Map.Entry< String,WCPServerConnPool> entry : connPoolMap.entrySet())
        {
            wcpServerConnPoolStatus.put(entry.getKey(), entry.getValue().getDetailedStatus());
        }
        wcpServerConnPoolStatus.put("_order", new ArrayList<>(wcpServerConnPoolStatus.keySet()));
        return wcpServerConnPoolStatus;
    }
    
    /**
     * An unknown pool gets a map with a single "Error" entry, not null and not an exception.
     */
    public static LinkedHashMap<String,Object> getDetailedStatus(String poolName)
    {
        if (!connPoolMap.containsKey(poolName))
        {
            LinkedHashMap<String,Object> errorStatus = new LinkedHashMap<String,Object>();
            errorStatus.put("Error", "Invalid Connection Pool Name");
            return errorStatus;
        }
        return connPoolMap.get(poolName).getDetailedStatus();        
    }
    
    /**
     * Package-private summary. When initialized it adds the human-readable init time and uptime
     * from initTime, the pool count and names, the session manager status, each pool's status and
     * a final "_order". Otherwise it holds only "WCP Status".
     */
    static LinkedHashMap<String,Object> getInfo()
    {
        LinkedHashMap<String,Object> wcpStatusMap = new LinkedHashMap<String,Object>();
        if (isInitialized)
        {
            wcpStatusMap.put("WCP Status", "Enabled");
            wcpStatusMap.put("Initialised Time",WMSUtil.HumanReadable.getTime(initTime));
            wcpStatusMap.put("WCP running time",WMSUtil.HumanReadable.getDuration(System.currentTimeMillis()-initTime));
            wcpStatusMap.put("Total Connection Pool Size", connPoolMap.size());
            wcpStatusMap.put("Connection Pool List", connPoolMap.keySet());
            wcpStatusMap.put("Servers count", WCPSessionManager.getStatus());
            for(Map.Entry< String,WCPServerConnPool> entry : connPoolMap.entrySet())
            {
                wcpStatusMap.put(entry.getKey(), entry.getValue().getStatus());
            }
            wcpStatusMap.put("_order", new ArrayList<>(wcpStatusMap.keySet()));
        }
        else
        {
            wcpStatusMap.put("WCP Status", "Not initialised");
        }        
        return wcpStatusMap;
    }
    
    /**
     * The pool must be registered, since an unknown name causes NullPointerException; the same
     * holds for unblockIP and the single-pool getBlockedIPs.
     */
    public static boolean blockIP(String poolName, String ip)
    {
        WCPServerConnPool connPool = connPoolMap.get(poolName);
        return connPool.blockIP(ip);            
    }
    
    public static String unblockIP(String poolName, String ip)
    {
        WCPServerConnPool connPool = connPoolMap.get(poolName);
        return connPool.unblockIP(ip);        
    }
    
    public static Hashtable<String,Object> getBlockedIPs(String poolName)
    {        
        WCPServerConnPool connPool = connPoolMap.get(poolName);
        return connPool.getBlockedIPs();        
    }
    
    /**
     * Only pools with at least one blocked IP appear. An empty result means pools exist but none
     * has blocked IPs, while no pools at all yields a single "Error" entry.
     */
    public static Hashtable<String,Object> getBlockedIPs()
    {        
        Hashtable<String,Object> blockedPools = new Hashtable<>();
        if (connPoolMap != null && connPoolMap.size() > 0)
        {
            Hashtable<String,Object> blockedMap = null;
            for (String poolName : connPoolMap.keySet())
            {
                blockedMap = getBlockedIPs(poolName);
                if (blockedMap.size() > 0)
                {
                    blockedPools.put(poolName, blockedMap);
                }
            }
        }
        else
        {
            blockedPools.put("Error", "No WCP connection pools");
        }
        return blockedPools;
    }
}
