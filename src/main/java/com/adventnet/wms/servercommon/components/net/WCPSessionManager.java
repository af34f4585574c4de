/*
 * Keeps a process-wide registry of server sessions, grouped by uri, and routes traffic in and out
 * through them. registerStream and unRegisterStream maintain, per uri, a nested index of source →
 * ip → poolName → sid → registration time plus a per-reqSource TreeMap of sids, while sidConnMap
 * maps each sid to its live WCPConnection. Sessions on the "api" uri also feed prdRemoteipMap,
 * remoteIPSessions and prdReqSourceMap, which the rebalancer lookups and the callback senders
 * read. Incoming data, notify, meta and request packets go to registered listeners or servlets
 * after an optional WCPFilter may drop or redirect them. Outgoing control, meta, response, notify
 * and callback packets are written to a sid picked from the index, and callback requests wait in
 * wcpCBRequestMap until answered or timed out. initialize must run first; many entry points check
 * the initialized flag and either record an error and return, or throw.
 */
package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.net.callback.WCPCBListener;
import com.adventnet.wms.servercommon.components.net.callback.WCPCBResponseHandler;
import com.adventnet.wms.servercommon.components.net.callback.WCPListener;
import com.adventnet.wms.servercommon.components.net.callback.WCPMetaListener;
import com.adventnet.wms.servercommon.components.net.callback.WCPResponseCBListener;
import com.adventnet.wms.servercommon.components.net.connection.WCPConnection;
import com.adventnet.wms.servercommon.components.net.servlet.WCPFuture;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServlet;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServletMapper;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;
import com.adventnet.wms.servercommon.components.net.timeoutlistener.WCPCBReqTimeOutListener;
import com.adventnet.wms.servercommon.components.net.util.WCPAccessLogger;
import com.adventnet.wms.servercommon.components.net.util.WCPConstants;
import com.adventnet.wms.servercommon.components.net.util.WCPPacket;
import com.adventnet.wms.servercommon.components.net.util.WCPPacketTypes;
import com.adventnet.wms.servercommon.components.net.util.WCPPacketizer;
import com.adventnet.wms.servercommon.components.net.util.WCPUtil;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.grid.AbsAutoReBalancer;
import com.adventnet.wms.servercommon.util.WMSUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.map.ListOrderedMap;

public class WCPSessionManager {

  private static Logger logger = Logger.getLogger(WCPSessionManager.class.getName());
  /**
   * Set to true only at the end of a successful initialize and never cleared here; most send and
   * receive paths test it before touching the maps that initialize creates.
   */
  private static boolean initialized = false;
  /**
   * Null until initialize; maps each uri to its session index, whose overAllMap nests source → ip
   * → poolName → sid → registration time and whose reqSourceMap holds the sids of each reqSource.
   */
  private static Hashtable<String, NewWCPServerSessionMap> newUriMap = null;
  /**
   * An entry lives from registerStream until unRegisterStream; the send paths check for the sid
   * here before writing, and this map is what decides whether a sid found in the index can still
   * be written to.
   */
  private static Hashtable<String, WCPConnection> sidConnMap = null;
  /**
   * Keyed by context; processDataPackets drops data for an unknown context, while returnErrorMsg
   * and handleForward fall back to the "default" context instead.
   */
  private static Hashtable<String, WCPListener> listenerMap = new Hashtable<>();
  /**
   * Looked up by processNotifyPackets only; an unknown or null context drops the notification with
   * a recorded error, with no default fallback.
   */
  private static Hashtable<String, WCPCBListener> cbListenerMap = new Hashtable<>();
  /**
   * Filled by handleWCPRequest with reqid → response id before the servlet runs;
   * sendResponsePacket removes the entry when the reply goes out.
   */
  private static Hashtable<String, String> requestIdMap = null;
  /**
   * Client session id → server session id; only read and written through getServerSessionId and
   * setServerSessionId.
   */
  private static Hashtable<String, String> serverSidMap = new Hashtable<>();
  /**
   * A uri with no entry counts as not paused; pause and resume store true or false rather than
   * removing the key.
   */
  private static Hashtable<String, Boolean> uriPauseStatus = new Hashtable<>();
  /**
   * processMetaPackets hands meta notifications to this listener and returns without doing
   * anything while it is null.
   */
  private static WCPMetaListener metaListener = null;
  /**
   * Per-thread flag; getCVMismatch only tests for presence, so any set value reads as true until
   * clearCVMismatch removes it.
   */
  private static ThreadLocal<Boolean> cvMismatchStatus = new ThreadLocal<>();
  /**
   * prd → remote IPs with at least one api session; each list is used as its own lock by
   * addAPIRemoteIPInfo and removeAPIRemoteIpInfo, and getRemoteIp returns its first entry.
   */
  private static ConcurrentHashMap<String, List<String>> prdRemoteipMap = null;
  /**
   * One entry per remote ip carrying that ip's prd, pool, api name and session count; the key
   * order is insertion order, which getRemoteip(int) uses to pick an ip by position.
   */
  private static ListOrderedMap<String, APIRemoteIPSessionInfo> remoteIPSessions = null; 
  /**
   * Optional; when null every filter step in the data and request paths is skipped and packets go
   * straight to listeners and servlets.
   */
  private static WCPFilter wcpFilter = null;
  /**
   * Source of callback request ids; getAndIncrement hands out 0, 1, 2, … so ids do not repeat
   * within one process run.
   */
  private static AtomicLong wcpCBRequestId = new AtomicLong(0);
  /**
   * Pending callback requests by reqid; sendCBRequest adds an entry before writing, a failed write
   * or a timeout removes it, and receiveCBResponse only queues responses whose reqid is still
   * present.
   */
  private static Hashtable<String, WCPFuture> wcpCBRequestMap;
  /**
   * Lower-cased source → reqSource list with one element added per api registration, so a
   * reqSource shared by two sessions appears twice and unRegisterStream removes one occurrence per
   * session.
   */
  private static Hashtable<String, ArrayList<String>> prdReqSourceMap;
  /**
   * Built at class load, so its pool size can be set before initialize; initialize starts it and
   * receiveCBResponse queues callback responses on it keyed by reqSource.
   */
  private static WCPCBResponseHandler cbResponseHandler = new WCPCBResponseHandler(WCPConfManager.getWCPHome()+"cbresponse"+File.separator, "cbresponse", 1000);
  /**
   * Holds at most one listener; registerSessionListener refuses to replace it once set.
   */
  private static WCPSessionListener sessionListener; 
  /**
   * Shared generator that getRandomReqSource draws indexes from.
   */
  public static SecureRandom random = new SecureRandom();

  /**
   * Delegates with no filter and no servlet XML files.
   */
  public static boolean initialize() throws Exception {
    return initialize((WCPFilter)null);
  }

  /**
   * Delegates with no filter; xmlFiles is handed to WCPServletMapper.initialize unchanged.
   */
  public static boolean initialize(String xmlFiles) throws Exception {
    return initialize((WCPFilter)null, xmlFiles);
  }

  /**
   * Delegates with the given filter and a null xmlFiles value.
   */
  public static boolean initialize(WCPFilter filter) throws Exception {
    return initialize(filter, null);
  }

  /**
   * Returns false and changes nothing when already initialized. The session maps are rebuilt
   * before the servlet mapper and rebalancer are set up, and the flag is set only after the
   * callback response handler starts, so if any step throws the flag stays false and a later call
   * runs the whole setup again.
   */
  public static boolean initialize(WCPFilter filter, String xmlFiles) throws Exception {
    if (initialized) {
      logger.info("HB--> WCPSessionManager already Initialized.");
      return false;
    }
    newUriMap = new Hashtable<String, NewWCPServerSessionMap>();
    sidConnMap = new Hashtable<String, WCPConnection>();
    requestIdMap = new Hashtable<String, String>();
    prdRemoteipMap = new ConcurrentHashMap<String, List<String>>();
    // The outer ListOrderedMap records key insertion order on top of a synchronized map, which is
    // what lets getRemoteip(int) return the ip at a given position.
    remoteIPSessions =
        (ListOrderedMap<String, APIRemoteIPSessionInfo>) ListOrderedMap
            .<String, APIRemoteIPSessionInfo>listOrderedMap(Collections
                .synchronizedMap(new ListOrderedMap<String, APIRemoteIPSessionInfo>()));
    // Prepares the servlet mapper that handleWCPRequest later asks for a servlet by request URI
    // and for module names.
    WCPServletMapper.initialize(xmlFiles);
    // Registers under "wcpapi", the same key that addAPIRemoteIPInfo, removeAPIRemoteIpInfo and
    // the api-hit counters use, so all of them reach this rebalancer.
    AbsAutoReBalancer.register("wcpapi", new WCPApiHitsReBalancer());
    wcpFilter = filter;
    wcpCBRequestMap = new Hashtable<String, WCPFuture>();
    prdReqSourceMap = new Hashtable<String, ArrayList<String>>();
    cbResponseHandler.start();
    initialized = true;
    logger.info("[WCPSessionManager - Initilized!!]");
    return true;
  }

  /**
   * Passes the sizes straight to the handler; usable before initialize because the handler exists
   * from class load.
   */
  public static void setCBResponseHandlerPoolSize(int corePoolSize, int maximumPoolSize){
    cbResponseHandler.setPoolSize(corePoolSize, maximumPoolSize);
  }

  /**
   * Returns the stored flag for the uri, or false for a uri that was never paused or resumed.
   */
  public static boolean isPaused(String uri) {
    if (uriPauseStatus.containsKey(uri)) {
      logger.info("HB--> uriPauseStatus, uri=" + uri + " uriPausedStatusMap=" + uriPauseStatus);
      logger.log(Level.INFO, "HB--> uriPauseStatus, uri={0} uriPausedStatusMap={1}", new Object[]{uri, uriPauseStatus});
      return uriPauseStatus.get(uri);
    }
    return false;
  }

  /**
   * Records the pause before sending, then for any uri but "api" sends control type 1 to every
   * connected session of that uri and returns how many were sent; for "api" only the flag changes
   * and 0 is returned. Before initialize it returns -1 yet the flag is already stored.
   */
  public static int pauseDataStream(String uri) throws Exception {
    uriPauseStatus.put(uri, true);
    logger.info("HB--> pauseDataStream " + uri + " = " + uriPauseStatus.get(uri));
    if ("api".equals(uri)) {
      return 0;
    }
    return sendControlPacketToAll(1, uri, null);
  }

  /**
   * Mirrors pauseDataStream with control type 2; "api" again only gets the flag and returns 0.
   */
  public static int resumeDataStream(String uri) throws Exception {
    uriPauseStatus.put(uri, false);
    logger.info("HB--> resumeDataStream " + uri + " = " + uriPauseStatus.get(uri));
    if ("api".equals(uri)) {
      return 0;
    }
    return sendControlPacketToAll(2, uri, null);
  }

  /**
   * The first non-null listener wins; null is rejected and later registrations return false
   * without replacing it.
   */
  public static boolean registerSessionListener(WCPSessionListener sessionlistener){
    if(sessionlistener == null) {
      logger.info("WCPERR--> sessionlistener is null");
      return false;
    }
    if(sessionListener == null){
      sessionListener = sessionlistener;
      logger.info("HB--> sessionListener registered successfully");
      return true;
    }else{
      logger.info("WCPERR--> registering sessionlistener failed, Already Registered.");
      return false;
    }
  }
  
  /**
   * A later listener for the same context replaces the earlier one; null listener or null context
   * returns false.
   */
  public static boolean registerListener(String context, WCPListener listener) throws Exception {
    if (listener != null) {
      if (context != null) {
        listenerMap.put(context, listener);
        logger.info("[WCPSessionManager][NewListener Registered][" + context + "]");
        return true;
      } else {
        logger.info("WCPERR--> registerListener failed. context is null.");
      }
    }

    logger.info("WCPERR--> registerListener failed. listener is null.");
    return false;
  }

  /**
   * Same rules as registerListener but for the callback listener map read by processNotifyPackets.
   */
  public static boolean registerCBListener(String context, WCPCBListener cbListener) throws Exception {
    if (cbListener != null) {
      if (context != null) {
        cbListenerMap.put(context, cbListener);
        logger.info("[WCPSessionManager][New CBListener Registered][" + context + "]");
        return true;
      } else {
        logger.info("WCPERR--> registerCBListener failed. context is null.");
      }
    }

    logger.info("WCPERR--> registerCBListener failed. cbListener is null.");
    return false;
  }

