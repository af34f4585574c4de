/*
 * Hands events from deferred engines to TaskExecutorService on a single background thread. Engines
 * call dispatch to enqueue, and the thread takes events one at a time and executes them. start
 * must be called before anything is drained, and stop waits a bounded time for the queue to empty
 * before ending the thread.
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.common.WmsEvent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeferredDispatcher {

    private static Logger logger = Logger.getLogger(DeferredDispatcher.class.getName());

    /**
     * Unbounded queue, so dispatch never blocks or rejects an event.
     */
    private BlockingQueue<WmsEvent> dispatchQueue = new LinkedBlockingQueue<WmsEvent>();
    private Dispatcher dispatcher = new Dispatcher();

    public void start() {
        dispatcher.start();
    }

    public void dispatch(WmsEvent event) {
        dispatchQueue.add(event);
    }

    public int getQueueSize() {
        return dispatchQueue.size();
    }

    public boolean stop() {
        boolean result = false;
        int count = 0;
        // Integer division gives 333 checks; with a 10 ms sleep each, stop waits about 3.3 seconds
        // at most for the queue to empty.
        long maxLimit = (3000 / 9);
        while (count++ < maxLimit) {
            if (!dispatchQueue.isEmpty()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                	logger.fine("VS_ERR --> InterruptedException");
                }
            } else {
                // True only when the queue was seen empty; events still queued after the wait are
                // left unprocessed once the thread ends.
                result = true;
                break;
            }
        }
        // The flag is cleared before the interrupt, so a thread blocked in take wakes, sees the
        // flag and leaves its loop.
        dispatcher.shutDown();
        dispatcher.interrupt();
        return result;
    }

    class Dispatcher extends Thread {

        private boolean isthreadAlive = true;

        public Dispatcher() {
            super("DES/Dispatcher");
        }

        @Override
        public void run() {
            logger.info("VS --> DES Dispatcher started");
            while (isthreadAlive) {
                try{
                    // Blocks until an event arrives; an interrupt lands in the catch below and the
                    // loop re-checks the alive flag.
                    WmsEvent event = dispatchQueue.take();
                    TaskExecutorService.execute(event, false);
                }catch(InterruptedException e){
                    logger.fine("InterruptedException");
                }catch(Exception e){
                	// Any failure from one event is logged and the loop continues with the next
                	// event.
                	logger.log(Level.SEVERE, "VS_ERR --> Exception in DeferredDispatcher",e);
                }
            }
            logger.info("VS --> DES Dispatcher stopped");
        }

        public void shutDown() {
            isthreadAlive = false;
        }
    }
}
