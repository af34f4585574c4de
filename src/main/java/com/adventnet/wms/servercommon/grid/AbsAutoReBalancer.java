package com.adventnet.wms.servercommon.grid;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Moves load (sessions or API hits) of a context to other servers. The static registry keeps, per context, the
 * registered rebalancer and the load seen here: the session count and the API hits per prd and remote ip.
 */
public abstract class AbsAutoReBalancer {

	private static final Map<String, AbsAutoReBalancer> REBALANCERS = new ConcurrentHashMap<String, AbsAutoReBalancer>();

	private static final Map<String, AtomicLong> SESSIONS = new ConcurrentHashMap<String, AtomicLong>();

	// context -> prd -> remote ip -> hits
	private static final Map<String, Map<String, Map<String, AtomicLong>>> HITS = new ConcurrentHashMap<String, Map<String, Map<String, AtomicLong>>>();

	public abstract boolean rebalanceContext(Map<String, Object> rebalanceData, String context) throws Exception;

	public static void register(String context, AbsAutoReBalancer rebalancer) {
		REBALANCERS.put(context, rebalancer);
	}

	public static void increment(String context) {
		SESSIONS.computeIfAbsent(context, c -> new AtomicLong()).incrementAndGet();
	}

	public static void decrement(String context) {
		SESSIONS.computeIfAbsent(context, c -> new AtomicLong()).decrementAndGet();
	}

	public static void addApiHits(String context, String prd, String remoteIp) {
		HITS.computeIfAbsent(context, c -> new ConcurrentHashMap<String, Map<String, AtomicLong>>())
				.computeIfAbsent(prd, p -> new ConcurrentHashMap<String, AtomicLong>())
				.computeIfAbsent(remoteIp, ip -> new AtomicLong()).incrementAndGet();
	}

	/**
	 * @return {"rebalancer": class name or "none", "sessions": count, "hits": {prd: {remote ip: hits}}}
	 */
	public static Object getLoadInfo(String context) {
		Hashtable<String, Object> info = new Hashtable<String, Object>();
		AbsAutoReBalancer rebalancer = REBALANCERS.get(context);
		info.put("rebalancer", rebalancer == null ? "none" : rebalancer.getClass().getName());
		AtomicLong sessions = SESSIONS.get(context);
		info.put("sessions", sessions == null ? 0L : sessions.get());
		Hashtable<String, Hashtable<String, Long>> hits = new Hashtable<String, Hashtable<String, Long>>();
		for (Map.Entry<String, Map<String, AtomicLong>> prd : HITS.getOrDefault(context, new Hashtable<String, Map<String, AtomicLong>>()).entrySet()) {
			Hashtable<String, Long> ipHits = new Hashtable<String, Long>();
			prd.getValue().forEach((ip, count) -> ipHits.put(ip, count.get()));
			hits.put(prd.getKey(), ipHits);
		}
		info.put("hits", hits);
		return info;
	}
}
