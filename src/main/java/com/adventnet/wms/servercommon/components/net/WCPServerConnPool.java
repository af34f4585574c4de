/*
 * Keeps a pool of outgoing WCP connections from this server to the remote ips in a seeds map,
 * where each ip maps to a position and each position owns one BufferedQueue that every connection
 * to an ip at that position reads from. Sending a packet means adding it to that queue, and more
 * connections are opened when the queue holds more than maxDataPerConn packets per open
 * connection, up to maxConnPerIp. Requests get ids from a shared counter and are tracked in
 * wcpRequestMap and the timeout tracker until a response, a timeout or a failed send removes them.
 * Packets arriving on connections are routed to four handler threads started in initMaps.
 * manageConnections swaps in a new seeds map, closing connections to dropped ips and draining
 * their queues.
 */
package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.LockManager;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.net.callback.BroadcastResponceCBListener;
import com.adventnet.wms.servercommon.components.net.callback.WCPBrdCstCBListnr;
import com.adventnet.wms.servercommon.components.net.callback.WCPCBMetaHandler;
import com.adventnet.wms.servercommon.components.net.callback.WCPCBNotifyHandler;
import com.adventnet.wms.servercommon.components.net.callback.WCPIDBCBListener;
import com.adventnet.wms.servercommon.components.net.callback.WCPIDBCBNotifyHandler;
import com.adventnet.wms.servercommon.components.net.callback.WCPResponseCBListener;
import com.adventnet.wms.servercommon.components.net.callback.WCPResponseHandler;
import com.adventnet.wms.servercommon.components.net.connection.WCPBIOClientConn;
import com.adventnet.wms.servercommon.components.net.connection.WCPConnection;
import com.adventnet.wms.servercommon.components.net.security.ServerAccessTokenProviderImpl;
import com.adventnet.wms.servercommon.components.net.servlet.WCPBroadcastFuture;
import com.adventnet.wms.servercommon.components.net.servlet.WCPFuture;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;
import com.adventnet.wms.servercommon.components.net.timeoutlistener.WCPReqTimeOutListener;
import com.adventnet.wms.servercommon.components.net.util.LimitedQueue;
import com.adventnet.wms.servercommon.components.net.util.WCPConstants;
import com.adventnet.wms.servercommon.components.net.util.WCPPacket;
import com.adventnet.wms.servercommon.components.net.util.WCPPacketTypes;
import com.adventnet.wms.servercommon.components.net.util.WCPPacketizer;
import com.adventnet.wms.servercommon.components.net.util.WCPSessionIDGenerator;
import com.adventnet.wms.servercommon.components.net.util.WCPUtil;
import com.adventnet.wms.servercommon.components.queue.BQInventory;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;
import com.adventnet.wms.servercommon.components.security.AccessTokenProvider;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.grid.DistributionManager;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.util.WMSUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WCPServerConnPool {

	private static Logger logger = Logger.getLogger(WCPServerConnPool.class.getName());

	/**
	 * Static, so every pool shares it: connection creation for one ip is serialized across pools;
	 * lock(ip) and release(ip) are paired in createConnection.
	 */
	private static LockManager connectionLock = new LockManager();

	/**
	 * Cached size of seedsMap, used as the bound for round-robin indexes; set by the constructors
	 * and by manageConnections.
	 */
	private int seedsCount = 0;
	/**
	 * Remote ip to position name. Queues are keyed by position, so two ips with the same position
	 * share one queue. On-demand pools add "od-"+ip entries on first send.
	 */
	private Hashtable<String, String> seedsMap;

	/**
	 * Ip to the session ids of its regular connections; the list size is the connection count that
	 * the per-ip limits are checked against.
	 */
	private Hashtable<String,ArrayList<String>> ipSidMap; 
	/**
	 * Session id to regular connection; drain connections live only in drainConnMap.
	 */
	private Hashtable<String,WCPConnection> sidConnMap; 
	/**
	 * Position to the queue shared by every connection to an ip at that position; created by the
	 * first createConnection for the position.
	 */
	private Hashtable<String,BufferedQueue> positionQueueMap;

	/**
	 * Connections opened by drainQueue to empty the queue of a removed position, keyed by sid,
	 * with drainQueueMap holding that queue so removeConnFromPool can close it.
	 */
	private Hashtable<String,WCPConnection> drainConnMap; 
	private Hashtable<String,BufferedQueue> drainQueueMap;

	/**
	 * Ip to the number of packets queued since getBqStats last read and reset it.
	 */
	private Hashtable<String,AtomicLong> bqStats;
	/**
	 * Ip to a bounded history of rates, averaged by getAvgRatePerConn.
	 */
	private Hashtable<String,LimitedQueue<Long>> avgRatePerConn;
	private WCPCBMetaHandler metaHandler;
	private WCPCBNotifyHandler callbackHandler;
	private WCPResponseHandler responseHandler;
	private WCPIDBCBNotifyHandler idbCallBackHandler;
	private WCPIDBCBListener idbCBListener = null;
	/**
	 * Running number handed to each new connection, regular or drain.
	 */
	private AtomicInteger connectionCount = new AtomicInteger(0);
	private String poolName = null;

	private String serverType = null;
	private String remoteServerType = null;
	private String clusterName = null;

	private String context = null;
	private String uri = null;
	private int port = 0;

	private String lb_tech = null;
	private int ipQueueSize = 0;
	private int minConnPerIp = 0;
	private int maxConnPerIp = 0;
	private int maxDataPerConn = 0;
	private int maxDataAddRetryCount=0;

	private ArrayList<String> ipList = null;

	/**
	 * Round-robin cursor into ipList, wrapped to 0 once it reaches seedsCount.
	 */
	private AtomicInteger lb_rr_index = new AtomicInteger(0);

	/**
	 * Cached least-loaded choice; a time of 0 makes the next "ll" send recompute it, which
	 * createConnections relies on after the seeds change.
	 */
	private long lb_ll_lastValCalTime = 0;
	private String lb_ll_ip = null;

	/**
	 * Source of request ids; each request, forward and broadcast copy takes the next value as a
	 * decimal string.
	 */
	private AtomicLong wcpRequestId = new AtomicLong(0);
	/**
	 * Request id to the future waiting for its response; entries leave through response handling,
	 * timeout invalidation or a failed send.
	 */
	private Hashtable<String, WCPFuture> wcpRequestMap;

	/**
	 * When true, an ip missing from seedsMap is added with position "od-"+ip on its first send
	 * instead of being rejected.
	 */
	private boolean onDemand = false;
	private boolean enableAR = false;
	private int arOpCode = -1;
	private boolean isCVDependent = false;
	private boolean handleAsBB = false;
	private boolean isSelfConnEnabled = true;
	/**
	 * Force flag from the latest setMinConnPerIp call; the byte-array sendPacket reapplies it to
	 * each newly added on-demand ip.
	 */
	private boolean forceCreateConnections = false;

	/**
	 * Packets addressed to an ip in blockedIP are dropped while sendPacket reports success;
	 * blockedIPCount counts them per ip until unblockIP.
	 */
	private HashMap<String, AtomicLong> blockedIPCount = new HashMap<>();
	private Set<String> blockedIP = new HashSet<>();
	private boolean isSSLBased = false;
	private AccessTokenProvider accessTokenProvider = new ServerAccessTokenProviderImpl();
	private Hashtable<String, String> ht = new Hashtable<>();
	private WCPConnPoolConfig conf;

	/**
	 * Builds the pool from a config object and registers itself on that config. Exceptions from
	 * starting handlers propagate, while failures to reach single seeds are only recorded.
	 */
	public WCPServerConnPool(WCPConnPoolConfig info) throws Exception {
		this.conf = info;
		info.setConnPool(this);
		this.poolName = info.getPoolName();
		this.clusterName = info.getClusterName();
		// A null cluster name marks a direct pool: it is named "direct" and switched to on-demand,
		// which also makes setCVDependency refuse.
		if(clusterName == null)
		{
			clusterName = "direct";
			setOnDemand(true);
		}
		this.serverType = info.getServerType();
		this.remoteServerType = info.getRemoteServerType();
		
		this.context = info.getContext();
		this.uri = info.getURI();
		this.port = info.getPort();
		this.lb_tech = info.getLbTech();

		this.ipQueueSize = info.getIpQueueSize();
		this.minConnPerIp = info.getMinConnPerIp();
		this.isSSLBased = info.isSSLBased();
		this.isSelfConnEnabled = info.isSelfConnEnabled();
		this.accessTokenProvider = info.getAccessTokenProvider();
		this.maxConnPerIp = info.getMaxConnPerIp();
		this.maxDataPerConn = info.getMaxDataPerConn();
		this.maxDataAddRetryCount = info.getMaxDataAddRetryCount();
		this.enableAR = info.getEnableAR();
		this.arOpCode = info.getArOpCode();
		this.idbCBListener = info.getIDBCBListener();
		this.handleAsBB = info.getHandleAsBB();

		// The config's map is held by reference, not copied, and must not be null since its size
		// is read at once.
		this.seedsMap = info.getSeedsMap();
		this.seedsCount = this.seedsMap.size();
		// initMaps must come first: createConnections reads ipSidMap and createConnection reads
		// positionQueueMap.
		initMaps();
		createConnections();
		logger.info("[WCP - New WCPServerConnPool Created]["+poolName+"] ClusterName="+clusterName+" OnDemand="+onDemand);
	}

	/**
	 * Same setup from explicit values with no config object: conf stays null, no IDB listener is
	 * set, and the access token provider, SSL flag and self-connection flag keep their field
	 * defaults.
	 */
	public WCPServerConnPool(String poolName, String serverType, String remoteServerType, String clusterName, Hashtable<String, String> seedsMap, String context,boolean enableAR,int arOpCode, String uri, int port,boolean handleAsBB, String lb_tech, int ipQueueSize, int ackQueueSize, int minConnPerIp, int maxConnPerIp, int maxDataPerConn,int maxDataAddRetryCount) throws Exception {
		this.poolName = poolName;
		this.clusterName = clusterName;
		if(clusterName == null)
		{
			this.clusterName = "direct";
			setOnDemand(true);
		}
		this.serverType = serverType;
		this.remoteServerType = remoteServerType;
		this.context = context;
		this.uri = uri;
		this.port = port;
		this.lb_tech = lb_tech;

		this.ipQueueSize = ipQueueSize;
		this.minConnPerIp = minConnPerIp;
		this.maxConnPerIp = maxConnPerIp;
		this.maxDataPerConn = maxDataPerConn;
		this.maxDataAddRetryCount = maxDataAddRetryCount;
		this.enableAR = enableAR;
		this.arOpCode = arOpCode;
		this.handleAsBB = handleAsBB;

		this.seedsMap = seedsMap;
		this.seedsCount = this.seedsMap.size();
		initMaps();
		createConnections();
		logger.info("[WCP - New WCPServerConnPool Created]["+poolName+"] ClusterName="+clusterName+" OnDemand="+onDemand);
	}

	/**
	 * Creates empty maps and starts four handler threads; the callback, response and IDB handlers
	 * each get a directory under WCP home named by kind and pool name, plus ipQueueSize as their
	 * size. They start here so packets can be handled as soon as the first connection exists.
	 */
	private void initMaps() throws Exception {
		this.ipList = new ArrayList<>();
		this.bqStats = new Hashtable<>();
		this.ipSidMap = new Hashtable<>();
		this.sidConnMap = new Hashtable<>();
		this.drainConnMap = new Hashtable<>();
		this.avgRatePerConn = new Hashtable<>();
		this.drainQueueMap = new Hashtable<>();
		this.positionQueueMap = new Hashtable<>();
		this.wcpRequestMap = new Hashtable<>();
		this.metaHandler = new WCPCBMetaHandler(this);
		this.metaHandler.start();
		this.callbackHandler = new WCPCBNotifyHandler(this,WCPConfManager.getWCPHome()+"callback"+File.separator+poolName,poolName,this.ipQueueSize);
		this.callbackHandler.start();
		this.responseHandler = new WCPResponseHandler(this,WCPConfManager.getWCPHome()+"response"+File.separator+poolName,poolName,this.ipQueueSize);
		this.responseHandler.start();
		this.idbCallBackHandler = new WCPIDBCBNotifyHandler(this,WCPConfManager.getWCPHome()+"idbcallback"+File.separator+poolName,poolName,this.ipQueueSize);
		this.idbCallBackHandler.start();
	}
	
	/**
	 * Rebuilds ipList from the current seeds and opens one connection to each seed ip that has
	 * none, skipping this server's own ip. Ips that already have connections keep them, so a
	 * repeat call after a seeds change only fills in new ips.
	 */
	private void createConnections() throws Exception{
		this.lb_ll_lastValCalTime = 0;
		this.ipList = new ArrayList<>(seedsMap.keySet());
			for(String ip : seedsMap.keySet()) {
				try {
					if(ipSidMap.get(ip) == null && !ip.equals(WCPConfManager.getServerIp()))
					{
						createConnection(ip);
					}
				} catch (Exception ex) {
					StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.CREATE_CONNECTIONS.getErrorCode(), 1);
					WCPStats.addErrorStats("EXCEPTION_IN_CREATE_CONNECTIONS", "[remoteIP : "+ip+"]");
				}
			}
	}
	
	public WCPConnPoolConfig getConnPoolConfig(){
		return conf;
	}

	/**
	 * Example: old seeds {a→p1, b→p2}, new seeds {a→p1, c→p2}. Removed ips are those with
	 * connections that are not keys of the new map, here [b]; b's connections are closed, and
	 * because p2 is still a value of the new map its queue is kept for c instead of drained. Had
	 * the new map been {a→p1}, queue p2 would be drained through an ip of the new map. Then the
	 * seeds are swapped and createConnections opens a connection to c.
	 */
	public void manageConnections(Hashtable<String, String> newSeedsMap) throws Exception {
		logger.info("HB--> refereshSeeds. oldSeedsMap="+seedsMap+" newSeedsMap="+newSeedsMap);
		
		List<String> removedIps = getRemovedIpsList(newSeedsMap, ipSidMap);
		logger.info("HBDEBUG--> refereshSeeds. oldSeedsMap="+seedsMap+" newSeedsMap="+newSeedsMap+" removedIps="+removedIps);
		for(String removedIp : removedIps) {
			logger.info("HB--> refereshSeeds. closing unapproved connections. ip="+removedIp+" sidList="+ipSidMap.get(removedIp));
			closeUnapprovedConns(ipSidMap.get(removedIp));
			// The position must be read from the old map, so this loop, including drainQueue, has
			// to run before seedsMap is replaced below.
			String position = seedsMap.get(removedIp);
			if(CommonUtil.isEmpty(position)) {
				logger.info("HBDEBUG--> refereshSeeds. removedIP="+removedIp);
				continue;
			}
			// Another ip now holds this position, so its queue stays in positionQueueMap and the
			// pending packets go out through that ip's connections.
			if(newSeedsMap.containsValue(position)) {
				logger.info("HB--> drain skipped for position="+seedsMap.get(removedIp)+" seedsMap="+seedsMap+" newSeedsMap="+newSeedsMap);
				continue;
			}
			drainQueue(removedIp,newSeedsMap);
		}
		seedsMap = newSeedsMap;
		this.seedsCount = newSeedsMap.size();
		createConnections();
	}
	
	public void registerAccessTokenProvider(AccessTokenProvider accessTokenProvider) {
		this.accessTokenProvider = accessTokenProvider;
		logger.log(Level.INFO, "registerAccessTokenProvider {0}", new Object[]{accessTokenProvider.getClass()});
	}
	
	/**
	 * Returns false without change for on-demand pools. When set, each sendPacket with a WCPPacket
	 * adds an x-cluster-version header for the cluster.
	 */
	public boolean setCVDependency(boolean isCVDependent) {
		if(isOnDemand()) {
			logger.warning("WCPWARN--> Cannot set Cluster version dependent in OnDemand ConnPool="+poolName);
			return false;
		}
		this.isCVDependent = isCVDependent;
		return true;
	}

	/**
	 * These setters only delegate to the handler's thread pool; synchronizing on the pool orders
	 * concurrent resize calls.
	 */
	public synchronized void setCallBackHandlerPoolSize(int corePoolSize, int maximumPoolSize) {
		this.callbackHandler.setPoolSize(corePoolSize, maximumPoolSize);
	}
	
	public synchronized void setCallBackHandlerCorePoolSize(int corePoolSize) {
		this.callbackHandler.setCorePoolSize(corePoolSize);
	}
	
	public synchronized void setCallBackHandlerMaxPoolSize(int maximumPoolSize) {
		this.callbackHandler.setMaximumPoolSize(maximumPoolSize);
	}
	
	public synchronized void setResponseHandlerPoolSize(int corePoolSize, int maximumPoolSize) {
		this.responseHandler.setPoolSize(corePoolSize, maximumPoolSize);
	}
	
	public synchronized void setResponseHandlerCorePoolSize(int corePoolSize) {
		this.responseHandler.setCorePoolSize(corePoolSize);
	}
	
	public synchronized void setResponseHandlerMaxPoolSize(int maximumPoolSize) {
		this.responseHandler.setMaximumPoolSize(maximumPoolSize);
	}
	
	public synchronized void setIDBCallBackHandlerPoolSize(int corePoolSize, int maximumPoolSize) {
		this.idbCallBackHandler.setPoolSize(corePoolSize, maximumPoolSize);
	}
	
	public synchronized void setIDBCallBackHandlerCorePoolSize(int corePoolSize) {
		this.idbCallBackHandler.setCorePoolSize(corePoolSize);
	}
	
	public synchronized void setIDBCallBackHandlerMaxPoolSize(int maximumPoolSize) {
		this.idbCallBackHandler.setMaximumPoolSize(maximumPoolSize);
	}

	/**
	 * Opens one more connection to ip under the per-ip lock, which the finally releases on every
	 * return or throw. Returns quietly if ip is not a seed or already has maxConnPerIp
	 * connections, e.g. max 3 with 3 sids listed.
	 */
	private void createConnection(String ip) throws Exception {
		try {
			synchronized(connectionLock.lock(ip)) {
				if(seedsMap.get(ip) == null) {
					logger.info("[WCP][createConnection] failed. Ip not present in the seedsMap. poolName="+poolName+" Ip="+ip+" seedsMap="+seedsMap);
					StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.CREATE_CONNECTION_FAILED.getErrorCode(), 1);
					WCPStats.addErrorStats("CREATE_CONNECTION_FAILED", "[remoteIP : "+ip+"]" );
					return;
				}
				if(ipSidMap.get(ip)!=null && ipSidMap.get(ip).size() >= maxConnPerIp){
					logger.info("[WCP][createConnection] failed. max connection limit reached. poolName="+poolName+" Ip="+ip+" connections="+ipSidMap.get(ip).size());
					StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.CREATE_CONNECTION_FAILED_MAX_LIMIT_REACHED.getErrorCode(), 1);
					WCPStats.addErrorStats("CREATE_CONNECTION_FAILED_MAX_LIMIT_REACHED", "[remoteIP : "+ip+"]" );
					return;
				}
				ArrayList<String> sidList = null;
				// The sid is reserved in ipSidMap before the connection is built, so concurrent
				// limit checks already count it.
				if(ipSidMap.get(ip) == null)
				{
					sidList = new ArrayList<>(maxConnPerIp);
					ipSidMap.put(ip, sidList);
				}
				sidList = ipSidMap.get(ip);
				String sid = WCPSessionIDGenerator.getSid();
					// Guards against the generator repeating a sid already on this list.
					if (!sidList.contains(sid)) {
						sidList.add(sid);
					}
					ipSidMap.put(ip, sidList);

					// Start - Create Connection
					WCPConnection conn = null;

					try {
						// A null position is only logged here; the lookups below then use null as
						// the key.
						String ipPosition = seedsMap.get(ip);
						if(ipPosition == null)
						{
							logger.warning("WCPUNKNOWN--> Error inside createConnection. poolName="+poolName);
						}

						// The first connection for a position creates its queue under WCP
						// home/poolName/position; later connections to any ip sharing the position
						// reuse it.
						if(positionQueueMap.get(ipPosition) == null) {
							BufferedQueue bq = new BufferedQueue(WCPConfManager.getWCPHome()+poolName+File.separator+ipPosition,ipPosition,ipQueueSize,enableAR,"WCP",poolName+"-"+ip);
							positionQueueMap.put(ipPosition, bq);
						}
						WCPStats.addBQSize(serverType, remoteServerType, poolName, ip, positionQueueMap.get(ipPosition).size());
						conn = new WCPBIOClientConn(serverType, remoteServerType, poolName, clusterName, ip, sid, this, positionQueueMap.get(ipPosition), connectionCount.incrementAndGet());
					} catch (Exception ex) {
						// Undo the reservation so a failed build does not count toward
						// maxConnPerIp, then rethrow to the caller.
						ipSidMap.get(ip).remove(sid);
						logger.log(Level.SEVERE, "WCPERR--> Error while creating WCPConnection ip="+ip+" poolname="+poolName, ex);
						throw ex;
					}

					// End - Create Connection
					sidConnMap.put(sid, conn);
					logger.info("[WCP][New Connection added To ConnectionPool]"+"["+poolName+"]"+"["+clusterName+"]"+"["+ip+"]"+"["+sid+"]"+"["+ipSidMap.get(ip).size()+"]");
			}
		} finally {
			connectionLock.release(ip);
		}
	}

	/**
	 * Takes the ip and sid of a connection leaving the pool. For a regular connection it drops the
	 * sid; when the last one for the ip goes, the ip's entry is removed so the next send recreates
	 * a connection, and the position queue is closed and unregistered only if empty, so queued
	 * packets wait for a new connection. For a drain connection it closes the drained queue.
	 */
	public void removeConnFromPool(String ip, String sid) {
		if(sidConnMap.get(sid) != null) {
			ArrayList<String> sidList = ipSidMap.get(ip);
			if(sidList == null)
			{
				logger.info("WCPERR--> sidList is null. ip="+ip+" sid="+sid+" poolName="+poolName);
				return;
			}
			// Locking the list keeps the removal and the empty check together against another
			// removal for the same ip.
			synchronized(sidList) {
				if(!sidList.remove(sid))
				{
					logger.info("WCPERR--> sid not present in the sidList. sid="+sid+" sidList="+sidList+" ip="+ip+" poolaName="+poolName);
				}
				sidConnMap.remove(sid);
				if(sidList.size() == 0) {
					String ipPosition = seedsMap.get(ip);
					if(ipPosition!=null && positionQueueMap.get(ipPosition) != null)
					{
						BufferedQueue bq = positionQueueMap.get(ipPosition);
						if(bq != null && bq.isEmpty())
						{
							bq.close();
							positionQueueMap.remove(ipPosition); 
							BQInventory.unRegister(bq);
							logger.info("HBDEBUG--> removed from positionQueueMap. ipPosition="+ipPosition);
						}
					}
					ipSidMap.remove(ip); 
				}
				logger.info("[WCP][Closed Connection Removed From ConnectionPool]"+"["+poolName+"]"+"["+clusterName+"]"+"["+ip+"]"+"["+sid+"]");
			}
		} else if(drainConnMap.get(sid)!=null) {
			drainConnMap.remove(sid);
			drainQueueMap.remove(sid).close();
			logger.info("[WCP][Drain Connection Closed]"+"["+poolName+"]"+"["+clusterName+"]"+"["+ip+"]"+"["+sid+"]");
		} else {
			logger.warning("WCPUNKNOWN--> Invalid sid inside removeConnFromPool. ip="+ip+" sid="+sid);
		}
	}

	/**
	 * Example: ipSidMap keys {a, b} and new keys {a, c} give [b]. Seed ips that never got a
	 * connection are not listed.
	 */
	private List<String> getRemovedIpsList(Hashtable<String, String> newSeedsMap, Hashtable<String,ArrayList<String>> ipSidMap) {
		List<String> removedIpsList = new ArrayList<>(ipSidMap.keySet());
		removedIpsList.removeAll(newSeedsMap.keySet());
		return removedIpsList;
	}

	/**
	 * Closes each listed connection with reason "UnapprovedConn"; a null list does nothing, and
	 * one failure is recorded without stopping the rest.
	 */
	private void closeUnapprovedConns(ArrayList<String> sidList) {
		if(sidList!=null) {
			for(String sid : sidList) {
				try {
					closeConn(sidConnMap.get(sid),"UnapprovedConn");
				} catch (Exception ex) {
					StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.CLOSE_UN_APPROVED_CONNECTION.getErrorCode(), 1);
					WCPStats.addErrorStats("CLOSE_UN_APPROVED_CONNECTION", "[sid : "+sid+"][exception : "+ex.getMessage()+"]"  );
				}
			}
		}
	}

	/**
	 * A null connection is ignored; the reason is set before close so it is already there while
	 * the connection shuts down.
	 */
	private void closeConn(WCPConnection conn, String reason) throws Exception {
		if(conn == null) {
			return;
		}
		conn.setCloseReason(reason);
		conn.close();
	}

	/**
	 * The id is split on '@' and must have at least four parts: index 1 is the ip, 2 the sid, 3
	 * the request id. Only RESPONSE packets for a request still in wcpRequestMap go to the
	 * response handler; an unknown id, for instance after a timeout, is only logged.
	 */
	public void receiveResponse(String id, WCPPacket packet) {
		String[] data = id.split("@");
		String ip = data[1];
		String sid = data[2];
		String reqid = data[3];
		if(wcpRequestMap.get(reqid) != null) {

			try{
				if(packet!=null && packet.getPacketType() == WCPPacketTypes.RESPONSE)
				{
					responseHandler.putData(poolName,ip,packet);
				}
			}catch(Exception ex) {
				logger.log(Level.SEVERE, "[Exception - processWCPData]["+poolName+"]["+ip+"]["+ex.getMessage()+"]",ex);
			}
		} else {
			logger.info("[WCP][No WCPFutureObject]"+"["+poolName+"]"+"["+clusterName+"]"+"["+ip+"]"+"["+sid+"]"+"["+reqid+"]");
		}
	}
	/**
	 * Convenience overloads; a null ip means the pool picks the destination by its load-balancing
	 * setting.
	 */
	public WCPFuture sendRequest(WCPRequest req, WCPResponseCBListener listener, boolean isFrwdRequest, String dcName) throws Exception {
		return sendRequest(req, listener,isFrwdRequest, dcName, null, null);
	}
	public WCPFuture sendRequest(WCPRequest req, WCPResponseCBListener listener, boolean isFrwdRequest, String dcName, String rkey, String cluster) throws Exception {
		return sendRequest(req, listener, null, isFrwdRequest, dcName, rkey, cluster);
	}

	public WCPFuture sendRequest(WCPRequest wcpRequest, WCPResponseCBListener listener, String ip,boolean isFrwdRequest, String dcName) throws Exception {
		return sendRequest(wcpRequest, listener, ip, isFrwdRequest, dcName, null, null);
	}
	/**
	 * Assigns a new request id, registers a future, and sends by IDB, by load balancing or to one
	 * ip. Returns null when the send fails or throws; the exception is logged, not rethrown.
	 */
	public WCPFuture sendRequest(WCPRequest wcpRequest, WCPResponseCBListener listener, String ip,boolean isFrwdRequest, String dcName, String rkey, String cluster) throws Exception {

		String reqId = Long.toString(wcpRequestId.incrementAndGet());
		Hashtable<String, String> header = new Hashtable<>();
		header.put("reqid", reqId);
		header.put("uri", wcpRequest.getURI());

		WCPFuture future = null;

		if(isFrwdRequest) {
			// A forward copy takes the URI and headers but not the other two constructor
			// arguments, keeping the caller's timeout and origin time or stamping now.
			WCPRequest frwdRequest = new WCPRequest(wcpRequest.getURI(),wcpRequest.getHeaders(),null, null);
			if(wcpRequest.getTimeOutInMillis() != -1) {
				frwdRequest.setTimeOutInMillis(wcpRequest.getTimeOutInMillis());
			}
			if(wcpRequest.getOriginTime() != -1) {
				frwdRequest.setOriginTime(wcpRequest.getOriginTime());
			} else {
				frwdRequest.setOriginTime(System.currentTimeMillis());
			}
			ArrayList<String> frwdIps = null;
			frwdRequest.addHeader("x-isforward-request", String.valueOf(true));
			// x-request-path lists the ips the request has passed through. Example: a request from
			// R reaching this server S with no path gets [R, S] and origin R; if T forwards it
			// again, the path becomes [R, S, T] and the origin stays R.
			if(WCPUtil.isNull(frwdRequest.getHeader("x-request-path"))) {
				frwdIps = new ArrayList<>();
				frwdIps.add(wcpRequest.getRemoteIp());
			} else {
				frwdIps = (ArrayList<String>)HttpDataWraper.getObject(frwdRequest.getHeader("x-request-path"));
			}
			frwdIps.add(WCPConfManager.getServerIp());
			frwdRequest.addHeader("x-request-path",HttpDataWraper.getString(frwdIps));
			frwdRequest.addHeader("x-request-origin-ip",frwdIps.get(0));
			frwdRequest.addHeader("x-wcp-reqid",reqId);
			frwdRequest.setDestinationIp(ip);
			frwdRequest.setReqId(reqId);
			WCPStats.addWCPForwardRequests(serverType, remoteServerType, clusterName, poolName, wcpRequest.getRemoteIp(), ip, wcpRequest.getURI(), frwdIps.toString(), reqId);
			future = new WCPFuture(frwdRequest, null, listener, poolName,true);
		} else {
			if(ip!=null) {
				wcpRequest.setDestinationIp(ip);
			}
			wcpRequest.addHeader("x-wcp-reqid",reqId);
			wcpRequest.setReqId(reqId);
			wcpRequest.setOriginTime(System.currentTimeMillis());
			future = new WCPFuture(wcpRequest, null, listener, poolName);
		}
		// With both a routing key and a URI, the packet header also carries the key, start time,
		// timeout and expiry.
		if (!CommonUtil.isEmpty(wcpRequest.getRKey()) && !CommonUtil.isEmpty(wcpRequest.getURI())) {
			header.put("rkey", wcpRequest.getRKey());
			header.put("uri", wcpRequest.getURI());
			header.put("startime", System.currentTimeMillis() + "");
			header.put("requestimeout", String.valueOf(wcpRequest.getTimeOutInMillis()));
			header.put("expirytime", String.valueOf(wcpRequest.getExpiryTime()));
		}

		// Stays false unless a send reports success; the finally then undoes the registration, so
		// a failed send leaves neither a future nor a tracker entry.
		boolean result = false;

		try {
			// The future and tracker entry go in before sending, so a quick response already finds
			// them; the tracker key pool@reqId@expiry must match exactly on removal.
			wcpRequestMap.put(reqId, future);
			WCPReqTimeOutListener.TRACKER.touch(wcpRequest.getExpiryTime(),poolName+"@"+reqId+"@"+wcpRequest.getExpiryTime());
			WCPPacket packet = WCPPacketizer.getPacketFromData(-1, WCPPacketTypes.REQUEST, 0L, header, -1, wcpRequest.getReqAsData());
			// A DC name routes through the IDB dispatcher, using the key-and-cluster form when
			// either is given; otherwise a null ip means load balancing.
			if(dcName!=null) {
				if(rkey==null && cluster==null) {
					result = WCPDispatcher.sendPacketToIDB(dcName, packet, poolName);
				} else {
					result = WCPDispatcher.sendPacketToIDB(dcName, packet, poolName, rkey, cluster);
				}
			} else if(ip == null) {
			    result = sendPacket(packet);
			} else {
				result = sendPacket(packet, ip);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while sending WCPRequest. poolname="+poolName, e);
		} finally {
			if(!result) {
				WCPReqTimeOutListener.TRACKER.remove(wcpRequest.getExpiryTime(), poolName+"@"+reqId+"@"+wcpRequest.getExpiryTime());
				future =wcpRequestMap.remove(reqId);
				if(future != null)
				{
					future.cancel(true);
					future =null;
				}
			}
		}
		return future;
	}

	/**
	 * Forwards an already received packet under a fresh request id from this pool, overwriting its
	 * reqid headers. Missing timeout and expiry headers fall back to 10000 ms and now plus 10000
	 * ms. Registration and undo on failure follow sendRequest, and null is returned when sending
	 * fails.
	 */
	public WCPFuture forwardRequest(WCPPacket packet, String ip, WCPResponseCBListener listener) throws Exception {
		String reqId = Long.toString(wcpRequestId.incrementAndGet());
		WCPRequest req = new WCPRequest(packet.getHeader("uri"));
		req.setTimeOutInMillis(WMSUtil.getLong(packet.getHeader("requestimeout"),10000));
		req.setExpiryTimeInMillis(WMSUtil.getLong(packet.getHeader("expirytime"),System.currentTimeMillis()+10000));
		req.setDestinationIp(ip);
		req.setReqId(reqId);
		WCPFuture future = new WCPFuture(req, null, listener, poolName, true);

		ArrayList<String> frwdIps = null;
		// Without a path header the path starts with the remote ip held in WCPThreadLocal, then
		// this server's ip is appended.
		if(WCPUtil.isNull(packet.getHeader("x-request-path"))) {
			frwdIps = new ArrayList<>();
			frwdIps.add(WCPThreadLocal.getRemoteIp());
		} else {
			frwdIps = (ArrayList<String>)HttpDataWraper.getObject(packet.getHeader("x-request-path"));
		}
		frwdIps.add(WCPConfManager.getServerIp());
		packet.addHeader("x-isforward-request", String.valueOf(true));
		packet.addHeader("x-wcp-reqid", reqId);
		packet.addHeader("reqid", reqId);
		packet.addHeader("x-request-path",HttpDataWraper.getString(frwdIps));
		packet.addHeader("x-request-origin-ip",frwdIps.get(0));

		boolean result = false;

		try {
			wcpRequestMap.put(reqId, future);
			WCPReqTimeOutListener.TRACKER.touch(req.getExpiryTime(),poolName+"@"+reqId+"@"+req.getExpiryTime());
			if(ip == null) {
			    result = sendPacket(packet);
			} else {
				result = sendPacket(packet, ip);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while sending WCPRequest. poolname="+poolName, e);
		} finally {
			if(!result) {
				WCPReqTimeOutListener.TRACKER.remove(req.getExpiryTime(), poolName+"@"+reqId+"@"+req.getExpiryTime());
				future =wcpRequestMap.remove(reqId);
				if(future != null)
				{
					future.cancel(true);
					future =null;
				}
			}
		}
		return future;
	}

	/**
	 * Sends one copy of the request to each ip, each with its own request id and future; every
	 * future reports into the shared broadcast future under its ip. A null set means every ip in
	 * ipList. Exceptions from sendPacket propagate to the caller.
	 */
	public WCPBroadcastFuture sendBroadCastRequest(WCPRequest req, WCPBrdCstCBListnr listener, Set<String> broadcastIpList) throws Exception {
		WCPBroadcastFuture broadcastFuture = new WCPBroadcastFuture(req, null, listener,poolName);
		if(broadcastIpList == null) {
			broadcastIpList = new HashSet<>(ipList);
		}
		for(String ip: broadcastIpList) {
			String reqId = Long.toString(wcpRequestId.incrementAndGet());
			Hashtable<String, String> header = new Hashtable<>();
			header.put("reqid", reqId);			
			WCPRequest newReq = req.duplicate();
			newReq.setReqId(reqId);
			newReq.setOriginTime(System.currentTimeMillis());
			newReq.addHeader("x-wcp-reqid", reqId);
			newReq.setDestinationIp(ip);
			newReq.addHeader("x-broadcast-request", String.valueOf(true));

			WCPFuture future  = new WCPFuture(newReq, null, new BroadcastResponceCBListener(ip,broadcastFuture),poolName);
			broadcastFuture.addFuture(ip, future);
			wcpRequestMap.put(reqId, future);
			WCPReqTimeOutListener.TRACKER.touch(newReq.getExpiryTime(),poolName+"@"+reqId+"@"+newReq.getExpiryTime());
			WCPPacket packet = WCPPacketizer.getPacketFromData(-1, WCPPacketTypes.REQUEST, 0L, header, -1, newReq.getReqAsData());
			boolean result = false;
			// A null entry in the set is sent by load balancing instead of to a fixed ip.
			if(ip == null) {
				result = sendPacket(packet);
			} else {
				result = sendPacket(packet, ip);	
			}
			// A failed copy is unregistered and cancelled but stays added to the broadcast future.
			if(!result) {
				logger.severe("WCPERR--> [WCPServerConnPool][sendBroadCastRequest] Not able to send the request ip="+ip+", reqId="+reqId+" poolname="+poolName+" servlet="+newReq.getURI());
				WCPReqTimeOutListener.TRACKER.remove(newReq.getExpiryTime(),poolName+"@"+reqId+"@"+newReq.getExpiryTime());
				future=wcpRequestMap.remove(reqId);
				if(future != null)
				{
					future.cancel(true);
					future =null;
				}
			}
		}
		return broadcastFuture;
	}

	/**
	 * Like sendBroadCastRequest but one copy per DC through the IDB dispatcher. An empty or
	 * invalid name throws at that point, after copies to earlier names in the set's iteration
	 * order have already been sent.
	 */
	public WCPBroadcastFuture sendBroadCastRequestToDcs(WCPRequest req, WCPBrdCstCBListnr listener, Set<String> dcNameList) throws Exception {
		WCPBroadcastFuture broadcastFuture = new WCPBroadcastFuture(req, null, listener,poolName);
		for(String dcName : dcNameList) {
			if(CommonUtil.isEmpty(dcName)) {
				throw new Exception("DC Name is null or empty. dcName="+dcName);
			}
			if(!WCPConstants.IDB.DcNames.isValidDcName(dcName)) {
				throw new Exception("Invalid DcName. dcName="+dcName);
			}
			String reqId = Long.toString(wcpRequestId.incrementAndGet());
			Hashtable<String, String> header = new Hashtable<>();
			header.put("reqid", reqId);
			WCPRequest newReq = req.duplicate();
			newReq.setReqId(reqId);
			newReq.addHeader("x-wcp-reqid", reqId);
			newReq.addHeader("x-broadcast-request", String.valueOf(true));
			// x-broadcast-dest-dc lets invalidateWCPRequest tell DC broadcasts from ip broadcasts
			// when logging a timeout.
			newReq.addHeader("x-broadcast-dest-dc", dcName);
			newReq.setOriginTime(System.currentTimeMillis());

			WCPFuture future = new WCPFuture(newReq, null, new BroadcastResponceCBListener(dcName,broadcastFuture), poolName);
			broadcastFuture.addFuture(dcName, future);
			wcpRequestMap.put(reqId, future);
			WCPReqTimeOutListener.TRACKER.touch(newReq.getExpiryTime(),poolName+"@"+reqId+"@"+newReq.getExpiryTime());
			WCPPacket packet = WCPPacketizer.getPacketFromData(-1, WCPPacketTypes.REQUEST, 0L, header, -1, newReq.getReqAsData());
			boolean result = false;
			result = WCPDispatcher.sendPacketToIDB(dcName, packet, poolName);
			if(!result) {
				logger.severe("WCPERR--> [WCPServerConnPool][sendBroadCastRequestToDcs] Not able to send the request dcName="+dcName+" reqId="+reqId+" poolname="+poolName+" servlet="+newReq.getURI());
				WCPReqTimeOutListener.TRACKER.remove(newReq.getExpiryTime(),poolName+"@"+reqId+"@"+newReq.getExpiryTime());
				future = wcpRequestMap.remove(reqId);
				if(future != null)
				{
					future.cancel(true);
					future =null;
				}
			}
		}
		return broadcastFuture;
	}

	/**
	 * Picks a destination by lb_tech. With no connections at all but known seeds, connections are
	 * rebuilt first. An lb_tech other than "df", "rr" or "ll" returns false.
	 */
	public boolean sendPacket(WCPPacket packet) throws Exception {
		if(sidConnMap.size() == 0 && seedsMap.size() > 0)
		{
			createConnections();
		}
		switch(lb_tech) {
		// "df" tries ips in seeds order with bounded adds, moving to the next ip while one is
		// full; false if all refuse.
		case "df" :		Set<String> keys = seedsMap.keySet();
		for(String key : keys) {
			if(sendPacket(packet, key, true))
			{
				return true;
			}
		}
		break;
		// Round robin: take the next ip from ipList
		case "rr" :		int index = lb_rr_index.incrementAndGet();
		if(index >= seedsCount) {
			lb_rr_index.set(0);
			index = 0;
		}
		return sendPacket(packet, ipList.get(index));
		// Least loaded: the ip with the smallest queue, recomputed at most once a minute
		case "ll":  int size = -1;
		if(System.currentTimeMillis() - lb_ll_lastValCalTime > 60000) {
			keys = seedsMap.keySet();
			for(String key : keys) {
				BufferedQueue llQueue = positionQueueMap.get(seedsMap.get(key));
				if(llQueue == null) {
					continue;
				}
				int sz = llQueue.size();
				if( size == -1 || sz < size){
					size = sz;
					lb_ll_ip = key;
				}
			}
			lb_ll_lastValCalTime = System.currentTimeMillis();
		}
		return sendPacket(packet, lb_ll_ip);
		}

		return false;
	}

	/**
	 * Unbounded add: the packet is queued even over the per-connection limit.
	 */
	public boolean sendPacket(WCPPacket packet, String ip) throws Exception {
		return sendPacket(packet, ip, false);
	}

	/**
	 * Queues packet for ip. deflt selects a bounded add that returns false instead of overfilling;
	 * otherwise the packet is always added and connections grow afterwards. Blocked ips report
	 * true without queuing, unknown ips of a non-on-demand pool return false, and a missing queue
	 * after the creation attempt throws.
	 */
	public boolean sendPacket(WCPPacket packet, String ip, boolean deflt) throws Exception 
	{
		if(blockedIP.contains(ip)) {
			AtomicLong atomicLong = blockedIPCount.get(ip);
			if(atomicLong != null)
			{
				atomicLong.incrementAndGet();
			} else {
				atomicLong = new AtomicLong(1);
			}
			blockedIPCount.put(ip, atomicLong);
			return true;
		}

		String ipPosition = seedsMap.get(ip);
		if(onDemand && ipPosition == null) {
			ipPosition = "od-"+ip;
			seedsMap.put(ip, ipPosition);
		}
		if(ipPosition == null) {
			logger.info("HB_ERR--> IP is not present in the seedsMap. ip="+ip+" seedsMap="+seedsMap+" poolName="+poolName);
			StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.IP_NOT_PRESENT_IN_SEEDS_MAP.getErrorCode(), 1);
			WCPStats.addErrorStats("IP_NOT_PRESENT_IN_SEEDS_MAP", "[remoteIP : "+ip+"][method : sendPacket][param : wcpPacketObject]" );
			return false;
		}
		// Checked again under a lock on the position string so concurrent first sends create one
		// connection rather than several.
		if(positionQueueMap.get(ipPosition) == null  || ipSidMap.get(ip) == null) {
			synchronized(ipPosition) {
				if(positionQueueMap.get(ipPosition) == null  || ipSidMap.get(ip) == null) {
					createConnection(ip);
					logger.info("NSDEBUG--> Connection created for OnDemand. ipPosition="+ipPosition+" ip="+ip+" poolname="+poolName);
				}
			}
		}
		if(isCVDependent){
			packet.addHeader("x-cluster-version", DistributionManager.getClusterVersion(clusterName));
		}
		if(positionQueueMap.get(ipPosition) != null){
			BufferedQueue bq = positionQueueMap.get(ipPosition);
			if(deflt) {
				int count = 0;
				int limit = 0;
				// The loop runs at most maxDataAddRetryCount + 1 rounds. Example: 2 connections
				// and maxDataPerConn 100 give limit 200; at queue size 201 a third connection is
				// opened if maxConnPerIp allows, the next round's limit is 300 and the packet is
				// added.
				while(count <= maxDataAddRetryCount) {
					limit = ipSidMap.get(ip).size() * maxDataPerConn;
					if(bq.size() < limit) {
						// Stamped with the enqueue time just before adding.
						packet.setQueueInTime(System.currentTimeMillis());
						bq.add(packet);
						setBqStats(ip);
						return true;
					} else {
						synchronized(ipPosition) {
							limit = ipSidMap.get(ip).size() * maxDataPerConn;
							// A connection is added only when the queue is strictly over the
							// limit; createConnection itself enforces maxConnPerIp, so at the cap
							// rounds just count down.
							if(bq.size() > limit) {
								createConnection(ip);
							}
							count++;
						}
					}
				}
				return false;
			}
			packet.setQueueInTime(System.currentTimeMillis());
			bq.add(packet);
			setBqStats(ip);
			// After adding, another connection is opened when the queue exceeds connections ×
			// maxDataPerConn and the ip is below maxConnPerIp; the check is repeated under the
			// position lock.
			if(ipSidMap.get(ip) == null || bq.size() > ipSidMap.get(ip).size() * maxDataPerConn) {
				if(ipSidMap.get(ip).size() < maxConnPerIp) {
					synchronized(ipPosition) {
						if(ipSidMap.get(ip) == null || bq.size() > ipSidMap.get(ip).size() * maxDataPerConn)
						{
							createConnection(ip);
						}
					}
				}
			}
			return true;
		}
		// Reached only when no queue exists even after the creation attempt, for example when
		// createConnection refused the ip.
		StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.QUEUE_NOT_PRESENT_FOR_IP.getErrorCode(), 1);
		WCPStats.addErrorStats("QUEUE_NOT_PRESENT_FOR_IP", "[remoteIP : "+ip+"][method : sendPacket][param : wcpPacketObject]");
		throw new Exception("No Queue present to ip="+ip+" poolname="+poolName);
	}

	/**
	 * Byte-array twin of sendPacket. It differs in four ways: the on-demand seeds entry is added
	 * under a per-ip object lock with a recheck so concurrent first sends agree on the position, a
	 * new on-demand ip is topped up to minConnPerIp, no cluster version header or queue time is
	 * set, and a full bounded add throws "Max Data Limit Reached" instead of returning false.
	 */
	public boolean sendPacket(byte[] packet, String ip, boolean deflt) throws Exception 
	{
		if(blockedIP.contains(ip)) {
			AtomicLong atomicLong = blockedIPCount.get(ip);
			if(atomicLong != null)
			{
				atomicLong.incrementAndGet();
			} else {
				atomicLong = new AtomicLong(1);
			}
			blockedIPCount.put(ip, atomicLong);
			return true;
		}

		String ipPosition = seedsMap.get(ip);
		if(onDemand && ipPosition == null) {
			try{
			synchronized(WCPUtil.getObjLock(ip)) {
				ipPosition = seedsMap.get(ip);
				if( ipPosition == null) {
					ipPosition = "od-"+ip;
					seedsMap.put(ip, ipPosition);
				}
			}}finally {
				WCPUtil.releaseObjLock(ip);
			}
		}
		if(ipPosition == null) {
			logger.info("HB_ERR--> IP is not present in the seedsMap. poolName="+poolName+" ip="+ip+" seedsMap="+seedsMap);
			StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.IP_NOT_PRESENT_IN_SEEDS_MAP.getErrorCode(), 1);
			WCPStats.addErrorStats("IP_NOT_PRESENT_IN_SEEDS_MAP", "[remoteIP : "+ip+"][method : sendPacket][param : bytePacket]" );
			return false;
		}
		if(positionQueueMap.get(ipPosition) == null  || ipSidMap.get(ip) == null) {
			synchronized(WCPUtil.getObjLock(ipPosition)) {
				if(positionQueueMap.get(ipPosition) == null  || ipSidMap.get(ip) == null) {
					createConnection(ip);
					logger.info("NSDEBUG--> Connection created for OnDemand. ipPosition="+ipPosition+" ip="+ip+" poolname="+poolName);
					// Reapplies the stored minimum and force flag to just this ip, so with forcing
					// on it gets up to minConnPerIp connections.
					setMinConnPerIp(minConnPerIp, forceCreateConnections, ip);
				}
			}
		}
		if(positionQueueMap.get(ipPosition) != null){
			BufferedQueue bq = positionQueueMap.get(ipPosition);
			if(deflt) {
				int count = 0;
				int limit = 0;
				while(count <= maxDataAddRetryCount) {
					limit = ipSidMap.get(ip).size() * maxDataPerConn;
					if(bq.size() < limit) {
						bq.add(packet);
						setBqStats(ip);
						return true;
					} else {
						synchronized(ipPosition) {
							limit = ipSidMap.get(ip).size() * maxDataPerConn;
							if(bq.size() > limit) {
								createConnection(ip);
							}
							count++;
						}
					}
				}
				throw new Exception("Max Data Limit Reached");
			}
			bq.add(packet);
			setBqStats(ip);
			// Growth here has no maxConnPerIp check of its own; createConnection still refuses
			// past the cap.
			if(ipSidMap.get(ip) == null || bq.size() > ipSidMap.get(ip).size() * maxDataPerConn) {
				synchronized(ipPosition) {
					if(ipSidMap.get(ip) == null || bq.size() > ipSidMap.get(ip).size() * maxDataPerConn)
					{
						createConnection(ip);
					}
				}
			}
			return true;
		}
		StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.QUEUE_NOT_PRESENT_FOR_IP.getErrorCode(), 1);
		WCPStats.addErrorStats("QUEUE_NOT_PRESENT_FOR_IP", "[remoteIP : "+ip+"][method : sendPacket][param : bytePacket]");
		throw new Exception("No Queue present to ip="+ip+" poolname="+poolName);
	}

	/**
	 * Returns false when the ip was already blocked.
	 */
	boolean blockIP(String ip) {
		return blockedIP.add(ip);
	}

	/**
	 * Returns a message with the number of packets dropped while blocked and clears that count.
	 */
	String unblockIP(String ip) {
		if(blockedIP.remove(ip)) {
			AtomicLong atomicLong = blockedIPCount.remove(ip);
			if(atomicLong != null)
			{
				return "Unblocked successfully, and "+atomicLong.get()+" packet(s) has been ignored by this IP";
			} else {
				return "Unblocked successfully, and no packets has been ignored by this IP";
			}
		} else {
			return "IP does not contains in blocked list";
		}
	}

	/**
	 * Maps each blocked ip to its dropped-packet count, or to the string "0" when none were
	 * dropped.
	 */
	public Hashtable<String, Object> getBlockedIPs() {
		Hashtable<String, Object> ignoredPacketsMap = new Hashtable<>();
		for(String ip: blockedIP) {
			if(blockedIP.contains(ip)) {
				AtomicLong atomicLong = blockedIPCount.get(ip);
				if(atomicLong != null)
				{
					ignoredPacketsMap.put(ip, atomicLong.get());
				} else {
					ignoredPacketsMap.put(ip, "0");
				}
			} else {
				ignoredPacketsMap.put(ip, "IP does not contains in blocked list");
			}
		}
		return ignoredPacketsMap;
	}

	/**
	 * Detaches the removed ip's position queue from positionQueueMap and hands it to a drain
	 * connection to the first ip enumerated from the new seeds. That connection is kept out of
	 * ipSidMap and sidConnMap, so it adds to no limit, and removeConnFromPool closes the queue
	 * when it ends. With an empty new map the queue is only taken out of the map.
	 */
	private void drainQueue(String ip, Hashtable<String, String> newSeedsMap) throws Exception {
		String ipPosition = seedsMap.get(ip);
		BufferedQueue bq = positionQueueMap.remove(ipPosition);
		if(bq!=null && newSeedsMap.size()!=0) {
			String drainIp = newSeedsMap.keys().nextElement();
			String sid = WCPSessionIDGenerator.getSid();
			WCPConnection conn = new WCPBIOClientConn(serverType, remoteServerType, poolName, clusterName, drainIp, sid, this, bq, connectionCount.incrementAndGet());
			drainConnMap.put(sid, conn);
			drainQueueMap.put(sid, bq);
			logger.info("[WCP][New Drain Connection added]"+"["+poolName+"]"+"["+clusterName+"]"+"["+drainIp+"]"+"["+sid+"]");
		}
	}

	/**
	 * Only META packets go to the meta handler; errors are logged rather than thrown so the
	 * calling connection keeps reading.
	 */
	public void processWCPMetaData(String ip, WCPPacket packet) {
		try{
			if(packet!=null && packet.getPacketType() == WCPPacketTypes.META)
			{
				metaHandler.putData(poolName,ip,packet);
			}
		}catch(Exception e) {
			logger.log(Level.SEVERE, "WCPERR--> [Exception - processWCPMetaData]["+poolName+"]["+ip+"]",e);
		}
	}

	/**
	 * Only NOTIFY packets are handed on; errors are logged as above.
	 */
	public void processWCPNotifyData(String ip, WCPPacket packet) {
		try{
			if(packet!=null && packet.getPacketType() == WCPPacketTypes.NOTIFY)
			{
				callbackHandler.putData(poolName,ip,packet);
			}
		}catch(Exception ex) {
			logger.log(Level.SEVERE, "WCPERR--> [Exception - processWCPNotifyData]["+poolName+"]["+ip+"]",ex);
		}
	}

	/**
	 * Unlike the two above, any non-null packet is passed on without a type check.
	 */
	public void processWCPIDBNotifyData(String ip, WCPPacket packet) {
		try{
			if(packet!=null)
			{
				idbCallBackHandler.putData(poolName,ip,packet);
			}
		}catch(Exception ex) {
			logger.log(Level.SEVERE, "WCPERR--> [Exception - processWCPIDBNotifyData]["+poolName+"]["+ip+"]",ex);
		}
	}

	/**
	 * Calls the IDB listener on the caller's thread and records its run time as on_notify listener
	 * stats. An empty context or a missing listener drops the data with a log.
	 */
	public void processIDBNotifyPackets(String context, String source, String ip, byte[] data) {
		if(WCPUtil.isNull(context)) {
			logger.severe("WCPERR--> Invalid context for IDBNotifyPackets; context"+context+" source="+source+" ip="+ip);
			return;
		}
		if(idbCBListener == null) {
			logger.severe("WCPERR--> IDBCBListener is not registered for IDBNotifyPackets; context"+context+" source="+source+" ip="+ip);
			return;
		}
		long currTime = System.currentTimeMillis();
		idbCBListener.onNotify(source,ip,data);
		WCPStats.addWCPListenerStats("on_notify", source, System.currentTimeMillis()-currTime);
	}

	public boolean isCVDependent() {
		return isCVDependent;
	}
	
	public String getClusterName() {
		return clusterName;
	}

	public String getPoolName() {
		return poolName;
	}

	public String getContext() {
		return context;
	}

	public String getURI() {
		return uri;
	}

	public String getServerType() {
		return serverType;
	}

	public String getRemoteServerType() {
		return remoteServerType;
	}

	public int getPort() {
		return port;
	}

	/**
	 * One increment per queued packet, read and reset by getBqStats.
	 */
	private void setBqStats(String ip) {
		if(ip != null) {
			if(bqStats.get(ip)==null)
			{
				bqStats.put(ip, new AtomicLong(0L)); 
			}
			bqStats.get(ip).incrementAndGet();
		}
	}

	/**
	 * Returns and resets the count. Example: 5 packets queued since the last call gives 5 and
	 * leaves 0; the next call with nothing queued removes the entry and gives 0. An ip with no
	 * entry throws inside the try and yields 0.
	 */
	private long getBqStats(String ip) {
		if(bqStats!=null && ip != null) {
			try {
				if(bqStats.get(ip).get() == 0)
				{
					bqStats.remove(ip);
					return 0;
				}
				return bqStats.get(ip).getAndSet(0);
			} catch(Exception e) {
				return 0;
			}
		}
		return 0;
	}

	/**
	 * The value is the count since the previous call, so it is a rate per minute only when polled
	 * once a minute.
	 */
	public long getBqRatePerMin(String ip) {
		return getBqStats(ip);
	}

	/**
	 * Size of the position queue for ip, so ips sharing a position report the same number; 0 for a
	 * null or unknown ip or a missing queue.
	 */
	public long getLiveBQSize(String ip) {
		if(ip != null) {
			String ipPosition = seedsMap.get(ip);
			if(ipPosition != null) {
				return positionQueueMap.containsKey(ipPosition)?positionQueueMap.get(ipPosition).size():0;
			}
		}
		return 0L;
	}

	/**
	 * Returns the pool's own map, so changes by the caller affect the pool.
	 */
	public Hashtable<String, ArrayList<String>> getIPSidMap() {
		return ipSidMap;
	}

	public int getConnectionCount(String ip) {
		if(!CommonUtil.isEmpty(ip) && ipSidMap.containsKey(ip)) {
			return ipSidMap.get(ip).size();
		}
		return 0;
	}

	/**
	 * Read only when a queue is created, so existing queues and the handlers keep their sizes.
	 */
	public void setIpQueueSize(int ipQueueSize) {
		this.ipQueueSize = ipQueueSize;
	}

	/**
	 * A lower maximum stops new connections but closes none.
	 */
	public void setMaxConnPerIp(int maxConnPerIp) {
		this.maxConnPerIp = maxConnPerIp;
	}

	public void setMinConnPerIp(int minConnPerIp) {
		setMinConnPerIp(minConnPerIp, false, null);
	}
	
	public void setMinConnPerIp(int minConnPerIp, boolean forceCreateConnections) {
			setMinConnPerIp(minConnPerIp, forceCreateConnections, null);
	}
	
	/**
	 * Stores the minimum and force flag; only with forcing on are connections opened. Each outer
	 * round adds at most one connection per seed ip below the minimum, skipping this server's ip.
	 * Example: minimum 3 and ip a with 1 connection: round 1 makes 2, round 2 makes 3, round 3
	 * skips. With a given ip, the first round that finds it at the minimum returns.
	 */
	public void setMinConnPerIp(int minConnPerIp, boolean forceCreateConnections, String ip) {
		this.minConnPerIp = minConnPerIp;
		this.forceCreateConnections = forceCreateConnections;
		if(forceCreateConnections) {
			if(CommonUtil.isEmpty(seedsMap)) {
				logger.info("HB--> force connection creation skipped. seedsEmpty for poolName="+poolName);
				return;
			}
			int currConnCount = 0;
			for(int i = 0; i < minConnPerIp; i++) {
				try {
					if(CommonUtil.isEmpty(ip)) {
						for(String remoteIp : seedsMap.keySet()) {
							currConnCount = getConnectionCount(remoteIp);
							if(WCPConfManager.getServerIp().equals(remoteIp)) {
								continue;
							}
							if(currConnCount >= minConnPerIp){
								logger.info("HB--> force connection creation skipped. remoteIp="+remoteIp+" poolName="+poolName+" ConnCount : " + currConnCount);
								continue;
							} 
							createConnection(remoteIp);
							logger.info("HB--> force connection created. remoteIp="+remoteIp+" poolName="+poolName+" ConnCount : " + currConnCount);
						} 
					} else {
						currConnCount = getConnectionCount(ip);
						if(getConnectionCount(ip)>= minConnPerIp){
							logger.info("HB--> force connection creation skipped. ip="+ip+" poolName="+poolName+" ConnCount : " + currConnCount);
							return;
						}
						createConnection(ip);
						logger.info("HB--> force connection created. ip="+ip+" poolName="+poolName+" ConnCount : " + currConnCount);
					}
				} catch(Exception e) {
					logger.log(Level.SEVERE, "WCPERR--> Unable to create force connection. poolName="+poolName,e);
				}
			}
		}
	}

	public void setMaxDataPerConn(int maxDataPerConn) {
		this.maxDataPerConn = maxDataPerConn;
	}

	public int getMinConnPerIp(){
		return minConnPerIp;
	}

	/**
	 * Each branch stores the value unchanged; sendPacket acts on "df", "rr" and "ll" only.
	 */
	public void setLBTechnique(String lb_tech) {
		switch(lb_tech)
		{
		case "ll":	this.lb_tech = lb_tech;
		break;
		case "rr":	this.lb_tech = lb_tech;
		break;
		default:	this.lb_tech = lb_tech;
		break;

		}
	}

	public void setMaxDataAddRetryCount(int maxDataAddRetryCount) {
		this.maxDataAddRetryCount = maxDataAddRetryCount;
	}

	/**
	 * Queue stats per seed ip, skipping this server's ip; an ip whose lookup throws, for example
	 * with no queue, is logged and left out.
	 */
	public Hashtable<String, Hashtable<String, String>> getWCPQStats(){
		Hashtable<String, Hashtable<String, String>> ht = new Hashtable<>();
		for(String ip : seedsMap.keySet()) {
			try {
				if(ip.equals(WCPConfManager.getServerIp())) {
					continue;
				}
				ht.put(ip, getWCPQStats(ip));
			} catch(Exception e) {
				logger.log(Level.SEVERE, "Error while getting WCPQStats for poolName="+poolName+" ip="+ip, e);
			}
		}
		return ht;
	}

	/**
	 * Sums the position queues only; queues handed to drain connections are no longer in
	 * positionQueueMap and are not counted.
	 */
	public int getTotalQueueSize() {
		int size = 0;
		for(String position : positionQueueMap.keySet()) {
			logger.info("HB--> DRAIN poolName="+poolName+" position="+position+" seedsMap="+seedsMap+" bqsize="+positionQueueMap.get(position).size());
			size += positionQueueMap.get(position).size();
		}
		return size;
	}
	
	/**
	 * Applies to position queues only, not to queues held by drain connections.
	 */
	public void closeQueue() {
		for(String position : positionQueueMap.keySet()) {
			positionQueueMap.get(position).close();
		}
	}
	
	public void openQueue() {
		for(String position : positionQueueMap.keySet()) {
			positionQueueMap.get(position).open();
		}
	}
	
	/**
	 * Throws when ip has no position or its position has no queue; the all-ips variant catches
	 * that.
	 */
	public Hashtable<String, String> getWCPQStats(String ip) {
		String ipPosition = seedsMap.get(ip);
		return positionQueueMap.get(ipPosition).getStats();
	}

	/**
	 * Appends a rate to the ip's history, creating a LimitedQueue sized by getBqAvgRateTime on
	 * first use; a null ip is ignored.
	 */
	public void setAvgRatePerConn(String ip, long bqRate) {
		LimitedQueue<Long> bqRateList = null;
		if(ip != null && avgRatePerConn.get(ip) == null) {
			bqRateList = new LimitedQueue<>(WCPConfManager.getBqAvgRateTime());
			bqRateList.add(bqRate);
			avgRatePerConn.put(ip, bqRateList);
			return;
		} else {
			if(ip != null) {
				bqRateList = avgRatePerConn.get(ip);
				bqRateList.add(bqRate);
			}
		}
	}

	/**
	 * 0 for a null ip, no history or a failed average.
	 */
	public long getAvgRatePerConn(String ip) {
		try {
			if(ip == null || avgRatePerConn.get(ip) == null) {
				return 0;
			} else {
				return WCPUtil.calculateAverage(avgRatePerConn.get(ip));
			}
		} catch(Exception e) {
			return 0;
		} 
	}

	/**
	 * Closes the first connection listed for ip; an ip with no connections makes the lookup throw,
	 * which is logged.
	 */
	public void closeUnnecessaryConn(String ip) {
		try {
			closeConn(sidConnMap.get(ipSidMap.get(ip).get(0)),"Unnecessary Connection");
		} catch(Exception e) {
			logger.log(Level.SEVERE, "WCPERR--> [Exception - closeUnnecessaryConn]["+poolName+"]["+ip+"]",e);
		}
	}

	/**
	 * Whichever caller removes a request id first gets its future; later removals return null, so
	 * a response and a timeout cannot both complete one request.
	 */
	public WCPFuture removeWCPFutureObj(String reqid) {
		return wcpRequestMap.remove(reqid);
	}

	/**
	 * Timeout path: forwarded requests are only logged, while others get a 408 "request_timeout"
	 * response set on their future, with broadcasts logged by destination DC or ip. A request id
	 * already removed does nothing.
	 */
	public void invalidateWCPRequest(String reqid) {
		WCPFuture future = removeWCPFutureObj(reqid);
		if(future!=null) {
			WCPRequest request = future.getRequest();
			if(future.isFutureofFrwdReq()) {
				logger.info("[WCP][ WCPRequest Forwarded Canceled due to timeout]"+"["+poolName+"]"+"["+request.getDestinationIp()+"]"+"["+clusterName+"]"+"["+request.getURI()+"]"+"["+reqid+"]");
			} else {
				
				WCPResponse response = new WCPResponse(null, null);
				response.setResponseCode("408");
				response.setResponseStr("request_timeout");
				future.setResponse(response);
			    
				if(Boolean.parseBoolean(request.getHeader("x-broadcast-request"))) {
					String destDcName = request.getHeader("x-broadcast-dest-dc");
					if(!CommonUtil.isEmpty(destDcName)) {
						logger.info("[WCP] InterDC WCPBroadcastRequest Canceled due to timeout. poolName="+poolName+" destDc="+destDcName+" clusterName="+clusterName+" servlet="+request.getURI()+ " reqid="+reqid);
					} else {
						logger.info("[WCP] WCPBroadcastRequest Canceled due to timeout. poolName="+poolName+" destIp="+request.getDestinationIp()+" clusterName="+clusterName+" servlet="+request.getURI()+ " reqid="+reqid);
					}
				} else {
					logger.info("[WCP][ WCPRequest Canceled due to timeout ]"+"["+poolName+"]"+"["+request.getDestinationIp()+"]"+"["+clusterName+"]"+"["+request.getURI()+"]"+"["+reqid+"]");
				}
			}
			WCPStats.addWCPRequestTimeout(serverType, remoteServerType, poolName, DC.getCluster(), clusterName, request.getDestinationIp(), request.getURI(), String.valueOf(future.isFutureofFrwdReq()));
		}
	}

	public boolean isValidRequest(String reqid) {
		return wcpRequestMap.containsKey(reqid);
	}

	public int getPendingResponses() {
		return wcpRequestMap.size();
	}

	public void setOnDemand(boolean onDemand) {
		this.onDemand = onDemand;
	}

	public boolean isOnDemand() {
		return onDemand;
	}

	public boolean isAREnabled() {
		return enableAR;
	}

	public int getAROpCode() {
		return arOpCode;
	}

	public boolean isHandleAsBB() {
		return handleAsBB;
	}
	
	public long getNotifyHandlerQueueSize() {
		return callbackHandler.getQueueSize();
	}
	
	public long getResponseHandlerQueueSize() {
		return responseHandler.getQueueSize();
	}
	
	public long getIDBNotifyHandlerQueueSize() {
		return idbCallBackHandler.getQueueSize();
	}
	
	public long getNotifyHandlerActiveThreadsCount() {
		return callbackHandler.getActiveThreadsCount();
	}
	
	public long getResponseHandlerActiveThreadsCount() {
		return responseHandler.getActiveThreadsCount();
	}
	
	public long getIDBNotifyHandlerActiveThreadsCount() {
		return idbCallBackHandler.getActiveThreadsCount();
	}

	public void enableForceCloseConn() {
		metaHandler.enableForceCloseConn();
	}

	public void disableForceCloseConn() {
		metaHandler.disableForceCloseConn();
	}
	
	public void enableSelfConnection() {
		this.isSelfConnEnabled = true;
	}
	
	public void disableSelfConnection() {
		this.isSelfConnEnabled = false;
	}

	public boolean isSelfConnEnabled() {
		return this.isSelfConnEnabled;
	}
	
	public void enableSSL() {
		this.isSSLBased = true;
	}
	
	public void disableSSL() {
		this.isSSLBased = false;
	}

	public boolean isSSLBased() {
		return this.isSSLBased;
	}
	
	/**
	 * Asks the provider for a token for this pool's identity; the explicit-values constructor
	 * leaves the default provider in place.
	 */
	public String getAccessToken() {
		return accessTokenProvider.getAccessToken(poolName, serverType, remoteServerType, DC.getCluster(), clusterName );
	}
	
	/**
	 * The LinkedHashMap keeps insertion order and "_order" lists the keys for display; it is added
	 * last, so it is not in its own list.
	 */
	public LinkedHashMap<String, Object> getStatus() {
		LinkedHashMap<String, Object> wcpStats = new LinkedHashMap<>();
		wcpStats.put("Pool Name", poolName);
		wcpStats.put("Server Type", serverType);
		wcpStats.put("Remote Server Type", remoteServerType);
		wcpStats.put("Clients Count", ipSidMap.size());
		wcpStats.put("SSL Based", isSSLBased());
		wcpStats.put("CallBackNotifier max Threads",callbackHandler.getMaxThreadsCount());
		wcpStats.put("CallBackNotifier Active Threads", callbackHandler.getActiveThreadsCount());
		wcpStats.put("ResponseNotifier max Threads", responseHandler.getMaxThreadsCount());
		wcpStats.put("ResponseNotifier Active Threads", responseHandler.getActiveThreadsCount());
		ArrayList<String> wcpStatsOrder = new ArrayList<>(wcpStats.keySet());
		wcpStats.put("_order", wcpStatsOrder);
		return wcpStats;
	}
	
	/**
	 * Calls getWCPQStats, so an ip without a queue is left out of the queue stats rather than
	 * failing the status.
	 */
	public LinkedHashMap<String, Object> getDetailedStatus() {
		LinkedHashMap<String, Object> wcpStats = new LinkedHashMap<>();
		wcpStats.put("Seeds Map", seedsMap);
		wcpStats.put("Servertype", serverType);
		wcpStats.put("Remote Servertype", remoteServerType);
		wcpStats.put("On Demand Status", onDemand);
		wcpStats.put("Context", context);
		wcpStats.put("Pool Name", poolName);
		wcpStats.put("Clients", ipSidMap.keySet());
		wcpStats.put("WCP Queue Stats", getWCPQStats());
		wcpStats.put("CallBackNotifier max Threads",callbackHandler.getMaxThreadsCount());
		wcpStats.put("CallBackNotifier Active Threads", callbackHandler.getActiveThreadsCount());
		wcpStats.put("ResponseNotifier max Threads", responseHandler.getMaxThreadsCount());
		wcpStats.put("ResponseNotifier Active Threads", responseHandler.getActiveThreadsCount());
		ArrayList<String> wcpStatsOrder = new ArrayList<>(wcpStats.keySet());
		wcpStats.put("_order", wcpStatsOrder);
		return wcpStats;
	}

	/**
	 * A limit of 0 drains each queue completely; this overload returns 0 in every case.
	 */
	public int clearBQData() {
		return clearBQData(0);
	}

	public int clearBQData(int drainLimit) {
		for(String position : positionQueueMap.keySet()) {
			clearBQData(positionQueueMap.get(position), drainLimit);
		}
		logger.log(Level.INFO,"BufferedQueue Drained SuccessFully. poolName={0} drainLimit={1}", new Object[]{poolName, drainLimit});
		return 0;
	}

	protected int clearBQData(String ip) {
		return clearBQData(ip, 0);
	}

	/**
	 * Returns 0 when drained, 2 when the ip's position has no queue, and 3 when the ip is not a
	 * seed.
	 */
	protected int clearBQData(String ip, int drainLimit) {
		String position = null;
		if(seedsMap.containsKey(ip)) {
			position = seedsMap.get(ip);
			if(positionQueueMap.containsKey(position)) {
				clearBQData(positionQueueMap.get(position), drainLimit);
			} else {
				logger.log(Level.INFO,"BufferedQueue Drain FAILED. BQ not found. ip={0} position={1} drainLimit={2}", new Object[]{ip, position, drainLimit});
				return 2;
			}
		} else {
			logger.log(Level.INFO,"BufferedQueue Drain FAILED. IP not found in seedsMap. ip={0} seedsMap={1} drainLimit={2}", new Object[]{ip, seedsMap, drainLimit});
			return 3;
		}
		return 0;
	}

	protected void clearBQData(BufferedQueue bq) {
		clearBQData(bq, 0);
	}

	/**
	 * Discards packets by reading them off the queue. Example with 50 queued: limit 0 drains 50,
	 * limit 20 drains 20, limit 80 is capped to 50.
	 */
	protected void clearBQData(BufferedQueue bq, int limit) {
		int drainLimit = limit > 0 ? limit : bq.size();
		drainLimit = drainLimit > bq.size() ? bq.size() : drainLimit;
		long time = System.currentTimeMillis();
		logger.log(Level.INFO,"BufferedQueue Drain Started. quque={0} limit={1}", new Object[]{bq.getFilePath(), drainLimit}); 
		for(int i=0;i<drainLimit;i++) {
			bq.get();
		}
		logger.log(Level.INFO,"BufferedQueue Drained SuccessFully. quque={0} limit={1} DrainTime={2}ms", new Object[]{bq.getFilePath(), drainLimit, (System.currentTimeMillis()-time)});
	}
	
}
