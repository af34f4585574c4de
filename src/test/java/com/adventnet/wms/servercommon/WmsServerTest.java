package com.adventnet.wms.servercommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.wms.servercommon.runtime.RuntimeAdmin;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A node started from the shipped server home: listening, /runtime (collectInfo, postInfo, audit) and the CLI. */
public class WmsServerTest
{
	private static WmsNode node;
	private static File clientDir;

	@BeforeClass
	public static void startNode() throws Exception
	{
		node = new WmsNode(2, 7070).start();
		// this JVM is the other node: its own server home, so RuntimeAdmin can initialise (audit needs it)
		clientDir = Files.createTempDirectory("wmsclient").toFile();
		WmsNode.copy(new File("server").toPath(), new File(clientDir, "server").toPath());
		System.setProperty("server.home", new File(clientDir, "server").getPath());
		System.setProperty("wmsdata.home", new File(clientDir, "wmsdata").getPath());
		assertTrue(RuntimeAdmin.initialize(node.address()));
	}

	@AfterClass
	public static void stopNode() throws Exception
	{
		node.close();
		WmsNode.delete(clientDir.toPath());
	}

	private static Hashtable info(boolean post, String runtime, Map<String, String> params)
	{
		Hashtable servers = new Hashtable();
		servers.put(node.address(), "");
		Hashtable rkeys = new Hashtable();
		rkeys.put(runtime, new Hashtable<>(params));
		Hashtable all = post ? RuntimeAdmin.postInfo(servers, rkeys) : RuntimeAdmin.collectInfo(servers, rkeys);
		return (Hashtable) ((Hashtable) all.get(node.address())).get(runtime);
	}

	private static Hashtable cli(String command, String role)
	{
		return info(true, "cli", Map.of("command", command, "_role", role));
	}

	@Test
	public void startsListensAndStops() throws Exception
	{
		try (WmsNode other = new WmsNode(3, 7070).start()) {
			assertTrue(other.log().contains("WmsServer started on 127.0.0.3:7070"));
			assertEquals(143, other.stop());	// SIGTERM, shutdown hook ran
			try {
				new Socket(other.ip, other.port).close();
				fail("still listening");
			}
			catch (ConnectException expected) {
			}
		}
	}

	@Test
	public void runtimesAnswerCollectAndPost() throws Exception
	{
		assertTrue(info(false, "status", Map.of()).containsKey("TES"));
		assertTrue(info(true, "tpinfo", Map.of()).containsKey("IAM"));
		assertTrue(info(true, "threadinfo", Map.of("opr", "start")).containsKey("Current Thread Stat"));
	}

	@Test
	public void unknownRuntimeIsEmpty()
	{
		assertEquals(new Hashtable(), info(false, "nosuch", Map.of()));
	}

	@Test
	public void auditReachesTheNode() throws Exception
	{
		String msg = "audit-" + System.nanoTime();
		RuntimeAdmin.audit(msg);
		assertTrue(node.log().contains("AUDIT --> " + msg));
	}

	@Test
	public void cli() throws Exception
	{
		Hashtable usage = cli("usage", "admin");
		assertEquals("success", usage.get("cmdStatus"));
		assertTrue(((Map) usage.get("data")).containsKey("loglevel"));

		Hashtable man = cli("man loglevel", "admin");
		assertTrue(((String) man.get("data")).startsWith("loglevel - "));

		Hashtable level = cli("loglevel -l FINE -n com.adventnet.wms.servercommon.WmsListener", "admin");
		assertEquals(level.toString(), "success", level.get("cmdStatus"));
		assertEquals("FINE", ((Map) level.get("data")).get("com.adventnet.wms.servercommon.WmsListener"));

		Hashtable unmapped = cli("loglevel -x FINE", "admin");
		assertEquals("failed", unmapped.get("cmdStatus"));
		assertEquals("Invalid command/command params", unmapped.get("data"));

		Hashtable dev = cli("loglevel -l FINE -n com.adventnet.wms.servercommon.WmsListener", "dev");
		assertEquals("You are not allowed to execute this command.", dev.get("data"));
		assertEquals("success", cli("testhreadstats", "dev").get("cmdStatus"));
	}
}
