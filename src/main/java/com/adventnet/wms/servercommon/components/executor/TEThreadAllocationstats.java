/*
 * Builds a per-task-manager report of thread allocation by joining the current and maximum
 * allotment maps from TaskExecutorService. For each task manager in the maximum map, it first
 * takes out the summary keys and then treats every remaining key as an engine, pairing its current
 * count with its maximum. Any exception stops the build and is logged, and whatever managers were
 * already added are returned.
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TEThreadAllocationstats extends WmsRuntime 
{
	private Logger logger = Logger.getLogger(TEThreadAllocationstats.class.getName());

	@Override
	public Hashtable getInfo(Hashtable prams)
	{
		Hashtable<String,Hashtable<String,Serializable>> allTaskManagerStats = new Hashtable<>();
		try
		{
			Map<String,ConcurrentHashMap<String,AtomicLong>> currentMap = TaskExecutorService.getCurrentThreadAllotmentDetails();
			Map<String,ConcurrentHashMap<String,Long>> maxMap = TaskExecutorService.getMaxThreadAllotmentDetails();
			if ( maxMap != null )
			{
				for (Map.Entry<String,ConcurrentHashMap<String,Long>> entry : maxMap.entrySet())
				{
					Hashtable<String,Serializable> taskManagerStats = new Hashtable<>();
					String tmname = entry.getKey();
					ConcurrentHashMap<String,Long> maxThreadAllocationMap = entry.getValue();
					ConcurrentHashMap<String,AtomicLong> currentThreadAllocationMap = currentMap.get(tmname);
					// Removing the summary keys leaves only per-engine entries for the loop below.
					// A missing maxThreads entry throws here and ends the whole report.
					long maxThreads = maxThreadAllocationMap.remove("maxThreads").longValue();
					AtomicLong currentThreads;
					if(currentThreadAllocationMap != null)
					{
						currentThreads = currentThreadAllocationMap.remove("currentThreads");
					}	
					else
					{
						// With no current data for this manager, the current count falls back to
						// the maximum. For example, it reports 8 when maxThreads is 8.
						currentThreads = new AtomicLong(maxThreads);
					}
					Long maxActiveThreadsFromBegining = maxThreadAllocationMap.remove("maxActiveThreadsFromBegining");
					Long maxThreadsFromBegining = maxThreadAllocationMap.remove("maxThreadsFromBegining");
					Hashtable<String,Hashtable<String,Long>> taskEngineStats = new Hashtable<>();
					for(Map.Entry<String,Long> threadAllocationMapEntry : maxThreadAllocationMap.entrySet())
					{
						Hashtable<String,Long> engineStats = new Hashtable<>();
						try
						{
							// A null current map or a missing engine entry throws here, and the
							// catch then reports the engine's maximum as its current value.
							engineStats.put("Current",currentThreadAllocationMap.get(threadAllocationMapEntry.getKey()).get());
						}
						catch(Exception e)
						{
							engineStats.put("Current",threadAllocationMapEntry.getValue());
						}
						engineStats.put("Maxmimum",threadAllocationMapEntry.getValue());
						taskEngineStats.put(threadAllocationMapEntry.getKey(),engineStats);
					}
					taskManagerStats.put("MaxPoolSize",TaskExecutorService.getPoolSize(tmname));
					// If only summary keys were present, the manager is reported as having nothing
					// in progress, alongside its pool size.
					if ( maxThreadAllocationMap.size() > 0 )
					{
						taskManagerStats.put("Current Threads",currentThreads);
						taskManagerStats.put("Maximum Active Threads in Last 1 min",maxThreads);
						// The two from-beginning figures are added together, and only the
						// active-thread figure is checked.
						if (maxActiveThreadsFromBegining != null)
						{
							taskManagerStats.put("Maximum Active Threads from begining",maxActiveThreadsFromBegining);
							taskManagerStats.put("Maximum Pool Size from begining",maxThreadsFromBegining);
						}
						taskManagerStats.put("By Engine ",taskEngineStats);
					}	
					else
					{										
						taskManagerStats.put("Current Processing "," None ");
					}
					allTaskManagerStats.put(tmname,taskManagerStats);
				}	
			}	
		}
		catch(Exception e)
		{
			// Failures are logged rather than rethrown, so the caller receives the managers built
			// before the error.
			logger.log(Level.SEVERE,"VS--> Exception in TEFpstats",e);
		}
		return allTaskManagerStats;
	}
}
