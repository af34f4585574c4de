package com.adventnet.wms.common.service.callback;

import com.adventnet.wms.common.HttpDataWraper;

import java.util.Hashtable;

/**
 * An API server subscribed to the call-back notifications of one category and listener.
 */
public class CallBackSubscriber {

	private final String apiName;
	private final String prd;
	private final String category;
	private final String listener;
	private final int maxConcurrentRequest;
	private long registeredTime = System.currentTimeMillis();
	private String subscriberIP;

	/**
	 * From the API's registration: a JSON object with apiname, prd, category, listener and maxcount.
	 */
	public CallBackSubscriber(String rawSubscriber) {
		Hashtable<?, ?> raw = (Hashtable<?, ?>) HttpDataWraper.getObject(rawSubscriber);
		this.apiName = (String) raw.get("apiname");
		this.prd = (String) raw.get("prd");
		this.category = (String) raw.get("category");
		this.listener = (String) raw.get("listener");
		this.maxConcurrentRequest = Integer.parseInt(String.valueOf(raw.get("maxcount")));
	}

	public CallBackSubscriber(String prd, String subscriberIP, String category, String listener, int maxConcurrentRequest, String apiName) {
		this.apiName = apiName;
		this.prd = prd;
		this.category = category;
		this.listener = listener;
		this.maxConcurrentRequest = maxConcurrentRequest;
		this.subscriberIP = subscriberIP;
	}

	public String getAPIName() {
		return apiName;
	}

	public String getPrd() {
		return prd;
	}

	public String getCategory() {
		return category;
	}

	public String getListener() {
		return listener;
	}

	public String getSubscriberIP() {
		return subscriberIP;
	}

	public void setSubscriberIP(String subscriberIP) {
		this.subscriberIP = subscriberIP;
	}

	public int getMaxConcurrentRequest() {
		return maxConcurrentRequest;
	}

	public long getRegisteredTime() {
		return registeredTime;
	}

	public void setRegisteredTime(long registeredTime) {
		this.registeredTime = registeredTime;
	}

	/**
	 * The key that picks the ALS node of the subscription, as WMSServiceCBEvent.getSCNRkey() builds it.
	 */
	public String getSCNRkey() {
		return apiName + "-" + prd + "-" + category + "-" + listener;
	}

	@Override
	public String toString() {
		return getSCNRkey() + " ip=" + subscriberIP + " maxcount=" + maxConcurrentRequest;
	}
}
