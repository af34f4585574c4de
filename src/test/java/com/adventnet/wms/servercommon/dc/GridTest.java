package com.adventnet.wms.servercommon.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.wms.common.HttpConnection;
import com.adventnet.wms.common.websocket.WebSocket;
import com.adventnet.wms.common.websocket.WebSocketFactory;
import com.adventnet.wms.common.websocket.WebSocketHandler;
import com.adventnet.wms.servercommon.WmsNode;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Nodes (WmsServer in their own JVMs, 127.0.0.21 associated and 127.0.0.22 waiting to be provisioned) in the grid of
 * the admin stand-in (GridAdmin, its own JVM on 127.0.0.20): what the admin gives them at the start and pushes
 * later, what they ask it and send it back.
 */
public class GridTest
{
	private static final String ADMIN = "127.0.0.20:7200";
	private static final String GRID = """
			{"adminurl": "127.0.0.20:7200", "qosport": 7201, "dcid": "dc1", "gackey": "gac-test", "commands": {"echo": "echo ${word}"},
			 "clusters": {
			  "als-grid": {"servingmode": "RW", "cd": {"name": "scn", "type": "wch", "version": 1},
			   "nodes": {"127.0.0.21:7210": {"serverid": "key21", "position": 1, "weight": 0},
			             "127.0.0.22:7210": {"serverid": "key22", "position": 2, "weight": 1073741824}},
			   "conf": {"stats": {"statsenabled": "false", "qsize": "1234"},
			            "wcpprops": {"allowedclusters": "als-grid", "iswcpsecurity-enabled": "true", "port": "7210"},
			            "_traceconf": {"tracklist": {}, "taillist": {"user1": ["bt-1"]}},
			            "_mitigationconf": [{"applicableservers": "127.*", "ruleid": "r1", "rulekey": "login", "rule": "{\\"ip\\":\\"10[.].*\\"}"}],
			            "_sharedconf": {"all": {"color": "blue"}, "default": {}},
			            "_inventoryinfo": {"redis": {"cache": {"ip": "127.0.0.1:6379"}}},
			            "_wmssecurityconf": {"secret": "s3cret"},
			            "appconf=conf/app.properties": {"size": "3"}}},
			  "scn-ring": {"servingmode": "RO", "cd": {"name": "scn", "type": "wch", "version": 1},
			   "nodes": {"127.0.0.23:7210": {"position": 1, "weight": 0}, "127.0.0.24:7210": {"position": 2, "weight": 1073741824}}},
			  "ipm-c": {"cd": {"name": "scn", "type": "ipm", "version": 7},
			   "nodes": {"127.0.0.25:7210": {"position": 1}, "127.0.0.26:7210": {"position": 2}}},
			  "geo-c": {"cd": {"name": "scn", "type": "geo", "version": 3},
			   "nodes": {"127.0.0.27:7210": {"country": "IN", "region": "south"}, "127.0.0.28:7210": {"country": "US", "region": "east"}}}}}
			""";
	private static File gridFile;
	private static File adminLog;
	private static Process admin;
	private static WmsNode a;
	private static WmsNode b;

	@BeforeClass
	public static void startGrid() throws Exception
	{
		File dir = Files.createTempDirectory("grid").toFile();
		gridFile = new File(dir, "grid.json");
		adminLog = new File(dir, "admin.log");
		restoreGrid();
		startAdmin();
		a = node(21, "key21", true);
		b = node(22, "key22", false);
		Files.writeString(b.home.toPath().resolve("conf/dc.conf"), "mode=RO\n", StandardOpenOption.APPEND);
		for (WmsNode node : List.of(a, b)) {
			node.start();
			await(() -> Boolean.TRUE.equals(probe(node, "do", "state").get("started")));
		}
	}

	@AfterClass
	public static void stopGrid() throws Exception
	{
		Thread closing = new Thread(() -> close(b));	// a node takes its time to stop: both at once
		closing.start();
		close(a);
		closing.join();
		admin.destroy();
		admin.waitFor();
		for (File f : new File[]{gridFile, adminLog, gridFile.getParentFile()}) {
			f.delete();
		}
	}

