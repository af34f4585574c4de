package com.adventnet.wms.servercommon.wfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.wms.servercommon.test.LocalNode;
import com.adventnet.wms.servercommon.wfs.cassandra.WFSAtticCF;
import com.adventnet.wms.servercommon.wfs.cassandra.WFSUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * WFS as a node booted in this JVM starts it (conf/wfs.properties: versioncount 2, encryption on at start but no
 * earservices.properties nor attic.properties, both given at run time), over the local Cassandra and the DFS
 * stand-in under the node's wmsdata.home.
 */
public class WFSTest
{
	private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
	private static final String ENT = "e" + RUN, KEEP = "keep" + RUN, PURGE = "purge_" + RUN;	// attic folders
	private static File data;

	@BeforeClass
	public static void boot() throws Exception
	{
		data = LocalNode.prepare(81, 7810);
		Path conf = Path.of(System.getProperty("server.home"), "conf");
		Files.writeString(conf.resolve("dc.conf"), Files.readString(conf.resolve("dc.conf")).replace("adminurl=", "#adminurl="));	// no grid
		Files.writeString(conf.resolve("wfs.properties"), "cassandraloc=127.0.0.1\nversioncount=2\nisfileencryptionenabled=true\n");
		Files.delete(conf.resolve("attic.properties"));
		Files.delete(conf.resolve("earservices.properties"));
		LocalNode.boot();
		assertTrue(WFSConfManager.updateEARConfiguration(new Hashtable<>(Map.of("eartoken", "token-" + RUN))));
		assertTrue(WFSConfManager.updateAtticProps(new Hashtable<>(Map.of("store_" + KEEP, "86400000", "store_" + PURGE, "1000"))));
		WFSConfManager.updateWFSConf(new Hashtable<>(Map.of("isfileencryptionenabled", "false")));
	}

	private static byte[] bytes(int n)
	{
		byte[] b = new byte[n];
		new Random(n).nextBytes(b);
		return b;
	}

	private static WFD save(String folder, String entity, String path, byte[] content, int versionCount) throws Exception
	{
		return WFS.save("store", folder, entity, path, null, new ByteArrayInputStream(content), content.length, versionCount);
	}

	/** The stand-in's file of the block. */
	private static Path blob(WFD wfd)
	{
		return data.toPath().resolve("dfs/wms").resolve(wfd.getScopeID()).resolve(wfd.getDfsFilePath() + "." + wfd.getBlockID());
	}

	@Test
	public void saveAndLoadEachWay() throws Exception
	{
		byte[] a = bytes(3000), b = bytes(1500), c = bytes(10);
		File fa = File.createTempFile("wfs", ".a"), fb = File.createTempFile("wfs", ".b"), out = File.createTempFile("wfs", ".out");
		Files.write(fa.toPath(), a);
		Files.write(fb.toPath(), b);
		WFD first = WFS.save("store", "docs", ENT, "/a.txt", fa);
		WFD latest = WFS.save("store", "docs", ENT, "/a.txt", fb.getPath());
		WFS.save("store", "docs", ENT, "/c.txt", new ByteArrayInputStream(c), c.length);

		assertTrue(WFS.load("store", "docs", ENT, "/a.txt", out.getPath()));
		assertArrayEquals(b, Files.readAllBytes(out.toPath()));
		assertTrue(WFS.load("store", "docs", ENT, "/a.txt", UUID.fromString(first.getTuuid()), out));
		assertArrayEquals(a, Files.readAllBytes(out.toPath()));
		try (FileOutputStream fos = new FileOutputStream(out)) {
			assertTrue(WFS.load("store", "docs", ENT, "/c.txt", fos));
		}
		assertArrayEquals(c, Files.readAllBytes(out.toPath()));
		try (InputStream in = WFS.getInputStream("store", ENT, "docs", "/a.txt")) {
			assertArrayEquals(b, in.readAllBytes());	// readable after DFS.read returned
		}
		assertTrue(WFS.isFileExists("store", ENT, "docs", "/c.txt"));
		assertFalse(WFS.isFileExists("store", ENT, "docs", "/none"));
		assertEquals(latest.getTuuid(), WFS.getWFD("store", ENT, "docs", "/a.txt", null).getTuuid());
		assertEquals(10, WFS.getFileSize("store", ENT, "docs", "/c.txt"));
	}

