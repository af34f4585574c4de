/*
 * Relays a response obtained from another server back through the response of the original
 * request. The held WCPResponse takes the callback response's headers, code, data and string, and
 * is then sent.
 */
package com.adventnet.wms.servercommon.components.net.callback;

import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ForwardCBListener implements WCPResponseCBListener
{
	private static Logger logger = Logger.getLogger(ForwardCBListener.class.getName());
	WCPResponse res;
	
	public ForwardCBListener(WCPResponse res)
	{	
		this.res = res;
	}
	
	@Override
	public void onResponse(WCPRequest req, WCPResponse res)
	{
		this.res.setHeaders(res.getResponseHeaders());
		this.res.setResponseCode(res.getResponseCode());
		this.res.setResponseData(res.getResponseData());
		this.res.setResponseStr(res.getResponseStr());
		// A send failure is logged with the URI, response code and request headers, and is not
		// rethrown to the callback's caller.
		try
		{
			this.res.sendResponse();
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "[ForwardCBListener-onResponse]"+"[ForwardRequestError]"+" servlet="+req.getURI()+ " resCode="+res.getResponseCode() +" reqHeaders="+req.getHeaders(),e);
		}
	}
	
	@Override
	public void onError(WCPRequest req, WCPResponse res)
	{
		this.res.setHeaders(res.getResponseHeaders());
		this.res.setResponseCode(res.getResponseCode());
		this.res.setResponseData(res.getResponseData());
		this.res.setResponseStr(res.getResponseStr());
		try
		{
			this.res.sendResponse();
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "[ForwardCBListener-onError]"+"[ForwardRequestError]"+" servlet="+req.getURI()+ " resCode="+res.getResponseCode() +" reqHeaders="+req.getHeaders(),e);
		}
		// A failed forward is still sent on to the original requester before this info line
		// records it.
		logger.log(Level.INFO, "[ForwardCBListener-onError]"+"[Failed]"+" servlet={0} resCode={1} reqHeaders={2}",new Object[]{req.getURI(),res.getResponseCode(),req.getHeaders()});
	}
}
