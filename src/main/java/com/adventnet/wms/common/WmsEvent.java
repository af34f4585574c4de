package com.adventnet.wms.common;

import com.adventnet.wms.common.components.event.WmsEventMetricListener;
import com.adventnet.wms.common.components.event.constants.WmsEventStatsConstants.EventCreation;
import com.adventnet.wms.common.components.event.constants.WmsEventStatsConstants.EventMethodInvocation;
import com.adventnet.wms.common.components.event.constants.WmsEventStatsConstants.EventWrap;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Objects;

/**
 * A task event: a header (routing: opr "&lt;engine&gt;.&lt;task&gt;", tmname, rkey, seqID, ...) and a data table,
 * like components.logging.WmsLog.
 */
public class WmsEvent implements Serializable {

	private static volatile WmsEventMetricListener listener;

	private Hashtable<String, Object> header;
	private Hashtable<String, Object> data;

	public WmsEvent() {
		this(new Hashtable<String, Object>(), new Hashtable<String, Object>());
		if (listener != null) {
			listener.onCreation(EventCreation.NEW, this);
		}
	}

	private WmsEvent(Hashtable<String, Object> header, Hashtable<String, Object> data) {
		this.header = header;
		this.data = data;
	}

	public static void registerEventListner(WmsEventMetricListener metricListener) {
		listener = metricListener;
	}

	/**
	 * The event as {"header":{...},"data":{...}}, the form HttpDataWraper writes.
	 */
	Hashtable<String, Object> wrap() {
		if (listener != null) {
			listener.onWrap(EventWrap.JSON, this);
		}
		Hashtable<String, Object> event = new Hashtable<String, Object>();
		event.put("header", header);
		event.put("data", data);
		return event;
	}

	/**
	 * A copy with its own header and data tables (the values themselves are shared).
	 */
	public WmsEvent duplicate() {
		WmsEvent event = new WmsEvent(new Hashtable<String, Object>(header), new Hashtable<String, Object>(data));
		if (listener != null) {
			listener.onCreation(EventCreation.DUPLICATE, event);
		}
		return event;
	}

	public String getOpr() {
		return getHeader("opr");
	}

	public void setOpr(String opr) {
		header.put("opr", opr);
	}

	public String getTaskEngine() {
		String opr = getOpr();
		return opr == null || opr.indexOf('.') < 0 ? null : opr.split("\\.")[0];
	}

	public String getTaskName() {
		String opr = getOpr();
		return opr == null || opr.indexOf('.') < 0 ? null : opr.split("\\.")[1];
	}

	public String getRKey() {
		return getHeader("rkey");
	}

	public void setRKey(String rkey) {
		header.put("rkey", rkey);
	}

	public String getSeqID() {
		return getHeader("seqID");
	}

	public void setSeqID(String seqID) {
		header.put("seqID", seqID);
	}

	public String getManager() {
		return getHeader("tmname");
	}

	public void setManager(String tmName) {
		header.put("tmname", tmName);
	}

	/**
	 * 1 high, -1 low, anything else normal (header "priority").
	 */
	public int getTaskPriority() {
		String priority = getHeader("priority");
		return priority == null ? 0 : Integer.parseInt(priority);
	}

	/**
	 * Epoch ms after which the event is dropped; -1 when it never expires.
	 */
	public long getExpiryTime() {
		String expiry = getHeader("expirytime");
		return expiry == null ? -1 : Long.parseLong(expiry);
	}

	public void setExpiryTime(long expiryTime) {
		header.put("expirytime", Long.toString(expiryTime));
	}

	public void putHeader(String key, Object value) {
		header.put(key, value);
	}

	public String getHeader(String key) {
		return (String) header.get(key);
	}

	public Object getHeaderAsObject(String key) {
		return header.get(key);
	}

	public void removeHeader(String key) {
		header.remove(key);
	}

	public void putData(String key, Object value) {
		data.put(key, value);
	}

	public Object getData(String key) {
		return data.get(key);
	}

	public String getDataAsString(String key) {
		return (String) data.get(key);
	}

	/**
	 * A bounced event carries the bounce details in header "bouncedetails".
	 */
	public boolean isBounced() {
		return header.containsKey("bouncedetails");
	}

	public Hashtable getBounceDetails() {
		return (Hashtable) header.get("bouncedetails");
	}

	/**
	 * Signs the routing of the event (opr, tmname, rkey) so that a later change shows in isTampered().
	 */
	public void sign() {
		header.put("sign", signature());
		if (listener != null) {
			listener.onMethodInvocation(EventMethodInvocation.SIGN, this);
		}
	}

	public boolean isTampered() {
		Object sign = header.get("sign");
		return sign != null && !sign.equals(signature());
	}

	private String signature() {
		return Integer.toHexString(Objects.hash(getOpr(), getManager(), getRKey()));
	}

	/**
	 * From now on trackOpr records the route of the event in its rpath.
	 */
	public void enableTrace() {
		header.put("trace", "true");
		if (listener != null) {
			listener.onMethodInvocation(EventMethodInvocation.ENABLE_TRACE, this);
		}
	}

	/**
	 * Appends marker:opr (d delegate, c chain) to the rpath of a traced event.
	 */
	public void trackOpr(String marker) {
		if (!"true".equals(header.get("trace"))) {
			return;
		}
		String rpath = getRPath();
		header.put("rpath", (rpath == null ? "" : rpath + ",") + marker + ":" + getOpr());
		if (listener != null) {
			listener.onMethodInvocation(EventMethodInvocation.TRACK_OPR, this);
		}
	}

	public String getRPath() {
		return getHeader("rpath");
	}

	@Override
	public String toString() {
		return "header=" + header + " data=" + data;
	}
}
