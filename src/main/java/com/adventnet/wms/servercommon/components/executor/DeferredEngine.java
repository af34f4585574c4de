/*
 * Holds incoming events in a buffered queue for a deferred time, groups them by group id and
 * releases each group as one wrapped event. add stamps each event with its arrival time. A
 * per-engine thread moves events older than deferredTime, or all events while draining, from the
 * queue into group maps. Groups are flushed to the shared DeferredDispatcher when the queue head
 * is not yet due, when the queue is empty, or when a group outgrows maxLimit. setDispatcher must
 * be called before the thread flushes anything.
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Deferred Engine
 * all engine specific information will be started and initialize here
 */
public class DeferredEngine {

    private static Logger logger = Logger.getLogger(DeferredEngine.class.getName());
    /**
     * taskmanager name
     */
    private String tmName;
    /**
     * deferred engine name
     */
    private String name;
    /**
     * this engine is attached to which
     * operation
     */
    private String opr;
    /**
     * 1 - Threshold for number of messages
     */
    private int maxLimit = 0;
    /**
     * 2 - Time interval for sending message
     */
    private long interval = 0;
    /**
     * How long an event is held before it is processed
     */
    private long deferredTime = 0;
    /**
     * Events sit here in arrival order carrying the EVENT_IN_TIME header written by add, which the
     * run loop parses to judge their age.
     */
    private BufferedQueue queue = null;
    private boolean isAREnabled;
    /**
     * When true, every queued event counts as due regardless of its age.
     */
    private boolean isdrainStarted = false;
    private boolean actAsSingleton;
    private DeferredDispatcher dispatcher;
    private DeferredExecutor deferredExecutor;
    /**
     * Group id mapped to the events gathered so far for that group; only the executor thread fills
     * and empties it.
     */
    private ConcurrentHashMap<String, ArrayList<WmsEvent>> dispatchMap = new ConcurrentHashMap<String, ArrayList<WmsEvent>>();
    /**
     * In singleton mode a group keeps only its latest event, because put replaces the previous
     * one.
     */
    private ConcurrentHashMap<String, WmsEvent> singletonDispatchMap = new ConcurrentHashMap<String, WmsEvent>();

    public DeferredEngine(String name, long deferredTime, long interval, int maxLimit, String tmName, String opr, int inMemBufSize, boolean isAREnabled, boolean actAsSingleton) {
        this.opr = opr;
        this.name = name;
        this.tmName = tmName;
        this.interval = interval;
        this.maxLimit = maxLimit;
        this.isAREnabled = isAREnabled;
        this.deferredTime = deferredTime;
        this.actAsSingleton = actAsSingleton;
        deferredExecutor = new DeferredExecutor();
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append(tmName).append("-").append(name);
        // The queue's files live under the data home in newbqueue/des/<name>_tmp and are labelled
        // "<tmName>-<name>".
        queue = new BufferedQueue(ServerUtil.dataHome + "newbqueue" + File.separator + "des" + File.separator + name + "_tmp", this.name, inMemBufSize, isAREnabled, "DES", strBuffer.toString());
    }

    public void start() {
        deferredExecutor.start();
    }

