package com.adventnet.wms.servercommon.stats.influx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.components.executor.TaskExecutorService;
import com.adventnet.wms.servercommon.components.executor.WMSThreadPoolExecutor;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * StatsDB against the real InfluxDB (scripts/influx.sh), stats started from the shipped server home with the
 * collector every second (conf); every write is read back with InfluxDB's /query, by this run's tag.
 */
public class StatsDBTest
{
	private static final String RUN = "r" + System.currentTimeMillis();
	private static final String GRID = "qos_gridandsysteminfo";
	private static File home;

	@BeforeClass
	public static void boot() throws Exception
	{
		home = StatsHome.boot("", "periodiccollector=false\nprofilerinterval=1000");
		Hashtable<String, String> defs = new Hashtable<>();	// as modules add their keys
		defs.put("t_sum", "[[qos,qos_gridandsysteminfo,,test_sum,false],[run],[],[count,size]]");
		defs.put("t_inst", "[[qos,qos_gridandsysteminfo,,test_inst,true],[run],[note],[count,size]]");
		defs.put("t_dyn", "[[qos,qos_gridandsysteminfo,,test_dyn,false,,,,,,,,true],[run],[],[count]]");
		defs.put("t_range", "[[qos,qos_gridandsysteminfo,,test_range,false,true,10,120],[run],[],[ms]]");
		defs.put("t_export", "[[qos,qos_gridandsysteminfo,,test_export,false,,,,,,,,,true],[run],[],[count],[run]]");
		StatsConf.loadStatsKeyDef(defs);
		StatsDB.initialize();
	}

	private static String where(String msr)
	{
		return " from " + msr + " where run='" + RUN + "'";
	}

	private static long number(Map<String, Object> row, String column)
	{
		return ((Number) row.get(column)).longValue();
	}

	@Test
	public void addDataIsSummedIntoOnePointPerMinute() throws Exception
	{
		StatsDB.addData("t_sum", RUN, 2, 10);
		StatsDB.addData("t_sum", RUN, 3, 20);
		List<Map<String, Object>> rows = StatsHome.await(GRID, "select count, size" + where("test_sum"));
		assertEquals(rows.toString(), 1, rows.size());
		assertEquals(5, number(rows.get(0), "count"));
		assertEquals(30, number(rows.get(0), "size"));
		assertEquals(0, number(rows.get(0), "time") % 60000);	// at a minute's start
	}

	@Test
	public void instantPointsAndUpdatesWithoutNulls() throws Exception
	{
		long t = System.currentTimeMillis() - 3600000;
		StatsDB.addDataInstant(t, "t_inst", RUN, "n1", 4, 7);
		StatsDB.updateDataInstantly(t + 1, "t_inst", RUN, null, 9, null);
		List<Map<String, Object>> rows = StatsHome.await(GRID, "select note, count, size" + where("test_inst") + " and time >= " + (t + 1) + "ms");
		assertEquals(9, number(rows.get(0), "count"));
		assertEquals(rows.toString(), 2, StatsHome.query(GRID, "select *" + where("test_inst")).size());
		Map<String, Object> first = StatsHome.query(GRID, "select note, count, size" + where("test_inst") + " and time = " + t + "ms").get(0);
		assertEquals("n1", first.get("note"));
		assertEquals(7, number(first, "size"));
		assertEquals(org.json.JSONObject.NULL, rows.get(0).get("size"));
	}

	@Test
	public void anInstantPointWithoutItsStringFieldIsDropped() throws Exception
	{
		long t = System.currentTimeMillis() - 5400000;
		String run = RUN + "nonote";
		StatsDB.addDataInstant(t, "t_inst", run, null, 1, 2);
		StatsDB.addDataInstant(t + 1, "t_inst", run, "n2", 3, 4);
		String q = "select note, count from test_inst where run='" + run + "'";
		assertEquals(1, StatsHome.await(GRID, q + " and time = " + (t + 1) + "ms").size());
		assertEquals(List.of(), StatsHome.query(GRID, q + " and time = " + t + "ms"));
	}

