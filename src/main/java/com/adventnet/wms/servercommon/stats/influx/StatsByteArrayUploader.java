/*
 * Runs a consumer thread that takes Stats entries from one shared static queue and calls dispatch
 * on each, in arrival order. Producers enqueue through the static add method from any thread. The
 * loop keeps going while stats are enabled; in drain mode it notifies StatsDB and exits once the
 * queue is empty.
 */
package com.adventnet.wms.servercommon.stats.influx;

import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

class StatsByteArrayUploader extends Thread {

    private static final Logger LOGGER = Logger.getLogger(StatsByteArrayUploader.class.getName());
    private static LinkedBlockingQueue<Stats> stats = new LinkedBlockingQueue();

    public StatsByteArrayUploader() {
        this.setName("Stats/StatsByteArrayUploader");
    }

    public static void add(Stats stat) {
        stats.add(stat);
    }

    @Override
    public void run() {
        this.setName("StatsByteArrayUploader");
        while (StatsConf.isStatsEnabled()) {
            // Exits only when drain mode is on and nothing is queued, so entries already queued
            // are still dispatched before the thread reports completion.
            if (StatsDB.isDrainMode() && stats.size() == 0) {
                StatsDB.notifyComplete("StatsByteArrayUploader");
                break;
            }
            try {
                // Blocks until an entry arrives; an interrupt while waiting is logged, and the
                // loop then rechecks the exit conditions.
                final Stats stat = stats.take();
                stat.dispatch();
            } catch (InterruptedException exp) {
                if (StatsDB.isDrainMode()) {
                    LOGGER.info("PS --> StatsDB is in Drain mode, triggered interrupt exception in StatsByteArrayUploader");
                } else {
                    LOGGER.log(Level.INFO,"PS --> StatsByteArrayUploader thrown exception...",exp);
                }
            }
            catch (Exception e) {
                LOGGER.log(Level.INFO, "PS --> StatsByteArrayUploader Unable to dispatch data ", e);
            }
        }
    }
}
