package com.adventnet.wms.servercommon.components.net.callback;

import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;

import java.util.Hashtable;

/**
 * 
 *	This interface provides methods that should be implemented by the
 *	user in order to mention the actions to be taken for the response
 *	of a broadcast request
 */
public interface WCPBrdCstCBListnr 
{
	/**
	 *  If the broadcast is successful, this method will be called. responses contains all the response from each server in which the broadcast request is send.
	 *  @param req -the request.
	 *  @param responses - the response from the server.
	 */
	public void onResponse(WCPRequest req,Hashtable<String,WCPResponse> responses);
	
	/**
	 *	If the broadcast results in error, the method will be called. responses contains all the response from each server in which the broadcast request is send.
	 *  @param req -the request.
	 *  @param responses - the response from the server.
	 */
	public void onError(WCPRequest req,Hashtable<String,WCPResponse> responses);
}