  /**
   * Synchronized on the class, so registrations and unregistrations run one at a time, while
   * senders that walk the index do not take this lock. Throws when not initialized or when the sid
   * already maps to a connection that is still alive; a sid whose old connection is dead may
   * register again and replaces it in sidConnMap.
   */
  public static synchronized boolean registerStream(String reqSource, String uri, String source, String ip, String poolName,
      String context, String sid, WCPConnection conn) throws Exception {

    if (!initialized) {
      com.adventnet.wms.servercommon.stats.influx.StatsDB.recordError(
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.getModuleCode(),
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.SESSION_MANAGER_NOT_INITIALIZED
              .getErrorCode(),
          1);
      throw new Exception("WCPSessionManager Not Initialized." + " uri=" + uri + " source=" + source + " ip=" + ip
          + " poolName=" + poolName + " context=" + context + " sid=" + sid);
    }
    // isAlive is what allows a reconnect to reuse a sid; a live duplicate is refused before
    // anything is written to the index.
    if (sidConnMap.get(sid) != null && sidConnMap.get(sid).isAlive()) {
      throw new Exception("ServerSessionId has been already registered. uri=" + uri + " source=" + source + " ip=" + ip
          + " poolName=" + poolName + " context=" + context + " sid=" + sid);
    }

    // This time is stored as the sid's value; unRegisterStream reads it back for the logged
    // lifetime, and the stats call below measures registration cost from it.
    long sidInTime = System.currentTimeMillis();
    // putIfAbsent creates each missing level the first time a uri, source or ip is seen and leaves
    // existing levels and their sessions untouched.
    newUriMap.putIfAbsent(uri, new NewWCPServerSessionMap());
    NewWCPServerSessionMap serverSessionMap = newUriMap.get(uri);
    serverSessionMap.overAllMap.putIfAbsent(source, new ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, Long>>>());
    serverSessionMap.overAllMap.get(source).putIfAbsent(ip, new ConcurrentHashMap<String, ConcurrentHashMap<String, Long>>());

    try {
      // The per-ip lock from WCPUtil must always be paired with releaseObjForRegister, which the
      // finally block below does even when a step throws.
      synchronized (WCPUtil.getObjLockForRegister(ip)) {
        serverSessionMap.overAllMap.get(source).get(ip).putIfAbsent(poolName, new ConcurrentHashMap<String, Long>());
        serverSessionMap.overAllMap.get(source).get(ip).get(poolName).put(sid, sidInTime);
        sidConnMap.put(sid, conn);

        // Each reqSource keeps its sids in a TreeMap sorted by string order; writePacket and
        // sendIDBCBPacket send through its firstKey, so the same session is used for a reqSource
        // until it unregisters.
        serverSessionMap.reqSourceMap.putIfAbsent(reqSource, new TreeMap<String, Long>(Collections.synchronizedMap(new TreeMap<String, Long>())));
        serverSessionMap.reqSourceMap.get(reqSource).put(sid, sidInTime);


        // The "api" uri gets extra bookkeeping: remote ip tracking keyed by the connection's
        // remote server type, the source → reqSource list used for random selection, and the
        // session listener's onConnect.
        if ("api".equals(uri)) {

          addAPIRemoteIPInfo(uri, source, conn.getRemoteServerType(), ip, poolName, sid);

          // Keys are lower-cased here and in unRegisterStream and getRandomReqSource, so callers
          // may use any case for the source.
          prdReqSourceMap.putIfAbsent(source.toLowerCase(), new ArrayList<String>());
          prdReqSourceMap.get(source.toLowerCase()).add(reqSource);
          
          if (sessionListener != null) {
            try {
              // Listener failures are logged and swallowed so the stream stays registered even if
              // onConnect throws.
              sessionListener.onConnect(source, ip, poolName, context);
            } catch (Exception e) {
              logger.log(Level.SEVERE, "Exception in sessionListener onConnect", e);
            }
          }
        }

        logger.info("[WCPSessionManager][NewRegisterStream] uri=" + uri + " source=" + source + " ip=" + ip + " poolName=" + poolName
            + " context=" + context + " sid=" + sid + " reqSource=" + reqSource);
      }
    } finally {
      WCPUtil.releaseObjForRegister(ip);
    }
    // The reported duration covers the whole registration, including waiting for the per-ip lock
    // and running the listener.
    WCPStats.addServerSessionStats("register", reqSource, uri, source, ip, poolName, context, sid,
        (System.currentTimeMillis() - sidInTime));
    return true;
  }

  public static synchronized boolean unRegisterStream(String reqSource, String uri, String source, String ip, String poolName, String context,
      String sid) throws Exception {

    if (!initialized) {
      com.adventnet.wms.servercommon.stats.influx.StatsDB.recordError(
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.getModuleCode(),
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.SESSION_MANAGER_NOT_INITIALIZED
              .getErrorCode(),
          1);
      throw new Exception(
          "WCPSessionManager Not Initialized" + " uri=" + uri + " source=" + source + " ip=" + ip + " poolName=" + poolName + " context="
              + context + " sid=" + sid);
    }
    if (newUriMap.get(uri) == null) {
      throw new Exception(
          "URI is not registered." + " uri=" + uri + " source=" + source + " ip=" + ip + " poolName=" + poolName + " context=" + context
              + " sid=" + sid);
    }
    if (sidConnMap.get(sid) == null) {
      throw new Exception(
          "ServerSessionId is not registered." + " uri=" + uri + " source=" + source + " ip=" + ip + " poolName=" + poolName + " context="
              + context + " sid=" + sid);
    }

    NewWCPServerSessionMap serverSessionMap = newUriMap.get(uri);
    boolean status = false;
    long sidInTime = 0;

    // Used for the duration passed to WCPStats; the registration time read below is only used for
    // the logged lifetime.
    long listenerStartTime = System.currentTimeMillis();
    if (serverSessionMap.overAllMap.containsKey(source)) {
      try {
        synchronized (WCPUtil.getObjLockForRegister(ip)) {
          if (serverSessionMap.overAllMap.get(source).containsKey(ip)) {
            if (serverSessionMap.overAllMap.get(source).get(ip).containsKey(poolName)) {
              if (serverSessionMap.overAllMap.get(source).get(ip).get(poolName).containsKey(sid)) {
                // remove returns the registration time stored by registerStream, which gives the
                // lifetime logged at the end.
                sidInTime = serverSessionMap.overAllMap.get(source).get(ip).get(poolName).remove(sid);
                if (serverSessionMap.overAllMap.get(source).get(ip).get(poolName).isEmpty()) {
                  serverSessionMap.overAllMap.get(source).get(ip).remove(poolName);
                }
                // The sid is dropped from its reqSource TreeMap, but an emptied TreeMap stays in
                // reqSourceMap; writePacket treats an empty map like a missing one.
                if(serverSessionMap.reqSourceMap.containsKey(reqSource)){
                  serverSessionMap.reqSourceMap.get(reqSource).remove(sid);
                }

                // The prd is read from the connection here, before the sidConnMap entry is removed
                // further down; after that removal it could no longer be looked up.
                if ("api".equals(uri)) {
                  String prd = sidConnMap.get(sid).getRemoteServerType();
                  if (prd != null) {
                    removeAPIRemoteIpInfo(prd, ip);
                  } else {
                    logger.info("HBERR--> remoteServerType(prd) is null. remoteIp=" + ip);
                  }

                  // Removes one occurrence of this reqSource, matching the single add made at
                  // registration, and drops the source key once no reqSource is left.
                  prdReqSourceMap.get(source.toLowerCase()).remove(reqSource);
                  if(prdReqSourceMap.get(source.toLowerCase()).isEmpty()){
                    prdReqSourceMap.remove(source.toLowerCase());
                  }
                  
                  if (sessionListener != null) {
                    try {
                      // As with onConnect, a failing onClose is only logged so the rest of the
                      // cleanup still runs.
                      sessionListener.onClose(source, ip, poolName, context);
                    } catch (Exception e) {
                      logger.log(Level.SEVERE, "Exception in sessionListener onClose", e);
                    }
                  }
                    
                }

                // The connection is dropped from sidConnMap last, after every step that needs it;
                // it is not closed here.
                WCPConnection wcpConnection = sidConnMap.remove(sid);
                wcpConnection = null;
                status = true;
              } else {
                logger.info("SMERR--> sid not found in overAllMap. sid=" + sid + " overAllMap=" + serverSessionMap.overAllMap);
                status = false;
              }
              // Runs whether or not the sid was found, so an ip left with no pools is pruned
              // either way.
              if (serverSessionMap.overAllMap.get(source).get(ip).isEmpty()) {
                serverSessionMap.overAllMap.get(source).remove(ip);
              }
            } else {
              logger.info("SMERR--> poolName not found in overAllMap. poolName=" + poolName + " overAllMap=" + serverSessionMap.overAllMap);
              status = false;
            }
            // Likewise prunes the source once it has no ip entries left.
            if (serverSessionMap.overAllMap.get(source).isEmpty()) {
              serverSessionMap.overAllMap.remove(source);
            }
          } else {
            logger.info("SMERR--> ip not found in overAllMap. ip=" + ip + " overAllMap=" + serverSessionMap.overAllMap);
            status = false;
          }
        }
      } finally {
        WCPUtil.releaseObjForRegister(ip);
      }

    } else {
      logger.info("SMERR--> source not found in overAllMap. source=" + source + " overAllMap=" + serverSessionMap.overAllMap);
      status = false;
    }
    logger.info("[WCPSessionManager][NewUnRegisterStream] status=" + status + " uri=" + uri + " source=" + source + " ip=" + ip
        + " poolName=" + poolName + " context=" + context + " reqSource=" + reqSource + " sid=" + sid + " lifeTime="
        + (System.currentTimeMillis() - sidInTime) + "ms");
    WCPStats.addServerSessionStats("unregister", reqSource, uri, source, ip, poolName, context, sid,(System.currentTimeMillis() - listenerStartTime));
    return status;
  }

  /**
   * Every api session increments the "wcpapi" rebalancer counter first. The first session from a
   * remote ip under a prd adds the ip to that prd's list and creates its session info; later
   * sessions from the same ip only increment that info's count. Any exception is logged and
   * swallowed so registerStream continues.
   */
  private static void addAPIRemoteIPInfo(String uri, String source, String prd, String remoteip, String poolName, String sid) {
    try {
      AbsAutoReBalancer.increment("wcpapi");
      // putIfAbsent on the ConcurrentHashMap ensures concurrent registrations for one prd share a
      // single list, which then serves as the lock for the check-then-add below.
      prdRemoteipMap.putIfAbsent(prd, new ArrayList<String>());

      synchronized(prdRemoteipMap.get(prd)){
        if(!prdRemoteipMap.get(prd).contains(remoteip)){          
          prdRemoteipMap.get(prd).add(remoteip);          
          remoteIPSessions.put(remoteip, new APIRemoteIPSessionInfo(uri, source, poolName, remoteip, sid, prd));
        }
        else{
          APIRemoteIPSessionInfo obj = remoteIPSessions.get(remoteip);
          obj.incrementSessionsCount();
        }
      }
    } catch (Exception e) {
      logger.log(Level.SEVERE,
          "ARB-->Exception while adding api remoteip for [prd :" + prd + "] [uri :" + uri + "][pool :" + poolName + "][ip :" + remoteip + "][sid :"
              + sid + "]",
          e);
    }
  }

  /**
   * Decrements the rebalancer counter, then lowers the ip's session count while it is above 1, or
   * removes the ip from both structures when its count is 1 or less. Example: a count of 2 becomes
   * 1 and the ip stays; the next removal deletes it. The prd key itself is kept even when its list
   * becomes empty.
   */
  private static void removeAPIRemoteIpInfo(String prd, String remoteip) {
    try {
      AbsAutoReBalancer.decrement("wcpapi");
      if (prdRemoteipMap.containsKey(prd)) {
        synchronized(prdRemoteipMap.get(prd)){
          if (prdRemoteipMap.get(prd).contains(remoteip)) {
            if(remoteIPSessions.get(remoteip).getSessionsCount() > 1 ){
              remoteIPSessions.get(remoteip).decrementSessionsCount();
            }
            else {
              remoteIPSessions.remove(remoteip);
              prdRemoteipMap.get(prd).remove(remoteip);
            }
          }
        }
      }
    } catch (Exception e) {
      logger.log(Level.SEVERE, "ARB-->Exception while removing remoteip : " + remoteip + " and prd : " + prd, e);
    }
  }

  /**
   * Builds one "remoteIp-avgReceiveTime" string per registered connection. The Hashtable key
   * iterator fails fast, so a registration or removal during the loop can throw; that exception is
   * swallowed and whatever was collected so far is returned.
   */
  public static ArrayList<String> returnConnAvgMsgRcvTime() {
    ArrayList<String> list = new ArrayList<String>();
    try {
      WCPConnection conn;
      String key;
      Iterator<String> itr = sidConnMap.keySet().iterator();
      while (itr.hasNext()) {
        key = itr.next();
        conn = sidConnMap.get(key);
        list.add("" + conn.getRemoteIP() + "-" + conn.getAvgMsgRecieveTime());
      }
    } catch (Exception e) {
    }

    logger.info("[WCPSessionManager - AvgMsgRcvTime][" + Arrays.toString(list.toArray()) + "]");

    return list;
  }

