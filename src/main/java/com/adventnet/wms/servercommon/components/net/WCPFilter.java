/*
 * Base class for WCP filters. Subclasses must give a boolean decision on data (by context, rkey,
 * data type and compression) and on servlet requests. The three rkey hooks are optional and return
 * null by default, which leaves the routing decision unmade.
 */
package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;

import java.util.ArrayList;

public abstract class WCPFilter {
	public abstract boolean doFilterForData(String ctx,String rkey, int dataType, String compression) throws Exception;
	
	public abstract boolean doFilterForRequest(WCPRequest request, WCPResponse response) throws Exception;
	
	public WCPFilterResponse doRKeyFilterForData(String context,String rkey, int redirectionCount, String redirectionPath) throws Exception {
		return null;
	}
	
	public WCPFilterResponse doRKeyFilterForData(String context,ArrayList<String> rkeys, int redirectionCount, String redirectionPath) throws Exception {
		return null;
	}
	
	public WCPFilterResponse doRKeyFilterForRequest(String uri, String rkey, int redirectionCount, String redirectionPath) throws Exception {
		return null;
	}
	
	/**
	 * Static helpers that read the module and submodule stored in WCPThreadLocal for the calling
	 * thread.
	 */
	public static String getModule() {
		return WCPThreadLocal.getModule();
	}

	public static String getSubModule() {
		return WCPThreadLocal.getSubModule();
	}
}
