package com.adventnet.wms.servercommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.wms.servercommon.components.executor.WMSThreadPoolExecutor;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;
import com.adventnet.wms.servercommon.runtime.RuntimeAdmin;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;
import com.adventnet.wms.servercommon.test.LocalNode;
import com.adventnet.wms.servercommon.timertask.TimerManager;
import com.adventnet.wms.servercommon.timertask.TimerTask;
import com.adventnet.wms.servercommon.tpexecutor.TPExecutor;
import com.adventnet.wms.servercommon.tpexecutor.TPExecutorFactory;
import com.adventnet.wms.servercommon.tpexecutor.TPExecutorTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;

/** Worker pools, named thread pools, timers, time-out listeners, ids and thread monitoring, on a node booted in this JVM. */
public class PoolsTimersAndTimeoutsTest
{
	private static File data;

	@BeforeClass
	public static void boot() throws Exception
	{
		data = LocalNode.prepare(32, 7300);
		LocalNode.boot();
	}

	static Hashtable runtime(String name, String... params)
	{
		Hashtable table = new Hashtable();
		for (int i = 0; i < params.length; i += 2) {
			table.put(params[i], params[i + 1]);
		}
		return RuntimeAdmin.execute(name, table);
	}

	@Test
	public void threadPoolExecutorOverABufferedQueuePausesResumesAndDrains() throws Exception
	{
		BlockingQueue<Object> done = new LinkedBlockingQueue<>();
		BufferedQueue queue = new BufferedQueue(new File(data, "tpe").getPath(), "tpe", 10, false, "TEST", "tpe");
		WMSThreadPoolExecutor pool = new WMSThreadPoolExecutor("test-tpe", 1, 2, 1, TimeUnit.SECONDS, queue, done::add);
		pool.start();
		pool.execute("a");
		assertEquals("a", done.poll(5, TimeUnit.SECONDS));
		pool.pauseSync();
		pool.execute("b");
		pool.execute("c");
		Thread.sleep(300);
		assertFalse(done.contains("c"));
		pool.play();
		for (int i = 0; i < 30; i++) {
			pool.execute(i);
		}
		assertTrue(pool.drain());
		assertTrue(queue.isEmpty());
		assertEquals(32, done.size());
	}

	/** A worker killed by an Error is replaced: the pool goes on with the next object. */
	@Test
	public void threadPoolExecutorReplacesAWorkerKilledByAnError() throws Exception
	{
		BlockingQueue<Object> done = new LinkedBlockingQueue<>();
		WMSThreadPoolExecutor pool = new WMSThreadPoolExecutor("test-error", 1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Object>(), object -> {
			if ("error".equals(object)) {
				throw new AssertionError("error");
			}
			done.add(object);
		});
		pool.start();
		pool.execute("error");
		Thread.sleep(300);
		pool.execute("next");
		assertEquals("next", done.poll(5, TimeUnit.SECONDS));
		pool.shutdown();
	}

	@Test
	public void tpExecutorRunsOnANamedPoolAndTpestatsShowsEachExecutor() throws Exception
	{
		CountDownLatch ran = new CountDownLatch(1);
		TPExecutorTask task = new TPExecutorTask() {
			public void process()
			{
				ran.countDown();
			}
		};
		TPExecutor.execute("echo", task);
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		Thread.sleep(100);
		for (Hashtable stats : List.of(runtime("tpestats", "tname", "echo"), runtime("tpestats", "all", "pools"))) {
			// echo_0, echo_1: the pool's two executors, each with its own numbers
			assertEquals(1L, (Long) ((Map) stats.get("echo_0")).get("completed_task_count") + (Long) ((Map) stats.get("echo_1")).get("completed_task_count"));
		}
		try {
			TPExecutor.execute("nosuch", task);
			fail();
		}
		catch (Exception e) {
			assertEquals("nosuch - Not Initialized", e.getMessage());
		}
	}

	/** Raising a pool's core size above its old maximum updates it; an update of a pool not yet there creates it. */
	@Test
	public void tpExecutorFactoryUpdateRaisesTheCoreSizeAndAddsNewPools() throws Exception
	{
		TPExecutorFactory.initTPExecutor("grow", 1, 1, 60000, 1, -1, false);
		assertTrue(TPExecutorFactory.updateTPExecutorFactory("grow", 3, 4, 60000, 1));
		assertEquals(3, TPExecutorFactory.getTPExecutor("grow").getCorePoolSize());
		assertEquals(4, TPExecutorFactory.getTPExecutor("grow").getMaximumPoolSize());
		assertTrue(TPExecutorFactory.updateTPExecutorFactory("added", 1, 2, 60000, 1));
		assertEquals(2, TPExecutorFactory.getTPExecutor("added").getMaximumPoolSize());
	}

	@Test
	public void timerRunsOnceAndPeriodically() throws Exception
	{
		CountDownLatch once = new CountDownLatch(1);
		CountDownLatch thrice = new CountDownLatch(3);
		TimerManager.getInstance().process(new TimerTask() {
			public void run()
			{
				once.countDown();
			}
		}, 50);
		TimerManager.getInstance().process(new TimerTask() {
			public void run()
			{
				thrice.countDown();
				if (thrice.getCount() == 0) {
					task.cancel(false);
				}
			}
		}, 20, 20);
		assertTrue(once.await(5, TimeUnit.SECONDS));
		assertTrue(thrice.await(5, TimeUnit.SECONDS));
	}

