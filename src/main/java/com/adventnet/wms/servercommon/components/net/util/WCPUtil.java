package com.adventnet.wms.servercommon.components.net.util;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.servercommon.LockManager;
import com.adventnet.wms.servercommon.components.net.WCPConfManager;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class holds the utility methods for WCP
 * 
 * 1. isNull() - Returns true if the String object is null.
 * 2. printDebugLogs() - Prints log information in debug mode
 * 3. setWCPHeaders() - Adds the response id, request id, headers, and expiry time to the WmsEvent object
 * 4. removeWCPHeaders() - Removes response id, reuqest id, and headers from the WmsEvent Object.
 */
public class WCPUtil
{	
	private static Logger logger = Logger.getLogger(WCPUtil.class.getName());
	
	private static LockManager objLock;

	private static LockManager sessionLock;
	
	private static Map<String, String> clustersMap = new ConcurrentHashMap<String, String>();
	
	static
	{
		objLock=new LockManager();
		sessionLock=new LockManager();
	}
	
	
	/**
	 * Return true if the string is null
	 * @param data
	 * @return boolean value
	 */
	public static boolean isNull(String data)
	{
		// Blank strings and the literal "null" (after trimming) count as null, so " null " returns
		// true.
		if (data == null || data.trim().equals("") ||
				data.trim().equals("null"))
		{
			return true;
		}
		return false;
	}

	public static void printDebugLogs(String logStr)
	{
		if (WCPConfManager.isDebugLogsEnabled()) {
			logger.info(logStr);
		}
	}
	
	public static void printDebugLogs(String logStr, Exception ex)
	{
		if (WCPConfManager.isDebugLogsEnabled()){
			logger.log(Level.INFO, logStr, ex);
		}
	}

	/**
	 * Sets the response id, request id, headers, and expiry time to the supplied WmsEvent object.
	 * @param event
	 * @param resp
	 * @return returns the modified WmsEvent object
	 * @throws Exception
	 */
	public static WmsEvent setWCPHeaders(WmsEvent event, WCPResponse resp)
			throws Exception
	{
		return WCPUtil.setWCPHeaders(event, resp, null);
	}

	/**
	 * Sets the response id, request id, headers, and expiry time to the supplied WmsEvent object.
	 * @param event
	 * @param resp
	 * @param req
	 * @return returns the modified WmsEvent object
	 * @throws Exception
	 */
	public static WmsEvent setWCPHeaders(WmsEvent event, WCPResponse resp,WCPRequest req)
			throws Exception
	{
		String rId = resp.getRequestId();
		String resId = resp.getResponseId();
		// Checked before any header is written, so a rejected call leaves the event unchanged.
		if (rId == null || resId == null)
		{
			throw new Exception("Illegal Data");
		}
		event.putHeader("wcp-resid", resId);
		event.putHeader("wcp-reqid", rId);
		event.putHeader("wcp-res-headers", resp.getResponseHeaders());
		// The two-argument overload passes null here, leaving the event's expiry time as it was.
		if(req!=null) event.setExpiryTime(req.getExpiryTime());
		return event;
	}

	/**
	 * Removes response id, headers, and request id from the WmsEvent Object
	 * @param event
	 */
	public static void removeWCPHeaders(WmsEvent event)
	{
		event.removeHeader("wcp-resid");
		event.removeHeader("wcp-reqid");
		event.removeHeader("wcp-res-headers");
	}


	/**
	 * Gets the WCPResponse Object from the WmsEvent object.
	 * @param event
	 * @return WCPResponse object
	 * @throws Exception
	 */
	public static WCPResponse getWCPResponse(WmsEvent event)
			throws Exception
	{
		WCPResponse resp = null;
		String rId = event.getHeader("wcp-reqid");
		String resId = event.getHeader("wcp-resid");
		// The response headers are optional; only the two ids are required.
		Hashtable<String, String> htheaders = (Hashtable) event
				.getHeaderAsObject("wcp-res-headers");
		if (rId != null && resId != null)
		{
			resp = new WCPResponse(rId, resId);
			if (htheaders != null)
			{
				resp.setHeaders(htheaders);
			}
			// Headers are stripped once the response is built, so a second call on the same event
			// throws "Illegal Data".
			removeWCPHeaders(event);
		}
		else
		{
			throw new Exception("Illegal Data");
		}
		return resp;
	}