	@Test
	public void versionsBeyondTheCountGoToTheAtticOrAreDeleted() throws Exception
	{
		WFD[] kept = new WFD[3], plain = new WFD[3];
		for (int i = 0; i < 3; i++) {
			kept[i] = save(KEEP, ENT, "/v.txt", bytes(100 + i), -1);
			plain[i] = save("plain", ENT, "/v.txt", bytes(100 + i), -1);
		}
		for (WFD[] versions : new WFD[][]{kept, plain}) {
			assertFalse(WFS.isFileExists(versions[0]));
			assertTrue(WFS.isFileExists(versions[1]) && WFS.isFileExists(versions[2]));
		}
		assertTrue(Files.exists(blob(kept[0])));
		assertFalse(Files.exists(blob(plain[0])));
		List<Hashtable> attic = WFSAtticCF.getData("store", KEEP, null, WFSUtil.Cassandra.getTimeUUID(System.currentTimeMillis() + 1000), null, null, 100);
		assertEquals(1, attic.size());	// each row once
		assertEquals(kept[0].getTuuid(), new WFD((String) attic.get(0).get("data")).getTuuid());
		UUID now = WFSUtil.Cassandra.getTimeUUID(System.currentTimeMillis() + 1000);
		assertEquals(attic, WFSAtticCF.getData("store", KEEP, null, now, ENT, null, 100));	// by entity
		assertEquals(attic, WFSAtticCF.getData("store", KEEP, null, now, ENT, "/v.txt", 100));	// and file path
		assertEquals(List.of(), WFSAtticCF.getData("store", KEEP, null, now, ENT, "/other", 100));
	}

	@Test
	public void deleteFileFolderAndEntity() throws Exception
	{
		String entity = "del" + RUN;
		for (String path : new String[]{"/1", "/2", "/3"}) {
			save("f1", entity, path, bytes(10), -1);
		}
		save("f2", entity, "/4", bytes(10), -1);
		assertTrue(WFS.delete("store", entity, "f1", "/1"));
		assertFalse(WFS.isFileExists("store", entity, "f1", "/1"));
		assertTrue(WFS.isFileExists("store", entity, "f1", "/2"));
		assertTrue(WFS.delete("store", entity, "f1"));
		assertFalse(WFS.isFileExists("store", entity, "f1", "/2") || WFS.isFileExists("store", entity, "f1", "/3"));
		assertTrue(WFS.delete("store", entity));
		assertFalse(WFS.isFileExists("store", entity, "f2", "/4"));
		assertFalse(WFS.delete("store", entity));
	}

	@Test
	public void deleteRemovesMoreVersionsThanOneBatch() throws Exception
	{
		String entity = "many" + RUN;
		WFD[] versions = new WFD[12];
		for (int i = 0; i < versions.length; i++) {
			versions[i] = save("f1", entity, "/v", bytes(10 + i), 20);
		}
		assertTrue(WFS.delete("store", entity, "f1", "/v"));
		for (WFD version : versions) {
			assertFalse(WFS.isFileExists(version));
		}
	}

	@Test
	public void aVersionDeletedToTheAtticCanBeSavedBack() throws Exception
	{
		WFD wfd = save(KEEP, ENT, "/back.txt", bytes(20), -1);
		assertTrue(WFS.delete("store", ENT, KEEP, "/back.txt"));
		assertNull(WFS.getWFD("store", ENT, KEEP, "/back.txt", null));
		assertNotNull(WFS.save(wfd, 0));
		assertNotNull(WFS.getWFD("store", ENT, KEEP, "/back.txt", null));	// newer than the delete's tombstone
	}

