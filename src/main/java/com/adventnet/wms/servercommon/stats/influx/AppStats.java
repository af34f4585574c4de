/*
 * Holds one time bucket's accumulated stats map and passes it to its StatRecord on dispatch.
 */
package com.adventnet.wms.servercommon.stats.influx;

import java.util.concurrent.ConcurrentHashMap;

class AppStats extends Stats {
    private StatRecord record;
    private ConcurrentHashMap stat;

    AppStats(long tKey, StatRecord record, ConcurrentHashMap stat) {
        this.timeKey = tKey;
        this.record = record;
        this.stat = stat;
    }

    @Override
    protected void dispatch() {
    	// The time key is scaled by one million, e.g. key 7 becomes 7,000,000.
    	record.dispatchDataAccumulated(0, stat, this.timeKey * 1000 * 1000);
    }
}
