package com.adventnet.wms.servercommon.components.net.servlet;

/**
 * Fallback servlet that answers with a fixed marker text.
 */
public class DefaultServlet implements WCPServlet  {
	
	public DefaultServlet() {
	}
	
	/**
	 * Responds with the text "WCP DefaultServlet".
	 */
	public void wcpService(WCPRequest req, WCPResponse res) throws Exception {
		
		res.setResponseData("WCP DefaultServlet");
		res.sendResponse();
	}
}
