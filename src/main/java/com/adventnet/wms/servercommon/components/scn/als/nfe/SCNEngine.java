/*
 * Routes callback events for one product and one category/listener pair to registered
 * application-server IPs, and limits how many events each IP may have outstanding at once. Events
 * enter a buffered dispatch queue through sendCBNotification, and a dedicated Dispatcher thread
 * takes them out, runs the preprocessing check, picks a free IP slot and sends the event. Slots
 * are stored as repeated IP entries in freeIPQueue, while ipMap holds each IP's limit and
 * dispatchedIPMap its in-flight count. updateResponse returns a slot when a reply arrives.
 * Blocking parks an IP's limit in blockedIPMap and withdraws its slots until unblock or a new
 * registration restores them.
 */
package com.adventnet.wms.servercommon.components.scn.als.nfe;

import com.adventnet.wms.common.service.callback.CallBackSubscriber;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;
import com.adventnet.wms.servercommon.components.scn.ServiceCBNotificationManager;
import com.adventnet.wms.servercommon.components.scn.als.SCNSubscriberInfo;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SCNEngine {

    private static Logger logger = Logger.getLogger(SCNEngine.class.getName());

    private String prd;
    private String category;
    private String listener;
    private String engine;
    private String apiname;
    /**
     * Limit of concurrent outstanding events per active IP; an IP is dispatchable only while it is
     * present here.
     */
    private ConcurrentHashMap<String, Integer> ipMap = new ConcurrentHashMap();
    /**
     * Per-IP count of events sent but not yet answered; an entry can outlive the IP's removal from
     * ipMap while the count is above zero, so late replies are still accounted.
     */
    private ConcurrentHashMap<String, AtomicInteger> dispatchedIPMap = new ConcurrentHashMap();
    /**
     * IPs withdrawn by block, kept with the limit they had so that unblock can restore the same
     * number of slots.
     */
    private ConcurrentHashMap<String, Integer> blockedIPMap = new ConcurrentHashMap();
    /**
     * Shared with the manager: maps each outstanding notification id to this engine's name, and is
     * how updateResponse recognises a reply it is still waiting for.
     */
    private ConcurrentHashMap<String, String> sentMap;

    private BufferedQueue dispatchQueue;
    /**
     * Holds one copy of an IP per free slot, e.g. an IP registered with limit 3 appears three
     * times; take hands out a slot and updateResponse puts it back. Its monitor also guards
     * compound updates of ipMap and dispatchedIPMap.
     */
    private BlockingQueue<String> freeIPQueue = new LinkedBlockingQueue();
    private Dispatcher dispatcher;

    protected SCNEngine(String prd, String category, String listener, ConcurrentHashMap<String, String> sentMap) {
        this.prd = prd;
        this.category = category;
        this.listener = listener;
        this.sentMap = sentMap;
        // Same "category.listener" form that the manager uses as its map key and that dispatch
        // stores in sentMap.
        this.engine = category + "." + listener;

        // The queue's backing directory is per product and pair, e.g. category "c" and listener
        // "l" give nfe_api/<prd>/c-l_tmp under the server's newbqueue data directory.
        this.dispatchQueue = new BufferedQueue(ServerUtil.dataHome + "newbqueue" + File.separator + "nfe_api" + File.separator + prd + File.separator + category + "-" + listener + "_tmp", category + "-" + listener, 1000, true, "SCN", "Dispatch_Queue");
        // The dispatcher thread starts at once, before any IP is registered.
        dispatcher = new Dispatcher();
        dispatcher.start();
        logger.info("SCN --> new NotificationEngine started prd = " + prd + " category = " + category + " listener = " + listener);
    }

    protected void registerIP(CallBackSubscriber subscriber) {
        String ip = subscriber.getSubscriberIP();
        String apiname = subscriber.getAPIName();
        int maxConcurrrentCount = subscriber.getMaxConcurrentRequest();
        // Only a first registration of an IP sets its limit and adds slots; a repeat registration
        // while the IP is active leaves its existing limit and slots unchanged.
        synchronized (freeIPQueue) {
            if (!ipMap.containsKey(ip)) {
                ipMap.put(ip, maxConcurrrentCount);
                this.apiname = apiname; 
                dispatchedIPMap.put(ip, new AtomicInteger());
                for (int i = 0; i < maxConcurrrentCount; i++) {
                    freeIPQueue.add(ip);
                }
            }
        }
        // A blocked IP that registers again is unblocked; because ipMap already holds it by now,
        // unblock only logs and adds no second set of slots.
        if (blockedIPMap.containsKey(ip)) {
            unblock(ip);
        }
        logger.info("SCN --> new IP addeed prd = " + prd + " category = " + category + " listener = " + listener + " ip = " + ip + " count = " + maxConcurrrentCount);
    }

    protected void removeIP(CallBackSubscriber subscriber) {
        String ip = subscriber.getSubscriberIP();
        synchronized (freeIPQueue) {
            int maxConcurrrentCount = 0;
            if (ipMap.containsKey(ip)) {
                maxConcurrrentCount = ipMap.remove(ip);
            }
            // LinkedBlockingQueue.remove drops one occurrence per call; slots held by in-flight
            // events are not in the queue, and updateResponse does not put them back once the IP
            // has left ipMap.
            for (int i = 0; i < maxConcurrrentCount; i++) {
                freeIPQueue.remove(ip);
            }
            // The in-flight counter is dropped only when nothing is outstanding; otherwise
            // updateResponse deletes it when the last reply arrives.
            if (dispatchedIPMap.containsKey(ip)) {
                AtomicInteger i = dispatchedIPMap.get(ip);
                if (i.get() == 0) {
                    dispatchedIPMap.remove(ip);
                }
            }
        }
        SCNSubscriberInfo.removeSubscriberDetails(subscriber);
        blockedIPMap.remove(ip);

        // With no active or blocked IP left, interrupting the dispatcher wakes it from
        // freeIPQueue.take so it can answer a waiting event with 501.
        if (ipMap.isEmpty() && blockedIPMap.isEmpty()) {
            dispatcher.interrupt();
        }
        StatsDB.addData("scn_subscriber_info", apiname, prd, category, listener, "UNRegister", subscriber.getSubscriberIP(),1);
        logger.info("SCN --> new IP removed prd = " + prd + " category = " + category + " listener = " + listener + " ip = " + ip);
    }

    protected void removeIP(String ip) {
        synchronized (freeIPQueue) {
            int maxConcurrrentCount = 0;
            if (ipMap.containsKey(ip)) {
                maxConcurrrentCount = ipMap.remove(ip);
            }
            for (int i = 0; i < maxConcurrrentCount; i++) {
                freeIPQueue.remove(ip);
            }
            if (dispatchedIPMap.containsKey(ip)) {
                AtomicInteger i = dispatchedIPMap.get(ip);
                if (i.get() == 0) {
                    dispatchedIPMap.remove(ip);
                }
            }
        }
        // Subscriber details are removed by key, using the api name recorded by the latest
        // registration on this engine.
        SCNSubscriberInfo.removeSubscriberDetails(apiname,prd,category,listener,ip);
        blockedIPMap.remove(ip);

        if (ipMap.isEmpty() && blockedIPMap.isEmpty()) {
            dispatcher.interrupt();
        }
        StatsDB.addData("scn_subscriber_info", apiname, prd, category, listener, "UNRegister", ip,1);
        logger.info("SCN --> IP removed prd = " + prd + " category = " + category + " listener = " + listener + " ip = " + ip);
    }

    protected void block(String ip) {
        // The limit moves from ipMap to blockedIPMap; putIfAbsent keeps the limit already parked
        // if the IP is there. The IP's free slots are then withdrawn.
        int maxConcurrrentCount = ipMap.remove(ip);
        blockedIPMap.putIfAbsent(ip, maxConcurrrentCount);
        for (int i = 0; i < maxConcurrrentCount; i++) {
            freeIPQueue.remove(ip);
        }
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append("SCN -->  Blocked ip = ").append(ip).append("prd = ").append(prd).append(" engine = ").append(engine);
        logger.info(strBuffer.toString());
    }

    protected void unblock(String ip) {
        // Restores the parked limit as a fresh set of slots and a zeroed in-flight counter, unless
        // the IP is already active in ipMap.
        if (blockedIPMap.containsKey(ip)) {
            int maxConcurrrentCount = blockedIPMap.get(ip);
            synchronized (freeIPQueue) {
                if (!ipMap.containsKey(ip)) {
                    ipMap.put(ip, maxConcurrrentCount);
                    dispatchedIPMap.put(ip, new AtomicInteger());
                    for (int i = 0; i < maxConcurrrentCount; i++) {
                        freeIPQueue.add(ip);
                    }
                }
            }
            StringBuffer strBuffer = new StringBuffer();
            strBuffer.append("SCN -->  Unblocked ip = ").append(ip).append("prd = ").append(prd).append(" engine = ").append(engine);
            logger.info(strBuffer.toString());
        } else {
            StringBuffer strBuffer = new StringBuffer();
            strBuffer.append("SCN --> Unable to unblock ip = ").append(ip).append("prd = ").append(prd).append(" engine = ").append(engine);
            logger.info(strBuffer.toString());
        }
    }

    protected void sendCBNotification(WMSServiceCBEvent event) {
        StatsDB.addData("als_nfe_in_stats", event.getAPIName(), event.getPrd(), event.getCategory(), event.getListener(), 1);
        // The inbound count is recorded before queueing, so it includes events that preprocessing
        // later rejects.
        dispatchQueue.add(event);
    }

    protected void updateResponse(String nfid, String appServerIP) {
        // Only replies whose id is still in sentMap count, so a duplicate or unknown id changes
        // nothing.
        if (sentMap.containsKey(nfid)) {
            sentMap.remove(nfid);
            // For an active IP the slot goes back to freeIPQueue; for a removed IP with events
            // still outstanding only the counter drops, and its entry is deleted at zero.
            if (ipMap.containsKey(appServerIP)) {
                dispatchedIPMap.get(appServerIP).decrementAndGet();
                freeIPQueue.add(appServerIP);
            } else if (dispatchedIPMap.containsKey(appServerIP)) {
                if (dispatchedIPMap.get(appServerIP).decrementAndGet() == 0) {
                    dispatchedIPMap.remove(appServerIP);
                }
            }

        }
    }

    /**
     * Lets the dispatcher send the events already queued and then exit.
     */
    protected void drain() {
        dispatcher.drain();
    }

    /**
     * Stops the dispatcher after its current loop pass; queued events stay unsent.
     */
    protected void close() {
        dispatcher.close();
    }

    private class Dispatcher extends Thread {

        private boolean isActive = true;
        private boolean isDrain = false;

        public Dispatcher() {
            super("NFE/" + prd + "-" + category + "." + listener + "-dispatcher");
        }

        @Override
        public void run() {
            logger.info("SCN -->  Dispatcher Thread Started - " + prd + "-" + category + "." + listener);
            while (isActive) {
                try {
                    // The drain check comes before polling, so the thread exits only when nothing
                    // is left to send.
                    if (isDrain && dispatchQueue.isEmpty()) {
                        break;
                    } else {
                        WMSServiceCBEvent event = (WMSServiceCBEvent) dispatchQueue.poll();
                        if (event != null) {
                            // An event that fails preprocessing is not sent; it is only counted as
                            // output under response code 412.
                            if (ServiceCBNotificationManager.preProcess(event)) {
                                while (true) {
								
                                    String ip = null;
									// Checked on each pass, so an event waiting for a slot is
									// answered with 501 once every IP is gone; while some IPs are
									// only blocked, the thread keeps waiting in take.
									if (ipMap.isEmpty() && blockedIPMap.isEmpty()) {
											event.setResponseCode("501");
											SCNDispatcher.dispatchCBResponse(event);
											break;
									}
                                    try {
                                        // Blocks until a slot is free; an interrupt leaves ip
                                        // null, and the loop re-checks the empty-maps condition.
                                        ip = freeIPQueue.take();
                                    } catch (InterruptedException ex) {
                                    }
                                    if (ip != null) {
                                        // A slot for an IP that is no longer active is discarded,
                                        // and another slot is taken.
                                        if (ipMap.containsKey(ip)) {
                                            // The increment reserves the slot; e.g. limit 2 with 2
                                            // already in flight gives 3, which exceeds the limit,
                                            // so the reservation is undone below and the slot is
                                            // discarded.
                                            if (dispatchedIPMap.get(ip).incrementAndGet() <= ipMap.get(ip)) {
                                                event.setAppServerIp(ip);
                                                try {
                                                    if (dispatch(event)) {
                                                        break;
                                                    } else {
                                                        // A refused send blocks the IP and releases its
                                                        // reservation; the event is not tried on another IP.
                                                        block(ip);
                                                        dispatchedIPMap.get(ip).decrementAndGet();
                                                        break;	// dispatch() has answered the event (400)
                                                    }
                                                } catch (Exception e) {
                                                    logger.log(Level.WARNING, "SCN --> Exception in NotificationEngine dispatch engine - " + engine + " prd - " + prd, e);
                                                    // After an exception the IP is blocked, and the loop
                                                    // goes on to another slot for the same event.
                                                    block(ip);
                                                }
                                            }
                                            // Releases the reservation when the limit was exceeded
                                            // or the send threw.
                                            dispatchedIPMap.get(ip).decrementAndGet();
                                        }
                                    }
                                }
                            } else {
                                StatsDB.addData("als_nfe_out_stats", event.getAPIName(), event.getPrd(), event.getCategory(), event.getListener(), event.getAppServerIp(),1);
                                StatsDB.addData("scn_reponse", event.getAPIName(), event.getPrd(), event.getCategory(), event.getListener(), "412", event.getAppServerIp(),1);
                            }
                        }
                    }
                } catch (Exception thread_exception) {
                    logger.log(Level.WARNING, "SCN --> Exception in NotificationEngine dispatch engine - " + engine + " prd - " + prd, thread_exception);
                }
            }
            logger.info("SCN -->  Dispatcher Thread completed - " + prd + "-" + category + "." + listener + " isActive - " + isActive + " isDrain = " + isDrain);
        }

        private boolean dispatch(WMSServiceCBEvent event) {
            // A missing retry count is set to "1"; an existing count is kept.
            if (event.getRetryCount() == null) {
                event.setRetryCount("1");
            }
            // Each attempt gets a fresh random id, and the reply must carry this id for
            // updateResponse to match it.
            String nfid = geNfid();
            event.setALSNfid(nfid);
            boolean isDispatched = SCNDispatcher.dispatchCBEvent(event);
            if (isDispatched) {
                // Recorded only after a successful send, so updateResponse ignores replies to
                // failed sends.
                sentMap.put(nfid, engine);
                StatsDB.addData("als_nfe_out_stats", event.getAPIName(), event.getPrd(), event.getCategory(), event.getListener(), event.getAppServerIp(),1);
            } else {
                StatsDB.addData("als_nfe_out_stats", event.getAPIName(), event.getPrd(), event.getCategory(), event.getListener(),event.getAppServerIp(),1);
                StatsDB.addData("scn_reponse", event.getAPIName(), event.getPrd(), event.getCategory(), event.getListener(), "400", event.getAppServerIp(),1);

                // A failed send is answered with code 400 and counted under that code.
                event.setResponseCode("400");
                SCNDispatcher.dispatchCBResponse(event);
            }
            return isDispatched;
        }

        void close() {
            isActive = false;
            logger.info("SCN -->  Dispatcher Thread Closed - " + prd + "-" + category + "." + listener);
        }

        void drain() {
            isDrain = true;
            logger.info("SCN -->  Dispatcher Thread Drained - " + prd + "-" + category + "." + listener);
        }
    }

    private static String geNfid() {
        return UUID.randomUUID().toString();
    }
}
