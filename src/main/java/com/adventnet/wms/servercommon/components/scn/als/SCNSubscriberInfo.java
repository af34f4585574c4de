/*
 * Keeps callback subscriber records in Redis hashes, one per server weight, under a "$"-joined
 * field of API name, product, category, listener and subscriber IP, with a serialized map of max
 * concurrency and registration time as the value. initialise must run before the other methods,
 * since they read its cached server IP and weight. Reads rebuild CallBackSubscriber objects and
 * can keep only those that SCNDistributionManager routes to this server. reCheckSubscriberDetails
 * uses that routing to move entries into this server's hash or drop them, and
 * removeOldSubscriberDetails prunes entries older than one day.
 */
package com.adventnet.wms.servercommon.components.scn.als;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.service.callback.CallBackSubscriber;
import com.adventnet.wms.servercommon.components.scn.als.nfe.SCNExecutorService;
import com.adventnet.wms.servercommon.components.scn.als.redis.SCBRedisUtil;
import com.adventnet.wms.servercommon.dc.DC;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class SCNSubscriberInfo {

	private static final Logger LOGGER = java.util.logging.Logger.getLogger(SCNSubscriberInfo.class.getName());

	/**
	 * Computed once at class load; each hash key appends a weight, so weight 5 gives this prefix
	 * followed by "5".
	 */
	private static final String SCB_REDIS_PREFIX = "SCB_SUBINFO_" + DC.getDCId() + "_" + DC.getCluster() + "_";

	/**
	 * One day in milliseconds: 24*60*60*1000 = 86,400,000, small enough for int arithmetic before
	 * widening to long.
	 */
	private static final long THRESHOLD_INTERVAL = 1 * 24 * 60 * 60 * 1000;

	/**
	 * Set by initialise; until then it is null and every routing comparison fails.
	 */
	private static String currentServerIP;

	private static int currentServerWeight;

	public static void initialise() {
		currentServerIP = SCNDistributionManager.getServerIp();
		currentServerWeight = DC.getWeight();
	}

	/**
	 * hset overwrites an existing field, so re-adding the same subscriber refreshes maxcount and
	 * registered_at instead of duplicating it.
	 */
	public static void addSubscriberDetails(CallBackSubscriber subscriber) {
		StringBuffer weightBuffer = new StringBuffer();
		weightBuffer.append(SCB_REDIS_PREFIX).append(currentServerWeight);

		StringBuffer subscriberBuffer = new StringBuffer();
		// Field order must match the split indices in getALLSubscriberDetails; a "$" inside any
		// part would shift them.
		subscriberBuffer.append(subscriber.getAPIName()).append("$").append(subscriber.getPrd()).append("$").append(subscriber.getCategory()).append("$").append(subscriber.getListener()).append("$").append(subscriber.getSubscriberIP());

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("maxcount", Integer.toString(subscriber.getMaxConcurrentRequest()));
		map.put("registered_at", Long.toString(subscriber.getRegisteredTime()));

		SCBRedisUtil.hset(weightBuffer.toString(), subscriberBuffer.toString(), HttpDataWraper.getString(map));
	}

	public static void removeSubscriberDetails(CallBackSubscriber subscriber) {
		removeSubscriberDetails(currentServerWeight, subscriber);
	}

	/**
	 * Builds the field exactly as addSubscriberDetails does so hdel targets the same entry in the
	 * given weight's hash.
	 */
	public static void removeSubscriberDetails(int weight, CallBackSubscriber subscriber) {
		StringBuffer weightBuffer = new StringBuffer();
		weightBuffer.append(SCB_REDIS_PREFIX).append(weight);

		StringBuffer subscriberBuffer = new StringBuffer();
		subscriberBuffer.append(subscriber.getAPIName()).append("$").append(subscriber.getPrd()).append("$").append(subscriber.getCategory()).append("$").append(subscriber.getListener()).append("$").append(subscriber.getSubscriberIP());

		SCBRedisUtil.hdel(weightBuffer.toString(), subscriberBuffer.toString());
	}

	public static void removeSubscriberDetails(String apiName,String prd, String category, String listener, String ip) {
		StringBuffer weightBuffer = new StringBuffer();
		weightBuffer.append(SCB_REDIS_PREFIX).append(currentServerWeight);

		StringBuffer subscriberBuffer = new StringBuffer();
		subscriberBuffer.append(apiName).append("$").append(prd).append("$").append(category).append("$").append(listener).append("$").append(ip);

		SCBRedisUtil.hdel(weightBuffer.toString(), subscriberBuffer.toString());
	}

	/**
	 * Reads every entry of the given weight unfiltered; entries routed here are written under the
	 * current weight, and the rest are deleted from the current weight's hash along with their
	 * executor.
	 */
	public static void reCheckSubscriberDetails(int weight) {
		List<CallBackSubscriber> subscriberList = getALLSubscriberDetails(weight, false);
		for (CallBackSubscriber subscriber : subscriberList) {
			if (SCNDistributionManager.getServer(subscriber.getSCNRkey()).equals(currentServerIP)) {
				addSubscriberDetails(subscriber);
				LOGGER.info("SCN --> rkey = " + subscriber.getSCNRkey() + " added to current weight = " + currentServerWeight);
			} else {
				removeSubscriberDetails(subscriber);
				SCNExecutorService.remove(subscriber.getPrd(), subscriber.getCategory() + "." + subscriber.getListener());
				LOGGER.info("SCN --> rkey = " + subscriber.getSCNRkey() + " removed from current weight = " + currentServerWeight);
			}
		}
	}

	public static List<CallBackSubscriber> getALLSubscriberDetails() {
		return getALLSubscriberDetails(currentServerWeight);
	}

	public static List<CallBackSubscriber> getALLSubscriberDetails(int weight) {
		return getALLSubscriberDetails(weight, true);
	}

	private static List<CallBackSubscriber> getALLSubscriberDetails(int weight, boolean onlyCurrentServer) {
		StringBuffer weightBuffer = new StringBuffer();
		weightBuffer.append(SCB_REDIS_PREFIX).append(weight);

		Map<String, String> map = SCBRedisUtil.hgetALL(weightBuffer.toString());
		List<CallBackSubscriber> subscriberList = new ArrayList<CallBackSubscriber>();

		// An empty hash falls back to the successor weight's hash; a successor of zero or less
		// leaves the map empty and the result an empty list.
		if (map.isEmpty()) {
			int successorWeight = SCNDistributionManager.getSuccessor();
			LOGGER.info("SCN --> weight = " + currentServerWeight + " is empty checking for successor weight = " + successorWeight);
			if (successorWeight > 0) {
				weightBuffer = new StringBuffer();
				weightBuffer.append(SCB_REDIS_PREFIX).append(successorWeight);
				map = SCBRedisUtil.hgetALL(weightBuffer.toString());
			}
		}

		for (Map.Entry<String, String> entry : map.entrySet()) {
			String key = entry.getKey();
			String[] keySplit = key.split("\\$");

			@SuppressWarnings("unchecked")
			Map<String, String> valueMap = (Map<String, String>) HttpDataWraper.getObject(entry.getValue());

			// Split indices are 0 API name, 1 product, 2 category, 3 listener, 4 IP, passed in the
			// constructor's order.
			CallBackSubscriber subscriber = new CallBackSubscriber(keySplit[1], keySplit[4], keySplit[2], keySplit[3], Integer.parseInt(valueMap.get("maxcount")), keySplit[0]);
			subscriber.setRegisteredTime(Long.parseLong(valueMap.get("registered_at")));

			// With onlyCurrentServer false every parsed entry is kept.
			if (!onlyCurrentServer || SCNDistributionManager.getServer(subscriber.getSCNRkey()).equals(currentServerIP)) {
				subscriberList.add(subscriber);
			}
		}

		return subscriberList;
	}

	public static void removeOldSubscriberDetails() {
		removeOldSubscriberDetails(currentServerWeight);
	}

	public static void removeOldSubscriberDetails(int weight) {
		// Goes through the filtered overload, so only entries routed to this server are aged out.
		List<CallBackSubscriber> subscriberList = getALLSubscriberDetails(weight);
		for (CallBackSubscriber subscriber : subscriberList) {
			// An entry registered 25 hours ago gives 90,000,000 ms, above 86,400,000, so it is
			// removed.
			if ((System.currentTimeMillis() - subscriber.getRegisteredTime()) > THRESHOLD_INTERVAL) {
				removeSubscriberDetails(weight, subscriber);
			}
		}
	}

}
