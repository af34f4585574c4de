/*
 * Holds the settings for one WCP server connection pool and hands itself to
 * WCPDispatcher.createWCPConnPool in create(). Most defaults are read from WCPConfManager when the
 * object is built. The connPool field doubles as a created flag. Once setConnPool stores a pool,
 * the structural setters throw WMSException. The handler pool size and SSL setters instead forward
 * the new value to the live pool and also record it here. The update* and count methods talk to
 * the pool directly and need it to exist, while getInfo and toString render the recorded values
 * for display.
 */
package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.servercommon.components.net.callback.WCPIDBCBListener;
import com.adventnet.wms.servercommon.components.net.security.ServerAccessTokenProviderImpl;
import com.adventnet.wms.servercommon.components.net.util.WCPConstants;
import com.adventnet.wms.servercommon.components.security.AccessTokenProvider;

import java.util.Hashtable;

public class WCPConnPoolConfig {
	private String poolName;
	private String serverType;
	private String remoteServerType;
	private String clusterName = null;
	/**
	 * Defaults such as uri, lb_tech, port and the queue and connection limits come from
	 * WCPConfManager in field initializers. Each new instance takes whatever that manager returns
	 * at construction time, before the constructor body runs.
	 */
	private String uri = WCPConfManager.getWCPURI();
	private String context = "default";
	private String lb_tech = WCPConfManager.getWCPLBTechnique();
	
	private boolean enableAR = false;
	private boolean isCVDependent = false;
	private boolean isSSLBased = false;
	private boolean handleAsBB = false;
	private boolean forceCreateMinConnections = false;
	private boolean isSelfConnEnabled = true;

	private int callBackHandlerCorePoolSize = WCPConfManager.getCallBackHandlerCorePoolSize();
	private int callBackHandlerMaxPoolSize = WCPConfManager.getCallBackHandlerMaxPoolSize();
	private int responseHandlerCorePoolSize = WCPConfManager.getResponseHandlerCorePoolSize();
	private int responseHandlerMaxPoolSize = WCPConfManager.getResponseHandlerMaxPoolSize();
	private int idbCallBackHandlerCorePoolSize = WCPConfManager.getIDBCallBackHandlerCorePoolSize();
	private int idbCallBackHandlerMaxPoolSize = WCPConfManager.getIDBCallBackHandlerMaxPoolSize();
	/**
	 * corePoolSize and maxPoolSize have no configured default and stay 0 unless their setters are
	 * called before creation. create() itself only pushes the three handler pool pairs to the
	 * pool.
	 */
	private int corePoolSize;
	private int maxPoolSize;
	private int port = WCPConfManager.getWCPPort();
	private int arOpCode = 1;
	private int ipQueueSize = WCPConfManager.getWCPIPQueueSize();
	private int ackQueueSize = WCPConfManager.getWCPAckQueueSize();
	private int minConnPerIp = WCPConfManager.getWCPMinConnPerIP();
	private int maxConnPerIp = WCPConfManager.getWCPMaxConnPerIP();
	private int maxDataPerConn = WCPConfManager.getWCPMaxDataPerConn();
	private int maxDataAddRetryCount = WCPConfManager.getWCPMaxDataAddRetryCount();
	/**
	 * Stays null unless setSeedsMap is called; getInfo renders it through String.valueOf, so a
	 * null map shows as "null".
	 */
	private Hashtable<String, String> seedsMap;

	private WCPIDBCBListener idbCBListener = null;
	/**
	 * Each instance gets its own ServerAccessTokenProviderImpl unless registerAccessTokenProvider
	 * replaces it, and that method has no created check.
	 */
	private AccessTokenProvider accessTokenProvider = new ServerAccessTokenProviderImpl();
	/**
	 * Null until setConnPool is called. Every "can't be set after creation" guard tests this
	 * field. The methods that dereference it without a check throw NullPointerException while it
	 * is null.
	 */
	private WCPServerConnPool connPool = null;

	@Deprecated
	public WCPConnPoolConfig(String poolName, String serverType, String remoteServerType) {
		// Passes a null destination cluster, which getInfo reports as "null".
		this(poolName, serverType, remoteServerType, null);
	}