  /**
   * Uses the "default" context for the listener.
   */
  public static void returnErrorMsg(String cluster, int dataType, String data, String reason) {
    returnErrorMsg("default", cluster, dataType, data, reason);
  }

  /**
   * Decodes the bytes as UTF-8 before delegating; any exception here, including one thrown by the
   * listener, is swallowed.
   */
  public static void returnErrorMsg(String context, String cluster, int dataType, byte[] data, String reason) {
    try {
      returnErrorMsg(context, cluster, dataType, new String(data, "UTF-8"), reason);
    } catch (Exception e) {
    }
  }

  /**
   * Falls back to the "default" context when the context is null or has no listener, then times
   * the listener's onError under "on_error".
   */
  public static void returnErrorMsg(String context, String cluster, int dataType, String data, String reason) {

    if (!initialized) {
      com.adventnet.wms.servercommon.stats.influx.StatsDB.recordError(
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.getModuleCode(),
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED
              .getErrorCode(),
          1);
      return;
    }

    if (WCPUtil.isNull(context) || listenerMap.get(context) == null) {
      context = "default";
    }

    long currTime = System.currentTimeMillis();
    WCPUtil.printDebugLogs("[WCPSessionManager - returnErrorMsg][" + context + "][" + cluster + "][" + reason + "]");
    listenerMap.get(context).onError(cluster, dataType, data, reason);
    WCPStats.addWCPListenerStats("on_error", cluster, System.currentTimeMillis() - currTime);
  }

  /**
   * Converts the string with data.getBytes() and passes no headers to the full form.
   */
  public static void processDataPackets(String context, String source, int dataType, String data) {
    processDataPackets(context, source, dataType, data.getBytes(), null);
  }

  /**
   * Steps run in this order: initialized check, rkey filter that may drop, redirect or pass the
   * data, listener lookup, UTF-8 decode, the older doFilterForData check, then the listener's
   * onMessage and stats. Any return before the end skips the stats and the api-hit count.
   */
  public static void processDataPackets(String context, String source, int dataType, byte[] payloadData, Hashtable<String, String> headers) {

    if (!initialized) {
      com.adventnet.wms.servercommon.stats.influx.StatsDB.recordError(
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.getModuleCode(),
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED
              .getErrorCode(),
          1);
      return;
    }

    if (wcpFilter != null && !CommonUtil.isEmpty(headers)) {
      try {
        // A non-empty "rkeys" header, decoded by HttpDataWraper into a list, takes precedence over
        // a single "rkey"; both variants pass the redirection count, defaulting to 0, and the
        // rpath seen so far.
        if (headers.containsKey("rkey") || headers.containsKey("rkeys")) {
          WCPFilterResponse wcpFilterResponse = null;
          if (!WCPUtil.isNull(headers.get("rkeys"))) {
            ArrayList<String> rkeys = (ArrayList<String>) HttpDataWraper.getObject(headers.get("rkeys"));
            WCPThreadLocal.setRKeys(rkeys);
            wcpFilterResponse = wcpFilter.doRKeyFilterForData(context, rkeys, WMSUtil.getInteger(headers.get("x-redirection-count"), 0),
                headers.get("rpath"));
          } else if (!WCPUtil.isNull(headers.get("rkey"))) {
            WCPThreadLocal.setRKey(headers.get("rkey"));
            wcpFilterResponse = wcpFilter.doRKeyFilterForData(context, headers.get("rkey"),
                WMSUtil.getInteger(headers.get("x-redirection-count"), 0), headers.get("rpath"));
          }
          // A null response means the filter made no decision, so processing simply continues.
          if (wcpFilterResponse != null) {
            if (wcpFilterResponse.isDroppedRequest()) {
              WCPStats.wcpFilterFailed("request", "New Filter Data", context, source);
              logger.fine("SH --> Dropping Data as per the new filter");
              return;
            }
            // Before forwarding, this server's ip is appended to rpath and the redirection count
            // is raised by one, so the next hop's filter sees the path and count. Example: rpath
            // "a" and count "1" become "a,<this ip>" and "2". The caller's header table is changed
            // in place.
            if (wcpFilterResponse.doRedirect()) {
              // With a pool → ips map the data goes to every listed ip of every pool; otherwise it
              // goes to the single pool and ip when both are set. Either way local processing
              // stops.
              if(wcpFilterResponse.getIps() != null) {
                if (headers.containsKey("rpath")) {
                  headers.put("rpath", headers.get("rpath") + "," +  WCPConfManager.getServerIp());
                } else {
                  headers.put("rpath",  WCPConfManager.getServerIp());
                }
                
                headers.put("x-redirection-count",
                Integer.toString(WMSUtil.getInteger(headers.get("x-redirection-count"), 0) + 1));
                Hashtable<String, Set<String>> connectionPoolMap = wcpFilterResponse.getIps();
                for(String poolName : connectionPoolMap.keySet()) {
                  for(String ip : connectionPoolMap.get(poolName)) {
                    WCPDispatcher.frwdData(poolName, ip, dataType, payloadData, headers);
                  }
                }
              } else
                if (wcpFilterResponse.getPoolName() != null && wcpFilterResponse.getIp() != null) {
                  WCPDispatcher.frwdData(wcpFilterResponse.getPoolName(), wcpFilterResponse.getIp(), dataType, payloadData, headers);
                }
            
            
            
              return;
            } else {
              // Records on the thread that the rkey filter passed, for code later on the same
              // thread.
              WCPThreadLocal.rKeyFilterPassed();
            }
          }
        }
      } catch (Exception e) {
        com.adventnet.wms.servercommon.stats.influx.StatsDB.recordError(
            com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.getModuleCode(),
            com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.EXCEPTION_IN_DATA_FILTER.getErrorCode(),
            1);
        logger.log(Level.SEVERE, "WCPERR--> Exception while handling filter.", e);
        return;
      }
    }

    // Unlike returnErrorMsg there is no "default" fallback here: data for an unknown context is
    // dropped.
    if (WCPUtil.isNull(context) || listenerMap.get(context) == null) {
      com.adventnet.wms.servercommon.stats.influx.StatsDB.recordError(
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.getModuleCode(),
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.LISTENER_NOT_FOUND.getErrorCode(), 1);
      logger.log(Level.WARNING, "WCPERR--> Listener Not Found for the Context={0}",
          new Object[]{context});
      return;
    }

    long currTime = System.currentTimeMillis();
    WCPUtil.printDebugLogs("[WCPSessionManager - processDataPackets][" + context + "][" + source + "]");

    String sourceIp = (source.split(":"))[0];

    
    String data = null;
    try {
      data = new String(payloadData, "UTF-8");
    }
    catch (UnsupportedEncodingException e1) {
      logger.log(Level.SEVERE, "WCPERR--> Error while parsing data. context=" + context + " soucre=" + source, e1);
    }
    
    try {
      // The older filter sees the decoded text; false drops the data and a throw drops it with a
      // recorded error.
      if (wcpFilter != null) {
        try {
          if (!wcpFilter.doFilterForData(context, source, dataType, data)) {
            WCPStats.wcpFilterFailed("data", "Old Filter", context, sourceIp);
            return;
          }
        } catch (Exception e) {
          com.adventnet.wms.servercommon.stats.influx.StatsDB.recordError(
              com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.getModuleCode(),
              com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.EXCEPTION_IN_DATA_FILTER.getErrorCode(),
              1);
          logger.log(Level.SEVERE, "WCPERR--> Error while handling WCPFilter. context=" + context + " soucre=" + source, e);
          return;
        }
      }
      // A listener exception is recorded and logged, after which the timing stats below are still
      // recorded.
      listenerMap.get(context).onMessage(source, dataType, data);
    } catch (Exception e) {
      com.adventnet.wms.servercommon.stats.influx.StatsDB.recordError(
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.getModuleCode(),
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.EXCEPTION_IN_DATA_LISTENER.getErrorCode(),
          1);
      logger.log(Level.SEVERE, "WCPERR--> Error while calling servlet-onMessage. context=" + context + " soucre=" + source, e);
    }
    WCPStats.addWCPListenerStats("on_message", sourceIp, System.currentTimeMillis() - currTime);
    // API clients get their hit counted against the prd and remote ip stored in the thread's
    // WCPThreadLocal.
    if (WCPThreadLocal.getClientType() == WCPConstants.ClientType.API) {
      AbsAutoReBalancer.addApiHits("wcpapi", WCPThreadLocal.getPRD(), WCPThreadLocal.getRemoteIp());
    }
  }

  /**
   * Hands a notification to the callback listener for the context and times it under "on_notify";
   * null or unknown contexts are dropped with a recorded error.
   */
  public static void processNotifyPackets(String context, String source, String ip, String data) {

    if (!initialized) {
      com.adventnet.wms.servercommon.stats.influx.StatsDB.recordError(
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.getModuleCode(),
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED
              .getErrorCode(),
          1);
      return;
    }

    if (WCPUtil.isNull(context) || cbListenerMap.get(context) == null) {
      com.adventnet.wms.servercommon.stats.influx.StatsDB.recordError(
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.getModuleCode(),
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.CB_LISTENER_NOT_FOUND.getErrorCode(), 1);
      logger.log(Level.WARNING, "WCPERR--> CB Listener Not Found for the Context={0}",
          new Object[]{context});
      return;
    }

    long currTime = System.currentTimeMillis();
    cbListenerMap.get(context).onNotify(source, ip, data);
    WCPStats.addWCPListenerStats("on_notify", source, System.currentTimeMillis() - currTime);
  }

  public static void sendCBNotifyData(String destination, int dataType, String data) throws Exception {

    if (!initialized) {
      com.adventnet.wms.servercommon.stats.influx.StatsDB.recordError(
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.getModuleCode(),
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED
              .getErrorCode(),
          1);
      return;
    }

    String[] split = destination.split(":", 3);
    String sid = split[1];
    String sourceIp = null;
    try {
      // A two-part destination has no third element; the exception is ignored and sourceIp stays
      // null.
      sourceIp = split[2];
    } catch (ArrayIndexOutOfBoundsException e) {
    }
    if (sid != null) {
      int packetType = 4;
      Hashtable<String, String> headers = new Hashtable<String, String>();
      if(sourceIp!=null) {
        packetType = 13;
        headers.put("x-req-source-ip", sourceIp); 
      }
      WCPPacket packet = WCPPacketizer.getPacketFromData(-1, packetType, 0, headers, dataType, data);
      // A sid with no connection is counted as an error and reported to the caller by throwing.
      if (sidConnMap.get(sid) != null) {
        sidConnMap.get(sid).writeData(packet);
      } else {
        com.adventnet.wms.servercommon.stats.influx.StatsDB.recordError(
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.getModuleCode(),
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.NO_VALID_SESSION_FOUND_ON_NOTIFY
              .getErrorCode(),
          1);
        WCPStats.addErrorStats("NO_VALID_SESSION_FOUND_ON_NOTIFY", "[sid : " + sid + "]");
        throw new Exception("No Valid Session Present ip:sid="+destination);
      }
    } else {
      com.adventnet.wms.servercommon.stats.influx.StatsDB.recordError(
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.getModuleCode(),
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.SESSION_ID_NULL.getErrorCode(), 1);
      WCPStats.addErrorStats("SESSION_ID_NULL", "[destination : " + destination + "]");
      throw new Exception("sid is null");
    }
  }
  
  public static void sendIDBCBPacket(WCPPacket idbCBPacket) throws Exception {
    if (!initialized) {
      com.adventnet.wms.servercommon.stats.influx.StatsDB.recordError(
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.getModuleCode(),
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED
              .getErrorCode(),
          1);
      return;
    }
    String sourceIp = idbCBPacket.getHeader("x-req-source-ip");
    // Keeps only the part before the first colon so the reqSource matches the ip form used at
    // registration.
    sourceIp = sourceIp.split(":")[0];
    String sourceCluster = idbCBPacket.getHeader("x-req-source-cluster");
    StringBuilder reqSource = new StringBuilder();
    reqSource.append("idb");
    reqSource.append("|");
    reqSource.append(sourceCluster);
    reqSource.append("|");
    reqSource.append(sourceIp);
    reqSource.append("|");
    reqSource.append("idbconnpool");
    StringBuilder clusterContextIp = new StringBuilder();
    clusterContextIp.append("idbserver-main");
    clusterContextIp.append("_");
    clusterContextIp.append("intra_dc");
    clusterContextIp.append("_");
    clusterContextIp.append(sourceIp);
    String sid = null;
    if (newUriMap.containsKey("idb")) {
      NewWCPServerSessionMap sessionMap = newUriMap.get("idb");
      TreeMap<String,Long> map = sessionMap.reqSourceMap.get(reqSource.toString());
      // A missing or emptied reqSource entry means no session can carry the packet, so the caller
      // gets an exception.
      if (map == null || map.isEmpty()) {
        throw new Exception("No Valid Session Present. sid=" + sid + " sidMap=" + map + " sessionMap.reqSourceMap=" + sessionMap.reqSourceMap
            + " reqSource=" + reqSource.toString());
      }
      // Same firstKey choice as writePacket, so a given reqSource always uses its lowest sid.
      sid = map.firstKey();
      if (!sidConnMap.containsKey(sid)) {
        com.adventnet.wms.servercommon.stats.influx.StatsDB.recordError(
            com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.getModuleCode(),
            com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.NO_VALID_SESSION_FOUND_ON_NOTIFY
                .getErrorCode(),
            1);
        WCPStats.addErrorStats("NO_VALID_SESSION_FOUND_ON_NOTIFY", "[sid : " + sid + "]");
        throw new Exception("No Valid Session Present. sid=" + sid + " sidMap=" + map);
      }
      sidConnMap.get(sid).writeData(idbCBPacket);
    }
  }
  

