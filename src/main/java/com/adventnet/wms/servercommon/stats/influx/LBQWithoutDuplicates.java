/*
 * A LinkedBlockingQueue that refuses an element already waiting in it, tracked in a HashSet; add
 * inserts into both, and take removes from the set after dequeuing. Only these two methods update
 * the set, which containsQ reads.
 */
package com.adventnet.wms.servercommon.stats.influx;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

class LBQWithoutDuplicates<StatsDBQueue> extends LinkedBlockingQueue<StatsDBQueue> {
    private final Set<StatsDBQueue> set = new HashSet<StatsDBQueue>();

    @Override
    public synchronized boolean add(StatsDBQueue e) {
        if (set.contains(e)) {
            return false;
        } else {
            set.add(e);
            return super.add(e);
        }
    }

    @Override
    public StatsDBQueue take() throws InterruptedException {
        StatsDBQueue e = super.take();
        synchronized (this) {
            set.remove(e);
        }
        return e;
    }

    protected boolean containsQ(StatsDBQueue q) {
        return set.contains(q);
    }
}
