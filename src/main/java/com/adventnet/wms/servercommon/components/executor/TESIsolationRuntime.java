/*
 * Handles isolation requests for task execution by reading string parameters from the given table
 * and returning a table whose "Status" entry holds the outcome from TaskExecutorService or an
 * error text. With no "opr" it reports the current parallel isolation status. "iso" and "deiso"
 * isolate or release a prd, an rkey, an engine or a named task, and "set" changes the isolation
 * thread count for a task manager. Each request that carries an opr is logged with its result once
 * handling ends.
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Logger;

public class TESIsolationRuntime extends WmsRuntime 
{
	private Logger logger=Logger.getLogger(TESIsolationRuntime.class.getName());
	@Override
	public Hashtable getInfo(Hashtable prams)
	{
		String opr=(String)prams.get("opr");
		String tmName=null;
		String teName=null;
		String taskName=null;
		String prd=null;
		String rkey=null;
		tmName=(String)prams.get("taskmanager");
		teName=(String)prams.get("taskengine");
		taskName=(String)prams.get("task");
		prd=(String)prams.get("prd");
		rkey=(String)prams.get("rkey");
		Hashtable returnHash=new Hashtable();
		try
		{
			// Without an opr the request is only a status query. An empty status map is reported
			// as the text "None" rather than as an empty map.
			if (opr==null)
			{
				Map map=TaskExecutorService.getParallelIsolationStatus();
				if (map.isEmpty())
				{
					returnHash.put("Status","None");
				}
				else
				{
					returnHash.put("Status",map);
				}
				return returnHash;
			}
			switch (opr)
			{
			case "iso":
					// prd is checked before rkey, and both are checked before the task fields, so
					// a request carrying both prd and rkey acts on prd only. Without an engine
					// name the two-argument overload is used.
					if (prd!=null)
					{
						if (teName==null)
						{
							returnHash.put("Status",TaskExecutorService.isolatePrd(tmName,prd)); 
						}
						else
						{
							returnHash.put("Status",TaskExecutorService.isolatePrd(tmName,teName,prd));
						}
						return returnHash;
					}
					if (rkey!=null)
					{
						if (teName==null)
						{
							returnHash.put("Status",TaskExecutorService.isolateRkey(tmName,rkey));
						}
						else
						{
							returnHash.put("Status",TaskExecutorService.isolateRkey(tmName,teName,rkey));
						}
						return returnHash;

					}
					// With neither prd nor rkey, a task manager and an engine name are both
					// required. The target is the engine when no task name is given, or the named
					// task on that engine otherwise.
					if (tmName==null)
					{
						returnHash.put("Status","Invalid TaskManager");
						break;
					}
					else if (teName==null)
					{
						returnHash.put("Status","Invalid TaskEngine");
						break;
					}
					else if (taskName==null)
					{
						returnHash.put("Status",TaskExecutorService.isolateEngine(tmName,teName));
						break;
					}
					else
					{
						returnHash.put("Status",TaskExecutorService.isolateTask(tmName,teName,taskName));
						break;
					}
			// Mirrors the iso branch step for step, but calls the matching deIsolate methods.
			case "deiso":
					if (prd!=null)
					{
						if (teName==null)
						{
							returnHash.put("Status",TaskExecutorService.deIsolatePrd(tmName,prd)); 
						}
						else
						{
							returnHash.put("Status",TaskExecutorService.deIsolatePrd(tmName,teName,prd));
						}
						return returnHash;
					}
					if (rkey!=null)
					{
						if (teName==null)
						{
							returnHash.put("Status",TaskExecutorService.deIsolateRkey(tmName,rkey));
						}
						else
						{
							returnHash.put("Status",TaskExecutorService.deIsolateRkey(tmName,teName,rkey));
						}
						return returnHash;
					}
					if (tmName==null)
					{
						returnHash.put("Status","Invalid TaskManager");
						break;
					}
					else if (teName==null)
					{
						returnHash.put("Status","Invalid TaskEngine");
						break;
					}
					else if (taskName==null)
					{
						returnHash.put("Status",TaskExecutorService.deIsolateEngine(tmName,teName));
						break;
					}
					else
					{
						returnHash.put("Status",TaskExecutorService.deIsolateTask(tmName,teName,taskName));
						break;
					}
			case "set":
					if (tmName==null)
					{
						returnHash.put("Status","Invalid TaskManager");
						break;
					}
					else
					{
						try
						{
							// A missing or non-numeric thread value throws and is caught below, so
							// it gives the same "Invalid Thread Count" as zero or a negative
							// value. For example, "4" passes 4 on.
							int threads=Integer.parseInt((String)prams.get("thread"));
							if (threads<=0)
							{
								returnHash.put("Status","Invalid Thread Count");
								break;
							}
							else
							{
								returnHash.put("Status",TaskExecutorService.setIsolationThreadsCount(tmName,threads));
								break;
							}
						}
						catch (Exception e)
						{
							returnHash.put("Status","Invalid Thread Count");
							break;
						}
					}
				// Reached only for an unknown opr, because every path in the cases above ends in
				// break or return.
				default:
					returnHash.put("Status","Invalid Opr");
					break;
			}
			return returnHash;
		}
		finally
		{
			// Logging sits in finally so that it covers every return path, including the early
			// ones. Plain status queries with no opr are not logged.
			if (opr!=null)
			{
				logger.info("VS --> TESIsolationRuntime prams "+prams);
				logger.info("VS --> TESIsolationRuntime request opr -"+opr+" tmName - "+tmName+" teName - "+teName+" taskName - "+taskName+" rkey - "+rkey+" prd - "+prd+" result - "+returnHash.get("Status"));
			}
		}
	}
}
