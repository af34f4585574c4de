package com.adventnet.wms.common.websocket;

import com.adventnet.wms.common.exception.WMSCommunicationException;

public class WebSocketFactory
{
	public static WebSocket createSocket(String url) throws WMSCommunicationException
	{
		return new WebSocketClient(url, false);
	}

	/** compression: offer permessage-deflate in the handshake. */
	public static WebSocket createSocket(String url, boolean compression) throws WMSCommunicationException
	{
		return new WebSocketClient(url, compression);
	}
}
