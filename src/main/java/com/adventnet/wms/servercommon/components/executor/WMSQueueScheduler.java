/*
 * Dispatches events from a set of task queue groups to a thread pool, one group at a time in
 * round-robin order. Groups join the inner organiser's rotation through prepare (only before
 * intialize) or addQueue. A single allocator thread takes the next group from that rotation, pulls
 * one event from it and hands it to the pool manager, dropping groups it finds empty. intialize
 * must run before startFairPolicyAllocator and before any pool setter or stats getter, because
 * those all use the pool manager it creates. shutdown stops and wakes the allocator, which then
 * drains each group registered through add and shuts the pool down.
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WMSQueueScheduler {

  private Logger logger = Logger.getLogger(WMSQueueScheduler.class.getName());

  /**
   * Filled only by add and read only at shutdown, when the allocator calls shutDown on each group.
   * It is separate from the organiser's rotation list.
   */
  private List<TaskQueueGroup> queueGroupList = new ArrayList<TaskQueueGroup>();
  private String tmName;
  private String tesVersion = "";

  /**
   * Set once by intialize. After that, prepare refuses new groups.
   */
  private boolean isInitialized = false;
  /**
   * Set by the organiser's shutdown. Once true, getqueueGroup stops waiting and returns null
   * instead of taking a group.
   */
  private boolean isAREnabled = false;

  /**
   * The constructor stores this in milliseconds, and intialize passes it on together with unit.
   */
  private volatile long keepAliveTime;
  private TimeUnit unit;

  private WMSThreadPoolManager wmsThreadPoolManager;
  private FairPolicyAllocater fairPolicyAllocater;

  private QueueOrganiser queueOrganiser = new QueueOrganiser();

  public WMSQueueScheduler(String tmName,String tesVersion,long keepAliveTime, TimeUnit unit)
  {
    this.unit = unit;
    this.tmName = tmName;
    this.tesVersion = tesVersion;
    this.keepAliveTime = unit.toMillis(keepAliveTime);
  }

  /**
   * A second call only logs. The allocator thread is created here but not started;
   * startFairPolicyAllocator starts it.
   */
  public void intialize(int corePoolSize,int maxPoolSize)
  {
    if(!isInitialized)
    {
      wmsThreadPoolManager = new WMSThreadPoolManager(tmName,tesVersion,corePoolSize,maxPoolSize,keepAliveTime,unit);
      wmsThreadPoolManager.initialize();

      fairPolicyAllocater = new FairPolicyAllocater(queueOrganiser,wmsThreadPoolManager);

      isInitialized = true;

      logger.info("TES --> Name = "+tmName+" new WMSQueueScheduler is initialized maxPoolSize = "+maxPoolSize);
    }
    else
    {
      logger.info("TES --> WMSQueueScheduler is already initialized");
    }
  }

  /**
   * Returns false until intialize has created the allocator. As with any Thread, a second start
   * throws IllegalThreadStateException.
   */
  public boolean startFairPolicyAllocator()
  {
    if(fairPolicyAllocater != null)
    {
      fairPolicyAllocater.start();
      return true;
    }

    return false;
  }

  /**
   * Returns false without adding once intialize has run. Before that, the organiser also rejects
   * empty groups.
   */
  public boolean prepare(TaskQueueGroup queueGroup)
  {
	if(!isInitialized)
	{
	    return (queueOrganiser.prepare(queueGroup));
	}
	else
	{
	  return false;
	}
  }

  public void add(TaskQueueGroup queueGroup)
  {
    queueGroupList.add(queueGroup);
  }

  public void addQueue(TaskQueueGroup queueGroup)
  {
    queueOrganiser.addQueue(queueGroup);
  }
  
  public void setCorePoolSize(int corePoolSize)
  {
    wmsThreadPoolManager.setCorePoolSize(corePoolSize);
  }
  
  public void setMaxPoolSize(int maxPoolSize)
  {
    wmsThreadPoolManager.setMaximumPoolSize(maxPoolSize);
  }

  public void setPoolSize(int corePoolSize,int maxPoolSize)
  {
    wmsThreadPoolManager.setPoolSize(corePoolSize, maxPoolSize);
  }
  
  public void setTaskEngineMap(HashMap<String,TaskEngine> taskEngineMap)
  {
    wmsThreadPoolManager.setTaskEngineMap(taskEngineMap);
  }

  public ConcurrentHashMap<String,Long> resetAndGetMaxThreadAllotmentDetails()
  {
    // The map is read before the reset, so the caller gets the peaks gathered up to this call.
    ConcurrentHashMap<String, Long> map = wmsThreadPoolManager.getMaxThreadAllotmentDetails();
    wmsThreadPoolManager.resetMaxStats();
    return map;
  } 

  public ConcurrentHashMap<String,Long> getMaxThreadAllotmentDetails()
  {
    return wmsThreadPoolManager.getMaxThreadAllotmentDetails();
  } 

  public ConcurrentHashMap<String,AtomicLong> getCurrentThreadAllotmentDetails()
  {
    return wmsThreadPoolManager.getCurrentThreadAllotmentDetails();
  }

  public int getCurrentThreadCount()
  {
    return wmsThreadPoolManager.getCurrentPoolSize();
  }

  public int getActiveThreadCount()
  {
    return wmsThreadPoolManager.getActivePoolSize();
  }

  public void shutdown()
  {
    queueOrganiser.shutdown();
  }

  public Hashtable<String, Object> getShutdownStatus()
  {
	  return wmsThreadPoolManager.getShutdownStatus();
  }

  /**
   * Holds the rotation under listLock. The map only detects duplicates; the list gives the order.
   * tail is the index of the next group to serve, and currentSize tracks the list's length.
   */
  class QueueOrganiser
  {
    private List<TaskQueueGroup> currentProcessingList = new ArrayList<TaskQueueGroup>();
    private Map<TaskQueueGroup, Integer> currentProcessingMap = new LinkedHashMap<TaskQueueGroup, Integer>();
    private ReentrantLock listLock = new ReentrantLock();
    private Condition listEmpty = listLock.newCondition();

    private int tail = 0;
    private int currentSize = 0;

    /**
     * Returns true for any non-empty group offered before intialize, including one already
     * present, which is not added twice. The signal wakes the allocator if it is waiting in
     * getqueueGroup.
     */
    public boolean prepare(TaskQueueGroup queueGroup)
    {
           if(!isInitialized && !queueGroup.isEmpty())
           {
      	       try
               {
                 listLock.lock();
                 if (!currentProcessingMap.containsKey(queueGroup))
       		 {
       		    currentProcessingList.add(queueGroup);
       		    currentProcessingMap.put(queueGroup, 0);
       		    currentSize++;
       		 }
       		 listEmpty.signal();   
               }
               catch(Exception e)
               {
           	    logger.log(Level.SEVERE,"TES_ERR --> WMS_QUEUE_SCHEDULER_EXCEPTION Exception in preparing in "+tmName+" for queue "+queueGroup.getName(),e);
           	    StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.WMS_QUEUE_SCHEDULER_EXCEPTION.getErrorCode(), 1L);
               }
               finally
               {
         	    listLock.unlock();   
               }
               return true;
           }
           return false;
   }

    /**
     * Like prepare, but with no initialization or emptiness check, so an empty group can join.
     * getqueueGroup drops it the first time its turn comes.
     */
    public void addQueue(TaskQueueGroup queueGroup)
    {
	        try
	        {
	          listLock.lock();
	          if (!currentProcessingMap.containsKey(queueGroup))
	          {
	             currentProcessingList.add(queueGroup);
	             currentProcessingMap.put(queueGroup, 0);
	             currentSize++;
	          }
	          listEmpty.signal();	        
	        }
	        catch(Exception e)
	        {
	        	logger.log(Level.SEVERE,"TES_ERR --> WMS_QUEUE_SCHEDULER_EXCEPTION Exception in adding in "+tmName+" for queue "+queueGroup.getName(),e);
	        	StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.WMS_QUEUE_SCHEDULER_EXCEPTION.getErrorCode(), 1L);
	        }
	        finally
	        {
	          listLock.unlock();	        	
	        }
    }

    /**
     * Blocks while the rotation is empty and shutdown has not begun, then returns the group at
     * tail and advances tail. Returns null after shutdown or when an exception is caught.
     */
    public TaskQueueGroup getqueueGroup()
    {
      TaskQueueGroup queueGroup = null;
      try{
    	  listLock.lock();
          while(currentProcessingList.isEmpty() && !isAREnabled)
          {
            try
            {
              // An interrupt is only logged. The loop then rechecks its condition, so an interrupt
              // alone does not end the wait.
              listEmpty.await();
            }
            catch(InterruptedException e)
            {
              logger.fine("TES_ERR -->  Exception while waiting when list is empty for "+tmName);
            }
          }
          if(!isAREnabled)
          {
        	  // The group is returned even when it is found empty and removed below; the caller
        	  // then just gets no event from it.
        	  queueGroup = currentProcessingList.get(tail++);
          	if(queueGroup.isEmpty())
          	{
          		// Removal shifts later groups down by one, so tail is decremented to keep pointing
          		// at the group that followed. Example: with [A,B,C] and tail 1, B is taken and
          		// tail becomes 2. If B is empty, the list becomes [A,C], size 2, tail 1, so C is
          		// served next.
          		currentProcessingList.remove(queueGroup);
          		currentProcessingMap.remove(queueGroup);

          		currentSize--;
          		tail--;
          	}
          	//wrap tail around once it reaches the end of the list
          	if(tail == currentSize)
          	{
          		tail = 0;
          	}
          }
          }
          catch(Exception e)
          {
        	  logger.log(Level.SEVERE,"TES_ERR --> WMS_QUEUE_SCHEDULER_EXCEPTION Exception while getting queue currentsize = "+currentSize+" tail = "+tail+"list size = "+currentProcessingList.size(), e);
        	  StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.WMS_QUEUE_SCHEDULER_EXCEPTION.getErrorCode(), 1L);
          }
          finally
          {
        	  listLock.unlock() ; 
          }
          return queueGroup;
    }

    public void shutdown()
    {
      // The allocator's flag is cleared before it is woken. When getqueueGroup then returns null,
      // the run loop exits instead of waiting again.
      fairPolicyAllocater.shutdown();
      isAREnabled = true;
      try
      {
        listLock.lock();
        listEmpty.signal();
      }
      catch(Exception e)
      {
          logger.log(Level.SEVERE,"TES_ERR --> Exception while shuttingdown QueueScheduler currentsize = "+currentSize+" tail = "+tail+"list size = "+currentProcessingList.size(), e);
      }
      finally
      {
        listLock.unlock() ;
      }
    }
  }

  /**
   * The single dispatching thread. It gives each group one turn per pass, so a busy group cannot
   * starve the others.
   */
  class FairPolicyAllocater extends Thread
  {
    private QueueOrganiser queueOrganiser;
    /**
     * Checked once per loop pass, so a getqueueGroup call already in progress finishes before the
     * loop ends.
     */
    private boolean process = true;
    private WMSThreadPoolManager wmsThreadPoolManager;

    public FairPolicyAllocater(QueueOrganiser queueOrganiser,WMSThreadPoolManager wmsThreadPoolManager)
    {
      this.queueOrganiser = queueOrganiser;
      this.wmsThreadPoolManager = wmsThreadPoolManager;

      setName("TES/"+tesVersion+"-"+tmName+"-FairPolicyAllocater");
    }

    public void run()
    {
      logger.info("TES --> FairPolicyAllocater started for "+tmName);
      try{
    	  while(process)
    	  {
    		  try
    		  {
    			  TaskQueueGroup queueGroup = queueOrganiser.getqueueGroup();

    			  //getqueueGroup returns null on shutdown or when an error occurred
    			  if(queueGroup != null)
    			  {
    				  // At most one event per turn. A null event means the group had nothing
    				  // ready, and the loop moves on.
    				  WmsEvent event = queueGroup.getEvent();
                      if(event != null)
                      {
    	                  wmsThreadPoolManager.add(event);
                      }
    			  }
    		  }
    		  catch(Exception e)
    		  {
    			  logger.log(Level.SEVERE,"TES_ERR --> WMS_QUEUE_SCHEDULER_EXCEPTION Exception in FairPolicyAllocater for "+tmName, e);
    			  StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.WMS_QUEUE_SCHEDULER_EXCEPTION.getErrorCode(), 1L);
    		  }
    	  }

    	  // Reports shutdown progress to TaskExecutorService before and after the drain below.
    	  TaskExecutorService.updateShutdownStatus(tmName, 5);
    	  // Drains the groups registered through add before the pool is shut down, so any final
    	  // event each shutDown returns still reaches the pool.
    	  for(TaskQueueGroup queueGroup : queueGroupList)
    	  {
    		  WmsEvent event = queueGroup.shutDown();
              if(event != null)
              {
            	  wmsThreadPoolManager.add(event);
              }
    	  }

    	  TaskExecutorService.updateShutdownStatus(tmName, 15);
    	  wmsThreadPoolManager.shutdown();
    	  
        logger.info("TES --> TES_SD FairPolicyAllocater stopped while shutting down in "+tmName);
        TaskExecutorService.shutdownCompleted(tesVersion, tmName);
      } 
      catch(Error e)
      {
          logger.log(Level.SEVERE,"TES_ERR --> WMS_QUEUE_SCHEDULER_ERROR Error while processing in FairPolicyAllocater in "+tmName, e);
          StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.WMS_QUEUE_SCHEDULER_ERROR.getErrorCode(), 1L);
          throw e;
        
      }
    }

    public void shutdown()
    {
      process = false;
    }
  }
}