	private static void close(WmsNode node)
	{
		try {
			if (node != null) {
				node.close();
			}
		}
		catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@After
	public void restoreGridFile() throws IOException
	{
		restoreGrid();
	}

	private static void restoreGrid() throws IOException
	{
		Files.writeString(gridFile.toPath(), GRID);
	}

	private static void startAdmin() throws Exception
	{
		String java = System.getProperty("java.home") + "/bin/java";
		admin = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.adventnet.wms.admin.GridAdmin", gridFile.getPath())
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(adminLog)).start();
		for (int port : new int[]{7200, 7201}) {
			await(() -> {
				try (Socket s = new Socket("127.0.0.20", port)) {
					return true;
				}
				catch (IOException notYet) {
					return false;
				}
			});
		}
	}

	/** A node of cluster als-grid whose dc.conf points at the admin, with the probe among its runtimes. */
	private static WmsNode node(int n, String serverid, boolean associated) throws Exception
	{
		WmsNode node = new WmsNode(n, 7210);
		Path conf = node.home.toPath().resolve("conf");
		Files.writeString(conf.resolve("dc.conf"), "\ncluster=als-grid\nadminurl=" + ADMIN + "\nqosport=7201\nserverid=" + serverid
				+ "\nisAssociated=" + associated + "\npid=" + n + "\n", StandardOpenOption.APPEND);
		Files.writeString(conf.resolve("runtime.properties"), "\ngrid=" + GridProbe.class.getName() + "\n", StandardOpenOption.APPEND);
		Files.writeString(conf.resolve(n + ".properties"), "status=false\nprovtype=1\n");
		Files.delete(conf.resolve("stats.properties"));	// stats as the admin's conf says: off
		return node;
	}

	private static void editGrid(Consumer<JSONObject> change) throws IOException
	{
		JSONObject grid = new JSONObject(Files.readString(gridFile.toPath()));
		change.accept(grid);
		Files.writeString(gridFile.toPath(), grid.toString());
	}

	private static JSONObject conf(JSONObject grid)
	{
		return grid.getJSONObject("clusters").getJSONObject("als-grid").getJSONObject("conf");
	}

	/** A grid operation pushed by the admin to the node: the node's answer. */
	private static Object push(WmsNode node, String... params) throws Exception
	{
		return post("http://" + ADMIN + "/push?node=" + node.address(), params);
	}

	private static Object post(String url, String... params) throws Exception
	{
		HttpConnection con = new HttpConnection(url);
		for (int i = 0; i < params.length; i += 2) {
			con.addParameter(params[i], params[i + 1]);
		}
		return con.doPost();
	}

	/** The probe's answer (GridProbe.getInfo) through the node's /runtime. */
	private static Hashtable probe(WmsNode node, String... params) throws Exception
	{
		return runtime(node, "grid", params);
	}

	private static Hashtable runtime(WmsNode node, String runtime, String... params) throws Exception
	{
		Hashtable<String, String> p = new Hashtable<>();
		for (int i = 0; i < params.length; i += 2) {
			p.put(params[i], params[i + 1]);
		}
		Object all = post("http://" + node.address() + "/runtime", "opr", "getinfo", "details", new JSONObject().put(runtime, p).toString());
		return (Hashtable) ((Hashtable) all).get(runtime);
	}

	private static List events(WmsNode node) throws Exception
	{
		return (List) probe(node, "do", "state").get("events");
	}

	private static String adminLog() throws IOException
	{
		return Files.readString(adminLog.toPath());
	}