  /**
   * Passes meta notifications to metaListener with timing under "meta"; silently returns when the
   * context is null or no meta listener is set.
   */
  public static void processMetaPackets(String context, String source, int dataType, String data) {
    if (!initialized) {
      com.adventnet.wms.servercommon.stats.influx.StatsDB.recordError(
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.getModuleCode(),
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED
              .getErrorCode(),
          1);
      return;
    }

    if (WCPUtil.isNull(context) || metaListener == null) {
      return;
    }

    long currTime = System.currentTimeMillis();
    metaListener.onNotification(context, source, dataType, data);
    WCPStats.addWCPListenerStats("meta", source, System.currentTimeMillis() - currTime);
  }

  /**
   * Sends the control type to every session under the uri that still has a connection, logging a
   * count per source and a running total. sendControlPacket logs write failures instead of
   * throwing, so the returned count includes sessions whose write failed. Returns -1 before
   * initialize and 0 for an unknown uri or when no session is connected.
   */
  public static int sendControlPacketToAll(int controlPacketType, String uri, Hashtable<String, String> headers) throws Exception {
    if (!initialized) {
      com.adventnet.wms.servercommon.stats.influx.StatsDB.recordError(
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.getModuleCode(),
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED
              .getErrorCode(),
          1);
      return -1;
    }

    Iterator<String> itr;
    int totalSessions = 0;
    int clusterWiseSidCount;
    String source;
    String ip;
    String poolName;
    String sid;
    if (newUriMap.containsKey(uri)) {
      NewWCPServerSessionMap serverSessionMap = newUriMap.get(uri);
      itr = serverSessionMap.overAllMap.keySet().iterator();
      while (itr.hasNext()) {
        source = itr.next();
        Iterator<String> itr1 = serverSessionMap.overAllMap.get(source).keySet().iterator();
        clusterWiseSidCount = 0;
        while (itr1.hasNext()) {
          ip = itr1.next();
          // The inner levels are ConcurrentHashMaps, so these iterators do not fail when sessions
          // register or leave during the walk; they may or may not see such changes.
          Iterator<String> itr2 = serverSessionMap.overAllMap.get(source).get(ip).keySet().iterator();
          while (itr2.hasNext()) {
            poolName = itr2.next();
            Iterator<String> itr3 = serverSessionMap.overAllMap.get(source).get(ip).get(poolName).keySet().iterator();
            while (itr3.hasNext()) {
              sid = itr3.next();
              if (sidConnMap.containsKey(sid)) {
                sendControlPacket(sid, controlPacketType, headers);
                logger.info("HB--> sending control packet.. uri=" + uri + " source=" + source + " ip=" + ip + " poolName=" + poolName + " sid="
                    + sid + " controlType=" + WCPConstants.CONTROL.getName(controlPacketType));
                totalSessions++;
                clusterWiseSidCount++;
              }
            }
          }
        }
        logger.info("HB--> control packets count for cluster=" + source + " count=" + clusterWiseSidCount + " controlType="
        + WCPConstants.CONTROL.getName(controlPacketType) + " totalSessionSent=" + totalSessions);
      }
    }
    if (totalSessions == 0) {
      logger.info("HB--> No sessions found." + " [Control] uri=" + uri + " Control PacketType=" + WCPConstants.CONTROL.getName(controlPacketType));
    }
    return totalSessions;
  }

  public static void sendControlPacket(String sid, int controlPacketType) throws Exception {
    sendControlPacket(sid, controlPacketType, null);
  }

  /**
   * Wraps the control type as the data type of a CONTROL packet with body "control-data". After a
   * successful write, types 1 and 5 register an expected acknowledgement for the sid with
   * WCPARModule. Write failures are recorded and logged, not thrown; a null sid or a sid with no
   * connection throws.
   */
  public static void sendControlPacket(String sid, int controlPacketType, Hashtable<String, String> headers) throws Exception {
    if (sid != null) {
      WCPPacket packet = WCPPacketizer.getPacketFromData(-1, WCPPacketTypes.CONTROL, 0, headers, controlPacketType, "control-data");
      if (sidConnMap.get(sid) != null) {
        try {
          sidConnMap.get(sid).writeData(packet);
          if (controlPacketType == 1 || controlPacketType == 5) {
            WCPARModule.addControlAck(sid);
          }
        } catch (Exception e) {
          com.adventnet.wms.servercommon.stats.influx.StatsDB.recordError(
              com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.getModuleCode(),
              com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.SEND_CONTROL_PACKET_FAILED
                  .getErrorCode(),
              1);
          logger.log(Level.SEVERE,
              "WCPERR--> Error in connection while sending controlPacket. controlPacketType=" + WCPConstants.CONTROL.getName(controlPacketType)
                  + " packet." + " sid=" + sid,
              e);
        }
      } else {
        com.adventnet.wms.servercommon.stats.influx.StatsDB.recordError(
            com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.getModuleCode(),
            com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.NO_VALID_SESSION_FOUND_ON_CONTROL
                .getErrorCode(),
            1);
        WCPStats.addErrorStats("NO_VALID_SESSION_FOUND_ON_CONTROL", "[sid : " + sid + "]");
        throw new Exception("No Valid Session Present." + " sid=" + sid + " controlType=" + controlPacketType);
      }
    } else {
      com.adventnet.wms.servercommon.stats.influx.StatsDB.recordError(
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.getModuleCode(),
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.SESSION_ID_NULL.getErrorCode(), 1);
      WCPStats.addErrorStats("SESSION_ID_NULL", "[method : sendControlPacket]");
      throw new Exception("sid is null");
    }
  }

  /**
   * Meta type 1 goes to one session per pool of every api source; returns the count or -1.
   */
  public static int notifySeedsChangeToAPI(String data) throws Exception {
    return sendMetaPacketToAll(1, data, "api");
  }

  /**
   * Meta type 1 goes to one session per pool of every ip of the given prd.
   */
  public static int notifySeedsChangeToAPI(String data, String prd) throws Exception {
    return sendMetaPacket(1, data, prd, null);
  }

  /**
   * Meta type 1 goes to one session per pool of the given prd, limited to one remote ip.
   */
  public static int notifySeedsChangeToAPI(String data, String prd, String remoteIp) throws Exception {
    return sendMetaPacket(1, data, prd, remoteIp);
  }

  /**
   * Unlike the other senders, this throws instead of returning when not initialized. The prd must
   * already be a source under "api", otherwise it throws. For each matching ip and each of its
   * pools, the first sid that still has a connection gets the packet, so one packet goes per pool.
   * Example: a prd with 2 ips and 2 pools each sends 4 packets and returns 4; a remoteIp not
   * present returns 0.
   */
  public static int sendMetaPacket(int metaType, String data, String prd, String remoteIp) throws Exception {
    if (!initialized) {
      throw new Exception("WCP not Initialized");
    }

    Iterator<String> itr1, itr2, itr3;
    int sessions;
    if (newUriMap.containsKey("api")) {
      sessions = 0;
      String source, ip, poolName, sid;
      NewWCPServerSessionMap serverSessionMap = newUriMap.get("api");

      if (serverSessionMap.overAllMap.containsKey(prd)) {
        // Scanning every source and comparing names has the same result as a direct lookup of prd,
        // since source keys are unique.
        itr1 = serverSessionMap.overAllMap.keySet().iterator();
        while (itr1.hasNext()) {
          source = itr1.next();
          if (source.equals(prd)) {
            itr2 = serverSessionMap.overAllMap.get(source).keySet().iterator();
            while (itr2.hasNext()) {
              ip = itr2.next();
              if (remoteIp == null) {
                itr3 = serverSessionMap.overAllMap.get(source).get(ip).keySet().iterator();
                while (itr3.hasNext()) {
                  poolName = itr3.next();
                  Iterator<String> itr4 = serverSessionMap.overAllMap.get(source).get(ip).get(poolName).keySet().iterator();
                  while (itr4.hasNext()) {
                    sid = itr4.next();
                    if (sidConnMap.containsKey(sid)) {
                      sendMetaData(sid, metaType, data);
                      logger.info("HB--> sending meta packet.." + " source=" + source + " ip=" + ip + " poolName=" + poolName + " sid=" + sid);
                      sessions++;
                      // Stops at the first connected sid, so each pool receives one copy and not
                      // one per session.
                      break;
                    }
                  }
                }
              } else if (ip.equals(remoteIp)) {
                itr3 = serverSessionMap.overAllMap.get(source).get(ip).keySet().iterator();
                while (itr3.hasNext()) {
                  poolName = itr3.next();
                  Iterator<String> itr4 = serverSessionMap.overAllMap.get(source).get(ip).get(poolName).keySet().iterator();
                  while (itr4.hasNext()) {
                    sid = itr4.next();
                    if (sidConnMap.containsKey(sid)) {
                      sendMetaData(sid, metaType, data);
                      logger.info("HB--> sending meta packet.." + " source=" + source + " ip=" + ip + " poolName=" + poolName + " sid=" + sid);
                      sessions++;
                      break;
                    }
                  }
                }
              }
            }
          }
        }
        return sessions;
      } else {
        throw new Exception("Session not found for prd=" + prd);
      }
    }
    throw new Exception("No Session found for uri=api. prd=" + prd + " remoteIp=" + remoteIp);
  }

  /**
   * Sends the meta packet to the first connected sid of every pool of every source under the uri.
   * Returns the number sent, or -1 when not initialized or the uri is unknown. A sendMetaData
   * exception ends the walk and reaches the caller.
   */
  public static int sendMetaPacketToAll(int metaType, String data, String uri) throws Exception {
    if (!initialized) {
      com.adventnet.wms.servercommon.stats.influx.StatsDB.recordError(
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.getModuleCode(),
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED
              .getErrorCode(),
          1);
      return -1;
    }

    Iterator<String> itr, itr1, itr2, itr3;
    String source, ip, poolName, sid;

    int totalSessions = 0;
    if (newUriMap.containsKey(uri)) {
      NewWCPServerSessionMap serverSessionMap = newUriMap.get(uri);
      itr = serverSessionMap.overAllMap.keySet().iterator();
      while (itr.hasNext()) {
        source = itr.next();
        itr1 = serverSessionMap.overAllMap.get(source).keySet().iterator();
        while (itr1.hasNext()) {
          ip = itr1.next();
          itr2 = serverSessionMap.overAllMap.get(source).get(ip).keySet().iterator();
          while (itr2.hasNext()) {
            poolName = itr2.next();
            itr3 = serverSessionMap.overAllMap.get(source).get(ip).get(poolName).keySet().iterator();
            while (itr3.hasNext()) {
              sid = itr3.next();
              if (sidConnMap.containsKey(sid)) {
                sendMetaData(sid, metaType, data);
                logger.info("HB--> sending meta packet.." + " uri=" + uri + " source=" + source + " ip=" + ip + " poolName=" + poolName + " sid="
                    + sid);
                totalSessions++;
                break;
              }
            }

          }
        }
      }
      if (totalSessions == 0) {
        logger.info("HB--> No sessions found [Meta]");
      }
    } else {
      logger.info("WCPERR--> uri not found. uri=" + uri + " newUriMap=" + newUriMap);
      return -1;
    }
    return totalSessions;
  }

  /**
   * No source filter: every api source holding this remote ip is searched.
   */
  public static void sendControlDataToApi(String remoteIp, int controlType, Hashtable<String, String> headers) throws Exception {
    sendControlDataToApi(null, remoteIp, controlType, headers);
  }

  /**
   * Leaves the pool unspecified, so one session per pool receives the packet.
   */
  public static void sendControlDataToApi(String source, String remoteIp, int controlType, Hashtable<String, String> headers) throws Exception {
    sendControlDataToApi(source, remoteIp, null, controlType, headers);
  }

