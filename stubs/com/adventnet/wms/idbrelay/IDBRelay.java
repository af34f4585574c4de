// Stand-in for the IDB (inter-DC bridge) server, cluster "idbserver-main" of a DC's grid: the server that the nodes'
// pool "idbconnpool" (WCPDispatcher.sendPacketToIDB) connects to on uri /idb. Plain: one relay for all DCs. It accepts
// the nodes' WCP connections, ACKs each IDB.DATA (type 9) and passes the packet inside to a node of the destination
// DC and cluster (x-req-dest-dc, x-req-dest-cluster; seeds from that DC's admin /getserverips.do), over its own WCP
// connection to that node's /idb with the destination context (x-req-dest-context). The node's RESPONSE or CB_NOTIFY
// to it (header x-req-source-ip "<ip>:<idb event id>") goes back to the sender wrapped as IDB.CB_DATA (type 10) with
// x-req-source-pn, on the connection the event came in on. A relayed request gets the reqid "<cluster>@<ip>@<sid>@<id>"
// that a WCP client's requests carry. No deflate, no security token, no retries; events whose data is never answered
// stay in its table.
//
//   java -cp <classpath> com.adventnet.wms.idbrelay.IDBRelay <ip:port> <dcid>=<admin host:port> ...
package com.adventnet.wms.idbrelay;

