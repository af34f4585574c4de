package com.adventnet.wms.servercommon.components.net.connection;

import com.adventnet.wms.servercommon.WmsListener;
import com.adventnet.wms.servercommon.components.net.WCPARModule;
import com.adventnet.wms.servercommon.components.net.WCPConfManager;
import com.adventnet.wms.servercommon.components.net.WCPSessionInfo;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.net.WCPThreadLocal;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServletMapper;
import com.adventnet.wms.servercommon.components.net.util.WCPConstants;
import com.adventnet.wms.servercommon.components.net.util.WCPPacket;
import com.adventnet.wms.servercommon.components.net.util.WCPPacketTypes;
import com.adventnet.wms.servercommon.components.net.util.WCPPacketizer;
import com.adventnet.wms.servercommon.components.net.util.WCPSecurityUtil;
import com.adventnet.wms.servercommon.components.net.util.WCPUtil;
import com.adventnet.wms.servercommon.components.security.WMSSecurityUtil;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.grid.DistributionManager;
import com.adventnet.wms.servercommon.grid.ar.ARConstants;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The accepting side of a WCP connection (the pool-less "serverconn"). On the node's WmsListener, /wcpsrv is uri "srv",
 * /idb uri "idb" and /wcpapi uri "api" (API clients: source = api name, rst = prd). Each accepted socket is registered
 * in WCPSessionManager; its listener thread reads the client's frames and dispatches each packet, pushes go out as
 * unmasked TEXT frames.
 */
public class WCPBIOServerConn extends WCPConnection
{
	private static final Logger LOGGER = Logger.getLogger(WCPBIOServerConn.class.getName());

	private final Socket socket;
	private final WCPWebSocketV13 ws;
	private final String apiName;
	private final String uri;
	private final String reqSource;
	private final String pname;
	private final String context;

	/** The servlets of conf/wcpservlet.properties, and the upgrade paths on the listener. */
	public static void initialize() throws Exception
	{
		WCPServletMapper.initialize(WCPConfManager.getServletProperties());
		WmsListener.register(WCPConfManager.getWCPURI(), req -> accept(req, "srv"));
		WmsListener.register("/idb", req -> accept(req, "idb"));
		WmsListener.register("/wcpapi", req -> accept(req, "api"));
		WmsListener.register(ARConstants.WCP.AR_URI, req -> accept(req, "srv"));	// Active Replacement pools (rocksdbconpool) of the old server
	}

	private WCPBIOServerConn(WmsListener.Request req, String uri, String source, String ssid, boolean deflate) throws Exception
	{
		super(DC.getServertype(), req.getParameter("rst"), source, req.socket.getInetAddress().getHostAddress(), 0, ssid, null);
		this.socket = req.socket;
		this.ws = new WCPWebSocketV13(req.socket, req.in, deflate);
		this.uri = uri;
		this.pname = req.getParameter("pname");
		this.context = req.getParameter("context");
		this.reqSource = uri + "|" + source + "|" + remoteIp + "|" + pname;
		this.apiName = req.getParameter("source");
	}

	private WCPSessionInfo sessionInfo()
	{
		WCPSessionInfo info = new WCPSessionInfo();
		if ("api".equals(uri)) {
			info.setAPISessionInfo(WCPConstants.ClientType.API, remoteServerType, apiName, pname, context, remoteIp);
		}
		else {
			info.setServerSessionInfo(WCPConstants.ClientType.SERVER, remoteServerType, remoteClusterName, pname, context, remoteIp);
		}
		return info;
	}

