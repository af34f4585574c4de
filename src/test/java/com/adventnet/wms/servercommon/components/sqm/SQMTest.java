package com.adventnet.wms.servercommon.components.sqm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.wms.servercommon.WmsNode;
import com.adventnet.wms.servercommon.components.sqm.sessions.GlobalSessionRecorder;
import com.adventnet.wms.servercommon.components.sqm.usages.GlobalFunctionalUsageRecorder;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.test.LocalNode;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * This JVM is a node (cluster wms-sqmtest, 127.0.0.101, WCP 8010) of the grid of the admin stand-in (its own JVM,
 * 127.0.0.100:8000), whose cluster sqmserver-main (cluster distribution "sqmcd") is the SQM stand-in, its own JVM on
 * 127.0.0.102 (WCP 8010); a CD change moves it to a second SQM stand-in on 127.0.0.103.
 */
public class SQMTest
{
	private static final String GRID = "{\"adminurl\": \"127.0.0.100:8000\", \"qosport\": 8001, \"dcid\": \"dc1\", \"gackey\": \"k\", \"clusters\": {"
			+ "\"wms-sqmtest\": {\"cd\": {\"name\": \"wms\", \"type\": \"wch\", \"version\": 1}, \"nodes\": {\"127.0.0.101:8010\": {\"serverid\": \"sqmnode\", \"position\": 1, \"weight\": 0}},"
			+ " \"conf\": {\"wcpprops\": {\"iswcpsecurity-enabled\": \"false\", \"port\": \"8010\"}}},"
			+ "\"sqmserver-main\": {\"cd\": {\"name\": \"sqmcd\", \"type\": \"wch\", \"version\": %d}, \"nodes\": {\"%s:8010\": {\"position\": 1, \"weight\": 0}}}}}";
	private static File dir;
	private static final List<Process> PROCESSES = new ArrayList<>();

	@BeforeClass
	public static void boot() throws Exception
	{
		dir = Files.createTempDirectory("sqmtest").toFile();
		Files.writeString(new File(dir, "grid.json").toPath(), String.format(GRID, 1, "127.0.0.102"));
		start("admin", "com.adventnet.wms.admin.GridAdmin", "127.0.0.100", 8000, new File(dir, "grid.json").getPath());
		startSQM("127.0.0.102");
		WmsNode.copy(new File("server").toPath(), new File(dir, "server").toPath());
		Files.writeString(new File(dir, "server/conf/dc.conf").toPath(), "dcid=dc1\ncluster=wms-sqmtest\nadminurl=127.0.0.100:8000\nqosport=8001\nserverid=sqmnode\nisAssociated=true\n");
		assertTrue(LocalNode.joinGrid(dir, "127.0.0.101", 8010));
		GlobalSessionRecorder.init(new TestGSRListener());
		GlobalFunctionalUsageRecorder.init();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		for (Process p : PROCESSES) {
			p.destroy();
			p.waitFor();
		}
		WmsNode.delete(dir.toPath());
	}

	private static void startSQM(String ip) throws Exception
	{
		File home = new File(dir, ip + "/conf");
		home.mkdirs();
		Files.writeString(new File(home, "dc.conf").toPath(), "dcid=dc1\ncluster=sqmserver-main\n");
		start(ip, "-Dserver.home=" + home.getParent(), ip, 8010, "-Dwmsdata.home=" + new File(dir, ip + "/data"),
				"com.adventnet.wms.sqmserver.SQMServer", ip, "8010", "wms", "127.0.0.101:8010");
	}

	/** Starts a JVM (args: JVM options, then main class and its arguments) logging to name.log; waits for ip:port. */
	private static void start(String name, String first, String ip, int port, String... rest) throws Exception
	{
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "@" + new File("bin/jvm.options").getAbsolutePath(),
				"-cp", System.getProperty("java.class.path"), first));
		cmd.addAll(List.of(rest));
		PROCESSES.add(new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir, name + ".log")).start());
		await(name + " listens", () -> {
			try (Socket s = new Socket(ip, port)) {
				return true;
			}
			catch (IOException notYet) {
				return false;
			}
		});
	}

	private static String log(String name) throws IOException
	{
		File log = new File(dir, name + ".log");
		return log.isFile() ? Files.readString(log.toPath()) : "";
	}

	private static void await(String what, Callable<Boolean> done) throws Exception
	{
		for (long end = System.currentTimeMillis() + 60000; !done.call(); Thread.sleep(200)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(what + "\n" + log("127.0.0.102") + log("127.0.0.103"));
			}
		}
	}

	@Test
	public void sessionsReachTheSQMServerInBatches() throws Exception
	{
		GlobalSessionRecorder.recordRegister("s1", "10.0.0.1", "chat", "z1", "o1");
		GlobalSessionRecorder.recordUnRegister("s2", "10.0.0.2", "chat", "z1", "o1", "logout");
		await("s1 and s2 recorded", () -> got("gsr", "sid=s1") && got("gsr", "reason=logout"));
	}

	/** Whether an SQM stand-in logged a record of that kind holding that field. */
	private static boolean got(String kind, String field) throws IOException
	{
		return (log("127.0.0.102") + log("127.0.0.103")).matches("(?s).*" + kind + " \\{[^}\n]*" + field + "[,}].*");
	}

	@Test
	public void theSQMServerRequestsTheMissingSessionsOfTheListener() throws Exception
	{
		TestGSRListener.LIVE.add("live1");	// live on the node, never recorded
		GlobalSessionRecorder.recordRegister("c1", "10.0.0.3", "chat", "z1", "o1");	// a batch: the server then asks for all sids
		await("live1 requested and recorded again", () -> got("gsr", "sid=live1"));
		assertEquals(List.of("live1"), TestGSRListener.RESYNCED);
	}

	@Test
	public void usageReachesTheSQMServer() throws Exception
	{
		GlobalFunctionalUsageRecorder.recordRegister("10.0.0.4", "chat", "search", "people");
		await("usage recorded", () -> got("gur", "sub_category=people"));
	}

	@Test
	public void aCDChangeMovesTheRecordsToTheNewSQMServer() throws Exception
	{
		startSQM("127.0.0.103");
		Files.writeString(new File(dir, "grid.json").toPath(), String.format(GRID, 2, "127.0.0.103"));
		assertTrue(DC.updateClusterDistribution(GlobalSessionRecorder.GSR_SQM_CLUSTER, null));	// as on the admin's refreshCD
		GlobalSessionRecorder.recordRegister("m1", "10.0.0.5", "chat", "z1", "o1");
		await("m1 recorded by the new server", () -> log("127.0.0.103").contains("sid=m1"));
	}
}
