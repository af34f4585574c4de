package com.adventnet.wms.servercommon.components.scn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.wms.common.HttpConnection;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.WmsNode;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.util.WCPPacket;
import com.adventnet.wms.servercommon.components.net.util.WCPPacketizer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Service callbacks across the grid of the admin stand-in (its own JVM, 127.0.0.120:8200): an NFE node (cluster
 * nfe-main, 127.0.0.122:8210, servicecb.conf naming TestCallBackListener) sends events to the ALS node (cluster
 * als-main, 127.0.0.121:8210, SCN started by SCNProbe with JedisSCBRedisHandler on DB 6 of the local Redis).
 */
public class SCNTest
{
	private static final String GRID = "{\"adminurl\": \"127.0.0.120:8200\", \"qosport\": 8201, \"dcid\": \"dc1\", \"gackey\": \"k\", \"clusters\": {"
			+ "\"als-main\": {\"cd\": {\"name\": \"scn\", \"type\": \"wch\", \"version\": 1}, \"nodes\": {\"127.0.0.121:8210\": {\"serverid\": \"als1\", \"position\": 1, \"weight\": 0}},"
			+ " \"conf\": {\"wcpprops\": {\"iswcpsecurity-enabled\": \"false\", \"port\": \"8210\"}}},"
			+ "\"nfe-main\": {\"cd\": {\"name\": \"nfe\", \"type\": \"wch\", \"version\": 1}, \"nodes\": {\"127.0.0.122:8210\": {\"serverid\": \"nfe1\", \"position\": 1, \"weight\": 0}},"
			+ " \"conf\": {\"wcpprops\": {\"iswcpsecurity-enabled\": \"false\", \"port\": \"8210\"}}}}}";
	private static File dir;
	private static Process admin;
	private static WmsNode als;
	private static WmsNode nfe;

