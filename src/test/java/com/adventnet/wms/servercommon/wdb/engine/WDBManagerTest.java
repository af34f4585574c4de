package com.adventnet.wms.servercommon.wdb.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.wms.servercommon.WmsNode;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** WDB over the Tokyo Cabinet stand-in, opened from the shipped conf/wmsdb.conf as the main opens it. */
public class WDBManagerTest
{
	private static final String DB = "wdbstore";
	private static final StringBuffer influxWrites = new StringBuffer();

	@BeforeClass
	public static void init() throws Exception
	{
		File dir = Files.createTempDirectory("wdbtest").toFile();
		WmsNode.copy(new File("server").toPath(), new File(dir, "server").toPath());
		// stats go to a fake InfluxDB that keeps the line protocol it is sent
		Files.writeString(new File(dir, "server/conf/dc.conf").toPath(), "dcid=dc1\ncluster=wms-local\ninflux.clusters=qos\nqos.ip=127.0.0.40:7400\n");
		HttpServer influx = HttpServer.create(new InetSocketAddress("127.0.0.40", 7400), 0);
		influx.createContext("/", ex -> {
			influxWrites.append(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			ex.sendResponseHeaders(204, -1);
			ex.close();
		});
		influx.start();
		System.setProperty("server.home", new File(dir, "server").getPath());
		System.setProperty("wmsdata.home", new File(dir, "wmsdata").getPath());
		assertTrue(WDBManager.initialize());
	}

	@Test
	public void putGetDeleteCountAndKeptAcrossRestart() throws Exception
	{
		String cjk = "\u4e2d".repeat(30000);	// 90000 UTF-8 bytes: more than one writeUTF may take
		WDBManager.put(DB, "a", "1");
		WDBManager.put(DB, "cjk", cjk);
		assertEquals("1", WDBManager.get(DB, "a"));
		long count = WDBManager.getAllRecordsCount(DB);
		WDBManager.delete(DB, "a");
		assertNull(WDBManager.get(DB, "a"));
		assertEquals(count - 1, WDBManager.getAllRecordsCount(DB));
		WDBManager.close();
		assertTrue(WDBManager.initialize());
		assertEquals(cjk, WDBManager.get(DB, "cjk"));
		assertEquals(count - 1, WDBManager.getAllRecordsCount(DB));
	}

	static class Collector extends WDBIterator
	{
		final Map<String, Object> records = new ConcurrentHashMap<>();
		final CountDownLatch closed = new CountDownLatch(1);
		Thread thread;

		Collector()
		{
			super(DB);
		}

		@Override
		protected void handleInitialized()
		{
			thread = Thread.currentThread();
		}

		@Override
		public void handleRecord(String key, Object record)
		{
			records.put(key, record);
		}

		@Override
		public void handleFailure(long allrecords, long processedrecords)
		{
		}

		@Override
		protected void handleClose(long totalrecords)
		{
			closed.countDown();
		}

		Collector await() throws Exception
		{
			assertTrue(closed.await(10, TimeUnit.SECONDS));
			thread.join(10000);
			return this;
		}
	}

	@Test
	public void iterateSyncAndAsyncTagsStatsWithTheDBName() throws Exception
	{
		Hashtable<String, String> stats = new Hashtable<>(Map.of("statsenabled", "true", "wdbstatsenabled", "true", "periodiccollector", "false", "profilerinterval", "200"));
		StatsConf.initialize(stats);
		StatsDB.initialize();
		WDBManager.put(DB, "x", "X");
		WDBManager.put(DB, "y", "Y");
		Collector async1 = new Collector();
		WDBManager.iterateDB(async1);
		assertEquals("X", async1.await().records.get("x"));
		Collector sync = new Collector();
		WDBManager.iterateDB(sync, false);
		assertEquals(Thread.currentThread(), sync.thread);
		assertEquals("Y", sync.records.get("y"));
		Collector async2 = new Collector();
		WDBManager.iterateDB(async2, true);
		async2.await();
		assertEquals("the sync iteration gave its id back", async1.thread.getName(), async2.thread.getName());
		long end = System.currentTimeMillis() + 10000;
		while (!influxWrites.toString().contains("opr=iterate") && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		Thread.sleep(1000);	// the collector runs every 200 ms: what the three iterations recorded is sent by now
		String written = influxWrites.toString();
		assertTrue(written, written.matches("(?s).*wdbhits,[^ ]*dbname=" + DB + ",[^ ]*opr=iterate.*") && !written.contains("WmsDB@"));
	}

	@Test
	public void memoryDBWhenTheTokyoCabinetBindingCannotLoad() throws Exception
	{
		List<URL> urls = new ArrayList<>();
		for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
			urls.add(new File(path).toURI().toURL());
		}
		ClassLoader noTC = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
			{
				if (name.startsWith("tokyocabinet.")) {
					throw new ClassNotFoundException(name);
				}
				return super.loadClass(name, resolve);
			}
		};
		Class<?> wdb = noTC.loadClass(WDBManager.class.getName());
		assertTrue((Boolean) wdb.getMethod("initialize").invoke(null));
		wdb.getMethod("put", String.class, String.class, Object.class).invoke(null, DB, "m", "M");
		assertEquals("M", wdb.getMethod("get", String.class, String.class).invoke(null, DB, "m"));
		assertEquals("I am Local DB", ((Map) ((Map) wdb.getMethod("getInfo").invoke(null)).get(DB)).get("error"));
	}
}