import com.adventnet.wms.servercommon.WmsListener;
import com.adventnet.wms.servercommon.components.net.connection.WebSocketEndpoint;
import com.adventnet.wms.servercommon.components.net.util.WCPPacket;
import com.adventnet.wms.servercommon.components.net.util.WCPPacketTypes;
import com.adventnet.wms.servercommon.components.net.util.WCPPacketizer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IDBRelay {
	private static final Logger LOGGER = Logger.getLogger(IDBRelay.class.getName());
	private static final Map<String, String> ADMINS = new ConcurrentHashMap<>();
	/** "dc|cluster|context" -> {the relay's connection to a node there, the node's ip} */
	private static final Map<String, Object[]> NODES = new ConcurrentHashMap<>();
	/** idb event id -> {sender's connection, sender's pool name} */
	private static final Map<String, Object[]> EVENTS = new ConcurrentHashMap<>();
	private static String self;

	public static void main(String[] args) throws Exception {
		self = args[0];
		for (int i = 1; i < args.length; i++) {
			ADMINS.put(args[i].split("=")[0], args[i].split("=")[1]);
		}
		WmsListener.register("/idb", IDBRelay::accept);
		WmsListener.start(self.split(":")[0], Integer.parseInt(self.split(":")[1]));
	}

	/** A node's idbconnpool connection: the handshake (without deflate), then its IDB.DATA packets. */
	private static void accept(WmsListener.Request req) throws Exception {
		req.out.write((WebSocketEndpoint.switchingProtocols(req) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		LOGGER.info("connection from " + req.socket.getInetAddress().getHostAddress() + " " + req.params);
		byte[] data;
		while ((data = readFrame(req.in)) != null) {
			WCPPacket packet = data.length > 1 ? WCPPacketizer.getDataFromPacket(data) : null;
			if (packet == null || packet.getPacketType() != WCPPacketTypes.IDB.DATA) {
				continue;	// markers and the node's ACKs of what the relay sent
			}
			WCPPacket ack = WCPPacketizer.getPacketFromData(packet.getPacketId(), WCPPacketTypes.ACK, WCPPacketTypes.IDB.DATA);
			ack.setStatusCode(200);
			writeFrame(req.out, ack.getCompletePacketData());
			try {
				EVENTS.put(packet.getHeader("x-idb-event-id"), new Object[]{req.out, packet.getHeader("x-req-source-pn")});
				String cluster = packet.getHeader("x-req-dest-cluster");
				Object[] node = node(packet.getHeader("x-req-dest-dc"), cluster, packet.getHeader("x-req-dest-context"));
				WCPPacket inner = WCPPacketizer.getDataFromPacket(packet.getPayLoadData());
				if (inner.getPacketType() == WCPPacketTypes.REQUEST) {	// as a WCP client sends a request: reqid "<cluster>@<ip>@<sid>@<id>"
					inner.addHeader("reqid", cluster + "@" + node[1] + "@" + self + "@" + inner.getHeader("reqid"));
				}
				writeFrame((OutputStream) node[0], inner.getCompletePacketData());
				LOGGER.info("relayed " + packet.getHeaderAsTable());
			}
			catch (Exception e) {
				LOGGER.log(Level.SEVERE, "not relayed " + packet.getHeaderAsTable(), e);
			}
		}
	}

	/** The relay's connection to a node of the DC's cluster, opened with the context when first needed. */
	private static Object[] node(String dc, String cluster, String context) throws Exception {
		String name = dc + "|" + cluster + "|" + context;
		synchronized (NODES) {
			if (!NODES.containsKey(name)) {
				String seeds;
				try (InputStream in = new URL("http://" + ADMINS.get(dc) + "/getserverips.do?withport=true&clustername=" + cluster).openStream()) {
					seeds = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
				String[] node = new JSONObject(seeds).getJSONArray(cluster).getString(0).split(":");
				Socket socket = new Socket(node[0], Integer.parseInt(node[1]));
				socket.getOutputStream().write(("GET /idb?source=idbserver-main&sid=" + self + "-" + System.nanoTime() + "&context=" + context + "&rst=idbserver&pname=idbrelay"
						+ "&sourcecluster=idbserver-main HTTP/1.1\r\nHost: " + node[0] + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
						+ "Sec-WebSocket-Version: 13\r\nSec-WebSocket-Key: " + Base64.getEncoder().encodeToString(name.getBytes(StandardCharsets.UTF_8))
						+ "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				InputStream in = socket.getInputStream();
				for (String headers = ""; !headers.endsWith("\r\n\r\n"); headers += (char) in.read()) {
					if (headers.endsWith("\r\n") && !headers.startsWith("HTTP/1.1 101") || headers.endsWith("\uffff")) {
						throw new IOException("handshake with " + node[0] + " failed: " + headers);
					}
				}
				NODES.put(name, new Object[]{socket.getOutputStream(), node[0]});
				new Thread(() -> replies(name, node[0], in), "idbrelay-" + name).start();
			}
			return NODES.get(name);
		}
	}

	/** A node's replies to relayed packets, back to their senders as IDB.CB_DATA. */
	private static void replies(String name, String ip, InputStream in) {
		try {
			byte[] data;
			while ((data = readFrame(in)) != null) {
				WCPPacket packet = WCPPacketizer.getDataFromPacket(data);
				String source = packet.getHeader("x-req-source-ip");
				Object[] sender = source == null ? null : EVENTS.remove(source.substring(source.lastIndexOf(':') + 1));
				if (sender != null && (packet.getPacketType() == WCPPacketTypes.RESPONSE || packet.getPacketType() == WCPPacketTypes.IDB.CB_NOTIFY)) {
					Hashtable<String, String> headers = new Hashtable<>(Map.of("x-req-source-pn", (String) sender[1], "x-req-remote-ip", ip));
					writeFrame((OutputStream) sender[0], WCPPacketizer.getPacketFromData(0, WCPPacketTypes.IDB.CB_DATA, 0, headers, 0, data).getCompletePacketData());
				}
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "connection " + name + " ended", e);
		}
		NODES.remove(name);
	}

	/** The payload of the next frame (unmasked), null at CLOSE or end of stream. */
	private static byte[] readFrame(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		int op = in.read();
		if (op < 0 || (op & 0x0F) == 8) {
			return null;
		}
		int b = in.readUnsignedByte();
		long len = b & 0x7F;
		len = len == 126 ? in.readUnsignedShort() : (len == 127 ? in.readLong() : len);
		byte[] mask = new byte[(b & 0x80) != 0 ? 4 : 0];
		in.readFully(mask);
		byte[] data = new byte[(int) len];
		in.readFully(data);
		for (int i = 0; i < data.length && mask.length > 0; i++) {
			data[i] ^= mask[i % 4];
		}
		return data;
	}

	/** One unmasked FIN TEXT frame, as both the WCP client and the server side read them. */
	private static void writeFrame(OutputStream out, byte[] data) throws IOException {
		byte[] head = data.length < 126 ? new byte[]{(byte) 0x81, (byte) data.length}
				: new byte[]{(byte) 0x81, 127, 0, 0, 0, 0, (byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8), (byte) data.length};
		synchronized (out) {
			out.write(head);
			out.write(data);
			out.flush();
		}
	}
}
