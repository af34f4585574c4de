/*
 * Static entry point that sets up the WCP transport for product callbacks and routes each callback
 * operation to a per-product SCNManager. initialise registers the session listener, the "scn-isc"
 * connection pool, the "scn/callback" listener and the incoming servlets. registerIP lazily
 * creates the manager for a product. Every other method looks that manager up by product and
 * delegates to it. All managers share one sentMap, which updateResponse uses to find the engine
 * that sent a notification. sendCBNotification throws for a product that was never registered,
 * while the other lookups silently do nothing.
 */
package com.adventnet.wms.servercommon.components.scn.als.nfe;

import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.common.service.callback.CallBackSubscriber;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServletMapper;
import com.adventnet.wms.servercommon.components.scn.als.wcp.listener.ServiceMessageListener;
import com.adventnet.wms.servercommon.components.scn.als.wcp.listener.WCPAPISessionListener;
import com.adventnet.wms.servercommon.components.scn.als.wcp.servlet.RegisterNFSubscriber;
import com.adventnet.wms.servercommon.components.scn.als.wcp.servlet.ServiceMessageServlet;
import com.adventnet.wms.servercommon.dc.DC;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

// Notification flow in ALS
public class SCNExecutorService {

    private static Logger logger = Logger.getLogger(SCNExecutorService.class.getName());
    /**
     * Holds one manager per product key. Entries are added only in registerIP and never removed,
     * so the containsKey-then-get pairs below cannot see an entry vanish between the two calls.
     */
    private static ConcurrentHashMap<String, SCNManager> nfeManagerMap = new ConcurrentHashMap();
    /**
     * Every manager receives this same map, and updateResponse reads it by notification id to get
     * an engine name.
     */
    private static ConcurrentHashMap<String, String> sentMap = new ConcurrentHashMap();

	//initialise WCP session listener, connection pool and servlets
    public static boolean initialise() {
        // Any exception makes the method return false, but steps that already ran, such as the
        // registered session listener or the created pool, stay in place.
        try {
            // The returned state is only logged and does not stop initialisation.
            boolean wcpSessionListenerState = WCPSessionManager.registerSessionListener(new WCPAPISessionListener());
            logger.info("SCNExecutorService--> WCP Session listener initialized " + wcpSessionListenerState);
			
			//create wcp connection pool with prd scn-isc
            int status = new WCPConnPoolConfig("scn-isc", DC.getServertype(), DC.getServertype(), DC.getCluster()).setContext("scn/callback").enableAR(true).create();
			//register listener for scn/callback to process the notifications
            WCPSessionManager.registerListener("scn/callback", new ServiceMessageListener());
            WCPSessionManager.setCBResponseHandlerPoolSize(5, 15);
            logger.info("SCNExecutorService--> WCP Connection Pool created status=" + status);
            logger.info("SCNExecutorService--> Initialised successfully");

			//register servlets for incoming requests
            Properties servletMapping = new Properties();
            servletMapping.put("scn/registerservicecb", RegisterNFSubscriber.class.getName());
            servletMapping.put("scn/sendcbtoals", ServiceMessageServlet.class.getName());
            // Each key is a request path and each value is the class name of the servlet that
            // handles it.
            WCPServletMapper.initialize(servletMapping);
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "SCNError--> Exception inside initialisation of SCNExecutorService", e);
        }
        return false;
    }

	//register application server IP that will receive the notification
    public static void registerIP(CallBackSubscriber subscriber) {
	//get product name
        String prd = subscriber.getPrd();
	//get already registered manager for this prd
        SCNManager manager = nfeManagerMap.get(prd);
            // The second get inside the lock stops two first registrations for the same product
            // from both creating a manager. Without it, one put would overwrite the other and lose
            // the IPs already registered on it.
            if (manager == null) {
                synchronized (nfeManagerMap) {
                    manager = nfeManagerMap.get(prd);
		//if not exist create a new manager
                    if (manager == null) {
                        manager = new SCNManager(prd, sentMap);
                        nfeManagerMap.put(prd, manager);
                    }
                }
            }
			//register the IP to manager
            manager.registerIP(subscriber);
    }

    public static void removeIP(CallBackSubscriber subscriber) {
        String prd = subscriber.getPrd();
        SCNManager manager = nfeManagerMap.get(prd);
        if (manager != null) {
            manager.removeIP(subscriber);
        }
    }

    public static void removeIP(String prd, String engine, String appServerIP) {
        // A null engine or an unknown product ignores the call.
        if (engine != null  && nfeManagerMap.containsKey(prd)) {
			nfeManagerMap.get(prd).removeIP(engine, appServerIP);
        }
    }

	// mark the application server as failed to receive notifications
    public static void block(String prd, String engine, String appServerIP) {
        if (engine != null  && nfeManagerMap.containsKey(prd)) {
            nfeManagerMap.get(prd).block(engine, appServerIP);
        }
    }

	// mark the failed application server as healthy back to receive notifications
    public static void unblock(String prd, String engine, String appServerIP) {
        if (engine != null  && nfeManagerMap.containsKey(prd)) {
            nfeManagerMap.get(prd).unblock(engine, appServerIP);
        }
    }

    /**
     * Throws WMSException when no subscriber of the product has registered. For example, prd "x"
     * with no prior registerIP call produces "Prd - x not registered".
     */
    public static void sendCBNotification(WMSServiceCBEvent event) throws WMSException {
        String prd = event.getPrd();
        if (nfeManagerMap.containsKey(prd)) {
            nfeManagerMap.get(prd).sendCBNotification(event);
        } else {
            throw new WMSException("Prd - " + prd + " not registered");
        }
    }

    public static void updateResponse(String prd, String nfid, String appServerIP) {
		
        // An unknown notification id yields a null engine, and the response is dropped without
        // error.
        String engine = sentMap.get(nfid);
        if (engine != null && nfeManagerMap.containsKey(prd)) {
            nfeManagerMap.get(prd).updateResponse(nfid, appServerIP, engine);
        }
    }

    /**
     * Unlike removeIP, block and unblock, this passes the engine through without a null check.
     */
    public static void remove(String prd, String engine) {
        if (nfeManagerMap.containsKey(prd)) {
            nfeManagerMap.get(prd).remove(engine);
        }
    }

    /**
     * Closes each manager but leaves it in the map, so later calls for that product still reach
     * the closed manager.
     */
    public static void close() {
        for (Map.Entry<String, SCNManager> entry : nfeManagerMap.entrySet()) {
            entry.getValue().close();
        }
    }

    /**
     * Closes only the given engine of one product. An unknown product is ignored.
     */
    public static void close(String prd, String engine) {
        if (nfeManagerMap.containsKey(prd)) {
            nfeManagerMap.get(prd).close(engine);
        }
    }
}
