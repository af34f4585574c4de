package com.adventnet.wms.servercommon.components.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.adventnet.wms.servercommon.LockManager;
import com.adventnet.wms.servercommon.WmsNode;
import com.adventnet.wms.servercommon.components.backup.wdb.BackupObject;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.rocksdb.RocksDBManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Map;

import org.junit.Test;

/** The backup client's record store (no backup server registered) and the per-file locks it takes. */
public class BackupClientDBTest
{
	private static BackupObject record(String ctime)
	{
		return new BackupObject("wms", "chat", "backup", "chat1", "/x", 1, 1L, "127.0.0.1", new Hashtable<>(Map.of("ctime", ctime)));
	}

	@Test
	public void takeBackupAndAnOutdatedRemoveLeaveTheLocksBalanced() throws Exception
	{
		File dir = Files.createTempDirectory("bkpdbtest").toFile();
		WmsNode.copy(new File("server").toPath(), new File(dir, "server").toPath());
		System.setProperty("server.home", new File(dir, "server").getPath());
		System.setProperty("wmsdata.home", new File(dir, "wmsdata").getPath());
		WCPDispatcher.initialize();
		WCPSessionManager.initialize();
		RocksDBManager.initialize();
		assertTrue(BackupClient.initialize());
		Field field = BackupClientDB.class.getDeclaredField("backupClientInventoryLock");
		field.setAccessible(true);
		LockManager locks = (LockManager) field.get(null);

		BackupAPI.takeBackup("/x", record("200"));
		assertEquals("takeBackup gave its lock back", 0, locks.size());
		Object held = locks.lock("/x");	// another holder of the file's lock
		assertEquals("false", BackupClientDB.remove("/x", record("100")).get("/x"));	// the stored record is newer
		assertSame("the refused remove left the holder's lock alone", held, locks.lock("/x"));
		assertTrue(BackupClient.getBackupList(10).containsKey("/x"));
	}
}
