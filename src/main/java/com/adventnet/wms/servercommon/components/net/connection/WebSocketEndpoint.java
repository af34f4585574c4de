package com.adventnet.wms.servercommon.components.net.connection;

import com.adventnet.wms.servercommon.WmsListener;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.function.Consumer;

/**
 * A plain (not WCP) WebSocket path on the listener, as the grid's /grid/bqdt and /grid/bqack: the handshake as
 * WCPBIOServerConn answers it (no compression), then each message of the client goes to onMessage until it closes.
 */
public class WebSocketEndpoint
{
	public static void register(String path, Consumer<byte[]> onMessage)
	{
		WmsListener.register(path, req -> {
			req.out.write((switchingProtocols(req) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			req.out.flush();
			WCPWebSocketV13 ws = new WCPWebSocketV13(req.socket, req.in, false);
			try {
				byte[] data;
				while ((data = ws.readFrame()) != null) {
					onMessage.accept(data);
				}
			}
			finally {
				req.socket.close();
			}
		});
	}

	/** The 101 answer to a client's handshake up to its Sec-WebSocket-Accept line: the caller adds its headers and the blank line. */
	public static String switchingProtocols(WmsListener.Request req) throws Exception
	{
		String key = req.getHeader("sec-websocket-key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
		return "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
				+ Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.ISO_8859_1))) + "\r\n";
	}
}
