package com.adventnet.wms.servercommon.grid;

/**
 * A cluster distribution that picks a server of the cluster (IPMap: by position, GeoMap: by country).
 */
public abstract class ClusterDistributionLogic {

	public abstract String getServer(String key);

	/**
	 * @return the next server, round robin
	 */
	public abstract String getServer();
}
