/*
 * Keeps a static registry of named task managers and routes events, chain calls, admin commands
 * and statistics queries to them by name. Each manager is either sequential or thread-pooled, and
 * is built from the taskmanager.conf properties file by initialise or added one at a time by
 * startManager. Every manager sits in the combined map and in exactly one of the two kind-specific
 * maps, and commands that only one kind supports look only in that kind's map. Shutdown counts the
 * managers it stops, then waits on a lock condition until the last one reports back through
 * shutdownCompleted with the current initialisation version. Drain polls queue sizes and active
 * thread counts until all reach zero or a time limit passes.
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is for creating, performing task operation and retrieving status.
 */
public class TaskExecutorService
{
  private static Logger logger = Logger.getLogger(TaskExecutorService.class.getName());

  /**
   * Directory that holds taskmanager.conf: the server home followed by conf/taskmanager, ending
   * with a separator so a file name can be appended directly.
   */
  private static String tmConfDir = ServerUtil.serverHome + File.separator + "conf" + File.separator + "taskmanager" + File.separator;
	/**
	 * Every registered manager by name. parallelTaskManager and seqTaskManager hold the same
	 * objects split by kind, and initialise, startManager and stopManager update the maps together
	 * so they stay in step.
	 */
	private static HashMap<String,AbsTaskManager> taskManager = new HashMap<String,AbsTaskManager> ();
  private static HashMap<String,TaskManager> parallelTaskManager = new HashMap<String,TaskManager> ();
  private static HashMap<String,SequentialTaskManager> seqTaskManager = new HashMap<String,SequentialTaskManager> ();
	/**
	 * Number of managers still expected to report through shutdownCompleted. It is created in
	 * initialise, so it is null until the first initialise call; shutdown checks isInitialized
	 * before touching it.
	 */
	private static AtomicLong managerCountForShutdown;
	/**
	 * Applied to each manager created later by initialise or startManager. The no-argument
	 * enablePrdStats and disablePrdStats change it; the per-name variants do not.
	 */
	private static boolean prdstatsenabled = true;
  /**
   * Set only after every configured manager has initialised, and cleared by the last matching
   * shutdownCompleted callback.
   */
  protected static boolean isInitialized = false;
  /** TES initialization version and task manager version **/
  private static String version = "";

  /**
   * Upper bound in milliseconds, 120000 or two minutes, on how long shutdown waits for all counted
   * managers to report completion.
   */
  protected static final long MAX_AR_PREPARE_TIME =120000; //2mins
  protected static final long MAX_AR_PERFORM_TIME =3000; //3secs
  /**
   * Stops a second shutdown from starting while one runs, and is also checked by drain. Set by
   * shutdown, cleared by initialise and by the last shutdownCompleted callback.
   */
  protected static boolean isShutDownInProgress = false;
  /**
   * True while shutdown(true) runs, so the progress and status reports count only AR-enabled
   * managers.
   */
  protected static boolean isARInProgress = false;

  /**
   * Pairs with shutDownCompleted. shutdown holds the lock from before it stops any manager until
   * await releases it, and shutdownCompleted signals only while holding it, so the final signal
   * cannot arrive before the wait has begun.
   */
  private static ReentrantLock shutDownLock = new ReentrantLock();
  private static Condition shutDownCompleted = shutDownLock.newCondition();

	/**
	 * Latest completion percentage each manager reported through updateShutdownStatus, keyed by
	 * manager name; read by the shutdown progress and status methods.
	 */
	private static Hashtable<String,Integer> shutdownStatus = new Hashtable<String,Integer>();
  protected static final String TES_THREAD_PREFIX = "TES/";

