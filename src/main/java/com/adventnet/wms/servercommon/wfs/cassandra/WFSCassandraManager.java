/*
 * Keeps one lazily built Cassandra session for the WFS cluster, configured from WFSConfManager.
 * initialize copies the connection settings into static fields and maps the configured protocol
 * version name to a driver ProtocolVersion. Only when no session exists yet does it build cluster
 * properties and ask DatastaxManager for a session on the configured keyspace. getSession runs
 * initialize while the session is null, and the table classes call getSession for every query.
 */
package com.adventnet.wms.servercommon.wfs.cassandra;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxManager;
import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxSession;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.wfs.WFSConfManager;
import com.adventnet.wms.servercommon.wfs.stats.WFSStats;
import com.datastax.driver.core.AuthProvider;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.PlainTextAuthProvider;
import com.datastax.driver.core.ProtocolOptions;
import com.datastax.driver.core.ProtocolVersion;
import com.datastax.driver.core.QueryOptions;
import com.datastax.driver.core.policies.DCAwareRoundRobinPolicy;
import com.datastax.driver.core.policies.TokenAwarePolicy;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WFSCassandraManager
{
    private static Logger logger = Logger.getLogger(WFSCassandraManager.class.getName());

    public static final String CLUSTER_NAME = "WFS";
    private static String cassandraloc;
    private static String cassandradc = "DC1";
    private static String cassandraUserName;
    private static String cassandraPassword;
    private static String cassandraProtocolVersion = "v4";
    private static String cassandrakeyspace = "\"WFS\"";

    /**
     * Maps the version names v1 to v4 to driver protocol versions; each initialize replaces it
     * with an unmodifiable copy.
     */
    private static Map<String, ProtocolVersion> protocolVersionHash = new Hashtable<String, ProtocolVersion>();

    private static DatastaxSession session;

    /**
     * Returns true unless an exception is thrown. Settings are reloaded on every call, but an
     * existing session is kept, so changed settings only matter before the first session is built.
     */
    public static boolean initialize()
    { 
        try
        {
            cassandraloc = WFSConfManager.getCassandraloc();
            cassandrakeyspace = WFSConfManager.getCassandrakeyspace();
            cassandradc = WFSConfManager.getCassandradc();
            cassandraUserName = WFSConfManager.getCassandraUserName();
            cassandraPassword = WFSConfManager.getCassandraPassword();
            cassandraProtocolVersion = WFSConfManager.getCassandraProtocolVersion();
            
            protocolVersionHash =  Collections.unmodifiableMap(new Hashtable<String, ProtocolVersion>() 
            {{    
                put("v1", ProtocolVersion.V1);    
                put("v2", ProtocolVersion.V2); 
                put("v3", ProtocolVersion.V3);  
                put("v4", ProtocolVersion.V4);    
            }});   
            
            if(session == null)
            {
                Hashtable<DatastaxManager.ClusterProp, Object> clusterprops = new Hashtable<DatastaxManager.ClusterProp, Object>();
                clusterprops.put(DatastaxManager.ClusterProp.CLUSTERNAME, CLUSTER_NAME);
                // Contact points come from a comma-separated list, so a,b gives two hosts. A null
                // location throws here, and initialize returns false.
                clusterprops.put(DatastaxManager.ClusterProp.CONTACTPOINTS, cassandraloc.split(","));
                // An unrecognised version name maps to null, which Hashtable.put rejects with a
                // NullPointerException, so initialize logs and returns false.
                clusterprops.put(DatastaxManager.ClusterProp.PROTOCOLVERSION, protocolVersionHash.get(cassandraProtocolVersion));
                clusterprops.put(DatastaxManager.ClusterProp.COMPRESSION, ProtocolOptions.Compression.NONE);
                // Queries go to replicas that own the data, chosen among nodes in the configured
                // local data center, and the next line sets consistency ONE for them.
                clusterprops.put(DatastaxManager.ClusterProp.LOADBALANCINGPOLICY, new TokenAwarePolicy(DCAwareRoundRobinPolicy.builder().withLocalDc(cassandradc).build()));
                clusterprops.put(DatastaxManager.ClusterProp.QUERYOPTIONS, new QueryOptions().setConsistencyLevel(ConsistencyLevel.ONE));
                // Credentials are sent only when both user name and password are non-empty;
                // otherwise no authentication is used.
                if (!CommonUtil.isEmpty(cassandraUserName) && !CommonUtil.isEmpty(cassandraPassword))
                {
                    clusterprops.put(DatastaxManager.ClusterProp.AUTHPROVIDER, new PlainTextAuthProvider(cassandraUserName, cassandraPassword));
                }
                else
                {
                    clusterprops.put(DatastaxManager.ClusterProp.AUTHPROVIDER, AuthProvider.NONE);
                }
                session = DatastaxManager.initialize(CLUSTER_NAME, cassandrakeyspace, clusterprops, false);
            }
            logger.log(Level.INFO, "WFS--> Initializing cassandra cluster:{0}", new Object[]{session});
            return true;
        } 
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "WFS-->[WFSEXCEPTION] Error initializing CassandraManager ", e);
            StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.WFS_CASSANDRA_NOTINITIALIZE.getErrorCode(), 1L);
            WFSStats.addErrorStats("WFS_CASSANDRA_NOTINITIALIZE");
            return false;
        }
    }

    public static DatastaxSession getSession()
    {
        // If initialize fails, session stays null and null is returned; the next call tries again.
        if (session == null)
        {
            initialize();
        }
        return session;
    }

}
