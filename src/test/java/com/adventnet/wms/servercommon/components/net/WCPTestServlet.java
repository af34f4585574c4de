package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServlet;

/** A test node's servlet (conf/wcpservlet.properties): uri "echo" answers "<node ip>:<data>", "fail" throws, any other uri never answers. */
public class WCPTestServlet implements WCPServlet
{
	@Override
	public void wcpService(WCPRequest req, WCPResponse res) throws Exception
	{
		if ("echo".equals(req.getURI())) {
			res.setResponseCode(200);
			res.setResponseData(WCPConfManager.getServerIp() + ":" + req.getData());
			res.sendResponse();
		}
		else if ("fail".equals(req.getURI())) {
			throw new Exception("fail");
		}
	}
}
