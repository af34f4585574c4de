/*
 * Holds the SCNEngine instances for one product, one per "category.listener" pair, and forwards
 * each call to the engine for that pair. Engines are created on a pair's first registration and
 * share the manager's sentMap. Calls naming an unknown pair are ignored, except sending, which
 * throws.
 */
package com.adventnet.wms.servercommon.components.scn.als.nfe;

import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.common.service.callback.CallBackSubscriber;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class SCNManager {

    private static Logger logger = Logger.getLogger(SCNManager.class.getName());

    private String prd;
    private ConcurrentHashMap<String, String> sentMap;

    private ConcurrentHashMap<String, SCNEngine> nfeEngineMap = new ConcurrentHashMap();

    protected SCNManager(String prd, ConcurrentHashMap<String, String> sentMap) {
        this.prd = prd;
        this.sentMap = sentMap;
        logger.info("Nfe --> new NotificationManager started prd = " + prd);
    }

    protected void registerIP(CallBackSubscriber subscriber) {
        // This key must match the name that events report through getEngine and that SCNEngine
        // stores in sentMap.
        String engineName = subscriber.getCategory() + "." + subscriber.getListener();

        SCNEngine engine = nfeEngineMap.get(engineName);
        if (engine == null) {
            // Checked again under the lock so that concurrent first registrations create a single
            // engine.
            synchronized (nfeEngineMap) {
                engine = nfeEngineMap.get(engineName);
                if (engine == null) {
                    // The engine is built from the subscriber's own product.
                    engine = new SCNEngine(subscriber.getPrd(), subscriber.getCategory(), subscriber.getListener(), sentMap);
                    nfeEngineMap.put(engineName, engine);
                }
            }
        }
        engine.registerIP(subscriber);

    }

    protected void removeIP(CallBackSubscriber subscriber) {
        String engineName = subscriber.getCategory() + "." + subscriber.getListener();

        SCNEngine engine = nfeEngineMap.get(engineName);
        if (engine != null) {
            engine.removeIP(subscriber);
        }
    }

    protected void removeIP(String nfeEngine, String appServerIP) {
        if (nfeEngineMap.containsKey(nfeEngine)) {
            nfeEngineMap.get(nfeEngine).removeIP(appServerIP);
        }
    }

    protected void block(String nfeEngine, String appServerIP) {
        if (nfeEngineMap.containsKey(nfeEngine)) {
            nfeEngineMap.get(nfeEngine).block(appServerIP);

        }
    }

    protected void unblock(String nfeEngine, String appServerIP) {
        if (nfeEngineMap.containsKey(nfeEngine)) {
            nfeEngineMap.get(nfeEngine).unblock(appServerIP);

        }
    }

    /**
     * drain lets the dispatcher empty its queue before exiting, but the engine leaves the map at
     * once, so later sends for it throw and late replies for it are ignored.
     */
    protected void remove(String nfeEngine) {
        if (nfeEngineMap.containsKey(nfeEngine)) {
            nfeEngineMap.get(nfeEngine).drain();
            // close in drain
            nfeEngineMap.remove(nfeEngine);
        }
    }

    protected void close() {
        for (Map.Entry<String, SCNEngine> entry : nfeEngineMap.entrySet()) {
            entry.getValue().close();
        }
    }

    /**
     * Unlike remove, this keeps the engine in the map.
     */
    protected void close(String nfeEngine) {
        if (nfeEngineMap.containsKey(nfeEngine)) {
            nfeEngineMap.get(nfeEngine).close();
        }
    }

    protected void sendCBNotification(WMSServiceCBEvent event) throws WMSException {
        // Routes by the event's engine name; an unknown pair throws WMSException.
        String nfeEngine = event.getEngine();
        if (nfeEngineMap.containsKey(nfeEngine)) {
            nfeEngineMap.get(nfeEngine).sendCBNotification(event);
        } else {
            throw new WMSException("Engine - " + nfeEngine + " is not registered");
        }
    }

    protected void updateResponse(String nfid, String appServerIP, String nfeEngine) {
        if (nfeEngineMap.containsKey(nfeEngine)) {
            nfeEngineMap.get(nfeEngine).updateResponse(nfid, appServerIP);
        }
    }
}
