package com.adventnet.wms.servercommon.cassandra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.WMSConfManager;
import com.adventnet.wms.servercommon.WMSConfigTypes;
import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxManager;
import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxManager.ClusterProp;
import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxSession;
import com.adventnet.wms.servercommon.cassandra.datastax.QueryExecutor;
import com.adventnet.wms.servercommon.cassandra.datastax.QueryManager;
import com.adventnet.wms.servercommon.cassandra.datastax.tablemodels.CounterModel;
import com.adventnet.wms.servercommon.cassandra.datastax.tablemodels.TimeSeriesModel;
import com.adventnet.wms.servercommon.cassandra.datastax.tablemodels.UniqueKeyModel;
import com.adventnet.wms.servercommon.cassandra.datastax.tablemodels.test.DatastaxTester;
import com.adventnet.wms.servercommon.test.LocalNode;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.SimpleStatement;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Cassandra driver layer, table models and config store on the session a node (booted in this JVM from the
 * shipped server home, conf/cassandra.properties) opens in keyspace wms of the local Cassandra.
 */
public class CassandraTest
{
	private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
	private static DatastaxSession session;

	@BeforeClass
	public static void boot() throws Exception
	{
		LocalNode.prepare(80, 7800);
		Path dc = Path.of(System.getProperty("server.home"), "conf", "dc.conf");
		Files.writeString(dc, Files.readString(dc).replace("adminurl=", "#adminurl=").replace("cluster=wms-", "cluster=t" + RUN + "-"));	// no grid; this run's servertype
		Path stats = dc.resolveSibling("stats.properties");
		Files.writeString(stats, Files.readString(stats) + "\nperiodiccollector=false\nprofilerinterval=1000\n");	// stats every second
		System.setProperty("datacenter.name", "T" + RUN);	// row-key prefix: this run's rows only
		LocalNode.boot();
		session = DatastaxManager.getDefaultSession();
	}

	private static Hashtable table(String... kv)
	{
		Hashtable t = new Hashtable();
		for (int i = 0; i < kv.length; i += 2) {
			t.put(kv[i], kv[i + 1]);
		}
		return t;
	}

	@Test
	public void configStoreCountsWcvKeyChanges() throws Exception
	{
		assertEquals("wms", session.getKeyspace());
		WMSConfManager.put(session, WMSConfigTypes.SERVERCONF, table("wcvkeys", "a,b", "a", "1", "c", "x"), null);
		assertEquals("0", WMSConfManager.get(session, WMSConfigTypes.SERVERCONF).get("wcv"));
		WMSConfManager.put(session, WMSConfigTypes.SERVERCONF, table("c", "y"), null);
		WMSConfManager.put(session, WMSConfigTypes.SERVERCONF, table("a", "2"), null);
		WMSConfManager.put(session, WMSConfigTypes.SERVERCONF, "b", "5", null);
		WMSConfManager.delete(session, WMSConfigTypes.SERVERCONF, "c", null);
		assertEquals(table("wcvkeys", "a,b", "a", "2", "b", "5", "wcv", "2"), WMSConfManager.get(session, WMSConfigTypes.SERVERCONF));
		// every row key of the table, by token (a bigint) from the quoted table
		assertTrue(WMSUniqueKeyCF.getAllRowKeys(session, "WmsConfig").contains("T" + RUN + "_Config_KEY"));
	}

	@Test
	public void s2sDomainsAndAccounts() throws Exception
	{
		WMSS2SUtil.putS2SDomains(session, "a.example", table("owner", "1"));
		WMSS2SUtil.putS2SDomains(session, "b.example", table("owner", "2"));
		WMSS2SUtil.putS2SAccounts(session, "acc1", table("k", "v"));
		assertEquals(Arrays.asList("a.example", "b.example"), WMSS2SUtil.getS2SDomains(session, null, 10));
		assertEquals(table("owner", "2"), WMSS2SUtil.getS2SDomain(session, "b.example"));
		WMSS2SUtil.deleteS2SDomains(session, new ArrayList<>(List.of("a.example")));
		assertEquals(List.of("b.example"), WMSS2SUtil.getS2SDomains(session, null, 10));
		assertEquals(List.of("acc1"), WMSS2SUtil.getS2SAccounts(session, null, 10));
	}

