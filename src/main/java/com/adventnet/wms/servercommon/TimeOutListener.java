/*
 * Tracks objects by their last touch and hands stale ones to a subclass. Callers enqueue touch and
 * remove requests, and this thread alone applies them in order to an access-ordered map. An inner
 * Tracker thread wakes every interval and, under the same lock, takes expired entries from the
 * least recently touched end, then passes them to handleExpired. The constructor starts both
 * threads.
 */
package com.adventnet.wms.servercommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class TimeOutListener extends Thread
{
	private static Logger logger = Logger.getLogger(TimeOutListener.class.getName());
	
	/**
	 * The queue carries these exact instances, which is why run can compare with == instead of
	 * equals.
	 */
	private final Integer PUT = new Integer(1);
	private final Integer REMOVE = new Integer(2);
		
	private LinkedBlockingQueue queue = new LinkedBlockingQueue();
	/**
	 * Access order means re-putting an existing object moves it to the end, so iteration starts
	 * from the least recently touched object.
	 */
	private LinkedHashMap lru = new LinkedHashMap(100, 0.75f, true);
	private String threadName;
	private Tracker tracker;
	
	protected TimeOutListener(String thdName, long interval, long startdelay)
	{
		super("TimeOutListener/"+thdName+"-queue");
		threadName = thdName;
		start();
		tracker = new Tracker(thdName+"-tracker", interval, startdelay);
		tracker.start();
	}
	
	protected TimeOutListener(String thdName, long interval)
	{
		this(thdName, interval, interval);
	}
		
	public abstract boolean isExpired(Object o);
	
	public abstract void handleExpired(ArrayList<Object> expList);
	
	/**
	 * The queue is unbounded, so touch returns at once; the map update happens later on the queue
	 * thread.
	 */
	public void touch(Object obj)
	{
		try
		{
			HashMap entry = new HashMap();
			entry.put("obj", obj);
			entry.put("opr", PUT);
			queue.put(entry);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"Error queueing in TimeOutListener - touch;; ThreadName="+threadName, e);
		}
	}
	
	public void remove(Object obj)
	{
		try
		{
			HashMap entry = new HashMap();
			entry.put("obj", obj);
			entry.put("opr", REMOVE);
			queue.put(entry);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"Error queueing in TimeOutListener - remove;; ThreadName="+threadName, e);
		}
	}

	public void run()
	{
		while(true)
		{
			try
			{
				HashMap entry = (HashMap) queue.take();
				synchronized(lru)
				{
					if( ((Integer)entry.get("opr")) == PUT )
					{
						lru.put(entry.get("obj"), entry.get("obj"));
					}
					else
					{
						lru.remove(entry.get("obj"));
					}
				}
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE,"Error inside run thread of in TimeOutListener;; ThreadName="+threadName, e);
			}
		}
	}
	
	class Tracker extends Thread
	{
		
		private String thdName;
		private long interval =0;
		private long startdelay = 0;
		
		public Tracker(String thdName,long interval, long startdelay)
		{
			super(thdName);
			this.thdName = thdName;
			this.interval = interval;
			this.startdelay = startdelay;
		}
		
		public void run()
		{
			try
			{
				Thread.sleep(startdelay);
			}
			catch(InterruptedException e){}

			while(true)
			{
				try
				{
					ArrayList<Object> expList = new ArrayList<Object>();
					synchronized(lru)
					{
						// The scan stops at the first unexpired object, so objects behind it are
						// not checked this pass; an exception from isExpired is logged and that
						// object stays.
						for(Iterator it = lru.values().iterator(); it.hasNext();)
						{
							Object obj =  it.next();
							try
							{
								if(isExpired(obj) )
								{
									expList.add(obj);
									it.remove();
								}
								else
								{
									break;
								}
							}
							catch (Exception e1)
							{
								logger.log(Level.SEVERE,"Error inside Tracker for loop of listener ="+thdName, e1);
							}
						}
					}
					if(expList.size() > 0)
					{
						// Called after the lock is released, so slow handlers do not hold up the
						// queue thread.
						handleExpired(expList);
					}
					Thread.sleep(interval);
				}
				catch(Exception e)
				{
					logger.log(Level.SEVERE,"Error inside Tracker of listener ="+thdName, e);
				}
			}
		}
	}

}
