/*
 * Collects the responses of one request sent to several IPs, with one child future per IP
 * registered through addFuture. As each IP answers, setResponse stores its response, drops its
 * pending entry and counts it as a failure or a success. When no IP is pending, a registered
 * listener gets the whole response map; otherwise the thread blocked in getBrodcastResponse is
 * woken. Cancelling cancels every child and clears both maps, so later responses are ignored and
 * isDone reports true.
 */
package com.adventnet.wms.servercommon.components.net.servlet;

import com.adventnet.wms.servercommon.components.net.WCPConfManager;
import com.adventnet.wms.servercommon.components.net.callback.WCPBrdCstCBListnr;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WCPBroadcastFuture extends WCPFuture {

	private static Logger logger = Logger.getLogger(WCPBroadcastFuture.class.getName());

	private Hashtable<String, WCPFuture> futureMap = null;
	private Hashtable<String, WCPResponse> responseMap = null;
	private AtomicInteger successCount = new AtomicInteger(0);
	private AtomicInteger failureCount = new AtomicInteger(0);
	private WCPBrdCstCBListnr listener = null;

	public WCPBroadcastFuture(WCPRequest req, WCPResponse res, WCPBrdCstCBListnr listener, String poolName) {
		super(req, res, null, poolName);
		futureMap = new Hashtable<String, WCPFuture>();
		responseMap = new Hashtable<String, WCPResponse>();
		this.listener = listener;
	}

	public boolean addFuture(String ip, WCPFuture future) {
		if(ip != null & future != null) {
			futureMap.put(ip, future);
			return true;
		}
		return false;
	}

	@Override
	public synchronized boolean cancel(boolean mayInterruptIfRunning) {
		// Only cancel(true) marks the request cancelled and wakes waiters; cancel(false) still
		// cancels the children and clears the maps.
		this.req_canceled = mayInterruptIfRunning;
		String ip = null;
		WCPFuture future = null;
		Iterator<String> itr = futureMap.keySet().iterator();
		while(itr.hasNext()) {
			ip = itr.next();
			future = futureMap.get(ip);
			future.cancel(mayInterruptIfRunning);
		}
		futureMap = null;
		responseMap = null;
		if(mayInterruptIfRunning) {
			lock.lock();
			try {
				resAvailable.signalAll();
			} catch(Exception ex) {
				logger.log(Level.SEVERE, "Exception on cancel", ex);
			}
			finally {
				lock.unlock();
			}
		}
		return mayInterruptIfRunning;
	}

	public Hashtable<String, WCPResponse> getBrodcastResponse() {
		if(isCancelled()) {
			throw new CancellationException("WCPRequest canceled");
		}
		lock.lock();
		try {
			// The wait adds the timeout tracker interval to the request timeout, e.g. 5000 ms plus
			// 1000 ms waits at most 6000 ms.
			if (!isDone()) resAvailable.await(req.getTimeOutInMillis() + WCPConfManager.getWCPRequestTimeOutTrackerIntervalInMillis(), TimeUnit.MILLISECONDS);
		} catch(InterruptedException e) {
			//ignore
		} finally {
			lock.unlock();
		}
		// If the wait timed out, the map holds only the IPs that answered so far.
		return responseMap;
	}

	public synchronized void setResponse(String ip, WCPResponse res) {
		if(futureMap == null) {
			return;
		}
		responseMap.put(ip, res);
		futureMap.remove(ip);
		// Only code 408 counts as a failure; every other code counts as a success.
		if(res.getResponseCode().equals("408")) {
			failureCount.incrementAndGet();
		}
		else {
			successCount.incrementAndGet();
		}
		if(listener != null) {
			// The listener fires once, when the last pending IP answers, with all collected
			// responses.
			if(futureMap.size() == 0) {
				listener.onResponse(req, responseMap);
			}
		}
		else {
			lock.lock();
			try {
				if(futureMap.size() == 0) {
					resAvailable.signal();
				}
			} finally {
				lock.unlock();
			}
		}
	}

	@Override
	public boolean isCancelled() {
		return this.req_canceled;
	}

	@Override
	public boolean isDone() {
		// With no futures added, or after cancel cleared the map, the broadcast already counts as
		// done.
		if(futureMap == null || futureMap.size() == 0) {
			return true;
		}
		return false;
	}

	@Override
	public WCPRequest getRequest() {
		return req;
	}

	public void setBroadcastResponseListener(WCPBrdCstCBListnr listener) {
		this.listener = listener;
	}

}
