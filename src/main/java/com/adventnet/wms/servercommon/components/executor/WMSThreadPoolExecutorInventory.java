/*
 * Keeps one process-wide registry of thread pool executors keyed by a class name, filled through
 * register and then read or tuned through the other static methods. Each setter looks up the named
 * executor and forwards the new sizes or keep-alive time, returning false when nothing is
 * registered under that name. The stats methods copy executor counters into string tables for
 * reporting, and getThreadStats also calls the executors' reset methods for their largest-size
 * counters.
 */
package com.adventnet.wms.servercommon.components.executor;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * This class is used as an inventory for all the WMSThreadPoolExecutor instances.
 * </p>
 * 
 */
public class WMSThreadPoolExecutorInventory {
	/**
	 * Static, so every caller in the JVM shares it; the ConcurrentHashMap lets other threads look
	 * up executors while pools register.
	 */
	private static ConcurrentHashMap<String, WMSThreadPoolExecutor> executorMap = 
					new ConcurrentHashMap<String, WMSThreadPoolExecutor>();
	
	/**
	 * The first executor registered under a name is kept; a later call with the same name leaves
	 * the map unchanged and returns false.
	 */
	protected static boolean register(String className, WMSThreadPoolExecutor executor) {
		if (!executorMap.containsKey(className)) {
			executorMap.put(className, executor);
			return true;
		}
		return false;
	}
	
	public static boolean setPoolSize(String className, int corePoolSize, int maxPoolSize) {
		if (executorMap.containsKey(className)) {
			executorMap.get(className).setPoolSize(corePoolSize, maxPoolSize);
			return true;
		}
		return false;
	}

	public static boolean setCorePoolSize(String className, int corePoolSize) {
		if (executorMap.containsKey(className)) {
			executorMap.get(className).setCorePoolSize(corePoolSize);
			return true;
		}
		return false;
	}
	
	public static boolean setMaximumPoolSize(String className, int maxPoolSize) {
		if (executorMap.containsKey(className)) {
			executorMap.get(className).setMaximumPoolSize(maxPoolSize);
			return true;
		}
		return false;
	}
	
	public static boolean setKeepAliveTime(String className, long time, TimeUnit timeUnit) {
		if (executorMap.containsKey(className)) {
			executorMap.get(className).setKeepAliveTime(time, timeUnit);
			return true;
		}
		return false;
	}
	
	/**
	 * An unknown name yields an empty table, not null. KeepAliveTime is reported in milliseconds
	 * with an " ms" suffix, and WaitingThreadSize is derived: with 10 threads in the pool and 4
	 * active, it reports 6.
	 */
	public static Hashtable<String, String> getStats(String className) {
		Hashtable<String, String> table = new Hashtable<String, String>();
		WMSThreadPoolExecutor executor = executorMap.get(className);
		if (executor != null) {
			// Both sizes are read once into locals, so ActivePoolSize, CurrentPoolSize and
			// WaitingThreadSize all come from the same two readings.
			int activePoolSize = executor.getActivePoolSize();
			int currentPoolSize = executor.getCurrentPoolSize();
			table.put("CorePoolSize", Integer.toString(executor.getCorePoolSize()));
			table.put("MaxPoolSize", Integer.toString(executor.getMaximumPoolSize()));
			table.put("KeepAliveTime", Long.toString(executor.getKeepAliveTime(TimeUnit.MILLISECONDS)) + " ms");
			table.put("CompletedTaskCount", Long.toString(executor.getCompletedTaskCount()));
			table.put("ActivePoolSize", Integer.toString(activePoolSize));
			table.put("LargestPoolSize", Integer.toString(executor.getLargestPoolSize()));
			table.put("LargestActivePoolSize", Integer.toString(executor.getLargestActivePoolSize()));
			table.put("CurrentPoolSize", Integer.toString(currentPoolSize));
			table.put("WaitingThreadSize", Integer.toString(currentPoolSize - activePoolSize));
			table.put("BufferedQueueSize", Integer.toString(executor.getQueue().size()));
		}
		return table;
	}
	
	public static Hashtable<String, Hashtable<String, String>> getThreadStats() {
		Hashtable<String, Hashtable<String, String>> threadDetails = new Hashtable<String, Hashtable<String, String>>();
		for (Map.Entry<String, WMSThreadPoolExecutor> entry : executorMap.entrySet()) {
			Hashtable<String, String> table = new Hashtable<String, String>();
			WMSThreadPoolExecutor executor = entry.getValue();
			table.put("CorePoolSize", Integer.toString(executor.getCorePoolSize()));
			table.put("MaxPoolSize", Integer.toString(executor.getMaximumPoolSize()));
			table.put("LargestPoolSize", Integer.toString(executor.getLargestPoolSize()));
			table.put("LargestActivePoolSize", Integer.toString(executor.getLargestActivePoolSize()));
			threadDetails.put(entry.getKey(), table);
			// The resets run only after the values are copied into the table, so the returned
			// figures are the ones read before the reset.
			executor.resetLargestActivePoolSize();
			executor.resetLargestPoolSize();
		}
		return threadDetails;
	}
	
	/**
	 * Only executors with a non-empty queue appear, so an empty result means no registered queue
	 * held tasks when it was read.
	 */
	public static Hashtable<String, String> getBQStats() {
		Hashtable<String, String> bqDetails = new Hashtable<String, String>();
		for (Map.Entry<String, WMSThreadPoolExecutor> entry : executorMap.entrySet()) {
			int size = entry.getValue().getQueue().size();
			if(size > 0) {
				bqDetails.put(entry.getKey(), Integer.toString(size));
			}
		}
		return bqDetails;
	}
	
}