	/** The oldest live key stops each round; touching it again lets the ones behind it expire; removed keys never do. */
	@Test
	public void timeOutListenerExpiresFromTheOldest() throws Exception
	{
		BlockingQueue<List<Object>> expired = new LinkedBlockingQueue<>();
		TimeOutListener listener = new TimeOutListener("test", 50) {
			public boolean isExpired(Object o)
			{
				return !o.equals("keep");
			}

			public void handleExpired(ArrayList<Object> list)
			{
				expired.add(list);
			}
		};
		listener.touch("keep");
		listener.touch("a");
		listener.touch("c");
		listener.remove("c");
		assertEquals(null, expired.poll(300, TimeUnit.MILLISECONDS));
		listener.touch("keep");
		assertEquals(List.of("a"), expired.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void constantTimeOutListenerExpiresAfterTheFirstTouch() throws Exception
	{
		BlockingQueue<List> expired = new LinkedBlockingQueue<>();
		ConstantTimeOutListener listener = new ConstantTimeOutListener("test", 50, 500) {
			public void handleExpired(ArrayList list)
			{
				expired.add(list);
			}
		};
		long start = System.currentTimeMillis();
		listener.touch("k");
		Thread.sleep(300);
		listener.touch("k");
		assertEquals(List.of("k"), expired.poll(5, TimeUnit.SECONDS));
		assertTrue(System.currentTimeMillis() - start < 750);
	}

	/** Live keys are kept in timeoutqueue/<name>.tmt and come back in a new listener of the same name. */
	@Test
	public void persistableTimeOutListenerReloadsItsFile() throws Exception
	{
		PersistableTimeOutListener first = persistable(false, null);
		first.touch("a");
		first.touch("b");
		first.remove("b");
		File file = new File(data, "timeoutqueue/ptest.tmt");
		for (int i = 0; i < 50 && !(file.exists() && Files.readString(file.toPath()).contains("b=false")); i++) {
			Thread.sleep(20);
		}
		assertEquals(1L, (long) first.getLRUStats().get("total"));
		BlockingQueue<List> expired = new LinkedBlockingQueue<>();
		persistable(true, expired);
		assertEquals(List.of("a"), expired.poll(5, TimeUnit.SECONDS));
	}

	static PersistableTimeOutListener persistable(boolean expire, BlockingQueue<List> expired)
	{
		return new PersistableTimeOutListener("ptest", 50) {
			public boolean isExpired(String touch, long touchedTime)
			{
				return expire;
			}

			public void handleExpired(ArrayList list)
			{
				expired.add(list);
			}
		};
	}

	/** The blocked-thread count of threadinfo includes the first thread of the JVM (here the test's main thread). */
	@Test
	public void threadinfoCountsABlockedMainThread() throws Exception
	{
		runtime("threadinfo", "opr", "start");
		Object lock = new Object();
		Thread main = Thread.currentThread();
		CountDownLatch held = new CountDownLatch(1);
		AtomicReference<Map> seen = new AtomicReference<>();
		new Thread(() -> {
			synchronized (lock) {
				held.countDown();
				while (main.getState() != Thread.State.BLOCKED) {
					Thread.onSpinWait();
				}
				seen.set(runtime("threadinfo", "detailed", "true"));
			}
		}).start();
		held.await();
		synchronized (lock) {
			assertEquals(1L, ((Map) seen.get().get("Current Thread Stat")).get("Blocked Count"));
		}
	}

	/** The threadinfo stats key is defined even when the shell gives no number for the process limit. */
	@Test
	public void threadinfoDefinesItsStatsKey() throws Exception
	{
		runtime("threadinfo", "detailed", "false");
		assertTrue(StatsConf.getStatDef("threadstats") != null);
	}

	@Test
	public void timedFixedMapPutReturnsThePreviousValue()
	{
		TimedFixedMap<String, String> map = new TimedFixedMap<>(10, 60);
		assertEquals(null, map.put("k", "a"));
		assertEquals("a", map.put("k", "b"));
		assertEquals("b", map.get("k"));
	}

	/** Ids increase across seeds and carry the last two octets of this node's address (127.0.0.32) in bits 44-59. */
	@Test
	public void uniqueIdsIncrease() throws Exception
	{
		long last = 0;
		for (int i = 0; i < 7000; i++) {
			long id = WmsUIDGenerator.getUniqueId();
			assertTrue(id > last);
			last = id;
		}
		assertEquals(32, last >>> 44);
	}

	@Test
	public void sessionAndSidCodecs() throws Exception
	{
		WmsSession session = new WmsSession(new WmsSession("prd", "sid", "wmsid", "config", "org").getWsid());
		assertEquals("prd:sid:wmsid:config:org", session.toString());
		SidObject sid = new SidObject(new SidObject("s1", "w1", 2).toString());
		assertEquals("s1:w1:2", sid.getSid() + ":" + sid.getWmsId() + ":" + sid.getType());
	}
}
