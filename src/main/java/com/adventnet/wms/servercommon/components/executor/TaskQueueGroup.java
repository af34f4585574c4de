package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class uses up to three {@link TaskQueue} objects named TaskEngineName-mpqueue, TaskEngineName-hpqueue and TaskEngineName-lpqueue
 * (medium, high and low priority).
 * It acts as the wrapper to maintain add, remove, size, open, close and drain operations with respective to {@link TaskEngine}.
 * 
 * @see TaskEngine
 * @see TaskQueue
 * @see BufferedQueue
 *
 */
public class TaskQueueGroup
{
	private Logger logger= Logger.getLogger(TaskQueueGroup.class.getName());

	/**
	 * Cleared only by shutDown. The allocator loop and handleQueue both stop once it is false.
	 */
	private boolean isQueueEventAllocaterAlive= true;
	
	private String teName;
	private String tmName;
	private String tesVersion= "";
	
	
    /**
     * Events taken from each queue per allocator round: ceil(total threads / that queue's
     * threads). For example, 6 mp, 3 hp and 1 lp thread give a total of 10 and ratios mp=2, hp=4,
     * lp=10. So a queue with fewer threads gets a larger share per round.
     */
    int mediumpriorityratio= 0;
    int highpriorityratio= 0;
    int lowpriorityratio= 0;
	
	/**
	 * Only the keys matter: they are the queues that may hold events. The values are always 0.
	 */
	private Map<TaskQueue,Integer> queueMap= new HashMap<TaskQueue,Integer>();
	
    private TaskQueue mpqueue;
    private TaskQueue hpqueue;
    private TaskQueue lpqueue;
    private ReentrantLock queueLock= new ReentrantLock();
    private Condition queueEmpty= queueLock.newCondition();
    private Condition nextEventPresent= queueLock.newCondition();
       
    private QueueEventAllocater queueEventAllocater;
    /**
     * Single-slot handoff between the allocator thread and getEvent. It is read and written only
     * under queueLock.
     */
    private WmsEvent nextEvent= null;
    
    /**
     * Creates an object for TaskQueueGroup with the specified details.
     * 
     * @param tmName (String) the name of the TaskManager
     * @param teName (String) the name of the TaskEngine
     * @param tesVersion (String) the TES version, used in the allocater thread name
     * @param mediumprioritythreads (int) the number of medium priority threads configured for the {@link TaskEngine}
     * @param highprioritythreads (int) the number of high priority threads configured for the {@link TaskEngine}
     * @param lowprioritythreads (int) the number of low priority threads configured for the {@link TaskEngine}
     * @param bufSize (int) the in-memory buffer size of each TaskQueue
     * @param isAREnabled (boolean) passed on to each {@link TaskQueue}
     */
    public TaskQueueGroup(String tmName, String teName, String tesVersion, int mediumprioritythreads, int highprioritythreads, int lowprioritythreads, int bufSize, boolean isAREnabled)
    {
    	this.teName= teName;
    	this.tmName= tmName;
    	this.tesVersion = tesVersion;
    	
    	int totalThreads= mediumprioritythreads + highprioritythreads + lowprioritythreads;
    	// The mp queue always exists, so a zero mp thread count still gets ratio 1. For hp and lp,
    	// a zero count leaves the ratio 0 and no queue is created.
    	if(mediumprioritythreads > 0)
    		mediumpriorityratio= (int)Math.ceil((double)totalThreads/mediumprioritythreads) ;
    	else
    		mediumpriorityratio= 1;
    	
    	if( highprioritythreads > 0)
    		highpriorityratio= (int)Math.ceil((double)totalThreads/highprioritythreads);
    	
    	if( lowprioritythreads > 0)
    		lowpriorityratio= (int)Math.ceil((double)totalThreads/lowprioritythreads);
    	
    	mpqueue= new TaskQueue(this.tmName,teName,teName+"-mpqueue",bufSize, isAREnabled);
		// A queue that already holds events at creation starts out active. Otherwise it becomes
		// active on its first add.
		if(!mpqueue.isEmpty())
			queueMap.put(mpqueue, 0);
		
    	if( highprioritythreads != 0 )
    	{
    		hpqueue= new TaskQueue(tmName, teName, teName+"-hpqueue",bufSize, isAREnabled);
    		if(!hpqueue.isEmpty())
    			queueMap.put(hpqueue, 0);
			
    	}
    	
    	if( lowprioritythreads != 0 )
    	{
    		lpqueue= new TaskQueue(tmName, teName, teName+"-lpqueue", bufSize, isAREnabled);
    		if(!lpqueue.isEmpty())
    			queueMap.put(lpqueue, 0);
    	}
    	
    	// The allocator thread starts here, so events can be handed out as soon as the constructor
    	// returns.
    	queueEventAllocater= new QueueEventAllocater();
    	queueEventAllocater.start();
    }
    
