/*
 * Queues callback events per product in disk-backed buffered queues and sends them over WCP to the
 * servicecb service, limiting how many sends each product can have waiting for a reply.
 * sendCBNotification enqueues an event and, while the product's count is below dispatchCount,
 * submits a DispatchHandler to the shared executor. Each handler takes one event, asks the
 * listener through NFETask whether to send it, and records its nfid in sentMap. A reply reaching
 * updateResponse removes that entry and then either starts the next handler for the product or
 * gives back the slot. When response threads are configured, replies are also queued for
 * ResponseTask, which calls the listener or re-enqueues timed-out events.
 */
package com.adventnet.wms.servercommon.components.scn;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.executor.WMSThreadPoolExecutor;
import com.adventnet.wms.servercommon.components.executor.WmsTask;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.io.File;
import java.net.InetAddress;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NotificationEngine {

    private static Logger logger = Logger.getLogger(NotificationEngine.class.getName());

    private String manager;
    private String engine;
    /**
     * Upper limit on handlers one product may have submitted or awaiting a reply at once; each
     * PRDManager counts against it separately.
     */
    private int dispatchCount;
    private int responseThreadsCount;
    private String serverip;
    /**
     * Set only when responseThreads is positive; it decides whether the response queue and
     * executor exist and whether sent events ask for a response.
     */
    private boolean isResponseEnabled = false;
    private int timeoutInSecs;
    private int maxRetryCount;
    private String cluster;
    private NotificationEngineTask task;

    /**
     * Manager is associated with the productId to forward the {@link WMSServiceCBEvent} based on the PRD.
     */
    private ConcurrentHashMap<String, PRDManager> prdMap = new ConcurrentHashMap<String, PRDManager>();

    /**
     * Maps each sent event's nfid to its product while a reply is awaited; it is supplied by the
     * caller, so other code may hold the same map.
     */
    private ConcurrentHashMap<String, String> sentMap;

    /**
     * Work queue of the dispatch executor; it holds DispatchHandler runnables, not the events
     * themselves.
     */
    private BlockingQueue<Runnable> freePRDQueue = new LinkedBlockingQueue<Runnable>();

    private ThreadPoolExecutor executor;

    private BufferedQueue responseQueue;

    private WMSThreadPoolExecutor responseExecutor;

    private CallBackWCPListener cblistener;

    /**
     * Constructor used to create NFE engine
     */
    protected NotificationEngine(String manager, String engine, int dispatchCount, int responseThreads, CallBackListener listener, int timeoutInSecs, int retryCount, ConcurrentHashMap<String, String> sentMap) throws Exception {

        this.manager = manager;
        this.engine = engine;
        this.timeoutInSecs = timeoutInSecs;
        this.maxRetryCount=retryCount;

        this.dispatchCount = dispatchCount;
        this.responseThreadsCount = responseThreads;
        this.serverip = InetAddress.getLocalHost().getHostAddress();
        this.cluster = DC.getCluster();

        if (responseThreads > 0) {
            isResponseEnabled = true;
            StringBuffer strBuffer = new StringBuffer();
            strBuffer.append(manager).append("-").append(engine);
            // Replies are buffered on disk under the engine's own manager-engine directory, next
            // to the per-product queues.
            responseQueue = new BufferedQueue(ServerUtil.dataHome + "newbqueue" + File.separator + "nfe_api" + File.separator + manager + "-" + engine + File.separator + "response_tmp", "response", 1000, true, "SCN", strBuffer.toString());

            responseExecutor = new WMSThreadPoolExecutor("SCB/" + manager + "-" + engine + "-ResponseHandler", 1, this.responseThreadsCount, 30L, TimeUnit.SECONDS, responseQueue, new ResponseTask());
        }

        cblistener = new CallBackWCPListener(isResponseEnabled);

        this.sentMap = sentMap;

        // All products share this pool, whose maximum size is also dispatchCount.
        executor = new ThreadPoolExecutor(1, dispatchCount, 30L, TimeUnit.SECONDS, freePRDQueue, new NotificationThreadFactory("SCB/"+manager + "-" + engine));

        task = new NFETask(listener);

        logger.info("Nfe --> new NotificationEngine started engine = " + engine + " manager = " + manager);
    }

    /**
     * Method to add the event to the manager of its product id, creating the manager if absent
     *
     * @param event
     */
    protected void sendCBNotification(WMSServiceCBEvent event) {
        String prd = event.getPrd();
        // computeIfAbsent creates each product's manager and disk queue once even under concurrent
        // calls, so the following get returns that single instance.
        prdMap.computeIfAbsent(prd, PRDManager::new);
        prdMap.get(prd).add(event);

        StatsDB.addData("nfe_in_stats", event.getAPIName(), event.getPrd(), event.getCategory(), event.getListener(), 1);
    }

    /**
     * Only an nfid still present in sentMap is acted on; once removed, a later call with the same
     * nfid changes nothing.
     */
    protected void updateResponse(String nfid) {
        if (sentMap.containsKey(nfid)) {
            String prd = sentMap.remove(nfid);
            // The manager is recreated if absent so the slot bookkeeping still runs for that
            // product.
            prdMap.computeIfAbsent(prd, PRDManager::new);
            prdMap.get(prd).updateResponse();
        }
    }

    /**
     * Same slot release as the nfid overload, then the whole event goes to the response executor
     * so ResponseTask can act on its response code; without response threads nothing further
     * happens.
     */
    protected void updateResponse(WMSServiceCBEvent event) {
        String nfid = event.getNfid();
        if (sentMap.containsKey(nfid)) {
            String prd = sentMap.remove(nfid);
            prdMap.computeIfAbsent(prd, PRDManager::new);
            prdMap.get(prd).updateResponse();
        }
        if (responseExecutor != null) {
            responseExecutor.execute(event);
        }
    }

    /**
     * Stops the dispatch pool from accepting new handlers while already queued handlers still run;
     * product queues and the response executor are left as they are.
     */
    protected void close() {
        executor.shutdown();
    }

    /**
     * Holds one product's disk-backed queue and the number of its handlers currently submitted or
     * awaiting a reply.
     */
    private class PRDManager {

        private String prd;
        private AtomicInteger dispatchedCount = new AtomicInteger();

        private BufferedQueue prdDispatchQueue;

        PRDManager(String prd) {

            this.prd = prd;

            StringBuffer strBuffer = new StringBuffer();
            strBuffer.append(manager).append("-").append(engine);

            prdDispatchQueue = new BufferedQueue(ServerUtil.dataHome + "newbqueue" + File.separator + "nfe_api" + File.separator + manager + "-" + engine + File.separator + prd + "_tmp", prd, 1000, true, "SCN", strBuffer.toString());

        }

        void add(WMSServiceCBEvent event) {

            prdDispatchQueue.add(event);

            // A new handler starts only while under the limit; otherwise the event waits until
            // updateResponse reuses a finishing handler's slot. Example: with dispatchCount 2 and
            // three events added before any reply, two handlers are submitted and the third event
            // stays queued.
            if (dispatchedCount.get() < dispatchCount) {
                executor.execute(new DispatchHandler(prd));
                dispatchedCount.incrementAndGet();
            }
        }

        /**
         * Called when a handler of this product finishes its cycle: if events are waiting, the
         * slot is reused by submitting another handler and the count stays the same; with an empty
         * queue the slot is given back.
         */
        void updateResponse() {
            if (!prdDispatchQueue.isEmpty()) {
                executor.execute(new DispatchHandler(prd));
            } else {
                dispatchedCount.decrementAndGet();
            }
        }

        WMSServiceCBEvent getEvent() {
            // An empty result releases the slot through updateResponse, so a handler that finds
            // nothing does not keep the count raised.
            WMSServiceCBEvent event = (WMSServiceCBEvent) prdDispatchQueue.get(5);
            if (event == null) {
                updateResponse();
            }
            return event;
        }

    }

    private class DispatchHandler implements Runnable {

        private String prd;

        DispatchHandler(String prd) {
            this.prd = prd;
        }

        /**
         * Each handler sends at most one event, and its slot stays in use until updateResponse is
         * reached by a reply, a rejection here or an empty queue.
         */
        public void run() {
            try {
                PRDManager prdManager = prdMap.get(prd);
                WMSServiceCBEvent event = prdManager.getEvent();
                if (event != null) {
                    // A new random UUID is drawn for every send, so each retry of the same event
                    // carries a different nfid.
                    String nfid = geNfid();
                    event.setNfid(nfid);
                    if (task.handle(event)) {
                        dispatch(event);
                        // The nfid is recorded after dispatch returns, and updateResponse releases
                        // a slot only for nfids found in this map.
                        sentMap.put(nfid, prd);
                        NotificationTimeOutListener.add(event);
                    } else {
                        // A false from preProcess drops the event: it is counted as sent with a
                        // 412 response and its slot is released at once, with no further listener
                        // callback.
                        StatsDB.addData("nfe_out_stats", event.getAPIName(), event.getPrd(), event.getCategory(), event.getListener(), event.getAppServerIp(), 1);
                        StatsDB.addData("scn_reponse", event.getAPIName(), event.getPrd(), event.getCategory(), event.getListener(), "412", event.getAppServerIp(), 1);
                        prdManager.updateResponse();
                    }
                }
            } catch (Exception e) {
                // Exceptions from any step are logged with product, engine and manager instead of
                // propagating out of the pool thread.
                logger.log(Level.SEVERE, "NFE_ERR --> Exception in NFE Dispatcher prd = " + prd + " engine = " + engine + " manager = " + manager, e);
            }
        }
    }

    private class NotificationThreadFactory implements ThreadFactory {

        private int counter = 0;
        private String prefix = "";

        public NotificationThreadFactory(String prefix) {
            this.prefix = prefix;
        }

        public Thread newThread(Runnable r) {
            // Threads are named with a running number, such as SCB/manager-engine-0, then -1.
            return new Thread(r, prefix + "-" + counter++);
        }
    }

    /**
     * Adapts the optional CallBackListener to NotificationEngineTask; with no listener every event
     * is sent and every outcome is ignored.
     */
    private class NFETask implements NotificationEngineTask {

        private CallBackListener listener;

        public NFETask(CallBackListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean handle(WMSServiceCBEvent event) {
            if (listener != null) {
               return listener.preProcess(event);
            }
            return true;
        }

        @Override
        public void handleSuccess(WMSServiceCBEvent event) {
            if (listener != null) {
                listener.onSuccess(event, event.getResponseData());
            }
        }

        @Override
        public void handleFailure(WMSServiceCBEvent event) {
            if (listener != null) {
                listener.onFailure(event);
            }
        }

        @Override
        public void handleTimeOut(WMSServiceCBEvent event) {
            if (listener != null) {
                listener.onTimeout(event);
            }
        }

        public void handleNoRegisteration(WMSServiceCBEvent event) {
            if (listener != null) {
                listener.onCBNotRegistered(event);
            }
        }
    }

    private class ResponseTask implements WmsTask {

        public void handle(Object object) {

            WMSServiceCBEvent event = (WMSServiceCBEvent) object;
            String responseCode = String.valueOf(event.getResponseCode());
            // The code is compared as a string, so anything other than 200, 408 or 501 goes to the
            // failure branch.
            switch (responseCode) {

                case "200":

                    task.handleSuccess(event);

                    break;

                case "408":
                    // Retries while the count is at most maxRetryCount, and dispatch raises it
                    // before each send. Example: maxRetryCount 2 allows sends numbered 1, 2 and 3,
                    // and the third 408 reaches handleTimeOut.
                    if (Integer.parseInt(event.getRetryCount()) > maxRetryCount) {
                        task.handleTimeOut(event);
                    } else {
                        sendCBNotification(event);
                    }
                    break;

                // handleNoRegisteration is not declared by NotificationEngineTask, hence the cast
                // to NFETask.
                case "501":
                    ((NFETask) task).handleNoRegisteration(event);
                    break;

                default:
                    task.handleFailure(event);

            }
        }
    }

    /**
     * Prepares and sends one event whose nfid the caller has already set.
     */
    private void dispatch(WMSServiceCBEvent event) {

        // The retry count is kept as a decimal string: null becomes 1, and 1 becomes 2.
        if (event.getRetryCount() != null) {
            event.setRetryCount(Integer.toString(Integer.parseInt(event.getRetryCount()) + 1));
        } else {
            event.setRetryCount("1");
        }
        event.setSourceIP(serverip);
        event.setSourceCluster(cluster);

        // A response is requested only when this engine has response threads to handle it.
        if (isResponseEnabled) {
            event.enableResponse();
        }

        WCPRequest wcpRequest = new WCPRequest("scn/sendcbtoals");
        wcpRequest.setTimeOut(timeoutInSecs);
        wcpRequest.addHeader("nfid", event.getNfid());
        // Manager and engine travel as the category and listener headers, identifying this engine
        // to the receiver.
        wcpRequest.addHeader("category", manager);
        wcpRequest.addHeader("listener", engine);
        wcpRequest.setData(HttpDataWraper.getString(event));

        try {
            WCPDispatcher.sendRequest("servicecb", wcpRequest, cblistener);
            StatsDB.addData("nfe_out_stats", event.getAPIName(), event.getPrd(), event.getCategory(), event.getListener(), event.getAppServerIp(), 1);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "NFE_ERR --> Exception in NFE Dispatcher prd = " + event.getPrd() + " engine = " + engine + " manager = " + manager, e);
            StatsDB.addData("nfe_out_stats", event.getAPIName(), event.getPrd(), event.getCategory(), event.getListener(), event.getAppServerIp(), 1);
            StatsDB.addData("scn_reponse", event.getAPIName(), event.getPrd(), event.getCategory(), event.getListener(), "400", event.getAppServerIp(), 1);
            updateResponse(event);
        }
    }

    private static String geNfid() {
        return UUID.randomUUID().toString();
    }

}
