package com.adventnet.wms.servercommon.rocksdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.wms.servercommon.WmsNode;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.BeforeClass;
import org.junit.Test;
import org.rocksdb.TransactionLogIterator;
import org.rocksdb.WriteBatch;

/** RocksDB "rocksdbfiles" with the column families of the shipped conf/rocksdb, opened as the main opens it. */
public class RocksDBManagerTest
{
	@BeforeClass
	public static void init() throws Exception
	{
		File dir = Files.createTempDirectory("rockstest").toFile();
		WmsNode.copy(new File("server").toPath(), new File(dir, "server").toPath());
		System.setProperty("server.home", new File(dir, "server").getPath());
		System.setProperty("wmsdata.home", new File(dir, "wmsdata").getPath());
		assertTrue(RocksDBManager.initialize());
	}

	static class Collector implements RocksDBIteratorHandler
	{
		final Map<String, Object> records = new ConcurrentHashMap<>();
		final CountDownLatch closed = new CountDownLatch(1);

		public void handleInitialized(RocksDBManager.RocksDBSeekHandle handle)
		{
		}

		public boolean handleRecord(String key, Object value, RocksDBManager.RocksDBSeekHandle handle)
		{
			records.put(key, value);
			return true;
		}

		public void handleFailure()
		{
		}

		public void handleClose()
		{
			closed.countDown();
		}
	}

	@Test
	public void putGetDeletePerColumnFamilyIterateWriteAndUpdates() throws Exception
	{
		assertTrue(RocksDBManager.put("backup", "k", "in backup") > 0);
		RocksDBManager.put("filetimemapper", "k", "in filetimemapper");
		assertEquals("in backup", RocksDBManager.get("backup", "k"));
		Collector async = new Collector();
		RocksDBManager.iterateDB(async, "filetimemapper");
		assertTrue(async.closed.await(10, TimeUnit.SECONDS));
		assertEquals(Map.of("k", "in filetimemapper"), async.records);
		RocksDBManager.delete("backup", "k");
		assertNull(RocksDBManager.get("backup", "k"));
		Collector sync = new Collector();
		RocksDBManager.iterateDBSync(sync, "filetimemapper");
		assertEquals(async.records, sync.records);

		long seq = RocksDBManager.getLatestSequenceNumber();
		try (WriteBatch batch = new WriteBatch()) {
			batch.put("verification".getBytes(), "batched".getBytes());
			assertTrue(RocksDBManager.write(batch.data()));
		}
		assertEquals("batched", RocksDBManager.getVerificationRecord());
		try (TransactionLogIterator updates = RocksDBManager.getUpdatesSince(seq + 1)) {
			TransactionLogIterator.BatchResult next = updates.getBatch();
			assertEquals(seq + 1, next.sequenceNumber());
			assertTrue(new String(next.writeBatch().data(), "ISO-8859-1").contains("batched"));
		}
	}

	@Test
	public void wrappersAnswerForAnUnknownDB() throws Exception
	{
		assertEquals("null", RocksDBManager.getVerificationRecord("nosuch"));
		assertFalse(RocksDBManager.write("nosuch", new byte[12]));
		assertFalse(RocksDBManager.flushDB("nosuch"));
		assertFalse(RocksDBManager.disableFileDeletions("nosuch"));
		assertFalse(RocksDBManager.enableFileDeletions("nosuch"));
		assertEquals(-1, RocksDBManager.getLatestSequenceNumber("nosuch"));
		try {
			RocksDBManager.createBackup("nosuch", null);
			fail();
		}
		catch (org.rocksdb.RocksDBException expected) {
		}
		try {
			RocksDBManager.getUpdatesSince("nosuch", 1);
			fail();
		}
		catch (com.adventnet.wms.common.exception.WMSException expected) {
		}
	}

	@Test
	public void backupTarUntarAndRestoreGiveTheDataBack() throws Exception
	{
		assertTrue(RocksDBBackupManager.initialize());
		RocksDBManager.put("backup", "r", "before");
		assertTrue(RocksDBBackupManager.createBackup());
		String tar = RocksDBBackupManager.createTar();
		RocksDBManager.put("backup", "r", "after");
		RocksDBManager.put("backup", "r2", "after");
		File backupDir = new File(RocksDBBackupManager.rocksDBBackupDirPath);
		RocksDBBackupManager.clearDir(backupDir);
		assertTrue(RocksDBBackupManager.unTar(tar));

		// a restore asked for while one runs is refused
		Boolean[] nested = new Boolean[1];
		Logger log = Logger.getLogger(RocksDBBackupManager.class.getName());
		Handler reenter = new Handler() {
			public void publish(LogRecord r)
			{
				if (nested[0] == null && r.getMessage().contains("Restore initiated")) {
					nested[0] = false;
					nested[0] = RocksDBBackupManager.executeRestore();
				}
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		};
		log.addHandler(reenter);
		try {
			assertTrue(RocksDBBackupManager.executeRestore());
		}
		finally {
			log.removeHandler(reenter);
		}
		assertFalse(nested[0]);
		assertTrue(RocksDBManager.initialize(true));
		assertEquals("before", RocksDBManager.get("backup", "r"));
		assertNull(RocksDBManager.get("backup", "r2"));
		assertTrue("the guard is released", RocksDBBackupManager.executeRestore());
		assertTrue(RocksDBManager.initialize());
	}
}
