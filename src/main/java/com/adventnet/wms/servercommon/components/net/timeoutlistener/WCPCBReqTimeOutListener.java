package com.adventnet.wms.servercommon.components.net.timeoutlistener;

import com.adventnet.wms.servercommon.components.net.WCPSessionManager;

import java.util.ArrayList;

/**
 * Times out WCP call-back requests: ids "prd@reqId@expiryTime" go to WCPSessionManager.invalidateWCPCBRequest once expired.
 */
public class WCPCBReqTimeOutListener extends WCPTimeOutTracker {

	public static final WCPCBReqTimeOutListener TRACKER = new WCPCBReqTimeOutListener();

	private WCPCBReqTimeOutListener() {
		super("WCPCBReqTimeOutListener");
	}

	@Override
	void handleExpired(ArrayList<Object> expired) {
		WCPSessionManager.invalidateWCPCBRequest(expired);
	}
}
