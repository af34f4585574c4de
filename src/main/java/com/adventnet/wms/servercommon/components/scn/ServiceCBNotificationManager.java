/*
 * Entry point for service callback notifications. It sets up the Redis-backed subscriber and
 * connection state, the executor and dispatcher, and Influx stats, then routes each outgoing
 * callback event to the server that owns it. Listeners register by category and listener name,
 * with one optional default listener as fallback. sendCBEvent stamps the event and either forwards
 * it over WCP to the owning server or hands it to the local executor. handleResponse and
 * preProcess look up the listener by event.getEngine() and delegate to it.
 */
package com.adventnet.wms.servercommon.components.scn;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.common.service.callback.CallBackSubscriber;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.scn.als.CallBackListener;
import com.adventnet.wms.servercommon.components.scn.als.DefaultCallBackListener;
import com.adventnet.wms.servercommon.components.scn.als.SCBRedisHandler;
import com.adventnet.wms.servercommon.components.scn.als.SCNConstants;
import com.adventnet.wms.servercommon.components.scn.als.SCNDistributionManager;
import com.adventnet.wms.servercommon.components.scn.als.SCNSubscriberInfo;
import com.adventnet.wms.servercommon.components.scn.als.WCPConnectionInfo;
import com.adventnet.wms.servercommon.components.scn.als.nfe.SCNDispatcher;
import com.adventnet.wms.servercommon.components.scn.als.nfe.SCNExecutorService;
import com.adventnet.wms.servercommon.components.scn.als.redis.SCBRedisUtil;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceCBNotificationManager {

	private static Logger logger = Logger.getLogger(ServiceCBNotificationManager.class.getName());

	/**
	 * Keyed by category + "." + listener, so category "chat" and listener "msg" give "chat.msg";
	 * registering the same pair again replaces the earlier listener.
	 */
	private static ConcurrentHashMap<String, CallBackListener> listenerMap = new ConcurrentHashMap<String, CallBackListener>();

	/**
	 * Fallback used by sendCBEvent, handleResponse and preProcess when no keyed listener matches;
	 * null means there is none.
	 */
	private static DefaultCallBackListener defaltListener = null;

	/**
	 * Runs the setup steps in order and returns true only if every step completes; any exception
	 * is logged and gives false, and the steps already done stay done.
	 */
	public static boolean initialise(SCBRedisHandler redisHandler) {
		try {
			SCBRedisUtil.initialize(redisHandler);
			WCPConnectionInfo.initialise();
			SCNSubscriberInfo.initialise();

			// Each known subscriber is registered with the executor before the executor itself is
			// initialised.
			List<CallBackSubscriber> subscriberList = SCNSubscriberInfo.getALLSubscriberDetails();
			for (CallBackSubscriber subscriber : subscriberList) {
				SCNExecutorService.registerIP(subscriber);
			}

			SCNExecutorService.initialise();
			SCNDispatcher.initialize();

			initInfluxStatsConf();

			logger.info("CallBackExecutorService is initialized");
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "CB_ERR -->  Unable to initialise  CallBackExecutorService ", e);
		}
		return false;
	}

	public static void registerListener(CallBackListener listener) {
		listenerMap.put(listener.getCategory() + "." + listener.getListener(), listener);
	}

	public static void registerDefaultListener(DefaultCallBackListener listener) {
		defaltListener = listener;
	}

	/**
	 * Stamps the source IP, the cluster and a retry count of "1" before routing.
	 */
	public static void sendCBEvent(WMSServiceCBEvent event) {
		try {
			event.setSourceIP(SCNDistributionManager.getServerIp());
			event.setSourceCluster(DC.getCluster());
			event.setRetryCount("1");
			// The keyed check uses event.getEngine(), so a specific listener enables a response
			// only when that value equals its category.listener key; a default listener enables it
			// for every event.
			if (listenerMap.containsKey(event.getEngine()) || (defaltListener != null)) {
				event.enableResponse();
			}

			// The SCN routing key picks the owning server. Another server gets the event
			// serialised over the ISC pool as a store-and-send request; this server hands it to
			// the local executor.
			String serverip = SCNDistributionManager.getServer(event.getSCNRkey());
			if (SCNDistributionManager.getServerIp().equals(serverip) == false) {
				WCPDispatcher.sendData(SCNConstants.WCP.ISC_CONN_POOL, serverip, SCNConstants.WCP.DataType.STORE_AND_SEND_CB_REQUEST_TO_API, HttpDataWraper.getString(event));
			} else {
				SCNExecutorService.sendCBNotification(event);
			}
		} catch (WMSException e) {
			event.setResponseCode("501");
			StatsDB.addData("scn_reponse", event.getAPIName(), event.getPrd(), event.getCategory(), event.getListener(), "501", event.getAppServerIp(), 1);
			handleResponse(event);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "CB_ERR --> Unable to send service cb category " + event.getCategory() + " listener = " + event.getListener() + " prd = " + event.getPrd(), e);
		}
	}

	/**
	 * Forwards the product, ALS nfid and app server IP of an answered event to the executor;
	 * failures are logged, not thrown.
	 */
	public static void updateResponse(WMSServiceCBEvent event) {
		try {
			SCNExecutorService.updateResponse(event.getPrd(), event.getALSNfid(), event.getAppServerIp());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "CB_ERR -->  Unable to update response to nfe cb category " + event.getCategory() + " listener = " + event.getListener() + " prd = " + event.getPrd(), e);
		}
	}

	/**
	 * Passes the event to the listener keyed by event.getEngine(), else to the default listener;
	 * with neither, the event is dropped without notice.
	 */
	public static void handleResponse(WMSServiceCBEvent event) {
		try {
			CallBackListener listener = listenerMap.get(event.getEngine());
			if (listener != null) {
				listener.handleResponse(event);
			} else if (defaltListener != null) {
				defaltListener.handleResponse(event);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "CB_ERR --> Exception in handling response to nfe cb category " + event.getCategory() + " listener = " + event.getListener() + " prd = " + event.getPrd(), e);

		}
	}

	/**
	 * Returns the keyed listener's verdict, else the default listener's, and true when neither
	 * exists; an exception gives false.
	 */
	public static boolean preProcess(WMSServiceCBEvent event) {
		try {
			CallBackListener listener = listenerMap.get(event.getEngine());
			if (listener != null) {
				return listener.preProcess(event);
			} else if (defaltListener != null) {
				return defaltListener.preProcess(event);
			}
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "CB_ERR --> Exception in pre processing to nfe cb category " + event.getCategory() + " listener = " + event.getListener() + " prd = " + event.getPrd(), e);
		}

		return false;
	}

	/**
	 * Registers four stats definitions by key and starts StatsDB only if StatsConf accepts them;
	 * scn_reponse is the key that sendCBEvent counts failures under.
	 */
	private static void initInfluxStatsConf() {
		Hashtable<String, String> statsDefs = new Hashtable<>();
		String statsDef = "[[\"qos\",\"qos_scn\",\"\",\"scn_subscriber_info\",false],[\"api\",\"prd\",\"category\",\"listener\",\"operation\"],[\"appserverip\"],[\"count\"]]";
		statsDefs.put("scn_subscriber_info", statsDef);

		statsDef = "[[\"qos\",\"qos_scn\",\"\",\"als_nfe_in_stats\",false],[\"api\",\"prd\",\"category\",\"listener\"],[],[\"count\"]]";
		statsDefs.put("als_nfe_in_stats", statsDef);

		statsDef = "[[\"qos\",\"qos_scn\",\"\",\"als_nfe_out_stats\",false],[\"api\",\"prd\",\"category\",\"listener\"],[\"appserverip\"],[\"count\"]]";
		statsDefs.put("als_nfe_out_stats", statsDef);

		statsDef = "[[\"qos\",\"qos_scn\",\"\",\"als_scn_reponse\",false],[\"api\",\"prd\",\"category\",\"listener\",\"response\"],[\"appserverip\"],[\"count\"]]";
		statsDefs.put("scn_reponse", statsDef);

		if (StatsConf.loadStatsKeyDef(statsDefs)) {
			StatsDB.initialize();
			logger.log(Level.INFO, "[CallBackExecutorService - Influx Stats Initialized!!]");
		}
	}

}
