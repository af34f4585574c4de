package com.adventnet.wms.servercommon.grid.ar;

import com.adventnet.wms.servercommon.WmsNode;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Active Replacement between two node JVMs, run once for the class: the old node (130) hands its AR-enabled queues'
 * files to the new node (131) over /grid/bqdt, the new node acks each on /grid/bqack, and the old node's
 * /grid/arstatus call completes the new node's take-over. The nodes share a filesystem, so the shared queue "bq" is
 * one directory; the new node has no queue "bqold" and must refuse its files. TES shuts down and sends its
 * sequential meta files to /ar/filetransfer. Each node's data home is /proc/self/cwd/wmsdata, the same path that is its
 * own dir in each JVM: RocksDB AR sends its backup to /grid/rocksdbft on port 7070 to the same absolute paths.
 */
public class ActiveReplacementTest
{
	private static File dir;
	private static WmsNode newNode;
	private static WmsNode oldNode;
	private static Hashtable status;

	@BeforeClass
	public static void start() throws Exception
	{
		dir = Files.createTempDirectory("artest").toFile();
		newNode = node(131, 7070, 0, "bq").start();	// RocksDBCommunicator uploads to port 7070
		oldNode = node(130, 8330, 35, "bq", "bqold").start();
		assertEquals(true, run(newNode, "artest", Map.of("mode", "2", "provmap", provMap(oldNode))).get("started"));
		assertEquals(true, run(oldNode, "artest", Map.of("mode", "1", "provmap", provMap(newNode))).get("started"));
		for (int i = 0; i < 120 && List.of("Started", "Inprogress").contains(arDetails(run(oldNode, "arstatus", Map.of())).get("Status")); i++) {
			Thread.sleep(500);
		}
		status = run(oldNode, "arstatus", Map.of("details", "true"));
	}

	private static WmsNode node(int n, int port, int items, String... queues) throws Exception
	{
		String dirs = String.join(",", List.of(queues).stream().map(q -> new File(dir, q).getPath()).toList());
		WmsNode node = new WmsNode(n, port, "-Dartest.dirs=" + dirs, "-Dartest.items=" + items, "-Dwmsdata.home=/proc/self/cwd/wmsdata");
		Files.writeString(new File(node.home, "conf/runtime.properties").toPath(), "\nartest=" + ARTestRuntime.class.getName() + "\n", StandardOpenOption.APPEND);
		return node;
	}

	@AfterClass
	public static void stop() throws Exception
	{
		oldNode.close();
		newNode.close();
		WmsNode.delete(dir.toPath());
	}

	private static Hashtable run(WmsNode node, String runtime, Map<String, Object> params)
	{
		return node.runtime(runtime, params);
	}

	private static Hashtable arDetails(Hashtable status)
	{
		return (Hashtable) status.get("ARDetails");
	}

	private static Hashtable bqStatus()
	{
		return (Hashtable) ((Hashtable) status.get("Module Details")).get("BufferedQueue");
	}

	private static Hashtable<String, String> provMap(WmsNode peer)
	{
		Hashtable<String, String> map = new Hashtable<>(Map.of("ip", peer.ip, "gac_port", "" + peer.port, "version", "v1", "user", "tester"));
		map.put("stime", "" + System.currentTimeMillis());
		return map;
	}

	/**
	 * Every file of the shared queue goes over and is acked, the modules (SCN too) report 200 and the new node takes
	 * over; its live queue then serves the 35 handed-over items in order, then the ones it takes after.
	 */
	@Test
	public void oldNodeHandsItsQueueFilesToTheNewNode() throws Exception
	{
		assertEquals(status.toString(), "Completed", arDetails(status).get("Status"));
		Hashtable bq = bqStatus();
		assertEquals(bq.toString(), "Completed", bq.get("Status"));
		int shared = new File(dir, "bq").list().length;
		assertTrue(bq.toString(), shared >= 3);
		assertEquals(bq.toString(), shared + new File(dir, "bqold").list().length, ((Number) bq.get("Total Files count")).intValue());
		assertEquals(bq.toString(), shared, ((Number) bq.get("Ack count for Files Sent")).intValue());
		Hashtable tes = (Hashtable) ((Hashtable) status.get("Module Details")).get("TaskExecutorService");
		assertEquals(tes.toString(), "Completed", tes.get("Status"));
		Hashtable scn = (Hashtable) ((Hashtable) status.get("Module Details")).get("SCN");
		assertEquals(String.valueOf(scn), "Completed", scn.get("Status"));
		assertEquals(List.of("start 2", "takeover"), run(newNode, "artest", Map.of()).get("events"));
		assertEquals(List.of("start 1", "complete"), run(oldNode, "artest", Map.of()).get("events"));
		List<String> items = new ArrayList<>();
		for (int i = 0; i < 50; i++) {
			items.add(i < 35 ? "item" + i : "own" + (i - 35));
		}
		assertEquals(items, run(newNode, "artest", Map.of("drain", "15")).get("items"));
	}

	/** RocksDB AR streams the old node's backup to the new node, which untars, restores and opens it: the old records are there. */
	@Test
	public void newNodesRocksDBHoldsTheOldNodesRecords() throws Exception
	{
		Hashtable rocks = (Hashtable) ((Hashtable) status.get("Module Details")).get("RocksDB");
		assertEquals(rocks.toString(), "Completed", rocks.get("Status"));
		assertEquals("item0", run(newNode, "artest", Map.of("key", "rec0")).get("value"));
		assertEquals("item34", run(newNode, "artest", Map.of("key", "rec34")).get("value"));
	}

	/** A file outside the new node's queue folders is refused: its error ack names it with the receiver's reason. */
	@Test
	public void fileOutsideTheNewNodesQueuesComesBackAsAnErrorAck() throws Exception
	{
		Hashtable errors = (Hashtable) bqStatus().get("Error");
		String[] refused = new File(dir, "bqold").list();
		assertEquals(errors.toString(), refused.length, errors.size());
		assertEquals("File path is not inside a registered queue directory", errors.get(new File(new File(dir, "bqold"), refused[0]).getPath()));
	}
}
