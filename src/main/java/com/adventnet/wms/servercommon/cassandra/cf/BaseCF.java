/*
 * Empty superclass of the counter, time-series and unique-key helpers.
 */
package com.adventnet.wms.servercommon.cassandra.cf;

public class BaseCF {
}