  /**
   * Sends a control packet to one connected session per pool of an api remote ip. Without a
   * source, every source holding the ip is scanned, and a named pool is used only when it has
   * sessions, otherwise every pool is used. With a source, the source, ip and named pool levels
   * are read directly, so they must exist. It does nothing when no "api" uri is registered.
   */
  public static void sendControlDataToApi(String source, String remoteIp, String poolName, int controlType, Hashtable<String, String> headers)
      throws Exception {
    if (CommonUtil.isEmpty(remoteIp)) {
      throw new Exception("remoteip is null or empty");
    }

    String src, sid, poolname;
    Iterator<String> itr;
    if (newUriMap.containsKey("api")) {
      NewWCPServerSessionMap serverSessionMap = newUriMap.get("api");

      if (CommonUtil.isEmpty(source)) {
        itr = serverSessionMap.overAllMap.keySet().iterator();
        while (itr.hasNext()) {
          src = itr.next();
          if (serverSessionMap.overAllMap.get(src).containsKey(remoteIp)) {
            // An empty or missing named pool falls back to sending one packet to each pool of the
            // ip.
            if (CommonUtil.isEmpty(poolName) || CommonUtil.isEmpty(serverSessionMap.overAllMap.get(src).get(remoteIp).get(poolName))) {
              Iterator<String> itr1 = serverSessionMap.overAllMap.get(src).get(remoteIp).keySet().iterator();
              while (itr1.hasNext()) {
                poolname = itr1.next();
                Iterator<String> itr2 = serverSessionMap.overAllMap.get(src).get(remoteIp).get(poolname).keySet().iterator();
                while (itr2.hasNext()) {
                  sid = itr2.next();
                  if (sidConnMap.containsKey(sid)) {
                    sendControlPacket(sid, controlType, headers);
                    logger.info("HB--> case1 sending control packet to api" + " source=" + source + " ip=" + remoteIp + " poolName="
                        + poolName + " sid=" + sid);
                    break;
                  }
                }
              }
            } else {
              Iterator<String> itr1 =
                  serverSessionMap.overAllMap.get(src).get(remoteIp).get(poolName).keySet().iterator();
              while (itr1.hasNext()) {
                sid = itr1.next();
                if (sidConnMap.containsKey(sid)) {
                  sendControlPacket(sid, controlType, headers);
                  logger.info("HB--> case2 sending control packet to api" + " source=" + source + " ip=" + remoteIp + " poolName=" + poolName
                      + " sid=" + sid);
                  break;
                }
              }
            }
          }
        }
      } else {
        // With both source and pool given, only that pool is used and the first connected sid
        // receives the packet.
        if (!CommonUtil.isEmpty(poolName)) {
          Iterator<String> itr1 = serverSessionMap.overAllMap.get(source).get(remoteIp).get(poolName).keySet().iterator();
          while (itr1.hasNext()) {
            sid = itr1.next();
            if (sidConnMap.containsKey(sid)) {
              sendControlPacket(sid, controlType, headers);
              logger.info("HB--> case4 sending control packet to api" + " source=" + source + " ip=" + remoteIp + " poolName=" + poolName
                  + " sid=" + sid);
              break;
            }
          }
        } else {
          Iterator<String> itr1 = serverSessionMap.overAllMap.get(source).get(remoteIp).keySet().iterator();
          while (itr1.hasNext()) {
            poolname = itr1.next();
            Iterator<String> itr2 = serverSessionMap.overAllMap.get(source).get(remoteIp).get(poolname).keySet().iterator();
            while (itr2.hasNext()) {
              sid = itr2.next();
              if (sidConnMap.containsKey(sid)) {
                sendControlPacket(sid, controlType, headers);
                logger.info("HB--> case3 sending control packet to api" + " source=" + source + " ip=" + remoteIp + " poolName=" + poolName
                    + " sid=" + sid);
                break;
              }
            }

          }
        }
      }
    }
  }

  /**
   * Sends the control type to the first connected sid of every pool that the given ip has under
   * any source of the uri. Returns without sending when not initialized, and logs when the uri is
   * unknown.
   */
  public static void sendControlData(String clusterName, String ip, int controlType, Hashtable<String, String> headers, String uri)
      throws Exception {
    if (!initialized) {
      com.adventnet.wms.servercommon.stats.influx.StatsDB.recordError(
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.getModuleCode(),
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED
              .getErrorCode(),
          1);
      return;
    }

    Iterator<String> itr1, itr2, itr3;
    String source, remoteIp, poolName, sid;

    if (newUriMap.containsKey(uri)) {
      NewWCPServerSessionMap serverSessionMap = newUriMap.get(uri);
      itr1 = serverSessionMap.overAllMap.keySet().iterator();
      while (itr1.hasNext()) {
        source = itr1.next();
        itr2 = serverSessionMap.overAllMap.get(source).keySet().iterator();
        while (itr2.hasNext()) {
          remoteIp = itr2.next();
          if (remoteIp.equals(ip)) {
            itr3 = serverSessionMap.overAllMap.get(source).get(remoteIp).keySet().iterator();
            while (itr3.hasNext()) {
              poolName = itr3.next();
              Iterator<String> itr4 = serverSessionMap.overAllMap.get(source).get(remoteIp).get(poolName).keySet().iterator();
              while (itr4.hasNext()) {
                sid = itr4.next();
                if (sidConnMap.containsKey(sid)) {
                  sendControlPacket(sid, controlType, headers);
                  logger.info("HB--> sending control packet.." + " uri=" + uri + " source=" + source + " ip=" + remoteIp + " poolName="
                      + poolName + " sid=" + sid);
                  break;
                }
              }
            }
          }
        }
      }
    } else {
      logger.info("WCPERR--> uri not found. uri=" + uri + " newUriMap=" + newUriMap);
    }
  }

  /**
   * Wraps the data in a META packet with empty headers; write failures are recorded and logged,
   * while a null sid or a sid with no connection throws.
   */
  private static void sendMetaData(String sid, int metaType, String data) throws Exception {
    if (sid != null) {
      WCPPacket packet = WCPPacketizer.getPacketFromData(-1, WCPPacketTypes.META, 0, new Hashtable<String, String>(), metaType, data);
      if (sidConnMap.containsKey(sid)) {
        try {
          sidConnMap.get(sid).writeData(packet);
          logger.info("HB--> metaPacket successfully sent. sid=" + sid);
        } catch (Exception e) {
          com.adventnet.wms.servercommon.stats.influx.StatsDB.recordError(
              com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.getModuleCode(),
              com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.SEND_META_PACKET_FAILED.getErrorCode(),
              1);
          logger.log(Level.SEVERE, "WCPERR--> Error in connection while sending metaPacket." + " sid=" + sid, e);
        }
      } else {
        com.adventnet.wms.servercommon.stats.influx.StatsDB.recordError(
            com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.getModuleCode(),
            com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.NO_VALID_SESSION_FOUND_ON_META
                .getErrorCode(),
            1);
        WCPStats.addErrorStats("NO_VALID_SESSION_FOUND_ON_META", "[sid : " + sid + "]");
        logger.info("WCPERR--> sid=" + sid + " sidConnMap=" + sidConnMap);
        throw new Exception("No Valid Session Present");
      }
    } else {
      com.adventnet.wms.servercommon.stats.influx.StatsDB.recordError(
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.getModuleCode(),
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.SESSION_ID_NULL.getErrorCode(), 1);
      WCPStats.addErrorStats("SESSION_ID_NULL", "[method : sendMetaData]");
      throw new Exception("Sid is null");
    }
  }

  public static void sendResponsePacket(String resid, String reqid, String data, String sourceIP) throws Exception {

    if (!initialized) {
      com.adventnet.wms.servercommon.stats.influx.StatsDB.recordError(
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.getModuleCode(),
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED
              .getErrorCode(),
          1);
      return;
    }

    // The pending reqid entry is cleared first, even if the response ends up not being delivered.
    requestIdMap.remove(reqid);
    String reqSource = null;
    String sid = null;
    String uri = null;
    String[] splt = resid.split("&");
    if (splt.length > 1) {
      sid = splt[0];
      reqSource = splt[1];
      uri = reqSource.split("\\|")[0];
    } else {
      String[] sidArray = resid.split("@");
      sid = sidArray[1];
    }

    Hashtable<String, String> ht = new Hashtable<String, String>();
    ht.put("reqid", reqid);
    WCPPacket packet = WCPPacketizer.getPacketFromData(-1, WCPPacketTypes.RESPONSE, 0, ht, -1, data);
    if (!CommonUtil.isEmpty(sourceIP)) {
      packet.addHeader("x-req-source-ip", sourceIP);
    }
    if (sidConnMap.containsKey(sid)) {
      try {
        sidConnMap.get(sid).writeData(packet);
      }
      catch (IOException e) {
        logger.log(Level.SEVERE, "error in connection while sending response packet." + " sid=" + sid, e);
      }
    } else {
      writePacket(uri, reqSource, packet);
    }
  }

