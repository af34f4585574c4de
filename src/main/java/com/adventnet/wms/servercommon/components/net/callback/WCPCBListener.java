package com.adventnet.wms.servercommon.components.net.callback;

public interface WCPCBListener 
{
	/**
	 * This notify function will be called when notify packet is received by WCPLib
	 * @param sid - Session id for which the notification is received
	 * @param notifyId - ID of notify packet received from server 
	 * @param notifyData - Notify data received from server 
	 */
	public void onNotify(String sid, String notifyId, String notifyData);	
	
	/**
	 * This onError function will be called when error occurs during session processing
	 * @param opcode - Opcode of server client session packets
	 * @param err - error code
	 * @param sid - Session id for which the error occurs 
	 * @param errmsg - Error Message 
	 */
	public void onError(String opcode, int err, String sid, String errmsg);
}
