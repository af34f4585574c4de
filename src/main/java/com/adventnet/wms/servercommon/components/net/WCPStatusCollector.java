/*
 * Exposes WCP status to the executor's status collection by forwarding each status request to the
 * matching static WCPDispatcher method, and reports itself under the fixed name WCP.
 */
package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.servercommon.components.executor.AbsStatusCollector;

import java.util.LinkedHashMap;

public class WCPStatusCollector extends AbsStatusCollector
{
	@Override
	public LinkedHashMap<String, Object> getStatus()
	{
		return WCPDispatcher.getStatus();
	}
	
	@Override
	public LinkedHashMap<String, Object> getDetailedStatus()
	{
		return WCPDispatcher.getDetailedStatus();
	}
	
	@Override
	public LinkedHashMap<String, Object> getDetailedStatus(String appName)
	{
		return WCPDispatcher.getDetailedStatus(appName);
	}
	
	@Override
	public String getName() {
		return "WCP";
	}

	
}
