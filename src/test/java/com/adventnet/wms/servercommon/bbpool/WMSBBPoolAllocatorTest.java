package com.adventnet.wms.servercommon.bbpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.BeforeClass;
import org.junit.Test;

/** The byte buffer pools as WmsServer starts them from conf/bbpool.properties (one heap pool of 8 chunks of 100 bytes). */
public class WMSBBPoolAllocatorTest
{
	@BeforeClass
	public static void initialize() throws Exception
	{
		File home = Files.createTempDirectory("bbpool").toFile();
		new File(home, "conf").mkdirs();
		Files.writeString(new File(home, "conf/bbpool.properties").toPath(), "enablebbpool=true\npoolconfigurations=8:100\nloginterval=1\n"
				+ "sessionpoolchunkcount=4\nsessionpoolchunksize=100\ndirectsessionpoolchunkcount=4\ndirectsessionpoolchunksize=100\n");
		System.setProperty("server.home", home.getPath());
		WMSBBPoolAllocator.initialize();
	}

	private static long parent(ByteBuffer buffer)
	{
		return WMSBBPoolUtil.getParentHash(buffer);
	}

	@Test
	public void slicesOfThePoolAreHandedOutAndTakenBack()
	{
		assertEquals("isPoolEnabled - true | isDirect - false | isBestFit - false | Pool Conf - [8:100]", WMSBBPoolAllocator.getStatus());
		ByteBuffer a = WMSBBPoolAllocator.get(150);
		ByteBuffer b = WMSBBPoolAllocator.get(100);
		assertEquals(150, a.capacity());
		assertEquals(parent(a), parent(b));
		assertEquals(200, b.arrayOffset());	// a took chunks 0-1
		ByteBuffer unpooled = WMSBBPoolAllocator.get(600);	// 5 chunks left
		assertNotEquals(parent(a), parent(unpooled));
		WMSBBPoolAllocator.put(a);
		WMSBBPoolAllocator.put(unpooled);
		assertEquals(0, WMSBBPoolAllocator.get(200).arrayOffset());
	}

	@Test
	public void firstFitTakesTheFirstGapBestFitTheSmallestThatFits() throws Exception
	{
		for (boolean bestFit : new boolean[]{false, true}) {
			WMSBBPool pool = new WMSBBPool(6, 100, false, bestFit);
			ByteBuffer[] chunks = new ByteBuffer[6];
			for (int i = 0; i < 6; i++) {
				chunks[i] = pool.get(100);
			}
			pool.put(chunks[0]);
			pool.put(chunks[1]);
			pool.put(chunks[4]);	// gaps: chunks 0-1 and chunk 4
			assertEquals(bestFit ? 400 : 0, pool.get(60).arrayOffset());
		}
	}

	@Test
	public void statsOfEachPoolAreLoggedEveryInterval() throws Exception
	{
		List<String> lines = new CopyOnWriteArrayList<>();
		Logger.getLogger(WMSBBPool.class.getName()).addHandler(new Handler() {
			public void publish(LogRecord r) { lines.add(r.getMessage()); }
			public void flush() { }
			public void close() { }
		});
		WMSBBPool pool = new WMSBBPool(4, 100, true, false);
		ByteBuffer a = pool.get(250);
		pool.put(pool.get(50));
		String stats = "[WMSBBPool STATS][" + pool.getMasterBufferHash() + "][ALLOCATED SIZE][300 / 2][DEALLOCATED SIZE][50 / 1]"
				+ "[ACTIVE BUFFER SIZE][250][ACTIVE CHUNKS][3][FREE CHUNKS][1]";
		for (long end = System.currentTimeMillis() + 5000; lines.stream().noneMatch(l -> l.startsWith(stats)) && System.currentTimeMillis() < end; ) {
			Thread.sleep(100);
		}
		assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.startsWith(stats) && l.endsWith("[ALLOC PERCENT][75.0]")));
		assertTrue(a.isDirect());
	}

	@Test
	public void keyedPoolsAreTheKeysUntilReleased()
	{
		ByteBuffer first = WMSBBPoolAllocator.get("k1", 300);
		assertNotEquals(parent(first), parent(WMSBBPoolAllocator.get("k1", 200)));	// 400 bytes a key: unpooled
		WMSBBPoolAllocator.put("k1", first);
		assertEquals(parent(first), parent(WMSBBPoolAllocator.get("k1", 400)));
		WMSBBPoolAllocator.release("k1");
		ByteBuffer k2 = WMSBBPoolAllocator.get("k2", 100);	// takes the released pool
		assertEquals(parent(first), parent(k2));
		assertNotEquals(parent(k2), parent(WMSBBPoolAllocator.get("k1", 100)));

		ByteBuffer direct = WMSBBPoolAllocator.getDirect("d1", 300);
		assertTrue(direct.isDirect());
		assertTrue(WMSBBPoolAllocator.getDirect("d1", 200).isDirect());	// unpooled
		WMSBBPoolAllocator.putDirect("d1", direct);
		assertEquals(parent(direct), parent(WMSBBPoolAllocator.getDirect("d1", 400)));
		WMSBBPoolAllocator.releaseDirect("d1");
		assertEquals(parent(direct), parent(WMSBBPoolAllocator.getDirect("d2", 100)));
		assertNotEquals(parent(direct), parent(WMSBBPoolAllocator.getDirect("d1", 100)));
	}
}
