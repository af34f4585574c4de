/*
 * Per-target callback for a broadcast: whether the reply succeeds or fails, it files the response
 * under the target IP in the shared WCPBroadcastFuture and then drops its own reference to the
 * future.
 */
package com.adventnet.wms.servercommon.components.net.callback;

import com.adventnet.wms.servercommon.components.net.servlet.WCPBroadcastFuture;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;

public class BroadcastResponceCBListener implements WCPResponseCBListener
{
	String ip = null;
	WCPBroadcastFuture bcFuture = null;
	
	public BroadcastResponceCBListener(String ip, WCPBroadcastFuture bcFuture)
	{
		this.ip = ip;
		this.bcFuture = bcFuture; 
	}
	
	@Override
	public void onResponse(WCPRequest req, WCPResponse res)
	{
		bcFuture.setResponse(ip, res);
		bcFuture = null;
	}
		
	@Override
	public void onError(WCPRequest req, WCPResponse res)
	{
		
		bcFuture.setResponse(ip, res);
		bcFuture = null;
	}
}
