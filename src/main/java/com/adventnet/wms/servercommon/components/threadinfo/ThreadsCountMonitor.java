/*
 * Samples JVM thread statistics through the platform ThreadMXBean and returns them as Hashtables.
 * The static initializer seeds the peak counters and reads the per-user process limit by running
 * "ulimit -u" in a shell, falling back to 3000. It then registers a "threadstats" stats key and
 * initializes StatsDB. getThreadDetails and resetPeakThreadCount both update the shared static
 * counters for threads started and the current peak. resetPeakThreadCount also clears the recorded
 * blocked count and resets the bean's peak, so the next sampled peak covers only the interval
 * since that call.
 */
package com.adventnet.wms.servercommon.components.threadinfo;

import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * 
 * @param threadsStarted => Total Threads Started since the process begins
 * @param maxPeakThreadsCount => Maximum of a Peak Threads count
 * @param currentPeakThreadCount => Max thread count in last One minute
 * @param newThreadsStarted => Threads Started in last One minute
 * @param blockedThreadCount => Blocked Threads Count
 * @param maxAllowedThreadCount => Maximum Thread limit
 * @param maxThreshold => Default or User Can Change the Threshold value 
 * @param isLoggingEnabled => flag to logging Blocked or Deadlock ThreadInfo
 */

public class ThreadsCountMonitor {

	private static Logger logger = Logger.getLogger(ThreadsCountMonitor.class.getName());
	private static long threadsStarted = 0;
	private static int maxThreshold =80;
	/**
	 * newThreadsStarted is the growth in the bean's total started count between two samples and
	 * keeps its old value when the total has not grown; maxPeakThreadsCount is a high-water mark
	 * that survives peak resets.
	 */
	private static long newThreadsStarted,blockedThreadCount, maxPeakThreadsCount, maxAllowedThreadCount, currentPeakThreadCount;
	private static boolean isLoggingEnabled = false;
	static ThreadMXBean bean = ManagementFactory.getThreadMXBean();

	static { intialize(); }

	private static void intialize() {
		Process p = null;
		try {
			// record the peak live thread count
			currentPeakThreadCount = bean.getPeakThreadCount();
			// maxPeakThreadsCount starts at 0 here, so this simply seeds it with the JVM's peak so
			// far.
			if (currentPeakThreadCount > maxPeakThreadsCount) maxPeakThreadsCount = currentPeakThreadCount;

			String s = "";
			StringBuffer sb1 = null;
			sb1 = new StringBuffer();
			// Only the first output line is read; a value such as "unlimited", or no output at all
			// (readLine returns null), makes parseLong throw NumberFormatException, which selects
			// the 3000 default.
			ProcessBuilder process = new ProcessBuilder("sh", "-c", "ulimit -u");
			p = process.start();
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			s = br.readLine();
			try {
				maxAllowedThreadCount = Long.parseLong(s);
			} catch (NumberFormatException nfe) {
				logger.log(Level.INFO, "Process limit is not numeric : " + s);
				maxAllowedThreadCount = 3000;
			}
			sb1.append("Maximum Thread Count =").append(maxAllowedThreadCount);
			logger.info(sb1.toString());

			Hashtable<String,String> statsDefs = new Hashtable<String, String>();
			// StatsDB is initialized only when StatsConf accepts this key definition; otherwise
			// the monitor still works but nothing is initialized for Influx.
			statsDefs.put("threadstats", "[[\"qos\",\"qos_gridandsysteminfo\",\"\",\"threads_info\",true],[\"cluster\"],[],[\"peak_threads\",\"new_thread_started\",\"max_allowed\",\"blocked_count\",\"daemon_count\",\"timetaken\",\"count\"]]");
			if(StatsConf.loadStatsKeyDef(statsDefs)) {
				StatsDB.initialize();
				logger.log(Level.INFO, "[ThreadsCountMonitor - Influx Stats Initialized!!]");
			}			
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception occured in ThreadCountMonitor intialization ", e);
			// Any failure, including the shell failing to start, leaves the limit at 3000, so the
			// percentage calculation always has a nonzero divisor.
			maxAllowedThreadCount = 3000;
		}finally {
			// The shell process is destroyed whether or not its output was read.
			if(p != null) p.destroy();
		}
	}

	public static Hashtable<String, Long> resetPeakThreadCount() {
		Hashtable<String,Long> table = new Hashtable<String, Long>();
		// Example: threadsStarted 100 and a bean total of 130 give newThreadsStarted 30; on the
		// first call threadsStarted is 0, so the delta is every thread started since the JVM
		// began.
		if (threadsStarted < bean.getTotalStartedThreadCount()) newThreadsStarted = bean.getTotalStartedThreadCount() - threadsStarted;
		threadsStarted = bean.getTotalStartedThreadCount();
		currentPeakThreadCount = bean.getPeakThreadCount();
		long demonCount = bean.getDaemonThreadCount();
		table.put("currentPeakThreadCount", currentPeakThreadCount);
		table.put("newThreadsStarted", newThreadsStarted);
		table.put("maxAllowedThreadCount", maxAllowedThreadCount);
		// This is the count from the most recent detailed getThreadDetails scan; it is zeroed
		// after being reported, so each value is reported once.
		table.put("blockedThreadCount", blockedThreadCount);
		table.put("demoncount", demonCount);
		blockedThreadCount = 0;
		// Resetting sets the bean's peak to the current live count, so the next getPeakThreadCount
		// reflects only the following interval.
		bean.resetPeakThreadCount();
		return table;
	}

