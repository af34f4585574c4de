/*
 * Runs one background thread that marks dispatched callback events as timed out. add stamps the
 * dispatch time and queues the event; the thread takes events in queue order, sleeps until three
 * minutes have passed since dispatch, and, if NotificationExecutorService still reports the nfid
 * as pending, sets response code 408 and routes the event through updateResponse. close relies on
 * initialize having created the thread.
 */
package com.adventnet.wms.servercommon.components.scn;

import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * NotificationTimeOutListener is used to listen for time out events.
 *
 */
public class NotificationTimeOutListener {

    private static BlockingQueue<WMSServiceCBEvent> queue = new LinkedBlockingQueue<WMSServiceCBEvent>();

    /**
     * Three minutes in milliseconds: 3 * 60 * 1000 = 180000.
     */
    private static final long TIMEOUT = 3 * 60 * 1000;

    private static TimeOutListener listener;

    /**
     * Initializes the TimeOutListener
     */
    public static void initialize() {
        listener = new TimeOutListener();
        listener.start();
    }

    /**
     * Method used to add the {@link WMSServiceCBEvent} after dispatching.
     *
     * @param event
     */
    public static void add(WMSServiceCBEvent event) {
        event.setDispatchTime(System.currentTimeMillis());
        queue.add(event);
    }

    public static void close() {
        listener.close();
    }

    private static class TimeOutListener extends Thread {

        public TimeOutListener() {
            super("SCB/NFE_TimeOutListener");
        }
        private boolean isThreadAlive = true;

        public void run() {
            while (isThreadAlive) {
                try {
                    WMSServiceCBEvent cbEvent = queue.take();
                    long timeLapsed = System.currentTimeMillis() - cbEvent.getDispatchTime();
                    // For example, an event dispatched 50000 ms ago causes a 130000 ms sleep
                    // before its pending check.
                    if (timeLapsed < (TIMEOUT)) {
                        Thread.sleep(TIMEOUT - timeLapsed);
                    }
                    if (NotificationExecutorService.isPendingResponse(cbEvent.getNfid())) {
                        cbEvent.setResponseCode("408");
                        NotificationExecutorService.updateResponse(cbEvent);
                    }
                } catch (InterruptedException e) {

                }
            }
        }

        public void close() {
            // The loop sees this flag only after its current take or sleep returns.
            isThreadAlive=false;
        }
    }

}
