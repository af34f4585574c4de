package com.adventnet.wms.servercommon.stats.influx;

import static org.junit.Assert.assertEquals;

import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.util.Hashtable;

import org.junit.Test;

/** StatsDB.drain() with the collector asleep for 10 minutes (conf): what is counted reaches InfluxDB now. */
public class StatsDrainTest
{
	@Test
	public void drainFlushesCountsKeptAcrossInitialize() throws Exception
	{
		StatsHome.boot("", "periodiccollector=false\nprofilerinterval=600000");
		String run = "r" + System.currentTimeMillis();
		Hashtable<String, String> defs = new Hashtable<>();
		defs.put("t_drain", "[[qos,qos_gridandsysteminfo,,test_drain,false],[run],[],[count]]");
		StatsConf.loadStatsKeyDef(defs);
		StatsDB.initialize();
		StatsDB.addData("t_drain", run, 2);
		StatsDB.initialize();	// as on each stats conf change (DC) or module start: the 2 is not sent yet
		StatsDB.addData("t_drain", run + "b", 3);
		StatsDB.drain();
		String q = "select count from test_drain where run='";
		assertEquals(3, ((Number) StatsHome.await("qos_gridandsysteminfo", q + run + "b'").get(0).get("count")).intValue());
		assertEquals(2, ((Number) StatsHome.await("qos_gridandsysteminfo", q + run + "'").get(0).get("count")).intValue());
	}
}
