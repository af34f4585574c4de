/*
 * Moves callback packets off the connection pool's threads and handles them later on an executor.
 * putData wraps each packet in a WCPCBEvent and hands it to a WMSThreadPoolExecutor that is backed
 * by a BufferedQueue. The inner WCPCallBackNotifier takes each event from the queue, passes NOTIFY
 * packets to WCPSessionManager, and logs a warning for any other packet type. start() must run
 * before queued events are worked. closeCBNotifyHandler() stops intake but leaves events already
 * queued in place.
 */
package com.adventnet.wms.servercommon.components.net.callback;

import com.adventnet.wms.servercommon.components.executor.WMSThreadPoolExecutor;
import com.adventnet.wms.servercommon.components.executor.WmsTask;
import com.adventnet.wms.servercommon.components.net.WCPServerConnPool;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;
import com.adventnet.wms.servercommon.components.net.util.WCPPacket;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WCPCBNotifyHandler
{
	/**
	 * This is the executor's task; handle receives each queued WCPCBEvent as a plain Object.
	 */
	class WCPCallBackNotifier implements WmsTask
	{
		@Override
		public void handle(Object wcpCBEvent)
		{
			long processTime = System.currentTimeMillis();
			
			WCPCBEvent cbe = (WCPCBEvent)wcpCBEvent;
			if(cbe !=null)
			{
				try
				{
					// 4 is the notify packet type
					if(cbe.getWCPPacket().getPacketType() == com.adventnet.wms.servercommon.components.net.util.WCPPacketTypes.NOTIFY)
					{
						// With the x-req-source-ip header present, the event IP moves to the
						// second argument and the header value fills the third. Without it, the
						// pool name goes second and the event IP third. The payload is decoded as
						// UTF-8.
						String sourceIp = cbe.getWCPPacket().getHeader("x-req-source-ip");
						if(sourceIp != null)
						{
							WCPSessionManager.processNotifyPackets(connPool.getContext(), cbe.getIP(), sourceIp, new String(cbe.getWCPPacket().getPayLoadData(),"UTF-8"));
						}
						else
						{
							WCPSessionManager.processNotifyPackets(connPool.getContext(), cbe.getSource(), cbe.getIP(), new String(cbe.getWCPPacket().getPayLoadData(),"UTF-8"));
						}
					}
					else
					{
						logger.warning("Invalid packet inside CallBack Handler; packettype="+cbe.getWCPPacket().getPacketType()+" ConnPool="+connPool.getPoolName());
					}
				}
				catch (Exception ex)
				{
					logger.log(Level.SEVERE,"WCPERR--> Error while executing callback inside connPool="+connPool.getPoolName(), ex);
				}
			}
			
			// This runs after the null check and the catch, so the time is recorded even for null
			// events, rejected packets and failures.
			WCPStats.addWCPHandlerProcessingTime(connPool.getServerType(),connPool.getRemoteServerType(), connPool.getClusterName(), connPool.getPoolName(), connPool.getContext(), "CBNotifyHandler", (System.currentTimeMillis()-processTime));
		}
	}
	
	private Logger logger = Logger.getLogger(WCPCBNotifyHandler.class.getName());
	private boolean closed = false;
	private BufferedQueue bq = null;
	private WCPServerConnPool connPool = null;
	private WMSThreadPoolExecutor wmsTPE = null;
	
	public WCPCBNotifyHandler(WCPServerConnPool connPool, String dir, String fileName, int queueSize)
	{
		this.connPool = connPool;
		bq = new BufferedQueue(dir, fileName,queueSize,false,"WCP","CBNotifyHandler-"+connPool.getPoolName());
		// The executor is given core and maximum sizes of 1, so events are handled one at a time
		// unless the setters below resize it.
		wmsTPE = new WMSThreadPoolExecutor("WCP/"+connPool.getPoolName()+"-CBNotifyHandler", 1, 1, 5L, TimeUnit.SECONDS, bq, new WCPCallBackNotifier());
	}
	
	public void putData(String poolName, String ip, WCPPacket packet)
	{
		try 
		{
			// Once closed is set, new events are dropped without any log entry.
			if(!closed)
			{
				wmsTPE.execute(new WCPCBEvent(poolName, ip, packet));
			}
		} 
		catch (Exception e)
		{
			// Any failure to queue the event is logged here and not passed on to the caller.
			logger.log(Level.SEVERE, "WCPERR--> [Exception - closeUnnecessaryConn]["+poolName+"]["+ip+"]",e);
		}
	}
	
	public synchronized void setCorePoolSize(int corePoolSize)
	{
		wmsTPE.setCorePoolSize(corePoolSize);
	}
	
	public synchronized void setMaximumPoolSize(int maximumPoolSize)
	{
		wmsTPE.setMaximumPoolSize(maximumPoolSize);
	}
	
	public synchronized void setPoolSize(int corePoolSize, int maximumPoolSize)
	{
		wmsTPE.setPoolSize(corePoolSize, maximumPoolSize);
	}
	
	public void start()
	{
		wmsTPE.start();
		// Core threads are started right away, so queued events begin draining without waiting for
		// the next execute call.
		wmsTPE.prestartAllCoreThreads();
	}
	/**
	 * Stops accepting new call back events.
	 */
	public void closeCBNotifyHandler()
	{
		closed = true;
	}
	
	public long getQueueSize()
	{
		return bq.size();
	}
	
	public int getActiveThreadsCount()
	{
		return wmsTPE.getActivePoolSize();
	}
	
	public int getMaxThreadsCount()
	{
		return wmsTPE.getMaximumPoolSize();
	}
	
	
}
