package com.adventnet.wms.servercommon.components.net.servlet;

import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.callback.RedirectCBListener;
import com.adventnet.wms.servercommon.components.net.callback.WCPResponseCBListener;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;
import com.adventnet.wms.servercommon.components.net.timeoutlistener.WCPReqTimeOutListener;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * WCPFuture is event based response notify system. Few Active threads wait until
 * response is received or if the request gets canceled. The logic is similar to wait-notify
 * system, but using Java concurrency locks.
 * In AsyncMode caller can register for a call back method which executes on response received 
 *
 *
 */
public class WCPFuture implements Future {

	private static Logger logger = Logger.getLogger(WCPFuture.class.getName());
	protected volatile boolean response_received = false;
	protected boolean req_canceled = false;
	protected final Condition resAvailable;
	protected final ReentrantLock lock;
	protected WCPRequest req = null;
	protected WCPResponse res = null;
	protected String poolName = null;
	protected WCPResponseCBListener listener = null;
	private boolean isFutureofFrwdReq = false;
	/**
	 * Elapsed time is measured from when this future was constructed.
	 */
	private long requestStartTime = System.currentTimeMillis(); //Request send system time
	private long responseReceivedTime = 0L; //elapsed time until the response was received

	public WCPFuture(WCPRequest req, WCPResponse res, WCPResponseCBListener listener, String poolName) {
		this.req = req;
		this.res = res;
		this.listener = listener;
		this.poolName = poolName;
		this.lock = new ReentrantLock();
		this.resAvailable = lock.newCondition();
	}

	public WCPFuture(WCPRequest req, WCPResponse res, WCPResponseCBListener listener, String poolName, boolean isFutureofFrwdReq) {
		this.req = req;
		this.res = res;
		this.listener = listener;
		this.poolName = poolName;
		this.lock = new ReentrantLock();
		this.resAvailable = lock.newCondition();
		this.isFutureofFrwdReq = isFutureofFrwdReq;
	}

	/**
	 * To cancel the request
	 */
	public boolean cancel(boolean mayInterruptIfRunning) {
		// After cancel(false) the future is not cancelled, no waiter is woken, and false is
		// returned.
		this.req_canceled = mayInterruptIfRunning;
		// If canceled then only the response receivers
		// can move out of threads with lock acquired
		if(mayInterruptIfRunning) {
			lock.lock();
			try {
				resAvailable.signalAll();
			} catch(Exception e) {
				//ignore
			} finally {
				lock.unlock();
			}
		}
		return mayInterruptIfRunning;
	}

	public WCPResponse get() {
		return get(req.getTimeOutInMillis(), TimeUnit.MILLISECONDS);
	}

	/**
	 * Threads which waits for the response can be notified anytime
	 * The response can be received of the request is canceled.
	 * Response can be null even if request is not canceled this indicates that
	 * Timeout occurred or Error happened
	 */
	public WCPResponse get(long timeout, TimeUnit unit) {
		if(isCancelled()) {
			throw new CancellationException("WCPRequest canceled");
		}
		// response_received is volatile, so the fast path skips the lock. The recheck under the
		// lock matters because setResponse signals while holding it, so a response arriving
		// between the check and await is not missed.
		if(!response_received) {
			lock.lock();
			try {
				if(!response_received) {
					// A single timed await. Timeout, interrupt or spurious wakeup all fall through
					// and return res, which may still hold the constructor value.
					resAvailable.await(timeout, unit); // wait until notified
				}
			} catch(InterruptedException e) {
				//ignore
			} catch(Exception e) {
				//ignore
			} finally {
				lock.unlock();
			}
		}
		return res;
	}

	/**
	 * Thread which receives the response invokes this method
	 * which releases the other threads which waits for this
	 * particular response to available
	 * And this response will be available in res to the
	 * other threads wait for this response.
	 * The notify thread does not depend on the threads
	 * which is listening for this notification.
	 */
	public void setResponse(WCPResponse res) {
		String responceCode = res.getResponseCode();
		// A 307 does not complete this future. The same request, with its URI optionally replaced,
		// is resent to the redirectip header through a RedirectCBListener wrapping this future, so
		// waiters keep waiting.
		if(responceCode.equals("307")){
			try{
				if(res.getHeader("redirecturi") != null)
					req.setURI(res.getHeader("redirecturi"));
				WCPDispatcher.sendRequest(poolName, res.getHeader("redirectip")+"", req, new RedirectCBListener(this, req.getRemoteIp()+""));
			}catch(Exception e) {
				logger.log(Level.SEVERE, "[Exception-Redirection]["+res.getHeader("redirecturi")+"]["+res.getHeader("redirectip")+"]["+req.getRemoteIp()+"]", e);
			}
			return;
		}
		// res is written before the volatile flag, so a thread that sees response_received true
		// also sees this res.
		this.res = res;
		response_received = true;
		calculateRequestTakenTime(responceCode);
		// The tracker entry is keyed by expiry time and "pool@reqId@expiry".
		WCPReqTimeOutListener.TRACKER.remove(req.getExpiryTime(), poolName+"@"+req.getReqId()+"@"+req.getExpiryTime());
		// With a listener, the callback runs on this thread and waiters in get are not signalled.
		// Only "200" reaches onResponse; every other code goes to onError.
		if(listener != null) {
			if(responceCode.equals("200")) {
				listener.onResponse(req, res);
			}
			else {
				listener.onError(req, res);
			}
		}
		else {
			lock.lock();
			try {
				resAvailable.signalAll();
			} catch(Exception e) {
				//ignore
			} finally {
				lock.unlock();
			}
		}
	}
	public boolean isFutureofFrwdReq() {
		return isFutureofFrwdReq;
	}

	/**
	 * Check if the request is canceled
	 */
	public boolean isCancelled() {
		return this.req_canceled;
	}

	/**
	 * Check if the request is done
	 * This indicates whether the response is available or not
	 */
	public boolean isDone() {
		return response_received;
	}

	public WCPRequest getRequest() {
		return req;
	}

	public void setListener(WCPResponseCBListener listener) {
		this.listener = listener;
	}

	private void calculateRequestTakenTime(String resCode) {
		responseReceivedTime = System.currentTimeMillis() - requestStartTime;
		WCPStats.addWCPRequestTakenTime(poolName,req.getDestinationIp(), req.getURI(), resCode, responseReceivedTime);
		res.setResponseTime(responseReceivedTime);
	}

	public long getResponseReceivedTime(){
	    return responseReceivedTime;    
	}
}
