package com.adventnet.wms.servercommon.logging.asynclogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.wms.common.util.CommonWMSUtil;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

/** Queued tasks that a BufferedQueue spills to disk when it overflows, and read back. */
public class AsyncLoggerTest
{
	@Test
	public void callsReachTheRealLoggerInOrderAlsoWhenTheQueueSpills() throws Exception
	{
		File dir = Files.createTempDirectory("asynclogs").toFile();
		new File(dir, "server/conf").mkdirs();
		Files.writeString(new File(dir, "server/conf/asynclogs.properties").toPath(), "queuesize=4\n");
		System.setProperty("server.home", new File(dir, "server").getPath());
		System.setProperty("wmsdata.home", new File(dir, "wmsdata").getPath());

		CountDownLatch release = new CountDownLatch(1);
		List<String> logged = new CopyOnWriteArrayList<>();
		Logger real = Logger.getLogger("asynclogtest");
		real.setUseParentHandlers(false);
		real.setLevel(Level.ALL);
		real.addHandler(new Handler() {
			public void publish(LogRecord r)
			{
				try {
					release.await();	// the worker holds the first call: the others queue up and spill
				}
				catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				logged.add(r.getLevel() + " " + r.getMessage() + " " + Arrays.toString(r.getParameters())
						+ (r.getThrown() == null ? "" : " " + r.getThrown().getMessage()));
			}
			public void flush() { }
			public void close() { }
		});
		AsyncLogger async = new AsyncLogger("asynclogtest");
		List<String> expected = new ArrayList<>();
		for (int i = 0; i < 10; i++) {
			async.info("i" + i);
			async.log(Level.WARNING, "w{0}", i);
			async.log(Level.SEVERE, "s" + i, new IllegalStateException("e" + i));
			async.log(new LogRecord(Level.FINE, "r" + i));
			expected.addAll(List.of("INFO i" + i + " null", "WARNING w{0} [" + i + "]", "SEVERE s" + i + " null e" + i, "FINE r" + i + " null"));
		}
		assertTrue(async.getQueueSize() > 4);
		assertTrue(new File(dir, "wmsdata/asynclogs").list().length > 0);
		release.countDown();
		for (long end = System.currentTimeMillis() + 10000; logged.size() < expected.size() && System.currentTimeMillis() < end; ) {
			Thread.sleep(50);
		}
		assertEquals(expected, logged);
	}

	@Test
	public void sqmTasksCanBeSpilled() throws Exception
	{
		for (String name : List.of("sessions.GSRDispatcher", "usages.GFURDispatcher")) {
			Constructor<?> task = Class.forName("com.adventnet.wms.servercommon.components.sqm." + name + "$SQMDataDispatcher")
					.getDeclaredConstructor(int.class, Hashtable.class);
			task.setAccessible(true);
			// what the BufferedQueue checks before it drops a task it cannot write
			assertTrue(name, CommonWMSUtil.isSerializable(task.newInstance(1, new Hashtable<>(Map.of("zuid", "1")))));
		}
	}
}
