/*
 * Receives notice when a WCP session for a pool, cluster and IP opens or closes.
 */
package com.adventnet.wms.servercommon.components.net;

public interface WCPSessionListener 
{
	public void onConnect(String poolName, String clusterName, String context, String ip);
	
	public void onClose(String poolName, String clusterName, String context, String ip);
}
