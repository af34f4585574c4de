package com.adventnet.wms.servercommon.components.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.wms.servercommon.runtime.RuntimeAdmin;
import com.adventnet.wms.servercommon.test.LocalNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Both disk-spilling queues (this package's and the old root one), and the bq / status runtimes of a node booted in this JVM. */
public class BufferedQueueTest
{
	private static String dir;

	@BeforeClass
	public static void boot() throws Exception
	{
		dir = LocalNode.prepare(33, 7300).getPath() + "/test";
		LocalNode.boot();
	}

	static List<Integer> numbers(int from, int to)
	{
		return IntStream.range(from, to).boxed().collect(Collectors.toList());
	}

	static List<Object> take(BufferedQueue queue, int n)
	{
		List<Object> taken = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			taken.add(queue.get());
		}
		return taken;
	}

	/** 35 numbers in rings of 10: three spill files, a .mem file on close, all back in order after open and after a restart. */
	@Test
	public void spillsAndGivesEverythingBackInOrderAcrossCloseOpenAndRestart()
	{
		BufferedQueue queue = new BufferedQueue(dir, "order", 10, false, "TEST", "order");
		numbers(0, 35).forEach(queue::add);
		assertEquals("3", queue.getStats().get("pendingfiles"));
		assertEquals(numbers(0, 5), take(queue, 5));
		queue.close();
		queue.open();
		assertEquals(numbers(5, 35), take(queue, 30));
		assertTrue(queue.isEmpty());
		assertEquals(0, queue.size());

		numbers(35, 48).forEach(queue::add);
		assertEquals(numbers(35, 38), take(queue, 3));
		queue.close();
		BufferedQueue restarted = new BufferedQueue(dir, "order", 10, false, "TEST", "order");
		assertEquals(numbers(38, 48), take(restarted, 10));
		assertEquals(null, restarted.get());
	}

	@Test
	public void sizeZeroTakesTheDefaultSize()
	{
		BufferedQueue queue = new BufferedQueue(dir, "zero", 0, false, "TEST", "zero");
		queue.add("x");
		assertEquals(500, queue.qSize());
		assertEquals("x", queue.get());
	}

	@Test
	public void dropFewerThanARingDropsTheOldest()
	{
		BufferedQueue queue = new BufferedQueue(dir, "drop", 10, false, "TEST", "drop");
		numbers(0, 25).forEach(queue::add);
		assertTrue(queue.drop(3));
		assertEquals(3, queue.get());
		assertEquals(21, queue.size());
	}

	/** More than a ring dropped while nothing is on disk comes from memory; later spills are not skipped. */
	@Test
	public void dropMoreThanARingWithNoFilesKeepsLaterSpills()
	{
		BufferedQueue queue = new BufferedQueue(dir, "dropmem", 10, false, "TEST", "dropmem");
		numbers(0, 20).forEach(queue::add);
		assertEquals(0, queue.get());	// the spilled ring is back in memory
		assertTrue(queue.drop(12));
		numbers(20, 35).forEach(queue::add);
		assertEquals(numbers(13, 35), take(queue, 22));
	}

	@Test
	public void bqRuntimeAndStatusShowTheQueues()
	{
		BufferedQueue queue = new BufferedQueue(dir, "shown", 10, false, "TEST", "shown");
		BufferedQueue other = new BufferedQueue(dir, "other", 10, false, "TEST", "shown");	// same category and subcategory
		numbers(0, 15).forEach(queue::add);
		numbers(0, 3).forEach(other::add);
		assertEquals(0, other.peek());
		assertEquals(Arrays.asList(0, 1, 2, null), take(other, 4));
		Hashtable params = new Hashtable();
		params.put("category", "TEST");
		params.put("subcategory", "shown");
		Map bq = RuntimeAdmin.execute("bq", params);
		Map shown = (Map) bq.get(dir + "/shown");
		assertEquals(15, shown.get("Size"));
		assertEquals(true, shown.get("Backlog"));
		assertEquals("3", ((Map) bq.get(dir + "/other")).get("Out"));	// peek and the null get count no take
		Map status = (Map) RuntimeAdmin.execute("status", new Hashtable()).get("BufferedQueue");
		assertTrue(status.toString(), (Integer) status.get("Number of BQs with Backlog") >= 1);
	}

	/** The old queue (taskengine's): spills at 10, keeps order across close/open and a restart. */
	@Test
	public void oldQueueGivesEverythingBackInOrder()
	{
		com.adventnet.wms.servercommon.BufferedQueue queue = new com.adventnet.wms.servercommon.BufferedQueue(dir + "/old", "old", 10);
		numbers(0, 25).forEach(queue::add);
		List<Object> taken = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			taken.add(queue.get());
		}
		queue.close();
		queue.open();
		for (int i = 0; i < 10; i++) {
			taken.add(queue.get());
		}
		queue.close();
		queue = new com.adventnet.wms.servercommon.BufferedQueue(dir + "/old", "old", 10);
		for (Object o; (o = queue.get()) != null;) {
			taken.add(o);
		}
		assertEquals(numbers(0, 25), taken);
	}
}
