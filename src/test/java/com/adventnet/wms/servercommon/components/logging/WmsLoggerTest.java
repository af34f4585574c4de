package com.adventnet.wms.servercommon.components.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.WMSConfManager;
import com.adventnet.wms.servercommon.WMSConfigTypes;
import com.adventnet.wms.servercommon.WmsNode;
import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxManager;
import com.adventnet.wms.servercommon.cassandra.datastax.QueryExecutor;
import com.adventnet.wms.servercommon.components.executor.WmsLoggerRuntime;
import com.adventnet.wms.servercommon.components.logging.util.CassandraUtil;
import com.datastax.driver.core.Row;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The service log in keyspace WMSLOG of the local Cassandra, enabled as the admin's "wmslogger" conf enables it
 * (conf/wmslogger.conf of the shipped server home), its day tables made as grid operation 15 makes them.
 */
public class WmsLoggerTest
{
	private static final long TODAY = System.currentTimeMillis() / 86400000L;
	private static final String ENTITY = "e" + System.nanoTime();

	@BeforeClass
	public static void enable() throws Exception
	{
		File dir = Files.createTempDirectory("wmslogger").toFile();
		WmsNode.copy(new File("server").toPath(), new File(dir, "server").toPath());
		System.setProperty("server.home", new File(dir, "server").getPath());
		System.setProperty("wmsdata.home", new File(dir, "wmsdata").getPath());
		WmsLogger.handleConfChanges("{\"isenabled\":\"true\"}");
		assertTrue(CassandraUtil.cleanup());
	}

	private static List<String> tables() throws Exception
	{
		List<String> names = new ArrayList<>();
		for (Row row : QueryExecutor.execute(WMSLogDatastaxManager.getDefaultSession(), "SELECT table_name FROM system_schema.tables WHERE keyspace_name = 'WMSLOG'")) {
			names.add(row.getString(0));
		}
		return names;
	}

	private static List<Map> fetch(String subcategory) throws Exception
	{
		long now = System.currentTimeMillis();
		Hashtable data = new Hashtable(Map.of("stime", "" + (now - 60000), "etime", "" + (now + 60000), "service", "chat", "prd", "wms", "entityid", ENTITY, "category", "login"));
		if (subcategory != null) {
			data.put("subcategory", subcategory);
		}
		Map<String, Object> answer = WmsLogger.handleAdminOperation(Map.of("opr", "fetch"), Map.of("data", HttpDataWraper.getString(data)));
		assertEquals(200, answer.get("status"));
		return (List<Map>) HttpDataWraper.getObject((String) answer.get("result"));
	}

	@Test
	public void cleanupMakesTheComingDaysAndDropsOldOnes() throws Exception
	{
		QueryExecutor.execute(WMSLogDatastaxManager.getDefaultSession(), CassandraUtil.createWMSLogTableStatement("WMSLOG", "wmslog_day" + (TODAY - 14)));
		assertTrue(CassandraUtil.cleanup());
		List<String> tables = tables();
		for (long day = TODAY; day <= TODAY + 5; day++) {
			assertTrue(tables.toString(), tables.contains("wmslog_day" + day));
		}
		assertFalse(tables.contains("wmslog_day" + (TODAY - 14)));
	}

	@Test
	public void logsAreFetchedNewestFirst() throws Exception
	{
		WmsLogger.log("chat", "wms", ENTITY, "login", "web", null, "  a message longer than thirty characters  ", "start", "x", null, null);
		Thread.sleep(5);
		WmsLogger.severeLog("chat", "wms", ENTITY, "login", "mobile", "req-2", "failed", null, null, null, null);
		List<Map> rows = fetch(null);
		for (long end = System.currentTimeMillis() + 10000; rows.size() < 2 && System.currentTimeMillis() < end; rows = fetch(null)) {
			Thread.sleep(100);
		}
		assertEquals(2, rows.size());
		assertEquals("failed", rows.get(0).get("message"));
		assertEquals(0, rows.get(0).get("status"));
		assertEquals("-", rows.get(0).get("milestone"));
		assertEquals("a message longer than thirty c", rows.get(1).get("message"));
		assertEquals(1, rows.get(1).get("status"));
		assertEquals(36, ((String) rows.get(1).get("reqid")).length());
		List<Map> mobile = fetch("mobile");	// a column outside the key: filtered
		assertEquals(1, mobile.size());
		assertEquals("req-2", mobile.get(0).get("reqid"));
	}

	@Test
	public void theConfigStoreStillWorksOnTheDefaultSession() throws Exception
	{
		WMSConfManager.put(DatastaxManager.getDefaultSession(), WMSConfigTypes.SERVERCONF, ENTITY, "on", null);	// the log's session now
		assertEquals("on", WMSConfManager.get(DatastaxManager.getDefaultSession(), WMSConfigTypes.SERVERCONF).get(ENTITY));
		WMSConfManager.delete(DatastaxManager.getDefaultSession(), WMSConfigTypes.SERVERCONF, ENTITY, null);
	}

	@Test
	public void runtimeCreatesListsAndDeletesForAnAdmin() throws Exception
	{
		WmsLoggerRuntime runtime = new WmsLoggerRuntime();
		assertEquals("You are not authorised to do this operation", runtime.getInfo(new Hashtable(Map.of("_role", "dev", "opr", "gettables"))).get("Status"));
		Hashtable created = runtime.getInfo(new Hashtable(Map.of("_role", "admin", "opr", "create", "days", "7")));
		assertEquals("Table created for 7 Day(s)", created.get("Status"));
		assertEquals(TODAY + 6, created.get("End Day"));
		String last = "wmslog_day" + (TODAY + 6);
		assertTrue(((List) runtime.getInfo(new Hashtable(Map.of("_role", "admin", "opr", "gettables", "days", "30"))).get("Available Tables")).contains(last));
		assertEquals("Table " + last + " deleted successfully", runtime.getInfo(new Hashtable(Map.of("_role", "admin", "opr", "delete", "cfname", last))).get("Status"));
		assertFalse(tables().contains(last));
		assertEquals("Enter valid cfname, should start with wmslog_day", runtime.getInfo(new Hashtable(Map.of("_role", "admin", "opr", "delete", "cfname", "WmsConfig"))).get("Status"));
	}
}
