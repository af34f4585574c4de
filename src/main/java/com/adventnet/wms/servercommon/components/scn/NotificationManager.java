/*
 * Holds the engines of one manager name and forwards each event to an engine chosen by the event's
 * listener field. Each engine is created once per name, using this manager's maxCount and
 * maxResponseCount and the sentMap shared from NotificationExecutorService. Sending to an
 * unregistered engine throws WMSException, while a response update for one is ignored. close
 * forwards to every registered engine.
 */
package com.adventnet.wms.servercommon.components.scn;

import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class NotificationManager {

    private static Logger logger = Logger.getLogger(NotificationManager.class.getName());

    /**
     * Category name that NotificationExecutorService keys this manager by; it is passed to every
     * engine this manager creates.
     */
    private String manager;
    private int maxCount;
    private int maxResponseCount;


    /**
     * Map is associated with the NFE engine to forward the {@link WMSServiceCBEvent} based on the engine
     */
    private ConcurrentHashMap<String, NotificationEngine> nfeEngineMap = new ConcurrentHashMap<String, NotificationEngine>();

    private ConcurrentHashMap<String, String> sentMap;


    protected NotificationManager(String manager, int maxCount, int maxResponseCount, ConcurrentHashMap<String, String> sentMap) {
        this.manager = manager;
        this.sentMap = sentMap;
        this.maxCount = maxCount;
        this.maxResponseCount = maxResponseCount;
        logger.info("Nfe --> new NotificationManager started manager = " + manager);
    }

    protected void startEngine(String engineName, int timeoutInSecs, int retryCount, CallBackListener listener) throws Exception {
        // A repeated call for an existing engineName keeps the old engine, so the new timeout,
        // retry count and listener are ignored.
        NotificationEngine engine = nfeEngineMap.get(engineName);
        if (engine == null) {
            synchronized (nfeEngineMap) {
                engine = new NotificationEngine(manager, engineName, maxCount, maxResponseCount, listener, timeoutInSecs, retryCount, sentMap);
                nfeEngineMap.put(engineName, engine);
            }
        }
    }

    protected void sendCBNotification(WMSServiceCBEvent event) throws WMSException {
        String nfeEngine = event.getListener();
        if (nfeEngineMap.containsKey(nfeEngine)) {
            nfeEngineMap.get(nfeEngine).sendCBNotification(event);
        } else {
            throw new WMSException("Engine - " + nfeEngine + " is not registered");
        }
    }

    /**
     * nfid comes first here, the reverse of
     * NotificationExecutorService.updateResponse(managerName, engineName, nfid), which swaps the
     * two when calling.
     */
    protected void updateResponse(String nfid, String nfeEngine) {
        if (nfeEngineMap.containsKey(nfeEngine)) {
            nfeEngineMap.get(nfeEngine).updateResponse(nfid);
        }
    }

    protected void updateResponse(WMSServiceCBEvent event) {
        String nfeEngine = event.getListener();
        if (nfeEngineMap.containsKey(nfeEngine)) {
            nfeEngineMap.get(nfeEngine).updateResponse(event);
        }
    }

    protected void close() {
        // Iterating a ConcurrentHashMap key set does not throw if engines are added while close
        // runs.
        for (String engine : nfeEngineMap.keySet()) {
            nfeEngineMap.get(engine).close();
        }
    }

}