    /**
     * Adds an event to this TaskQueueGroup.
     *
     * @param event (WmsEvent) the event object to be added
     * 
     * @see WmsEvent
     */
    public void add(WmsEvent event)
    {
    	TaskQueue queue = null;
    	// Priority 1 goes to hp and -1 goes to lp. Any other priority, or a missing hp or lp
    	// queue, falls back to mp.
    	if( event.getTaskPriority() == 1 && hpqueue != null)
		{
			hpqueue.add(event);
			queue = hpqueue;
		}	
    	else if( event.getTaskPriority() == -1 && lpqueue != null)	
		{
			lpqueue.add(event);
			queue = lpqueue;
		}
		else
		{
			mpqueue.add(event);
			queue = mpqueue;
		}
		try
		{
			queueLock.lock();
			// Marks the queue active again, since handleQueue removes a queue once it finds it
			// empty. Re-putting an existing key is harmless.
			queueMap.put(queue, 0);
			// Wakes the allocator if it is waiting on an empty queueMap.
			queueEmpty.signal();
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "VS_ERR --> Exception in TaskQueueGroup at add for "+teName+" tmName="+tmName,e);
		}
		finally
		{
			queueLock.unlock();
		}
    }
    
    /**
     * Returns the next generated event from the TaskQueue group.
     * 
     * @returns (WmsEvent) the next event of this TaskQueueGroup
     * @see WmsEvent
     */
    public WmsEvent getEvent()
    {	
    	// Does not block. It returns null when the allocator has nothing pending, and the signal
    	// lets the allocator load the next event.
    	WmsEvent event= null;
    	try
    	{
	    	queueLock.lock();
	    	event= nextEvent;
	    	nextEvent= null;
	    	nextEventPresent.signal();
    	}
    	catch(Exception e)
    	{
    		logger.log(Level.SEVERE, "VS_ERR --> Exception in TaskQueueGroup at getEvent for "+teName+" tmName="+tmName,e);
    	}
    	finally
    	{
    		queueLock.unlock(); 
    	}
    	return event;
    }

    /**
     * Returns the size of this TaskQueuGroup
     * 
     * @returns (int) the total number of elements
     */
    public int size()
    {
    	// Not taken under queueLock. The event waiting in nextEvent is not counted.
    	int size= 0;
    	if (lpqueue !=null)
    		size+= lpqueue.size();
    	if(mpqueue !=null)
    		size+= mpqueue.size();
    	if( hpqueue != null)
    		size+= hpqueue.size();
    	return size;
    }
    
    /**
     * Returns true if this TaskQueueGroup is empty; otherwise returns false.
     * 
     * @returns (boolean) true if this TaskQueueGroup is empty; otherwise false.
     */
    public boolean isEmpty()
    {
    	boolean isEmpty= false;
    	try
    	{
			queueLock.lock();
			// Reports active queues, not event count. A queue leaves the map only when handleQueue
			// finds it empty, so this can be false while every queue is empty. A pending nextEvent
			// is ignored.
			if(queueMap.isEmpty())			
				isEmpty= true;
			else
				isEmpty= false;
    	}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "VS_ERR --> Exception in TaskQueueGroup at isEmpty for "+teName+" tmName="+tmName,e);
		}
		finally
		{
			queueLock.unlock();
		}	
    	return isEmpty;
    }
    
    /**
     * Removes all or specified number of events from this queue
     *
     * @param queueID (String) "mp", "hp", "lp" or "all"
     * @param drainCount (int) indicates the number of events to be removed. drainCount == -1 indicates for total draining
     * 
     * @returns (String) the drain status message
     */
    public String drain(String queueID, int drainCount)
    {
    	// An unknown id, or an id whose queue was never created, returns "invalid queue id". "all"
    	// joins the messages of the existing queues with ", ".
    	if(queueID.equals("mp"))
    	{
    		if(mpqueue != null)
    			return mpqueue.drop(drainCount);
    	}
    	else if(queueID.equals("hp"))
    	{
    		if(hpqueue != null)
    			return hpqueue.drop(drainCount);
    	}
    	else if(queueID.equals("lp"))
    	{
    		if(lpqueue != null)
    			return lpqueue.drop(drainCount);
    	}
    	else if(queueID.equals("all"))
    	{
    		if(mpqueue != null)
    			return mpqueue.drop(drainCount) + (hpqueue != null ? ", " + hpqueue.drop(drainCount) : "") + (lpqueue != null ? ", " + lpqueue.drop(drainCount) : "");
    		else if(hpqueue != null)
    			return hpqueue.drop(drainCount);
    		else if(lpqueue != null)
    			return lpqueue.drop(drainCount);
    	}
    	return "invalid queue id";
    }
    
    /**
     * Closes all the TaskQueues in this TaskQueueGroup.
     * 
     * @see BufferedQueue
     */
    public void close()
    {
    	if(lpqueue != null)
    		lpqueue.close();
    	if(mpqueue != null)
    		mpqueue.close();
    	if(hpqueue != null)
    		hpqueue.close();
    }
    
    /**
     * Opens all the TaskQueues in this TaskQueueGroup.
     * 
     * @see BufferedQueue
     */
    public void open()
    {
    	if(lpqueue != null)
    		lpqueue.open();
    	if(mpqueue != null)
    		mpqueue.open();
    	if(hpqueue != null)
    		hpqueue.open();
    }
    
    /**
     * Returns the summed <b> in </b> <b> out </b> <b> size </b> details of all the queues in this group.<br>
     *
     * @returns (Hashtable<String, String>) the queue details as <Propoety_Name, value> pairs.
     * @see BufferedQueue
     */
    public Hashtable<String,String> getStats()
    {
    	// mpqueue is always created by the constructor. The "in", "out" and "size" values must
    	// parse as ints.
    	Hashtable<String,String> stats= mpqueue.getStats();
    	int in= Integer.parseInt((String)stats.get("in"));
    	int out= Integer.parseInt((String)stats.get("out"));
    	int size= Integer.parseInt((String)stats.get("size"));
    	if(hpqueue != null)
    	{
    		stats= hpqueue.getStats();
			in += Integer.parseInt((String)stats.get("in"));
			out += Integer.parseInt((String)stats.get("out"));
			size += Integer.parseInt((String)stats.get("size"));
    	}
    	if( lpqueue != null )
		{
			stats= lpqueue.getStats();
			in += Integer.parseInt((String)stats.get("in"));
			out += Integer.parseInt((String)stats.get("out"));
			size += Integer.parseInt((String)stats.get("size"));
		}
    	Hashtable<String,String> returnhash= new Hashtable<String,String>();
    	returnhash.put("in", in+"");
    	returnhash.put("out", out+"");
    	returnhash.put("size", size+"");
    	return returnhash;
    }
    
    /**
     * Clears the queue details for this queue.<br>
     *
     * @see BufferedQueue
     */
    public void clearStats()
    {
    	if(lpqueue != null)
    		lpqueue.clearStats();
    	if(mpqueue != null)
    		mpqueue.clearStats();
    	if(hpqueue != null)
    		hpqueue.clearStats();
    }
    
    /**
     * Stops the event allocater thread.
     * 
     * @returns (WmsEvent)  the event picked by the allocater but not yet handed out, null otherwise
     */
    public WmsEvent shutDown()
    {
    	// The flag stops both loops. The interrupt breaks the allocator out of any pending await.
    	queueEventAllocater.shutDown();
    	queueEventAllocater.interrupt();
    	queueLock.lock();
    	try
    	{
    		// nextEvent is returned but not cleared, so the caller learns of an event that was
    		// picked but never handed out.
    		return nextEvent;
    	}
    	finally
    	{
    		queueLock.unlock();
    	}
    }
    
    /**
     * Returns the WMS Queue details for all the {@link TaskQueue} in this TaskQueueGroup.<br>
     *
     * @returns (ArrayList<Hashtable<String, String>>) the queue details as list of <Property_Name, value> pairs.<br>
     */
    public ArrayList<Hashtable<String,String>> getWmsQStats()
    {
    	ArrayList<Hashtable<String,String>> qstats= new ArrayList<Hashtable<String,String>>();
    	if(mpqueue != null)
    		qstats.add(mpqueue.getWmsQStats());
    	if(hpqueue != null)
    		qstats.add(hpqueue.getWmsQStats());
    	if(lpqueue != null)
    		qstats.add(lpqueue.getWmsQStats());
    	return qstats;
    }
    
    /**
     * Moves up to <b>count</b> events from the given {@link TaskQueue} into <b>nextEvent</b>, one at a time,
     * waiting until each pending event is picked up. The queue is removed from the active queues once it is empty.<br>
     *
     */
    public void handleQueue(TaskQueue queue, int count)
    {
    	// Must run with queueLock held, because awaiting nextEventPresent requires it. A null
    	// queue (hp or lp not configured) is never a key, so the call does nothing.
    	try
    	{
            if(queueMap.containsKey(queue))
            {
            	for(int i=0;i < count && isQueueEventAllocaterAlive;i++)
            	{
                    // await releases queueLock while waiting, so getEvent and add can proceed. The
                    // loop re-checks after every wakeup.
                    while(nextEvent != null && isQueueEventAllocaterAlive) // wait until the pending event is picked up
                    {
                        try
                        {	
                        	nextEventPresent.await();
                        }
                        catch(Exception e)
                        {
                            logger.fine("VS_ERR --> Exception in TaskQueueGroup in handleQueue for "+ teName);
                        }
                    }
                    // Bails out if it was woken by shutdown rather than by getEvent.
                    if(nextEvent != null || !isQueueEventAllocaterAlive)
                        return;
                    // Dropping the empty queue lets the allocator wait on queueEmpty instead of
                    // spinning.
                    if(queue.isEmpty())
                    {
                    	queueMap.remove(queue);
                        return;
                    }
                    nextEvent = (WmsEvent)queue.remove();
            	}
            	
            }
    	}
    	catch(Exception e)
    	{
           	logger.log(Level.SEVERE, "TES_ERR --> TASKQUEUEGROUP_EXCEPTION Exception in handleQueue for "+queue.getname()+" tmName="+tmName,e);
           	StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TASKQUEUEGROUP_EXCEPTION.getErrorCode(), 1L);
    	}
    }
    
    class QueueEventAllocater extends Thread
    {
    	/**
    	 * Creates an object for this class with a specific name
    	 *
    	 */
        public QueueEventAllocater()
        {
        	setName("TES/" + tesVersion + "-" + tmName + "-" + teName +"-eventAllocater");
        }

        /**
        * Repeatedly hands out events from the medium, high and low priority {@link TaskQueue}s into <b>nextEvent</b>,
        * taking up to each queue's ratio of events per round.
        *
        */
        public void run()
        {
            while(isQueueEventAllocaterAlive)
            {
            	try
            	{
	                queueLock.lock();
	                // A wakeup caused by the shutdown interrupt reaches the handleQueue calls with
	                // an empty map. They then do nothing and the loop exits on the flag.
	                if(queueMap.isEmpty())
	                {
                        try
                        {	
                        	queueEmpty.await();
                        }
                        catch(Exception e)
                        {
                            logger.fine("VS_ERR --> Exception in TaskQueueGroup "+teName);
                        }
	                }
	                // Each round serves mp, then hp, then lp, taking up to each queue's ratio of
	                // events.
	                handleQueue(mpqueue,mediumpriorityratio);
	                handleQueue(hpqueue,highpriorityratio);
	                handleQueue(lpqueue,lowpriorityratio);
            	}
            	catch(Exception e)
            	{
                   	logger.log(Level.SEVERE, "TES_ERR --> TASKQUEUEGROUP_EXCEPTION Exception in QueueEventAllocater for "+teName+" tmName="+tmName,e);
                   	StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TASKQUEUEGROUP_EXCEPTION.getErrorCode(), 1L);
            	}
            	finally
            	{
            		queueLock.unlock();
            	}
            }
        }
        
        protected void shutDown()
        {
        	isQueueEventAllocaterAlive = false;
        }
    }
    
    public String getTMName()
    {
    	return tmName;
    }
    
    public String getName()
    {
    	return teName;
    }
}