  /**
   * Serves a request that arrived on a session known by its remote ip; the reply is addressed as
   * "remoteIp@sid". Order: module names on the thread, rkey filter that may drop or forward, body
   * decoded into a header table, selected forwarding headers copied, remote ip chosen, reqid
   * registered, servlet found, older request filter, servlet doFilter and wcpService, and hit
   * stats in the finally block.
   */
  public static void handleWCPRequest(String remoteServerType, String remoteIp, Hashtable<String, String> packetHeaders, String sid,
      byte[] byteArray, String uri) {
    String reqid = packetHeaders.get("reqid");

    if (!initialized) {
      com.adventnet.wms.servercommon.stats.influx.StatsDB.recordError(
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.getModuleCode(),
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED
              .getErrorCode(),
          1);
      return;
    }
    // Stores the module and sub-module for the request's uri header on the thread for later code
    // on this thread.
    if (packetHeaders.containsKey("uri")) {
      WCPThreadLocal.setModule(WCPServletMapper.getModule(packetHeaders.get("uri")));
      WCPThreadLocal.setSubModule(WCPServletMapper.getSubModule(packetHeaders.get("uri")));
    }
    // Only the single "rkey" header is considered for requests; a drop, a forward or any exception
    // in this block ends handling before the servlet is looked up.
    if (wcpFilter != null && !CommonUtil.isEmpty(packetHeaders)) {
      try {
        if (packetHeaders.containsKey("rkey")) {
          WCPThreadLocal.setRKey(packetHeaders.get("rkey"));
          WCPFilterResponse wcpFilterResponse = wcpFilter.doRKeyFilterForRequest(packetHeaders.get("uri"), packetHeaders.get("rkey"),
              WMSUtil.getInteger(packetHeaders.get("x-redirection-count"), 0), packetHeaders.get("rpath"));
          if (wcpFilterResponse != null) {
            if (wcpFilterResponse.isDroppedRequest()) {
              WCPStats.wcpFilterFailed("request", "New Filter", uri, remoteIp);
              return;
            }
            // When a redirect is requested but no pool is given, the method returns without
            // forwarding or answering.
            if (wcpFilterResponse.doRedirect()) {
              if(wcpFilterResponse.getPoolName() != null) {
                if (packetHeaders.containsKey("rpath")) {
                  packetHeaders.put("rpath", packetHeaders.get("rpath") + "," +  WCPConfManager.getServerIp());
                } else {
                  packetHeaders.put("rpath",  WCPConfManager.getServerIp());
                }
                packetHeaders.put("x-redirection-count",
                    Integer.toString(WMSUtil.getInteger(packetHeaders.get("x-redirection-count"), 0) + 1));
                // The forwarded request's response id uses the "sid&…" form that
                // sendResponsePacket splits on '&'.
                WCPResponse res = new WCPResponse(reqid, sid + "&" + remoteServerType);
                res.setHeaders(packetHeaders);
                WCPPacket packet = WCPPacketizer.getPacketFromData(-1, WCPPacketTypes.REQUEST, 0, packetHeaders, -1, byteArray);
                WCPDispatcher.forwardRequest(wcpFilterResponse.getPoolName(), wcpFilterResponse.getIp(), packet, res);
              }
              return;
            } else {
              WCPThreadLocal.rKeyFilterPassed();
            }
          }
        }
      } catch (Exception e) {
        com.adventnet.wms.servercommon.stats.influx.StatsDB.recordError(
            com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.getModuleCode(),
            com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.EXCEPTION_IN_REQUEST_FILTER.getErrorCode(),
            1);
        logger.log(Level.SEVERE, "WCPERR--> Exception while handling filter." + " reqid=" + reqid + " remoteip=" + remoteIp + " remoteservertype="
            + remoteServerType + " uri=" + uri, e);
        return;
      }
    }

    String data = null;
    try {
      data = new String(byteArray, "UTF-8");
    } catch (Exception e) {
      logger.log(Level.SEVERE,
          "WCPERR--> Error while converting byte array to String." + " reqid=" + reqid + " remoteip=" + remoteIp + " remoteservertype="
              + remoteServerType + " uri=" + uri,
          e);
      return;
    }
    // The body is decoded by HttpDataWraper and cast to a String-keyed table that becomes the
    // WCPRequest's data.
    Hashtable<String, String> ht = (Hashtable<String, String>) HttpDataWraper.getObject(data);

    WCPRequest req = new WCPRequest(ht);
    if (!CommonUtil.isEmpty(packetHeaders.get("x-isforward-request"))) {
      req.addHeader("x-isforward-request", packetHeaders.get("x-isforward-request"));
    }
    if (!CommonUtil.isEmpty(packetHeaders.get("x-wcp-reqid"))) {
      req.addHeader("x-wcp-reqid", packetHeaders.get("x-wcp-reqid"));
    }
    if (!CommonUtil.isEmpty(packetHeaders.get("x-request-path"))) {
      req.addHeader("x-request-path", packetHeaders.get("x-request-path"));
    }
    req.addHeader("wcpuri", uri);

    // Boolean.valueOf on a missing header is false. A forwarded request takes its remote ip from
    // x-request-origin-ip when that header is present and is otherwise left unset; a direct
    // request uses the connection's remote ip.
    if (Boolean.valueOf(req.getHeader("x-isforward-request"))) {
      if (!CommonUtil.isEmpty(packetHeaders.get("x-request-origin-ip"))) {
        req.setRemoteIp(packetHeaders.get("x-request-origin-ip"));  
      }
    }
    else {
      req.setRemoteIp(remoteIp);
    }

    // sendResponsePacket later recovers the sid from this value by splitting on '@'.
    String resId = remoteIp + "@" + sid;
    WCPResponse res = new WCPResponse(reqid, resId);
    String sourceIp = packetHeaders.get("x-req-source-ip");
    if (!CommonUtil.isEmpty(sourceIp)) {
      res.addHeader("x-req-source-ip", sourceIp);
    }
    String idbEventId = packetHeaders.get("x-idb-event-id");
    if (!CommonUtil.isEmpty(idbEventId)) {
      req.addHeader("x-idb-event-id", idbEventId);
      // With an idb event id, the response's x-req-source-ip becomes "<source ip>:<event id>",
      // replacing the plain value set above.
      res.addHeader("x-req-source-ip", sourceIp+":"+idbEventId);
    }
    // Registered before the servlet runs, so a response sent during wcpService can clear it.
    requestIdMap.put(reqid, resId);
    String status = null;
    WCPServlet servlet = null;
    // Timing starts after filtering and decoding, so the hit stats cover only the servlet lookup
    // and execution.
    long currTime = System.currentTimeMillis();
    try {
      servlet = WCPServletMapper.getServlet(req.getURI());
      if (servlet != null) {
        WCPAccessLogger.log(req);
        if (wcpFilter != null) {
          try {
            // A false from the older filter returns here, but the finally block still records a
            // hit, with a null status.
            if (!wcpFilter.doFilterForRequest(req, res)) {
              WCPStats.wcpFilterFailed("request", "Old Filter", req.getURI(), sourceIp);
              return;
            }
          } catch (Exception e) {
            com.adventnet.wms.servercommon.stats.influx.StatsDB.recordError(
                com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.getModuleCode(),
                com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.EXCEPTION_IN_REQUEST_FILTER.getErrorCode(),
                1);
            logger.log(Level.SEVERE, "WCPERR--> Exception while handling filter." + " reqid=" + reqid + " remoteip=" + remoteIp + " remoteservertype="
                + remoteServerType + " uri=" + uri, e);
            return;
          }
        }
        try {
          // When doFilter declines, the status is IgnoredOnFilter and no response is sent from
          // here.
          if (servlet.doFilter(req, res)) {
            servlet.wcpService(req, res);
            status = "Success";
          } else {
            status = "IgnoredOnFilter";
          }
        } catch (Exception e) {
          // A servlet exception is answered with code "500" and body "ServletException" before the
          // error is recorded.
          status = "ServletException";
          res.setResponseStr(status);
          res.setResponseCode("500");
          res.sendResponse();
          com.adventnet.wms.servercommon.stats.influx.StatsDB.recordError(
              com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.getModuleCode(),
              com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.EXCEPTION_IN_REQUEST_SERVLET.getErrorCode(),
              1);
          logger.log(Level.SEVERE, "WCPERR--> Exception in wcpService." + " reqid=" + reqid + " remoteip=" + remoteIp + " remoteservertype="
              + remoteServerType + " uri=" + uri, e);
        }
      } else {
        // No servlet mapped to the request URI: a 404 response with body "ServletNotFound" is
        // sent.
        status = "ServletNotFound";
        WCPStats.servletNotFound(remoteServerType, remoteIp, req.getURI(), uri);
        res.setResponseStr(status);
        res.setResponseCode(404);
        res.sendResponse();
      }
    } catch (Exception ex) {
      logger.log(Level.SEVERE, "WCPERR--> Error while checking servlet mapping;" + " reqid=" + reqid + " remoteip=" + remoteIp + " remoteservertype="
          + remoteServerType + " uri=" + uri, ex);
    } finally {
      // Hits are split into api and server hits by the connection uri, tagged with this server
      // type, the caller and the final status.
      if (uri.equals("api")) {
        WCPStats.addWCPAPIHits(DC.getServertype(), remoteServerType, remoteIp, req.getURI(), status, System.currentTimeMillis() - currTime);
      } else {
        WCPStats.addWCPSrvHits(DC.getServertype(), remoteServerType, remoteIp, req.getURI(), status, System.currentTimeMillis() - currTime);
      }
    }
  }

  /**
   * Same pipeline as the other form, but the caller is identified by reqSource and the reply is
   * addressed as "sid&reqSource", so sendResponsePacket can fall back to another session of the
   * same reqSource if this sid disconnects. It also counts api hits for the rebalancer, and it
   * takes the origin ip for forwarded requests from the request itself.
   */
  public static void handleWCPRequest(String uri, String reqSource, String remoteServerType, String remoteIp,
      Hashtable<String, String> packetHeaders, String sid, byte[] byteArray) {
    String reqid = packetHeaders.get("reqid");

    if (!initialized) {
      com.adventnet.wms.servercommon.stats.influx.StatsDB.recordError(
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.getModuleCode(),
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED
              .getErrorCode(),
          1);
      return;
    }
    if (packetHeaders.containsKey("uri")) {
      WCPThreadLocal.setModule(WCPServletMapper.getModule(packetHeaders.get("uri")));
      WCPThreadLocal.setSubModule(WCPServletMapper.getSubModule(packetHeaders.get("uri")));
    }
    if (wcpFilter != null && !CommonUtil.isEmpty(packetHeaders)) {
      try {
        if (packetHeaders.containsKey("rkey")) {
          WCPThreadLocal.setRKey(packetHeaders.get("rkey"));
          WCPFilterResponse wcpFilterResponse = wcpFilter.doRKeyFilterForRequest(packetHeaders.get("uri"), packetHeaders.get("rkey"),
              WMSUtil.getInteger(packetHeaders.get("x-redirection-count"), 0), packetHeaders.get("rpath"));
          if (wcpFilterResponse != null) {
            if (wcpFilterResponse.isDroppedRequest()) {
              WCPStats.wcpFilterFailed("request", "New Filter", uri, remoteIp);
              // Dropped requests get no response from this server.
              logger.fine("SH --> Dropping request as per the new filter");
              return;
            }
            if (wcpFilterResponse.doRedirect()) {
              if(wcpFilterResponse.getPoolName() != null) {
                if (packetHeaders.containsKey("rpath")) {
                  packetHeaders.put("rpath", packetHeaders.get("rpath") + "," +  WCPConfManager.getServerIp());
                } else {
                  packetHeaders.put("rpath",  WCPConfManager.getServerIp());
                }
                packetHeaders.put("x-redirection-count",
                    Integer.toString(WMSUtil.getInteger(packetHeaders.get("x-redirection-count"), 0) + 1));
                WCPResponse res = new WCPResponse(reqid, sid + "&" + reqSource);
                res.setHeaders(packetHeaders);
                WCPPacket packet = WCPPacketizer.getPacketFromData(-1, WCPPacketTypes.REQUEST, 0, packetHeaders, -1, byteArray);
                WCPDispatcher.forwardRequest(wcpFilterResponse.getPoolName(), wcpFilterResponse.getIp(), packet, res);
                logger.fine("SH --> Redirecting as per the new filter");
              }
              return;
            } else {
              WCPThreadLocal.rKeyFilterPassed();
            }
          }
        }
      } catch (Exception e) {
        com.adventnet.wms.servercommon.stats.influx.StatsDB.recordError(
            com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.getModuleCode(),
            com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.EXCEPTION_IN_REQUEST_FILTER.getErrorCode(),
            1);
        logger.log(Level.SEVERE, "WCPERR--> Exception while handling filter." + " reqid=" + reqid + " remoteip=" + remoteIp + " remoteservertype="
            + remoteServerType + " uri=" + uri, e);
        return;
      }
    }

    String data = null;
    try {
      data = new String(byteArray, "UTF-8");
    } catch (Exception e) {
      logger.log(Level.SEVERE,
          "WCPERR--> Error while converting byte array to String." + " reqid=" + reqid + " remoteip=" + remoteIp + " remoteservertype="
              + remoteServerType + " uri=" + uri,
          e);
      return;
    }
    Hashtable<String, String> ht = (Hashtable<String, String>) HttpDataWraper.getObject(data);

    WCPRequest req = new WCPRequest(ht);
    if (!CommonUtil.isEmpty(packetHeaders.get("x-isforward-request"))) {
      req.addHeader("x-isforward-request", packetHeaders.get("x-isforward-request"));
    }
    if (!CommonUtil.isEmpty(packetHeaders.get("x-wcp-reqid"))) {
      req.addHeader("x-wcp-reqid", packetHeaders.get("x-wcp-reqid"));
    }
    if (!CommonUtil.isEmpty(packetHeaders.get("x-request-path"))) {
      req.addHeader("x-request-path", packetHeaders.get("x-request-path"));
    }
    req.addHeader("wcpuri", uri);

    if (Boolean.valueOf(req.getHeader("x-isforward-request"))) {
      // Reads x-request-origin-ip from the request built from the decoded body, not from the
      // packet headers, and applies it even when the value is missing.
      req.setRemoteIp(req.getHeader("x-request-origin-ip"));
    }
    else {
      req.setRemoteIp(remoteIp);
    }

    // Includes the reqSource so the response can be rerouted through writePacket if this sid is
    // gone.
    String resId = sid + "&" + reqSource;
    WCPResponse res = new WCPResponse(reqid, resId);
    String sourceIp = packetHeaders.get("x-req-source-ip");
    if (!CommonUtil.isEmpty(sourceIp)) {
      res.addHeader("x-req-source-ip", sourceIp);
    }
    String idbEventId = packetHeaders.get("x-idb-event-id");
    if (!CommonUtil.isEmpty(idbEventId)) {
      req.addHeader("x-idb-event-id", idbEventId);
      res.addHeader("x-req-source-ip", sourceIp+":"+idbEventId);
    }
    requestIdMap.put(reqid, resId);
    String status = null;
    WCPServlet servlet = null;
    long currTime = System.currentTimeMillis();
    try {
      servlet = WCPServletMapper.getServlet(req.getURI());
      if (servlet != null) {
        WCPAccessLogger.log(req);
        if (wcpFilter != null) {
          try {
            if (!wcpFilter.doFilterForRequest(req, res)) {
              WCPStats.wcpFilterFailed("request", "Old Filter", req.getURI(), sourceIp);
              return;
            }
          } catch (Exception e) {
            com.adventnet.wms.servercommon.stats.influx.StatsDB.recordError(
                com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.getModuleCode(),
                com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.EXCEPTION_IN_REQUEST_FILTER.getErrorCode(),
                1);
            logger.log(Level.SEVERE, "WCPERR--> Exception while handling filter." + " reqid=" + reqid + " remoteip=" + remoteIp + " remoteservertype="
                + remoteServerType + " uri=" + uri, e);
            return;
          }
        }
        try {
          if (servlet.doFilter(req, res)) {
            servlet.wcpService(req, res);
            status = "Success";
          } else {
            status = "IgnoredOnFilter";
          }
        } catch (Exception e) {
          status = "ServletException";
          res.setResponseStr(status);
          res.setResponseCode("500");
          res.sendResponse();
          com.adventnet.wms.servercommon.stats.influx.StatsDB.recordError(
              com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.getModuleCode(),
              com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.EXCEPTION_IN_REQUEST_SERVLET.getErrorCode(),
              1);
          logger.log(Level.SEVERE, "WCPERR--> Exception in wcpService." + " reqid=" + reqid + " remoteip=" + remoteIp + " remoteservertype="
              + remoteServerType + " uri=" + uri, e);
        }
      } else {
        status = "ServletNotFound";
        WCPStats.servletNotFound(remoteServerType, remoteIp, req.getURI(), uri);
        res.setResponseStr(status);
        res.setResponseCode(404);
        res.sendResponse();
      }
    } catch (Exception ex) {
      logger.log(Level.SEVERE, "WCPERR--> Error while checking servlet mapping;" + " reqid=" + reqid + " remoteip=" + remoteIp + " remoteservertype="
          + remoteServerType + " uri=" + uri, ex);
    } finally {
      if (uri.equals("api")) {
        WCPStats.addWCPAPIHits(DC.getServertype(), remoteServerType, remoteIp, req.getURI(), status, System.currentTimeMillis() - currTime);
        // Also counts the hit for the "wcpapi" rebalancer against the thread's prd and remote ip.
        AbsAutoReBalancer.addApiHits("wcpapi", WCPThreadLocal.getPRD(), WCPThreadLocal.getRemoteIp());
      } else {
        WCPStats.addWCPSrvHits(DC.getServertype(), remoteServerType, remoteIp, req.getURI(), status, System.currentTimeMillis() - currTime);
      }
    }
  }

