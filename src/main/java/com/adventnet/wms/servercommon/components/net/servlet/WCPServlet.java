package com.adventnet.wms.servercommon.components.net.servlet;

import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.net.WCPThreadLocal;
import com.adventnet.wms.servercommon.components.net.util.WCPConstants;

public interface WCPServlet {

	/**
	 * The default wcp service method clients can implement this to define your custom logic according to your needs
	 * Once the request is manipulated using the WCPRequest object, respond to it using WCPResponse object. 
	 * @param req 
	 * @param res 
	 * @throws Exception Throw any exception if occurred. 
	 */
	public void wcpService(WCPRequest req, WCPResponse res) throws Exception;


	/**
	 * To filter out any incoming request for servlet. 
	 * @param req 
	 * @param res 
	 * @throws Exception Throw any exception if occurred. 
	 * @return return false if request to be filtered out,otherwise true. 
	 */
	default boolean doFilter(WCPRequest req,WCPResponse res) throws Exception {
		return true;
	}

	default boolean isCVMismatch() {
		return WCPSessionManager.getCVMismatch();
	}

	static WCPConstants.ClientType getClientType(){
		return WCPThreadLocal.getClientType();
	}

	static String getRkey(){
		return WCPThreadLocal.getRKey();
	}

	static boolean isRKeyFiltered() {
		return WCPThreadLocal.getRKeyFilterPassed();
	}

	static String getRemoteServerType() {
		return WCPThreadLocal.getRemoteServerType();
	}

	static String getPoolName() {
		return WCPThreadLocal.getPoolName();
	}

	static String getContext() {
		return WCPThreadLocal.getContext();
	}

	static String getRemoteIp() {
		return WCPThreadLocal.getRemoteIp();
	}

	static String getRemoteClusterName() {
		return WCPThreadLocal.getRemoteClusterName();
	}

	static String getApiName() {
		return WCPThreadLocal.getApiName();
	}

	static String getPRD() {
		return WCPThreadLocal.getPRD();
	}

	static String getModule() {
		return WCPThreadLocal.getModule();
	}

	static String getSubModule() {
		return WCPThreadLocal.getSubModule();
	}

}
