package com.adventnet.wms.servercommon.components.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.wms.servercommon.WmsNode;
import com.adventnet.wms.servercommon.components.net.idbloadtest.IDBLoadTest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.test.LocalNode;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Inter-DC messaging: this JVM is the node of cluster wms-idb in dc1 (127.0.0.111, WCP 8110, admin stand-in
 * 127.0.0.110:8100), whose DR dc2 has a node of wms-idb (WmsServer, 127.0.0.113:8110, admin 127.0.0.114:8100) with the
 * test runtime and servlet of WCPNodesTest. dc1's cluster idbserver-main is the IDB relay stand-in (127.0.0.112:8110).
 */
public class WCPIDBTest
{
	private static final String GRID = "{\"adminurl\": \"%s:8100\", \"qosport\": 8101, \"dcid\": \"%s\", \"gackey\": \"k\", \"clusters\": {"
			+ "\"wms-idb\": {\"cd\": {\"name\": \"wms\", \"type\": \"wch\", \"version\": 1}, \"nodes\": {\"%s:8110\": {\"serverid\": \"idbnode\", \"position\": 1, \"weight\": 0}},"
			+ " \"conf\": {\"stats\": {\"statsenabled\": \"false\"}, \"wcpprops\": {\"iswcpsecurity-enabled\": \"false\", \"port\": \"8110\"}}},"
			+ "\"idbserver-main\": {\"cd\": {\"name\": \"idb\", \"type\": \"wch\", \"version\": 1}, \"nodes\": {\"127.0.0.112:8110\": {\"position\": 1, \"weight\": 0}}}}}";
	private static final List<Process> PROCESSES = new ArrayList<>();
	private static File dir;
	private static WmsNode dr;

	@BeforeClass
	public static void boot() throws Exception
	{
		dir = Files.createTempDirectory("idbtest").toFile();
		for (String[] dc : new String[][]{{"dc1", "127.0.0.110", "127.0.0.111"}, {"dc2", "127.0.0.114", "127.0.0.113"}}) {
			Files.writeString(new File(dir, dc[0] + ".json").toPath(), String.format(GRID, dc[1], dc[0], dc[2]));
			start(dc[0], dc[1], 8100, "com.adventnet.wms.admin.GridAdmin", new File(dir, dc[0] + ".json").getPath());
		}
		start("relay", "127.0.0.112", 8110, "com.adventnet.wms.idbrelay.IDBRelay", "127.0.0.112:8110", "dc1=127.0.0.110:8100", "dc2=127.0.0.114:8100");
		dr = new WmsNode(113, 8110);
		Path conf = dr.home.toPath().resolve("conf");
		Files.writeString(conf.resolve("dc.conf"), "\ndcid=dc2\ndrdcid=dc1\ncluster=wms-idb\nadminurl=127.0.0.114:8100\nqosport=8101\nserverid=idbnode\nisAssociated=true\n", StandardOpenOption.APPEND);
		Files.writeString(conf.resolve("runtime.properties"), "\nwcptest=" + WCPTestRuntime.class.getName() + "\n", StandardOpenOption.APPEND);
		Files.writeString(conf.resolve("wcpservlet.properties"), "\necho=" + WCPTestServlet.class.getName() + "\n", StandardOpenOption.APPEND);
		Files.delete(conf.resolve("stats.properties"));
		dr.start();

		WmsNode.copy(new File("server").toPath(), new File(dir, "server").toPath());
		Files.writeString(new File(dir, "server/conf/dc.conf").toPath(), "dcid=dc1\ndrdcid=dc2\ncluster=wms-idb\nadminurl=127.0.0.110:8100\nqosport=8101\nserverid=idbnode\nisAssociated=true\n");
		assertTrue(LocalNode.joinGrid(dir, "127.0.0.111", 8110));
		new WCPConnPoolConfig("idbtest", "wms", "wms", "wms-idb").setContext("wcptest").create();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		dr.close();
		for (Process p : PROCESSES) {
			p.destroy();
			p.waitFor();
		}
		WmsNode.delete(dir.toPath());
	}

	/** Starts a JVM running the main class with its arguments, logging to name.log; waits for ip:port. */
	private static void start(String name, String ip, int port, String... main) throws Exception
	{
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
		cmd.addAll(List.of(main));
		PROCESSES.add(new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir, name + ".log")).start());
		for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(200)) {
			try (Socket s = new Socket(ip, port)) {
				return;
			}
			catch (IOException notYet) {
				assertTrue(name + " does not listen", System.currentTimeMillis() < end);
			}
		}
	}

	private static Hashtable run(String runtime, Map<String, String> params)
	{
		return dr.runtime(runtime, params);
	}

	@Test
	public void sendDataToDrReachesTheDRListener() throws Exception
	{
		WCPDispatcher.sendDataToDr("idbtest", 7, "over-idb");
		for (int i = 0; !run("wcptest", Map.of()).get("events").toString().contains("message 7 over-idb from "); i++) {
			assertTrue("not received: " + run("wcptest", Map.of()), i < 100);
			Thread.sleep(100);
		}
	}

	@Test
	public void sendRequestToDRGetsTheServletsAnswer() throws Exception
	{
		assertEquals("127.0.0.113:ping", WCPDispatcher.sendRequestToDR("idbtest", new WCPRequest("echo", null, null, "ping"), null).get().getResponseData());
	}

	@Test
	public void theLoadTestCountsTheReplies() throws Exception
	{
		IDBLoadTest test = new IDBLoadTest();
		for (String operation : new String[]{"req", "data"}) {
			String batch = (String) test.getInfo(new Hashtable<>(Map.of("operation", operation, "count", "3"))).values().iterator().next();
			Hashtable status = new Hashtable<>(Map.of("operation", "status", "batchid", batch));
			for (int i = 0; !test.getInfo(status).toString().matches("(?s).*Response Received=3[,}].*"); i++) {
				assertTrue(operation + " replies: " + test.getInfo(status), i < 100);
				Thread.sleep(100);
			}
			assertTrue(test.getInfo(status).toString().startsWith("{dc2="));
		}
	}
}
