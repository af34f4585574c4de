package com.adventnet.wms.servercommon.stats.influx;

import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.WmsNode;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Test support: this JVM's server home (a temp copy of server/) with stats started the way WmsServer starts them,
 * and InfluxDB's own /query to read back what reached it.
 */
final class StatsHome
{
	/** Copies server/ to a temp server home, appends the given lines to its dc.conf and stats.properties, makes it
	 *  this JVM's server.home (and wmsdata.home beside it), then StatsConf.initialize + StatsDB.initialize. */
	static File boot(String dcConf, String statsConf) throws Exception
	{
		File dir = Files.createTempDirectory("statshome").toFile();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				WmsNode.delete(dir.toPath());
			}
			catch (IOException e) {
			}
		}));
		File home = new File(dir, "server");
		WmsNode.copy(new File("server").toPath(), home.toPath());
		append(new File(home, "conf/dc.conf"), dcConf);
		append(new File(home, "conf/stats.properties"), statsConf);
		System.setProperty("server.home", home.getPath());
		System.setProperty("wmsdata.home", new File(dir, "wmsdata").getPath());
		DC.getDCId();
		StatsConf.initialize(new Hashtable(ServerUtil.getProperties(home + "/conf/stats.properties")));
		StatsDB.initialize();
		return home;
	}

	static void append(File f, String lines) throws IOException
	{
		Files.writeString(f.toPath(), "\n" + lines + "\n", StandardOpenOption.APPEND);
	}

	/** InfluxQL on the database "<dcid>_<db>" ("" for none): the rows of every series, column name to value. */
	static List<Map<String, Object>> query(String db, String q) throws IOException
	{
		String name = db.isEmpty() ? "" : DC.getDCId() + "_" + db;
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8086/query?epoch=ms&db=" + name).openConnection();
		c.setDoOutput(true);	// POST: also for DROP / CREATE
		c.getOutputStream().write(("q=" + URLEncoder.encode(q, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
		JSONObject result = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
				.getJSONArray("results").getJSONObject(0);
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Object series : result.optJSONArray("series", new JSONArray())) {
			JSONArray columns = ((JSONObject) series).getJSONArray("columns");
			for (Object values : ((JSONObject) series).optJSONArray("values", new JSONArray())) {
				Map<String, Object> row = new HashMap<>();
				for (int i = 0; i < columns.length(); i++) {
					row.put(columns.getString(i), ((JSONArray) values).get(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	/** query until it has rows (at most 20 s); then its rows, else the empty answer. */
	static List<Map<String, Object>> await(String db, String q) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		List<Map<String, Object>> rows = query(db, q);
		while (rows.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(250);
			rows = query(db, q);
		}
		return rows;
	}
}