	private static int count(String text, String part)
	{
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	/** Polls for up to 70 s (the mitigation logger reports once a minute). */
	private static void await(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 70000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
	}

	@Test
	public void nodeJoinsWithTheServerConf() throws Exception
	{
		String log = adminLog();
		assertTrue(log.contains("/associateWithGrid.do {cluster=als-grid}") && log.contains("\"blog\":"));
		Hashtable state = probe(a, "do", "state", "key", "color", "ip", "127.0.0.22");
		assertEquals(1234, state.get("qsize"));
		assertEquals(true, state.get("security"));
		assertEquals(false, state.get("readonly"));
		assertEquals(true, probe(b, "do", "state").get("readonly"));	// its dc.conf says mode=RO
		assertEquals("2", post("http://" + ADMIN + "/qossend", "msg", "{}"));	// one QOS connection per node
		assertEquals(true, state.get("wcp"));	// allowed cluster, its IPs from /getallowedips.do
		assertEquals("blue", state.get("shared"));
		assertEquals("SUCCESS NOT_REGISTERED", state.get("precheck"));
		assertTrue(((List) state.get("events")).contains("conf appconf {size=3} conf/app.properties"));
		assertEquals(false, probe(a, "do", "mitigate", "rulekey", "login", "ip", "10.1.2.3").get("pass"));
		assertEquals(true, probe(a, "do", "mitigate", "rulekey", "login", "ip", "192.168.1.1").get("pass"));
		String msg = "traced-" + System.nanoTime();
		assertEquals("[\"bt-1\"]", probe(a, "do", "trace", "rkey", "user1", "msg", msg).get("taillist"));
		await(() -> adminLog().contains(msg));	// the tail message reaches the admin through QOS
		assertEquals("127.0.0.1:6379", ((Map) runtime(a, "tpinfo", "category", "redis", "cluster", "cache").get("cache")).get("Cluster IP"));
	}

	@Test
	public void clusterDistributionsReachTheManagers() throws Exception
	{
		assertEquals("true", push(a, "opr", "1", "event-type", "1", "cd", "scn-ring"));
		Hashtable cd = probe(a, "do", "cd", "cluster", "scn-ring", "rkey", "user-7", "ip", "127.0.0.24");
		assertEquals("1", cd.get("version"));
		assertEquals(true, cd.get("present"));
		assertTrue(Set.of("127.0.0.23", "127.0.0.24").contains(cd.get("server")));
		assertEquals(false, cd.get("primary"));	// ServingMode: scn-ring is RO, als-grid RW
		assertEquals(true, probe(a, "do", "cd", "cluster", "als-grid", "rkey", "x").get("primary"));
		assertTrue(events(a).contains("wch scn-ring 1"));

		// the admin drops a node: fetched once (it used to be fetched twice) when the node refreshes
		editGrid(g -> {
			JSONObject ring = g.getJSONObject("clusters").getJSONObject("scn-ring");
			ring.getJSONObject("nodes").remove("127.0.0.24:7210");
			ring.getJSONObject("cd").put("version", 2);
		});
		int fetches = count(adminLog(), "/getClusterDistribution.do {cluster=scn-ring");
		assertEquals(true, probe(a, "do", "refreshcd", "cluster", "scn-ring").get("done"));
		assertEquals(fetches + 1, count(adminLog(), "/getClusterDistribution.do {cluster=scn-ring"));
		cd = probe(a, "do", "cd", "cluster", "scn-ring", "rkey", "user-7", "ip", "127.0.0.24");
		assertEquals("2", cd.get("version"));
		assertEquals("127.0.0.23", cd.get("server"));
		assertEquals(false, cd.get("present"));

		// a QOS refreshCD from the admin
		editGrid(g -> g.getJSONObject("clusters").getJSONObject("scn-ring").getJSONObject("cd").put("version", 3));
		post("http://" + ADMIN + "/qossend", "msg", "{\"refreshCD\":{\"cluster\":\"scn-ring\"}}");
		await(() -> "3".equals(probe(a, "do", "cd", "cluster", "scn-ring", "rkey", "user-7").get("version")));

		// IPMap: by position, round robin; GeoMap: by country
		assertEquals("true", push(a, "opr", "1", "event-type", "1", "cd", "ipm-c"));
		cd = probe(a, "do", "cd", "cluster", "ipm-c", "position", "2");
		assertEquals("127.0.0.26", cd.get("atposition"));
		assertEquals(Set.of("127.0.0.25", "127.0.0.26"), Set.copyOf((List) cd.get("roundrobin")));
		assertEquals("true", push(a, "opr", "1", "event-type", "1", "cd", "geo-c"));
		assertEquals("127.0.0.28", probe(a, "do", "cd", "cluster", "geo-c", "country", "us").get("incountry"));
	}

	@Test
	public void pushedOperationsReachTheirHandlers() throws Exception
	{
		editGrid(g -> {
			conf(g).put("appconf=conf/app.properties", new JSONObject().put("size", "4"));
			conf(g).getJSONObject("_traceconf").getJSONObject("taillist").put("user2", new JSONArray().put("bt-2"));
			conf(g).getJSONObject("_sharedconf").getJSONObject("all").put("size", "L");
		});
		assertEquals("true", push(a, "opr", "2"));
		assertTrue(events(a).contains("conf appconf {size=4} conf/app.properties"));
		assertEquals("true", push(a, "opr", "5"));
		assertEquals("[\"bt-2\"]", probe(a, "do", "trace", "rkey", "user2", "msg", "-").get("taillist"));
		assertEquals("true", push(a, "opr", "9"));
		assertEquals("L", probe(a, "do", "state", "key", "size").get("shared"));
		String value = "v" + System.nanoTime();
		assertEquals(true, probe(a, "do", "sharedput", "key", "size", "value", value).get("sent"));
		await(() -> adminLog().contains(value));	// to the admin through QOS

		assertEquals("true", push(a, "opr", "13", "servicemap", "{\"chat\":{\"port\":80}}"));
		assertTrue(events(a).contains("services {chat={port=80}}"));
		assertEquals("true", push(a, "opr", "14", "influxinventory", "{\"gridstats\":\"127.0.0.1:8086\"}"));	// a Hashtable off the wire
		assertEquals("127.0.0.1:8086", probe(a, "do", "state", "stattype", "gridstats").get("influx"));

		assertEquals("true", push(a, "opr", "1", "event-type", "2", "event-value", "maintenance"));
		assertEquals("true", push(a, "opr", "1", "event-type", "3", "event-value", "{\"mode\":\"RO\"}"));
		assertEquals("true", push(a, "opr", "1", "event-type", "4", "event-value", "{\"bo\":[\"127.0.0.22\"]}"));	// was false
		assertTrue(events(a).containsAll(List.of("notification maintenance", "switch {mode=RO}", "nbm {bo=[127.0.0.22]}")));

		assertEquals("true", push(a, "opr", "11", "prov-type", "1", "prov-map", "{\"opr\":\"kill\"}"));
		assertEquals("true", push(a, "opr", "4", "deprov-type", "1", "deprov-map", "{\"reason\":\"evict\"}"));
		await(() -> events(a).containsAll(List.of("prepareFor {opr=kill}", "deprovisionInEvictMode {reason=evict}")));

		// provisioning hands the grid access key to a node that is not associated
		assertEquals("false", push(b, "opr", "5"));
		assertEquals("true", push(b, "opr", "3", "prov-type", "1", "prov-map", "{}"));
		assertEquals("true", push(b, "opr", "5"));
	}

	@Test
	public void mitigationRulesAreReplacedAndHitsReported() throws Exception
	{
		try {
			editGrid(g -> conf(g).put("_mitigationconf", new JSONArray().put(new JSONObject().put("applicableservers", "127.*")
					.put("ruleid", "r2").put("rulekey", "login").put("rule", "{\"ip\":\"172[.].*\"}"))));
			probe(a, "do", "stopmelogger");	// as after a minute without rules
			int reports = count(adminLog(), "QOS {\"notify\":\"security/appfirewall\"}");
			assertEquals("true", push(a, "opr", "8"));
			assertEquals(true, probe(a, "do", "mitigate", "rulekey", "login", "ip", "10.1.2.3").get("pass"));	// r1 is gone
			assertEquals(false, probe(a, "do", "mitigate", "rulekey", "login", "ip", "172.16.0.1").get("pass"));
			// the hit is counted and reported within the MELogger's minute (a second logger was never started)
			await(() -> count(adminLog(), "QOS {\"notify\":\"security/appfirewall\"}") > reports);
		}
		finally {
			restoreGrid();
			push(a, "opr", "8");
		}
	}

	@Test
	public void inventoryWithAPartialEARServiceIsApplied() throws Exception
	{
		try {
			editGrid(g -> conf(g).put("_inventoryinfo", new JSONObject().put("redis", new JSONObject().put("cache", new JSONObject().put("ip", "127.0.0.2:6379")))
					.put("ear", new JSONObject().put("wfs", new JSONObject().put("wfs.kms.client.id", "client-1")))));
			assertEquals("true", push(a, "opr", "2"));
			assertEquals("127.0.0.2:6379", ((Map) runtime(a, "tpinfo", "category", "redis", "cluster", "cache").get("cache")).get("Cluster IP"));
		}
		finally {
			restoreGrid();
			push(a, "opr", "2");
		}
	}

	@Test
	public void gridLogsAndAuditsReachTheAdmin() throws Exception
	{
		String msg = "m" + System.nanoTime();
		probe(a, "do", "gridlog", "msg", msg);
		String log = adminLog();
		assertTrue(log.contains("\"type\":\"log\"") && log.contains("\"msg\":\"" + msg + "\""));
		assertTrue(log.contains("\"type\":\"audit\"") && log.contains("|" + msg + "\""));
		assertTrue(log.contains("msg=" + msg));	// the /runtime audit
	}

	@Test
	public void adminAnswersComeBack() throws Exception
	{
		Hashtable r = probe(a, "do", "admin", "word", "hi");
		assertEquals(Map.of("command", "echo", "replaceMap", "{word=hi}", "status", "0", "result", "hi"), r.get("command"));
		assertEquals(Map.of("data", "hi", "status", "200", "message", "valid"), r.get("idc"));
		assertEquals("202", ((Map) r.get("idcwrong")).get("status"));
		assertEquals(Set.of("127.0.0.21", "127.0.0.22"), Set.copyOf((List) ((Map) r.get("ips")).get("als-grid")));
	}

	@Test
	public void qosDispatcherRestartsAfterADisassociation() throws Exception
	{
		assertEquals("true", push(a, "opr", "6"));
		Thread.sleep(5000);	// the dispatcher ends after its 4 s poll
		String value = "v" + System.nanoTime();
		for (int i = 0; i < 5; i++) {
			probe(a, "do", "sharedput", "key", "k", "value", value + i);	// held for the admin until a re-associates
		}
		assertEquals("true", push(a, "opr", "7"));
		await(() -> adminLog().contains(value + 4));
		for (int i = 0; i < 4; i++) {
			assertTrue("lost " + value + i, adminLog().contains(value + i));
		}
		assertEquals("2", post("http://" + ADMIN + "/qossend", "msg", "{}"));	// the old QOS connection is closed
	}

	/** A WebSocket that its handler closes as it opens ends with the closing handshake. */
	@Test
	public void aWebSocketClosedAsItOpensEndsClosed() throws Exception
	{
		BlockingQueue<Integer> closed = new LinkedBlockingQueue<>();
		WebSocket ws = WebSocketFactory.createSocket("ws://127.0.0.20:7201/qos");
		ws.setHandler(new WebSocketHandler() {
			public void onOpen() {
				ws.close();
			}

			public void onMessage(String data) {
			}

			public void onClose(int code) {
				closed.add(code);
			}
		});
		ws.connect();
		assertEquals(Integer.valueOf(-1), closed.poll(10, TimeUnit.SECONDS));
	}

	@Test(timeout = 120000)
	public void qosSendersGoOnWhileTheAdminIsDown() throws Exception
	{
		admin.destroy();
		admin.waitFor();
		String tag = "t" + System.nanoTime() + "-";
		probe(a, "do", "flood", "tag", tag);	// 100 messages, the queue holds 50: the 51st used to block for good
		startAdmin();
		await(() -> adminLog().contains(tag));	// reconnected, it sends what it holds
	}

	@Test
	public void clusterPoolDeliversToTheNodesOfTheCluster() throws Exception
	{
		// a has version 5 of its cluster's distribution, b none: b acks a's data with 201 and a fetches the admin's 6
		editGrid(g -> g.getJSONObject("clusters").getJSONObject("als-grid").getJSONObject("cd").put("version", 5));
		assertEquals("true", push(a, "opr", "1", "event-type", "1", "cd", "als-grid"));
		editGrid(g -> g.getJSONObject("clusters").getJSONObject("als-grid").getJSONObject("cd").put("version", 6));
		probe(a, "do", "send", "data", "rr-1");	// the pool's seeds come from the admin: a and b, round robin
		probe(a, "do", "send", "data", "rr-2");
		await(() -> (events(a).contains("wcp 1 rr-1") && events(b).contains("wcp 1 rr-2"))
				|| (events(a).contains("wcp 1 rr-2") && events(b).contains("wcp 1 rr-1")));
		await(() -> "6".equals(probe(a, "do", "cd", "cluster", "als-grid", "rkey", "x").get("version")));

		// the grid loses b: once refreshed, the pool sends to a alone
		editGrid(g -> g.getJSONObject("clusters").getJSONObject("als-grid").getJSONObject("nodes").remove("127.0.0.22:7210"));
		assertTrue(runtime(a, "cli", "command", "wcp -o refresh -c als-grid", "_role", "admin").toString().contains("als-grid refreshed Successfully."));
		probe(a, "do", "send", "data", "alone-1");
		probe(a, "do", "send", "data", "alone-2");
		await(() -> events(a).containsAll(List.of("wcp 1 alone-1", "wcp 1 alone-2")));
		assertTrue(events(b).stream().noneMatch(e -> e.toString().contains("alone")));
	}
}
