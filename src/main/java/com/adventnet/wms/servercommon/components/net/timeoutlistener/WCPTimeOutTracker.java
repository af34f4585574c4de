package com.adventnet.wms.servercommon.components.net.timeoutlistener;

import com.adventnet.wms.servercommon.components.net.WCPConfManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Ids kept by expiry time. A daemon thread wakes every WCPConfManager.getWCPRequestTimeOutTrackerIntervalInMillis()
 * ms, takes out the ids whose expiry time has passed and hands them to {@link #handleExpired}, which may touch or
 * remove ids again.
 */
abstract class WCPTimeOutTracker extends Thread {

	private static final Logger LOGGER = Logger.getLogger(WCPTimeOutTracker.class.getName());

	private final TreeMap<Long, Set<String>> idsByExpiry = new TreeMap<Long, Set<String>>();

	WCPTimeOutTracker(String name) {
		super(name);
		setDaemon(true);
		start();
	}

	abstract void handleExpired(ArrayList<Object> expired);

	public void touch(long expiryTimeMillis, String id) {
		synchronized (idsByExpiry) {
			idsByExpiry.computeIfAbsent(expiryTimeMillis, k -> new HashSet<String>()).add(id);
		}
	}

	public void remove(long expiryTimeMillis, String id) {
		synchronized (idsByExpiry) {
			Set<String> ids = idsByExpiry.get(expiryTimeMillis);
			if (ids != null && ids.remove(id) && ids.isEmpty()) {
				idsByExpiry.remove(expiryTimeMillis);
			}
		}
	}

	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(WCPConfManager.getWCPRequestTimeOutTrackerIntervalInMillis());
				ArrayList<Object> expired = new ArrayList<Object>();
				synchronized (idsByExpiry) {
					Map<Long, Set<String>> due = idsByExpiry.headMap(System.currentTimeMillis());
					for (Set<String> ids : due.values()) {
						expired.addAll(ids);
					}
					due.clear();
				}
				if (!expired.isEmpty()) {
					handleExpired(expired);
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Error in the timeout tracker " + getName(), e);
			}
		}
	}
}
