/*
 * Runs a per-pool thread that drains queued callback events into WCPDispatcher.processMetaPackets.
 * About once a minute it also recomputes connection figures for each IP in the pool. putData wraps
 * the cluster, IP and packet in a WCPCBEvent on an unbounded queue. The stats pass compares each
 * IP's per-connection rate with the pool's stored figure, may ask the pool to close one
 * connection, and publishes the results to WCPStats.
 */
package com.adventnet.wms.servercommon.components.net.callback;

import com.adventnet.wms.servercommon.components.net.WCPConfManager;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.WCPServerConnPool;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;
import com.adventnet.wms.servercommon.components.net.util.WCPPacket;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WCPCBMetaHandler extends Thread
{
	private static Logger logger = Logger.getLogger(WCPCBMetaHandler.class.getName());
	
	private LinkedBlockingQueue<WCPCBEvent> callbackQueue;
	private boolean closed = false;
	private WCPServerConnPool connPool = null;
	private long lastStatusUpdateTime = 0l;

	/**
	 * When false, the stats pass still counts an unnecessary connection but does not ask the pool
	 * to close it.
	 */
	private boolean isForceCloseEnabled=true;
	
	public WCPCBMetaHandler(WCPServerConnPool connPool)
	{
		callbackQueue = new LinkedBlockingQueue<WCPCBEvent>();
		this.connPool = connPool;
	}
	
	/**
	 * Queues a call back event received by the WCP client
	 * @param cluster - Name of the cluster from where the call back was received
	 * @param ip - The IP from where the call back event is received from
	 * @param packet - The WCPPacket corresponding to the call back event
	 */
	public void putData(String cluster, String ip, WCPPacket packet) 
	{	
		try
		{
			callbackQueue.put(new WCPCBEvent(cluster, ip, packet));
		} 
		catch (Exception e) 
		{
			logger.log(Level.SEVERE,"WCPERR--> [Exception - WCPCBMetaHandler putData][" + cluster + "][" + ip + "]",e);
			WCPSessionManager.returnErrorMsg(connPool.getContext(), cluster, 0, "Meta CallBack Queue Error", e.getMessage());
		}
	}
	
	@Override
	public void run()
	{
		this.setName("WCP/"+connPool.getPoolName()+"-CBMetaHandler");
		while(!closed)
		{
			// Any exception from a stats pass or an event is logged and the loop carries on, so
			// one failure does not end the thread.
			try
			{
				updateLiveStats();
				
				// Waiting at most 60 s keeps the loop returning to updateLiveStats and to the
				// closed check even while the queue stays empty.
				WCPCBEvent cbe = (WCPCBEvent)callbackQueue.poll(60000l, TimeUnit.MILLISECONDS);
				if(cbe!=null)
				{
					execute(cbe);
				}
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE,"WCPERR--> [Exception - WCPCBMetaHandler]" ,e);
			}
		}
	}

	private void updateLiveStats()
	{
		try
		{
			// Called on every loop, but the body runs only when at least 60 s have passed since
			// the last completed pass.
			if(System.currentTimeMillis() - lastStatusUpdateTime >= 60000l)
			{
				Set<String> keySet = connPool.getIPSidMap().keySet();
				Iterator<String> itr = keySet.iterator();

				while(itr.hasNext())
				{
				
					String key = itr. next();
					long liveConnCount = 	((ArrayList)connPool.getIPSidMap().get(key)).size();
					long bqRatePerMin = connPool.getBqRatePerMin(key);
					
					// updating the average number req per connection
					long currRatePerConn = bqRatePerMin/(liveConnCount>0 ? liveConnCount : 1 );
					connPool.setAvgRatePerConn(key,currRatePerConn);
					// maxRatePerConn is whatever the pool returns after the store. Example: 400
					// requests a minute over 4 connections gives currRatePerConn 100 (a count of 0
					// is treated as 1). If the pool then returns 150, optimalConnCount is 400/150
					// = 2.
					long maxRatePerConn = connPool.getAvgRatePerConn(key);
							
					long optimalConnCount=0;
					if(maxRatePerConn>0)
					{
						optimalConnCount  =(long) Math.floor(bqRatePerMin/maxRatePerConn);
					}
					// Allowing atleast one connection to be closed when the messages are being processed.
					if(maxRatePerConn > currRatePerConn &&  liveConnCount > connPool.getMinConnPerIp()) 
					{
						// Continuing the example: 150 > 100 with 4 live connections above the
						// minimum gives optimalLimit 3. Since 3 > 2, the target becomes 3 and one
						// connection is closed if forced closing is on.
						long optimalLimit = liveConnCount - 1;
				
						if(optimalConnCount>0 && optimalLimit > optimalConnCount)
						{
							optimalConnCount = optimalLimit;
							if(isForceCloseEnabled)
							{
								connPool.closeUnnecessaryConn(key);
							}
							WCPStats.addUnnecessaryClose(connPool.getServerType(),connPool.getRemoteServerType(), connPool.getPoolName(), key);
						}	
					}					
					else if(maxRatePerConn <= currRatePerConn && liveConnCount <WCPConfManager.getWCPMaxConnPerIP())
					{
						// If the pool had returned 50 instead, optimalConnCount starts at 8. With
						// a per-IP maximum above 8, the target is capped at one more than the live
						// count, giving 5.
						long optimalLimit = liveConnCount + 1;
					
						if(optimalConnCount<WCPConfManager.getWCPMaxConnPerIP() && optimalLimit < optimalConnCount)
						{
							optimalConnCount = optimalLimit;				
						}
					}
					else
					{
						// Reached when neither branch applies, such as at the minimum or maximum
						// connection count, so the target equals the live count.
						optimalConnCount = liveConnCount;
					}
					if(liveConnCount > 0 )
					{
						WCPStats.updateLiveStats(connPool.getServerType(),connPool.getRemoteServerType(), connPool.getPoolName(), key, liveConnCount, optimalConnCount, bqRatePerMin, connPool.getLiveBQSize(key), connPool.getNotifyHandlerQueueSize(), connPool.getResponseHandlerQueueSize(), connPool.getIDBNotifyHandlerQueueSize(), WCPSessionManager.getCBResponseHandlerQueueSize(), callbackQueue.size(),connPool.getPendingResponses());
					}
				}
				// Set only after every IP is handled, so a pass that throws is retried on the next
				// loop rather than a minute later.
				lastStatusUpdateTime = System.currentTimeMillis();
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "WCPERR--> [WCPCBMetaHandler - updateLiveConnections]",e);
		}
	}

	public void execute(WCPCBEvent cbe)
	{
		WCPDispatcher.processMetaPackets(cbe);
	}
	
	/**
	 * Stops the execution of the call back handler thread.
	 */
	public void closeCBNotifyHandler()
	{
		// The thread exits at its next closed check, which can come up to one 60-second poll
		// later. Once the queue is dropped, putData lands in its error path.
		closed = true;
		callbackQueue = null;
	}

	
	/**
	 * Enables the automatic connection management of the ConnectionPool.
	 */
	public void enableForceCloseConn()
	{
		isForceCloseEnabled = true;
		logger.info("HB--> ForceClose Connection is Enabled. poolName="+connPool.getPoolName());
	}
	
	/**
	 * Disables the automatic connection management of the ConnectionPool.
	 */
	public void disableForceCloseConn()
	{
		isForceCloseEnabled = false;
		logger.info("HB--> ForceClose Connection is Disabled. poolName="+connPool.getPoolName());
	}
}
