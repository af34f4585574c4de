package com.adventnet.wms.servercommon.components.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.WmsNode;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;
import com.adventnet.wms.servercommon.runtime.cli.CLIRuntime;
import com.adventnet.wms.servercommon.test.EchoTask;
import com.adventnet.wms.servercommon.test.LocalNode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The parallel task manager "parallel" of the shipped server home, the old engine and DES, on a node booted in this JVM. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TaskExecutorServiceTest
{
	@BeforeClass
	public static void boot() throws Exception
	{
		LocalNode.prepare(30, 7300);
		LocalNode.boot();
	}

	static WmsEvent event(String tm, String marker)
	{
		WmsEvent event = new WmsEvent();
		if (tm != null) {
			event.setManager(tm);
		}
		event.setOpr("echo.echo");
		event.putData("test", marker);
		return event;
	}

	/** The runtime's answer to a CLI command line run as admin. */
	static Map cli(String command)
	{
		Map reply = CLIRuntime.executeCommand(command, null, "admin", null);
		assertEquals(reply.toString(), "success", reply.get("cmdStatus"));
		return (Map) reply.get("data");
	}

	/** The next n events with data test=marker that EchoTask handles (others are skipped). */
	static List<WmsEvent> handled(String marker, int n) throws InterruptedException
	{
		List<WmsEvent> events = new ArrayList<>();
		long end = System.currentTimeMillis() + 10000;
		while (events.size() < n && System.currentTimeMillis() < end) {
			WmsEvent event = EchoTask.handled.poll(100, TimeUnit.MILLISECONDS);
			if (event != null && marker.equals(event.getData("test"))) {
				events.add(event);
			}
		}
		return events;
	}

	@Test
	public void aExecuteRunsTheTaskOnThePool() throws Exception
	{
		TaskExecutorService.execute(event("parallel", "run"));
		assertTrue(handled("run", 1).get(0).getDataAsString("thread").matches("TES/\\d+-parallel-\\d+"));
	}

	@Test
	public void bChainRunsInlineAndEventsWithoutManagerGoToTheOldEngine() throws Exception
	{
		WmsEvent chained = event("parallel", "chain");
		assertTrue(TaskExecutorService.chain(chained));
		assertEquals(Thread.currentThread().getName(), chained.getDataAsString("thread"));

		TaskExecutorService.execute(event(null, "old"));
		assertEquals("echo.echo-null-false-0", handled("old", 1).get(0).getDataAsString("thread"));
		WmsEvent oldChained = event(null, "oldchain");
		assertTrue(TaskExecutorService.chain(oldChained));
		assertEquals(Thread.currentThread().getName(), oldChained.getDataAsString("thread"));
	}

	@Test
	public void cBlockAndUnblockByManagerEngineTaskRkeyAndPrd() throws Exception
	{
		assertEquals("Blocked Task - echo.echo", cli("tesblock -opr block -tm parallel -te echo -t echo").get("Status"));
		TaskExecutorService.execute(event("parallel", "blocked"));
		assertEquals("{parallel={echo={task={echo.echo=1}}}}", cli("tesblock").get("Status").toString());
		assertEquals("Unblocked Task - echo.echo", cli("tesblock -opr unblock -tm parallel -te echo -t echo").get("Status"));

		assertEquals("RKey - r1 is blocked", cli("tesblock -opr block -tm parallel -te echo -t echo -rkey r1").get("Status"));
		assertEquals("Blocked Prd - p1", cli("tesblock -opr block -tm parallel -prd p1").get("Status"));
		WmsEvent rkey = event("parallel", "blocked");
		rkey.setRKey("r1");
		WmsEvent prd = event("parallel", "blocked");
		prd.putData("prd", "p1");
		TaskExecutorService.execute(rkey);
		TaskExecutorService.execute(prd);
		Map blocked = (Map) ((Map) ((Map) cli("tesblock").get("Status")).get("parallel")).get("echo");
		assertEquals("{echo.echo={r1=1}}", blocked.get("rkey").toString());
		assertEquals("{echo.echo={p1=1}}", blocked.get("prd").toString());
		cli("tesblock -opr unblock -tm parallel -te echo -t echo -rkey r1");
		cli("tesblock -opr unblock -tm parallel -prd p1");

		assertEquals("Blocked TaskEngine - echo", cli("tesblock -opr block -tm parallel -te echo").get("Status"));
		assertEquals("Unblocked TaskEngine - echo", cli("tesblock -opr unblock -tm parallel -te echo").get("Status"));
		assertEquals("blocked TaskManager - parallel", cli("tesblock -opr block -tm parallel").get("Status"));
		TaskExecutorService.execute(event("parallel", "blocked"));
		assertEquals("unblocked TaskManager - parallel", cli("tesblock -opr unblock -tm parallel").get("Status"));
		assertEquals("None", cli("tesblock").get("Status"));

		TaskExecutorService.execute(rkey);
		assertEquals(1, handled("blocked", 1).size());	// the rkey event, sent again after the unblock
	}

	@Test
	public void dIsolateAndDeisolate() throws Exception
	{
		assertEquals("Isolated Task - echo.echo", cli("tesiso -opr iso -tm parallel -te echo -t echo").get("Status"));
		assertEquals("{parallel={echo={task={echo.echo=0}}}}", cli("tesiso").get("Status").toString());
		TaskExecutorService.execute(event("parallel", "iso"));	// a single one runs at once
		assertEquals("TES/-parallel-isolation_1", handled("iso", 1).get(0).getDataAsString("thread"));
		assertEquals("Deisolated Task - echo.echo", cli("tesiso -opr deiso -tm parallel -te echo -t echo").get("Status"));
		assertEquals("Isolation Thread Count for parallel = 2", cli("tesiso -opr set -tm parallel -thread 2").get("Status"));
		TaskExecutorService.execute(event("parallel", "deiso"));
		assertTrue(handled("deiso", 1).get(0).getDataAsString("thread").matches("TES/\\d+-parallel-\\d+"));
		assertEquals("None", cli("tesiso").get("Status"));
	}

	/** Priorities route to the high, medium and low queues; tesdrain's default queue "all" empties all three. */
	@Test
	public void eDrainAllQueuesAndDropTheNextEventsOfATask() throws Exception
	{
		TaskExecutorService.getWmsQStats("parallel");	// the next call counts from here
		EchoTask.hold = new CountDownLatch(1);
		for (int i = 0; i < 4; i++) {
			WmsEvent busy = event("parallel", "busy");
			busy.putData("hold", "true");
			TaskExecutorService.execute(busy);
		}
		for (String priority : new String[] {"1", "0", "-1"}) {
			for (int i = 0; i < 10; i++) {
				WmsEvent event = event("parallel", "queued");
				event.putHeader("priority", priority);
				TaskExecutorService.execute(event);
			}
		}
		Thread.sleep(300);
		Map<String, Map<String, String>> queues = new java.util.HashMap<>();
		for (Map<String, String> stats : TaskExecutorService.getWmsQStats("parallel").get("echo")) {
			queues.put(stats.get("bqname"), stats);
		}
		int left;
		try {
			cli("tesdrain -tm parallel -te echo -c 100");
			left = TaskExecutorService.get("parallel").getTotalQueueSize();
		}
		finally {
			EchoTask.hold.countDown();
		}
		for (String queue : new String[] {"echo-hpqueue", "echo-mpqueue", "echo-lpqueue"}) {
			assertEquals(queue, queue.equals("echo-mpqueue") ? "14" : "10", queues.get(queue).get("in"));	// with the 4 busy ones
			assertTrue(queue, Integer.parseInt(queues.get(queue).get("size")) > 0);
		}
		assertEquals(0, left);
		assertEquals(4, handled("busy", 4).size());
		Thread.sleep(200);
		EchoTask.handled.clear();

		assertEquals("Dropped Task - echo.echo", cli("tesdrain -tm parallel -te echo -t echo -c 2").get("Result"));
		for (int i = 0; i < 3; i++) {
			TaskExecutorService.execute(event("parallel", "drop"));
			Thread.sleep(50);	// one at a time: the drop count is checked and then cleared
		}
		assertEquals(1, handled("drop", 1).size());
		assertEquals(null, EchoTask.handled.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void fThreadStatsAndStatus() throws Exception
	{
		Map all = cli("testhreadstats");
		Map stats = (Map) all.get("parallel");
		assertEquals(4, stats.get("MaxPoolSize"));
		assertTrue(all.toString(), all.containsKey("sequential"));
		assertFalse(stats.toString(), String.valueOf(stats.get("By Engine ")).contains("FromBegining"));
		Map status = (Map) ((Map) cli("status -c TES").get("TES")).get("parallel");
		assertEquals(4, ((Map) status.get("Thread Details")).get("Max Thread Count"));
	}

	@Test
	public void gDeferredEventsOfAGroupArriveAsOneList() throws Exception
	{
		for (int i = 0; i < 3; i++) {
			WmsEvent event = event("parallel", "des" + i);
			event.putHeader("desgroupid", "g1");
			DeferredExecutorService.add("echo", event, true);
		}
		List<WmsEvent> batch = EchoTask.batches.poll(10, TimeUnit.SECONDS);
		assertEquals(3, batch.size());
		assertEquals("des2", batch.get(2).getData("test"));

		assertEquals("Deferred Time is changed", cli("desconfig -de echo -dt 60000").get("DeferredTime"));
		WmsEvent late = event("parallel", "late");
		late.putHeader("desgroupid", "g2");
		DeferredExecutorService.add("echo", late, true);
		assertEquals(null, EchoTask.batches.poll(500, TimeUnit.MILLISECONDS));
		assertEquals("Interval Time is changed", cli("desconfig -de echo -dt 1 -it 20").get("IntervalTime"));
		assertEquals("late", EchoTask.batches.poll(10, TimeUnit.SECONDS).get(0).getData("test"));
	}

	/** A paused pool's idle workers take no event until it resumes. */
	@Test
	public void hAPausedPoolRunsNothingUntilResumed() throws Exception
	{
		BlockingQueue<Object> ran = new LinkedBlockingQueue<>();
		BufferedQueue queue = new BufferedQueue(Files.createTempDirectory("pause").toString(), "pause", 10, false, "TEST", "pause");
		WMSThreadPoolExecutor pool = new WMSThreadPoolExecutor("TEST/pause", 3, 3, 1, TimeUnit.SECONDS, queue, ran::add);
		pool.prestartAllCoreThreads();
		Thread.sleep(200);
		pool.pauseSync();
		for (int i = 0; i < 5; i++) {
			pool.execute(i);
		}
		assertEquals(null, ran.poll(500, TimeUnit.MILLISECONDS));
		pool.play();
		for (int i = 0; i < 5; i++) {
			assertTrue(ran.poll(5, TimeUnit.SECONDS) != null);
		}
		pool.shutdown();
	}

	/** A manager started at run time can be isolated like one of the conf, until it is stopped. */
	@Test
	public void iAManagerStartedAtRunTimeCanBeIsolated() throws Exception
	{
		File conf = new File(ServerUtil.serverHome, "conf/taskmanager");
		WmsNode.copy(new File(conf, "parallel").toPath(), new File(conf, "started").toPath());
		assertTrue(TaskExecutorService.startManager("started", false, 1, 2, 1000));
		assertEquals("Isolated Task - echo.echo", TaskExecutorService.isolateTask("started", "echo", "echo"));
		assertTrue(TaskExecutorService.stopManager("started"));
		assertEquals("invalid taskmanager name", TaskExecutorService.isolateTask("started", "echo", "echo"));
	}

	@Test
	public void zDrainAndShutdownOfTesAndDesEnd() throws Exception
	{
		assertTrue(TaskExecutorService.drain());
		assertTrue(DeferredExecutorService.drain());
		cli("desconfig -de echo -dt 60000");
		DeferredExecutorService.add("echo", event("parallel", "held"), true);
		assertTrue(TaskExecutorService.shutdown());
		assertTrue(DeferredExecutorService.stop());
		assertFalse(TaskExecutorService.isInitialized);
		BufferedQueue saved = new BufferedQueue(ServerUtil.dataHome + "newbqueue/des/echo_tmp", "echo", 10, false, "TEST", "saved");
		assertEquals("held", ((WmsEvent) saved.get()).getData("test"));	// the event that DES held when it stopped
	}
}
