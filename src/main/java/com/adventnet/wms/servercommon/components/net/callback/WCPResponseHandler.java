/*
 * Completes pending requests of a WCPServerConnPool when their response packets arrive. putData
 * wraps each packet in a WCPCBEvent and submits it to a per-pool executor fed by a BufferedQueue.
 * WCPResponseNotifier reads the "reqid" header and removes the WCPFuture registered in the
 * connection pool under the last part of that id. It then sets on that future a WCPResponse built
 * from the UTF-8 payload. Unlike WCPCBResponseHandler, futures come from the pool rather than
 * WCPSessionManager, and the id has four parts instead of three.
 */
package com.adventnet.wms.servercommon.components.net.callback;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.executor.WMSThreadPoolExecutor;
import com.adventnet.wms.servercommon.components.executor.WmsTask;
import com.adventnet.wms.servercommon.components.net.WCPServerConnPool;
import com.adventnet.wms.servercommon.components.net.servlet.WCPFuture;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;
import com.adventnet.wms.servercommon.components.net.util.WCPPacket;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;

import java.util.Hashtable;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WCPResponseHandler {

	private Logger logger = Logger.getLogger(WCPResponseHandler.class.getName());

	/**
	 * Only closeCBNotifyHandler sets this; afterwards putData silently discards every packet.
	 */
	private boolean closed = false;
	private BufferedQueue bq = null;
	private WCPServerConnPool connPool = null;
	private WMSThreadPoolExecutor wmsTPE = null;

	public WCPResponseHandler(WCPServerConnPool connPool, String dir, String fileName, int queueSize) {
		this.connPool = connPool;
		bq = new BufferedQueue(dir, fileName, queueSize, false, "WCP", "ResponseHandler-" + connPool.getPoolName());
		wmsTPE = new WMSThreadPoolExecutor("WCP/" + connPool.getPoolName() + "-ResponseHandler", 1, 1, 5,
				TimeUnit.SECONDS, bq, new WCPResponseNotifier());
	}

	/**
	 * Exceptions while enqueuing are logged with poolName and ip and not rethrown, so the caller
	 * continues either way.
	 */
	public void putData(String poolName, String ip, WCPPacket wcpPkt) {
		try {
			if (!closed) {
				wmsTPE.execute(new WCPCBEvent(poolName, ip, wcpPkt));
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "WCPERR--> putData exception with poolName : " + poolName + " :: ip : " + ip, ex);
		}
	}

	public synchronized void setCorePoolSize(int corePoolSize) {
		wmsTPE.setCorePoolSize(corePoolSize);
	}

	public synchronized void setMaximumPoolSize(int maximumPoolSize) {
		wmsTPE.setMaximumPoolSize(maximumPoolSize);
	}

	public synchronized void setPoolSize(int corePoolSize, int maximumPoolSize) {
		wmsTPE.setPoolSize(corePoolSize, maximumPoolSize);
	}

	public void start() {
		wmsTPE.start();
		// Core threads are prestarted so the queue is drained as soon as the handler starts.
		wmsTPE.prestartAllCoreThreads();
	}

	public void closeCBNotifyHandler() {
		closed = true;
	}

	public long getQueueSize() {
		return bq.size();
	}

	public int getActiveThreadsCount() {
		return wmsTPE.getActivePoolSize();
	}

	public int getMaxThreadsCount() {
		return wmsTPE.getMaximumPoolSize();
	}

	class WCPResponseNotifier implements WmsTask {

		public void handle(Object wcpCBEvent) {

			long processTime = System.currentTimeMillis();
			WCPCBEvent cbe = (WCPCBEvent) wcpCBEvent;
			if (cbe != null) {
				try {
					// 8: response packet
					if (cbe.getWCPPacket().getPacketType() == com.adventnet.wms.servercommon.components.net.util.WCPPacketTypes.RESPONSE) {
						// reqid is "<clusterName>@<ip>@<sid>@<reqid>"
						String id = (String) cbe.getWCPPacket().getHeaderAsTable().get("reqid");
						String splt[] = id.split("@");
						String clusterName = splt[0];
						String ip = splt[1];
						String sid = splt[2];
						String reqid = splt[3];
						// Removing the future means a duplicate or late response for the same
						// reqid finds null and is only logged at info level.
						WCPFuture future = connPool.removeWCPFutureObj(reqid);
						if (future != null) {
							String data = new String(cbe.getWCPPacket().getPayLoadData(), "UTF-8");
							// If the parsed object is not a Hashtable, the cast throws and is
							// logged below, and the future is left without a response.
							Hashtable ht = (Hashtable) HttpDataWraper.getObject(data);
							WCPResponse res = new WCPResponse(ht);
							future.setResponse(res);
						} else {
							logger.info("[WCP][No WCPFutureObject][" + connPool.getPoolName() + "]["
									+ clusterName + "][" + ip + "][" + sid + "][" + reqid + "]");
						}

					} else {
						logger.warning("Invalid packet inside WCPResponse Handler; packettype="
								+ cbe.getWCPPacket().getPacketType() + " ConnPool=" + connPool.getPoolName());
					}
				} catch (Exception ex) {
					logger.log(Level.SEVERE, "WCPERR--> Error while executing WCPReponse inside connPool="
							+ connPool.getPoolName(), ex);
				}
			}
			// This holds the elapsed time of the whole handle call, whichever branch ran,
			// including null events and caught exceptions.
			long noRespTime = System.currentTimeMillis() - processTime;
			WCPStats.addWCPHandlerProcessingTime(connPool.getServerType(), connPool.getRemoteServerType(),
					connPool.getClusterName(), connPool.getPoolName(), connPool.getContext(), "ResponseHandler",
					noRespTime);
		}
	}
}