	private static void accept(WmsListener.Request req, String uri) throws Exception
	{
		String remoteAddr = req.socket.getInetAddress().getHostAddress();
		boolean api = "api".equals(uri);
		String source = api ? req.getParameter("source") + "-" + req.getParameter("rst") : req.getParameter("sourcecluster");
		boolean deflate = "permessage-deflate".equals(req.getHeader("sec-websocket-extensions"));
		StringBuilder reply = new StringBuilder(WebSocketEndpoint.switchingProtocols(req));
		int tokenStatus = 0;
		if (WMSSecurityUtil.isInitialized() && (api ? WCPConfManager.isWCPSecurityEnabledForAPI() : WCPConfManager.isWCPSecurityEnabled())) {
			String token = req.getParameter("x-wcp-accesstoken");
			tokenStatus = api ? WCPSecurityUtil.verifyAPIAccessToken(token, req.getParameter("source"), req.getParameter("rst"), remoteAddr)
					: WCPSecurityUtil.verifyServerAccessToken(token, WCPUtil.getServerType(source), remoteAddr);
			reply.append("x-wcp-accesstoken-verification-status: ").append(tokenStatus).append("\r\n");
		}
		WCPBIOServerConn conn = null;
		if (!WCPSessionManager.isInitialised()) {
			reply.append("x-wcp-initialised: false\r\n");
		}
		else if (tokenStatus == 0) {
			conn = new WCPBIOServerConn(req, uri, source, WCPUtil.getServerSessionId(remoteAddr + "_" + req.getParameter("sid")), deflate);
			reply.append(deflate ? "Sec-WebSocket-Extensions: permessage-deflate\r\n" : "").append(WCPSessionManager.isPaused(uri) ? "x-datastream-paused: true\r\n" : "");
		}
		if (conn == null) {
			req.out.write(reply.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
			req.socket.close();
			return;
		}
		synchronized (conn.ws) {	// pushes wait for the handshake reply
			WCPSessionManager.registerStream(conn.reqSource, uri, source, remoteAddr, conn.pname, conn.context, conn.sid, conn);
			req.out.write(reply.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
		}
		conn.read();
	}

	/** Reads frames until the client closes, then unregisters the session. */
	private void read()
	{
		try {
			byte[] data;
			while ((data = ws.readFrame()) != null) {
				if (data.length > 1) {	// 1 byte: the client's keep-alive, hold or resume marker
					onMessage(data);
				}
			}
			closeReason = "client-close";
		}
		catch (Exception e) {
			setCloseReason("" + e);
		}
		LOGGER.info("[WCP][Server Connection Closed] reqSource=" + reqSource + " sid=" + sid + " reason=" + closeReason);
		try {
			socket.close();
			WCPSessionManager.unRegisterStream(reqSource, uri, remoteClusterName, remoteIp, pname, context, sid);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "WCPERR--> unRegisterStream failed. reqSource=" + reqSource + " sid=" + sid, e);
		}
	}

	@Override
	public void onMessage(byte[] data)
	{
		WCPThreadLocal.setSessionInfo(sessionInfo());
		try {
			WCPPacket packet = WCPPacketizer.getDataFromPacket(data);
			int type = packet.getPacketType();
			if (type == WCPPacketTypes.DATA || type == WCPPacketTypes.FORWARD || type == WCPPacketTypes.REQUEST) {
				boolean cvMismatch = packet.needsCVCheck() && !packet.getClusterVersion().equals(DistributionManager.getClusterVersion(DC.getCluster()));
				if (cvMismatch) {
					WCPSessionManager.setCVMismatch();
				}
				WCPPacket ack = WCPPacketizer.getPacketFromData(packet.getPacketId(), WCPPacketTypes.ACK, type);
				ack.setStatusCode(cvMismatch ? 201 : 200);
				ack.setQTime(packet.getQTime());
				ack.setNetInTime(packet.getNetInTime());
				writeData(ack.getCompletePacketData());
			}
			String source = remoteIp + ":" + sid;
			if (packet.getHeader("x-req-source-ip") != null) {
				source += ":" + packet.getHeader("x-req-source-ip") + (packet.getHeader("x-idb-event-id") != null ? ":" + packet.getHeader("x-idb-event-id") : "");
			}
			switch (type) {
				case WCPPacketTypes.DATA:
					WCPSessionManager.processDataPackets(context, source, packet.getPayLoadType(), packet.getPayLoadData(), packet.getHeaderAsTable());
					break;
				case WCPPacketTypes.FORWARD:
					WCPSessionManager.handleForward(context, source, packet.getPayLoadType(), packet.getHeaderAsTable(), packet.getPayLoadData());
					break;
				case WCPPacketTypes.REQUEST:
					WCPSessionManager.handleWCPRequest(uri, reqSource, remoteServerType, remoteIp, packet.getHeaderAsTable(), sid, packet.getPayLoadData());
					break;
				case WCPPacketTypes.ACK:
					if (packet.getPayLoadType() == WCPPacketTypes.CONTROL) {
						WCPARModule.removeControlAck(sid);
					}
					break;
				case WCPPacketTypes.CB_RESPONSE:
					WCPSessionManager.receiveCBResponse(packet.getHeader("reqid"), packet);
					break;
				default:
					LOGGER.info("WCPERR--> Invalid packetType received in server. packetType=" + WCPConstants.PacketType.getPacketTypeString(type) + " remoteIp=" + remoteIp);
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "WCPERR--> Error while handling a packet. reqSource=" + reqSource + " sid=" + sid, e);
		}
		finally {
			WCPThreadLocal.clear();
			WCPSessionManager.clearCVMismatch();
		}
	}

	@Override
	public boolean writeData(WCPPacket packet) throws Exception
	{
		synchronized (ws) {
			packet.setPacketId(packetId.incrementAndGet());
			return writeData(packet.getCompletePacketData());
		}
	}

	@Override
	public boolean writeData(byte[] serialzedPacket) throws Exception
	{
		synchronized (ws) {
			ws.writeFrame(WCPWebSocketV13.OPCode.TEXT, serialzedPacket);
			return true;
		}
	}

	@Override
	public boolean isAlive()
	{
		return !socket.isClosed();
	}

	@Override
	public void close() throws Exception
	{
		try {
			synchronized (ws) {
				ws.writeFrame(WCPWebSocketV13.OPCode.CLOSE, new byte[0]);
			}
		}
		finally {
			socket.close();
		}
	}
}
