package com.adventnet.wms.servercommon.grid;

import com.adventnet.wms.servercommon.components.net.util.LimitedQueue;
import com.adventnet.wms.servercommon.dc.DC;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Receives the cluster distributions (CD) that DC gets from the admin server. DC hands each registered manager the
 * current ring of a cluster of this DC; the static look-ups read the latest of these rings per cluster.
 */
public abstract class DistributionManager {

	private static final Logger LOGGER = Logger.getLogger(DistributionManager.class.getName());

	private static final int RECENT_CD_COUNT = 10;

	private static final Map<String, WCH> CURRENT_WCH = new ConcurrentHashMap<String, WCH>();

	private static final Set<String> REFRESHING = ConcurrentHashMap.newKeySet();

	private final Map<String, List<String>> recentCDs = new ConcurrentHashMap<String, List<String>>();

	public abstract boolean handleCDChange(String dcid, String cluster, Map<String, WCH> wchMap, String filter);

	public abstract boolean handleIPMChange(String dcid, String cluster, IPMap ipMap);

	public abstract boolean handleGeoChange(String dcid, String cluster, GeoMap geoMap);

	public void setCurrentWCH(String cluster, WCH wch) {
		CURRENT_WCH.put(cluster, wch);
	}

	/**
	 * Keeps the last few CD strings received for the cluster, oldest first.
	 */
	public void addRecentCDList(String cluster, String cdDetail) {
		List<String> recent = recentCDs.computeIfAbsent(cluster, c -> new LimitedQueue<String>(RECENT_CD_COUNT));
		synchronized (recent) {
			recent.add(cdDetail);
		}
	}

	public List<String> getRecentCDList(String cluster) {
		List<String> recent = recentCDs.getOrDefault(cluster, new ArrayList<String>());
		synchronized (recent) {
			return new ArrayList<String>(recent);
		}
	}

	/**
	 * @return the server ("ip:port" or "ip", as the ring names it) that owns rkey in the cluster's current ring, null
	 *         when no ring is known
	 */
	public static String getServer(String cluster, String rkey) {
		WCH wch = CURRENT_WCH.get(cluster);
		return wch == null ? null : wch.getServer(rkey);
	}

	public static boolean isServerPresent(String cluster, String ip) {
		WCH wch = CURRENT_WCH.get(cluster);
		return wch != null && wch.hasServer(ip);
	}

	/**
	 * @return the version of the cluster's current ring, "-1" when none is known
	 */
	public static String getClusterVersion(String cluster) {
		WCH wch = CURRENT_WCH.get(cluster);
		return wch == null ? "-1" : String.valueOf(wch.getVersion());
	}

	/**
	 * Fetches the cluster's distribution from the admin again (DC.updateClusterDistribution), in the background; a
	 * request while a fetch for the cluster is under way is dropped.
	 */
	public static void refreshClusterVersion(String cluster) {
		if (!REFRESHING.add(cluster)) {
			return;
		}
		Thread refresher = new Thread(() -> {
			try {
				DC.updateClusterDistribution(cluster, null);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "NS--> Error while refreshing the cluster distribution of cluster=" + cluster, e);
			} finally {
				REFRESHING.remove(cluster);
			}
		}, "CDRefresh-" + cluster);
		refresher.setDaemon(true);
		refresher.start();
	}
}
