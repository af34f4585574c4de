/*
 * Gathers thread statistics from ThreadsCountMonitor, gated by a static flag that an "opr" of
 * start or stop sets through getInfo; while the flag is off, getInfo returns an empty table. The
 * periodic collector asks for a reset, which sends peak counts to StatsDB, and other calls return
 * thread details and the elapsed time.
 */
package com.adventnet.wms.servercommon.components.threadinfo;

import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.runtime.WmsRuntime;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.util.WMSUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreadsMonitorRuntime extends WmsRuntime{

	static Logger logger = Logger.getLogger(ThreadsMonitorRuntime.class.getName());
	private static boolean isThreadMonitorEnabled = false;

	@Override
	protected void periodicCollector(long timeElapsed) {
		Hashtable table = new Hashtable();
		table.put("detailed","true");
		table.put("reset","true");
		getInfo(table);
	}

	@Override
	public Hashtable getInfo(Hashtable ht) {
		Hashtable table = new Hashtable<String, Object>();
		try{
			boolean reset = false;
			long start = System.currentTimeMillis();
			// Only the key's presence counts, so "detailed" set to "false" still adds deadlock
			// data.
			boolean isDetailed = ht.containsKey("detailed");
			if(ht.containsKey("opr")){				
				Object opr = ht.get("opr");
				if("start".equals(opr))isThreadMonitorEnabled = true;
				else if("stop".equals(opr))isThreadMonitorEnabled = false;
				else if("enablelogs".equals(opr))ThreadsCountMonitor.enableLogging();
				else if("disablelogs".equals(opr))ThreadsCountMonitor.disableLogging();
			}

			if(isThreadMonitorEnabled){
				if(isDetailed) {
					Hashtable deadLockTable = ThreadsCountMonitor.getDeadLock();
					if(deadLockTable != null) table.put("DeadLock", deadLockTable);
				}
				if(ht.containsKey("reset")) {
					// Only a String "true", in any case, turns reset on; a non-String value
					// throws, the exception is caught below, and the partly filled table is
					// returned.
					reset = Boolean.parseBoolean((String)ht.get("reset"));
				}

				if(reset) {
					table.putAll(ThreadsCountMonitor.resetPeakThreadCount());
					long end = System.currentTimeMillis();
					StatsDB.addDataInstant(end , "threadstats", DC.getCluster(),table.get("currentPeakThreadCount"),table.get("newThreadsStarted"),table.get("maxAllowedThreadCount"),table.get("blockedThreadCount"),table.get("demoncount"),end-start,1);
				}
				else {
					table.putAll(ThreadsCountMonitor.getThreadDetails(isDetailed));
					long timeTaken = (System.currentTimeMillis() - start);
					String str = WMSUtil.HumanReadable.getDuration(timeTaken);
					logger.info("Time Taken For ThreadsMonitorRuntime Process --> " + str);
					table.put("Time Taken" ,str);
				}
			}
		}catch(Exception e){
			// Logs only the exception text, and the caller still receives whatever the table held
			// at that point.
			logger.log(Level.SEVERE,e.toString());
		}
		return table;
	}
}
