/*
 * Base for a callback listener bound to one category and listener name. Results handed to
 * handleResponse are queued in a disk-backed buffered queue and worked off by a thread pool. The
 * pool's ResponseTask turns each event's response code into a call to one of the abstract outcome
 * hooks. Subclasses supply preProcess and the four outcome hooks, and ServiceCBNotificationManager
 * keys each instance by category.listener.
 */
package com.adventnet.wms.servercommon.components.scn.als;

import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.executor.WMSThreadPoolExecutor;
import com.adventnet.wms.servercommon.components.executor.WmsTask;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;

import java.io.File;
import java.util.concurrent.TimeUnit;

public abstract class CallBackListener {

	private String listener;

	private String category;

	private BufferedQueue responseQueue;

	private WMSThreadPoolExecutor responseExecutor;

	/**
	 * For category "chat" and listener "msg", the queue lives under
	 * dataHome/newbqueue/nfe_api/chat-msg/response_tmp and the pool is named
	 * "SCB/chat-msg-ResponseHandler"; threadsCount follows a fixed 1 among the pool's thread
	 * counts.
	 */
	public CallBackListener(String category, String listener, int threadsCount) {
		this.category = category;
		this.listener = listener;
		responseQueue = new BufferedQueue(ServerUtil.dataHome + "newbqueue" + File.separator + "nfe_api" + File.separator + category + "-" + listener + File.separator + "response_tmp", "response", 1000, true, "SCN", "Response_handler");
		responseExecutor = new WMSThreadPoolExecutor("SCB/" + category + "-" + listener + "-ResponseHandler", 1, threadsCount, 30, TimeUnit.SECONDS, responseQueue, new ResponseTask());

	}

	/**
	 * Returns once the event is handed to the pool; the outcome hook runs later on a pool thread.
	 */
	public void handleResponse(WMSServiceCBEvent event) {
		responseExecutor.execute(event);
	}

	public String getListener() {
		return this.listener;
	}

	public String getCategory() {
		return this.category;
	}

	public abstract boolean preProcess(WMSServiceCBEvent event);

	public abstract void onSuccess(WMSServiceCBEvent event, String response);

	public abstract void onFailure(WMSServiceCBEvent event);

	public abstract void onTimeout(WMSServiceCBEvent event);

	public abstract void onCBNotRegistered(WMSServiceCBEvent event);

	private class ResponseTask implements WmsTask {

		@Override
		public void handle(Object object) {
			WMSServiceCBEvent event = (WMSServiceCBEvent) object;
			String responseCode = event.getResponseCode();

			// Codes are compared as strings: "200" passes the response data to onSuccess, "408" is
			// a timeout, "501" means no callback is registered, and every other code is a failure;
			// a null code makes the switch throw NullPointerException.
			switch (responseCode) {
				case "200":
					onSuccess(event, event.getResponseData());
					break;

				case "408":
					onTimeout(event);
					break;

				case "501":
					onCBNotRegistered(event);
					break;

				default:
					onFailure(event);
					break;
			}

		}

	}

}
