/*
 * Base for queued stat entries, each carrying a time key and dispatching itself.
 */
package com.adventnet.wms.servercommon.stats.influx;

abstract class Stats {

    long timeKey;

    protected abstract void dispatch();
}
