/*
 * Wraps a map of node addresses to server-address lists, taking its entry under the key bo out as
 * a separate seeds list. Lookups work in both directions: from a node IP to its server list, and
 * from a server IP back to the first node whose list contains it. The no-argument forms use the
 * local host address. Each lookup logs and returns null when the address or the map is missing.
 */
package com.adventnet.wms.servercommon.components.backup;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NBMObject {

    private static final Logger LOGGER = Logger.getLogger(NBMObject.class.getName());

    private List<String> bsSeedsList;
    private Map<String, List<String>> nodeNBMMap;

    public NBMObject(Map<String, List<String>> nbmObjectMap) {
        try {
            LOGGER.info("NS --> \"NBMObject - Constructor\" -----> started");
            // remove changes the caller's map, so after construction it no longer holds bo, and
            // that same map object becomes nodeNBMMap.
            bsSeedsList = nbmObjectMap.remove("bo");
            if (bsSeedsList == null) {
                LOGGER.severe("NS --> \"NBMObject - Constructor\" -----> bkpOrder not present in map");
            }
            nodeNBMMap = nbmObjectMap;
            LOGGER.info("NS --> \"NBMObject - Constructor\" -----> successfully created");
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "NS --> Error in \"NBMObject - Constructor\" with map : "+nbmObjectMap, e);
        }
    }

    public List<String> getServers() {
        String machineIP = null;
        try {
            // If resolution fails, machineIP stays null, so the delegated call logs and returns
            // null.
            machineIP = InetAddress.getLocalHost().getHostAddress();
        } catch(UnknownHostException e) {
            LOGGER.log(Level.SEVERE, "NS --> \"NBMObject - getServers()\" ----> Error in etLocalHost().getHostAddress()");
        }
        return getServers(machineIP);
    }

    public List<String> getServers(String ip) {
        if(ip == null) {
            LOGGER.log(Level.SEVERE, "NS --> \"NBMObject - getServers(ip)\" ----> IP is null");
            return null;
        }
        if(nodeNBMMap != null) {
            return nodeNBMMap.get(ip);
        }
        LOGGER.log(Level.SEVERE, "NS --> \"NBMObject - getServers(ip)\" ----> nodeNBMMap is NULL for ip="+ip);
        return null;
    }

    public String getNBMObjectServer() {
        String machineIP = null;
        try {
            machineIP = InetAddress.getLocalHost().getHostAddress();
        } catch(UnknownHostException e) {
            LOGGER.log(Level.SEVERE, "NS --> \"NBMObject - getNBMObjectServer()\" ----> Error in etLocalHost().getHostAddress()");
        }
        return getNBMObjectServer(machineIP);
    }

    public String getNBMObjectServer(String ip) {
        if(ip == null) {
            LOGGER.log(Level.SEVERE, "NS --> \"NBMObject - getNBMObjectServer(ip)\" ----> IP is null");
            return null;
        }
        if(nodeNBMMap != null) {
            // Scans entries in the map's iteration order and returns the first key whose list
            // contains ip, e.g. {n1=[a,b], n2=[c]} with ip c gives n2.
            for(Map.Entry<String, List<String>> entry : nodeNBMMap.entrySet()) {
                if(entry.getValue().contains(ip)) {
                    return entry.getKey();
                }
            }
            return null;
        }
        LOGGER.log(Level.SEVERE, "NS --> \"NBMObject - getNBMObjectServer(ip)\" ----> nodeNBMMap is NULL for ip="+ip);
        return null;
    }

    public List<String> getSeedsList() {
        return bsSeedsList;
    }
}
