/*
 * Tracks where callback work belongs among the servers of this cluster. The local IP and the
 * cluster are read once when the class loads. getServer maps a routing key to the owning server's
 * host through DistributionManager. handleCDChange reacts to a new hash circle by rechecking the
 * subscriber details for weights that this server's position now touches, and keeps that circle
 * for getSuccessor.
 */
package com.adventnet.wms.servercommon.components.scn.als;

import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.grid.DistributionManager;
import com.adventnet.wms.servercommon.grid.WCH;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SCNDistributionManager {

	private static Logger logger = Logger.getLogger(SCNDistributionManager.class.getName());

	/**
	 * Null if the local host address cannot be resolved, and getServerIp then returns null.
	 */
	private static String serverIP = null;

	private static String cluster = null;

	/**
	 * Cache from the server string returned by DistributionManager to its host part before the
	 * first colon.
	 */
	private static Map<String, String> wnetMap = new Hashtable<String, String>();

	private static WCH wch;

	static {
		try {
			serverIP = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			logger.log(Level.SEVERE, "Exception in getting ip in CallBackExecutorService; currentServerIP is NULL", e);
		}
		cluster = DC.getCluster();
	}

	public static String getServer(String rkey) {
		String serverip = DistributionManager.getServer(cluster, rkey);
		if (wnetMap.containsKey(serverip) == false) {
			synchronized (wnetMap) {
				if (wnetMap.containsKey(serverip) == false) {
					/* wnet port not required removing port */
					wnetMap.put(serverip, serverip.split(":")[0]);
				}
			}
		}
		return wnetMap.get(serverip);
	}

	/**
	 * Events for other clusters are ignored. Reason 1 handles newly added weights, reasons 2 and 3
	 * handle removed weights, and any other reason only stores the new circle.
	 */
	public static void handleCDChange(String cluster, WCH newWCH, WCH oldWCH) {

		if (cluster.equals(DC.getCluster()) == false) {
			return;
		}

		wch = newWCH;

		if (oldWCH != null) {
			logger.info("Distribution Manager --> wch version changed cluster " + cluster + " version = " + newWCH.getVersion() + " old version = " + oldWCH.getVersion());
		} else {
			logger.info("Distribution Manager --> wch version changed cluster " + cluster + " version = " + newWCH.getVersion());
			// nothing to compare against without a previous circle
			return;
		}

		int cdChangeReason = newWCH.getReason();
		Map<Integer, String> oldMap = oldWCH.getCircleMap();
		Map<Integer, String> newMap = newWCH.getCircleMap();
		String previousServer;
		switch (cdChangeReason) {
			case 1:
				// weights added to the circle
				for (Map.Entry<Integer, String> entry : newMap.entrySet()) {
					if (oldMap.containsKey(entry.getKey()) == false) {
						previousServer = newWCH.getPredecessor(entry.getKey());
						if (previousServer != null && previousServer.equals(serverIP)) {
							SCNSubscriberInfo.reCheckSubscriberDetails(entry.getKey());
						}
					}
				}
			break;

			case 2:
			case 3:
				// weights removed from the circle
				for (Map.Entry<Integer, String> entry : oldMap.entrySet()) {
					if (newMap.containsKey(entry.getKey()) == false) {
						previousServer = newWCH.getPredecessor(entry.getKey());
						if (previousServer != null && previousServer.equals(serverIP)) {
							SCNSubscriberInfo.reCheckSubscriberDetails(entry.getKey());
							SCNSubscriberInfo.removeOldSubscriberDetails(entry.getKey());
						}
					}
				}
			break;
		}
	}

	/**
	 * Weight of the server after this one in the current circle, or -1 on any exception, including
	 * when no circle has been stored yet.
	 */
	public static int getSuccessor() {
		try {
			String successor = wch.getSuccessor(serverIP);
			return wch.getWeight(successor);
		} catch (Exception e) {
			return -1;
		}
	}

	public static String getServerIp() {
		return serverIP;
	}

}