	@Test
	public void timeSeriesOldestFirst() throws Exception
	{
		WMSTimeSeriesCF.put(session, "events", table("n", "1"));
		WMSTimeSeriesCF.put(session, "events", table("n", "2"));
		ArrayList<Hashtable> series = WMSTimeSeriesCF.get(session, "events", 10);
		assertEquals(2, series.size());
		assertEquals("2", series.get(1).get("n"));
		assertEquals("1", WMSTimeSeriesCF.getFirstColumn(session, "events").get("n"));
	}

	@Test
	public void usageStatsNameTheTable() throws Exception
	{
		String q = "q=" + URLEncoder.encode("SELECT count, opr, cf FROM usage WHERE servertype = 't" + RUN + "'", StandardCharsets.UTF_8), rows = "";
		List<String> tagged = List.of("\"put\",\"WmsConfig\"", "\"incr\",\"WmsConfig\"", "\"del\",\"WmsConfig\"", "\"prepare\",\"WmsConfig\"");
		for (long end = System.currentTimeMillis() + 20000; !tagged.stream().allMatch(rows::contains) && System.currentTimeMillis() < end; Thread.sleep(250)) {
			// each round again: a count added just as the collector (every second here) swaps its map can be lost
			QueryExecutor.execute(session, "INSERT INTO \"WmsConfig\" (key, column1, value) VALUES (?, 'c', '{}')", "usage" + RUN);
			QueryExecutor.execute(session, "UPDATE \"WmsConfig\" SET value = '[]' WHERE key = ? AND column1 = 'c'", "usage" + RUN);
			QueryExecutor.execute(session, "DELETE FROM \"WmsConfig\" WHERE key = ?", "usage" + RUN);
			QueryExecutor.prepare(session, "WmsConfig", "SELECT column1 FROM \"WmsConfig\"");
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8086/query?db=dc1_qos_cassandra").openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(q.getBytes(StandardCharsets.UTF_8));
			rows = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
		for (String t : tagged) {
			assertTrue(rows, rows.contains(t));
		}
	}

	@Test
	public void modelsThroughTheSession() throws Exception
	{
		QueryExecutor.execute(session, "CREATE TABLE IF NOT EXISTS \"Reversed\" (key text, column1 timeuuid, value text, PRIMARY KEY (key, column1)) WITH CLUSTERING ORDER BY (column1 DESC)");
		QueryExecutor.execute(session, "CREATE TABLE IF NOT EXISTS \"Counters\" (key text, column1 text, value counter, PRIMARY KEY (key, column1))");
		UniqueKeyModel uk = session.createUniqueKeyModelFor("WmsConfig");
		uk.put(RUN, "c1", table("x", "1"), 600);
		assertEquals(table("x", "1"), uk.get(RUN, "c1"));
		TimeSeriesModel reversed = session.createReversedTimeSeriesModelFor("Reversed");
		reversed.add(RUN, table("n", "1"), 600);
		String newest = reversed.add(RUN, table("n", "2"), 600);
		assertEquals(newest, ((Hashtable) reversed.getFirstN(RUN, 5, null).get(0)).get("_sys.cname"));
		CounterModel counter = session.createCounterModelFor("Counters", "key", "column1", "value");
		counter.increment(RUN, "hits", 2L);
		counter.increment(RUN, "hits", 3L);
		assertEquals(5L, counter.get(RUN, "hits"));
	}

	@Test
	public void tablePropsApplyUnlessTheStatementSays() throws Exception
	{
		for (int i = 0; i < 3; i++) {
			QueryExecutor.execute(session, "INSERT INTO \"WmsConfig\" (key, column1, value) VALUES (?, ?, '{}')", "props" + RUN, "c" + i);
		}
		String select = "SELECT column1 FROM \"WmsConfig\" WHERE key = 'props" + RUN + "'";
		session.register("probe", new DatastaxSession.TableProps(ConsistencyLevel.THREE, null, 2, null));
		try {
			QueryExecutor.execute(session, QueryExecutor.Operation.GET, "probe", select);
			fail("CL THREE on one node");
		}
		catch (Exception expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("consistency THREE"));
		}
		ResultSet rs = QueryExecutor.execute(session, QueryExecutor.Operation.GET, "probe", new SimpleStatement(select).setConsistencyLevel(ConsistencyLevel.ONE));
		assertEquals(2, rs.getAvailableWithoutFetching());
		assertEquals(3, rs.all().size());
	}

