/*
 * Static entry point that routes callback notifications to one NotificationManager per category
 * name. startEngine must run first for a given manager and engine name, because sendCBNotification
 * throws WMSException when the event's category has no manager. Every manager is built with the
 * same sentMap, so isPendingResponse answers for notification ids across all managers. Response
 * updates for an unknown manager are silently dropped.
 */
package com.adventnet.wms.servercommon.components.scn;

import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class NotificationExecutorService {

    private static Logger logger = Logger.getLogger( NotificationExecutorService.class.getName() );

    private static ConcurrentHashMap<String, NotificationManager> nfeManagerMap = new ConcurrentHashMap<String, NotificationManager>();
    /**
     * isPendingResponse treats an nfid key present here as a notification still awaiting its
     * response.
     */
    private static ConcurrentHashMap<String, String> sentMap = new ConcurrentHashMap<String, String>();

    public static void startEngine(String managerName, String engineName, int maxCount, int responseThreads, int timeoutInSecs, int retryCount, CallBackListener listener) throws Exception{

        // An existing manager is reused, so maxCount and responseThreads take effect only on the
        // first call for a managerName.
        NotificationManager manager = nfeManagerMap.get(managerName);
        if (manager == null) {
            synchronized (nfeManagerMap) {
                manager = new NotificationManager(managerName, maxCount, responseThreads, sentMap);
                nfeManagerMap.put(managerName, manager);
            }
        }
        manager.startEngine(engineName, timeoutInSecs, retryCount, listener);
    }

    public static void sendCBNotification(WMSServiceCBEvent event) throws WMSException {
        // The event's category selects the manager here, and its listener field then selects the
        // engine inside that manager.
        String manager = event.getCategory();
        if (nfeManagerMap.containsKey(manager)) {
            nfeManagerMap.get(manager).sendCBNotification(event);
        } else {
            throw new WMSException("manager - " + manager + " not registered");
        }
    }

    public static void updateResponse(String managerName, String engineName, String nfid) {
        if (nfeManagerMap.containsKey(managerName)) {
            nfeManagerMap.get(managerName).updateResponse(nfid, engineName);
        }
    }

    public static void updateResponse(WMSServiceCBEvent event) {
        String managerName = event.getCategory();
        if (nfeManagerMap.containsKey(managerName)) {
            nfeManagerMap.get(managerName).updateResponse(event);
        }
    }

    public static void close() {

        for (String manager : nfeManagerMap.keySet()) {
            nfeManagerMap.get(manager).close();
        }

    }

    public static boolean isPendingResponse(String nfid) {
        return sentMap.containsKey(nfid);
    }

}