	public WCPConnPoolConfig(String poolName, String serverType, String remoteServerType,String destinationCluster) {

		this.poolName = poolName;
		this.serverType = serverType;
		this.remoteServerType = remoteServerType;
		this.clusterName = destinationCluster;
	}

	/**
	 * Hands this config to WCPDispatcher. Only when the dispatcher returns 1 does it copy the
	 * callback, response and IDB callback handler core/max sizes recorded here onto connPool. For
	 * status 1, connPool must already be non-null by then, or these calls throw
	 * NullPointerException. Any other status is returned unchanged without touching the pool.
	 */
	public int create() throws Exception {
		int status = WCPDispatcher.createWCPConnPool(this);
		if (status == 1) {
			connPool.setCallBackHandlerPoolSize(this.callBackHandlerCorePoolSize, this.callBackHandlerMaxPoolSize);
			connPool.setResponseHandlerPoolSize(this.responseHandlerCorePoolSize, this.responseHandlerMaxPoolSize);
			connPool.setIDBCallBackHandlerPoolSize(this.idbCallBackHandlerCorePoolSize,
					this.idbCallBackHandlerMaxPoolSize);
		}

		return status;
	}

	@Deprecated
	public WCPConnPoolConfig setClusterName(String cluster) throws WMSException{
		this.clusterName = cluster;
		return this;
	}
	
	/**
	 * The setters from here through setIDBCBListener share one rule: they only work before the
	 * pool exists. Once setConnPool has run they throw WMSException and leave the field as it was.
	 * Each returns this, so calls can be chained before create().
	 */
	public WCPConnPoolConfig setContext(String context) throws WMSException {
		if (connPool != null) {
			throw new WMSException("Context can't be set after creation of connection pool.");
		}

		this.context = context;
		return this;
	}

	public WCPConnPoolConfig setLbTech(String lb_tech) throws WMSException {
		if (connPool != null) {
			throw new WMSException("lb_tech can't be set after creation of connection pool.");
		}

		this.lb_tech = lb_tech;
		return this;
	}

	public WCPConnPoolConfig setURI(String uri) throws WMSException {
		if (connPool != null) {
			throw new WMSException("uri can't be set after creation of connection pool.");
		}

		this.uri = uri;
		return this;
	}

	public WCPConnPoolConfig enableAR(boolean enableAR) throws WMSException {
		if (connPool != null) {
			throw new WMSException("ar can't be enabled after creation of connection pool.");
		}

		this.enableAR = enableAR;
		return this;
	}
	
	public WCPConnPoolConfig handleAsBB(boolean handleAsBB) throws WMSException {
		if (connPool != null) {
			throw new WMSException("handleAsBB can't be set after creation of connection pool.");
		}
		
		this.handleAsBB = handleAsBB;
		return this;
	}

	public WCPConnPoolConfig forceCreateMinConnections(boolean forceCreateMinConnections) throws WMSException {
		if (connPool != null) {
			throw new WMSException("forceCreateMinConnections can't be set after creation of connection pool.");
		}

		this.forceCreateMinConnections = forceCreateMinConnections;
		return this;
	}
	
	public WCPConnPoolConfig setArOpCode(int arOpCode) throws WMSException {
		if (connPool != null) {
			throw new WMSException("arOpCode can't be set after creation of connection pool.");
		}

		this.arOpCode = arOpCode;
		return this;
	}

	public WCPConnPoolConfig setCorePoolSize(int corePoolSize) throws WMSException {
		if (connPool != null) {
			throw new WMSException("corePoolSize can't be set after creation of connection pool.");
		}

		this.corePoolSize = corePoolSize;
		return this;
	}

	public WCPConnPoolConfig setMaxPoolSize(int maxPoolSize) throws WMSException {
		if (connPool != null) {
			throw new WMSException("maxPoolSize can't be set after creation of connection pool.");
		}

		this.maxPoolSize = maxPoolSize;
		return this;
	}

	public WCPConnPoolConfig setPort(int port) throws WMSException {
		if (connPool != null) {
			throw new WMSException("port can't be set after creation of connection pool.");
		}

		this.port = port;
		return this;
	}

	public WCPConnPoolConfig setIpQueueSize(int ipQueueSize) throws WMSException {
		if (connPool != null) {
			throw new WMSException("ipQueueSize can't be set after creation of connection pool.");
		}

		this.ipQueueSize = ipQueueSize;
		return this;
	}

