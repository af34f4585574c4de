/*
 * Builds a server-to-server access token by joining this server's IP, its own server type, the
 * remote server type and the current time with "@". It passes that string to
 * WMSSecurityUtil.encrypt with AES, the "server2server" label and both server types. Of the five
 * parameters, only remoteServerType is read. On any exception it logs, counts the error in StatsDB
 * and WCPStats, and returns null, so callers must handle a null token.
 */
package com.adventnet.wms.servercommon.components.net.security;

import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.net.WCPConfManager;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;
import com.adventnet.wms.servercommon.components.security.AccessTokenProvider;
import com.adventnet.wms.servercommon.components.security.CryptoAlgorithm;
import com.adventnet.wms.servercommon.components.security.WMSSecurityUtil;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerAccessTokenProviderImpl implements AccessTokenProvider {
    private static final Logger LOGGER = Logger.getLogger(ServerAccessTokenProviderImpl.class.getName());

    @Override
    public String getAccessToken(String poolName, String serverType, String remoteServerType, String clusterName, String remoteClusterName){

        try {
            StringBuilder data = new StringBuilder();
            data.append(WCPConfManager.getServerIp());
            data.append("@");
            data.append(DC.getServertype());
            data.append("@");
            data.append(remoteServerType);
            data.append("@");
            // The millisecond timestamp comes last, so the plain text has the form
            // ip@localType@remoteType@millis and differs between calls made in different
            // milliseconds.
            data.append(System.currentTimeMillis());

            return WMSSecurityUtil.encrypt(CryptoAlgorithm.ALGORITHM.AES, "server2server", remoteServerType, DC.getServertype(), data.toString());
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getAccessToken. remoteServerType=" + remoteServerType, e);
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.EXCEPTION_IN_GET_ACCESS_TOKEN.getErrorCode(), 1L);
            WCPStats.addErrorStats("EXCEPTION_IN_GET_ACCESS_TOKEN", "[remoteServerType : " + remoteServerType + "]");
            // Failure yields null instead of a thrown exception; the error has already been logged
            // and counted above.
            return null;
        }
    }
}
