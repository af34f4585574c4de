package com.adventnet.wms.servercommon.components.net;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.wms.servercommon.WmsNode;
import com.adventnet.wms.servercommon.components.net.callback.WCPResponseCBListener;
import com.adventnet.wms.servercommon.components.net.servlet.WCPBroadcastFuture;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * WCP between JVMs: this JVM boots WCP as WmsServer does and sends over on-demand pools (context "wcptest", port 7100)
 * to nodes B and C, whose listener and servlets are the test classes their conf registers (WCPTestRuntime,
 * WCPTestServlet). Nothing listens on DOWN.
 */
public class WCPNodesTest
{
	private static final String DOWN = "127.0.0.19";
	private static WmsNode b;
	private static WmsNode c;

	@BeforeClass
	public static void start() throws Exception
	{
		File dir = Files.createTempDirectory("wcpclient").toFile();
		WmsNode.copy(new File("server").toPath(), new File(dir, "server").toPath());
		System.setProperty("server.home", new File(dir, "server").getPath());
		System.setProperty("wmsdata.home", new File(dir, "wmsdata").getPath());
		WCPConfManager.setWCPRequestTimeOutTrackerIntervalInMillis(500);
		WCPDispatcher.initialize();
		WCPSessionManager.initialize();
		new WCPTestRuntime();
		b = node(11);
		c = node(12);
		new WCPConnPoolConfig("wcptest", "wms", "wms", null).setContext("wcptest").setPort(7100).create();
	}

	private static WmsNode node(int n) throws Exception
	{
		WmsNode node = new WmsNode(n, 7100);
		String servlet = WCPTestServlet.class.getName();
		Files.writeString(new File(node.home, "conf/runtime.properties").toPath(), "\nwcptest=" + WCPTestRuntime.class.getName() + "\n", StandardOpenOption.APPEND);
		Files.writeString(new File(node.home, "conf/wcpservlet.properties").toPath(), "\necho=" + servlet + "\nsilent=" + servlet + "\nfail=" + servlet + "\n", StandardOpenOption.APPEND);
		return node.start();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		b.close();
		c.close();
	}

	private static Hashtable run(WmsNode node, String runtime, Map<String, String> params)
	{
		return node.runtime(runtime, params);
	}

	private static List<String> events(WmsNode node)
	{
		return node == null ? WCPTestRuntime.EVENTS : (List<String>) run(node, "wcptest", Map.of()).get("events");
	}