	public WCPConnPoolConfig setAckQueueSize(int ackQueueSize) throws WMSException {
		if (connPool != null) {
			throw new WMSException("ackQueueSize can't be set after creation of connection pool.");
		}

		this.ackQueueSize = ackQueueSize;
		return this;
	}

	public WCPConnPoolConfig setMinConnPerIp(int minConnPerIp) throws WMSException {
		if (connPool != null) {
			throw new WMSException("minConnPerIp can't be set after creation of connection pool.");
		}

		this.minConnPerIp = minConnPerIp;
		return this;
	}

	public WCPConnPoolConfig setMaxConnPerIp(int maxConnPerIp) throws WMSException {
		if (connPool != null) {
			throw new WMSException("maxConnPerIp can't be set after creation of connection pool.");
		}

		this.maxConnPerIp = maxConnPerIp;
		return this;
	}
	
	public WCPConnPoolConfig setMaxDataPerConn(int maxDataPerConn) throws WMSException {
		if (connPool != null) {
			throw new WMSException("maxDataPerConn can't be set after creation of connection pool.");
		}

		this.maxDataPerConn = maxDataPerConn;
		return this;
	}
	
	public WCPConnPoolConfig setMaxDataAddRetryCount(int maxDataAddRetryCount) throws WMSException {
		if (connPool != null) {
			throw new WMSException("maxDataAddRetryCount can't be set after creation of connection pool.");
		}

		this.maxDataAddRetryCount = maxDataAddRetryCount;
		return this;
	}

	public WCPConnPoolConfig setSeedsMap(Hashtable<String, String> seedsMap) throws WMSException {
		if (connPool != null) {
			throw new WMSException("seedsMap can't be set after creation of connection pool.");
		}

		this.seedsMap = seedsMap;
		return this;
	}
	
	public WCPConnPoolConfig setCVDependent(boolean isCVDependent) throws WMSException {
		if (connPool != null) {
			throw new WMSException("isCVDependent can't be set after creation of connection pool.");
		}

		this.isCVDependent = isCVDependent;
		return this;
	}

	public WCPConnPoolConfig setIDBCBListener(WCPIDBCBListener idbCBListener) throws WMSException {
		if (connPool != null) {
			throw new WMSException("lb_tech can't be set after creation of connection pool.");
		}

		this.idbCBListener = idbCBListener;
		return this;
	}

	/**
	 * Package-private link back from the created pool. After this call the pre-creation setters
	 * start rejecting changes, and the forwarding setters begin reaching the live pool.
	 */
	WCPConnPoolConfig setConnPool(WCPServerConnPool connPool) {
		this.connPool = connPool;
		return this;
	}
	
	/**
	 * Runtime-tunable: if the pool exists, the new core/max pair is applied to it first, then
	 * stored here so getInfo, toString and a later create() see the same values. Before creation
	 * only the stored values change. For example, calling it with 4 and 16 before create() makes
	 * create() pass 4 and 16 on to the pool.
	 */
	public WCPConnPoolConfig setCallBackHandlerPoolSize(int corePoolSize, int maximumPoolSize) {
		if (connPool != null) {
			connPool.setCallBackHandlerPoolSize(corePoolSize, maximumPoolSize);
		}

		this.callBackHandlerCorePoolSize = corePoolSize;
		this.callBackHandlerMaxPoolSize = maximumPoolSize;
		return this;
	}

	/**
	 * Changes only the core size and leaves the stored max as it is. The single-value response and
	 * IDB callback setters below follow the same forward-then-store order.
	 */
	public WCPConnPoolConfig setCallBackHandlerCorePoolSize(int corePoolSize) {
		if (connPool != null) {
			connPool.setCallBackHandlerCorePoolSize(corePoolSize);
		}

		this.callBackHandlerCorePoolSize = corePoolSize;
		return this;
	}

	public WCPConnPoolConfig setCallBackHandlerMaxPoolSize(int maximumPoolSize) {
		if (connPool != null) {
			connPool.setCallBackHandlerMaxPoolSize(maximumPoolSize);
		}

		this.callBackHandlerMaxPoolSize = maximumPoolSize;
		return this;
	}

