package com.adventnet.wms.servercommon.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.executor.TESFileHandler;
import com.adventnet.wms.servercommon.components.file.AbsFileHandler;
import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.callback.WCPListener;
import com.adventnet.wms.servercommon.runtime.cli.CLIRuntime;
import com.adventnet.wms.servercommon.test.LocalNode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** The status and wcp runtimes of a node booted in this JVM (127.0.0.71:7710), as the CLI runs them; its file-handler registry. */
public class NodeRuntimesTest
{
	@BeforeClass
	public static void boot() throws Exception
	{
		LocalNode.prepare(71, 7710);
		System.clearProperty("wmsdata.home");	// as bin/wms-server.sh starts without -Dwmsdata.home
		LocalNode.boot();
	}

	private static Map cli(String command)
	{
		Map reply = CLIRuntime.executeCommand(command, null, "admin", null);
		assertEquals(reply.toString(), "success", reply.get("cmdStatus"));
		return (Map) reply.get("data");
	}

	@Test
	public void theStartSetsTheDefaultDataHome()
	{
		assertEquals(ServerUtil.dataHome, System.getProperty("wmsdata.home"));	// DeadLockMonitor's thread dumps go under it
	}

	@Test
	public void statusOfEachComponentAndSubcomponent()
	{
		assertTrue(cli("status").keySet().containsAll(Set.of("TES", "WCP", "BufferedQueue")));
		assertTrue(((Map) cli("status -c TES").get("TES")).containsKey("parallel"));
		assertEquals(Map.of("Error", "Invalid Task Manager Name"), cli("status -c TES -sc nosuch").get("nosuch"));
		assertEquals(Map.of("Error", "Such Component does not exist"), cli("status -c nosuch"));
	}

	@Test
	public void apiSessionsAndHitsAreCountedForTheRebalancer() throws Exception
	{
		LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
		WCPDispatcher.registerListener("arbtest", new WCPListener() {
			public void onMessage(String source, int type, String data) { received.add(data); }
			public void onError(String source, int type, String data, String reason) { }
			public Hashtable handleForward(String source, Hashtable frwdinfo) { return null; }
		});
		new WCPConnPoolConfig("arbapi", "wms", "wms", null).setContext("arbtest").setPort(7710).setURI("/wcpapi").create();
		for (int i = 0; i < 3; i++) {
			WCPDispatcher.sendData("arbapi", "127.0.0.71", 1, "hit" + i);
			assertEquals("hit" + i, received.poll(10, TimeUnit.SECONDS));
		}
		Map arb = (Map) cli("wcp -o arb").get("ARB Info");
		assertEquals("com.adventnet.wms.servercommon.components.net.WCPApiHitsReBalancer", arb.get("rebalancer"));
		assertEquals(1L, arb.get("sessions"));
		Map<String, Map> hits = (Map) arb.get("hits");	// prd -> client ip -> hits
		assertEquals(List.of(3L), new ArrayList<>(hits.get("wms").values()));
	}

	@Test
	public void theTESFileHandlerIsRegisteredAndWritesTheChunksOfAFile() throws Exception
	{
		AbsFileHandler tes = AbsFileHandler.getInstance("TES");
		assertTrue(tes instanceof TESFileHandler);
		File file = new File(Files.createTempDirectory("tesfiles").toFile(), "seq/meta.txt");
		tes.handleData(file, "part1,".getBytes(), false);
		tes.handleData(file, "part2".getBytes(), true);
		assertEquals("part1,part2", Files.readString(file.toPath()));
		assertEquals(null, AbsFileHandler.getInstance("nosuch"));
		assertEquals(false, AbsFileHandler.register("TES", "other.Handler"));
	}
}