  /**
   * Asks the context's listener, or the "default" one, what to do with forwarded data described by
   * the "frwdinfo" header. A null answer means the data is handled here through
   * processDataPackets; otherwise the answer names the next pool and optional ip. The hop limit
   * and any failure are reported back through returnErrorMsg.
   */
  public static void handleForward(String context, String source, int dataType, Hashtable headers, byte[] data) {
    if (!initialized) {
      com.adventnet.wms.servercommon.stats.influx.StatsDB.recordError(
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.getModuleCode(),
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED
              .getErrorCode(),
          1);
      return;
    }

    // The header value is turned into text before decoding, so a missing frwdinfo header reaches
    // HttpDataWraper as the text "null".
    Hashtable frwdinfo = (Hashtable) HttpDataWraper.getObject("" + headers.get("frwdinfo"));

    if (WCPUtil.isNull(context) || listenerMap.get(context) == null) {
      context = "default";
    }

    String poolName, ip;

    long currTime = System.currentTimeMillis();
    // The listener's returned table replaces the decoded one; when it is non-null its remaining
    // entries travel with the forwarded data.
    frwdinfo = listenerMap.get(context).handleForward(source, frwdinfo);
    WCPStats.addWCPListenerStats("handle_forward", source, System.currentTimeMillis() - currTime);
    if (frwdinfo == null) {
      String newData = null;
      try {
        newData = new String(data, "UTF-8");
      } catch (Exception e) {
      }
      // Local handling decodes the bytes as UTF-8 and re-encodes them in processDataPackets with
      // no headers, so the rkey filter is not applied to them.
      processDataPackets(context, source, dataType, newData);
    } else {
      // each hop adds one entry to the route, so its length is the number of forwards so far
      int frwdcnt = ((String) headers.get("route")).split("\\|").length;
      // The limit allows up to four route entries: "a|b|c|d" counts 4 and is forwarded,
      // "a|b|c|d|e" counts 5 and is rejected with a misuse stat.
      if (frwdcnt < 5) {
        // poolName and ip are removed from the table so only the remaining entries are sent on
        // with the data.
        poolName = (String) frwdinfo.remove("poolName");
        ip = (String) frwdinfo.remove("ip");

        if (poolName != null ) {
          try {
            // Without an ip the pool-only dispatcher overload is used.
            if(ip != null) {
              WCPDispatcher.frwdData(poolName, ip, dataType, data, frwdinfo, headers);
            } else {
              WCPDispatcher.frwdData(poolName, dataType, data, frwdinfo, headers);
            }
            
          } catch (Exception e) {
            logger.log(Level.SEVERE, "WCPERR--> [Exception - frwdData][" + poolName + "][" + ip + "][" + dataType + "][" + frwdinfo + "][" + headers + "]", e);
            returnErrorMsg(context, source, dataType, data, "Dispatcher Forward Failure");
          }
        } else {
          logger.info("[WCPSessionManager][handleForward][poolName - null][" + poolName + "]");
          returnErrorMsg(context, source, dataType, data, "Forward Failure - poolName equals null");
        }
      } else {
        logger.info("[WCPSessionManager][handleForward][Forward count exceeds][" + frwdcnt + "][" + headers.get("route") + "]");
        returnErrorMsg(context, source, dataType, data, "Forward count exceeds");
        WCPStats.addWCPForwardMisuse(DC.getServertype());
      }
    }
  }

  /**
   * Sends a packet over the lowest sid for the reqSource under the uri; the uri must already have
   * an index. It returns true after a write, false on an IOException or when uri or reqSource is
   * null, and throws when the reqSource has no sids or its first sid has lost its connection.
   */
  protected static boolean writePacket(String uri, String reqSource, WCPPacket packet) throws Exception {
    if (uri != null && reqSource != null) {
      NewWCPServerSessionMap serverSessionMap = newUriMap.get(uri);
      TreeMap<String, Long> map = serverSessionMap.reqSourceMap.get(reqSource);
      if (map != null && !map.isEmpty()) {
        // Picks in string order, e.g. of "s10" and "s9" it picks "s10"; the sid is not checked
        // against other sids of the reqSource when its connection is gone, it simply throws below.
        String sid = map.firstKey();
        if (sidConnMap.containsKey(sid)) {
            try {
              String reqid;
              // callback requests carry reqSource@sid@reqid so the callback response can be matched
              if (packet.getPacketType() == WCPPacketTypes.CB_REQUEST) {
                // The packet's reqid header is overwritten in place, so the same packet object
                // should not be sent twice this way.
                reqid = packet.getHeader("reqid");
                reqid = reqSource + "@" + sid + "@" + reqid;
                packet.addHeader("reqid",reqid);
              }
              sidConnMap.get(sid).writeData(packet);
              // Counts which sid served this uri and reqSource.
              WCPStats.sendRandomSidCount(uri, reqSource, sid);
              return true;
            } catch (IOException e) {
              logger.log(Level.SEVERE, "error in connection while sending response packet." + " sid=" + sid, e);
              return false;
            }
            
        } else {
          com.adventnet.wms.servercommon.stats.influx.StatsDB.recordError(
              com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.getModuleCode(),
              com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.NO_VALID_SESSION_FOUND_ON_RESPONSE
                  .getErrorCode(),
              1);
          WCPStats.addErrorStats("NO_VALID_SESSION_FOUND_ON_RESPONSE","[sid : "+sid+"]");
          throw new Exception("No Valid Session Present - writePacket."+" uri="+uri+" reqSouce="+reqSource);
        }
      } else {
        throw new Exception("No Valid Session Present, reqSourceMap is empty or null." + " uri=" + uri + " reqSouce=" + reqSource
            + " packetType=" + WCPConstants.PacketType.getPacketTypeString(packet.getPacketType()));
      }
    } else {
      logger.info("Invalid uri/reqSource." + " uri=" + uri + " reqSouce=" + reqSource);
    }
    return false;
  }

  public static boolean hasConnection(String sid) {
    return sidConnMap.containsKey(sid);
  }

  /**
   * Returns null for a sid that is not registered.
   */
  public static WCPConnection getConnection(String sid) {
    return sidConnMap.get(sid);
  }

  /**
   * Returns null for a null or unknown client session id.
   */
  public static String getServerSessionId(String csid) {
    if (csid != null) {
      return serverSidMap.get(csid);
    }
    return null;
  }

  /**
   * Null client ids are ignored; a null server id makes Hashtable.put throw NullPointerException.
   */
  public static void setServerSessionId(String csid, String ssid) {
    if (csid != null) {
      serverSidMap.put(csid, ssid);
    }
  }

  /**
   * Marks the current thread only; other threads are unaffected.
   */
  public static void setCVMismatch() {
    cvMismatchStatus.set(true);
  }

  public static boolean getCVMismatch() {
    return cvMismatchStatus.get() != null;
  }

  /**
   * Must be called when a pooled thread finishes its work, otherwise the flag remains set for its
   * next task.
   */
  public static void clearCVMismatch() {
    cvMismatchStatus.remove();
  }

  /**
   * Snapshot of uri → source → list of connected ips; the lists are new copies of the key sets.
   */
  public static ConcurrentHashMap<String, ConcurrentHashMap<String, ArrayList<String>>> getStatus() {
    NewWCPServerSessionMap serverSessionMap = null;
    ConcurrentHashMap<String, ConcurrentHashMap<String, ArrayList<String>>> status = new ConcurrentHashMap<String, ConcurrentHashMap<String, ArrayList<String>>>();

    for (String uri : newUriMap.keySet()) {
      status.put(uri, new ConcurrentHashMap<String, ArrayList<String>>());
      serverSessionMap = newUriMap.get(uri);
      for (String source : serverSessionMap.overAllMap.keySet()) {
        status.get(uri).put(source, new ArrayList<String>(serverSessionMap.overAllMap.get(source).keySet()));
      }
    }
    return status;
  }

  public static ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, Integer>>>> getDetailedStatus() {
    NewWCPServerSessionMap serverSessionMap = null;
    ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, Integer>>>> status =
        new ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, Integer>>>>();

    for (String uri : newUriMap.keySet()) {
      status.put(uri, new ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, Integer>>>());
      serverSessionMap = newUriMap.get(uri);
      for (String source : serverSessionMap.overAllMap.keySet()) {
        status.get(uri).put(source, new ConcurrentHashMap<String, ConcurrentHashMap<String, Integer>>());
        ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, Long>>> ipMap =
            serverSessionMap.overAllMap.get(source);
        for (String ip : ipMap.keySet()) {
          status.get(uri).get(source).put(ip, new ConcurrentHashMap<String, Integer>());
          ConcurrentHashMap<String, ConcurrentHashMap<String, Long>> poolNameMap = serverSessionMap.overAllMap.get(source).get(ip);
          for (String poolName : poolNameMap.keySet()) {
            status.get(uri).get(source).get(ip).put(poolName, poolNameMap.get(poolName).size());
          }
        }
      }
    }
    return status;
  }

  /**
   * ListOrderedMap.get(int) returns the key at that position, here a remote ip in registration
   * order; a position out of range throws, which is turned into null.
   */
  protected static String getRemoteip(int sessionOrder) {
    try{
      return remoteIPSessions.get(sessionOrder);
    }catch(Exception e){
      return null;
    }
  }

  protected static boolean isValidRemoteIp(String remoteIp) {
    return remoteIPSessions.containsKey(remoteIp);
  }

  /**
   * Stays true after a prd's last ip is removed, because removeAPIRemoteIpInfo empties the list
   * but keeps the key.
   */
  protected static boolean isValidPrd(String prd) {
    return (prdRemoteipMap.containsKey(prd));
  }

  /**
   * Returns the prd recorded when the ip's first api session registered, or null without a
   * session.
   */
  protected static String getPrd(String remoteIp) {
    if (remoteIPSessions.containsKey(remoteIp)) {
      return remoteIPSessions.get(remoteIp).getPrd();
    }
    return null;
  }

  protected static String getApiName(String remoteIp) {
    if (remoteIPSessions.containsKey(remoteIp)) {
      return remoteIPSessions.get(remoteIp).getApiName();
    }
    return null;
  }

  protected static String getPoolName(String remoteIp) {
    if (remoteIPSessions.containsKey(remoteIp)) {
      return remoteIPSessions.get(remoteIp).getPoolName();
    }
    return null;
  }

  /**
   * Returns 0 when the ip has no api session.
   */
  protected static int getSessionsCount(String remoteip) {
    if (remoteIPSessions.containsKey(remoteip)) {
      return remoteIPSessions.get(remoteip).getSessionsCount();
    }
    return 0;
  }

  protected static boolean isSessionAvailable(String remoteip) {
    return remoteIPSessions.containsKey(remoteip);
  }

  /**
   * Groups ip → session count under each prd; prd order follows the first ip of each prd in
   * registration order.
   */
  protected static LinkedHashMap<String, Map<String, Integer>> getAPISessionCount() {
    LinkedHashMap<String, Map<String, Integer>> sessionCountIpWise = new LinkedHashMap<String, Map<String, Integer>>();
    for(Map.Entry<String, APIRemoteIPSessionInfo> entry : remoteIPSessions.entrySet()){
      String prd = entry.getValue().getPrd();
      if (!sessionCountIpWise.containsKey(prd)) {
        Map<String, Integer> ipWiseCount = new HashMap<String, Integer>();
        sessionCountIpWise.put(prd, ipWiseCount);
      }
      sessionCountIpWise.get(prd).put(entry.getKey(), entry.getValue().getSessionsCount());
    }
    return sessionCountIpWise;
  }

  /**
   * Ip → session count for one prd plus a "totalsessions" sum. Example: ip a with 2 sessions and
   * ip b with 3 give {a: 2, b: 3, totalsessions: 5}. The prd must be non-null.
   */
  protected static Hashtable<String, Integer> getAPISessionCount(String prd) {
    Hashtable<String, Integer> sessionCountIpWise = new Hashtable<>();
    String entryPrd;
    int totalSessionsCount = 0;
    for(Map.Entry<String, APIRemoteIPSessionInfo> entry : remoteIPSessions.entrySet()){
      entryPrd = entry.getValue().getPrd();
      if(prd.equals(entryPrd)){
        totalSessionsCount += entry.getValue().getSessionsCount();
        sessionCountIpWise.put(entry.getKey(), entry.getValue().getSessionsCount());
      }
    }
    sessionCountIpWise.put("totalsessions", totalSessionsCount);
    return sessionCountIpWise;
  }

