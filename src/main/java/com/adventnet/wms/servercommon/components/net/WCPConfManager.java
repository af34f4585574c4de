/*
 * Holds the WCP server component's settings as static fields shared by the whole process. The
 * fields start from built-in defaults, a servlet properties file read once at class load, the
 * local host address and the cluster name from DC. setSecurityProps later replaces the security
 * switches, the cluster and API allow-lists and several tuning values with entries from a
 * serialized Hashtable string. Callers then check access through isAllowedCluster, isAllowedAPI
 * and isAllowedIp. The IP check keeps a per-cluster cache of addresses from DC and refetches it at
 * most once every 10 seconds per cluster, under a per-cluster lock from WCPUtil.
 */
package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.net.util.WCPUtil;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.util.WMSUtil;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WCPConfManager {

	private static Logger logger = Logger.getLogger(WCPConfManager.class.getName());
	
	/**
	 * Built from the server.home system property. If that property is unset, string concatenation
	 * turns it into the text "null" at the start of the path.
	 */
	private static String servletFile= System.getProperty("server.home") + File.separator+"conf"+File.separator+"wcpservlet.properties";
	
	/**
	 * Filled by the static block, and stays empty if the file cannot be read, because that
	 * exception is swallowed.
	 */
	private static Properties servletProps=new Properties();
	
	private static String serverIp = null;
	//WCP Properties
	private static int wcpPort=7070;
	private static String wcpURI="/wcpsrv";
	private static String wcpSource = null;
	private static String wcpHome = ServerUtil.dataHome+"wcp"+File.separator;
	private static int wcpIPQueueSize=1000;
	private static int wcpAckQueueSize=100;
	private static int wcpMinConnPerIP=3;
	private static int wcpMaxConnPerIP=10;
	private static int wcpMaxDataPerConn=250;
	private static int wcpMaxDataAddRetryCount=3;
	private static long wcpMaxRetryTime=3*60*1000;  //DATA from DS
	private static long wcpMaxConnIdelTime=3*60*1000; // DATA from DS - 3min
	private static long wcpMaxAckRetryTime=30*1000; //ACKno from DS - 30sec
	/**
	 * setSecurityProps overwrites this value from the "maxretrytime" entry. wcpMaxRetryTime itself
	 * is not reassigned anywhere in this class.
	 */
	private static long requestTimeOutInMillis = 30*1000; // DATA from api is 30sec
	private static String wcpLBTechnique="rr";
	private static int bqAvgRateTime = 5;
	private static int callBackHandlerCorePoolSize = 1;
	private static int callBackHandlerMaxPoolSize = 1;
	private static int responseHandlerCorePoolSize = 1;
	private static int responseHandlerMaxPoolSize = 1;
	private static int idbCallBackHandlerCorePoolSize = 1;
	private static int idbCallBackHandlerMaxPoolSize = 1;
	
	//Security Conf
	private static boolean isWCPSecurityEnabled = true;
	private static boolean isWCPSecurityEnabledForAPI = false;
	private static long accessTokenExpireTime = 60*60*1000L; // 1 hour
	private static long accessTokenExpireTimeForAPI = 6*60*60*1000L; // 6 hours
	//WCP Request Time out tracker 
	private static long wcpRequestTimeoutTrackerInterval = 10000L;  
	
	
	/**
	 * Maps a cluster name to its allowed addresses. Entries are added lazily by updateAllowedIps,
	 * and each refresh replaces the whole set.
	 */
	private static Hashtable<String, HashSet<String>> allowedIps = new Hashtable<String, HashSet<String>>();
	/**
	 * Holds the epoch milliseconds of each cluster's last IP refresh. Both updateAllowedIps and
	 * isAllowedIp read it to enforce the 10-second gap.
	 */
	private static Hashtable<String,  Long> lastUpdatedAllowedIpsTime = new Hashtable<String,  Long>();
	/**
	 * Only the keys matter, because isAllowedCluster and isAllowedAPI test containsKey.
	 * setSecurityProps replaces both tables as whole objects.
	 */
	private static Hashtable<String, String> allowedClusters = new Hashtable<String, String>();
	private static Hashtable<String, String> allowedapis = new Hashtable<String, String>();
	private static boolean isDebugLogsEnabled = false;
	/**
	 * 10 * 1048576 = 10,485,760 bytes.
	 */
	private static long wcpMaxAcceptableDataSize = 10 * 1048576L;
	
	
	
	static{
		// If the file cannot be opened or parsed, servletProps stays empty and every other field
		// keeps its default.
		try{
			servletProps.load(new FileInputStream(servletFile));
		}catch(Exception e){
		}
		try{
			// If the lookup fails, serverIp stays null and getServerIp returns null.
			serverIp = InetAddress.getLocalHost().getHostAddress();
		}catch(Exception e){
		}
		// No method in this class reassigns wcpSource after class load.
		wcpSource = DC.getCluster();
	}

	public static int getCallBackHandlerCorePoolSize() {
		return callBackHandlerCorePoolSize;
	}

	public static int getCallBackHandlerMaxPoolSize() {
		return callBackHandlerMaxPoolSize;
	}
	
	public static int getResponseHandlerCorePoolSize() {
		return responseHandlerCorePoolSize;
	}

	public static int getResponseHandlerMaxPoolSize() {
		return responseHandlerMaxPoolSize;
	}

	public static int getIDBCallBackHandlerCorePoolSize() {
		return idbCallBackHandlerCorePoolSize;
	}

	public static int getIDBCallBackHandlerMaxPoolSize() {
		return idbCallBackHandlerMaxPoolSize;
	}
	
	public static int getWCPPort(){
		return wcpPort;
	}
	
	public static String getWCPURI(){
		return wcpURI;
	}
	
	public static String getWCPSource() {
		return wcpSource;
	}
	
	public static String getWCPHome() {
		return wcpHome;
	}
	
	public static int getWCPIPQueueSize(){
		return wcpIPQueueSize;
	}
	
	public static int getWCPAckQueueSize(){
		return wcpAckQueueSize;
	}
	
	public static int getWCPMaxConnPerIP(){
		return wcpMaxConnPerIP;
	}
	
	public static int getWCPMinConnPerIP(){
		return wcpMinConnPerIP;
	}
	
	public static int getWCPMaxDataPerConn(){
		return wcpMaxDataPerConn;
	}
	
	public static int getWCPMaxDataAddRetryCount(){
		return wcpMaxDataAddRetryCount;
	}
	
	public static String getWCPLBTechnique(){
		return wcpLBTechnique;
	}
	
	public static String getServerIp(){
		return serverIp;
	}
	
	public static long getWCPMaxRetryTime(){
		return wcpMaxRetryTime;
	}
	
	public static long getWCPMaxConnIdelTime(){
		return wcpMaxConnIdelTime;
	}
	
	public static long getWCPMaxAckRetryTime(){
		return wcpMaxAckRetryTime;
	}

	public static boolean isDebugLogsEnabled() {
		return isDebugLogsEnabled;
	}

	public static void setDebugLogStatus(boolean status) {
		isDebugLogsEnabled = status;
	}

	public static long getWcpMaxAcceptableDataSize() {
		return wcpMaxAcceptableDataSize;
	}

	public static void setWcpMaxAcceptableDataSize(long size) {
		wcpMaxAcceptableDataSize = size;
	}

	public static Properties getServletProperties() {
		return servletProps;
	}
	
	public static int getBqAvgRateTime(){
		return bqAvgRateTime;
	}

	/**
	 * props is decoded with HttpDataWraper.getObject into a Hashtable of strings. Decoding, the
	 * allow-lists and the security flags sit in the outer try. A failure there empties both
	 * allow-lists. The tuning values sit in an inner try, where a failure is only logged and any
	 * values already assigned are kept.
	 */
	public static void setSecurityProps(String props){
		try {
			@SuppressWarnings("unchecked")
			Hashtable<String, String> propsMap = (Hashtable<String, String>)HttpDataWraper.getObject(props);
			allowedClusters = CommonUtil.getHash(propsMap.get("allowedclusters"));
			allowedapis = CommonUtil.getHash(propsMap.get("allowedapis"));
			// Boolean.parseBoolean gives false for null or any text other than "true" (case
			// ignored). So a missing key turns security off, even though the field starts as true.
			isWCPSecurityEnabled = Boolean.parseBoolean(propsMap.get("iswcpsecurity-enabled"));
			isWCPSecurityEnabledForAPI = Boolean.parseBoolean(propsMap.get("iswcpsecurity-enabled-forapi"));
			
			// When isEmpty reports the table empty, it is replaced by a new empty Hashtable, so
			// the later containsKey lookups run on a real map.
			if(CommonUtil.isEmpty(allowedClusters)) {
				allowedClusters = new Hashtable<String, String>();
				logger.info("WCPERR--> AllowedCluster list is empty.");
			}else {
				// This primes the IP cache for each allowed cluster, and each call is still
				// subject to the 10-second throttle.
				for(String clusterName : allowedClusters.keySet()) {
					updateAllowedIps(clusterName);
				}
			}
			if(CommonUtil.isEmpty(allowedapis)){
				allowedapis = new Hashtable<String, String>();
				logger.info("WCPERR--> AllowedApiName list is empty.");
			}
			logger.info("WCPSecurityConf--> allowedClusters=" + allowedClusters + " allowedapis=" + allowedapis 
					+ " isWCPSecurityEnabled=" + isWCPSecurityEnabled);
			
			try {
				// Each numeric entry is read through WMSUtil, with the field's current value
				// passed as the second argument.
				wcpPort = WMSUtil.getInteger(propsMap.get("port"), wcpPort);
				// The uri and lb-technique entries replace the current values only when
				// WCPUtil.isNull reports them present.
				if(!WCPUtil.isNull(propsMap.get("uri"))) {
					wcpURI = propsMap.get("uri");
				}
				if(!WCPUtil.isNull(propsMap.get("lb-technique"))) {
					wcpLBTechnique = propsMap.get("lb-technique");
				}
				wcpIPQueueSize = WMSUtil.getInteger(propsMap.get("ip-queuesize"), wcpIPQueueSize);
				wcpMinConnPerIP = WMSUtil.getInteger(propsMap.get("minconnperip"), wcpMinConnPerIP);
				wcpMaxConnPerIP = WMSUtil.getInteger(propsMap.get("maxconnperip"), wcpMaxConnPerIP);
				wcpMaxDataPerConn = WMSUtil.getInteger(propsMap.get("maxdataperconn"), wcpMaxDataPerConn);
				wcpMaxConnIdelTime = WMSUtil.getLong(propsMap.get("maxconnideltime"), wcpMaxConnIdelTime);
				// This entry goes to requestTimeOutInMillis, the value returned by
				// getWCPRequestTimeOutInMillis.
				requestTimeOutInMillis = WMSUtil.getLong(propsMap.get("maxretrytime"), requestTimeOutInMillis);
				bqAvgRateTime = WMSUtil.getInteger(propsMap.get("bqavgratetime"), bqAvgRateTime);
		
				accessTokenExpireTime = WMSUtil.getLong(propsMap.get("accesstoken-expiretime"), accessTokenExpireTime);
				accessTokenExpireTimeForAPI = WMSUtil.getLong(propsMap.get("accesstoken-expiretime-api"), accessTokenExpireTimeForAPI);
				
				StringBuilder logInfo = new StringBuilder("WCPSecurityConf--> wcpPort=");
				logInfo.append(wcpPort).append(" wcpURI=").append(wcpURI).append(" wcpLBTechnique=")
					.append(wcpLBTechnique).append(" wcpIPQueueSize=").append(wcpIPQueueSize);
				logInfo.append(" wcpMinConnPerIP=").append(wcpMinConnPerIP).append(" wcpMaxConnPerIP=")
					.append(wcpMaxConnPerIP).append(" wcpMaxDataPerConn=").append(wcpMaxDataPerConn);
				logInfo.append(" wcpMaxConnIdelTime=").append(wcpMaxConnIdelTime).append(" requestTimeOutInMillis=")
					.append(requestTimeOutInMillis).append(" bqAvgRateTime=");
				logInfo.append(bqAvgRateTime).append(" accessTokenExpireTime=").append(accessTokenExpireTime)
					.append(" accessTokenExpireTimeForAPI=").append(accessTokenExpireTimeForAPI);

				logger.info(logInfo.toString());
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while setting props. props map = " + propsMap, e);
			}
		} catch (Exception e) {
			// Once both allow-lists are empty, isAllowedCluster and isAllowedAPI return false for
			// every name. The security flags keep whatever values were assigned before the
			// failure.
			allowedapis = new Hashtable<String, String>();
			allowedClusters = new Hashtable<String, String>();
			logger.log(Level.SEVERE, "Exception in initialiseSecurity. props=" + props, e);
		}
	}
	
	public static boolean isAllowedCluster(String clusterName){
		return allowedClusters.containsKey(clusterName);
	}

	public static boolean isAllowedAPI(String apiName){
		return allowedapis.containsKey(apiName);
	}

	public static boolean isAllowedIp(String clusterName, String ip) {
		boolean isAllowedIp = false;
		try{
			if(allowedIps.containsKey(clusterName)){
				isAllowedIp = allowedIps.get(clusterName).contains(ip);
				if(!isAllowedIp) { 
					// The stored Long is unboxed to a primitive long here.
					long time = lastUpdatedAllowedIpsTime.get(clusterName);
					if((System.currentTimeMillis() - time) < (10*1000)){ // 10 sec, IP update only after 10 sec
						return false;
					}
					updateAllowedIps(clusterName);
					isAllowedIp = allowedIps.get(clusterName).contains(ip);
				}
			}else {
				// After a successful refresh the cluster has an entry, so the recursive call takes
				// the cached branch above.
				updateAllowedIps(clusterName);
				return	isAllowedIp(clusterName, ip);
			}

		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception in isAllowedIp. clusterName=" + clusterName + " ip=" + ip, e);
		}
		return isAllowedIp;
	}
	
	/**
	 * The throttle is checked twice. The check outside the lock skips locking when the data is
	 * recent. The check inside the lock stops threads that waited for the lock from fetching again
	 * right after another thread refreshed. WCPUtil.releaseObjLock is called in the finally block.
	 */
	private static void updateAllowedIps(String clusterName) {
		try {
			if(lastUpdatedAllowedIpsTime.containsKey(clusterName)){
				long time = lastUpdatedAllowedIpsTime.get(clusterName);
				if((System.currentTimeMillis() - time) < (10*1000)){ // 10 sec, IP update only after 10 sec
					return;
				}
			}
			synchronized(WCPUtil.getObjLock(clusterName)) {
				if(lastUpdatedAllowedIpsTime.containsKey(clusterName)){
					long time = lastUpdatedAllowedIpsTime.get(clusterName);
					if((System.currentTimeMillis() - time) < (10*1000)){ // 10 sec, IP update only after 10 sec
						return;
					}
				}
				List<String> ipList = DC.getAllowedIpsOfACluster(clusterName);
				if(CommonUtil.isEmpty(ipList)) {
					logger.info("WCPERR--> AllowedIps list is empty.");
				}
				// The list is copied into a HashSet for membership checks. The timestamp is
				// written after the set, so it marks when the new set became visible.
				allowedIps.put(clusterName, new HashSet<String>(ipList));
				lastUpdatedAllowedIpsTime.put(clusterName, System.currentTimeMillis());
				
				logger.info("HB--> updateAllowedIps. ipList=" + ipList + " of clusterName=" + clusterName);
			}
		}finally {
			WCPUtil.releaseObjLock(clusterName);
		}
	}
	

	public static void setAccessTokenExpireTime(long expireTime){
		accessTokenExpireTime = expireTime;
	}

	public static long getAccessTokenExpireTime(){
		return accessTokenExpireTime;
	}

	public static void setAccessTokenExpireTimeForAPI(long expireTime){
		accessTokenExpireTimeForAPI = expireTime;
	}

	public static long getAccessTokenExpireTimeForAPI(){
		return accessTokenExpireTimeForAPI;
	}

	public static boolean isWCPSecurityEnabled() {
		return isWCPSecurityEnabled;
	}

	public static boolean isWCPSecurityEnabledForAPI() {
		return isWCPSecurityEnabledForAPI;
	}

	public static long getWCPRequestTimeOutInMillis() {
		return requestTimeOutInMillis;
	}
	/**
	 * Setting this value overrides whatever setSecurityProps took from "maxretrytime". The reverse
	 * also holds: a later setSecurityProps call overwrites a value set here.
	 */
	public static void setRequestTimeOutInMillis(long reqTimeOutInMillis) {
		requestTimeOutInMillis = reqTimeOutInMillis;
	}

	/**
	 * The default is 10000 ms, which is 10 seconds.
	 */
	public static long getWCPRequestTimeOutTrackerIntervalInMillis() {
		return wcpRequestTimeoutTrackerInterval;
	}

	public static void setWCPRequestTimeOutTrackerIntervalInMillis(long wcpRequestTimeoutTrackerIntervalinMillis) {
		wcpRequestTimeoutTrackerInterval = wcpRequestTimeoutTrackerIntervalinMillis;
	}

}
