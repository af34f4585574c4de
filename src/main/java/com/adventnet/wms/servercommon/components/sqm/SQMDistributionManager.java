/*
 * Reacts to cluster distribution changes for the SQM server cluster. It refreshes the connection
 * seeds whenever the current distribution object changes, and it leaves IP-map and geo changes
 * unhandled by returning false.
 */
package com.adventnet.wms.servercommon.components.sqm;

import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.grid.DistributionManager;
import com.adventnet.wms.servercommon.grid.GeoMap;
import com.adventnet.wms.servercommon.grid.IPMap;
import com.adventnet.wms.servercommon.grid.WCH;

import java.util.Map;

public class SQMDistributionManager extends DistributionManager
{
    public static final String SQM_CD = "sqmcd";
    /**
     * Holds the last "cur" distribution seen. It is static, so it is shared by every instance and
     * starts as null.
     */
    private static WCH wchSQM = null;

    @Override
    public boolean handleCDChange(String prdName, String clusterName, Map<String, WCH> serverCD, String filter)
    {
        // If the map has no "cur" entry, this gives null and the equals call below throws
        // NullPointerException.
        WCH wch = serverCD.get("cur");
        // On the first call wchSQM is null, and x.equals(null) is false under the Object.equals
        // contract, so the first call always refreshes the seeds.
        if (!wch.equals(wchSQM))
        {
            WCPDispatcher.refreshSeeds("sqmserver-main");
            wchSQM = wch;
        }
        return true;
    }

    @Override
    public boolean handleIPMChange(String dc, String cluster, IPMap ipMap)
    {
        return false;
    }

    @Override
    public boolean handleGeoChange(String dc, String cluster, GeoMap geoMap)
    {
        return false;
    }
}