	/**
	 * Transfers the WCP Headers from the old WmsEvent Object to the new WmsEvent Object.
	 * @param newEvent
	 * @param oldEvent
	 */
	public static void transferWCPHeaders(WmsEvent newEvent, WmsEvent oldEvent)
	{
		if (oldEvent.getHeader("wcp-resid") != null)
		{
			newEvent.putHeader("wcp-resid", oldEvent.getHeader("wcp-resid"));
		}
		if (oldEvent.getHeader("wcp-reqid") != null)
		{
			newEvent.putHeader("wcp-reqid", oldEvent.getHeader("wcp-reqid"));
		}
	}

	public static long calculateAverage(LimitedQueue<Long> lq) {
		long sum = 0;
		if(!lq.isEmpty())
		{
			for(Long mark: lq) {
				sum += mark;
			}
			// Integer division truncates. {3, 4} gives 7/2 = 3. An empty queue returns 0 rather
			// than dividing by zero.
			return sum/lq.size();
		}
		return sum;
	}

	/**
	 * Get ServerSessionId for client session id.
	 *
	 * @param csid
	 * @return the server session id
	 */
	public static String getServerSessionId(String csid)
	{
		// A session id is generated only when the manager has none for this csid.
		if(WCPSessionManager.getServerSessionId(csid) == null){
			String ssid = null;
			try {
				ssid = WCPSessionIDGenerator.getSid();
			} catch (WMSException e) {
				logger.log(Level.SEVERE, "HB_ERR Error while getting sessionId for csid=" + csid,e);
			}
			// If generation failed, ssid is still null here and is stored as such.
			WCPSessionManager.setServerSessionId(csid,ssid);
		}
		// Returns the manager's value, not the local ssid.
		return WCPSessionManager.getServerSessionId(csid);
	}

	public static Object getObjLock(String ip){

		return objLock.lock(ip);
	}

	public static void releaseObjLock(String ip){

		objLock.release(ip);
	}

	/**
	 * Uses sessionLock, a separate LockManager instance from objLock; release through
	 * releaseObjForRegister with the same key.
	 */
	public static Object getObjLockForRegister(String ip){

		return sessionLock.lock(ip);
	}

	public static void releaseObjForRegister(String ip){

		sessionLock.release(ip);
	}
	
	public static String getServerType(String clusterName) {
		String servertype = clustersMap.get(clusterName);
		if(servertype == null) {
			// Re-reads under the lock so that two threads missing at once store the value only
			// once.
			synchronized (clustersMap) {
				servertype = clustersMap.get(clusterName);		// check again
				if(servertype == null) {
					// The server type is the text before the first '-'. "abc-01" gives "abc", and
					// a name without '-' maps to itself.
					servertype = clusterName.split("-")[0];
					clustersMap.put(clusterName, servertype);
				}
			}
		}
		return servertype;
	}

	/**
	 * Null or unparsable input yields defaultValue. Input is not trimmed, so " 5" also gives the
	 * default.
	 */
	public static long parseLong(String longValue, long defaultValue) {
		try {
			if(longValue == null) {
				return defaultValue;
			}
			
			return Long.parseLong(longValue);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

    public static boolean isValidIPAddress(String ip)
    {
        Pattern ipParrrten = Pattern.compile("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$");
        if(CommonUtil.isEmpty(ip)) return false;
        Matcher m = ipParrrten.matcher(ip);
        return m.matches();
    }
}
