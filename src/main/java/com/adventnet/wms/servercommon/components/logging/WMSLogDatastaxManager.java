/*
 * Builds and holds one shared Cassandra session for WMS logging, configured from
 * conf/wmslogger.conf under the server.home system property. getDefaultSession returns null until
 * initialise succeeds. initialise loads the properties once, turns them into cluster settings for
 * DatastaxManager and stores the resulting session. When the file cannot be loaded, no session is
 * created, or an exception occurs, it records a StatsDB error and returns false.
 */
package com.adventnet.wms.servercommon.components.logging;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxManager;
import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxSession;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.util.FileUtil;
import com.datastax.driver.core.AuthProvider;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.PlainTextAuthProvider;
import com.datastax.driver.core.ProtocolOptions;
import com.datastax.driver.core.ProtocolVersion;
import com.datastax.driver.core.QueryOptions;
import com.datastax.driver.core.policies.DCAwareRoundRobinPolicy;
import com.datastax.driver.core.policies.TokenAwarePolicy;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WMSLogDatastaxManager {

	private static Logger logger = Logger.getLogger(WMSLogDatastaxManager.class.getName());

	/**
	 * Set only after a non-null session is obtained. Once true, later initialise calls return
	 * false without reconnecting.
	 */
	private static boolean isInitialised = false;
	private static Properties loggingProperties = null;
	private static DatastaxSession defaultSession = null;
	/**
	 * Maps the "protocol" property value, e.g. "v3", to the driver enum. Any other value looks up
	 * as null.
	 */
	private static Hashtable<String, ProtocolVersion> protocolVersionHash;

	static {

		protocolVersionHash = new Hashtable();
		protocolVersionHash.put("v1", ProtocolVersion.V1);
		protocolVersionHash.put("v2", ProtocolVersion.V2);
		protocolVersionHash.put("v3", ProtocolVersion.V3);
		protocolVersionHash.put("v4", ProtocolVersion.V4);
	}

	public static boolean initialise() {
		try {
			if (isInitialised) {
				logger.info("YG --> WMS Logger already initialised");
				return false;
			}

			// Properties are cached, so a retry after a failed session attempt does not reread the
			// file.
			if (loggingProperties == null) {

				if (!loadPropertyFile()) {
					StatsDB.recordError(ComponentConstants.WMSLOGGER_ENUM.getModuleCode(),
							ComponentConstants.WMSLOGGER_ENUM.FAILED_TO_LOAD_CONF.getErrorCode(), 1L);
					logger.info("YG --> Unable to load wmslogger conf files");
					return false;
				}
			}

			String clusterName = loggingProperties.getProperty("clustername");
			String contactPoints = loggingProperties.getProperty("cassandraips");
			String username = loggingProperties.getProperty("username");
			String password = loggingProperties.getProperty("password");
			String protocolversion = loggingProperties.getProperty("protocol");
			String keyspaceName = loggingProperties.getProperty("keyspacename");
			String clusterDataCenter = loggingProperties.getProperty("datacenter");
			ProtocolVersion protocolVersion = protocolVersionHash.get(protocolversion);

			Hashtable<DatastaxManager.ClusterProp, Object> clusterProps = new Hashtable<>();
			clusterProps.put(DatastaxManager.ClusterProp.CLUSTERNAME, clusterName);
			// cassandraips is a comma-separated host list, e.g. "hostA,hostB" gives two contact
			// points. If the property is absent, this throws and the catch below handles it.
			clusterProps.put(DatastaxManager.ClusterProp.CONTACTPOINTS, contactPoints.split(","));
			clusterProps.put(DatastaxManager.ClusterProp.PROTOCOLVERSION, protocolVersion);
			clusterProps.put(DatastaxManager.ClusterProp.COMPRESSION, ProtocolOptions.Compression.NONE);
			// Token-aware routing wraps round-robin restricted to the configured local data
			// center. LOCAL_QUORUM is set as the default consistency.
			clusterProps.put(DatastaxManager.ClusterProp.LOADBALANCINGPOLICY, new TokenAwarePolicy(DCAwareRoundRobinPolicy.builder()
					.withLocalDc(clusterDataCenter).build()));
			clusterProps.put(DatastaxManager.ClusterProp.QUERYOPTIONS,
					new QueryOptions().setConsistencyLevel(ConsistencyLevel.LOCAL_QUORUM));

			// Credentials are sent only when both username and password are non-empty. Otherwise
			// the cluster is contacted with no authentication provider.
			if (!CommonUtil.isEmpty(username) && !CommonUtil.isEmpty(password)) {
				clusterProps.put(DatastaxManager.ClusterProp.AUTHPROVIDER, new PlainTextAuthProvider(username, password));
			} else {
				clusterProps.put(DatastaxManager.ClusterProp.AUTHPROVIDER, AuthProvider.NONE);
			}

			// The session key joins cluster and keyspace names with an underscore. The keyspace is
			// wrapped in double quotes, which in CQL keeps its letter case.
			defaultSession = DatastaxManager.initialize(
					clusterName + "_" + keyspaceName, "\"" + keyspaceName + "\"",
					clusterProps, true);

			if (defaultSession == null) {
				StatsDB.recordError(ComponentConstants.WMSLOGGER_ENUM.getModuleCode(),
						ComponentConstants.WMSLOGGER_ENUM.SESSION_INITIALISATION_FAILED.getErrorCode(), 1L);
				logger.info("YG --> DefaultSession is null.");
				return false;
			}

			isInitialised = true;
			logger.info("YG --> WMSLogDatastaxManager initialised successfully");
			return true;
		} catch (Exception e) {
			// Any exception leaves isInitialised false, so a later call can try again.
			StatsDB.recordError(ComponentConstants.WMSLOGGER_ENUM.getModuleCode(),
					ComponentConstants.WMSLOGGER_ENUM.WMSLOGGER_NOT_INITIALIZED.getErrorCode(), 1L);
			logger.log(Level.SEVERE, "YG --> Error initialising WMSLogDatastaxManager", e);
		}

		return false;
	}

	/**
	 * Stores the parsed file in loggingProperties and reports whether it was obtained. An
	 * exception is logged and also gives false.
	 */
	private static boolean loadPropertyFile() {

		try {
			String serverHome = System.getProperty("server.home");
			loggingProperties = FileUtil
					.getFileAsProperties(serverHome + File.separator + "conf" + File.separator + "wmslogger.conf");

			if (loggingProperties == null) {
				return false;
			}

			return true;

		} catch (Exception e) {
			logger.log(Level.SEVERE, "YG --> Error while loading wmslogger conf file", e);
		}

		return false;
	}

	/**
	 * Null until initialise succeeds. Callers such as WmsLoggerRuntime check for that.
	 */
	public static DatastaxSession getDefaultSession() {

		return defaultSession;
	}
}
