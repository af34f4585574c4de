package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class handles the drain/drop command to support partial/total drain of TES queues.
 * 
 * @see TaskQueue
 * @see TaskExecutorService
 * 
 */
public class TaskQueueDrainManager extends WmsRuntime
{
	/** Logger for logging the events in this Class */
	private Logger logger = Logger.getLogger(TaskQueueDrainManager.class.getName());
	
	/**
	 * Builds {@link TaskExecutorService#drainQueue(String, String, String, int, boolean)} /
	 * {@link TaskExecutorService#dropTask(String, String, String, int)} request and retrieves the drain status.
	 * 
	 * @param prams (Hashtable) The value for request parameter key "drainCount" indicates the event count to be drained <br/>
	 * -1 for drain all events <br/>
	 * @return status message
	 * 
	 */
	@SuppressWarnings("rawtypes")
	public Hashtable getInfo(Hashtable prams)
	{
		Hashtable returnHash = new Hashtable();
		try
		{
			String tmName = (String)prams.get("taskmanager");
			String teName = (String)prams.get("taskengine");
			String task = (String)prams.get("task");
			String queueID = (String)prams.get("queueid");
			if(queueID == null)
			{
				queueID = "all";
			}
			int drainCount;
			try
			{
				drainCount = Integer.parseInt((String)prams.get("drainCount"));
			}
			catch(Exception e)
			{
				returnHash.put("Result", "invalid drain count");
				return returnHash;
			}
			
			boolean isIsolation = false;
			if(prams.containsKey("isolation"))
			{
				isIsolation = true;
			}
			String result = "";
			if(task != null)
			{
				//drop events of the given task
				result = TaskExecutorService.dropTask(tmName, teName, task, drainCount);
			}
			else
			{
				//drain the given queue
				result = TaskExecutorService.drainQueue(tmName, teName, queueID, drainCount, isIsolation);
			}
			returnHash.put("Result", result);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "VS--> Exception in IsolationDrainManager command", e);
		}
		return returnHash;
	}

}
