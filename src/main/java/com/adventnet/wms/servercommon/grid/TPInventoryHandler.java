/*
 * Supplies default reactions to inventory changes of several kinds, and all of them except the
 * Influx one only log. The Influx handler walks every cluster listed by TPInventoryManager.Influx,
 * reinitialises that cluster's inventory in StatsConf, then resets StatsDB.
 */
package com.adventnet.wms.servercommon.grid;

import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TPInventoryHandler {
    private static final Logger LOGGER = Logger.getLogger(TPInventoryHandler.class.getName());
    
    public void handleIAMInventoryChange(){
        LOGGER.info("TPINVHANDLER--> Default IAM handler called");
    }
    
    public void handleCassandraInventoryChange(){
        LOGGER.info("TPINVHANDLER--> Default Cassandra handler called");
    }

    public void handleIPLocationInventoryChange(){
        LOGGER.info("TPINVHANDLER--> Default IP Location handler called");
    }
    
    public void handleRedisInventoryChange(){
        LOGGER.info("TPINVHANDLER--> Default Redis Location handler called");
    }
    
    public void handleInfluxInventoryChange(){
        LOGGER.info("TPINVHANDLER--> Default Influx Location handler called");
        for(String cluster : TPInventoryManager.Influx.getClusters()){
            // A failure for one cluster is logged and the loop continues with the next.
            try{
                StatsConf.initialiseInfluxInventory(TPInventoryManager.Influx.getCluster(cluster));
            }
            catch(Exception e){
                LOGGER.log(Level.SEVERE,"Error while updating Influx IP Change for cluster="+cluster, e);
            }
        }
        // Runs after the loop whether or not any cluster failed, so the reset sees every inventory
        // that was reloaded.
        StatsDB.resetConfiguration();
    }
    
    public void handleEARInventoryChange(){
        LOGGER.info("TPINVHANDLER--> Default EAR Location handler called");
    }
}