	@BeforeClass
	public static void boot() throws Exception
	{
		try (Jedis j = JedisSCBRedisHandler.POOL.getResource()) {	// no subscriber of an earlier run
			j.flushDB();
		}
		dir = Files.createTempDirectory("scntest").toFile();
		Files.writeString(new File(dir, "grid.json").toPath(), GRID);
		admin = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "@" + new File("bin/jvm.options").getAbsolutePath(),
				"-cp", System.getProperty("java.class.path"), "com.adventnet.wms.admin.GridAdmin", new File(dir, "grid.json").getPath())
				.redirectErrorStream(true).redirectOutput(new File(dir, "admin.log")).start();
		await(() -> {
			try (Socket s = new Socket("127.0.0.120", 8200)) {
				return true;
			}
			catch (IOException notYet) {
				return false;
			}
		});
		als = node(121, "als-main", "als1").start();
		nfe = node(122, "nfe-main", "nfe1");
		Files.createDirectories(nfe.home.toPath().resolve("conf/servicecb"));
		Files.writeString(nfe.home.toPath().resolve("conf/servicecb/servicecb.conf"),
				"alscluster=als-main\nchat,msg=2,1," + TestCallBackListener.class.getName() + "\n");
		nfe.start();
		await(() -> Boolean.TRUE.equals(probe(als).get("started")) && Boolean.TRUE.equals(probe(nfe).get("started")));
		assertEquals(true, probe(als, "do", "als").get("done"));
	}

	@AfterClass
	public static void stop() throws Exception
	{
		for (WmsNode node : new WmsNode[]{nfe, als}) {
			if (node != null) {
				node.close();
			}
		}
		admin.destroy();
		admin.waitFor();
		WmsNode.delete(dir.toPath());
	}

	private static WmsNode node(int n, String cluster, String serverid) throws Exception
	{
		WmsNode node = new WmsNode(n, 8210);
		Path conf = node.home.toPath().resolve("conf");
		Files.writeString(conf.resolve("dc.conf"), "\ncluster=" + cluster + "\nadminurl=127.0.0.120:8200\nqosport=8201\nserverid=" + serverid
				+ "\nisAssociated=true\n", StandardOpenOption.APPEND);
		Files.writeString(conf.resolve("runtime.properties"), "\nscnprobe=" + SCNProbe.class.getName() + "\n", StandardOpenOption.APPEND);
		Files.delete(conf.resolve("stats.properties"));
		return node;
	}

	/** SCNProbe's answer through the node's /runtime. */
	private static Hashtable probe(WmsNode node, String... params) throws Exception
	{
		JSONObject p = new JSONObject().put("do", "results");
		for (int i = 0; i < params.length; i += 2) {
			p.put(params[i], params[i + 1]);
		}
		HttpConnection con = new HttpConnection("http://" + node.address() + "/runtime");
		con.addParameter("opr", "getinfo");
		con.addParameter("details", new JSONObject().put("scnprobe", p).toString());
		return (Hashtable) ((Hashtable) con.doPost()).get("scnprobe");
	}

	private static List results() throws Exception
	{
		return (List) probe(nfe).get("results");
	}

	private static void await(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			assertTrue("timed out\n" + (als == null ? "" : als.log()) + (nfe == null ? "" : nfe.log()), System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
	}

	@Test
	public void anEventWithoutSubscriberComesBackNotRegistered() throws Exception
	{
		probe(nfe, "do", "send", "apiname", "chatapi", "prd", "nosub", "category", "chat", "listener", "msg");
		await(() -> results().contains("notregistered nosub"));
	}

	/** Vetoed events free their dispatch slot (2 in servicecb.conf): the prd's next event is still sent. */
	@Test
	public void vetoedEventsDoNotStallTheirPrd() throws Exception
	{
		for (int i = 0; i < 2; i++) {
			probe(nfe, "do", "send", "apiname", "chatapi", "prd", "vetoprd", "category", "chat", "listener", "msg", "payload", "veto");
		}
		probe(nfe, "do", "send", "apiname", "chatapi", "prd", "vetoprd", "category", "chat", "listener", "msg", "payload", "sent");
		await(() -> results().contains("notregistered vetoprd"));
	}

	@Test
	public void anEventReachesTheSubscribedAppServerAndItsAnswerComesBackAsSuccess() throws Exception
	{
		try (AppServer app = new AppServer("chatprd")) {
			assertTrue(als.runtime("scn", Map.of()).toString().contains("chatapi-chatprd-chat-msg ip=127.0.0.123 maxcount=2"));	// the subscriber list, readable
			probe(nfe, "do", "send", "apiname", "chatapi", "prd", "chatprd", "category", "chat", "listener", "msg", "payload", "hello");
			WCPPacket cb = app.read(14);
			WCPRequest req = new WCPRequest((Hashtable) HttpDataWraper.getObject(new String(cb.getPayLoadData(), StandardCharsets.UTF_8)));
			assertEquals("scn/sendservicecb", req.getURI());
			assertEquals("hello", HttpDataWraper.getWMSServiceCBEvent(req.getData()).wrap().get("payload"));
			WCPResponse answer = new WCPResponse(cb.getHeader("reqid"), null);
			answer.setResponseCode("200");
			answer.setResponseData("read hello");
			app.write(15, new Hashtable<>(Map.of("reqid", cb.getHeader("reqid"))), answer.getResAsData());
			await(() -> results().contains("success chatprd read hello"));
			assertEquals("1", probe(nfe, "do", "bq", "path", "chat-msg/chatprd_tmp").get("in"));	// the live queue the event went through
		}
	}

	/** An app server that the product blocks gets no event until it is unblocked; then the held event reaches it. */
	@Test
	public void aBlockedAppServerGetsItsEventOnceUnblocked() throws Exception
	{
		try (AppServer app = new AppServer("blockprd")) {
			probe(als, "do", "block", "prd", "blockprd", "engine", "chat.msg", "ip", "127.0.0.123");
			probe(nfe, "do", "send", "apiname", "chatapi", "prd", "blockprd", "category", "chat", "listener", "msg", "payload", "held");
			app.socket.setSoTimeout(3000);
			try {
				app.read(14);
				fail("an event reached a blocked app server");
			}
			catch (SocketTimeoutException expected) {
			}
			app.socket.setSoTimeout(60000);
			probe(als, "do", "unblock", "prd", "blockprd", "engine", "chat.msg", "ip", "127.0.0.123");
			WCPRequest req = new WCPRequest((Hashtable) HttpDataWraper.getObject(new String(app.read(14).getPayLoadData(), StandardCharsets.UTF_8)));
			assertEquals("held", HttpDataWraper.getWMSServiceCBEvent(req.getData()).wrap().get("payload"));
		}
	}

	/** The end-of-day cleanup drops the stored subscribers registered more than a day ago, and keeps the others. */
	@Test
	public void theDailyCleanupDropsSubscribersOlderThanADay() throws Exception
	{
		String key = "SCB_SUBINFO_dc1_als-main_0";	// the ALS's weight in the grid
		try (Jedis j = JedisSCBRedisHandler.POOL.getResource()) {
			j.hset(key, "chatapi$oldprd$chat$msg$127.0.0.124", HttpDataWraper.getString(new Hashtable<>(Map.of("maxcount", "1",
					"registered_at", Long.toString(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L)))));
			j.hset(key, "chatapi$newprd$chat$msg$127.0.0.124", HttpDataWraper.getString(new Hashtable<>(Map.of("maxcount", "1",
					"registered_at", Long.toString(System.currentTimeMillis())))));
			probe(als, "do", "purge");
			assertFalse(j.hexists(key, "chatapi$oldprd$chat$msg$127.0.0.124"));
			assertTrue(j.hexists(key, "chatapi$newprd$chat$msg$127.0.0.124"));
			j.hdel(key, "chatapi$newprd$chat$msg$127.0.0.124");
		}
	}

	/** An event for an app server that has gone is answered 400 once; it is not delivered when the app server comes back. */
	@Test
	public void anEventForAGoneAppServerGetsOneOutcome() throws Exception
	{
		new AppServer("goneprd").close();
		await(() -> !als.runtime("scn", Map.of()).toString().contains("goneprd_127.0.0.123"));
		probe(nfe, "do", "send", "apiname", "chatapi", "prd", "goneprd", "category", "chat", "listener", "msg", "payload", "first");
		await(() -> results().contains("failure goneprd 400"));
		try (AppServer app = new AppServer("goneprd")) {
			probe(nfe, "do", "send", "apiname", "chatapi", "prd", "goneprd", "category", "chat", "listener", "msg", "payload", "second");
			WCPRequest req = new WCPRequest((Hashtable) HttpDataWraper.getObject(new String(app.read(14).getPayLoadData(), StandardCharsets.UTF_8)));
			assertEquals("second", HttpDataWraper.getWMSServiceCBEvent(req.getData()).wrap().get("payload"));
		}
	}

	/**
	 * An application server: a WCP API client (api chatapi, its prd) on the ALS's /wcpapi with a pool name ending
	 * in "servicecb", from 127.0.0.123, registered as a subscriber of chat.msg. Frames out are masked with a zero key,
	 * frames in are plain. Each connection has its own sid: the ALS may not yet have dropped the one closed before.
	 */
	private static class AppServer implements AutoCloseable
	{
		private static int sid;
		private final Socket socket;
		private final DataInputStream in;
		private final OutputStream out;

		AppServer(String prd) throws Exception
		{
			socket = new Socket(InetAddress.getByName("127.0.0.121"), 8210, InetAddress.getByName("127.0.0.123"), 0);
			socket.setSoTimeout(60000);
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
			out.write(("GET /wcpapi?source=chatapi&rst=" + prd + "&sid=" + (++sid) + "&pname=chatapi-servicecb HTTP/1.1\r\nHost: 127.0.0.121\r\nUpgrade: websocket\r\n"
					+ "Connection: Upgrade\r\nSec-WebSocket-Key: c2NudGVzdGtleTEyMzQ1Ng==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			for (int n = 0; n < 4; ) {	// up to the blank line
				n = in.read() == (n % 2 == 0 ? '\r' : '\n') ? n + 1 : 0;
			}
			WCPRequest register = new WCPRequest("scn/registerservicecb");
			Hashtable<String, String> subscriber = new Hashtable<>(Map.of("apiname", "chatapi", "prd", prd, "category", "chat", "listener", "msg", "maxcount", "2"));
			register.addParam("cbsubscriber", HttpDataWraper.getString(new ArrayList<>(List.of(HttpDataWraper.getString(subscriber)))));
			write(7, new Hashtable<>(Map.of("reqid", "1", "uri", "scn/registerservicecb")), register.getReqAsData());
			assertEquals("success", new WCPResponse((Hashtable) HttpDataWraper.getObject(new String(read(8).getPayLoadData(), StandardCharsets.UTF_8))).getResponseData());
		}

		void write(int type, Hashtable<String, String> header, String data) throws Exception
		{
			byte[] b = WCPPacketizer.getPacketFromData(-1, type, 0, header, -1, data).getCompletePacketData();
			ByteArrayOutputStream f = new ByteArrayOutputStream();
			f.write(0x81);
			if (b.length < 126) {
				f.write(0x80 | b.length);
			}
			else {
				f.write(0x80 | 126);
				f.write(b.length >> 8);
				f.write(b.length);
			}
			f.write(new byte[4]);
			f.write(b);
			out.write(f.toByteArray());
			out.flush();
		}

		/** The next packet of that type, others (acks, control) skipped. */
		WCPPacket read(int type) throws Exception
		{
			while (true) {
				in.readUnsignedByte();
				int len = in.readUnsignedByte() & 0x7f;
				long size = len == 126 ? in.readUnsignedShort() : len == 127 ? in.readLong() : len;
				byte[] b = new byte[(int) size];
				in.readFully(b);
				WCPPacket p = b.length > 1 ? WCPPacketizer.getDataFromPacket(b) : null;
				if (p != null && p.getPacketType() == type) {
					return p;
				}
			}
		}

		@Override
		public void close() throws Exception
		{
			socket.close();
		}
	}
}
