package com.adventnet.wms.servercommon.grid;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.grid.tpinventory.CassCluster;
import com.adventnet.wms.servercommon.grid.tpinventory.EARServiceConf;
import com.adventnet.wms.servercommon.grid.tpinventory.InfluxCluster;
import com.adventnet.wms.servercommon.grid.tpinventory.RedisCluster;

import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The third-party inventory pushed by the admin server as server conf "_inventoryinfo", a JSON object:
 * <pre>
 * {"iam": {"url", "rourl", "internalurl", "internalrourl"},
 *  "iplocation": {"url", "drurl"},
 *  "cassandra": {"&lt;cluster&gt;": {"primarydc", "primaryseeds" (comma list), "primaryusername", "primarypassword",
 *                                "secondarydc", "secondaryseeds", "secondaryusername", "secondarypassword"}},
 *  "redis": {"&lt;cluster&gt;": {"ip"}},
 *  "influx": {"&lt;cluster&gt;": {"ip", "username", "password"}},
 *  "ear": {"&lt;service&gt;": {"&lt;service&gt;.kms.client.id", ... all eight keys EARServiceConf reads}}}
 * </pre>
 * Each conf replaces the whole inventory; a missing section is empty, cassandra cluster names are kept in lower case.
 * On a dynamic change the registered TPInventoryHandler (the default one when none is) is told of each section
 * that changed.
 */
public class TPInventoryManager {

	private static final Logger LOGGER = Logger.getLogger(TPInventoryManager.class.getName());

	private static final String[] SECTIONS = {"iam", "iplocation", "cassandra", "redis", "influx", "ear"};

	private static final Map<String, Object> LAST_SECTIONS = new HashMap<String, Object>();

	private static volatile TPInventoryHandler handler = new TPInventoryHandler();

	public static void registerTPInventoryHandler(TPInventoryHandler tpInventoryHandler) {
		handler = tpInventoryHandler;
	}

