package com.adventnet.wms.servercommon.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.TraceLogConfManager;
import com.adventnet.wms.servercommon.components.executor.TaskExecutorService;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.runtime.RuntimeAdmin;
import com.adventnet.wms.servercommon.test.EchoTask;
import com.adventnet.wms.servercommon.test.LocalNode;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.BeforeClass;
import org.junit.Test;

/** Message tracing and log levels on a node booted in this JVM (127.0.0.70:7700) from the shipped conf, traced zuids from its conf. */
public class LoggingTest
{
	@BeforeClass
	public static void boot() throws Exception
	{
		LocalNode.prepare(70, 7700);
		File conf = new File(System.getProperty("server.home"), "conf");
		Files.writeString(new File(conf, "msgtracedebug.properties").toPath(), "\necho.echo=user1,user2\n", StandardOpenOption.APPEND);
		LocalNode.boot();
	}

	/** Runs an echo.echo event with that rkey on the parallel task manager; the event as EchoTask handled it. */
	private static WmsEvent run(String rkey) throws Exception
	{
		WmsEvent event = new WmsEvent();
		event.setManager("parallel");
		event.setOpr("echo.echo");
		event.setRKey(rkey);
		TaskExecutorService.execute(event);
		WmsEvent handled = EchoTask.handled.poll(10, TimeUnit.SECONDS);
		assertEquals(rkey, handled.getRKey());
		return handled;
	}

	@Test
	public void zuidsOfTheConfAndAddedOnesAreTraced() throws Exception
	{
		List<String> traced = new CopyOnWriteArrayList<>();
		Logger.getLogger("msgtracelogger").addHandler(new Handler() {
			public void publish(LogRecord r) { traced.add(r.getMessage()); }
			public void flush() { }
			public void close() { }
		});
		assertEquals("true", run("user2").getHeader("trace"));
		assertEquals(null, run("user3").getHeader("trace"));
		TraceLogConfManager.addZuidForDebug("echo.echo", "user3");
		assertEquals("true", run("user3").getHeader("trace"));
		assertEquals(2, traced.size());
		assertTrue(traced.get(0).startsWith("TaskManager [delegate] [echo.echo] [user2] [Event] "));
		assertTrue(traced.get(1).startsWith("TaskManager [delegate] [echo.echo] [user3] [Event] "));
	}

	@Test
	public void traceHeadersAreSetCarriedAndTheTrackPointWritten() throws Exception
	{
		// the admin's trace conf as DC hands it over: track user1 (and user9), tails for user1 and the untracked user2
		TraceLogger.updateTraceConf(Map.of("*", List.of("user1", "user9")), Map.of("user1", List.of("bt-1"), "user2", List.of("bt-2")));
		WmsEvent event = new WmsEvent();
		event.setOpr("echo.echo");
		event.setRKey("user1,user2");
		TraceLogger.checkAndUpdateTraceMap(event);
		assertEquals("[\"user1\"]", event.getHeader("tracklist"));
		assertEquals("[\"bt-1\",\"bt-2\"]", event.getHeader("taillist"));
		WmsEvent next = new WmsEvent();
		TraceLogger.transferTraceConf(next, event);
		assertEquals(event.getHeader("tracklist"), next.getHeader("tracklist"));
		assertEquals(event.getHeader("taillist"), next.getHeader("taillist"));

		String msg = "tracked-" + System.nanoTime();
		next.setOpr("echo.echo");
		next.putHeader("prd", "test");
		next.putHeader("reqid", "r1");
		TraceLogger.log(next, msg);
		String q = "q=" + URLEncoder.encode("SELECT msg, rkey, opr FROM track WHERE msg='" + msg + "'", StandardCharsets.UTF_8);
		String rows = "";
		for (long end = System.currentTimeMillis() + 20000; !rows.contains("user1") && System.currentTimeMillis() < end; Thread.sleep(250)) {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8086/query?db=" + DC.getDCId() + "_metric_executor").openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(q.getBytes(StandardCharsets.UTF_8));
			rows = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
		assertTrue(rows, rows.contains("\"" + msg + "\",\"user1\",\"echo.echo\""));
	}

	@Test
	public void loglevelRuntimeSetsEveryClassOfAPackage() throws Exception
	{
		Hashtable set = RuntimeAdmin.execute("loglevel", new Hashtable<>(Map.of("level", "fine", "package", "com.adventnet.wms.servercommon.bbpool")));
		assertEquals("FINE", set.get("com.adventnet.wms.servercommon.bbpool.WMSBBPool$BBPoolLogger"));
		assertEquals("FINE", set.get("com.adventnet.wms.servercommon.bbpool.BBPoolConfManager"));
		assertEquals(Level.FINE, Logger.getLogger("com.adventnet.wms.servercommon.bbpool.BBPoolConfManager").getLevel());
		assertEquals(Map.of("nosuch.pkg", "Invalid Package Name"), RuntimeAdmin.execute("loglevel", new Hashtable<>(Map.of("package", "nosuch.pkg"))));

		// classes under a directory whose path has "com" before the package
		File dir = Files.createTempDirectory("income").toFile();
		new File(dir, "lvl/sub").mkdirs();
		new File(dir, "lvl/A.class").createNewFile();
		new File(dir, "lvl/sub/B.class").createNewFile();
		ClassLoader saved = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[]{dir.toURI().toURL()}, null));
		try {
			assertEquals(Map.of("lvl.A", "WARNING", "lvl.sub.B", "WARNING"),
					RuntimeAdmin.execute("loglevel", new Hashtable<>(Map.of("level", "warning", "package", "lvl"))));
			assertEquals(Map.of("lvl.sub.B", "OFF"), RuntimeAdmin.execute("loglevel", new Hashtable<>(Map.of("loggername", "lvl.sub.B"))));
		}
		finally {
			Thread.currentThread().setContextClassLoader(saved);
		}
	}
}
