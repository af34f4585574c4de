/*
 * Holds two empty concurrent maps, created in the constructor, for tracking sessions.
 */
package com.adventnet.wms.servercommon.components.net;

import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

class NewWCPServerSessionMap {
    /**
     * Four nested map levels keyed by strings end in Long values.
     */
    ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, Long>>>> overAllMap = null;
    ConcurrentHashMap<String, TreeMap<String, Long>> reqSourceMap = null;

    NewWCPServerSessionMap() {
        overAllMap = new ConcurrentHashMap<>();
        reqSourceMap = new ConcurrentHashMap<>();
    }

}
