package com.adventnet.wms.servercommon.components.net.util;

import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;

import java.util.logging.Logger;

/**
 * One log line per WCP servlet request dispatched, while enabled (off by default; the wcp runtime turns it on and off).
 */
public class WCPAccessLogger {

	private static final Logger LOGGER = Logger.getLogger(WCPAccessLogger.class.getName());

	private static volatile boolean enabled = false;

	public static void enableAccessLogs() {
		enabled = true;
	}

	public static void disableAccessLogs() {
		enabled = false;
	}

	public static void log(WCPRequest req) {
		if (enabled) {
			LOGGER.info("WCPACCESS--> uri=" + req.getURI() + " reqid=" + req.getReqId() + " remoteip=" + req.getRemoteIp() + " rkey="
					+ req.getRKey() + " origintime=" + req.getOriginTime() + " headers=" + req.getHeaders());
		}
	}
}