	@Test
	public void addDataToDBCreatesTheDB() throws Exception
	{
		StatsHome.query("", "DROP DATABASE " + StatsDB.getInfluxPrefix() + "testdyn");
		StatsDB.addDataToDB("testdyn", "t_dyn", RUN, 4);
		assertEquals(4, number(StatsHome.await("testdyn", "select count" + where("test_dyn")).get(0), "count"));
	}

	@Test
	public void recordSendsALineAndCountsItWithoutRp() throws Exception
	{
		String msr = "test_raw_" + RUN;
		assertTrue(StatsDB.record(GRID, msr + ",run=" + RUN + " v=1"));
		assertEquals(1, StatsHome.await(GRID, "select v from " + msr).size());
		// its write usage: record(db, payload) has no rp
		assertEquals(1, StatsHome.await("qos_statsdb", "select count from influx_write_usage where msr='" + msr + "'").size());
	}

	@Test
	public void rangeRecordWritesBucketsAndHighPrecisionPercentiles() throws Exception
	{
		StatsDB.addData("t_range", RUN, 15);
		StatsDB.addData("t_range", RUN, 15);
		StatsDB.addData("t_range", RUN, 120);	// the range max (120)
		Map<String, Object> buckets = StatsHome.await(GRID, "select \"20\", \"200\"" + where("test_range")).get(0);
		assertEquals(2, number(buckets, "20"));
		assertEquals(1, number(buckets, "200"));
		Map<String, Object> hp = StatsHome.await(GRID, "select \"50.0\", \"100.0\"" + where("test_range_hp")).get(0);
		assertEquals(16, number(hp, "50.0"));	// 15 lies in 15..16
		assertEquals(120, number(hp, "100.0"));	// the max ends at the max
	}

	@Test
	public void queriesReadInfluxInEveryForm() throws Exception
	{
		assertTrue(StatsDB.record(GRID, "test_query,run=" + RUN + " v=42"));
		StatsHome.await(GRID, "select v" + where("test_query"));
		String db = StatsDB.getInfluxPrefix() + GRID;
		String q = "select v" + where("test_query");

		Hashtable fetched = StatsDB.doFetch(db, q);
		assertTrue(fetched.toString(), fetched.toString().contains(", 42]"));
		String json = StatsDB.doFetchAsJSON(db, q);
		assertTrue(json, json.contains(",42]]"));
		assertEquals(42, ((Number) StatsDB.doFetchAsStatement(db, q).get(0).getFieldValue("v")).intValue());
		try (InputStream in = StatsDB.doFetchAsStream(db, q)) {
			assertEquals(json, new String(in.readAllBytes()).trim());
		}
		try (InputStream in = StatsDB.doFetchAsCSVStream(db, q)) {
			String csv = new String(in.readAllBytes());
			assertTrue(csv, csv.startsWith("name,tags,time,v\ntest_query,,") && csv.trim().endsWith(",42"));
		}
		assertTrue(StatsDB.getDatabases(StatsDB.STATTYPE_QOS).contains(db));
		assertTrue(StatsDB.getMeasurements(StatsDB.STATTYPE_QOS, db).contains("test_query"));
		assertTrue(StatsDB.isDBPresent(StatsDB.STATTYPE_QOS, GRID));
		assertTrue(StatsDB.getInfluxVersion(StatsDB.STATTYPE_QOS).startsWith("InfluxDB v1."));

		SelectStatement select = new SelectStatement(StatsDB.STATTYPE_QOS, db, "test_query").setSelectClause("sum(v)")
				.setTimeRange("1h").setWhereClause("run='" + RUN + "'");
		ArrayList<StatementResult> results = (ArrayList<StatementResult>) QueryExecutor.execute(select, StatsDB.ResultFormat.STAEMENTRESULTS);
		assertEquals(42, ((Number) results.get(0).getFieldValue("sum")).intValue());
	}

