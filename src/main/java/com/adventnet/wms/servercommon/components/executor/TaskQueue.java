package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;

import java.io.File;
import java.util.Hashtable;

/**
 * This class is a wrapper for {@link BufferedQueue} that exposes the methods
 * like add, get, drop, stats etc.<br>
 * TES uses this class for buffering the events until they are picked up for execution.
 * 
 * @see TaskEngine
 * @see BufferedQueue
 *
 */
public class TaskQueue 
{
	private BufferedQueue bq;
	private String queueName;
	
	/**
	 * Creates an object for TaskQueue for specified attributes and also initializes {@link BufferedQueue} for this queue.<br>
	 *
	 * @param tmName (String) TM name of this queue 
	 * @param teName (String) TE name of this queue
	 * @param queueName (String) the name of this queue
	 * @param inMemBufSize (int) the in-memory buffer size of this queue 
	 * @param isAREnabled (boolean) passed on to the {@link BufferedQueue} of this queue
	 */
	public TaskQueue(String tmName, String teName, String queueName, int inMemBufSize, boolean isAREnabled)
	{
		this.queueName = queueName;
		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append(tmName).append("-").append(teName);
		bq = new BufferedQueue( ServerUtil.dataHome + "newbqueue" + File.separator + "tes" + File.separator + tmName+File.separator + queueName + "_tmp", queueName, inMemBufSize, isAREnabled, "TES", strBuffer.toString() );
	}
	
	/**
	 * Adds an event to this queue.
	 *
	 * @param event (WmsEvent) the event object to be added
	 * 
	 * @see WmsEvent
	 */
	public void add(WmsEvent event)
	{
		bq.add(event);
	}
			
	
	/**
	 * Removes an event from this queue.
	 * 
	 * @see WmsEvent
	 */
	public WmsEvent remove()
	{
		return (WmsEvent)bq.get(5);
	}
	
	/**
	 * Returns the number of events present in this queue
	 * 
	 * @returns (int) the number of events present in this queue
	 */
	public int size()
	{
		return bq.size();
	}
	
	/**
	 * Returns true if this queue is empty; otherwise returns false.
	 * 
	 * @returns (boolean) true if this queue is empty; otherwise false.
	 */
	public boolean isEmpty()
	{
		return bq.isEmpty();
	}
	
	/**
	 * Removes all or specified number of events from this queue
	 *
	 * @param drainCount (int) indicates the number of events to be removed. drainCount == -1 indicates for total draining
	 * 
	 * @returns (String) the drain status message
	 */
	public String drop(int drainCount)
	{
		if(drainCount < -1)
		{
			return "invalid count";
		}
		
		if(drainCount == -1)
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
		return "Drain failed for "+ queueName;
	}
	
	/**
	 * Returns the queue details for this queue.<br>
	 *
	 * @returns (Hashtable<String, String>) the queue details as <Propoety_Name, value> pairs.
	 * @see BufferedQueue
	 */
	public Hashtable<String, String> getStats()
	{
		return bq.getStats();
	}
	
	/**
	 * Returns the WMS Queue details for this queue.<br>
	 *
	 * @returns (Hashtable<String, String>) the queue details as <Propoety_Name, value> pairs.
	 * @see BufferedQueue
	 */	
	public Hashtable<String, String> getWmsQStats() 
	{
		return bq.getWmsQStats();
	}
	
	/**
	 * Clears the queue details for this queue.<br>
	 *
	 * @see BufferedQueue
	 */
	public void clearStats()
	{
		bq.clearStats();
	}
	
	/**
	 * Opens this queue.
	 * 
	 * @see BufferedQueue
	 */
	public void open()
	{
		bq.open();
	}
	
	/**
	 * Closes this queue.
	 * 
	 * @see BufferedQueue
	 */	
	public void close()
	{
		bq.close();
	}
	
	/**
	 * Returns the name of this queue
	 *
	 * @returns (String) the name of this queue
	 */	
	public String getname()
	{
		return queueName;
	}
}
