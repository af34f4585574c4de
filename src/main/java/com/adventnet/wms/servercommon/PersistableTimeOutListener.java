/*
 * Keeps a set of string keys with their last-touched times, expires the oldest on a timer, and
 * mirrors membership in a properties file so it survives a restart. touch, remove and add only
 * enqueue requests, and the listener's own thread applies them in order to an access-ordered map,
 * writing new keys as true and removed ones as false. A separate Tracker thread wakes every
 * interval and walks the map from the least recently touched key. It drops keys that the
 * subclass's isExpired accepts and passes them to handleExpired. On construction the file is read
 * back and its true keys are re-added with fresh times.
 */
package com.adventnet.wms.servercommon;

import com.adventnet.wms.servercommon.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

public abstract class PersistableTimeOutListener extends Thread
{
	private static Logger logger = Logger.getLogger(PersistableTimeOutListener.class.getName());
	
	/**
	 * Operation codes stored under "opr" in each queue entry: PUT only updates the map,
	 * PUTANDPERSIST also writes a new key to the file, and REMOVE deletes the key and writes
	 * false.
	 */
	private static final Integer PUT = new Integer(1);
	private static final Integer PUTANDPERSIST = new Integer(2);
	private static final Integer REMOVE = new Integer(3);
	private static final String folder = ServerUtil.dataHome+"timeoutqueue"+File.separator; 
		
	private LinkedBlockingQueue<HashMap> queue = new LinkedBlockingQueue<HashMap>();
	/**
	 * The third argument true makes iteration run from the least to the most recently put or read
	 * entry, which the Tracker needs in order to stop at the first unexpired key. All access
	 * synchronizes on this map.
	 */
	private LinkedHashMap <TouchObject, TouchObject> lru = new LinkedHashMap(100, 0.75f, true);
	private Tracker tracker;
	private String filepath;
	
	protected PersistableTimeOutListener(String thdName, long interval)
	{
		super("PersistableTimeOutListener/"+thdName+"-queue");
		start();
		tracker = new Tracker(thdName+"-tracker", interval);
		tracker.start();
		// The file name comes from the lowercased thread name, so "Chat" gives chat.tmt inside
		// folder.
		this.filepath = folder + thdName.toLowerCase()+".tmt";
		File dir = new File(folder);
		if(!dir.exists())
		{
			dir.mkdirs();
		}
		// The queue thread is already started, so the PUT entries queued during loading are
		// applied.
		loadQueueFromFile();
	}
	