	@SuppressWarnings("unchecked")
	public static synchronized void handleInventoryConf(String props, boolean isDynamicChange) {
		try {
			Map<String, Object> conf = (Map<String, Object>) HttpDataWraper.getObject(props);

			Map<String, CassCluster> cassandra = new Hashtable<String, CassCluster>();
			for (Map.Entry<String, Map<String, String>> c : TPInventoryManager.<Map<String, String>>section(conf, "cassandra").entrySet()) {
				Map<String, String> v = c.getValue();
				cassandra.put(c.getKey().toLowerCase(), CassCluster.builder().setPrimaryDC(v.get("primarydc"))
						.setPrimarySeeds(v.get("primaryseeds")).setPrimaryUserName(v.get("primaryusername"))
						.setPrimaryPassword(v.get("primarypassword")).setSecondaryDC(v.get("secondarydc"))
						.setSecondarySeeds(v.get("secondaryseeds")).setSecondaryUsername(v.get("secondaryusername"))
						.setSecondaryPassword(v.get("secondarypassword")).build());
			}

			Map<String, RedisCluster> redis = new Hashtable<String, RedisCluster>();
			for (Map.Entry<String, Map<String, String>> c : TPInventoryManager.<Map<String, String>>section(conf, "redis").entrySet()) {
				redis.put(c.getKey(), RedisCluster.builder().setClusterName(c.getKey()).setClusterIP(c.getValue().get("ip")).build());
			}

			Map<String, InfluxCluster> influx = new Hashtable<String, InfluxCluster>();
			for (Map.Entry<String, Map<String, String>> c : TPInventoryManager.<Map<String, String>>section(conf, "influx").entrySet()) {
				Map<String, String> v = c.getValue();
				influx.put(c.getKey(), InfluxCluster.builder().setClusterName(c.getKey()).setClusterIP(v.get("ip"))
						.setUserName(v.get("username")).setPassword(v.get("password")).build());
			}

			Map<String, EARServiceConf> ear = new Hashtable<String, EARServiceConf>();
			for (Map.Entry<String, Map<String, String>> s : TPInventoryManager.<Map<String, String>>section(conf, "ear").entrySet()) {
				ear.put(s.getKey(), new EARServiceConf(s.getKey(), s.getValue()));
			}

			IAM.conf = section(conf, "iam");
			IPLocation.conf = section(conf, "iplocation");
			Cassandra.clusters = cassandra;
			Redis.clusters = redis;
			Influx.clusters = influx;
			EAR.services = ear;
			LOGGER.info("TPINV--> Inventory updated. isDynamicChange=" + isDynamicChange + " sections=" + conf.keySet());

			for (String name : SECTIONS) {
				Object section = section(conf, name);
				if (!Objects.equals(LAST_SECTIONS.put(name, section), section) && isDynamicChange) {
					notifyChange(name);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "TPINV--> Error while handling the inventory conf. isDynamicChange=" + isDynamicChange, e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> Map<String, T> section(Map<String, Object> conf, String name) {
		Object section = conf.get(name);
		return section == null ? new Hashtable<String, T>() : (Map<String, T>) section;
	}

	private static void notifyChange(String section) {
		TPInventoryHandler h = handler;
		switch (section) {
			case "iam": h.handleIAMInventoryChange(); break;
			case "iplocation": h.handleIPLocationInventoryChange(); break;
			case "cassandra": h.handleCassandraInventoryChange(); break;
			case "redis": h.handleRedisInventoryChange(); break;
			case "influx": h.handleInfluxInventoryChange(); break;
			default: h.handleEARInventoryChange(); break;
		}
	}

	public static class IAM {

		private static volatile Map<String, Object> conf = new Hashtable<String, Object>();

		public static String getURL() {
			return (String) conf.get("url");
		}

		public static String getROURL() {
			return (String) conf.get("rourl");
		}

		public static String getInternalURL() {
			return (String) conf.get("internalurl");
		}

		public static String getInternalROURL() {
			return (String) conf.get("internalrourl");
		}
	}

	public static class IPLocation {

		private static volatile Map<String, Object> conf = new Hashtable<String, Object>();

		public static String getURL() {
			return (String) conf.get("url");
		}

		public static String getDRURL() {
			return (String) conf.get("drurl");
		}
	}

	public static class Cassandra {

		private static final CassCluster UNKNOWN = CassCluster.builder().build();

		private static volatile Map<String, CassCluster> clusters = new Hashtable<String, CassCluster>();

		public static Collection<String> getClusters() {
			return clusters.keySet();
		}

		public static String getPrimaryDCName(String cluster) {
			return clusters.getOrDefault(cluster.toLowerCase(), UNKNOWN).getPrimaryDCName();
		}

		public static List<String> getPrimarySeeds(String cluster) {
			return clusters.getOrDefault(cluster.toLowerCase(), UNKNOWN).getPrimarySeeds();
		}

		public static String getSecondaryDCName(String cluster) {
			return clusters.getOrDefault(cluster.toLowerCase(), UNKNOWN).getSecondaryDCName();
		}

		public static List<String> getSecondarySeeds(String cluster) {
			return clusters.getOrDefault(cluster.toLowerCase(), UNKNOWN).getSecondarySeeds();
		}
	}

	public static class Redis {

		private static final RedisCluster UNKNOWN = RedisCluster.builder().build();

		private static volatile Map<String, RedisCluster> clusters = new Hashtable<String, RedisCluster>();

		public static Collection<String> getClusters() {
			return clusters.keySet();
		}

		public static String getClusterName(String cluster) {
			return clusters.getOrDefault(cluster, UNKNOWN).getClusterName();
		}

		public static String getClusterIP(String cluster) {
			return clusters.getOrDefault(cluster, UNKNOWN).getClusterIP();
		}
	}

	public static class Influx {

		private static final InfluxCluster UNKNOWN = InfluxCluster.builder().build();

		private static volatile Map<String, InfluxCluster> clusters = new Hashtable<String, InfluxCluster>();

		public static Collection<String> getClusters() {
			return clusters.keySet();
		}

		/**
		 * @return the cluster, null when unknown
		 */
		public static InfluxCluster getCluster(String cluster) {
			return clusters.get(cluster);
		}

		public static String getClusterName(String cluster) {
			return clusters.getOrDefault(cluster, UNKNOWN).getClusterName();
		}

		public static String getClusterIP(String cluster) {
			return clusters.getOrDefault(cluster, UNKNOWN).getClusterIP();
		}
	}

	public static class EAR {

		private static volatile Map<String, EARServiceConf> services = new Hashtable<String, EARServiceConf>();

		public static Collection<String> getServices() {
			return services.keySet();
		}

		/**
		 * @return the service's properties, null when unknown
		 */
		public static Properties getProperties(String service) {
			EARServiceConf conf = services.get(service);
			return conf == null ? null : conf.getProperties();
		}
	}
}
