/*
 * Spreads the events of one task engine over a fixed number of queues, choosing a queue by a hash
 * of the sequence ID, so that events sharing a sequence ID are handled in order by one dispatcher
 * thread. start loads the task classes from a properties file and builds the isolation engine. It
 * then blocks until a VersionControler thread has set currentQueueMap, which handle, the stats
 * methods and the admin methods all read. The controller keeps queue sets as numbered versions in
 * a meta file, drains older versions one at a time and only then starts the current dispatchers.
 * Dispatchers check the shared block, drop and sequence-count maps before calling the task, and
 * hand sequence IDs with a large backlog to the isolation engine.
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.common.exception.WMSEventException;
import com.adventnet.wms.common.exception.WMSTaskNotFoundException;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.taskengine.WmsTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SequentialTaskEngine
{
	private static Logger logger = Logger.getLogger(SequentialTaskEngine.class.getName());
	/**
	 * Static, so it is shared by every engine instance; each call to start overwrites it with the
	 * path for its own tmName.
	 */
	private static String taskConfDir;
	private final String teName;
	private final String tmName;
	private String tesVersion = "";
	private final int inMemBufSize;
	private SequentialTaskManager manager;
	private IsolatedSequentialTaskEngine isoEngine;
	private boolean isAREnabled;
	private final int workerThreads;
	private final int isolationThreads;
	private final int maxEntriesforMap;
	private final int isoThreshold;
	private int maxIsolationLimit;
	private String seqDir;
	private boolean drain;
	private boolean stopEngine;
	private boolean isBlocked=false;
	/**
	 * threadCount rises when a dispatcher's run begins and falls when it exits; activeThreadCount
	 * counts dispatchers that are processing an event at that moment.
	 */
	private AtomicInteger threadCount = new AtomicInteger();
	private AtomicInteger activeThreadCount = new AtomicInteger();
	private static final int REQUEST_TYPE = 121;
	/**
	 * Maps a version ID to its queues by index. currentQueueMap is the version that receives new
	 * events; it stays null until VersionControler assigns it.
	 */
	private ConcurrentHashMap<String, ConcurrentHashMap<Integer, SequentialTaskQueue>> queuesMap = new ConcurrentHashMap<String,ConcurrentHashMap<Integer, SequentialTaskQueue>>();
	private ConcurrentHashMap<Integer, SequentialTaskQueue> currentQueueMap;
	/**
	 * Used only as a set of live dispatchers, since every put stores 0; threadsIndexMap finds the
	 * dispatcher for a queue index, and startThreads and getThreadStatus treat a missing index as
	 * a stopped thread.
	 */
	private ConcurrentHashMap<TaskDispatcher, Integer> threadsMap = new ConcurrentHashMap<TaskDispatcher, Integer>();
	private ConcurrentHashMap<Integer, TaskDispatcher> threadsIndexMap = new ConcurrentHashMap<Integer, TaskDispatcher>();
	/**
	 * Per sequence ID, the number of events that handle has queued and no dispatcher has taken
	 * yet. It is bounded by maxEntriesforMap, so an entry can be evicted while its events are
	 * still pending.
	 */
	Map<String,AtomicLong>seqIDTracker;
	/**
	 * start waits on versionCondition until VersionControler has built currentQueueMap and
	 * signals.
	 */
	private ReentrantLock versionLock=new ReentrantLock();
	private Condition versionCondition=versionLock.newCondition();
	/**
	 * Keyed by task name, the part of an event's opr after the first dot; it is filled only in
	 * start.
	 */
	private HashMap<String,WmsTask>taskMap=new HashMap<String,WmsTask>();
	/**
	 * opr to the number of events of that opr that dispatchers should still discard.
	 */
	private ConcurrentHashMap<String, AtomicLong> droppedTaskMap = new ConcurrentHashMap<String, AtomicLong>();
	/**
	 * Keyed by opr ("teName.task"); the value counts the events rejected while the block is in
	 * place.
	 */
	private ConcurrentHashMap<String, AtomicLong>blockedTaskMap=new ConcurrentHashMap<String, AtomicLong>();
	/**
	 * opr to rkey (or prd, in the map below) to a count of the events rejected for that key.
	 */
	private ConcurrentHashMap<String, ConcurrentHashMap<String,AtomicLong>>blockedRKeyMap=new ConcurrentHashMap<String,ConcurrentHashMap<String,AtomicLong>>();
	private ConcurrentHashMap<String, ConcurrentHashMap<String,AtomicLong>>blockedPrdMap=new ConcurrentHashMap<String,ConcurrentHashMap<String,AtomicLong>>();

	/**
	 * Only stores the configuration; no queues or threads exist until start is called.
	 */
	public SequentialTaskEngine(String tmName, String teName,String tesVersion, int bufSize, int workerThreads, int isolationThreads, boolean isAREnabled, int maxEntriesforMap,int isoThreshold,int maxIsolationLimit,SequentialTaskManager manager)
	{
		this.tmName = tmName;
		this.teName = teName;
		this.tesVersion=tesVersion;
		this.inMemBufSize = bufSize;
		this.workerThreads = workerThreads;
		this.isolationThreads = isolationThreads;
		this.maxEntriesforMap = maxEntriesforMap;
		this.isoThreshold = isoThreshold;
		this.maxIsolationLimit=maxIsolationLimit;
		this.isAREnabled=isAREnabled;
		this.manager=manager;
	}
	public String getName()
	{
		return teName;
	}
	public boolean start()
	{
		try
		{
			// The trailing separator lets meta file names be appended directly.
			seqDir=ServerUtil.dataHome+File.separator+"tes"+File.separator+tmName+File.separator+teName+File.separator;

			new File(seqDir).mkdirs();

			taskConfDir = ServerUtil.serverHome + File.separator+"conf"+File.separator+"taskmanager"+File.separator+tmName+File.separator;
			// Each entry reads taskName=className or
			// taskName=className,deferredTime,interval,maxLimit. For example
			// "foo=a.Foo,1000,500,10" starts a deferred executor named "TES-tm-te-foo" for opr
			// "te.foo". A value with two or three parts fails at valueSplit[2] or [3], and the
			// outer catch makes start return false.
			Properties classMap = ServerUtil.getProperties(taskConfDir+teName+".properties");
			HashMap<String, String> deferredMap = new HashMap<String, String>();
			Enumeration e= classMap.propertyNames();
			while(e.hasMoreElements())
			{
				String taskName=(String)e.nextElement();
				String value=(String)classMap.get(taskName);
				String[] valueSplit=value.split(",");
				String taskClass=valueSplit[0];

				if(valueSplit.length>1)
				{
					long deferredTime=Long.parseLong(valueSplit[1]);
					long interval=Long.parseLong(valueSplit[2]);
					int maxLimit=Integer.parseInt(valueSplit[3]);
					String opr=teName+"."+taskName;
					String deferredName = "TES-"+tmName+"-"+teName+"-"+taskName;
					deferredMap.put(opr,deferredName);
					DeferredExecutorService.startEngine(deferredName, deferredTime, interval, maxLimit, tmName, opr, inMemBufSize, isAREnabled);
				}
				try
				{
					// A task class that cannot be loaded is logged and skipped, and the other
					// tasks still load; later events for it fail the taskMap lookup and are
					// counted as INVALID_TASK.
					taskMap.put(taskName, (WmsTask) Class.forName(taskClass).newInstance());
				}
				catch (Exception exp)
				{
					logger.log(Level.SEVERE,"TES_ERR --> TASK_NOT_FOUND Unable to load task "+taskName+" engine = "+teName+" tmname = "+tmName,exp);
					StatsDB.recordError(ComponentConstants.TES.getModuleCode(),ComponentConstants.TES.TASK_NOT_FOUND.getErrorCode(), 1); 
				}
			}
			// Created here, so handle needs start to have run first.
			seqIDTracker=Collections.synchronizedMap(new LruCacheMap<String,AtomicLong>(maxEntriesforMap));
			stopEngine = false;

			// An empty rkey map and prd map are created for every loaded task. The engine-wide
			// blockRkey and blockPrd then reach each task, and the per-task variants can call get
			// on a task that passed the taskMap check.
			for (String task : taskMap.keySet())
			{
				blockedRKeyMap.put(teName+"."+task, new ConcurrentHashMap<String, AtomicLong>());
			}

			for (String task : taskMap.keySet())
			{
				blockedPrdMap.put(teName+"."+task, new ConcurrentHashMap<String, AtomicLong>());
			}
			// The isolation engine gets the same task instances, block maps and deferred names, so
			// isolated events are filtered by the same blocks.
			isoEngine = new IsolatedSequentialTaskEngine(tmName, teName, tesVersion, inMemBufSize, isAREnabled, isolationThreads, maxIsolationLimit,taskMap, manager,blockedTaskMap,blockedRKeyMap,blockedPrdMap,deferredMap);
			isoEngine.start();
			try
			{
				// The lock is taken before the controller thread starts. The controller must take
				// the same lock to signal, and await releases it, so the signal cannot fire before
				// this thread is waiting.
				versionLock.lock();

				VersionControler versionController = new VersionControler();
				versionController.start();

				versionCondition.await();
			}
			finally
			{
				versionLock.unlock();
			}
			logger.info("VS --> Sequential TaskEngine started "+"tmname - "+tmName+" tename - "+teName+" bufSize - "+inMemBufSize+" workerThreads - "+workerThreads+" maxEntriesforMap - "+maxEntriesforMap+" isoThreshold - "+isoThreshold+" maxIsolationLimit - "+maxIsolationLimit+" isAREnabled - "+isAREnabled);

			return true;
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"TES_ERR--> TE_INITIALIZATION_FAILED "+teName, e);
			StatsDB.recordError(ComponentConstants.TES.getModuleCode(),ComponentConstants.TES.TE_INITIALIZATION_FAILED.getErrorCode(), 1);
			return false;
		}
	}
	/**
	 * Each dispatcher has its loop flag cleared and is also interrupted, because the flag is only
	 * read once the thread returns from its current wait.
	 */
	public void shutdown()
	{
		for(TaskDispatcher dispatcher : threadsMap.keySet())
		{
			dispatcher.shutdown();
			dispatcher.interrupt();
		}

		isoEngine.shutdown();
	}

	/**
	 * Only queues of the current version are reopened, although stop closed the queues of every
	 * version.
	 */
	public void restart()
	{
		stopEngine = false;

		for(SequentialTaskQueue que:currentQueueMap.values())
		{
			if(que!=null)
			{
				que.open();
			}
		}
		isoEngine.restart();
	}
	/**
	 * Returns the meta and sequence-ID file paths under seqDir without checking whether they
	 * exist.
	 */
	protected ArrayList<File> getARTransferFiles()
	{
		ArrayList<File> list=new ArrayList<File>();
		list.add(new File(seqDir+"isolatedSeqidFile.properties"));
		list.add(new File(seqDir+"tempIsoSeqIdFile.properties"));
		list.add(new File(seqDir+teName+".meta"));
		list.add(new File(seqDir+teName+"_iso.meta"));
		return list;
	}
	public int getCurrentThreadCount()
	{
		// Sums the normal dispatchers and the isolation engine's thread count.
		return threadCount.get()+isoEngine.getCurrentThreadCount();
	}

	public int getActiveThreadCount()
	{
		return activeThreadCount.get()+isoEngine.getActiveThreadCount();
	}

	public int getNormalThreadCount()
	{
		return threadCount.get();
	}

	public int getIsolationThreadsCount()
	{
		return isoEngine.getActiveThreadCount();
	}

	/**
	 * Running normal dispatchers plus the isolation engine's maximum with the false flag;
	 * getMaximumIsolationThreadCount asks for the same maximum with true.
	 */
	public int getMaximumThreadCount()
	{
		return threadCount.get()+isoEngine.getMaxThreadCount(false);
	}

	public int getMaximumIsolationThreadCount()
	{
		return isoEngine.getMaxThreadCount(true);
	}

	public int getPoolSize()
	{
		return workerThreads+isolationThreads;
	}

	public int getNormalPoolSize()
	{
		return workerThreads;
	}

	public int getIsolatedPoolSize()
	{
		return isolationThreads;
	}

	/**
	 * While drain is set, dispatchers call handleDrain instead of the normal handler; the flag is
	 * passed to the isolation engine too.
	 */
	public void setDrain(boolean isdrain)
	{
		this.drain=isdrain;
		isoEngine.setDrain(isdrain);
	}
	
	public int getMaxIsolatedSeqIDs()
	{
		return isoEngine.getMaxIsolatedSeqIDs();
	}

	/**
	 * Starts a current-version dispatcher for each index in 0..workerThreads-1 that has none, for
	 * example one that ended on an Error. With "all", 4 workers and indices 1 and 3 missing, the
	 * result is "started 1,3 threads". A single numeric ID that already has a dispatcher returns
	 * an empty string.
	 */
	public String startThreads(String threadID)
	{
		StringBuffer buffer=new StringBuffer();

		int count=0;
		if(threadID.equalsIgnoreCase("all"))
		{
			for(int i=0;i<workerThreads;i++)
			{
				if(!threadsIndexMap.containsKey(i))
				{
					TaskDispatcher taskDispatcher = new TaskDispatcher(tmName, teName, currentQueueMap.get(i), i, true);
					taskDispatcher.start();
					threadsMap.put(taskDispatcher, 0);
					threadsIndexMap.put(i, taskDispatcher);

					if(count++==0)
					{
						buffer.append("started ");
					}

					buffer.append(i).append(",");
				}
			}
			if(count==0)
			{
				buffer.append("All Threads are available");
			}
			else
			{
				buffer.deleteCharAt(buffer.length()-1);
				buffer.append(" threads");
				buffer.toString();
			}
		}
		else
		{
			try
			{
				int i=Integer.parseInt(threadID);

				if((i<workerThreads)&&(i>=0))
				{
					if(!threadsIndexMap.containsKey(i))
					{
						TaskDispatcher taskDispatcher = new TaskDispatcher(tmName, teName, currentQueueMap.get(i), i, true);
						taskDispatcher.start();
						threadsMap.put(taskDispatcher, 0);
						threadsIndexMap.put(i, taskDispatcher);

						buffer.append("started ").append(i).append(" thread");
					}
				}
				else
				{
					buffer.append("Invalid thread id");
				}				
			}
			catch(NumberFormatException e)
			{
				buffer.append("Invalid thread id");
			}
		}		

		return buffer.toString();
	}


	/**
	 * Lists the indices that have no dispatcher, for example "0,2" when those two have stopped.
	 */
	public String getThreadStatus()
	{
		StringBuffer buffer=new StringBuffer();

		String str="";

		int count=0;
		for(int i=0;i<workerThreads;i++)
		{
			if(!threadsIndexMap.containsKey(i))
			{
				buffer.append(i).append(",");
				count++;
			}
		}

		if(count==0)
		{
			str="All Threads are available";
		}
		else
		{
			buffer.deleteCharAt(buffer.length()-1);
			str= buffer.toString();
		}

		return str;
	}

	/**
	 * stopEngine makes handle and chain reject new events and ends VersionControler's drain wait;
	 * queues of every version are closed.
	 */
	public void stop()
	{
		stopEngine = true;

		for (Map.Entry<String, ConcurrentHashMap<Integer, SequentialTaskQueue>> entry : queuesMap.entrySet())
		{
			ConcurrentHashMap<Integer, SequentialTaskQueue> versionQueueMap = entry.getValue();

			for(Map.Entry<Integer, SequentialTaskQueue> versionMapEntry : versionQueueMap.entrySet())
			{
				versionMapEntry.getValue().close();
			}
		}

		isoEngine.stop();
	}

	public boolean isolate(String seqID)
	{
		return isoEngine.isolate(seqID);
	}

	public boolean deisolate(String seqID)
	{
		return isoEngine.deisolate(seqID);
	}

	public HashMap<String, ConcurrentHashMap<String,AtomicLong>> getIsolatedSeqIDs()
	{
		return isoEngine.getIsolatedSeqIDs();
	}

	/**
	 * queueid is an index into the current version's queues, not a version ID.
	 */
	public String enableDebug(int queueid,long duration)
	{
		if(currentQueueMap.containsKey(queueid))
		{
			currentQueueMap.get(queueid).enableDebug(duration);
			return "Debug enabled for queue - " + queueid;
		}
		return "invalid queueID";
	}

	public String disableDebug(int queueid)
	{
		if(currentQueueMap.containsKey(queueid))
		{
			currentQueueMap.get(queueid).disableDebug();
			return "Debug disabled for queue - " + queueid;
		}
		return "invalid queueID";
	}

	/**
	 * "all" recurses over every current queue and joins the results with commas. A drainCount of
	 * -1 empties a queue, while values below -1 are rejected by SequentialTaskQueue.drop. The
	 * recorded figure is the queue size before minus the size after.
	 */
	public String drainQueue(String queueID,int drainCount,boolean isIsolation)
	{
		if(isIsolation)
		{
			return isoEngine.drainQueue(queueID,drainCount);
		}
		if(queueID.equals("all"))
		{
			String result = "";
			for(Integer id : currentQueueMap.keySet())
			{
				result += (result.isEmpty() ? "" : ", ") + drainQueue(String.valueOf(id), drainCount, false);
			}
			return result;
		}
		int queueid;
		try
		{
			queueid=Integer.parseInt(queueID);
		}
		catch(NumberFormatException e)
		{
			return "invalid queue id";
		}
		if(currentQueueMap.containsKey(queueid))
		{
			SequentialTaskQueue queue=currentQueueMap.get(queueid);
			int previousSize = queue.size();
			logger.info("VS --> drain initiated taskmanager - "+tmName+" taskengine - "+teName+" queueID - "+queueID+" drainCount - "+drainCount+" queue size - "+previousSize);
			String result=queue.drop(drainCount);
			logger.info("VS --> drain completed taskmanager - "+tmName+" taskengine - "+teName+" queueID - "+queueID+" drainCount - "+drainCount+" queue size - "+queue.size());
			StatsDB.addDataInstant(System.currentTimeMillis(), "drainstats", DC.getServertype(), DC.getCluster(), tmName,teName,queueID,previousSize-queue.size());
			return result;

		}
		return "invalid queue id";
	}

	/**
	 * Puts every loaded task's opr into blockedTaskMap with a zero counter. While isBlocked is
	 * true, blockTask, unblockTask and dropTask refuse to act.
	 */
	public String blockEngine()
	{
		if(isBlocked)
		{
			return "TaskEngine - " + teName + " is already blocked";
		}

		for (String task : taskMap.keySet())
		{
			if (!(blockedTaskMap.containsKey(teName+"."+task)))
			{
				blockedTaskMap.put(teName+"."+task, new AtomicLong());
			}
		}

		isBlocked=true;

		return "Blocked TaskEngine - " + teName;
	}

	public String blockTask(String task)
	{
		if (isBlocked)
		{
			return "TaskEngine - " + teName + " is blocked";
		}

		if ((!taskMap.containsKey(task)))
		{
			return "invalid task";
		}

		if (!(blockedTaskMap.containsKey(teName+"."+task)))
		{
			blockedTaskMap.put(teName+"."+task, new AtomicLong());
			return "Blocked Task - "+teName+"."+task;
		}
		else
		{
			return "Task - "+teName+"."+task+" is alredy blocked";
		}
	}

	/**
	 * Replaces any pending count instead of adding to it. With count 3, the next three events of
	 * that opr that reach a dispatcher are skipped; chain never reads this map.
	 */
	public String dropTask(String task, int count)
	{
		if (!(count > 0))
		{
			return "Invalid count - " + count;
		}
		if (isBlocked)
		{
			return "TaskEngine - " + teName + " is blocked";
		}

		if ((!taskMap.containsKey(task)))
		{
			return "invalid task";
		}

		droppedTaskMap.put(teName+"."+task, new AtomicLong(count));	

		return "Dropped Task - "+teName+"."+task;
	}
	
	/**
	 * Adds the rkey to every per-opr map created in start, so it blocks that rkey for all tasks of
	 * this engine.
	 */
	public String blockRkey(String rkey)
	{
		for(String opr :  blockedRKeyMap.keySet())
		{
			blockedRKeyMap.get(opr).put(rkey, new AtomicLong());
		}

		return "Blocked Rkey - "+rkey;
	}


	public String blockRkey(String rkey,String task)
	{
		if ((!taskMap.containsKey(task)))
		{
			return "invalid task";
		}

		blockedRKeyMap.get(teName+"."+task).put(rkey,new AtomicLong());

		return "RKey - "+rkey+" is blocked";
	} 

	public String blockPrd(String prd)
	{
		for (String opr : blockedPrdMap.keySet())
		{
			blockedPrdMap.get(opr).put(prd, new AtomicLong());
		}

		return "Blocked prd - " + prd;
	}

	public String blockPrd(String prd, String task)
	{
		if ((!taskMap.containsKey(task)))
		{
			return "invalid task";
		}
		blockedPrdMap.get(teName + "." + task).put(prd, new AtomicLong());
		return "Prd - " + prd + " is blocked";
	} 
	
	/**
	 * A fresh map replaces blockedTaskMap, which also clears tasks that were blocked one by one
	 * before the whole engine was blocked.
	 */
	public String unblockEngine()
	{
		if (!isBlocked)
		{
			return "TaskEngine - " + teName + " is already unblocked";
		}

		blockedTaskMap = new ConcurrentHashMap<String, AtomicLong>();
		isBlocked=false;

		return "Unblocked TaskEngine - " + teName;
	}

	/**
	 * Refused while the whole engine is blocked, since unblockEngine is what clears that state.
	 */
	public String unblockTask(String task)
	{
		if (isBlocked)
		{
			return "TaskEngine - " + teName + " is blocked";
		}

		if ((!taskMap.containsKey(task)))
		{
			return "invalid task";
		}

		if (blockedTaskMap.containsKey(teName + "." + task))
		{
			blockedTaskMap.remove(teName + "." + task);
			return "Unblocked Task - " + teName + "." + task;
		}
		else
		{
			return "Task - " + teName + "." + task + " is not blocked";
		}
	}

	public String unblockRkey(String rkey)
	{
		for (String opr : blockedRKeyMap.keySet())
		{
			blockedRKeyMap.get(opr).remove(rkey);
		}

		return "UnBlocked Rkey - "+rkey;
	}
	
	public String unblockRkey(String rkey,String task)
	{
		if ((!taskMap.containsKey(task)))
		{
			return "invalid task";
		}

		blockedRKeyMap.get(teName+"."+task).remove(rkey);
		return "RKey - "+rkey+" is unblocked";
	}

	public String unblockPrd(String prd)
	{
		for (String opr : blockedPrdMap.keySet())
		{
			blockedPrdMap.get(opr).remove(prd);
		}

		return "UnBlocked prd - " + prd;
	}

	public String unblockPrd(String prd, String task)
	{
		if ((!taskMap.containsKey(task)))
		{
			return "invalid task";
		}
		blockedPrdMap.get(teName + "." + task).remove(prd);
		return "Prd - " + prd + " is unblocked";
	}

	/**
	 * putAll copies only the outer maps, so empty per-opr entries can be removed from the result
	 * without touching the live maps. The inner rkey and prd maps, and the task map, are the live
	 * objects.
	 */
	public ConcurrentHashMap<String, Object> getBlockedStatus()
	{
		ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<String, Object>();
		if (!blockedTaskMap.isEmpty())
		{
			map.put("task", blockedTaskMap);
		}

		ConcurrentHashMap<String, ConcurrentHashMap<String,AtomicLong>>rkeyMap=new ConcurrentHashMap<String, ConcurrentHashMap<String,AtomicLong>>();
		rkeyMap.putAll(blockedRKeyMap);
		for (Map.Entry<String, ConcurrentHashMap<String,AtomicLong>> entry : rkeyMap.entrySet())
		{
			if (entry.getValue().isEmpty())
			{
				rkeyMap.remove(entry.getKey());
			}
		}
		if (!rkeyMap.isEmpty())
		{
			map.put("rkey", rkeyMap);
		}


		ConcurrentHashMap<String, ConcurrentHashMap<String,AtomicLong>> prdMap=new ConcurrentHashMap<String, ConcurrentHashMap<String,AtomicLong>>();
		prdMap.putAll(blockedPrdMap);
		for(Map.Entry<String, ConcurrentHashMap<String,AtomicLong>> entry : prdMap.entrySet())
		{
			if(entry.getValue().isEmpty())
			{
				prdMap.remove(entry.getKey());
			}
		}
		if(!prdMap.isEmpty())
		{
			map.put("prd", prdMap);
		}

		return map;
	}

	public Hashtable<String, Hashtable<String, String>> getIsolationQueueStats()
	{
		return isoEngine.getIsolationQueueStats();
	}

	/**
	 * Counts current-version queues and the isolation engine's queues; queues of older versions
	 * still draining are not included.
	 */
	public int getQueueSize()
	{
		int size=0;
		for(SequentialTaskQueue que : currentQueueMap.values())
		{
			size+=que.size();
		}
		size+=isoEngine.getQueueSize();
		return size;
	}

	/**
	 * Checks run in a fixed order: stopped engine, then blocks and expiry, then task lookup and
	 * filter, then enqueue. The task name comes from the part of opr after the first dot; an opr
	 * without a dot makes split(...)[1] throw, and handle does not catch it.
	 */
	public void handle(WmsEvent event)
	{
		if(stopEngine)
		{
			StatsDB.addData("stopengine", DC.getServertype(), DC.getCluster(), tmName,teName,event.getOpr(),1);
			StatsDB.recordError(ComponentConstants.TES.getModuleCode(),ComponentConstants.TES.TE_HANDLE_STOPPED.getErrorCode(), 1);
			return;
		}

		if (isBlocked(event))
		{
			return;
		}

		String seqID = event.getSeqID();
		if(seqID==null)
		{
			// A missing sequence ID becomes the string "null", so all such events hash to the same
			// queue and are handled in order with each other.
			seqID="null";
			event.putHeader("seqID", seqID);
		}

		WmsTask task=taskMap.get(event.getOpr().split("\\.")[1]);
		if(task==null)
		{
			StatsDB.recordError(ComponentConstants.TES.getModuleCode(),ComponentConstants.TES.INVALID_TASK.getErrorCode(), 1);
			logger.log(Level.SEVERE,"TES_ERR --> INVALID_TASK Task {0} not found task manager - {1}",new Object[]{event.getOpr(),tmName});
			return;
		}
		
		if(task.filter(event))
		{
			// The modulo comes before Math.abs, so the index stays in 0..workerThreads-1 even for
			// a hash of Integer.MIN_VALUE. For example, a hash of -7 with 4 workers gives -7 % 4 =
			// -3, so the event goes to queue 3.
			currentQueueMap.get(Math.abs(seqID.hashCode()%workerThreads)).add(event);
		}
		else
		{
			StatsDB.addData("tesfilterstats", DC.getServertype(), DC.getCluster(), tmName,teName,event.getOpr(),1);
			ServerUtil.logExternal(event,"delegate","event_filter_end");
			return;
		}

		// The count rises only after the event has been queued; a dispatcher lowers it when it
		// takes the event and compares what is left with isoThreshold. Any exception here is
		// swallowed, since the event is already queued.
		try
		{
			if(seqIDTracker.containsKey(seqID))
			{
				seqIDTracker.get(seqID).incrementAndGet();
			}

			else
			{
				seqIDTracker.put(seqID, new AtomicLong(1));
			}
		}
		catch(Exception e)
		{

		}
	}

	// Hands the event straight to its task on the calling thread, without queueing.
	public boolean chain(WmsEvent event)
	{		
		// Unlike handle, chain skips droppedTaskMap, isolation and the sequence-ID count, and the
		// task runs on the caller's thread.
		if(stopEngine)
		{
			StatsDB.addData("stopengine", DC.getServertype(), DC.getCluster(), tmName,teName,event.getOpr(),1);
			StatsDB.recordError(ComponentConstants.TES.getModuleCode(),ComponentConstants.TES.TE_CHAIN_STOPPED.getErrorCode(), 1);
			return false;
		}

		if (isBlocked(event))
		{
			return false;
		}
		try{
			if(event.getOpr() == null)
				throw  new WMSEventException("Operation Not Defined");

			WmsTask task = taskMap.get(event.getOpr().split("\\.")[1]);
			if(task == null)
			{
				StatsDB.recordError(ComponentConstants.TES.getModuleCode(),ComponentConstants.TES.INVALID_TASK.getErrorCode(), 1);
				logger.log(Level.SEVERE,"TES_ERR --> INVALID_TASK Task {0} not found task manager - {1}",new Object[]{event.getOpr(),tmName});
				throw  new WMSTaskNotFoundException("Task " +event.getOpr() + " not found");
			}
			// A bounced event is returned as not handled, whereas a dispatcher would pass it to
			// handleBounce.
			if(event.isBounced()){
				return false;
			}
			// inqueuetime is set to the moment of handling, so no queue wait is measured for a
			// chained event.
			event.putData("inqueuetime", ""+System.currentTimeMillis());
			task.handle(event);
			return true;
		}
		catch(Exception exp){
			logger.log(Level.SEVERE," TE_HANDLE_EXP Unable to chain task : "+exp.getMessage()+" : "+event.getOpr(),exp);
			StatsDB.recordError(ComponentConstants.TES.getModuleCode(),ComponentConstants.TES.TE_HANDLE_EXP.getErrorCode(), 1);
		}
		return false;
	}

	/**
	 * Totals are taken over current-version queues plus the isolation engine. overflow is true
	 * when the combined size exceeds workerThreads * inMemBufSize; for example, with 4 workers and
	 * a buffer of 1000, a size of 4001 sets it.
	 */
	public Hashtable<String, String> getStats()
	{
		int in = 0;
		int out = 0;
		int size = 0;
		int waiting = 0;

		for(SequentialTaskQueue que:currentQueueMap.values())
		{
			if(que!=null)
			{
				Hashtable<String,String> stats=que.getStats();
				in+=Integer.parseInt(stats.get("in"));
				out+=Integer.parseInt(stats.get("out"));
				size+=Integer.parseInt(stats.get("size"));
				waiting+=Integer.parseInt(stats.getOrDefault("waitingthreads", "0"));
			}
		}

		Hashtable<String, String> isolationStats = isoEngine.getStats();
		in+=Integer.parseInt(""+isolationStats.get("in"));
		out+=Integer.parseInt(""+isolationStats.get("out"));
		size+=Integer.parseInt(""+isolationStats.get("size"));
		waiting+=Integer.parseInt(""+isolationStats.get("waitingthreads"));

		boolean overflow = size > workerThreads * inMemBufSize;

		Hashtable<String, String> returnhash = new Hashtable<String, String>();
		returnhash.put("in", ""+in);
		returnhash.put("out", ""+out);
		returnhash.put("size", ""+size);
		returnhash.put("overflow", ""+overflow);
		returnhash.put("waitingthreads", ""+waiting);
		returnhash.put("totalthreads", ""+(threadCount.get()+isoEngine.getActiveThreadCount()));

		return returnhash;
	}

	public void clearStats()
	{
		for(SequentialTaskQueue que:currentQueueMap.values())
		{
			if(que!=null)
			{
				que.clearStats();
			}
		}

		isoEngine.clearStats();
	}

	/**
	 * Isolation stats are added as a separate second entry and are not merged; here overflow
	 * compares only the normal queues' size.
	 */
	public ArrayList<Hashtable<String, String>> getWmsQStats() {
		ArrayList<Hashtable<String, String>> qstats = new ArrayList<Hashtable<String, String>>();
		long in = 0;
		long out = 0;
		long size = 0;
		long createdfiles = 0;
		long proccesdfiles = 0;
		long savetofiletime = 0;
		long loadfromfiletime = 0;
		long remainingfiles = 0;
		for(SequentialTaskQueue que:currentQueueMap.values())
		{
			if(que!=null)
			{
				Hashtable<String,String> stats=que.getWmsQStats();
				in+=Long.parseLong(""+stats.get("in"));
				out+=Long.parseLong(""+stats.get("out"));
				size+=Long.parseLong(""+stats.get("size"));
				createdfiles+=Long.parseLong(""+stats.get("createdfiles"));
				proccesdfiles+=Long.parseLong(""+stats.get("proccesdfiles"));
				savetofiletime+=Long.parseLong(""+stats.get("savetofiletime"));
				loadfromfiletime+=Long.parseLong(""+stats.get("loadfromfiletime"));
				remainingfiles+=Long.parseLong(""+stats.get("remainingfiles"));
			}
		}

		Hashtable<String, String> isolationStats = isoEngine.getWmsQStats();

		boolean overflow = size > workerThreads * inMemBufSize;

		Hashtable<String, String> returnhash = new Hashtable<String, String>();
		returnhash.put("in", ""+in);
		returnhash.put("out", ""+out);
		returnhash.put("size", ""+size);
		returnhash.put("bqname", "seq-"+teName);
		returnhash.put("overflow", ""+overflow);
		returnhash.put("createdfiles", ""+createdfiles);
		returnhash.put("proccesdfiles", ""+proccesdfiles);
		returnhash.put("savetofiletime", ""+savetofiletime);
		returnhash.put("loadfromfiletime", ""+loadfromfiletime);
		returnhash.put("remainingfiles", ""+remainingfiles);
		qstats.add(returnhash);
		qstats.add(isolationStats);

		return qstats;
	}

	/**
	 * Returns true when the event must be discarded. The checks run in order: missing opr, blocked
	 * task, blocked rkey, blocked prd, then expired TTL. Each rejection increments the matching
	 * counter and is logged externally. The NullPointerException catches cover an entry removed by
	 * an unblock call between containsKey and get.
	 */
	private boolean isBlocked(WmsEvent event)
	{
		if (event.getOpr() == null)
		{
			ServerUtil.logExternal(event,"delegate","event_opr_not_present");
			return true;
		}

		if (blockedTaskMap.containsKey(event.getOpr()))
		{
			try
			{
				blockedTaskMap.get(event.getOpr()).incrementAndGet();
			}
			catch(NullPointerException e)
			{
				logger.fine("NullPointerException --> "+e.getMessage());
			}
			ServerUtil.logExternal(event,"delegate","event_dropped_opr_blocked");
			StatsDB.addData("blockedevents", DC.getServertype(), DC.getCluster(), tmName,teName,event.getOpr(),1);
			return true;
		}

		if (event.getRKey() != null && blockedRKeyMap.containsKey(event.getOpr()) && blockedRKeyMap.get(event.getOpr()).containsKey(event.getRKey()))
		{
			try
			{
				blockedRKeyMap.get(event.getOpr()).get(event.getRKey()).incrementAndGet();
			}
			catch(NullPointerException e)
			{
				logger.fine("NullPointerException --> "+e.getMessage());
			}
			ServerUtil.logExternal(event,"delegate","event_dropped_rkey_blocked");
			StatsDB.addData("blockedevents", DC.getServertype(), DC.getCluster(), tmName,teName,event.getOpr(),1);
			return true;
		}


		if (event.getDataAsString("prd") != null && blockedPrdMap.containsKey(event.getOpr()) && blockedPrdMap.get(event.getOpr()).containsKey(event.getDataAsString("prd")))
		{
			try
			{
				blockedPrdMap.get(event.getOpr()).get(event.getDataAsString("prd")).incrementAndGet();
			}
			catch (NullPointerException e)
			{
				logger.fine("NullPointerException --> " + e.getMessage());
			}
			ServerUtil.logExternal(event, "delegate", "event_dropped_prd_blocked");
			StatsDB.addData("blockedevents", DC.getServertype(), DC.getCluster(), tmName, teName, event.getOpr(), 1);
			return true;
		}

		// An expiry time of 0 or below means the event has no TTL; otherwise it is dropped once
		// that time has passed.
		if(event.getExpiryTime()>0)
		{
			if(event.getExpiryTime()<System.currentTimeMillis())
			{
				ServerUtil.logExternal(event,"delegate","event_dropped_ttl");
				StatsDB.addData("droppedevents", DC.getServertype(), DC.getCluster(), tmName,teName,event.getOpr(),1);
				return true;
			}
		}
		return false;
	}

	/**
	 * One thread per queue index. A current-version dispatcher loops until shutdown. An
	 * old-version one polls with a timeout and exits once its queue is empty, which is how
	 * VersionControler can tell a version has drained.
	 */
	class TaskDispatcher extends Thread
	{
		private int index;
		private String teName;
		private String tmName;
		private boolean isCurrentVersion;
		private SequentialTaskQueue queue;
		private boolean dispatchTask = true;
		private AtomicInteger processedCount;

		public TaskDispatcher(String tmName, String teName,SequentialTaskQueue queue,int index,boolean isCurrentVersion)
		{
			super("TES/"+tesVersion+"-"+tmName+"-"+teName+"-"+index);
			this.tmName = tmName;
			this.queue=queue;
			this.index=index;
			this.teName=teName;
			this.isCurrentVersion=isCurrentVersion;
			processedCount=new AtomicInteger();
		}

		public void run()
		{
			// Counted before the loop, so VersionControler's pause after starting the threads lets
			// this increment happen before it tests threadCount for zero.
			threadCount.incrementAndGet();

			while(dispatchTask)
			{
				WmsEvent event = null;

				try
				{
					if(!isCurrentVersion)
					{
						event = queue.poll();

						// A null poll on an empty queue ends an old-version dispatcher; a null
						// with events still present just retries.
						if (event==null && queue.isEmpty())
                        {
                            dispatchTask=false;
                            continue;
                        }
					}
					else
					{
						event = queue.remove();
					}

					// These continues come before activeThreadCount is incremented. Every later
					// continue decrements it first, because continue skips the decrement at the
					// end of the loop.
					if (event==null || isBlocked(event))
					{
						continue;
					}

					String opr=event.getOpr();

					if (droppedTaskMap.containsKey(opr))
					{
						try
						{
							// For example, a count of 2 leaves 1 after the first dropped event;
							// the second brings it to 0 and removes the entry, so later events are
							// processed again.
							long count = (droppedTaskMap.get(opr)).decrementAndGet();
							if (count <= 0)
							{
								droppedTaskMap.remove(opr);
							}
						}
						catch(NullPointerException e)
						{
							logger.fine("NullPointerException --> "+e.getMessage());
						}
						continue;
					}

					processedCount.incrementAndGet();

					activeThreadCount.incrementAndGet();

					if(event.isTampered())
					{
						StatsDB.addData("testampered", DC.getServertype(), DC.getCluster(),tmName,teName,event.getOpr(), 1);
					}
					String seqID=event.getSeqID();
					// The entry can be missing if it was evicted from the LRU map. Starting from 1
					// makes the decrement reach 0, and nothing is removed that is not there.
					AtomicLong count=seqIDTracker.get(seqID);
					if(count==null)
					{
						count=new AtomicLong(1);
					}
					if(count.decrementAndGet()==0)
					{
						seqIDTracker.remove(seqID);
					}
					// Once a sequence ID is isolated, every event for it goes to the isolation
					// engine, so its events stay in order there.
					if(isoEngine.addIfIsolated(event,seqID))
					{
						activeThreadCount.decrementAndGet();
						continue;
					}

					// After the decrement, count is the backlog still queued for this sequence ID.
					// For example, with isoThreshold 100 and 150 tracked, 149 remain, and the
					// event is offered to isolation; if add refuses it, the event is handled here.
					if(count != null && count.get() > isoThreshold)
					{
						if(isoEngine.add(event,seqID))
						{
							activeThreadCount.decrementAndGet();
							continue;
						}
					}

					// Stays -1 when the event carries no inqueuetime.
					long inqtime=-1;
					if(event.getData("inqueuetime") != null)
					{
						inqtime=Long.parseLong((String)event.getData("inqueuetime"));		
					}

					WmsTask task=taskMap.get(opr.split("\\.")[1]);

					if(task==null)
				    {
						StatsDB.recordError(ComponentConstants.TES.getModuleCode(),ComponentConstants.TES.INVALID_TASK.getErrorCode(), 1);
						logger.log(Level.SEVERE,"TES_ERR --> INVALID_TASK Task {0} not found task manager - {1}",new Object[]{event.getOpr(),tmName});
						activeThreadCount.decrementAndGet();
						continue;
					}
					WmsTask.setAsIsolatedTask(false);

					long stime=System.currentTimeMillis();
					String handleType="";
					
					try
					{
						// Only one handler runs, chosen in this order: drain mode, bounced event,
						// deferred batch (the "isdeferredevent" header with its list in
						// "desdata"), then the normal handle.
						if (drain)
						{
							handleType = "drain";
							task.handleDrain(event);
						}
						else if(event.isBounced())
						{
							handleType = "bounce";
							task.handleBounce(event.getBounceDetails(),event);
						}
						else if(Boolean.parseBoolean(event.getHeader("isdeferredevent")))
						{
							handleType = "defer";
							task.handle((List)event.getData("desdata"));
						}
						else
						{
							handleType = "handle";
							task.handle(event);
						}
					}
					catch(Exception e)
					{
						StringBuffer buffer = new StringBuffer();
						buffer.append("TES_ERR --> TE_HANDLE_EXP Exception in sequential task evt: opr = ").append(event.getOpr()).append(" || tmname = ").append(tmName).append(" || reqid = ").append(event.getHeader("reqid")).append(" || rkey = ").append(event.getRKey()).append(" || isBounced = ").append(event.isBounced()).append(" || drain = ").append(drain);
						logger.log(Level.SEVERE, buffer.toString(), e);
						StatsDB.recordError(ComponentConstants.TES.getModuleCode(),ComponentConstants.TES.TE_HANDLE_EXP.getErrorCode(), 1);
					}
					catch(Error e)
					{
						if(threadCount.decrementAndGet() == 0)
						{
							isoEngine.shutdownIsolationManager();
						}
						activeThreadCount.decrementAndGet();
						StatsDB.recordError(ComponentConstants.TES.getModuleCode(),ComponentConstants.TES.TE_HANDLE_ERR.getErrorCode(), 1);
						threadsMap.remove(this);
						threadsIndexMap.remove(index);

						StringBuffer buffer = new StringBuffer();
						buffer.append("VS_ERR --> TE_HANDLE_ERR Error while processing in sequential TaskEngine in ").append(event.getOpr()).append(" || tmname = ").append(tmName).append(" || reqid = ").append(event.getHeader("reqid")).append(" || rkey = ").append(event.getRKey()).append(" ||  thred id = ").append(Thread.currentThread().getName());
						logger.log(Level.SEVERE,buffer.toString(),e);
						throw e;
					}
					finally
					{
						WmsTask.clear();
					}

					String prd=event.getDataAsString("prd");
					if(prd==null)
					{
						prd="unknown";
					}
					long currenttime=System.currentTimeMillis();
					long executiontime=currenttime-stime;
					// Wait time is end minus inqueuetime minus execution time. For example, with
					// inqueuetime 1000, stime 1500 and end 1700, execution is 200 ms and wait is
					// 500 ms.
					StatsDB.addData("taskenginetime",tmName,teName,event.getOpr(), 1, currenttime-inqtime-executiontime, executiontime);
					StatsDB.addData("tesoutstats", DC.getServertype(), DC.getCluster(),tmName,teName,event.getOpr(),prd,handleType,1,currenttime-inqtime-executiontime, executiontime);
					StatsDB.addData("seqstats", DC.getServertype(), DC.getCluster(),tmName,teName,event.getOpr(),index,1,currenttime-inqtime-executiontime, executiontime);
					ServerUtil.logExternal(event,"delegate","event_end");
				}
				catch(Exception exp)
				{
					StringBuffer buffer = new StringBuffer();
					buffer.append("TES_ERR --> TE_PROCESS_EXP Exception in sequential task evt: opr = ").append(event.getOpr()).append(" || tmname = ").append(tmName).append(" || reqid = ").append(event.getHeader("reqid")).append(" || rkey = ").append(event.getRKey()).append(" || isBounced = ").append(event.isBounced()).append(" || drain = ").append(drain);
					logger.log(Level.SEVERE,buffer.toString(),exp);
					StatsDB.recordError(ComponentConstants.TES.getModuleCode(),ComponentConstants.TES.TE_PROCESS_EXP.getErrorCode(), 1);
					ServerUtil.logExternal(event,"delegate","event_error:"+exp.getMessage());
				}
				
				activeThreadCount.decrementAndGet();
			}
			// Only the last dispatcher of the current version shuts the isolation manager, so
			// old-version dispatchers that exit after draining do not.
			if(threadCount.decrementAndGet() == 0 && isCurrentVersion)
			{
				logger.info("VS --> TES_SD SeqTaskManager - "+tmName+" SeqTaskEngine - "+teName+" is shutdown");

				isoEngine.shutdownIsolationManager();
			}
			threadsMap.remove(this);
			threadsIndexMap.remove(index);
		}
		protected void shutdown()
		{
			dispatchTask=false;
		}
	}

	/**
	 * Wraps one BufferedQueue whose files sit under a directory named by version. VersionControler
	 * can then delete a version's files as one directory once that version has drained.
	 */
	class SequentialTaskQueue
	{
		private BufferedQueue bq;
		private String queueName;
		private boolean isDebugEnabled=false;
		private long debugEnabledTime;
		private long debugDuration;

		public SequentialTaskQueue(String tmName, String queueName,int inMemBufSize,boolean isAREnabled,String version)
		{
			this.queueName = queueName;
			StringBuffer strBuffer=new StringBuffer();
			strBuffer.append(tmName).append("-").append(teName);
			bq = new BufferedQueue(ServerUtil.dataHome+"newbqueue"+File.separator+"tes"+File.separator+tmName+File.separator+teName+File.separator+"normal"+File.separator+version+File.separator+queueName+"_tmp", queueName, inMemBufSize,isAREnabled,"TES",strBuffer.toString());
		}

		public void add(WmsEvent event)
		{
			bq.add(event);
		}

		/**
		 * Debug recording switches itself off on the first remove after debugDuration has elapsed,
		 * so with no traffic it stays on.
		 */
		public WmsEvent remove()
		{
			WmsEvent event=null;
			event=(WmsEvent)bq.poll();

			if(isDebugEnabled)
			{
				if(event!=null)
				{
					StatsDB.addData("seqdebug", DC.getServertype(),DC.getCluster(),tmName,teName,event.getOpr(),event.getSeqID(),1);	
				}

				if(System.currentTimeMillis()-debugEnabledTime>debugDuration)
				{
					isDebugEnabled=false;
				}
			}
			return event;
		}

		/**
		 * Used only by old-version dispatchers; the timeout lets them see an empty queue and exit
		 * instead of waiting.
		 */
		public WmsEvent poll()
		{
			WmsEvent event = null;

			event = (WmsEvent) bq.poll(500);

			return event;
		}

		/**
		 * -1 drops everything, 0 or more is passed to bq.drop, and anything below -1 is rejected.
		 */
		public String drop(int drainCount)
		{
			if(drainCount<-1)
			{
				return "invalid count";
			}
			if(drainCount==-1)
			{
				if(bq.dropAll())
				{
					return "Drain completed for "+queueName;
				}
			}
			else
			{
				if(bq.drop(drainCount))
				{
					return "Drain completed for "+queueName;
				}
			}
			return "Drain failed for "+queueName;
		}
		public int size()
		{
			return bq.size();
		}

		public boolean isEmpty()
		{
			return bq.isEmpty();
		}

		public Hashtable<String, String> getStats()
		{
			return bq.getStats();
		}

		public Hashtable<String,String> getWmsQStats()
		{
			return bq.getWmsQStats();
		}

		public void clearStats()
		{
			bq.clearStats();
		}

		public void open()
		{
			bq.open();
		}

		public void close()
		{
			bq.close();
		}

		public String getname()
		{
			return queueName;
		}

		protected void enableDebug(long debugDuration)
		{
			isDebugEnabled=true;
			this.debugDuration=debugDuration;
			debugEnabledTime=System.currentTimeMillis();
		}

		protected void disableDebug()
		{
			isDebugEnabled=false;
		}
	}

	/**
	 * Runs once per start. It settles which queue version is current and signals start, then
	 * drains older versions and starts the current dispatchers.
	 */
	class VersionControler extends Thread
	{
		public VersionControler()
		{
			setName("TES/"+tesVersion+"-"+tmName+"-"+teName+"-versioncontroler");
		}

		public void run()
		{
			try
			{
				// The meta file holds "versions", a comma list in creation order, and for each
				// version the number of queues it had.
				Properties versionDetails=ServerUtil.getProperties(seqDir+teName+".meta");
				logger.info("VS --> versionDetails = "+versionDetails+" for taskmanager - "+tmName+" taskengine - "+teName);

				if(versionDetails!=null)
				{
					String versions=versionDetails.get("versions").toString();
					ArrayList<String> versionList=CommonUtil.getList(versions);
					ConcurrentHashMap<Integer, SequentialTaskQueue> map=null;

					// Queues are rebuilt for every listed version that has a count; map ends up
					// holding the last version built.
					for(String version:versionList)
					{
						if(versionDetails.containsKey(version))
						{
							int queueSize=Integer.parseInt((String)versionDetails.get(version));
							map=new ConcurrentHashMap<Integer, SequentialTaskQueue>();

							for(int i=0;i<queueSize;i++)
							{
								SequentialTaskQueue que = new SequentialTaskQueue(tmName, teName+"-"+i, inMemBufSize, isAREnabled, version); 
								map.put(i, que);
							}
							queuesMap.put(version, map);
						}
					}

					if(map==null)
					{
						map=new ConcurrentHashMap<Integer, SequentialTaskQueue>();
					}

					// The last version is reused only if its queue count matches workerThreads.
					// Otherwise a new version named by the current time is appended. For example,
					// versions=v1 with v1=4 and 6 workers now gives a new version v2 with 6 queues
					// and "versions=v1,v2", and v1 is drained below.
					if(map.size()==workerThreads)
					{
						currentQueueMap=map;
					}
					else
					{
						map=new ConcurrentHashMap<Integer, SequentialTaskQueue>();
						String version=Long.toString(System.currentTimeMillis());

						for(int i=0;i<workerThreads;i++)
						{
							SequentialTaskQueue que = new SequentialTaskQueue(tmName, teName+"-"+i, inMemBufSize, isAREnabled, version); 
							map.put(i, que);
						}
						queuesMap.put(version, map);
						versions=versions+","+version;
						versionList.add(version);
						versionDetails.setProperty("versions", versions);
						versionDetails.setProperty(version,Long.toString(workerThreads));
						currentQueueMap=map;

						try
						{
							versionDetails.store(new FileOutputStream(seqDir+teName+".meta"), null);
						}
						catch (IOException e)
						{
							logger.log(Level.SEVERE,"VS_ERR --> Exception in writing properties", e);
						}
						logger.info("VS --> New Version created versionID = "+version+" workers count = "+workerThreads);
					}

					logger.info("VS --> Seq queuesMap = "+queuesMap+" for taskmanager - "+tmName+" taskengine - "+teName);

					// The signal comes right after currentQueueMap is set and before any draining,
					// so handle can queue into the current version while older versions drain.
					try
					{
						versionLock.lock();
						versionCondition.signal();
					}
					finally
					{
						versionLock.unlock();
					}

					// Older versions are drained one at a time; stopping the engine abandons the rest.
					versionLoop:
					for(int i=0;i<versionList.size()-1;i++)
					{
						// Reads the version at each index of versionList; the last entry is the
						// current version and is skipped here.
						String version=versionList.get(i);
						if(versionDetails.containsKey(version))
						{
							long time=System.currentTimeMillis();
							logger.info("VS --> taskmanager - "+tmName+" taskengine - "+teName+" draining version id - "+version);
							int queueSize=Integer.parseInt((String)versionDetails.get(version));
							ConcurrentHashMap<Integer, SequentialTaskQueue> versionQueuemap=queuesMap.get(version);

							// These dispatchers take over the old indices in threadsIndexMap while
							// the old version drains.
							for(int j=0;j<queueSize;j++)
							{
								TaskDispatcher taskDispatcher = new TaskDispatcher(tmName, teName, versionQueuemap.get(j), j, false);
								taskDispatcher.start();
								threadsMap.put(taskDispatcher, 0);
								threadsIndexMap.put(j, taskDispatcher);
							}
							try
							{
								// The pause gives the new threads time to increment threadCount
								// before it is tested for zero.
								Thread.sleep(1000);
							}
							catch (InterruptedException e)
							{
								logger.fine("InterruptedException int VersionControler");
							}

							do
							{
								// No current dispatchers exist yet, so a zero threadCount means
								// every old-version dispatcher found its queue empty. The version
								// is then removed from the meta file, from queuesMap and from
								// disk.
								if(threadCount.get()==0)
								{
									logger.info("VS --> taskmanager - "+tmName+" taskengine - "+teName+"version id = "+version+" is drained in "+(System.currentTimeMillis()-time)+" ms ");
									versionDetails.remove(version);

									ArrayList<String> list=CommonUtil.getList(versions);
									list.remove(version);

									versionDetails.setProperty("versions", CommonUtil.getString(list));
									try
									{
										versionDetails.store(new FileOutputStream(seqDir+teName+".meta"),null);
									}
									catch (IOException e)
									{
										logger.log(Level.SEVERE,"VS_ERR --> Exception in writing properties", e);
									}

									queuesMap.remove(version);
									deleteRecursive(new File(ServerUtil.dataHome+"newbqueue"+File.separator+"tes"+File.separator+tmName+File.separator+teName+File.separator+"normal"+File.separator+version+File.separator));
									continue versionLoop;
								}

								try
								{
									Thread.sleep(1000);
								}
								catch (InterruptedException e)
								{
									logger.fine("InterruptedException int VersionControler");
								}
							}
							while(!stopEngine);
							// Reached only when stopEngine was set while waiting; the remaining
							// versions stay in the meta file, and the check below skips starting
							// the current dispatchers.
							break;
						}
					}			

					if(!stopEngine)
					{
						// The current dispatchers start only after every older version has
						// drained, so a sequence ID's older queued events are handled before its
						// newer ones. The meta file then lists only this version.
						String version=versionList.get(versionList.size()-1);
						int queueSize=Integer.parseInt((String)versionDetails.get(version));
						ConcurrentHashMap<Integer, SequentialTaskQueue> versionQueuemap=queuesMap.get(version);

						for(int j=0;j<queueSize;j++)
						{
							
							TaskDispatcher taskDispatcher = new TaskDispatcher(tmName, teName, versionQueuemap.get(j), j, true);
							taskDispatcher.start();
							threadsMap.put(taskDispatcher, 0);
							threadsIndexMap.put(j, taskDispatcher);
						}
						versionDetails.setProperty("versions", version);
						try
						{
							versionDetails.store(new FileOutputStream(seqDir+teName+".meta"), null);
						}
						catch (IOException e)
						{
							logger.log(Level.SEVERE,"VS_ERR --> Exception in writing properties", e);
						}
					}
				}

				else
				{
					currentQueueMap=new ConcurrentHashMap<Integer, SequentialTaskQueue>();
					String version=Long.toString(System.currentTimeMillis());
					for(int i=0;i<workerThreads;i++)
					{
						SequentialTaskQueue que = new SequentialTaskQueue(tmName, teName+"-"+i, inMemBufSize, isAREnabled, version); 
						currentQueueMap.put(i, que);
						TaskDispatcher taskDispatcher = new TaskDispatcher(tmName, teName, que, i, true);
						taskDispatcher.start();
						threadsMap.put(taskDispatcher, 0);
						threadsIndexMap.put(i, taskDispatcher);
					}

					versionDetails=new Properties();
					versionDetails.setProperty("versions", version);
					versionDetails.setProperty(version,Long.toString(workerThreads));
					queuesMap.put(version, currentQueueMap);

					try {
						versionDetails.store(new FileOutputStream(seqDir+teName+".meta"), null);
					} catch (IOException e) {
						logger.log(Level.SEVERE,"VS_ERR --> Exception in writing properties", e);
					}

					logger.info("VS --> New Version created versionID = "+version+" workers count = "+workerThreads);

					try
					{
						versionLock.lock();
						versionCondition.signal();
					}
					finally
					{
						versionLock.unlock();
					}
				}
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE,"VS_ERR --> Exception in VersionController for SequentialTaskEngine ",e);
				currentQueueMap=new ConcurrentHashMap<Integer, SequentialTaskQueue>();
				String version=Long.toString(System.currentTimeMillis());
				for(int i=0;i<workerThreads;i++)
				{
					SequentialTaskQueue que = new SequentialTaskQueue(tmName, teName+"-"+i, inMemBufSize, isAREnabled, version); 
					currentQueueMap.put(i, que);
					TaskDispatcher taskDispatcher = new TaskDispatcher(tmName, teName, que, i, true);
					taskDispatcher.start();
					threadsMap.put(taskDispatcher, 0);
					threadsIndexMap.put(i, taskDispatcher);
				}

				Properties versionDetails=new Properties();
				versionDetails.setProperty("versions", version);
				versionDetails.setProperty(version,Long.toString(workerThreads));
				queuesMap.put(version, currentQueueMap);

				try {
					versionDetails.store(new FileOutputStream(seqDir+teName+".meta"), null);
				} catch (IOException exp) {
					logger.log(Level.SEVERE,"VS_ERR --> Exception in writing properties", exp);
				}

				logger.info("VS --> New Version created versionID = "+version+" workers count = "+workerThreads);

				try
				{
					versionLock.lock();
					versionCondition.signal();
				}
				finally
				{
					versionLock.unlock();
				}
			}
		}
	}

	/**
	 * Access-ordered LinkedHashMap, so a get counts as use. The capacity of maxEntries + 1 with a
	 * load factor of 1.0 avoids resizing before eviction starts.
	 */
	private static class LruCacheMap<K, V> extends LinkedHashMap<K, V>
	{

		private final int maxEntries;

		public LruCacheMap(int maxEntries)
		{
			super(maxEntries + 1, 1.0f, true);
			this.maxEntries = maxEntries;
		}

		/**
		 * Evicts after each insert once the size is above the limit. For example, with a limit of
		 * 2, inserting a, b and then c evicts a, unless a was read after b was inserted.
		 */
		@Override
		protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
		{
			return super.size() > maxEntries;
		}
	}
	/**
	 * Children are deleted before their directory because File.delete does not remove a non-empty
	 * directory.
	 */
	private static void deleteRecursive(File file)
	{
		if (file.isDirectory())
		{
			for (File subfiles : file.listFiles())
				deleteRecursive(subfiles);
		}
		file.delete();
	}	

	public String toString()
	{
		return "Task Engine : " + teName + " - " + inMemBufSize + " - " + workerThreads;
	}
}