	public WCPConnPoolConfig setResponseHandlerPoolSize(int corePoolSize, int maximumPoolSize) {
		if (connPool != null) {
			connPool.setResponseHandlerPoolSize(corePoolSize, maximumPoolSize);
		}

		this.responseHandlerCorePoolSize = corePoolSize;
		this.responseHandlerMaxPoolSize = maximumPoolSize;
		return this;
	}
	
	public WCPConnPoolConfig setResponseHandlerCorePoolSize(int corePoolSize) {
		if (connPool != null) {
			connPool.setResponseHandlerCorePoolSize(corePoolSize);
		}

		this.responseHandlerCorePoolSize = corePoolSize;
		return this;
	}
	
	public WCPConnPoolConfig setResponseHandlerMaxPoolSize(int maximumPoolSize) {
		if (connPool != null) {
			connPool.setResponseHandlerMaxPoolSize(maximumPoolSize);
		}

		this.responseHandlerMaxPoolSize = maximumPoolSize;
		return this;
	}

	public WCPConnPoolConfig setIDBCallBackHandlerPoolSize(int corePoolSize, int maximumPoolSize) {
		if (connPool != null) {
			connPool.setIDBCallBackHandlerPoolSize(corePoolSize, maximumPoolSize);
		}

		this.idbCallBackHandlerCorePoolSize = corePoolSize;
		this.idbCallBackHandlerMaxPoolSize = maximumPoolSize;
		return this;
	}

	public WCPConnPoolConfig setIDBCallBackHandlerCorePoolSize(int corePoolSize) {
		if (connPool != null) {
			connPool.setIDBCallBackHandlerCorePoolSize(corePoolSize);
		}

		this.idbCallBackHandlerCorePoolSize = corePoolSize;
		return this;
	}

	public WCPConnPoolConfig setIDBCallBackHandlerMaxPoolSize(int maximumPoolSize) {
		if (connPool != null) {
			connPool.setIDBCallBackHandlerMaxPoolSize(maximumPoolSize);
		}

		this.idbCallBackHandlerMaxPoolSize = maximumPoolSize;
		return this;
	}

	/**
	 * Requires a created pool. Only the pool is changed: ipQueueSize here keeps its earlier value,
	 * so getIpQueueSize and getInfo still report that value. Always returns true.
	 */
	public boolean updateIpQueueSize(int queueSize) {
		connPool.setIpQueueSize(queueSize);
		return true;
	}

	/**
	 * Updates both the pool and the local field, so getInfo reflects the new limit.
	 */
	public boolean updateMaxConnPerIp(int maxConnPerIp) {
		connPool.setMaxConnPerIp(maxConnPerIp);
		this.maxConnPerIp = maxConnPerIp;
		return true;
	}

	/**
	 * Same as the two-argument form with forceCreateMinConnections false. The force flag is passed
	 * per call, and the forceCreateMinConnections field here is left alone.
	 */
	public boolean updateMinConnPerIp(int minConnPerIp) {
		return updateMinConnPerIp(minConnPerIp, false);
	}

	public boolean updateMinConnPerIp(int minConnPerIp,boolean forceCreateMinConnections) {
		connPool.setMinConnPerIp(minConnPerIp, forceCreateMinConnections);
		this.minConnPerIp = minConnPerIp;
		return true;
	}
	
	/**
	 * Like updateIpQueueSize, this changes only the pool and leaves maxDataPerConn here as it was.
	 * The same holds for updateLBTechnique and updateMaxDataAddRetryCount below.
	 */
	public boolean updateMaxDataPerConn(int maxDataPerConn) {
		connPool.setMaxDataPerConn(maxDataPerConn);
		return true;
	}
	
	public boolean updateLBTechnique(String lb_tech) {
		connPool.setLBTechnique(lb_tech);
		return true;
	}

	public boolean updateMaxDataAddRetryCount(int maxDataAddRetryCount) {
		connPool.setMaxDataAddRetryCount(maxDataAddRetryCount);
		return true;
	}

	/**
	 * Both force-close toggles act only on the pool and keep no state here, so getInfo cannot show
	 * them.
	 */
	public boolean enableForceCloseConn() {
		connPool.enableForceCloseConn();
		return true;
	}

	public boolean disableForceCloseConn() {
		connPool.disableForceCloseConn();
		return true;
	}

