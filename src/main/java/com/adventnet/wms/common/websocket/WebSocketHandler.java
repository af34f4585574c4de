package com.adventnet.wms.common.websocket;

/**
 * Call-backs of a client WebSocket.
 * onClose gets -1 for a closing handshake (normal close) and -2 when the connection failed or broke.
 */
public interface WebSocketHandler
{
	void onOpen();

	void onMessage(String data);

	void onClose(int statusCode);
}