    protected void setDispatcher(DeferredDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void add(WmsEvent event, boolean needsDuplication) throws Exception {
        // Rejects events addressed to another task manager or operation, so one engine only ever
        // batches a single manager and opr pair.
        if (!event.getManager().equals(tmName)) {
            throw new Exception("Invalid Taskmanager");
        }
        if (!event.getOpr().equals(opr)) {
            throw new Exception("Invalid Opr");
        }
        if (needsDuplication) {
            // Copying first keeps the arrival-time header off the caller's event.
            event = event.duplicate();
        }
        StatsDB.addData("desinstats", DC.getServertype(), DC.getCluster(), name, 1);
        event.putHeader(DESConstants.EVENT_IN_TIME, Long.toString(System.currentTimeMillis()));
        queue.add(event);
    }

    public boolean isAREnabled() {
        return isAREnabled;
    }

    public void setDeferredTime(long time) {
        deferredTime = time;
    }

    public void setInterval(long time) {
        interval = time;
    }

    /**
     * The interrupt cuts short the executor's current interval sleep, so draining begins at once
     * instead of after the next interval.
     */
    public void startDrain() {
        isdrainStarted = true;
        deferredExecutor.interrupt();
    }

    public void stopDrain() {
        isdrainStarted = false;
    }

    public int getQueueSize() {
        return queue.size();
    }

    /**
     * Sets the shutdown flag and interrupts the sleep; the thread finishes its current pass, then
     * reports completion to DeferredExecutorService. The queue is closed separately by shutdown().
     */
    public void stop() {
        deferredExecutor.shutDown();
        deferredExecutor.interrupt();
    }

    public void shutdown() {
        queue.close();
    }

    class DeferredExecutor extends Thread {
        private boolean shutDown = false;

        public DeferredExecutor() {
            super("DES/" + name);
        }

        @Override
        public void run() {
            logger.info("VS --> DES DeferredEngine started name - " + name + " tmName - " + tmName + " opr - " + opr);
            while (!shutDown) {
                try {
                    WmsEvent event;
                    // Inner loop keeps working without sleeping while there is due work; each
                    // sleep ends with a break so the outer loop re-checks the shutdown flag. For
                    // example, with deferredTime 5000 and interval 1000, an event added at t=0 is
                    // picked up on the first pass after t=5000.
                    while (true) {
                        event = (WmsEvent) queue.peek();
                        if (event != null) {
                            if (((System.currentTimeMillis() - Long.parseLong(event.getHeader(DESConstants.EVENT_IN_TIME))) > deferredTime) || isdrainStarted) {
                                event = (WmsEvent) queue.get(5);
                                if (event != null) {
                                    // An expiry time of zero or below means the event never
                                    // expires; an expired event is counted as dropped and never
                                    // reaches a group.
                                    if ((event.getExpiryTime() > 0) && (event.getExpiryTime() < System.currentTimeMillis())) {
                                    	StatsDB.addData("droppedevents", DC.getServertype(), DC.getCluster(), tmName, name, event.getOpr(), 1);
                                    	continue;
                                    }
                                    event.removeHeader(DESConstants.EVENT_IN_TIME);
                                    addToMap(event);
                                }
                                continue;
                            } else {
                                // The head is not yet due, so whatever has been grouped so far is
                                // released now instead of waiting for more.
                                if (actAsSingleton) {
                                    for (String key : singletonDispatchMap.keySet()) { // Availing the knowledge that there is only one event per group in the singletondispatchmap
                                        ArrayList<WmsEvent> list = new ArrayList<WmsEvent>();
                                        list.add(singletonDispatchMap.remove(key));
                                        dispatch(list);
                                    }
                                } else {
                                    for (String key : dispatchMap.keySet()) {
                                        dispatch(dispatchMap.remove(key));
                                    }
                                }
                                // Flushing takes time, so the head may have become due meanwhile;
                                // if so, the loop goes straight back to moving events.
                                if ((System.currentTimeMillis() - Long.parseLong(event.getHeader(DESConstants.EVENT_IN_TIME))) > deferredTime) {
                                    continue;
                                }
                            }
                        } else {
                            if (actAsSingleton) {
                                for (String key : singletonDispatchMap.keySet()) {
                                    ArrayList<WmsEvent> list = new ArrayList<WmsEvent>();
                                    list.add(singletonDispatchMap.remove(key));
                                    dispatch(list);
                                }
                            } else {
                                for (String key : dispatchMap.keySet()) {
                                    dispatch(dispatchMap.remove(key));
                                }
                            }
                            // Events may have arrived during the flush; only an empty queue leads
                            // to sleeping.
                            if (!queue.isEmpty()) {
                                continue;
                            }
                        }
                        try {
                            Thread.sleep(interval);
                            break;
                        } catch (InterruptedException e) {
                            logger.fine("InterruptedException");
                            break;
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "VS_ERR --> Exception in DeferredEngine in " + name, e);
                }
            }
            DeferredExecutorService.stopCompleted(name);
            logger.info("VS --> DES DeferredEngine Stopped name - " + name);
        }

        private void addToMap(WmsEvent event) {
            // A null group id makes ConcurrentHashMap throw NullPointerException, which the run
            // loop's catch logs.
            String groupID = event.getHeader(DESConstants.GROUP_ID);
            if (actAsSingleton) {
                singletonDispatchMap.put(groupID, event);
            } else if (dispatchMap.containsKey(groupID)) {
                List<WmsEvent> list = dispatchMap.get(groupID);
                list.add(event);
                // The size check happens only on an existing list, so with maxLimit 3 a group is
                // released as four events when its fourth arrives.
                if (list.size() > maxLimit) {
                    dispatch(list);
                    dispatchMap.remove(groupID);
                }
            } else {
                ArrayList<WmsEvent> list = new ArrayList<WmsEvent>();
                list.add(event);
                dispatchMap.put(groupID, list);
            }
        }

        private void dispatch(List<WmsEvent> list) {
            // Lists passed here always hold at least one event, so reading element 0 is safe. The
            // wrapper takes its sequence id and routing key from the first event and carries the
            // whole list as data.
            WmsEvent event = new WmsEvent();
            event.putHeader(DESConstants.IS_DEFERRED_EVENT, "true");
            event.setManager(tmName);
            event.setOpr(opr);

            if (list.get(0).getSeqID() != null) {
                event.setSeqID(list.get(0).getSeqID());
            }
            if (list.get(0).getRKey() != null) {
                event.setRKey(list.get(0).getRKey());
            }
            event.putData(DESConstants.DATA, list);
            dispatcher.dispatch(event);
            // The out-stats point records the batch size alongside a count of one batch.
            StatsDB.addData("desoutstats", DC.getServertype(), DC.getCluster(), name, list.size(), 1);
        }

        public void shutDown() {
            shutDown = true;
        }
    }
}