	@Test
	public void emptyIntervalsOfAGroupedQueryAreLeftOut() throws Exception
	{
		assertTrue(StatsDB.record(GRID, "test_fill,run=" + RUN + " v=5"));
		StatsHome.await(GRID, "select v" + where("test_fill"));
		SelectStatement select = new SelectStatement(StatsDB.STATTYPE_QOS, StatsDB.getInfluxPrefix() + GRID, "test_fill").setSelectClause("sum(v)")
				.setTimeRange("10m").setWhereClause("run='" + RUN + "'").setGroupByTime("time(1m)").setFill("null");
		StatementResult result = ((ArrayList<StatementResult>) QueryExecutor.execute(select, StatsDB.ResultFormat.STAEMENTRESULTS)).get(0);
		assertEquals(List.of(5.0), result.getTimeAndFValueAsList("sum").get(1));
	}

	@Test
	public void exportDataReachesInflux() throws Exception
	{
		StatsDB.exportData("t_export", RUN, 6);
		assertEquals(6, number(StatsHome.await(GRID, "select count" + where("test_export")).get(0), "count"));
	}

	@Test
	public void everyFirstWriterOfANewStatTypeIsSent() throws Exception
	{
		String type = "race" + RUN;
		StatsConf.initialiseInfluxInventory(Map.of(type, "127.0.0.1:8086"));
		CountDownLatch go = new CountDownLatch(1);
		AtomicInteger sent = new AtomicInteger();
		List<Thread> writers = new ArrayList<>();
		for (int i = 0; i < 16; i++) {
			String line = "test_race,run=" + RUN + ",n=" + i + " v=1";
			Thread writer = new Thread(() -> {
				try {
					go.await();
				}
				catch (InterruptedException e) {
					return;
				}
				if (StatsDB.record(GRID, null, type, line)) {
					sent.incrementAndGet();
				}
			});
			writer.start();
			writers.add(writer);
		}
		go.countDown();
		for (Thread writer : writers) {
			writer.join();
		}
		assertEquals(16, sent.get());
		long end = System.currentTimeMillis() + 10000;
		while (StatsHome.query(GRID, "select v" + where("test_race")).size() < 16 && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertEquals(16, StatsHome.query(GRID, "select v" + where("test_race")).size());
	}

	@Test
	public void meminfoTotalFollowsTheGrownHeap() throws Exception
	{
		new SystemStats(System.currentTimeMillis()).dispatch();	// as the collector: the class is loaded, its totals taken
		byte[][] held = new byte[48][];
		for (int i = 0; i < held.length; i++) {
			held[i] = new byte[16 << 20];	// 768 MB live: more than the heap this JVM started with
		}
		long t = System.currentTimeMillis() - 7200000 + 7;
		new SystemStats(t).dispatch();
		Map<String, Object> mem = StatsHome.await(GRID, "select total, used from meminfo where time = " + t + "ms").get(0);
		assertTrue(mem + " holding " + held.length * 16 + " MB", number(mem, "used") >= held.length * (16L << 20));
		assertTrue(mem.toString(), number(mem, "total") >= number(mem, "used"));
	}

	@Test
	public void tesTpeBqAndEventUsageReachInflux() throws Exception
	{
		assertTrue(TaskExecutorService.initialise());	// the shipped conf/taskmanager
		WmsEvent event = new WmsEvent();
		event.setManager("parallel");
		event.setOpr("echo.echo");
		event.putData("prd", RUN);
		TaskExecutorService.execute(event);
		WmsEvent named = new WmsEvent();
		named.setOpr(RUN + ".task");
		named.duplicate();

		BufferedQueue queue = new BufferedQueue(home.getParent() + "/bq", "tpe", 100, false, "bq" + RUN, "tpe");
		WMSThreadPoolExecutor tpe = new WMSThreadPoolExecutor("tpe" + RUN, 1, 1, 10, TimeUnit.SECONDS, queue, request -> { });
		tpe.start();
		tpe.execute(new WmsEvent());

		assertEquals(1, StatsHome.await("qos_executor", "select count from tesinstats where prd='" + RUN + "'").size());
		assertEquals(1, StatsHome.await("qos_executor", "select eventcount from tpeoutstats where executor='tpe" + RUN + "'").size());
		assertEquals(1, StatsHome.await(GRID, "select \"in\", out from bq where category='bq" + RUN + "'").size());
		assertEquals(1, StatsHome.await(GRID, "select count from wms_events_usage where task_engine='" + RUN + "' and type='duplicate'").size());
		tpe.shutdown();
	}
}
