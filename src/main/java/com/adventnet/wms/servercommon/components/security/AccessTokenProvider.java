package com.adventnet.wms.servercommon.components.security;

/**
 * Gives the access token a WCP pool sends in its handshake.
 */
public interface AccessTokenProvider {

	String getAccessToken(String poolName, String serverType, String remoteServerType, String clusterName, String remoteClusterName);
}