	private void loadQueueFromFile()
	{
		try
		{
			logger.info("loading queue from file "+this.filepath);
			if(!FileUtil.isFileExists(this.filepath))
			{
				return;
			}
			Properties props = ServerUtil.getProperties(this.filepath);
			Properties validprops = new Properties();
			if(props == null)
			{
				return;
			}
			Enumeration en = props.keys();
			while(en.hasMoreElements())
			{
				String chid = (String) en.nextElement();
				// Values other than "true" (case-insensitive) parse as false and are left out, so
				// the rewrite below drops removed keys from the file.
				boolean add = Boolean.parseBoolean(props.getProperty(chid));
				if(add)
				{
					// PUT rather than PUTANDPERSIST because the key is already in the file; its
					// time is the load time, so a restored key gets a full timeout again.
					add(chid);
					validprops.setProperty(chid, ""+add);
				}
			}
			FileOutputStream out = new FileOutputStream(this.filepath);
			try { validprops.store(out, null); } finally { out.close(); }
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * Compacts the file the same way as loading does, but leaves the in-memory map alone.
	 */
	public void crunchFile()
	{
		try
		{
			Properties props = ServerUtil.getProperties(this.filepath);
			Properties validprops = new Properties();
			if(props == null)
			{
				return;
			}
			Enumeration en = props.keys();
			while(en.hasMoreElements())
			{
				String chid = (String) en.nextElement();
				boolean add = Boolean.parseBoolean(props.getProperty(chid));
				if(add)
				{
					validprops.setProperty(chid, ""+add);
				}
			}
			FileOutputStream out = new FileOutputStream(this.filepath);
			try { validprops.store(out, null); } finally { out.close(); }
		}
		catch(Exception e)
		{
			
		}
	}
		
	/**
	 * Each call reads, changes and rewrites the whole file. A removal is kept as a false entry
	 * rather than deleted, and is cleared later by crunchFile or the next load.
	 */
	private void addtoFile(String touchstr , boolean addorremove)
	{
		try
		{
			Properties props = ServerUtil.getProperties(this.filepath);
			if(props == null)
			{
				props = new Properties();
			}
			props.setProperty(touchstr, ""+addorremove);
			FileOutputStream out = new FileOutputStream(this.filepath);
			try { props.store(out, null); } finally { out.close(); }
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
	}
	
	public abstract boolean isExpired(String touch , long touchedTime);
	public abstract void handleExpired(ArrayList expList);
	
	public Hashtable<String, Long> getLRUStats()
	{
		long current_time = System.currentTimeMillis();
		Hashtable<String, Long> stats = new Hashtable<String, Long>();
		stats.put("0", 0L);
		stats.put("5", 0L);
		stats.put("10", 0L);
		stats.put("15", 0L);
		stats.put("20", 0L);
		stats.put("25", 0L);
		long time = 0;
		synchronized(lru)
		{
			for(Iterator it = lru.values().iterator(); it.hasNext();)
			{
				TouchObject to = (TouchObject) it.next();
				time = current_time - to.getTouchedTime();
				try
				{
					time = time/(60000L);
					// Whole minutes are grouped into 5-minute buckets: 12 minutes gives 12/5=2, so
					// key 10. 31 minutes gives key 30, which is not bucketed but still counts in
					// total.
					long key = Math.round(Math.floor(time/5L)*5);
					if(key <= 25)
					{
						stats.put(""+key, stats.get(key+"")+1);
					}
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
			}
			stats.put("total", new Long(lru.size()));
		}
		return stats;
	}
	
	protected final static void init()
	{
	
	}
	
	private void add(String touchstr)
	{
		try
		{
			TouchObject to = new TouchObject(touchstr);
			HashMap entry = new HashMap();
			entry.put("obj", to);
			entry.put("opr", PUT);
			queue.put(entry);
		}
		catch (Exception e)
		{
			logger.warning("Error queueing in TimeOutListener - add");
		}
	}
	
	/**
	 * Asynchronous: a key not yet in the map is persisted, and a key already there gets a fresh
	 * time and moves to the newest end.
	 */
	public void touch(String touchstr)
	{
		try
		{
			TouchObject to = new TouchObject(touchstr);
			HashMap entry = new HashMap();
			entry.put("obj", to);
			entry.put("opr", PUTANDPERSIST);
			queue.put(entry);
		}
		catch (Exception e)
		{
			logger.warning("Error queueing in TimeOutListener - touch");
		}
	}
	
	public void remove(String touchstr)
	{
		try
		{
			TouchObject to = new TouchObject(touchstr);
			HashMap entry = new HashMap();
			entry.put("obj", to);
			entry.put("opr", REMOVE);
			queue.put(entry);
		}
		catch (Exception e)
		{
			logger.warning("Error queueing in TimeOutListener - remove");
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
					TouchObject to = (TouchObject)entry.get("obj");
					// Unboxing to int makes the == tests below compare values, not Integer
					// objects.
					int opr = (Integer)entry.get("opr");
					if( opr == PUTANDPERSIST )
					{
						// For an existing key the map keeps the old key object but stores this new
						// value, so the Tracker, which reads values, sees the refreshed time.
						TouchObject val = lru.put(to, to);
						if(val == null)
						{
							addtoFile(to.getString(), true);
						}
					}
					else if( opr == PUT )
					{
						lru.put(to, to);
					}
					else
					{
						lru.remove(to);
						addtoFile(to.getString(), false);
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				// Any exception ends this loop, and later requests stay in the queue without being
				// applied.
				break;
			}
		}
	}
	
	class Tracker extends Thread
	{
		
		private long interval =0;
		
		public Tracker(String thdName,long interval)
		{
			super(thdName);
			this.interval = interval;
		}
		
		public void run()
		{
			while(true)
			{
				try
				{
					this.sleep(interval);
					ArrayList <String> expList = new ArrayList();
					synchronized(lru)
					{
						for(Iterator it = lru.values().iterator(); it.hasNext();)
						{
							TouchObject to = (TouchObject) it.next();
							long touchtime = to.getTouchedTime();
							String touchstr = to.getString();
							try
							{
								if(isExpired(touchstr ,touchtime) )
								{
									expList.add(touchstr);
									addtoFile(touchstr, false);
									// Removing through the iterator avoids a
									// ConcurrentModificationException while walking the map.
									it.remove();
								}
								else
								{
									// Every later entry was touched more recently, so the scan
									// stops here; this assumes isExpired never accepts a newer key
									// after rejecting an older one.
									break;
								}
							}
							catch (Exception e1)
							{
								e1.printStackTrace();
							}
						}
					}
					if(expList.size() > 0)
					{
						// Called after the lock is released, so subclass work does not hold up the
						// queue thread.
						handleExpired(expList);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	static class TouchObject
	{
		String touchstr = null;
		long touchtime = -1;
		
		public TouchObject(String touch)
		{
			this.touchstr = touch;
			touchtime = System.currentTimeMillis();
		}

		public void updateTime()
		{
			touchtime = System.currentTimeMillis();
		}

		public long getTouchedTime()
		{
			return this.touchtime;
		}

		public String getString()
		{
			return this.touchstr;
		}

		/**
		 * Equality and hashCode use only the string, so a fresh object made in remove finds the
		 * stored entry whatever its time.
		 */
		public boolean equals(Object to)
		{
			if( to instanceof TouchObject )
			{
				return this.touchstr.equals(((TouchObject)to).getString());
			}
			return false;
		}

		public int hashCode()
		{
			return this.touchstr.hashCode();
		}
		
		public String toString()
		{
			return "touchstr="+this.touchstr+"|"+"touchtime="+this.touchtime;
		}
	}

}