	/**
	 * Initialize TaskExecutorService - create task managers.
	 */
	public static boolean initialise()
	{
    // A call while already initialised only logs and returns false. Initialising again after a
    // completed shutdown is allowed, because the last shutdownCompleted clears isInitialized.
    if(!isInitialized)
    {
      try
      {
        // A fresh version for each initialisation. Managers receive it, and shutdownCompleted
        // ignores callbacks carrying a different one, so reports from managers of an earlier run
        // don't count against the current shutdown.
        version = Long.toString(System.currentTimeMillis());
        Properties tconf = ServerUtil.getProperties(tmConfDir + "taskmanager.conf");
        managerCountForShutdown = new AtomicLong();

        // Each property name is a manager name, and its value is a comma list: time limit,
        // sequential flag, core pool size, max pool size, keep-alive time, AR flag. For example
        // "5000,false,10,20,60000,true" builds a pooled manager with limit 5000, a pool of 10 to
        // 20 threads, keep-alive 60000 and AR on.
        for (String tmName: tconf.stringPropertyNames())
        {
          String value = tconf.getProperty(tmName);
          long timelimit = -1;
          String timeLimit = value.split(",")[0];
          // An empty or non-numeric first field leaves the time limit at -1.
          if(!CommonUtil.isEmpty(timeLimit))
          {
            try
            {
              timelimit =  Long.parseLong(timeLimit);
            }
            catch(Exception e)
            {
              timelimit =  -1;
            }
          }

          boolean isSequential;
          // Boolean.parseBoolean never throws and is true only for "true" in any letter case. The
          // catch therefore covers only a missing second field, which makes the manager pooled.
          try
          {
            String s = value.split(",")[1];
            isSequential = Boolean.parseBoolean(s);
          }
          catch(Exception e)
          {
            isSequential = false;
          }

          //isAREnabled should be "true" or "false"
          boolean isAREnabled ;
          // A missing sixth field enables AR, but any present value other than "true" disables it.
          try
          {
            String s = value.split(",")[5];
            isAREnabled = Boolean.parseBoolean(s);
          }
          catch(Exception e)
          {
            isAREnabled = true;
          }

          if(isSequential)
          {
            SequentialTaskManager tm = new SequentialTaskManager();
            // A manager that fails to initialise ends the loop with false, so isInitialized is not
            // set.
            if(tm.initialize(tmName, version, timelimit , isAREnabled))
            {
		          if(prdstatsenabled)
		          {
		            tm.enablePrdStats();
		          }
		          taskManager.put(tmName, tm);
              seqTaskManager.put(tmName, tm);
            }
            else
            {
              logger.log(Level.SEVERE , "TES_ERR --> TaskExecutorService is not initialized ");
              return false;
            }
          }
          else
          {
            // The pool fields are read only for pooled managers; a missing or non-numeric core or
            // max size becomes 0.
            int corePoolSize;
            try
            {
              corePoolSize = Integer.parseInt(value.split(",")[2]);
            }
            catch(Exception e)
            {
              corePoolSize =0;
            }

            int maxPoolSize;
            try
            {
              maxPoolSize = Integer.parseInt(value.split(",")[3]);
            }
            catch(Exception e)
            {
              maxPoolSize = 0;
            }

            // Keep-alive falls back to 60000 when the fifth field is missing or non-numeric. The
            // initial 0 is always overwritten, either by the parsed value or by the fallback.
            int keepAliveTime = 0;
            try
            {
              keepAliveTime = Integer.parseInt(value.split(",")[4]);
            }
            catch(Exception e)
            {
              keepAliveTime = 60000;
            }

            TaskManager tm = new TaskManager();
            if(tm.initialize(tmName, version, timelimit, corePoolSize, maxPoolSize, keepAliveTime,isAREnabled))
            {
		          if(prdstatsenabled)
		          {
		            tm.enablePrdStats();
		          }
              taskManager.put(tmName, tm);
              parallelTaskManager.put(tmName, tm);
            }
            else
            {
              logger.log(Level.SEVERE , "TES_ERR --> TaskExecutorService is not initialized ");
              return false;
            }
          }
        }
        logger.info("TES --> TaskExecutorService is initialized version : "+version);
        // Reached only after every configured manager is built. The flags are reset here so state
        // left by a previous shutdown doesn't block the next one.
        StatusCollector.register(new TESStatusCollector());
        isInitialized = true;
        isShutDownInProgress = false;
        isARInProgress = false;
        return true;
      }
      catch(Exception e)
      {
        // Any exception from reading the config or building managers lands here. It is recorded as
        // a TES initialisation error in the stats store, and isInitialized stays false.
        logger.log(Level.SEVERE , "TES_ERR --> TES_INITIALIZATION_FAILED ", e);
        StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TES_INITIALIZATION_FAILED.getErrorCode(), 1L);
        return false;
      }
    }
    else
    {
      logger.info("TES_ERR --> TaskExecutorService is already initialized version : "+version);
    }
    return false;
	}
	
	/**
	 * Start a new TaskManager with properties
	 * @param  	tmName
	 * @param  	isSequential 
	 * @param  	corePoolSize 
	 * @param  	maxPoolSize 
	 * @param  	keepAliveTime 
	 * @return	true  if TaskManager is started successfully
	 *          false if TaskManager already exists in TES or could not be initialized.
	 */
	public static boolean startManager(String tmName, boolean isSequential, int corePoolSize, int maxPoolSize, int keepAliveTime)
	{
		boolean status = false;

		// This check uses the combined map, so names are unique across both kinds. An existing
		// name returns false and the existing manager is left untouched.
		if(taskManager.containsKey(tmName))
		{
			logger.info("TES_ERR --> TaskManager is already initialized " + tmName);
			return status;
		}

		if(isSequential)
		{
			SequentialTaskManager tm = new SequentialTaskManager();
      // Managers started here get their own timestamp as version instead of the service version,
      // no time limit (-1) and AR disabled.
      status = tm.initialize(tmName, ""+System.currentTimeMillis(), -1L, false);
      if(prdstatsenabled)
      {
        tm.enablePrdStats();
      }
			if(status)
			{
				taskManager.put(tmName, tm);
				seqTaskManager.put(tmName, tm);
			}
		}
		else
		{
			TaskManager tm = new TaskManager();
      status = tm.initialize(tmName, ""+System.currentTimeMillis(), -1L, corePoolSize, maxPoolSize, keepAliveTime, false);
      if(prdstatsenabled)
      {
        tm.enablePrdStats();
      }
			if(status)
			{
				taskManager.put(tmName, tm);
				parallelTaskManager.put(tmName, tm);
			}
		}
		return status;
	}

	/**
	 * Stop the task manager
	 * @param  	tmName -> task manager name
	 * @return	true  if task manager is stopped successfully
	 *          false if task manager is not stopped due to timeout
	 */
	public static boolean stopManager(String tmName)
	{
		// An unknown name returns true without doing anything.
		boolean status = true;
		if(taskManager.containsKey(tmName))
		{
			// Polls every 100 ms for the queues to empty. The counter check fires on the 2401st
			// pass, so the wait lasts about 240 seconds before status becomes false. The manager
			// is shut down whether or not the queues emptied.
			int size = taskManager.get(tmName).getTotalQueueSize();
			int counter = 0;
			while(size > 0)
			{
				try
				{
					Thread.sleep(100);
				}
				catch(InterruptedException e)
				{
					logger.fine("TES_ERR --> InterruptedException");
				}
				size = taskManager.get(tmName).getTotalQueueSize();
				if(counter++ == 2400)
				{
					logger.info("TES_ERR --> TaskManager Timeout in clearing queue");
					status = false;
					break;
				}
			}

			taskManager.get(tmName).shutdown();

			counter = 0;
			// After shutdown, polls active threads the same way for about 60 seconds (601 passes
			// of 100 ms). It then stops the engines and removes the name from all three maps, even
			// if either wait timed out.
			int threads = taskManager.get(tmName).getActiveThreadCount();
			while(threads > 0)
			{
				try
				{
					Thread.sleep(100);
				}
				catch(InterruptedException e)
				{
					logger.fine("TES_ERR --> InterruptedException");
				}
				threads = taskManager.get(tmName).getActiveThreadCount();
				if(counter++ == 600)
				{
					logger.info("TES_ERR --> TaskManager Timeout in stopping threads");
					status = false;
					break;
				}
			}

			taskManager.get(tmName).stopAllEngines();
			taskManager.remove(tmName);
			parallelTaskManager.remove(tmName);
			seqTaskManager.remove(tmName);
		}
		return status;
	}
	
	/**
	 * Execute task with TaskEvent 
	 * @param  	event
	 */
  public static void execute(WmsEvent event)
  {
    // The default form asks the manager to duplicate the event.
    execute(event, true);
  }

	/**
	 * Signs the event before routing it. A non-empty manager name must be registered, since
	 * HashMap.get returns null for an unknown name. An empty name goes to the static taskengine
	 * TaskManager, which takes no duplication flag.
	 */
	public static void execute(WmsEvent event, boolean needsDuplication)
	{
		event.sign();
		if(!CommonUtil.isEmpty(event.getManager()))
		{
			taskManager.get(event.getManager()).delegate(event, needsDuplication);
		}
		else
		{
			com.adventnet.wms.servercommon.taskengine.TaskManager.delegate(event);
		}
	}

	/**
	 * Chain Task to Next Task.
	 * @param  	event
	 */
	public static boolean chain(WmsEvent event)
	{
		// Routes by the "tmname" header rather than by the event's manager field. The same rules
		// as execute apply: a named manager must be registered, and an empty header falls back to
		// the taskengine TaskManager.
		if(!CommonUtil.isEmpty(event.getHeader("tmname")))
		{
			return taskManager.get(event.getHeader("tmname")).chain(event);
		}
		else
		{
			return com.adventnet.wms.servercommon.taskengine.TaskManager.chain(event);
		}
	}

	public static AbsTaskManager get(String taskManagerName)
	{
		return taskManager.get(taskManagerName);
	}

  /**
   * Builds a new list of the managers registered at call time; later changes to the registry don't
   * affect it.
   */
  public static List<AbsTaskManager> getAll()
  {
    List<AbsTaskManager> taskManagersList = new ArrayList<AbsTaskManager>();
    for(String taskManagerName: taskManager.keySet())
    {
      taskManagersList.add(taskManager.get(taskManagerName));
    }
    return taskManagersList;
  }

	public static void printTrace(String tmName, WmsEvent event, String method)
	{
		if(taskManager.containsKey(tmName))
		{
			taskManager.get(tmName).printTrace(event, method);
		}
	}

	/**
	 * One entry per manager, keyed by name. Hashtable rejects null values, so each manager must
	 * return a non-null map.
	 */
	public static Hashtable<String,Hashtable<String,ArrayList<Hashtable<String,String>>>> getWmsQStats()
	{
		Hashtable<String,Hashtable<String,ArrayList<Hashtable<String,String>>>> wmsQStats = new Hashtable<String,Hashtable<String,ArrayList<Hashtable<String,String>>>>();

		for (String tmName : taskManager.keySet())
		{
			wmsQStats.put(tmName,taskManager.get(tmName).getWmsQStats());
		}
		return wmsQStats;
	}

	/**
	 * Single-manager lookups like this one return null for an unknown name instead of throwing.
	 */
	public static Hashtable<String,ArrayList<Hashtable<String,String>>> getWmsQStats(String tmName )
	{
		if(taskManager.containsKey(tmName))
		{
			return taskManager.get(tmName).getWmsQStats();
		}
		return null;
	}

	/**
	 * Applies to every registered manager. The named variant below does nothing for an unknown
	 * name.
	 */
	public static void initiateDrain()
	{
		for (String tmName : taskManager.keySet())
		{
			taskManager.get(tmName).initiateDrain();
		}
	}

	/**
	 *  Initiate Drain to all the TaskEngineQueue in TaskManager.
	 *  @param      taskManagerName 
	 */
	public static void initiateDrain(String taskManagerName)
	{
		if(taskManager.containsKey(taskManagerName))
		{
			taskManager.get(taskManagerName).initiateDrain();
		}
	}

	/**
	 * Undoes initiateDrain on every registered manager.
	 */
	public static void stopDrain()
	{
		for (String tmName : taskManager.keySet())
		{
			taskManager.get(tmName).stopDrain();
		}
	}

    /**
	 *  Stop Drain to all the TaskEngineQueue in TaskManager.
	 *  @param      taskManagerName
	 */
	public static void stopDrain(String taskManagerName)
	{
		if(taskManager.containsKey(taskManagerName))
		{
			taskManager.get(taskManagerName).stopDrain();
		}
	}

  /**
  *  Stops all the TaskEngineQueue in All the TaskManager.
  */
	public static void stopAllEngines()
	{
		// Stops the engines in every manager without waiting for queues or threads, unlike
		// stopManager, and leaves the managers registered.
		for (String tmName : taskManager.keySet())
		{
			taskManager.get(tmName).stopAllEngines();
		}
	}

	/**
	 * Get Statistics data of all the TaskEngineQueue in All the TaskManager.
	 * @return	ConcurrentHashMap
	 */
	public static ConcurrentHashMap<String,ConcurrentHashMap<String,AtomicLong>> getStats()
	{
		// Per-manager counters keyed by manager name. ConcurrentHashMap rejects null values, so
		// every manager must return non-null stats.
		ConcurrentHashMap<String,ConcurrentHashMap<String,AtomicLong>> details = new ConcurrentHashMap<String,ConcurrentHashMap<String,AtomicLong>>();

		for (String tmName : taskManager.keySet())
		{
			details.put(tmName,taskManager.get(tmName).getStats());
		}
		return details;
	}

	/**
	 * Get Statistics data of all the TaskEngineQueue in given TaskManager.
	 * @param   tmName
	 * @return	ConcurrentHashMap
	 */
  public static ConcurrentHashMap<String,AtomicLong> getStats(String tmName)
	{
		if(taskManager.containsKey(tmName))
		{
			return taskManager.get(tmName).getStats();
		}
		return null;
	}

	/**
	 * Reset All the Statistics Data of TaskEngine in All the TaskManager. 
	 */
	public static void resetStats()
	{
		// Clears the counters in every manager; the named form ignores unknown names.
		for (String tmName : taskManager.keySet())
		{
			taskManager.get(tmName).resetStats();
		}
	}

	/**
	 * Reset All the Statistics Data of TaskEngine in given TaskManager. 
	 * @param   tmName 
	 */
	public static void resetStats(String tmName)
	{
		if(taskManager.containsKey(tmName))
		{
			taskManager.get(tmName).resetStats();
		}
	}

  /**
	 * Enable Product based statistics of Task(s).
   */
	public static void enablePrdStats()
	{
		// Setting the flag before the loop also makes managers created later start with prd stats.
		prdstatsenabled = true;
		for (String tmName : taskManager.keySet())
		{
			taskManager.get(tmName).enablePrdStats();
		}
	}

  /**
	 * Enable Product based statistics of Task(s) in given TaskManager.
	 * @param   tmName
   */
	public static void enablePrdStats(String tmName)
	{
		if(taskManager.containsKey(tmName))
		{
			taskManager.get(tmName).enablePrdStats();
		}
	}

  /**
	 * Disable Product based statistics of Task(s).
   */
	public static void disablePrdStats()
	{
		// Ordered like enablePrdStats: the flag also governs managers created afterwards.
		prdstatsenabled = false;
		for (String tmName : taskManager.keySet())
		{
			taskManager.get(tmName).disablePrdStats();
		}
	}
	/**
	 * Disable Product based statistics of Task(s) in given TaskManager.
	 * @param   tmName
   */
	public static void disablePrdStats(String tmName)
	{
		if(taskManager.containsKey(tmName))
		{
			taskManager.get(tmName).disablePrdStats();
		}
	}

  /**
	 * Get the Product based statistics for all task manager of Task(s).
   */
	public static ConcurrentHashMap<String,ConcurrentHashMap<String,Hashtable<String,AtomicLong>>> getPrdStats()
	{
		// Product statistics of all managers, keyed by manager name; each value must be non-null
		// for ConcurrentHashMap.
		ConcurrentHashMap<String,ConcurrentHashMap<String,Hashtable<String,AtomicLong>>> details = new ConcurrentHashMap<String,ConcurrentHashMap<String,Hashtable<String,AtomicLong>>>();

		for (String tmName : taskManager.keySet())
		{
			details.put(tmName,taskManager.get(tmName).getPrdStats());
		}
		return details;
	}

	/**
	 * Get the Product based statistics of Task(s) in given task manager.
	 * @param   tmName
   */
	public static ConcurrentHashMap<String,Hashtable<String,AtomicLong>> getPrdStats(String tmName)
	{
		if(taskManager.containsKey(tmName))
		{
			return taskManager.get(tmName).getPrdStats();
		}
		return null;
	}

  /**
	 * Reset the Product based statistics for Task(s) of all task managers.
   */
	public static void resetPrdStats()
	{
		for (String tmName : taskManager.keySet())
		{
			taskManager.get(tmName).resetPrdStats();
		}
	}

  /**
	 * Reset the Product based statistics for Task(s) in given task manager.
	 * @param   tmName
   */
	public static void resetPrdStats(String tmName)
	{
		if(taskManager.containsKey(tmName))
		{
			taskManager.get(tmName).resetPrdStats();
		}
	}

	/**
	 * Get Queue Statistics data of all the TaskEngineQueue in All the TaskManager.
	 * @return	Hashtable
	 */
	public static Hashtable<String,Hashtable<String,Hashtable<String,String>>> getQueStats()
	{
		// Queue statistics of all managers, keyed by manager name.
		Hashtable<String,Hashtable<String,Hashtable<String,String>>> details = new Hashtable<String,Hashtable<String,Hashtable<String,String>>>();
		for (String tmName : taskManager.keySet())
		{
			details.put(tmName,taskManager.get(tmName).getQueStats());
		}
		return details;
	}

  public static Hashtable<String,Hashtable<String,String>> getQueStats(String tmName)
  {
		if(taskManager.containsKey(tmName))
    {
      return taskManager.get(tmName).getQueStats();
    }
    return null;
  }
  /**
   * Clears queue statistics in every manager; the named variant ignores unknown names.
   */
  public static void clearQueStats()
  {
		for (String tmName : taskManager.keySet())
		{
			taskManager.get(tmName).clearQueStats();
		}
  }

	public static void clearQueStats(String tmName)
  {
		if(taskManager.containsKey(tmName))
    {
      taskManager.get(tmName).clearQueStats();
    }
  }

  /**
   * For an unknown manager name, every event is reported as not disabled.
   */
  public static boolean isDisabledEvent(String tmName,WmsEvent event)
  {
    if(taskManager.containsKey(tmName))
      return taskManager.get(tmName).isDisabledEvent(event);
    else
      return false;
  }

  /**
   * Only sequential managers support debugging. A pooled or unknown name gets "invalid
   * taskenginename" and no manager is called.
   */
  public static String enableDebug(String tmName,String teName,int queueid,long duration)
  {
    String status = "invalid taskenginename";
    if(seqTaskManager.containsKey(tmName))
    {
      status = seqTaskManager.get(tmName).enableDebug(teName,queueid,duration);
    }
    return status ;
  }

  /**
   * Mirrors enableDebug: only sequential managers are consulted.
   */
  public static String disableDebug(String tmName,String teName,int queueid)
  {
    String status = "invalid taskenginename";
    if(seqTaskManager.containsKey(tmName))
    {
      status = seqTaskManager.get(tmName).disableDebug(teName,queueid);
    }
    return status ;
  }

  /**
   * Only pooled managers have resizable pools. A sequential or unknown name is ignored and no
   * status is returned.
   */
  public static void setPoolSize(String tmName, int corePoolSize, int maximumPoolSize)
  {
    if(parallelTaskManager.containsKey(tmName))
    {
      parallelTaskManager.get(tmName).setPoolSize(corePoolSize, maximumPoolSize);
    }
  }

	/**
	 * The drain, block, unblock and drop commands pass the manager's status text through, or
	 * return "invalid taskmanager name" when the name is not registered.
	 */
	public static String drainQueue(String tmName, String teName, String queueID, int drainCount, boolean isIsolation)
	{
    String status;
		if(taskManager.containsKey(tmName))
		{
			status = taskManager.get(tmName).drainQueue(teName,queueID,drainCount,isIsolation);
		}
		else
		{
			status="invalid taskmanager name";
		}
    return status;
	}

  public static String blockManager(String tmName)
	{
    String status;
		if(taskManager.containsKey(tmName))
		{
			status = taskManager.get(tmName).blockAllEngines();
		}
		else
		{
			status="invalid taskmanager name";
		}
    return status;
	}

  public static String blockEngine(String tmName,String teName)
	{
    String status;
		if(taskManager.containsKey(tmName))
		{
			status = taskManager.get(tmName).blockEngine(teName);
		}
		else
		{
			status="invalid taskmanager name";
		}
    return status;
	}

	public static String blockTask(String tmName,String teName,String task)
	{
    String status;
		if(taskManager.containsKey(tmName))
		{
			status = taskManager.get(tmName).blockTask(teName,task);
		}
		else
		{
			status="invalid taskmanager name";
		}
    return status;
	}

  public static String dropTask(String tmName,String teName,String task, int count)
  {
    String status;
    if(taskManager.containsKey(tmName))
    {
      status = taskManager.get(tmName).dropTask(teName,task, count);
    }
    else
    {
      status="invalid taskmanager name";
    }
    return status;
  }

  /**
   * The scope narrows by which arguments are null. A null manager name blocks the key in every
   * manager and ignores teName and task. A null engine blocks it across the named manager, and a
   * null task blocks it on that engine. Otherwise it is blocked only for that task.
   */
  public static String blockRkey(String tmName,String teName,String task,String rkey)
  {
    String status;
		if(tmName == null)
		{
			for(String name:taskManager.keySet())
      {
	    	taskManager.get(name).blockRkey(rkey);
      }
			// In the all-managers case the per-manager results are discarded and only this summary
			// text is returned.
			status = " blocked rkey - "+rkey;
		}
		else if(taskManager.containsKey(tmName))
		{
			if(teName == null)
      {
				status = taskManager.get(tmName).blockRkey(rkey);
      }
			else if(task == null)
      {
				status = taskManager.get(tmName).blockRkey(teName,rkey);
      }
			else
      {
				status = taskManager.get(tmName).blockRkey(teName,task,rkey);
      }
		}
		else
		{
			status="invalid taskmanager name";
		}
    return status;
  }

  /**
   * Uses the same null-driven scoping as blockRkey, for a product value. With a null manager name,
   * every manager's result is discarded.
   */
  public static String blockPrd(String tmName,String teName,String task,String prd)
  {
    String status;
    if(tmName == null)
    {
      for(String name:taskManager.keySet())
      {
        taskManager.get(name).blockPrd(prd);
      }
      status="invalid taskmanager name";
    }
    else if(taskManager.containsKey(tmName))
    {
      if(teName == null)
      {
        status = taskManager.get(tmName).blockPrd(prd);  
      }
      else if(task == null)
      {
        status = taskManager.get(tmName).blockPrd(teName,prd);
      }
      else
      {
        status = taskManager.get(tmName).blockPrd(teName,task,prd);
      }
    }
    else
    {
      status="invalid taskmanager name";
    }
    return status;
  }

  public static String unblockManager(String tmName)
	{
    String status;
		if(taskManager.containsKey(tmName))
		{
			status = taskManager.get(tmName).unblockAllEngines();
		}
		else
		{
			status="invalid taskmanager name";
		}
    return status;
	}

  public static String unblockEngine(String tmName,String teName)
	{
    String status;
		if(taskManager.containsKey(tmName))
		{
			status = taskManager.get(tmName).unblockEngine(teName);
		}
		else
		{
			status="invalid taskmanager name";
		}
    return status;
	}

	public static String unblockTask(String tmName,String teName,String task)
	{
    String status;
		if(taskManager.containsKey(tmName))
		{
			status = taskManager.get(tmName).unblockTask(teName,task);
		}
		else
		{
			status="invalid taskmanager name";
		}
    return status;
	}

  /**
   * Mirror of blockRkey: a null manager name unblocks in every manager, and the engine and task
   * arguments narrow the scope.
   */
  public static String unblockRkey(String tmName,String teName,String task,String rkey)
  {
    String status;
		if(tmName == null)
		{
			for(String name:taskManager.keySet())
      {
	    	taskManager.get(name).unblockRkey(rkey);
      }
			status="invalid taskmanager name";
		}
		else if(taskManager.containsKey(tmName))
		{
			if(teName == null)
      {
				status = taskManager.get(tmName).unblockRkey(rkey);	
      }
			else if(task == null)
      {
				status = taskManager.get(tmName).unblockRkey(teName,rkey);
      }
			else
      {
				status = taskManager.get(tmName).unblockRkey(teName,task,rkey);
      }
		}
		else
		{
			status="invalid taskmanager name";
		}
    return status;
  }

  /**
   * Mirror of blockPrd, with the same null-driven scoping.
   */
  public static String unblockPrd(String tmName,String teName,String task,String prd)
  {
    String status; 
    if(tmName == null)
    {
      for(String name:taskManager.keySet())
      {
        taskManager.get(name).unblockPrd(prd);
      }
      status="invalid taskmanager name";
    }
    else if(taskManager.containsKey(tmName))
    {
      if(teName == null)
      {
        status = taskManager.get(tmName).unblockPrd(prd);
      }
      else if(task == null)
      {
        status = taskManager.get(tmName).unblockPrd(teName,prd);
      }
      else
      {
        status = taskManager.get(tmName).unblockPrd(teName,task,prd);
      }
    }
    else
    {
      status="invalid taskmanager name";
    }
    return status;
  }

  /**
   * The isolation commands from here to setIsolationThreadsCount look only in the pooled-manager
   * map. A sequential name gets "invalid taskmanager name", just like an unknown one.
   */
  public static String isolateEngine(String tmName,String teName)
  {
    String status;
    if(parallelTaskManager.containsKey(tmName))
    {
      status = parallelTaskManager.get(tmName).isolateEngine(teName);
    }
    else
    {
      status="invalid taskmanager name";
    }
    return status;
  }

  public static String isolateTask(String tmName,String teName,String task)
  {
    String status;
    if(parallelTaskManager.containsKey(tmName))
    {
      status = parallelTaskManager.get(tmName).isolateTask(teName,task);
    }
    else
    {
      status="invalid taskmanager name";
    }
    return status;
  }

  public static String isolatePrd(String tmName,String prd)
  {
    String status;
    if(parallelTaskManager.containsKey(tmName))
    {
      status = parallelTaskManager.get(tmName).isolatePrd(prd);
    }
    else
    {
      status="invalid taskmanager name";
    }
    return status;
  }

	public static String isolatePrd(String tmName, String teName, String prd)
	{
    String status;
		if(parallelTaskManager.containsKey(tmName))
		{
			status = parallelTaskManager.get(tmName).isolatePrd(teName, prd);
		}
		else
		{
			status="invalid taskmanager name";
		}
		return status;
	}

  public static String isolateRkey(String tmName,String rkey)
  {
    String status ;
    if(parallelTaskManager.containsKey(tmName))
    {
      status = parallelTaskManager.get(tmName).isolateRkey(rkey);
    }
    else
    {
      status="invalid taskmanager name";
    }
    return status;
  }

	public static String isolateRkey(String tmName, String teName, String rkey)
  {
    String status ;
    if(parallelTaskManager.containsKey(tmName))
    {
      status = parallelTaskManager.get(tmName).isolateRkey(teName,rkey);
    }
    else
    {
      status="invalid taskmanager name";
    }
    return status;
  }

  public static String deIsolateEngine(String tmName,String teName)
  {
    String status;
    if(parallelTaskManager.containsKey(tmName))
    {
      status = parallelTaskManager.get(tmName).deIsolateEngine(teName);
    }
    else
    {
      status="invalid taskmanager name";
    }
    return status;
  }

  public static String deIsolateTask(String tmName,String teName,String task)
  {
    String status;
    if(parallelTaskManager.containsKey(tmName))
    {
      status = parallelTaskManager.get(tmName).deIsolateTask(teName,task);
    }
    else
    {
      status="invalid taskmanager name";
    }
    return status;
  }

  public static String deIsolatePrd(String tmName,String prd)
  {
    String status;
    if(parallelTaskManager.containsKey(tmName))
    {
      status = parallelTaskManager.get(tmName).deIsolatePrd(prd);
    }
    else
    {
      status="invalid taskmanager name";
    }
    return status;
  }

	public static String deIsolatePrd(String tmName, String teName, String prd)
	{
    String status;
		if(parallelTaskManager.containsKey(tmName))
		{
			status = parallelTaskManager.get(tmName).deIsolatePrd(teName, prd);
		}
		else
		{
			status="invalid taskmanager name";
		}
		return status;	
	}

  public static String deIsolateRkey(String tmName,String rkey)
  {
    String status ;
    if(parallelTaskManager.containsKey(tmName))
    {
      status = parallelTaskManager.get(tmName).deIsolateRkey(rkey);
    }
    else
    {
      status="invalid taskmanager name";
    }
    return status;
  }

	public static String deIsolateRkey(String tmName, String teName, String rkey)
  {
    String status ;
    if(parallelTaskManager.containsKey(tmName))
    {
      status = parallelTaskManager.get(tmName).deIsolateRkey(teName,rkey);
    }
    else
    {
      status="invalid taskmanager name";
    }
    return status;
  }

  /**
   * The returned text echoes the requested count, not a value read back from the manager.
   */
  public static String setIsolationThreadsCount(String tmName,int count)
  {
    String status;
    if(parallelTaskManager.containsKey(tmName))
    {
      parallelTaskManager.get(tmName).setIsolationThreadsCount(count);
      status = "Isolation Thread Count for "+tmName+" = "+count;
    }
    else
    {
      status = "invalid taskmanager name";
    }
    return status;
  }

  /**
   * Managers with an empty blocked map are left out, so an empty result means nothing is blocked
   * in any manager.
   */
  public static HashMap<String,HashMap<String,ConcurrentHashMap<String,Object>>> getBlockedStatus()
  {
    HashMap<String,HashMap<String,ConcurrentHashMap<String,Object>>> result = new HashMap<String,HashMap<String,ConcurrentHashMap<String,Object>>>();
    for(String tmName:taskManager.keySet())
    {
      HashMap<String,ConcurrentHashMap<String,Object>> map = taskManager.get(tmName).getBlockedStatus();
      if(!map.isEmpty())
        result.put(tmName,map);
    }
    return result;
  }

  /**
   * Applies the same empty-map filtering to pooled managers' isolation state; sequential managers
   * are not included.
   */
  public static HashMap<String,HashMap<String,HashMap<String,ConcurrentHashMap<String,AtomicLong>>>> getParallelIsolationStatus()
  {
    HashMap<String,HashMap<String,HashMap<String,ConcurrentHashMap<String,AtomicLong>>>> result = new HashMap<String,HashMap<String,HashMap<String,ConcurrentHashMap<String,AtomicLong>>>>();
    for(String tmName:parallelTaskManager.keySet())
    {
      HashMap<String,HashMap<String,ConcurrentHashMap<String,AtomicLong>>> map = parallelTaskManager.get(tmName).getIsolationStatus();
      if(!map.isEmpty())
        result.put(tmName,map);
    }
    return result;
  }

  /**
    Get the isolation queue stats of every sequential task manager
  **/
  public static Hashtable<String,Hashtable<String,Hashtable<String,Hashtable<String,String>>>> getSequentialIsolationQueueStats()
  {
    // One entry per sequential manager, keyed by name.
    Hashtable<String,Hashtable<String,Hashtable<String,Hashtable<String,String>>>> returnHash = new Hashtable<String,Hashtable<String,Hashtable<String,Hashtable<String,String>>>>();
    for(String tmName : seqTaskManager.keySet())
    {
      returnHash.put(tmName , (seqTaskManager.get(tmName)).getIsolationQueueStats());
    }
    return returnHash;
  }

  /**
   * Unknown names are ignored; otherwise the Hashtable is handed to the manager as given.
   */
  public static void  setIgnoreTasks(String tmName,Hashtable properties)
  {
    if(taskManager.containsKey(tmName))
    {
      taskManager.get(tmName).setIgnoreTasks(properties);
    }
  }
  
  /**
   * Sequence-ID isolation exists only for sequential managers. This form returns the manager's own
   * result. The form without an engine returns true whenever the manager exists, whatever happened
   * inside. The form with only an ID applies to every sequential manager and always returns true.
   */
  public static boolean isolate(String tmName,String teName,String seqID)
  {
    if(seqTaskManager.containsKey(tmName))
      return (seqTaskManager.get(tmName)).isolate(teName,seqID);
    return false;
  }

  public static boolean isolate(String tmName,String seqID)
  {
    if(seqTaskManager.containsKey(tmName))
    {
      (seqTaskManager.get(tmName)).isolate(seqID);
      return true;
    }
    return false;
  }

  public static boolean isolate(String seqID)
  {
    for(SequentialTaskManager manager : seqTaskManager.values())
    {
      manager.isolate(seqID);
    }
    return true;
  }

  /**
   * Mirror of the isolate overloads, with the same return rules.
   */
  public static boolean deisolate(String tmName,String teName,String seqID)
  {
    if(seqTaskManager.containsKey(tmName))
      return (seqTaskManager.get(tmName)).deisolate(teName,seqID);
    return false;
  }

  public static boolean deisolate(String tmName,String seqID)
  {
    if(seqTaskManager.containsKey(tmName))
    {
      (seqTaskManager.get(tmName)).deisolate(seqID);
      return true;
    }
    return false;
  }

  public static boolean deisolate(String seqID)
  {
    for(SequentialTaskManager manager : seqTaskManager.values())
    {
      manager.deisolate(seqID);
    }
    return true;
  }

  /**
    Get the map of tm tes seqids and isolation deails
  **/
  public static HashMap<String,HashMap<String,HashMap<String,ConcurrentHashMap<String,AtomicLong>>>> getIsolatedSeqIDs()
  {
     // Keyed by each manager's getName() rather than by its registry key.
     HashMap<String,HashMap<String,HashMap<String,ConcurrentHashMap<String,AtomicLong>>>> map = new HashMap<String,HashMap<String,HashMap<String,ConcurrentHashMap<String,AtomicLong>>>>();
     for(SequentialTaskManager manager : seqTaskManager.values())
     {
       map.put(manager.getName(),manager.getIsolatedSeqIDs());
     }
     return map;
  }

  /**
  * Shutdown TES - Stops all the queue engine in TES,but does not check its empty or not means not for drain and restart.
  */
  public static boolean shutdown()
  {
    return shutdown(false);
  }
    
  /**
   * Returns false at once if a shutdown is already running, and logs and returns false before
   * initialise. For an AR shutdown only AR-enabled managers are counted and stopped; the rest keep
   * running.
   */
  public static boolean shutdown(boolean isAR)
  {
    if(isShutDownInProgress)
    {
      logger.info("TES_ERR --> shutdown or drain already in progress");
      return false;
    }

    if(isInitialized)
    {
      boolean result = true;
      try
      {
        // The lock must be held before any manager is stopped. A manager that finishes quickly
        // calls shutdownCompleted, which blocks on this lock until await releases it, so its
        // signal is not lost.
        shutDownLock.lock();
        logger.info("TES_SD --> Shutdown TES started");
        isShutDownInProgress = true;

        // Every included manager is counted before any is stopped, so early completions cannot
        // bring the count to zero while managers are still being added.
        for(String tmName: taskManager.keySet())
        {
          if(!isAR || taskManager.get(tmName).isAREnabled())
          {
            managerCountForShutdown.incrementAndGet();
          }
        }
        if(isAR)
        {
          // Lets the progress and status reports restrict themselves to AR-enabled managers.
          isARInProgress = true;
          for(String tmName: taskManager.keySet())
          {
            if(taskManager.get(tmName).isAREnabled())
            { 
              taskManager.get(tmName).shutdown();
            }
          }
        }
        else
        {
          for(String tmName: taskManager.keySet())
          {
            taskManager.get(tmName).shutdown();
          }
        }
        // With nothing counted there is nothing to wait for, and result stays true. Otherwise
        // await returns false if no signal arrives within 120 seconds.
        if(managerCountForShutdown.get() > 0)
        {
          //Awaiting for the shutdownCompleted() callback
          result = shutDownCompleted.await(MAX_AR_PREPARE_TIME, TimeUnit.MILLISECONDS);
        }
        // On timeout, logs every manager that still has active threads; the flags set above are
        // left as they are.
        if(!result)
        {
          int threads = 0;
          for(String tmName:taskManager.keySet())
          {
            threads = taskManager.get(tmName).getActiveThreadCount();
            if(threads != 0)
            {
              logger.info("TES_SD --> TaskManager - "+ tmName + " pending count " + threads);
            }
          }
          logger.info("TES_SD --> ShutDown failed ");
        }
      }
      catch(Exception e)
      {
        logger.log(Level.SEVERE , "TES_SD --> Exception while TES shutdown",e);
        return result;
      }
      finally
      {
        shutDownLock.unlock();
      }
      return result;
    }
    else
    {
      logger.info("TES_SD --> is not initialized");
    }
    return false;
  }

  /**
   * Called as each manager finishes shutting down. A version mismatch means the caller belongs to
   * an earlier initialisation, so the call is ignored. Only the call that brings the count to zero
   * resets the service flags and signals the waiting shutdown; three counted managers need three
   * matching calls. The flags are cleared before the lock is taken.
   */
  protected static void shutdownCompleted(String tesVersion , String tmName)
  {
    if(version.equals(tesVersion))
    {
      if(managerCountForShutdown.decrementAndGet() == 0)// Only the last manager to finish completes the shutdown.
      {
        isInitialized = false;
        isShutDownInProgress = false;
        isARInProgress = false;
        logger.info("TES_SD --> Shutdown completed successfully");
        
        try
        {
          shutDownLock.lock();
          // Signaling to the shutdown() method.
          shutDownCompleted.signal();
        }
        catch(Exception e)
        {
          logger.log(Level.SEVERE , "TES_SD --> Exception while TES shutdown",e);
        }
        finally
        {
          shutDownLock.unlock();
        }
      }
      // Logged by every matching call, including the last, after the count has changed.
      logger.info("TES_SD --> TaskManager - "+ tmName + " is shutdown remaing managers count : " + managerCountForShutdown.get());
    }
    else
    {
      logger.info("TES_SD --> shutdownCompleted invalid versionid - " + tesVersion +" current version -" + version);
    }
  }
 
  /**
  * Wait until the queues and active threads of all the managers are drained.
  */
  public static boolean drain()
  {
    // Drain checks the shutdown guard but never sets it itself.
    if(isShutDownInProgress)
    {
      logger.info("TES_SD --> shutdown or drain already in progress");
      return false;
    }

    if(isInitialized)
    {
      // Allows up to 1200 passes, and each pass that continues sleeps at least 100 ms, so the wait
      // lasts at least about two minutes before giving up. The counter is incremented in the loop
      // condition, so inside the body it runs from 1 to 1200.
      long counter = 0;
      long maxLimit = 1200;
      while(counter++ < maxLimit)
      {
        int totalSize = 0;
        int totalThreads = 0;
        for(String tmName:taskManager.keySet())
        {
          int size = taskManager.get(tmName).getTotalQueueSize();
          int threads = taskManager.get(tmName).getActiveThreadCount();
          if(size > 0 || threads > 0)
          { 
            // Per-manager detail is logged only on every 50th pass, about every five seconds,
            // while the totals are logged on every busy pass.
            if(counter %50 == 0)
              logger.info("TES_SD --> Drain Manager name = "+ tmName + " pending count = " + size+" active thread count = "+ threads);
            totalSize+=size;
            totalThreads+=threads;
          }
        }                 
        if(totalSize > 0 || totalThreads > 0)
        {
          logger.info("TES_SD --> Drain Total pending count = " + totalSize + " active thread count = "+ totalThreads);

          try
          {
            Thread.sleep(100);
          }
          catch(InterruptedException e)
          {
            logger.fine("TES_SD --> InterruptedException in drain");
          }
        }
        else
        {
          // An all-zero reading is confirmed by a second full scan after 50 ms before the loop
          // ends, so one momentary idle reading is not enough. If the recheck finds work, the pass
          // logs and sleeps 100 ms like a busy pass.
          try
          {
            Thread.sleep(50);
          }
          catch(InterruptedException e)
          {
            logger.fine("TES_SD --> InterruptedException in drain");
          }

          totalSize = 0;
          totalThreads = 0;
          for(String tmName:taskManager.keySet())
          {
            int size = taskManager.get(tmName).getTotalQueueSize();
            int threads = taskManager.get(tmName).getActiveThreadCount();
            if(size > 0 || threads > 0)
            { 
              logger.info("TES_SD --> Drain Manager name = "+ tmName + " pending count = " + size+" active thread count = "+ threads);

              totalSize+=size;
              totalThreads+=threads;
            }
          }
          if(totalSize == 0 && totalThreads == 0)
            break;
          logger.info("TES_SD --> Drain Total pending count = " + totalSize + " active thread count = "+ totalThreads);

          try
          {
            Thread.sleep(100);
          }
          catch(InterruptedException e)
          {
            logger.fine("TES_SD --> InterruptedException in drain");
          }
        }
      }
      // Reaching the limit shows up only in the log; once initialised, the method returns true
      // either way.
      if(counter>=maxLimit)
      {
         logger.info("TES_SD --> Drain failed");
      }
      else
      {
        logger.info("TES_SD --> Drain completed successfully");
      }
     return true;
    }
    else
    {
      logger.info("TES_SD --> is not initialized");
    }
    return false;
  }

  /**
   * Managers report their shutdown percentage here, and each new value replaces the earlier one
   * for that name.
   */
  protected static void updateShutdownStatus(String tmname, int percentage)
  {
    shutdownStatus.put(tmname, percentage);
  }

  /**
   * Collects AR transfer files from sequential managers only; pooled managers contribute none.
   */
  protected static ArrayList<File> getArTransferFiles()
  {
    ArrayList<File> list = new ArrayList<File>();
    for(String tmName:seqTaskManager.keySet())
    {
      list.addAll(seqTaskManager.get(tmName).getArTransferFiles()); 
    }
    return list;
  }

  /**
   * Pooled managers reset their maximums as they return them. Sequential managers report through
   * getMaxThreadStats, which is not reset here. Both kinds share one map keyed by manager name.
   */
  public static HashMap<String,ConcurrentHashMap<String,Long>> resetAndGetMaxThreadAllotmentDetails()
  {
    HashMap<String,ConcurrentHashMap<String,Long>> maxThreadAllotmentDetails = new HashMap<String,ConcurrentHashMap<String,Long>>();
    for(String tmName:parallelTaskManager.keySet())
    {
      maxThreadAllotmentDetails.put(tmName,parallelTaskManager.get(tmName).resetAndGetMaxThreadAllotmentDetails());
    }
    for(String tmName:seqTaskManager.keySet())
    {
      maxThreadAllotmentDetails.put(tmName,seqTaskManager.get(tmName).getMaxThreadStats());
    }
    return maxThreadAllotmentDetails;
  }

  /**
   * Same shape as the method above, but the pooled managers' values are not reset.
   */
  public static HashMap<String,ConcurrentHashMap<String,Long>> getMaxThreadAllotmentDetails()
  {
    HashMap<String,ConcurrentHashMap<String,Long>> maxThreadAllotmentDetails = new HashMap<String,ConcurrentHashMap<String,Long>>();
    for(String tmName:parallelTaskManager.keySet())
    {
      maxThreadAllotmentDetails.put(tmName,parallelTaskManager.get(tmName).getMaxThreadAllotmentDetails());
    }
    for(String tmName:seqTaskManager.keySet())
    {
      maxThreadAllotmentDetails.put(tmName,seqTaskManager.get(tmName).getMaxThreadStats());
    }
    return maxThreadAllotmentDetails;
  }

  /**
   * Current allotments come from getCurrentThreadAllotmentDetails for pooled managers and from
   * getCurrentThreadStats for sequential ones, merged into one map by name.
   */
  public static HashMap<String,ConcurrentHashMap<String,AtomicLong>> getCurrentThreadAllotmentDetails()
  {
    HashMap<String,ConcurrentHashMap<String,AtomicLong>> currentThreadAllotmentDetails = new HashMap<String,ConcurrentHashMap<String,AtomicLong>>();
    for(String tmName:parallelTaskManager.keySet())
    {
      currentThreadAllotmentDetails.put(tmName,parallelTaskManager.get(tmName).getCurrentThreadAllotmentDetails());
    }
    for(String tmName:seqTaskManager.keySet())
    {
      currentThreadAllotmentDetails.put(tmName,seqTaskManager.get(tmName).getCurrentThreadStats());
    }
    return currentThreadAllotmentDetails;
  }

  /**
   * Isolation thread stats exist only for sequential managers.
   */
  public static HashMap<String, HashMap<String,HashMap<String,Long>>> getIsolationDetails()
  {
    HashMap<String, HashMap<String,HashMap<String,Long>>> maxThreadAllotmentDetails = new HashMap<String,HashMap<String,HashMap<String,Long>>>();
    for(String tmName:seqTaskManager.keySet())
    {
      maxThreadAllotmentDetails.put(tmName,seqTaskManager.get(tmName).getIsolationThreadStats());
    }
    return maxThreadAllotmentDetails;
  }

  /**
   * Current thread count of every manager of either kind, keyed by name.
   */
  public static HashMap<String,Integer> getCurrentThreadCount()
  {
    HashMap<String,Integer> currentThreadDetails = new HashMap<String,Integer>();
    for(String tmName:parallelTaskManager.keySet())
    {
      currentThreadDetails.put(tmName,parallelTaskManager.get(tmName).getCurrentThreadCount());
    }
    for(String tmName:seqTaskManager.keySet())
    {
      currentThreadDetails.put(tmName,seqTaskManager.get(tmName).getCurrentThreadCount());
    }
    return currentThreadDetails;
  }

  public static HashMap<String, Integer> getPoolSize()
  {
    HashMap<String, Integer> poolSizeMap = new HashMap<String, Integer>();
    for(String tmName: taskManager.keySet())
    {
      poolSizeMap.put(tmName,taskManager.get(tmName).getPoolSize());
    }
    return poolSizeMap;
  }

  /**
   * Sum of all managers' pool sizes; zero when none are registered.
   */
  public static int getTotalPoolSize()
  {
    int totalPoolSize = 0;
    for(String tmName: taskManager.keySet())
    {
      totalPoolSize += taskManager.get(tmName).getPoolSize();
    }
    return totalPoolSize;
  }

  /**
   * The name must be registered: for an unknown name HashMap.get returns null and the call throws.
   */
  public static int getPoolSize(String tmName)
  {
    return taskManager.get(tmName).getPoolSize();
  }
  /**
  *
  * Start the threads of the given engine in the sequential task managers.
  *
  **/
 public static Hashtable<String, Object> startThreads(String tmName,String teName,String threadID)
 {
    // A null manager name queries every sequential manager with the same engine and thread ID. A
    // named manager that is unknown or pooled gets "invalid taskenginename" as its entry.
    Hashtable<String, Object> table = new Hashtable<String, Object>();

    if(tmName!=null)
    {
      Object status = "invalid taskenginename";
      if(seqTaskManager.containsKey(tmName))
      {
        status = (seqTaskManager.get(tmName)).startThreads(teName,threadID);
        table.put(tmName,status);
      }
      else
      {
        table.put(tmName,status);
      }
    }
    else
    {
      for(String tm : seqTaskManager.keySet())
      {
        table.put(tm,(seqTaskManager.get(tm)).startThreads(teName,threadID));
      }
    }
    return table;
 } 

 /**
  * Follows the same lookup rules as startThreads.
  */
 public static Hashtable<String, Object> getThreadStatus(String tmName,String teName)
 {
    Hashtable<String, Object> table = new Hashtable<String, Object>();

    if(tmName!=null)
    {
      Object status = "invalid taskenginename";
      if(seqTaskManager.containsKey(tmName))
      {
        status = (seqTaskManager.get(tmName)).getThreadStatus(teName);
        table.put(tmName,status);
      }
      else
      {
        table.put(tmName,status);
      }
    }
    else
    {
      for(String tm : seqTaskManager.keySet())
      {
        table.put(tm,(seqTaskManager.get(tm)).getThreadStatus(teName));
      }
    }
    return table;
 }

  /**
   * The count entry goes in first and LinkedHashMap keeps it first; manager entries follow in the
   * registry's iteration order. Before initialise, or after a completed shutdown, only a zero
   * count is returned.
   */
  public static LinkedHashMap<String, Object> getStatus()
  {
    LinkedHashMap<String, Object> taskManagerStatus = new LinkedHashMap<String, Object>();
    if(isInitialized)
    {
      taskManagerStatus.put("Number of Task Managers Running", taskManager.size());
      for(Map.Entry<String, AbsTaskManager> entry : taskManager.entrySet())
      {
        taskManagerStatus.put(entry.getKey(), entry.getValue().getStatus());
      }
    }
    else
    {
      taskManagerStatus.put("Number of Task Managers Running", 0);
    }
    return taskManagerStatus;
  }

  /**
   * Unlike getStatus, the initialised result carries no count entry.
   */
  public static LinkedHashMap<String, Object> getDetailedStatus()
  {
    LinkedHashMap<String, Object> taskManagerStatus = new LinkedHashMap<String, Object>();
    if(isInitialized)
    {
      for(Map.Entry<String, AbsTaskManager> entry : taskManager.entrySet())
      {
        taskManagerStatus.put(entry.getKey(), entry.getValue().getDetailedStatus());
      }
    }
    else
    {
      taskManagerStatus.put("Number of Task Managers Running", 0);
    }
    return taskManagerStatus;
  }

  /**
   * An unknown name gets a map with a single "Error" entry instead of null.
   */
  public static LinkedHashMap<String, Object> getDetailedStatus(String tmName)
  {
    if(!taskManager.containsKey(tmName))
    {
      LinkedHashMap<String, Object> errorStatus = new LinkedHashMap<String, Object>();
      errorStatus.put("Error", "Invalid Task Manager Name");
      return errorStatus;
    }
    return taskManager.get(tmName).getDetailedStatus();
  }

  /**
   * Returns an empty map unless a shutdown is in progress.
   */
  protected static Map<String, String> getShutdownProgress(boolean isDrain)
  {
    Map<String, String> progress = new HashMap<String, String>();
    if(isShutDownInProgress)
    {
      if(isDrain)
      {
        // Drain progress is the share of managers with empty queues and no active threads. With 3
        // managers and 2 of them idle, 2*100/3 gives 66. With no managers the division throws and
        // the catch reports 100.
        int count = 0;
        int queueSize = 0;
        int threads = 0;
        for(String tmName:taskManager.keySet())
        {
          queueSize+=taskManager.get(tmName).getTotalQueueSize();
          threads+=taskManager.get(tmName).getActiveThreadCount();
          if(taskManager.get(tmName).getTotalQueueSize() == 0 && taskManager.get(tmName).getActiveThreadCount() == 0)
          {
            count++;
          }
        }
        try
        {
          progress.put("Progress", Integer.toString(count*100/taskManager.size()));
          progress.put("Title", "TES Drain in progress pending events - "+(threads+queueSize) );
        }
        catch(Exception e)
        {
          progress.put("Progress", "100");
          progress.put("Title", "TES Drain in progress ");
        }
      }
      else
      {
        // Shutdown progress is the average reported percentage plus 75 times the fraction of pool
        // threads already stopped. For example, reports of 20 and 30 average to 25. A pool total
        // of 40 with 10 threads still running gives 75*30/40 = 56, so progress is 81. An empty
        // report table or a zero pool total makes a division throw, and the catch reports 0.
        int total = 0;
        for(Map.Entry<String,Integer> entry :shutdownStatus.entrySet())
        {
          total += entry.getValue();
        }

        int totalPoolSize=0;
        int currentPoolSize=0;
        // During an AR shutdown only AR-enabled managers count toward the thread totals, matching
        // the managers that shutdown actually stopped.
        if(isARInProgress)
        {
          for(String tmName: taskManager.keySet())
          {
            if(taskManager.get(tmName).isAREnabled())
            {
              totalPoolSize+= taskManager.get(tmName).getPoolSize();
              currentPoolSize+= taskManager.get(tmName).getCurrentThreadCount();
            }
          }
        }
        else
        {
          for(String tmName: taskManager.keySet())
          {
            totalPoolSize+= taskManager.get(tmName).getPoolSize();
            currentPoolSize+= taskManager.get(tmName).getCurrentThreadCount();
          }
        }

        try
        {
          progress.put("Progress", Integer.toString((total/shutdownStatus.size())+75*(totalPoolSize-currentPoolSize)/totalPoolSize));
          progress.put("Title", ((totalPoolSize-currentPoolSize) +"/"+totalPoolSize+" threads Shutdown "));
        }
        catch(Exception e)
        {
          progress.put("Progress", "0");
          progress.put("Title", "TES Shutdown in progress");
        }
      }
    }
      return progress;
  }

  protected static Hashtable<String,Object> getShutdownStatus(boolean isDrain)
  {
    Hashtable<String,Object> status = new Hashtable<String,Object>();
    Hashtable<String,Integer> shutDownStatus = new Hashtable<String,Integer>();
    for(String tmName: taskManager.keySet())
    {
      int totalPoolSize = taskManager.get(tmName).getPoolSize();
      int currentPoolSize = taskManager.get(tmName).getCurrentThreadCount();
      shutDownStatus.put(tmName, (totalPoolSize-currentPoolSize)/totalPoolSize);
    }

    // Drain status is the queue size of each manager. Shutdown status places the shared
    // shutdownStatus table itself under "TaskManagers", with no copy made here. Outside a shutdown
    // the result is empty.
    if(isShutDownInProgress)
    {
      if(isDrain)
      {
        for(String tmName:taskManager.keySet())
        {
          status.put(tmName,taskManager.get(tmName).getTotalQueueSize());
        }
      }
      else
      {
        status.put("TaskManagers",shutdownStatus);
      }
      logger.info("TES_SD --> ShutdownStatus "+ shutdownStatus);
    }
    return status; 
  }  

  /**
   * Drain reports queue size and active threads per manager. Shutdown reports each manager's own
   * shutdown status, limited to AR-enabled managers during an AR shutdown. The result is empty
   * when no shutdown is in progress.
   */
  protected static Hashtable<String,Object> getDetailedShutdownStatus(boolean isDrain)
  {
    Hashtable<String,Object> status = new Hashtable<String,Object>();
    if(isShutDownInProgress)
    {
      Hashtable<String,Object> table = new Hashtable<String,Object>();
      if(isDrain)
      {
        for(String tmName:taskManager.keySet())
        {
          Hashtable<String,Object> tmdetails = new Hashtable<String,Object>();
          tmdetails.put("queue size",taskManager.get(tmName).getTotalQueueSize());
          tmdetails.put("active threads",taskManager.get(tmName).getActiveThreadCount());
          table.put(tmName , tmdetails);
        }
      }
      else
      {
        if(isARInProgress)
        {
          for(String tmName:taskManager.keySet())
          {
            if(taskManager.get(tmName).isAREnabled())
            { 
              table.put(tmName,taskManager.get(tmName).getShutdownStatus());
            }
          }
        }
        else
        {
          for(String tmName:taskManager.keySet())
          {
            table.put(tmName,taskManager.get(tmName).getShutdownStatus());
          }
        }
      }

      status.put("TaskManagers",table);
      logger.info("TES_SD --> ShutdownStatus "+ shutdownStatus);
    }
    return status; 
  }

}