  /**
   * Sends a callback request to an api client and returns a future for its response. The reqid
   * comes from the shared counter, and the future is registered with the request map and timeout
   * tracker before the packet is written so an early response or timeout finds it. Neither ip nor
   * pool picks a random reqSource of the prd, a pool alone uses the prd's first remote ip, both
   * use them directly, and an ip without a pool throws.
   */
  protected static WCPFuture sendCBRequest(String prd, String ip, String poolName, WCPRequest wcpCBRequest, WCPResponseCBListener listener) throws Exception {

    if (!WCPDispatcher.isInitialized()) {
      throw new Exception("WCP not Initialized-sendCBRequest");
    }
    if (wcpCBRequest == null) {
      throw new Exception("Invalid WCPCBRequest");
    }

    WCPFuture future = null;
    // Example: the first request of a run gets reqid "0", the next "1".
    String reqId = Long.toString(wcpCBRequestId.getAndIncrement());
    try {
      Hashtable<String, String> header = new Hashtable<String, String>();
      header.put("reqid", reqId);
      future = new WCPFuture(wcpCBRequest, null, listener, prd);


      if(ip != null) {
        wcpCBRequest.setDestinationIp(ip);
      }
      wcpCBRequest.setReqId(reqId);
      wcpCBRequest.setOriginTime(System.currentTimeMillis());

      boolean result = false;
      try {
        wcpCBRequestMap.put(reqId, future);
        // The tracker id "prd@reqid@expiry" is the format that invalidateWCPCBRequest and
        // isValidCBRequest split on '@', reading reqid at index 1 and expiry at index 2.
        WCPCBReqTimeOutListener.TRACKER.touch(wcpCBRequest.getExpiryTime(), prd + "@" + reqId + "@" + wcpCBRequest.getExpiryTime());
        WCPPacket packet = WCPPacketizer.getPacketFromData(-1, WCPPacketTypes.CB_REQUEST, 0, header, -1,
            wcpCBRequest.getReqAsData());
        String reqSource = null;
        if(ip == null && poolName == null) {
          reqSource = getRandomReqSource(prd);
        } else if(ip == null && poolName != null) {
          reqSource = "api|"+prd+"|"+getRemoteIp(prd)+"|"+poolName;
        } else if(ip != null && poolName != null){
          reqSource = "api|"+prd+"|"+ip+"|"+poolName;
        } else {
          throw new Exception("Invalid CBRequest params. prd="+prd+" remoteIp="+ip+" poolName="+poolName + " servlet=" + wcpCBRequest.getURI());
        }
        
        result = writePacket("api", reqSource, packet);
      } catch (Exception e) {
        logger.log(Level.SEVERE, "Error while sending WCPCBRequest. prd=" + prd, e);
        throw e;
      } finally {
        // Runs when writePacket returned false or threw: the tracker and map entries are removed
        // and the future cancelled. On a false return the method then returns null instead of a
        // future.
        if (!result) {
          WCPCBReqTimeOutListener.TRACKER.remove(wcpCBRequest.getExpiryTime(), prd + "@" + reqId + "@" + wcpCBRequest.getExpiryTime());
          future = wcpCBRequestMap.remove(reqId);
          if (future != null) {
            future.cancel(true);
            future = null;
          }
        }
      }
      return future;
    } catch (Exception ex) {
      logger.info("Exception - WCPDispatcher sendCBRequest prd=" + prd + " ip=" + ip + " reqId=" + reqId + " errMsg=" + ex.getMessage());
      com.adventnet.wms.servercommon.stats.influx.StatsDB.recordError(
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.getModuleCode(),
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.SEND_CB_REQUEST_FAILED.getErrorCode(),
          1);
      throw ex;
    }
  }
  
  /**
   * Picks a random reqSource of "apiName-prd".
   */
  public static boolean sendCBNotifyDataToAPI(String apiName, String prd, String data, int dataType) throws Exception {
    return sendCBNotifyDataToAPI(apiName, prd, null, null, data, dataType);
  }

  /**
   * Uses the first remote ip recorded under "apiName-prd" together with the given pool.
   */
  public static boolean sendCBNotifyDataToAPI(String apiName, String prd, String poolName, String data, int dataType) throws Exception {
    return sendCBNotifyDataToAPI(apiName, prd, null, poolName, data, dataType);
  }
  

  public static boolean sendCBNotifyDataToAPI(String apiName, String prd, String ip, String poolName, String data, int dataType) throws Exception {

    if (!WCPDispatcher.isInitialized()) {
      throw new Exception("WCP not Initialized-sendCBRequest");
    }

    String reqSource;
    boolean result = false;

    try {
      reqSource = null;
      WCPPacket packet = WCPPacketizer.getPacketFromData(-1, WCPPacketTypes.NOTIFY, 0, null, dataType, data);

      try{
        if (ip != null && poolName != null) {
          reqSource = getRequestSource("api",apiName, prd, ip, poolName);
        } else if(ip == null && poolName != null){
          reqSource = getRequestSource("api",apiName, prd, getRemoteIp(apiName+"-"+prd), poolName);
        } else if(ip == null && poolName == null){
          reqSource = getRandomReqSource(apiName+"-"+prd);
        } else {
          throw new Exception("Invalid sendCBNotifyData params. apiName="+apiName+" prd="+prd+" remoteIp="+ip+" poolName="+poolName);
        }
      } catch(Exception e) {
        logger.log(Level.SEVERE, "Error while constructing reqSource. apiName="+apiName+" prd="+prd+" ip="+ip+" poolName="+poolName, e);
        throw e;
      }
      
      result = writePacket("api", reqSource, packet);
    }
    catch (Exception ex) {
      logger.info("Exception - WCPSessionManager sendCBNotifyData " + "apiName=" + apiName + " prd=" + prd + " ip=" + ip + " poolName=" + poolName
          + " errMsg=" + ex.getMessage());
      com.adventnet.wms.servercommon.stats.influx.StatsDB.recordError(
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.getModuleCode(),
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.SEND_CB_NOTIFY_FAILED.getErrorCode(),
          1);
      throw ex;
    }
    return result;
  }

  private static String getRequestSource(String wcpApiUri, String apiName, String prd, String remoteIp, String poolName) {
    StringBuilder reqSource = new StringBuilder();
    reqSource.append(wcpApiUri);
    reqSource.append("|");
    reqSource.append(apiName);
    reqSource.append("-");
    reqSource.append(prd);
    reqSource.append("|");
    reqSource.append(remoteIp);
    reqSource.append("|");
    reqSource.append(poolName);
    return reqSource.toString();
  }

  /**
   * Picks a reqSource uniformly from the list for the lower-cased source. A reqSource that appears
   * twice is twice as likely, e.g. [r1, r1, r2] returns r1 two times in three. An empty list
   * throws.
   */
  private static String getRandomReqSource(String source) throws Exception {
    ArrayList<String> reqSourceList = prdReqSourceMap.get(source.toLowerCase());
    if(reqSourceList.isEmpty()){
      throw new Exception("No valid reqSource found. reqSourceList is empty. source="+source);
    }

    int minValue = 0;
    int randomIndex = 0;
    int maxValue = reqSourceList.size();
    // A single entry is returned without drawing; otherwise nextInt(maxValue) yields an index from
    // 0 to size − 1.
    if (maxValue > 1) {
      randomIndex = minValue + random.nextInt(maxValue - minValue);
    }
    return reqSourceList.get(randomIndex); 
  }

  /**
   * Returns the prd's first registered remote ip, or null when the prd has no list.
   */
  protected static String getRemoteIp(String prd) {
    if(prdRemoteipMap.containsKey(prd)){
      return prdRemoteipMap.get(prd).get(0);
    } else {
      return null;
    }
  }

  /**
   * Each id is "prd@reqid@expiry". Expired ids have their future removed and completed with a 408
   * "request_timeout" response, and the tracker entry is removed; ids not yet expired are touched
   * so the tracker keeps them. A malformed id ends the loop early, leaving later ids unprocessed,
   * and the method returns true either way.
   */
  public static boolean invalidateWCPCBRequest(ArrayList<Object> list) {
    try {
      Iterator<Object> itr = list.iterator();
      while (itr.hasNext()) {
        String id = (String) itr.next();
        String splt[] = id.split("@");
        long expTime = Long.parseLong(splt[2]);
        if (System.currentTimeMillis() > expTime) {
          WCPFuture future = removeWCPFutureObj(splt[1]);
          if (future != null) {
            WCPResponse response = new WCPResponse(null, null);
            response.setResponseCode("408");
            response.setResponseStr("request_timeout");
            future.setResponse(response);
            logger.info("WCPCBRequest Canceled due to timeout. reqid=" + splt[1]);
          }
          WCPCBReqTimeOutListener.TRACKER.remove(expTime, id);
        } else {
          WCPCBReqTimeOutListener.TRACKER.touch(expTime, id);
        }
      }
    } catch (Exception ex) {
      logger.log(Level.SEVERE, "NSERR--> Error while invalidating WCPCBRequest. " + list, ex);
    }
    return true;
  }

  /**
   * Returns and forgets the pending future, or null if it already completed, timed out or was
   * never registered.
   */
  public static WCPFuture removeWCPFutureObj(String reqid) {
    return wcpCBRequestMap.remove(reqid);
  }

  public static WCPFuture getWCPFutureObj(String reqid) {
    return wcpCBRequestMap.get(reqid);
  }

  /**
   * A malformed id counts as expired.
   */
  public static boolean isWCPCBReqExpired(String id) {
    try {
      String splt[] = id.split("@");
      long expTime = Long.parseLong(splt[2]);
      if (System.currentTimeMillis() > expTime) {
        return true;
      }
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception while checking isWCPCBReqExpired", e);
      return true;
    }
    return false;
  }

  /**
   * True only while the expiry time in the id has not passed and the reqid still has a pending
   * future; malformed ids give false.
   */
  public static boolean isValidCBRequest(String id) {
    try {
      String splt[] = id.split("@");
      long expTime = Long.parseLong(splt[2]);
      if (System.currentTimeMillis() > expTime) {
        return false;
      }
      return wcpCBRequestMap.containsKey(splt[1]);
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception in isValidRequest", e);
    }
    return false;
  }

  /**
   * id is "reqSource@sid@reqid", the reqid form writePacket stamps on callback requests. Only
   * CB_RESPONSE packets whose reqid still has a pending future are queued on the handler, keyed by
   * reqSource; the future itself is left in the map here.
   */
  public static void receiveCBResponse(String id, WCPPacket packet) {
    String[] data = id.split("@");
    String reqSource = data[0];
    String sid = data[1];
    String reqid = data[2];
    if (wcpCBRequestMap.get(reqid) != null) {
      try {
        if (packet != null && packet.getPacketType() == WCPPacketTypes.CB_RESPONSE) {
          cbResponseHandler.putData(reqSource, packet);
        }
      } catch (Exception ex) {
        logger.log(Level.SEVERE, "[Exception - processWCPCBRequestData][" + reqSource + "][" + ex.getMessage() + "]", ex);
      }
    } else {
      logger.info("[WCP][No WCPFutureObject WCPCBRequest][" + reqSource + "][" + sid + "][" + reqid + "]");
    }
  }

  public static boolean isInitialised() {
    return initialized;
  }

  /**
   * Number of callback responses queued but not yet handled.
   */
  public static long getCBResponseHandlerQueueSize() {
    return cbResponseHandler.getQueueSize();
  }

 
  /**
   * Sends a NOTIFY packet through a random reqSource of "apiName-prd". An empty prd throws,
   * failures are recorded and rethrown, and a packet that was not written only logs a warning
   * because nothing is returned.
   */
  @Deprecated
  protected static void sendCBNotifyDataToAPI(String apiName, String prd, int dataType, String data) throws Exception {
  
    if (!WCPDispatcher.isInitialized()) {
      throw new Exception("WCP not Initialized-sendCBRequest");
    }
    if (CommonUtil.isEmpty(prd)) {
      throw new Exception("Prd is null");
    }
  
    boolean result = false;
    String reqSource = null;
    try {
      WCPPacket packet = WCPPacketizer.getPacketFromData(-1, WCPPacketTypes.NOTIFY, 0, null, dataType, data);
      reqSource = getRandomReqSource((apiName+"-"+prd).toLowerCase()); 
      result = writePacket("api", reqSource, packet);
    } catch (Exception ex) {
      logger.info("Exception - sendCBNotifyDataToAPI prd=" + prd +" reqSource="+reqSource+ " errMsg=" + ex.getMessage());
      com.adventnet.wms.servercommon.stats.influx.StatsDB.recordError(
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.getModuleCode(),
          com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM.SEND_CB_NOTIFY_TO_API_FAILED.getErrorCode(),
          1);
      throw ex;
    } finally {
      if (!result) {
        logger.warning("WCPERR--> sendCBNotifyDataToAPI failed. prd="+prd+" reqSource="+reqSource);
      }
    }
  }
}
