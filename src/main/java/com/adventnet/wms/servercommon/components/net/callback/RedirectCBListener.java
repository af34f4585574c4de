/*
 * Completes a WCPFuture with the response from a redirected request, first tagging the response
 * with a redirect header and the IP the redirect came from.
 */
package com.adventnet.wms.servercommon.components.net.callback;

import com.adventnet.wms.servercommon.components.net.servlet.WCPFuture;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;

public class RedirectCBListener implements WCPResponseCBListener
{
	WCPFuture future = null;
	String redirectFromIp = null;		
	
	public RedirectCBListener(WCPFuture future, String ip)
	{
		this.future = future;
		redirectFromIp = ip;	
	}
	
	@Override
	public void onResponse(WCPRequest req, WCPResponse res)
	{
		res.addHeader("redirect", "true");
		res.addHeader("redirectfrom", redirectFromIp);
		
		future.setResponse(res);	
		// Cleared after use so the listener no longer holds the finished future.
		future = null;
	}
	@Override
	public void onError(WCPRequest req, WCPResponse res)
	{
	}
}