	@Test
	public void fileListPagesTheLatestVersionOfEachFile() throws Exception
	{
		String entity = "list" + RUN;
		save("A", entity, "/a1", bytes(1), -1);
		WFD a1 = save("A", entity, "/a1", bytes(2), -1);
		WFD a2 = save("A", entity, "/a2", bytes(3), -1);
		WFD b1 = save("B", entity, "/b1", bytes(4), -1);
		List<WFD> page = WFS.getFileList("store", entity, "A", 1, null);
		assertEquals(a2.getTuuid(), page.get(0).getTuuid());
		assertEquals(a1.getTuuid(), WFS.getFileList("store", entity, "A", 1, page.get(0)).get(0).getTuuid());
		page = WFS.getFileList("store", entity, null, 2, null);	// every folder, newest name first
		assertEquals(b1.getTuuid(), page.get(0).getTuuid());
		assertEquals(a2.getTuuid(), page.get(1).getTuuid());
		page = WFS.getFileList("store", entity, null, 2, page.get(1));
		assertEquals(1, page.size());
		assertEquals(a1.getTuuid(), page.get(0).getTuuid());
	}

	@Test
	public void atticRowsOlderThanTheRetentionArePurged() throws Exception
	{
		WFD old = save(PURGE, ENT, "/p.txt", bytes(30), 1);
		save(PURGE, ENT, "/p.txt", bytes(31), 1);
		assertTrue(Files.exists(blob(old)));
		Thread.sleep(1500);	// past the folder's retention
		long end = System.currentTimeMillis() + 20000;
		while ((Files.exists(blob(old)) || !WFSAtticCF.getData("store", PURGE, null, WFSUtil.Cassandra.getTimeUUID(System.currentTimeMillis()), null, null, 10).isEmpty())
				&& System.currentTimeMillis() < end) {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t.getClass().getName().endsWith("WFSCleanupManager$WFSCleanup")) {
					t.interrupt();	// wakes the purge thread from its 60 s pause
				}
			}
			Thread.sleep(500);
		}
		assertFalse(Files.exists(blob(old)));
		assertTrue(WFSAtticCF.getData("store", PURGE, null, WFSUtil.Cassandra.getTimeUUID(System.currentTimeMillis()), null, null, 10).isEmpty());
	}

	@Test
	public void encryptedBlocksLoadBackAsTheInput() throws Exception
	{
		byte[] content = bytes(1000);
		WFSConfManager.updateWFSConf(new Hashtable<>(Map.of("isfileencryptionenabled", "true")));
		try {
			WFD wfd = save("secret", ENT, "/s.txt", content, -1);
			assertTrue(wfd.isEncrypt());
			assertFalse(java.util.Arrays.equals(content, Files.readAllBytes(blob(wfd))));
			File out = File.createTempFile("wfs", ".dec");
			assertTrue(WFS.load("store", "secret", ENT, "/s.txt", out));
			assertArrayEquals(content, Files.readAllBytes(out.toPath()));
		}
		finally {
			WFSConfManager.updateWFSConf(new Hashtable<>(Map.of("isfileencryptionenabled", "false")));
		}
	}

	@Test(timeout = 60000)
	public void failuresEndTheCall() throws Exception
	{
		String entity = "fail" + RUN;
		assertNull(save("plain", entity, "/" + "x".repeat(70000), bytes(10), -1));	// path too long for a key: no mapping
		InputStream broken = new InputStream() {
			int n;

			@Override
			public int read() throws IOException {
				if (n++ > 5000) {
					throw new IOException("source gone");
				}
				return 1;
			}
		};
		assertNull(WFS.save("store", "plain", entity, "/partial", broken, 10000));
		WFD v1 = save("plain", entity, "/x", bytes(10), -1);
		Files.delete(blob(v1));
		Files.createDirectories(blob(v1).resolve("busy"));	// its block can no longer be deleted
		assertNotNull(save("plain", entity, "/x", bytes(11), 1));	// the old version's clean-up fails and ends
		assertTrue(WFS.isFileExists(v1));
		assertFalse(WFS.delete("store", entity, "plain", "/x", UUID.fromString(v1.getTuuid())));
	}
}
