package com.adventnet.wms.common.websocket;

import com.adventnet.wms.common.exception.WMSCommunicationException;

import java.util.Hashtable;
import java.util.Map;

/**
 * A client WebSocket. The headers are sent with the opening handshake.
 */
public abstract class WebSocket
{
	protected Hashtable<String, String> headers = new Hashtable<>();
	protected WebSocketHandler handler;

	public void addHeaders(Map<String, String> h)
	{
		headers.putAll(h);
	}

	public void setHandler(WebSocketHandler handler)
	{
		this.handler = handler;
	}

	public abstract void connect() throws WMSCommunicationException;

	public abstract boolean write(String data) throws WMSCommunicationException;

	public abstract boolean writeBinary(byte[] data) throws WMSCommunicationException;

	public abstract void close();
}
