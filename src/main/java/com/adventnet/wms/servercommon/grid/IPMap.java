/*
 * Caches cluster members by IP, each with its integer position, built from a map whose keys carry
 * an IP before a colon. Callers look members up by IP or by position. The no-argument getServer
 * hands members out in turn through a shared counter. The version and optional reason tag each
 * snapshot so two maps can be compared.
 */
package com.adventnet.wms.servercommon.grid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * This is IPMap class where the IP info and their positions are cached
 * for fast user data serving process.
 */
public class IPMap extends ClusterDistributionLogic {

    private static final Logger LOGGER = Logger.getLogger(IPMap.class.getName());

    private long version;
    private AtomicInteger serversMapIndex = new AtomicInteger(0);
    private Map<String, Integer> ipMap = new HashMap<String, Integer>();
    private Map<String, Integer> wnetMap = new HashMap<String, Integer>();
    /**
     * Stays -1 when the two-argument constructor is used.
     */
    private int reason = -1;

    public IPMap(long version, Map<String, Integer> wnetMap) throws Exception {
        this.wnetMap = wnetMap;
        this.version = version;
        for (String wnet : this.wnetMap.keySet()) {
            ipMap.put(wnet.split(":")[0], wnetMap.get(wnet));
        }
        LOGGER.info(" ipm " + ipMap + " version=" + version);
    }

    public IPMap(long version, Map<String, Integer> wnetMap, int reason) throws Exception {
        this.wnetMap = wnetMap;
        this.version = version;
        for (String wnet : this.wnetMap.keySet()) {
            ipMap.put(wnet.split(":")[0], wnetMap.get(wnet));
        }
        this.reason = reason;
        LOGGER.info(" ipm " + ipMap + " version=" + version + " reason=" + reason);
    }

    @Override
    public String getServer(String position) {
        if (ipMap.isEmpty()) {
            return null;
        }
        // A non-numeric position throws NumberFormatException, and a position held by no entry
        // yields null after a full linear scan.
        int pos = Integer.parseInt(position);
        for (Map.Entry<String, Integer> entry : ipMap.entrySet()) {
            if (entry.getValue() == pos) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public String getServer() {

        // Order follows the HashMap's key order, so the rotation is fixed only for this instance.
        List<String> set = new ArrayList<>(ipMap.keySet());
        if (set.isEmpty()) {
            return null;
        }
        int index = serversMapIndex.incrementAndGet();
        // The counter wraps back to 0 once it reaches the member count: with three members, calls
        // see 1, 2 and 3 and return entries 0, 1 and 2, then restart at entry 0.
        if (index >= set.size()) {
            serversMapIndex.set(0);
        }

        return set.get((index - 1) % set.size());
    }

    public Set<String> getServers() {
        return Collections.unmodifiableSet(ipMap.keySet());
    }

    public Integer getPosition(String ip) {
        return ipMap.get(ip);
    }

    public boolean isMember(String ip) {
        return ipMap.containsKey(ip);
    }

    public int getAvailableNodesCount() {
        return ipMap.size();
    }

    /**
     * @return the version
     */
    public long getVersion() {
        return version;
    }

    /**
     * To check whether the incoming object is having same version as the current
     * object.
     */
    public boolean isSameVersion(long version) {
        return this.version == version;
    }

    public boolean isSameVersion(IPMap rc) {
        return getVersion() == rc.getVersion();
    }

    public int getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "version=" + version + " ipmap=" + ipMap + " wnetMap=" + wnetMap;
    }

}
