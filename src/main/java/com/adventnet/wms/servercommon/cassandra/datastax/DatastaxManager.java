/*
 * Builds and caches Cassandra driver clusters and keyspace sessions for the process. initialize
 * merges caller properties with DEFAULTPROPS through getProp. It keeps one Cluster per cluster id
 * in CLUSTERMAP, one DatastaxSession per "clusterid.keyspace" pair in CLUSTERSESSIONMAP, and a
 * default session. A failed initialisation is reported to StatsDB and rethrown. destroy closes
 * every cached session first and then every cluster.
 */
package com.adventnet.wms.servercommon.cassandra.datastax;

import com.adventnet.wms.servercommon.cassandra.CassandraStatsInterface;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.datastax.driver.core.AuthProvider;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.PoolingOptions;
import com.datastax.driver.core.ProtocolOptions;
import com.datastax.driver.core.ProtocolVersion;
import com.datastax.driver.core.QueryLogger;
import com.datastax.driver.core.QueryOptions;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.exceptions.CoordinatorException;
import com.datastax.driver.core.policies.DCAwareRoundRobinPolicy;
import com.datastax.driver.core.policies.DefaultRetryPolicy;
import com.datastax.driver.core.policies.LoadBalancingPolicy;
import com.datastax.driver.core.policies.Policies;
import com.datastax.driver.core.policies.ReconnectionPolicy;
import com.datastax.driver.core.policies.RetryPolicy;
import com.datastax.driver.core.policies.TokenAwarePolicy;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DatastaxManager 
{
    private static final Logger LOGGER = Logger.getLogger(DatastaxManager.class.getName());
	
	/**
	 * Several keyspaces on the same cluster id share one Cluster from here.
	 */
	private static final Map<String, Cluster> CLUSTERMAP = new HashMap<String, Cluster>();
	/**
	 * Keyed "clusterid.keyspacename", the same string getDatastaxSession builds and initialize
	 * stores under.
	 */
	private static final Map<String, DatastaxSession> CLUSTERSESSIONMAP = new HashMap<String, DatastaxSession>();
	
	/**
	 * Replaced by the datacenter.name system property whenever initialize runs and the property is
	 * set.
	 */
	private static String datacenter = "DC1";
	
	private static CassandraStatsInterface stats = null;
	
	/**
	 * Holds the first session that initializes, or a later one created with isdefault true.
	 */
	private static DatastaxSession defaultsession = null;
	
	/**
	 * Set from the server.type system property in initialize. It stays null while that property is
	 * absent.
	 */
	public static String server;
	
	/**
	 * Returns null for a pair not yet initialized; clusterid "c1" with keyspace "ks" looks up
	 * "c1.ks".
	 */
	public static DatastaxSession getDatastaxSession(String clusterid, String keyspacename) {
		return CLUSTERSESSIONMAP.get(clusterid + "." + keyspacename);
	}
	
	public enum ClusterProp {
		CONTACTPOINTS,
		CLUSTERNAME,
		QUERYOPTIONS,
		RETRYPOLICY,
		LOADBALANCINGPOLICY,
		RECONNECTIONPOLICY,
		COMPRESSION,
		PROTOCOLVERSION,
		POOLINGOPTIONS,
		AUTHPROVIDER,
		QUERYLOGGER
    }
	
	/**
	 * Fallbacks getProp uses for any property the caller leaves out. QUERYLOGGER has no entry
	 * here, so a query logger is registered only when the caller supplies one. The load-balancing
	 * default names local DC "DC1" literally, not the datacenter field.
	 */
	private static final Hashtable<DatastaxManager.ClusterProp, Object> DEFAULTPROPS = new Hashtable<DatastaxManager.ClusterProp, Object>() {
		{
			// Splitting yields a one-element array, the String[] shape the cluster builder cast
			// expects.
			put(DatastaxManager.ClusterProp.CONTACTPOINTS, "localhost".split(","));
			put(DatastaxManager.ClusterProp.CLUSTERNAME, "ACS");
			put(DatastaxManager.ClusterProp.QUERYOPTIONS, new QueryOptions().setConsistencyLevel(ConsistencyLevel.LOCAL_QUORUM));
			put(DatastaxManager.ClusterProp.RETRYPOLICY, DefaultRetryPolicy.INSTANCE);
			put(DatastaxManager.ClusterProp.LOADBALANCINGPOLICY, new TokenAwarePolicy(DCAwareRoundRobinPolicy.builder().withLocalDc("DC1").build()));
			put(DatastaxManager.ClusterProp.RECONNECTIONPOLICY, Policies.defaultReconnectionPolicy());
			put(DatastaxManager.ClusterProp.COMPRESSION, ProtocolOptions.Compression.LZ4);
			put(DatastaxManager.ClusterProp.POOLINGOPTIONS, new PoolingOptions());
                        put(DatastaxManager.ClusterProp.AUTHPROVIDER, AuthProvider.NONE);
                        put(DatastaxManager.ClusterProp.PROTOCOLVERSION, ProtocolVersion.NEWEST_SUPPORTED);
		}
	};
	
	public enum QueryLoggerProp {
    	
    	SLOW_QUERY_THRESHOLD_MS,
    	MAX_QUERY_STRING_LENGTH,
    	MAX_PARAMETER_VALUE_LENGTH,
    	MAX_LOGGED_PARAMETERS
	}
	
	/**
	 * Builds a new table on each call, so a caller may change it before passing it as the
	 * QUERYLOGGER property. Statements slower than 5000 ms then get logged.
	 */
	public static Hashtable<QueryLoggerProp, Object> getDefaultQueryLoggerProps() {
		Hashtable<QueryLoggerProp, Object> defaultqueryloggerprops = new Hashtable<>();
		defaultqueryloggerprops.put(QueryLoggerProp.SLOW_QUERY_THRESHOLD_MS, 5000L);
		defaultqueryloggerprops.put(QueryLoggerProp.MAX_QUERY_STRING_LENGTH, 500);
		defaultqueryloggerprops.put(QueryLoggerProp.MAX_PARAMETER_VALUE_LENGTH, 50);
		defaultqueryloggerprops.put(QueryLoggerProp.MAX_LOGGED_PARAMETERS, 50);
		return defaultqueryloggerprops;
	}
	
	/**
	 * A key present in props wins; Hashtable holds no null values, so a present key always has a
	 * value. Otherwise the default is used, which for QUERYLOGGER is null.
	 */
	private static Object getProp(Hashtable<DatastaxManager.ClusterProp, Object> props, DatastaxManager.ClusterProp prop) {
		return props != null && props.containsKey(prop) ? props.get(prop) : DEFAULTPROPS.get(prop);
	}
	
	public static DatastaxSession initialize(String clusterid, String keyspacename, Hashtable<DatastaxManager.ClusterProp, Object> clusterprops, boolean isdefault) throws Exception {
                // These system properties are read before the cache check, so they update even
                // when an existing session is returned.
                datacenter = System.getProperty("datacenter.name", datacenter);
		server = System.getProperty("server.type",server);
		if(clusterprops == null) {
			clusterprops = new Hashtable<DatastaxManager.ClusterProp, Object>();
		}
		// May overwrite QUERYOPTIONS in the caller's table. It only matters when a new Cluster is
		// built in this call; an existing Cluster keeps its options.
		setConsistency(clusterprops);
                // For a pair already open, this returns early and ignores clusterprops and
                // isdefault.
                DatastaxSession dsession = getDatastaxSession(clusterid, keyspacename);
		if(dsession != null) {
			return dsession;
		}
		Cluster cluster = CLUSTERMAP.get(clusterid);
		try {
                    // A Cluster is built only for a new id; a second keyspace on the same id
                    // reuses it, and that call's props are ignored.
                    if(cluster == null) {
                        LOGGER.info("Initializing cluster " + clusterid + " with props : " + clusterprops);
                        LOGGER.info("[TRACER] Testing"+getProp(clusterprops, DatastaxManager.ClusterProp.CLUSTERNAME));
                        cluster = Cluster.builder()
				.addContactPoints((String[])getProp(clusterprops, DatastaxManager.ClusterProp.CONTACTPOINTS))
				.withClusterName((String)getProp(clusterprops, DatastaxManager.ClusterProp.CLUSTERNAME))
                                .withAuthProvider((AuthProvider)getProp(clusterprops, DatastaxManager.ClusterProp.AUTHPROVIDER))
				.withQueryOptions((QueryOptions)getProp(clusterprops, DatastaxManager.ClusterProp.QUERYOPTIONS))
				.withRetryPolicy((RetryPolicy)getProp(clusterprops, DatastaxManager.ClusterProp.RETRYPOLICY))
				.withLoadBalancingPolicy((LoadBalancingPolicy)getProp(clusterprops, DatastaxManager.ClusterProp.LOADBALANCINGPOLICY))
				.withReconnectionPolicy((ReconnectionPolicy)getProp(clusterprops, DatastaxManager.ClusterProp.RECONNECTIONPOLICY))
				.withCompression((ProtocolOptions.Compression)getProp(clusterprops, DatastaxManager.ClusterProp.COMPRESSION))
				.withProtocolVersion((ProtocolVersion)getProp(clusterprops, DatastaxManager.ClusterProp.PROTOCOLVERSION))
				.withPoolingOptions((PoolingOptions)getProp(clusterprops, DatastaxManager.ClusterProp.POOLINGOPTIONS)).build();
                        LOGGER.log(Level.INFO, "Connected to cluster: {0}\n", clusterid);
                        // Stored before connecting. If connect then fails, the catch removes the
                        // Cluster only when the driver has closed it.
                        CLUSTERMAP.put(clusterid, cluster);
                        
                        // With no QUERYLOGGER property, getProp returns null and
                        // registerQueryLogger returns without registering.
                        registerQueryLogger(cluster, (Hashtable<QueryLoggerProp, Object>)getProp(clusterprops, DatastaxManager.ClusterProp.QUERYLOGGER));
                    }
                    LOGGER.info("Connecting to cluster: " + cluster + " keyspace: " + keyspacename);
                    // The keyspace name is passed as given. A quoted name is unquoted below, but
                    // only for the error stats.
                    Session session = cluster.connect(keyspacename);
                    LOGGER.info("[TRACER] before creating Datastax session ==>"+session.getCluster().getClusterName());
                    dsession = new DatastaxSession(cluster, session);
                    LOGGER.info("[TRACER] After creating Datastax session ==>"+dsession.getClusterName());
                    // Cached only after connect succeeds, so a failed attempt leaves no session
                    // entry and the same pair can be tried again.
                    CLUSTERSESSIONMAP.put(clusterid + "." + keyspacename, dsession);
                    // The first session becomes the default even with isdefault false; later
                    // sessions replace it only when isdefault is true.
                    if(defaultsession == null || isdefault) {
                            defaultsession = dsession;
                    }
                    LOGGER.info("Initialized Datastax for cluster: " + cluster + " keyspace: " + keyspacename + " isdefault: " + isdefault);
                    LOGGER.info("[TRACER] BF ret "+dsession.getClusterName());
                    return dsession;
		} catch(Exception e) {
			if(cluster != null && cluster.isClosed()) CLUSTERMAP.remove(clusterid);	// a failed first connect closed it
			String ip = "unknown";
			String errMsg = e.getClass().getSimpleName();
			// Only coordinator errors carry a host address; any other failure is reported with ip
			// "unknown".
			if(e instanceof CoordinatorException) {
				InetSocketAddress contactedHost = ((CoordinatorException)e).getAddress();
				if(contactedHost != null) {
					ip = contactedHost.getAddress().getHostAddress();
				}
			}
                        // An IllegalStateException that mentions missing compression, as the LZ4
                        // default can raise, gets a readable message instead of the class name.
                        if(e instanceof IllegalStateException && e.getMessage() != null && e.getMessage().contains("compression is not available")) {
                            errMsg = "compression JAR not present";
                        }
                        
			// Strips the surrounding quotes for the stats tag, so "\"Ks\"" becomes "Ks".
			if(keyspacename.charAt(0) == '"') {
				keyspacename = keyspacename.substring(1,keyspacename.length()-1);
			}
			// Records one error point tagged with the cluster name, keyspace, ip, server type,
			// stage "init" and error name. The original exception is then rethrown unchanged.
			StatsDB.addData("cassandradberror", getProp(clusterprops, DatastaxManager.ClusterProp.CLUSTERNAME), keyspacename, "unknown", ip, DC.getServertype(), "init", errMsg, 1);
                    // Add error to table
                    StatsDB.recordError(ComponentConstants.CASSANDRADB.getModuleCode(),ComponentConstants.CASSANDRADB.SESSION_INITIALISATION_FAILED.getErrorCode(),1L);
                    throw e;
		}
	}
	
        /**
         * Acts only when cassandra.consistency is set, and then overrides any QUERYOPTIONS the
         * caller passed. valueOf needs the exact enum name, so a value such as "quorum" in lower
         * case falls back to LOCAL_QUORUM.
         */
        private static void setConsistency(Hashtable<ClusterProp,Object> clusterprops){ 
            String consistencyLevel = System.getProperty("cassandra.consistency");
            if(consistencyLevel != null) {
                try {
                    clusterprops.put(DatastaxManager.ClusterProp.QUERYOPTIONS, new QueryOptions().setConsistencyLevel(ConsistencyLevel.valueOf(consistencyLevel)));
                } catch (Exception ex) {
                    clusterprops.put(DatastaxManager.ClusterProp.QUERYOPTIONS, new QueryOptions().setConsistencyLevel(ConsistencyLevel.LOCAL_QUORUM));
                }
                
            }
        }
        
	public static String getDatacenter() {
		return datacenter;
	}
	
	/**
	 * When props are given, all four entries must be present with these types: a Long threshold
	 * and Integer limits. A missing entry casts to null, and unboxing it throws
	 * NullPointerException.
	 */
	public static void registerQueryLogger(Cluster cluster, Hashtable<QueryLoggerProp, Object> queryloggerprops) {
		if(queryloggerprops == null) {
			return;
		}
		QueryLogger queryLogger = QueryLogger.builder()
			.withConstantThreshold((Long)queryloggerprops.get(QueryLoggerProp.SLOW_QUERY_THRESHOLD_MS))
			.withMaxQueryStringLength((Integer)queryloggerprops.get(QueryLoggerProp.MAX_QUERY_STRING_LENGTH))
			.withMaxParameterValueLength((Integer)queryloggerprops.get(QueryLoggerProp.MAX_PARAMETER_VALUE_LENGTH))
			.withMaxLoggedParameters((Integer)queryloggerprops.get(QueryLoggerProp.MAX_LOGGED_PARAMETERS))
		.build();
		queryLogger.onRegister(cluster);
		cluster.register(queryLogger);
	}
	
	public static DatastaxSession getDefaultSession() {
		return defaultsession;
	}
	
	public static CassandraStatsInterface getStatsHandler() {
		return stats;
	}
	
	public static void setStatsHandler(CassandraStatsInterface statsimpl) {
		stats = statsimpl;
	}
	
	/**
	 * Sessions are closed before clusters, and a failure on one is recorded in StatsDB while the
	 * loop goes on. The maps and the default session keep their entries afterwards.
	 */
	public static void destroy() {
		for(DatastaxSession bean : CLUSTERSESSIONMAP.values()) {
			try {
				LOGGER.info("Destroying session for keyspace: "+bean.getKeyspace());
				bean.getSession().close();
			} catch(Exception e) {
                            // Add error to the table
                            StatsDB.recordError(ComponentConstants.CASSANDRADB.getModuleCode(),ComponentConstants.CASSANDRADB.FAILED_SESSION_CLOSE.getErrorCode(),1L);
                        }
		}
		for(Cluster cluster : CLUSTERMAP.values()) {
			try {
				LOGGER.info("Destroying cluster: "+cluster.getClusterName());
				cluster.close();
			} catch(Exception e) {
                            StatsDB.recordError(ComponentConstants.CASSANDRADB.getModuleCode(),ComponentConstants.CASSANDRADB.FAILED_CLUSTER_CONNECTION_CLOSE.getErrorCode(),1L);
                        }
		}
	}
}
