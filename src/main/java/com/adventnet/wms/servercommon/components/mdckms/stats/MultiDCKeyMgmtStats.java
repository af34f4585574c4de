/*
 * Counts key-management events in StatsDB by adding one record with a count of 1 under a fixed
 * measurement name, passing the caller's key and millis through unchanged.
 */
package com.adventnet.wms.servercommon.components.mdckms.stats;

import com.adventnet.wms.servercommon.stats.influx.StatsDB;

public class MultiDCKeyMgmtStats {
    public static void addWCPBroadcastRequest(String key, long millis) {
        StatsDB.addData("mdckms_broadcast", key, 1, millis);
    }

    /**
     * Unlike the other methods, this one also records the caller's remote IP with the register
     * event.
     */
    public static void addWCPRegisterRequest(String key, String remoteIP, long millis) {
        StatsDB.addData("mdckms_register", key, remoteIP, 1, millis);
    }

    public static void addLookupRequest(String key, long millis) {
        StatsDB.addData("mdckms_lookup", key, 1, millis);
    }

    public static void addForcedOwnership(String key, long millis) {
        StatsDB.addData("mdckms_forcedOwnership", key, 1, millis);
    }
}