	@Test
	public void preparedQueriesAtOnceOrOnFirstUse() throws Exception
	{
		Hashtable queries = new Hashtable();
		queries.put("WmsConfig:cols", HttpDataWraper.getString(Map.of("query", "SELECT column1 FROM \"WmsConfig\" WHERE key = ?", "preparetype", 0)));
		queries.put("WmsConfig:broken", HttpDataWraper.getString(Map.of("query", "SELECT nosuch FROM \"WmsConfig\"", "preparetype", 1)));
		QueryManager.initializePreparedQueries(session, queries);
		QueryExecutor.execute(session, "INSERT INTO \"WmsConfig\" (key, column1, value) VALUES (?, 'c', '{}')", "prep" + RUN);
		assertEquals(1, QueryExecutor.execute(session, session.getPreparedStatement("WmsConfig", "cols").bind("prep" + RUN)).all().size());
		try {
			session.getPreparedStatement("WmsConfig", "broken");
			fail("prepared on first use");
		}
		catch (Exception expected) {
		}
		queries.remove("WmsConfig:cols");
		queries.put("WmsConfig:broken", HttpDataWraper.getString(Map.of("query", "SELECT nosuch FROM \"WmsConfig\"", "preparetype", 0)));
		try {
			QueryManager.initializePreparedQueries(session, queries);
			fail("prepared at once");
		}
		catch (Exception expected) {
		}
	}

	@Test
	public void namedSessionsAndAConnectThatFailedFirst() throws Exception
	{
		Hashtable<ClusterProp, Object> nowhere = new Hashtable<>();
		nowhere.put(ClusterProp.CONTACTPOINTS, new String[]{"127.0.0.89"});
		try {
			DatastaxManager.initialize("second", "\"WFS\"", nowhere, false);
			fail("nothing listens there");
		}
		catch (Exception expected) {
		}
		Hashtable<ClusterProp, Object> local = new Hashtable<>();
		local.put(ClusterProp.CONTACTPOINTS, new String[]{"127.0.0.1"});
		DatastaxSession named = DatastaxManager.initialize("second", "\"WFS\"", local, false);	// not the closed cluster of the failure
		assertEquals("WFS", named.getKeyspace());
		assertSame(named, DatastaxManager.initialize("second", "\"WFS\"", local, false));
		assertSame(session, DatastaxManager.getDefaultSession());
	}

	@Test
	public void testerMainPassesAndExits() throws Exception
	{
		File out = File.createTempFile("datastaxtester", ".log");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "@" + new File("bin/jvm.options").getAbsolutePath(),
				"-cp", System.getProperty("java.class.path"), DatastaxTester.class.getName(), "tester", "wms")
				.redirectErrorStream(true).redirectOutput(out).start();
		boolean exited = p.waitFor(120, TimeUnit.SECONDS);
		String log = Files.readString(out.toPath());
		p.destroyForcibly();
		assertTrue(log, exited && p.exitValue() == 0);
		assertTrue(log.contains("All TimeSeriesModelTest test cases passed!"));
		out.delete();
	}
}
