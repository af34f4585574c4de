package com.adventnet.wms.common.service.callback;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * A service call-back notification (SCN) event. Its fields live in one table, which is also its HttpDataWraper
 * form, so every field, including those the product adds, survives the text round trip.
 */
public class WMSServiceCBEvent implements Serializable {

	private final Hashtable<String, Object> fields;

	public WMSServiceCBEvent(Hashtable<String, Object> fields) {
		this.fields = fields;
	}

	public Hashtable<String, Object> wrap() {
		return fields;
	}

	private String get(String key) {
		Object value = fields.get(key);
		return value == null ? null : value.toString();
	}

	private void set(String key, Object value) {
		if (value == null) {
			fields.remove(key);
		} else {
			fields.put(key, value);
		}
	}

	private long getLong(String key, long defaultValue) {
		Object value = fields.get(key);
		return value == null ? defaultValue : Long.parseLong(value.toString());
	}

	public String getAPIName() {
		return get("apiname");
	}

	/**
	 * The id of the API's WCP session: apiName-prd.
	 */
	public String getAPINameForWCP() {
		return getAPIName() + "-" + getPrd();
	}

	public String getPrd() {
		return get("prd");
	}

	public String getCategory() {
		return get("category");
	}

	public String getListener() {
		return get("listener");
	}

	public String getEngine() {
		return getCategory() + "." + getListener();
	}

	/**
	 * The key that picks the ALS node of the subscription, as CallBackSubscriber.getSCNRkey() builds it.
	 */
	public String getSCNRkey() {
		return getAPIName() + "-" + getPrd() + "-" + getCategory() + "-" + getListener();
	}

	/**
	 * The routing key of the response back to the source cluster; null when none was given.
	 */
	public String getRkey() {
		return get("rkey");
	}

	public String getNfid() {
		return get("nfid");
	}

	public void setNfid(String nfid) {
		set("nfid", nfid);
	}

	public String getALSNfid() {
		return get("alsnfid");
	}

	public void setALSNfid(String alsNfid) {
		set("alsnfid", alsNfid);
	}

	public String getAppServerIp() {
		return get("appserverip");
	}

	public void setAppServerIp(String ip) {
		set("appserverip", ip);
	}

	public String getSourceIP() {
		return get("sourceip");
	}

	public void setSourceIP(String ip) {
		set("sourceip", ip);
	}

	public String getSourceCluster() {
		return get("sourcecluster");
	}

	public void setSourceCluster(String cluster) {
		set("sourcecluster", cluster);
	}

	public String getRetryCount() {
		return get("retrycount");
	}

	public void setRetryCount(String retryCount) {
		set("retrycount", retryCount);
	}

	public String getResponseCode() {
		return get("responsecode");
	}

	public void setResponseCode(String responseCode) {
		set("responsecode", responseCode);
	}

	public String getResponseData() {
		return get("responsedata");
	}

	public void setResponseData(String responseData) {
		set("responsedata", responseData);
	}

	public String isResponseEnabled() {
		return Boolean.toString("true".equals(get("isresponseenabled")));
	}

	public void enableResponse() {
		set("isresponseenabled", "true");
	}

	public long getDispatchTime() {
		return getLong("dispatchtime", -1);
	}

	public void setDispatchTime(long time) {
		set("dispatchtime", time);
	}

	/**
	 * The time in seconds the API has to answer (default 180, the NFE time-out).
	 */
	public long getExpiryTime() {
		return getLong("expirytime", 180);
	}
}