	/**
	 * Self-connection flags are only recorded here, with no created check and no forwarding. This
	 * class does not push a change made after creation to the pool.
	 */
	public WCPConnPoolConfig enableSelfConnection() {
		this.isSelfConnEnabled = true;
		return this;
	}

	public WCPConnPoolConfig disableSelfConnection() {
		this.isSelfConnEnabled = false;
		return this;
	}
	
	/**
	 * SSL toggles follow the forwarding pattern: the change is applied to the live pool when there
	 * is one and is always recorded in isSSLBased.
	 */
	public WCPConnPoolConfig disableSSL() {
		if (connPool != null) {
			connPool.disableSSL();
		}

		this.isSSLBased = false;
		return this;
	}

	public WCPConnPoolConfig enableSSL() {
		if (connPool != null) {
			connPool.enableSSL();
		}

		this.isSSLBased = true;
		return this;
	}

	public WCPConnPoolConfig registerAccessTokenProvider(AccessTokenProvider accessTokenProvider) {
		this.accessTokenProvider = accessTokenProvider;
		return this;
	}

	public String getPoolName() {
		return this.poolName;
	}

	public AccessTokenProvider getAccessTokenProvider() {
		return this.accessTokenProvider;
	}

	public boolean isSelfConnEnabled() {
		return this.isSelfConnEnabled;
	}
	
	public boolean isSSLBased() {
		return this.isSSLBased;
	}

	public String getServerType() {
		return this.serverType;
	}

	public String getRemoteServerType() {
		return this.remoteServerType;
	}

	public String getClusterName(){
		return this.clusterName;
	}

	public String getContext() {
		return this.context;
	}

	public String getLbTech() {
		return this.lb_tech;
	}

	public String getURI() {
		return this.uri;
	}

	public boolean getEnableAR() {
		return this.enableAR;
	}

	public boolean getCVDependent() {
		return this.isCVDependent;
	}

	public boolean getHandleAsBB() {
		return this.handleAsBB;
	}

	public boolean getForceCreateMinConnections() {
		return this.forceCreateMinConnections;
	}
	
	public int getArOpCode() {
		return this.arOpCode;
	}
	
	public int getPort() {
		return this.port;
	}

	public int getCorePoolSize() {
		return this.corePoolSize;
	}

	public int getMaxPoolSize() {
		return this.maxPoolSize;
	}

	public int getIpQueueSize() {
		return this.ipQueueSize;
	}

	public int getAckQueueSize() {
		return this.ackQueueSize;
	}

	public int getMinConnPerIp() {
		return this.minConnPerIp;
	}

	public int getMaxConnPerIp() {
		return this.maxConnPerIp;
	}

	public int getMaxDataPerConn() {
		return this.maxDataPerConn;
	}

	public int getMaxDataAddRetryCount() {
		return this.maxDataAddRetryCount;
	}

	public WCPIDBCBListener getIDBCBListener() {
		return this.idbCBListener;
	}

	public Hashtable <String, String> getSeedsMap() {
		return this.seedsMap;
	}

	/**
	 * These four methods read from the live pool and throw NullPointerException before creation.
	 */
	public int getConnectionCount(String ip) {
		return connPool.getConnectionCount(ip);
	}

	public long getNotifyHandlerActiveThreadsCount() {
		return connPool.getNotifyHandlerActiveThreadsCount();
	}

	public long getResponseHandlerActiveThreadsCount() {
		return connPool.getResponseHandlerActiveThreadsCount();
	}

	public long getIDBNotifyHandlerActiveThreadsCount() {
		return connPool.getIDBNotifyHandlerActiveThreadsCount();
	}