	/** Waits for an event of the node (null: this JVM) containing text, and returns it. */
	private static String await(WmsNode node, String text) throws Exception
	{
		for (int i = 0; i < 100; i++) {
			for (String event : events(node)) {
				if (event.contains(text)) {
					return event;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no event with '" + text + "' in " + events(node));
	}

	private static Hashtable cli(WmsNode node, String command)
	{
		return (Hashtable) run(node, "cli", Map.of("command", command, "_role", "admin")).get("data");
	}

	private static WCPResponseCBListener to(CompletableFuture<WCPResponse> answer)
	{
		return new WCPResponseCBListener() {
			@Override
			public void onResponse(WCPRequest req, WCPResponse res)
			{
				answer.complete(res);
			}

			@Override
			public void onError(WCPRequest req, WCPResponse res)
			{
				answer.complete(res);
			}
		};
	}

	@Test
	public void sendDataReachesTheListener() throws Exception
	{
		WCPDispatcher.sendData("wcptest", b.ip, 7, "hello");
		assertTrue(await(b, "hello").matches("message 7 hello from 127\\.0\\.0\\.1:\\S+"));	// this JVM's address and session
		byte[] random = new byte[90000];
		new Random(1).nextBytes(random);
		String big = Base64.getEncoder().encodeToString(random);	// deflated still over 64 KiB: a 64-bit frame length
		WCPDispatcher.sendData("wcptest", b.ip, 8, big.getBytes(UTF_8), null, null, null, null);
		await(b, "message 8 " + big + " from ");
	}

	@Test
	public void balancingAndADownNode() throws Exception
	{
		new WCPConnPoolConfig("lb", "wms", "wms", null).setContext("wcptest").setPort(7100).setLbTech("df").setMaxDataPerConn(1).setMaxConnPerIp(1).create();
		WCPDispatcher.sendData("lb", DOWN, 1, "held");	// queued for the down node: its queue is full now
		WCPDispatcher.sendData("lb", 1, "df-alone");
		await(null, "error 1 df-alone WCP Limitations");
		WCPDispatcher.sendData("lb", b.ip, 1, "to-b");
		await(b, "message 1 to-b ");
		WCPDispatcher.sendData("lb", 1, "df-next");	// the seeds iterate DOWN first, then b
		await(b, "message 1 df-next ");
		WCPDispatcher.setLBTechnique("lb", "ll");
		WCPDispatcher.sendData("lb", 1, "ll-least");
		await(b, "message 1 ll-least ");
		WCPDispatcher.setLBTechnique("lb", "rr");
		try {
			WCPDispatcher.sendData("lb", 1, "rr");	// round robin walks the ip list, which an on-demand pool leaves empty
			fail("not round robin");
		}
		catch (IndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void forwardOneHopAndOverTheLimit() throws Exception
	{
		Hashtable<String, String> toC = new Hashtable<>(Map.of("poolName", "fwd", "ip", c.ip));
		WCPDispatcher.frwdData("wcptest", b.ip, 3, "forwarded", toC);
		await(c, "message 3 forwarded from ");
		assertFalse(events(b).toString().contains("forwarded"));
		for (int i = 0; ; i++) {	// a route of 5 hops is dropped; the stat is read before the minute's upload empties it
			WCPDispatcher.frwdData("wcptest", b.ip, 3, "looping".getBytes(UTF_8), toC, new Hashtable<>(Map.of("route", "a|b|c|d")));
			await(b, "error 3 looping Forward count exceeds");
			Hashtable misuse = cli(b, "statsdb -opr data -sk wcp_frwd_misuse");
			if (!((Map) misuse.get("statKey")).isEmpty() || i == 1) {
				assertFalse(misuse.toString(), ((Map) misuse.get("statKey")).isEmpty());
				break;
			}
		}
	}

	@Test
	public void requests() throws Exception
	{
		CompletableFuture<WCPResponse> answer = new CompletableFuture<>();
		WCPDispatcher.sendRequest("wcptest", b.ip, new WCPRequest("echo", null, null, "ping"), to(answer));
		assertEquals(b.ip + ":ping", answer.get(15, TimeUnit.SECONDS).getResponseData());
		assertEquals(b.ip + ":pong", WCPDispatcher.sendRequest("wcptest", b.ip, new WCPRequest("echo", null, null, "pong"), null).get().getResponseData());
		assertEquals("404", WCPDispatcher.sendRequest("wcptest", b.ip, new WCPRequest("nosuch", null, null, ""), null).get().getResponseCode());
		WCPRequest silent = new WCPRequest("silent", null, null, "");
		silent.setTimeOutInMillis(1000);
		CompletableFuture<WCPResponse> timeout = new CompletableFuture<>();
		WCPDispatcher.sendRequest("wcptest", b.ip, silent, to(timeout));
		assertEquals("408", timeout.get(15, TimeUnit.SECONDS).getResponseCode());
	}

	@Test
	public void aServletThatThrowsIsAnswered500() throws Exception
	{
		WCPRequest fail = new WCPRequest("fail", null, null, "");
		fail.setTimeOutInMillis(10000);
		CompletableFuture<WCPResponse> answer = new CompletableFuture<>();
		WCPDispatcher.sendRequest("wcptest", b.ip, fail, to(answer));
		assertEquals("500", answer.get(5, TimeUnit.SECONDS).getResponseCode());
	}

	@Test
	public void broadcastCollectsBothAnswers() throws Exception
	{
		WCPRequest req = new WCPRequest("echo", null, null, "all");
		req.setTimeOutInMillis(10000);
		WCPBroadcastFuture all = WCPDispatcher.sendBroadCastRequest("wcptest", Set.of(b.ip, c.ip), req, null);
		for (int i = 0; i < 100 && !all.isDone(); i++) {
			Thread.sleep(100);
		}
		long start = System.currentTimeMillis();
		Hashtable<String, WCPResponse> answers = all.getBrodcastResponse();
		assertTrue("waited although the answers were in", System.currentTimeMillis() - start < 2000);
		assertEquals(b.ip + ":all", answers.get(b.ip).getResponseData());
		assertEquals(c.ip + ":all", answers.get(c.ip).getResponseData());
	}

	@Test
	public void theReceiverNotifiesSendsMetaAndPauses() throws Exception
	{
		WCPDispatcher.sendData("wcptest", b.ip, 2, "notify-me");
		await(null, "notify notified notify-me");

		CompletableFuture<String> meta = new CompletableFuture<>();
		Handler metaLog = new Handler() {
			@Override
			public void publish(LogRecord record)
			{
				if (record.getMessage().contains("processMetaPackets") && b.ip.equals(record.getParameters()[1])) {
					meta.complete("" + record.getParameters()[0]);
				}
			}

			@Override
			public void flush()
			{
			}

			@Override
			public void close()
			{
			}
		};
		Logger.getLogger(WCPDispatcher.class.getName()).addHandler(metaLog);
		run(b, "wcptest", Map.of("op", "meta"));
		meta.get(15, TimeUnit.SECONDS);

		run(b, "wcptest", Map.of("op", "pause"));
		try {
			Thread.sleep(1000);	// the control packet reaches this JVM
			WCPDispatcher.sendData("wcptest", b.ip, 2, "while-paused");
			Thread.sleep(1500);
			assertFalse(events(b).toString().contains("while-paused"));
		}
		finally {
			run(b, "wcptest", Map.of("op", "resume"));
		}
		await(b, "message 2 while-paused ");
	}

	@Test
	public void controlToApiSessions() throws Exception
	{
		new WCPConnPoolConfig("api", "wms", "wms", null).setContext("wcptest").setPort(7100).setURI("/wcpapi").create();
		WCPDispatcher.sendData("api", b.ip, 4, "from-api");
		await(b, "message 4 from-api ");
		assertNull(run(b, "wcptest", Map.of("op", "redirect", "ip", "127.0.0.1")).get("error"));
	}

	@Test
	public void wcpRuntimeThroughTheCli() throws Exception
	{
		assertEquals("fwd", cli(b, "wcp -o info -p fwd").get("PoolName"));
		assertEquals("added in block list", cli(b, "wcp -o block -p fwd -ip " + c.ip).get("fwd"));
		assertTrue(cli(b, "wcp -o unblock -p fwd -ip " + c.ip).get(c.ip).toString().startsWith("Unblocked successfully"));
		assertTrue(cli(b, "wcp -o drainbq -p fwd -l 5").get(" WCP ").toString().contains("drainStatus"));
		assertEquals(Set.of(" WCP - DrainBQ Error"), cli(b, "wcp -o drainbq -p fwd -l five").keySet());
		assertTrue(cli(b, "wcp -o set -p fwd -h cb -core 2 -max 3").containsKey(" WCP - CallBackHandlerPoolSize Changed"));
		assertTrue(cli(b, "wcp -o enableaccesslogs").containsKey(" WCP "));
		assertTrue(cli(b, "wcp -o disableaccesslogs").containsKey(" WCP "));
		assertTrue(cli(b, "wcp -o tcount").containsKey("WCP - Total Thread Count"));
		assertTrue(cli(b, "wcp -o tcount -d").get("fwd") instanceof Map);	// the pool's threads by kind
		assertTrue(cli(b, "status").containsKey("WCP"));
	}
}
