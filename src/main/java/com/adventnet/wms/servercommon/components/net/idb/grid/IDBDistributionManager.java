/*
 * Reacts to cluster distribution updates by remembering the latest current WCH for each cluster
 * and refreshing that cluster's dispatcher seeds when its version changes; IP-map and geo changes
 * are accepted with no action. The remembered state is a static map shared by every instance.
 */
package com.adventnet.wms.servercommon.components.net.idb.grid;

import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.grid.DistributionManager;
import com.adventnet.wms.servercommon.grid.GeoMap;
import com.adventnet.wms.servercommon.grid.IPMap;
import com.adventnet.wms.servercommon.grid.WCH;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IDBDistributionManager extends DistributionManager {
    private static final Logger LOGGER = Logger.getLogger(IDBDistributionManager.class.getName());
    private static Map<String, WCH> currentDistributionMap = new HashMap<>();

    @Override
    public boolean handleCDChange(String dcid, String cluster, Map<String, WCH> wchMap, String filter) {
        // Refresh the seeds of the cluster when its distribution version changes
        WCH wch = wchMap.get("cur");
        // A cluster seen for the first time is only recorded, so its first update triggers no
        // refresh; e.g. v1 then v2 for one cluster refreshes on the second call only.
        boolean idbcdChanged = false;
        if (currentDistributionMap.get(cluster) != null) {
            idbcdChanged = !wch.isSameVersion(currentDistributionMap.get(cluster));
        }
        // Stored before the refresh, so a refresh that throws is logged and not retried by a later
        // call carrying the same version.
        currentDistributionMap.put(cluster, wchMap.get("cur"));
        try {
            if (idbcdChanged) {
                WCPDispatcher.refreshSeeds(cluster);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while refreshSeeds. clusterName=" + cluster + " idbcdChanged=" + idbcdChanged, ex);
        }
        LOGGER.info("HB--> CD Change, clusterName=" + cluster + " currentDistributionMap=" + currentDistributionMap + " dcid=" + dcid + " idbcdChanged=" + idbcdChanged);
        return true;
    }

    @Override
    public boolean handleIPMChange(String dc, String cluster, IPMap ipMap) {
        return true;
    }

    @Override
    public boolean handleGeoChange(String dc, String cluster, GeoMap geoMap) {
        return true;
    }
}