	/**
	 * Builds a display table of the recorded settings. Hashtable rejects null values, so fields
	 * that may be null go through String.valueOf. poolName, serverType, remoteServerType, context
	 * and lb_tech are put directly and must be non-null here. Handler sizes are joined as
	 * core-max; for example, core 4 and max 16 gives "4-16". Values changed only on the pool by
	 * the update methods are not reflected.
	 */
	public Hashtable<String, String> getInfo() {
		Hashtable<String, String> info = new Hashtable<String, String>();

		info.put("_order", HttpDataWraper.getString(WCPConstants.INFO.WCPINFO_ORDER));
		info.put("PoolName", this.poolName);
		info.put("ServerType", this.serverType);
		info.put("RemoteServerType", this.remoteServerType);
		info.put("RemoteCluster",String.valueOf(this.clusterName));
		info.put("Context", this.context);
		info.put("SeedsMap", String.valueOf(this.seedsMap));
		info.put("Port", String.valueOf(this.port));
		info.put("LB_Tech", this.lb_tech);
		info.put("isAREnabled", String.valueOf(this.enableAR));
		info.put("isCVDependent", String.valueOf(this.isCVDependent));
		info.put("isSSLBased", String.valueOf(this.isSSLBased));
		info.put("isSelfConnEnabled", String.valueOf(this.isSelfConnEnabled));
		info.put("CallBackHandler Core-Max PoolSize", (this.callBackHandlerCorePoolSize + "-" + this.callBackHandlerMaxPoolSize));
		info.put("ResponseHandler Core-Max PoolSize", (this.responseHandlerCorePoolSize + "-" + this.responseHandlerMaxPoolSize));
		info.put("IDBCallBackHandler Core-Max PoolSize", (this.idbCallBackHandlerCorePoolSize + "-" + this.idbCallBackHandlerMaxPoolSize));
		info.put("BufferedQueue Size", String.valueOf(this.ipQueueSize));
		info.put("Min ConnectionPerIp", String.valueOf(this.minConnPerIp));
		info.put("Max ConnectionPerIp", String.valueOf(this.maxConnPerIp));
		info.put("Max DataPerConnection", String.valueOf(this.maxDataPerConn));
		
		return info;
	}

	/**
	 * Builds a space-separated key=value line of the same fields as getInfo, without isSSLBased
	 * and the _order entry. StringBuilder prints null fields as "null", so unlike getInfo it
	 * cannot fail on them. The result ends with a trailing space.
	 */
	public String toString() {
		StringBuilder info = new StringBuilder();

		info.append("PoolName");
		info.append("=");
		info.append(this.poolName);
		info.append(" ");
		info.append("ServerType");
		info.append("=");
		info.append(this.serverType);
		info.append(" ");
		info.append("RemoteServerType");
		info.append("=");
		info.append(this.remoteServerType);
		info.append(" ");
		info.append("RemoteCluster");
		info.append("=");
		info.append(this.clusterName);
		info.append(" ");
		info.append("Context");
		info.append("=");
		info.append(this.context);
		info.append(" ");
		info.append("SeedsMap");
		info.append("=");
		info.append(this.seedsMap);
		info.append(" ");
		info.append("Port");
		info.append("=");
		info.append(this.port);
		info.append(" ");
		info.append("LB_Tech");
		info.append("=");
		info.append(this.lb_tech);
		info.append(" ");
		info.append("isAREnabled");
		info.append("=");
		info.append(this.enableAR);
		info.append(" ");
		info.append("isCVDependent");
		info.append("=");
		info.append(this.isCVDependent);
		info.append(" ");
		info.append("isSelfConnEnabled");
		info.append("=");
		info.append(this.isSelfConnEnabled);
		info.append(" ");
		info.append("CallBackHandler Core-Max PoolSize");
		info.append("=");
		info.append(this.callBackHandlerCorePoolSize);
		info.append("-");
		info.append(this.callBackHandlerMaxPoolSize);
		info.append(" ");
		info.append("ResponseHandler Core-Max PoolSize");
		info.append("=");
		info.append(this.responseHandlerCorePoolSize);
		info.append("-");
		info.append(this.responseHandlerMaxPoolSize);
		info.append(" ");
		info.append("IDBCallBackHandler Core-Max PoolSize");
		info.append("=");
		info.append(this.idbCallBackHandlerCorePoolSize);
		info.append("-");
		info.append(this.idbCallBackHandlerMaxPoolSize);
		info.append(" ");
		info.append("BufferedQueue Size");
		info.append("=");
		info.append(this.ipQueueSize);
		info.append(" ");
		info.append("Min ConnectionPerIp");
		info.append("=");
		info.append(this.minConnPerIp);
		info.append(" ");
		info.append("Max ConnectionPerIp");
		info.append("=");
		info.append(this.maxConnPerIp);
		info.append(" ");
		info.append("Max DataPerConnection");
		info.append("=");
		info.append(this.maxDataPerConn);
		info.append(" ");
		
		return info.toString();
	}
}
