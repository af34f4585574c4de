package com.adventnet.wms.servercommon.components.executor;

import static com.adventnet.wms.servercommon.components.executor.TaskExecutorServiceTest.cli;
import static com.adventnet.wms.servercommon.components.executor.TaskExecutorServiceTest.event;
import static com.adventnet.wms.servercommon.components.executor.TaskExecutorServiceTest.handled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;
import com.adventnet.wms.servercommon.test.EchoTask;
import com.adventnet.wms.servercommon.test.LocalNode;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The sequential task manager "sequential" of the shipped server home, on a node booted in this JVM. An earlier run
 * left a queue version of 3 workers (the conf has 2) holding events of a task that is gone, one of a seqID it
 * isolated by hand.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SequentialTaskExecutorTest
{
	private static File oldVersion;

	@BeforeClass
	public static void boot() throws Exception
	{
		File data = LocalNode.prepare(31, 7300);
		File seq = new File(data, "tes/sequential/echo");
		seq.mkdirs();
		Files.writeString(new File(seq, "echo.meta").toPath(), "versions=1\n1=3\n");
		Files.writeString(new File(seq, "isolatedSeqidFile.properties").toPath(), "s=-2\n");
		oldVersion = new File(data, "newbqueue/tes/sequential/echo/normal/1");
		BufferedQueue queue = new BufferedQueue(new File(oldVersion, "echo-0_tmp").getPath(), "echo-0", 100, true, "TES", "sequential-echo");
		for (String seqID : new String[] {"t", "s"}) {
			WmsEvent event = event("sequential", "gone");
			event.setOpr("echo.gone");
			event.setSeqID(seqID);
			queue.add(event);
		}
		queue.close();
		LocalNode.boot();
	}

	static WmsEvent seqEvent(String seqID, String marker, int n)
	{
		WmsEvent event = event("sequential", marker);
		event.setSeqID(seqID);
		event.putData("n", Integer.toString(n));
		return event;
	}

	/** The events of the seqID in order n = 0, 1, ...; returns the threads that ran them. */
	static Set<String> assertInOrder(List<WmsEvent> events, String seqID, int count)
	{
		Set<String> threads = new java.util.LinkedHashSet<>();
		int n = 0;
		for (WmsEvent event : events) {
			if (seqID.equals(event.getSeqID())) {
				assertEquals(Integer.toString(n++), event.getData("n"));
				threads.add(event.getDataAsString("thread"));
			}
		}
		assertEquals(count, n);
		return threads;
	}

	@Test
	public void aEventsOfOneSeqIdRunOneAtATimeInOrder() throws Exception
	{
		for (int i = 0; i < 20; i++) {
			TaskExecutorService.execute(seqEvent("a", "order", i));
			TaskExecutorService.execute(seqEvent("b", "order", i));
		}
		List<WmsEvent> events = handled("order", 40);
		assertEquals(1, assertInOrder(events, "a", 20).size());
		assertEquals(1, assertInOrder(events, "b", 20).size());
	}

	@Test
	public void bABacklogOverTheThresholdMovesToIsolation() throws Exception
	{
		EchoTask.hold = new CountDownLatch(1);
		WmsEvent first = seqEvent("c", "backlog", 0);
		first.putData("hold", "true");
		TaskExecutorService.execute(first);
		Thread.sleep(200);
		for (int i = 1; i <= 110; i++) {
			TaskExecutorService.execute(seqEvent("c", "backlog", i));
		}
		EchoTask.hold.countDown();
		Set<String> threads = assertInOrder(handled("backlog", 111), "c", 111);
		assertTrue(threads.toString(), threads.iterator().next().matches("TES/\\d+-sequential-echo-\\d"));
		assertTrue(threads.toString(), threads.stream().anyMatch(thread -> thread.matches("TES/\\d+-sequential-echo-iso-\\d")));
	}

	@Test
	public void cSeqtesIsolatesDeisolatesAndReportsThreads() throws Exception
	{
		assertEquals(Set.of("x is isolated", "y is isolated"), cli("seqtes -opr iso -tm sequential -te echo -id x,y").keySet());
		Map manual = (Map) ((Map) ((Map) ((Map) cli("seqtes").get("sequential")).get("echo")).get("seqids")).get("Manual");
		assertEquals(Set.of("x", "y", "s"), manual.keySet());
		TaskExecutorService.execute(seqEvent("x", "iso", 0));
		assertTrue(handled("iso", 1).get(0).getDataAsString("thread").matches("TES/\\d+-sequential-echo-iso-\\d"));
		assertEquals(Set.of("x is deisolated", "y is deisolated"), cli("seqtes -opr deiso -tm sequential -te echo -id x,y").keySet());

		assertEquals("{sequential={echo=All Threads are available}}", cli("seqtes -opr getthreads -tm sequential -te echo").get("Status").toString());
		assertEquals("{sequential={echo=All Threads are available}}", cli("seqtes -opr start -tm sequential -te echo -id all").get("Status").toString());
	}

	@Test
	public void dTesdebugAndQueueStats() throws Exception
	{
		assertEquals("Debug enabled for queue - 0", cli("tesdebug -opr start -tm sequential -te echo -q 0 -d 60000").get("Status"));
		assertEquals("Debug disabled for queue - 0", cli("tesdebug -opr stop -tm sequential -te echo -q 0").get("Status"));
		Map<String, String> stats = TaskExecutorService.getQueStats("sequential").get("echo");
		assertEquals("0", stats.get("size"));
		assertEquals("0", stats.get("waitingthreads"));
	}

	/** The old version's events ran (or failed, for the gone task) and its folder is deleted; no thread stays counted. */
	@Test
	public void eTheOldVersionIsDrainedAndDeleted() throws Exception
	{
		for (int i = 0; i < 100 && oldVersion.exists(); i++) {
			Thread.sleep(100);
		}
		assertFalse(oldVersion.exists());
		Thread.sleep(300);
		assertEquals(0, TaskExecutorService.get("sequential").getActiveThreadCount());
	}

	/** Without -q tesdrain drains every worker queue; the count -1 (all) goes quoted. */
	@Test
	public void fTesdrainWithoutAQueueIdDrainsEveryWorkerQueue() throws Exception
	{
		EchoTask.hold = new CountDownLatch(1);
		try {
			for (String seqID : new String[] {"a", "b"}) {	// one per worker queue
				WmsEvent busy = seqEvent(seqID, "busy", 0);
				busy.putData("hold", "true");
				TaskExecutorService.execute(busy);
			}
			Thread.sleep(200);
			for (int i = 1; i <= 5; i++) {
				TaskExecutorService.execute(seqEvent("a", "drained", i));
				TaskExecutorService.execute(seqEvent("b", "drained", i));
			}
			assertEquals("Drain completed for echo-0, Drain completed for echo-1", cli("tesdrain -tm sequential -te echo -c \"-1\"").get("Result"));
			assertEquals(0, TaskExecutorService.get("sequential").getTotalQueueSize());
		}
		finally {
			EchoTask.hold.countDown();
		}
	}

	@Test
	public void zShutdownEnds() throws Exception
	{
		assertTrue(TaskExecutorService.shutdown());
	}
}