	private static long getBlockedThreadCount() {
		long[] ids = bean.getAllThreadIds();
		blockedThreadCount = 0;
		for (int i = 0; i < ids.length; i++) {
			if(ids[i] >= 0) {
				// A depth of 0 fetches the state and lock without a stack trace; the 50-frame
				// trace is fetched only when logging is on.
				ThreadInfo t = bean.getThreadInfo(ids[i], 0);
				// Only threads in the BLOCKED state that have lock information are counted; the
				// running total is stored in the shared field as well as returned.
				if(t.getLockInfo() != null && t.getThreadState().toString().equals("BLOCKED")) {
					blockedThreadCount++;
					if(isLoggingEnabled) {
						t=bean.getThreadInfo(ids[i], 50);
						StringBuffer buffer = new StringBuffer();
						buffer.append("Thread Blocked --> Thread ID = ").append(t.getThreadId()).append(" || ");
						buffer.append("Thread Name = ").append(t.getThreadName()).append(" || ");
						buffer.append("Wating Time = ").append(t.getWaitedTime()).append(" || ");
						buffer.append("Blocked Time = ").append(t.getBlockedTime()).append(" || ");
						buffer.append(t.toString());
						logger.info(buffer.toString());
					}
				}
			}
		}
		return blockedThreadCount;
	}

	public static void enableLogging(){isLoggingEnabled = true;}
	public static void disableLogging(){isLoggingEnabled = false;}

	public static synchronized Hashtable<String, Object> getThreadDetails(boolean isDetailed) {
		Hashtable<String,Object> table = new Hashtable<String, Object>();
		long liveThreadCount = bean.getThreadCount();
		long deamonCount = bean.getDaemonThreadCount();
		currentPeakThreadCount = bean.getPeakThreadCount();
		if (currentPeakThreadCount > maxPeakThreadsCount) maxPeakThreadsCount = currentPeakThreadCount;
		if (threadsStarted < bean.getTotalStartedThreadCount()) newThreadsStarted = bean.getTotalStartedThreadCount() - threadsStarted;			
		threadsStarted = bean.getTotalStartedThreadCount();
		
		Hashtable<String,Object> currentThreadStat = new Hashtable<String,Object>();
		currentThreadStat.put("Peak Threads Count in Last One Minute" ,currentPeakThreadCount);
		// The percentage uses currentPeakThreadCount, so it must run after that field is refreshed
		// above.
		currentThreadStat.put("Active Threads Percentage" ,getActiveThreadPercentage() + "%");
		currentThreadStat.put("Threads Started in Last Minute", newThreadsStarted);
		currentThreadStat.put("Daemon Threads Count", deamonCount);
		currentThreadStat.put("Active Threads Count", liveThreadCount);
		// The blocked scan walks every thread, so it runs only on detailed requests; its result is
		// what resetPeakThreadCount later reports.
		if(isDetailed) currentThreadStat.put("Blocked Count",getBlockedThreadCount());
		table.put("Current Thread Stat", currentThreadStat);
		
		Hashtable<String,Object> maximumThreadStat = new Hashtable<String,Object>();
		maximumThreadStat.put("Maximum Thread Limit", maxAllowedThreadCount);
		maximumThreadStat.put("Total Threads Started (since the process began)", threadsStarted);
		maximumThreadStat.put("Peak Threads Count", maxPeakThreadsCount);
		table.put("Maximum Thread Stat", maximumThreadStat);		
		return table;	
	}

	public static Hashtable<Long,String> getDeadLock(){
		Hashtable<Long,String> table = new Hashtable<Long, String>();
		// The bean returns null when no monitor deadlock exists, and the method then returns an
		// empty table.
		long[] lockedId = bean.findMonitorDeadlockedThreads();
		if(lockedId != null) {
			// Both flags request locked monitors and synchronizers, so each ThreadInfo string
			// shows which locks every deadlocked thread holds.
			ThreadInfo[] threadInfoArr = bean.getThreadInfo(lockedId, true, true);
			for(ThreadInfo threadInfo : threadInfoArr){
				StringBuffer dbuffer = new StringBuffer();
				long id = threadInfo.getThreadId();
				String str = threadInfo.toString();
				table.put(id,str);
				if(isLoggingEnabled){
					dbuffer.append("DeadLock Occured --> ThreadId = ").append(id).append(" || ");
					dbuffer.append("ThreadInfo = ").append(str);
					logger.log(Level.SEVERE, dbuffer.toString());
				}
			}
		}
		return table;
	}

	static int getMaxThreshold() { return maxThreshold;}

	static void setMaxThreshold(int val) {	
		try{
			// Out-of-range values are logged, and the previous threshold is kept.
			if((val < 1) || (val > 100)) throw new Exception("INVALID INPUT --> Give Threshold value between 1 to 100");
			maxThreshold = val;
		}catch(Exception e) { logger.log(Level.SEVERE,e.toString()); }
	}

	private static double getActiveThreadPercentage() {
		if (currentPeakThreadCount > maxPeakThreadsCount) maxPeakThreadsCount = currentPeakThreadCount;
		// The division is done on longs before widening, so the fraction is truncated: a peak of
		// 2500 against a limit of 3000 gives 250000/3000 = 83, i.e. 83.0.
		double percent = (currentPeakThreadCount * 100) /maxAllowedThreadCount;
		// With the default threshold of 80, that 83.0 example is logged; exactly 80 is not.
		if(percent > maxThreshold) {
			StringBuffer sb = new StringBuffer();
			sb.append("Threads used percentage is high max limit = ").append(maxAllowedThreadCount).append(" current threads = ").append(currentPeakThreadCount).append(" percentage = ").append(percent);
			logger.info(sb.toString());
		}
		return percent; 
	}
}
