package com.adventnet.wms.servercommon.components.net.timeoutlistener;

import com.adventnet.wms.servercommon.components.net.WCPDispatcher;

import java.util.ArrayList;

/**
 * Times out WCP requests: ids "poolName@reqId@expiryTime" go to WCPDispatcher.invalidateWCPRequest once expired.
 */
public class WCPReqTimeOutListener extends WCPTimeOutTracker {

	public static final WCPReqTimeOutListener TRACKER = new WCPReqTimeOutListener();

	private WCPReqTimeOutListener() {
		super("WCPReqTimeOutListener");
	}

	@Override
	void handleExpired(ArrayList<Object> expired) {
		WCPDispatcher.invalidateWCPRequest(expired);
	}
}
