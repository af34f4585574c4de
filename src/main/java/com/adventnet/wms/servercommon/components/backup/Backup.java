package com.adventnet.wms.servercommon.components.backup;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is the API class for getting backup associated information to a node.
 * It is used to update the backup related information of the nodes or to get this information.
 * 
 */
public class Backup {

    private static final Logger LOGGER = Logger.getLogger(Backup.class.getName());

    //Servers from which backup is taken, stored under the "bo" key of the received map
    private static List<String> bsSeedsList;
    private static Map<String, List<String>> nodeBackupMap; //Where to backup which node's data info

    /**
     * Updates the nbm structure from the given backup information.
     *
     * @param backupMap the backup information.
     */
    public static boolean updateNBM(Map<String, List<String>> backupMap) {
        try {
            
            //Storing backupOrder in servers list. This backupOrder is the list of servers from which backup is taken.
            bsSeedsList = backupMap != null ? backupMap.remove("bo") : null;  //no I18N
            
            if(bsSeedsList==null){
                LOGGER.severe ("NS --> \"BackUp - updateNBM\" -----> bkpOrder not present in map");
            }
            
            nodeBackupMap = backupMap;
            LOGGER.info("NS --> Successfully updated nbm " + backupMap); //No I18N
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "NS --> Error while updating nbm " + backupMap, e); //No I18N
            return false;
        }
    }
    
    public static List<String> getServers() {
        String machineIP = null;
        try {
            machineIP = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            LOGGER.log(Level.SEVERE,"NS --> \"Backup - getServers()\" ----> Error in etLocalHost().getHostAddress()"); //No I18N
        }
        return getServers(machineIP);
    }
    
    /**
     * Returns the list of servers to which the node specified by the IP has to backup its data.
     *
     * @param ip the ip address specified by the new address format.
     * @return the list of servers to which the node specified by the IP has to backup its data. If no IP is
     * specified or no IP found in map then returns null
     */
    public static List<String> getServers(String ip) {
        if (ip == null) {
            LOGGER.log(Level.SEVERE,"NS --> \"Backup - getServers(ip)\" ----> IP is null"); //No I18N
            return null;
        }
        if (nodeBackupMap != null) {
            return nodeBackupMap.get(ip);
        } else {
            LOGGER.severe("NS --> \"Backup - getServers(ip)\" ----> nodeBackupMap is NULL for ip=" + ip); //No I18N
            return null;
        }
    }
    
    public static String getBackupServer() {
        String machineIP = null;
        try {
            machineIP = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            LOGGER.log(Level.SEVERE,"NS --> \"Backup - getBackupServer()\" ----> Error in etLocalHost().getHostAddress()"); //No I18N
        }
        return getBackupServer(machineIP);
    }
    
    /**
     * Returns the server to which the node specified by the IP has to backup its data.
     *
     * @param ip the ip address specified by the new address format.
     * @return the server to which the node specified by the IP has to backup its data. If no IP is
     * specified or no IP found in map then returns null
     */
    public static String getBackupServer(String ip) {
        if (ip == null) {
            LOGGER.log(Level.SEVERE,"NS --> \"Backup - getBackupServer(ip)\" ----> IP is null"); //No I18N
            return null;
        }
        if (nodeBackupMap != null) {
            for (Map.Entry<String, List<String>> entry : nodeBackupMap.entrySet()) {
                if(entry.getValue().contains(ip)){
                    return entry.getKey();
                }
            }
        } else {
            LOGGER.severe("NS --> \"Backup - getBackupServer(ip)\" ----> nodeBackupMap is NULL for ip=" + ip); //No I18N
            return null;
        }
        return null;
    }
    
    /**
     * Returns the servers list from which this backup restore has to happen.
     * 
     * @return the servers list from which this backup restore has to happen.
     */
    public static List<String> getSeedsList() {
        return bsSeedsList;
    }

}
