package com.adventnet.wms.servercommon.stats.influx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.wms.servercommon.WmsNode;
import com.adventnet.wms.servercommon.runtime.RuntimeAdmin;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A node (WmsServer) on 127.0.0.50 started from the shipped server home, no grid admin, its stats conf collecting
 * every second: its system stats in InfluxDB, and its statsdb runtime through /runtime.
 */
public class StatsNodeTest
{
	private static final String GRID = "qos_gridandsysteminfo";
	private static final String MINE = " where serverip='127.0.0.50'";
	private static WmsNode node;
	private static File clientDir;

	@BeforeClass
	public static void startNode() throws Exception
	{
		clientDir = Files.createTempDirectory("statsclient").toFile();	// this JVM's own home: RuntimeAdmin, dcid
		WmsNode.copy(new File("server").toPath(), new File(clientDir, "server").toPath());
		System.setProperty("server.home", new File(clientDir, "server").getPath());
		System.setProperty("wmsdata.home", new File(clientDir, "wmsdata").getPath());
		StatsHome.query(GRID, "drop series from meminfo, cpu_info, diskusage" + MINE);

		node = new WmsNode(50, 7500);
		Path dc = new File(node.home, "conf/dc.conf").toPath();
		Files.write(dc, Files.readAllLines(dc).stream().filter(l -> !l.startsWith("adminurl")).collect(Collectors.toList()));
		StatsHome.append(new File(node.home, "conf/stats.properties"), "periodiccollector=false\nprofilerinterval=1000");
		node.start();
		assertTrue(RuntimeAdmin.initialize(node.address()));
	}

	@AfterClass
	public static void stopNode() throws Exception
	{
		node.close();
		WmsNode.delete(clientDir.toPath());
	}

	private static Hashtable statsdb(String... params)
	{
		Hashtable args = new Hashtable();
		for (int i = 0; i < params.length; i += 2) {
			args.put(params[i], params[i + 1]);
		}
		return node.runtime("statsdb", args);
	}

	@Test
	public void systemStatsReachInflux() throws Exception
	{
		for (String msr : new String[] {"meminfo", "cpu_info", "diskusage"}) {
			assertFalse(msr, StatsHome.await(GRID, "select *  from " + msr + MINE).isEmpty());
		}
	}

	@Test
	public void statsdbRuntime() throws Exception
	{
		Hashtable status = statsdb("opr", "status");
		assertEquals(status.toString(), true, ((Map) status.get("Stats Collector")).get("is Running"));
		assertEquals("CONNECTED", ((Map) ((Map) status.get("Network Status")).get("127.0.0.1:8086")).get("status"));
		assertTrue(((List) statsdb("opr", "statkeys").get("StatKeys")).containsAll(List.of("meminfo", "taskqueue", "bq", "bbpoolstats", "mitigate")));
		Hashtable values = statsdb("opr", "statvalue", "statkey", "taskqueue,bq,bbpoolstats,mitigate,nosuch");
		assertEquals("[[\"qos\",\"qos_executor\",null,\"taskqueue\",true],[\"tmname\",\"queue\"],[],[\"in\",\"out\",\"qsize\"]]", values.get("taskqueue"));
		assertTrue(values.toString(), values.get("mitigate").toString().startsWith("[[\"qos\"") && "Not defined...".equals(values.get("nosuch")));

		Hashtable blocked = statsdb("opr", "block", "statkey", "meminfo,nosuch", "_zuid", "42");
		assertEquals("Added to block stats list", blocked.get("meminfo"));
		assertEquals("StatKey is not defined in statKeyList", blocked.get("nosuch"));
		assertEquals("42", ((Map) ((Map) statsdb("opr", "blklist").get("Block Stats List")).get("meminfo")).get("By"));
		Thread.sleep(1500);	// a collection under way ends
		StatsHome.query(GRID, "drop series from meminfo" + MINE);
		Thread.sleep(3000);
		assertTrue(StatsHome.query(GRID, "select * from meminfo" + MINE).isEmpty());
		assertEquals("Unblocked", statsdb("opr", "unblock", "statkey", "meminfo").get("meminfo"));
		assertFalse(StatsHome.await(GRID, "select * from meminfo" + MINE).isEmpty());
		assertEquals("Stat must be already blocked in order to unblock it", statsdb("opr", "unblock", "statkey", "meminfo").get("meminfo"));
		statsdb("opr", "block", "statkey", "gc");
		assertEquals(Map.of("gc", "Unblocked"), statsdb("opr", "unblockall"));
		assertEquals("No stats blocked", statsdb("opr", "blklist").get("Block Stats List"));

		String def = "[[qos,qos_gridandsysteminfo,,test_upd,true],[run],[],[v]]";
		assertEquals("Updated successfully", statsdb("opr", "update", "statkey", "test_upd", "statvalue", def).get("test_upd"));
		assertEquals("[[\"qos\",\"qos_gridandsysteminfo\",null,\"test_upd\",true],[\"run\"],[],[\"v\"]]",
				statsdb("opr", "statvalue", "statkey", "test_upd").get("test_upd"));
		assertEquals(Map.of("statKey", Map.of()), statsdb("opr", "data", "statkey", "test_upd"));
	}
}
