package com.adventnet.wms.servercommon.components.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.wms.servercommon.WmsListener;
import com.adventnet.wms.servercommon.WmsNode;
import com.adventnet.wms.servercommon.components.backup.wdb.BackupObject;
import com.adventnet.wms.servercommon.components.net.WCPConfManager;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.net.connection.WCPBIOServerConn;
import com.adventnet.wms.servercommon.rocksdb.RocksDBManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * This JVM is a node (127.0.0.43:7443) booted as WmsServer boots it from the shipped conf; the backup server
 * stand-in is its own JVM on 127.0.0.42 (WCP 7442, which the node's wcpprops name; HTTP 6060, BackupClient's port).
 */
public class BackupClientTest
{
	private static final String SERVER = "127.0.0.42";
	private static File dir;
	private static Process server;

	@BeforeClass
	public static void boot() throws Exception
	{
		dir = Files.createTempDirectory("bkptest").toFile();
		WmsNode.copy(new File("server").toPath(), new File(dir, "server").toPath());
		System.setProperty("server.home", new File(dir, "server").getPath());
		System.setProperty("wmsdata.home", new File(dir, "wmsdata").getPath());
		WCPConfManager.setSecurityProps("{\"port\":\"7442\"}");	// the admin's wcpprops
		WCPDispatcher.initialize();
		WCPSessionManager.initialize();
		WCPBIOServerConn.initialize();
		RocksDBManager.initialize();
		assertTrue(BackupClient.initialize());
		WmsListener.start("127.0.0.43", 7443);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		if (server != null) {
			server.destroy();
		}
	}

	private static void startServer() throws Exception
	{
		File home = new File(dir, "bkpserver/conf");
		home.mkdirs();
		Files.writeString(new File(home, "dc.conf").toPath(), "dcid=dc1\ncluster=bkpserver-main\n");
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "@" + new File("bin/jvm.options").getAbsolutePath(),
				"-cp", System.getProperty("java.class.path"), "-Dserver.home=" + home.getParent(), "-Dwmsdata.home=" + new File(dir, "bkpdata"),
				"com.adventnet.wms.backupserver.BackupServer", SERVER, "7442", new File(dir, "bkpstore").getPath(), "127.0.0.43:7443")
				.redirectErrorStream(true).redirectOutput(new File(dir, "bkpserver.log")).start();
	}

	private static void await(String what, Callable<Boolean> done) throws Exception
	{
		for (long end = System.currentTimeMillis() + 60000; !done.call(); Thread.sleep(100)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(what + "\n" + Files.readString(new File(dir, "bkpserver.log").toPath()));
			}
		}
	}

	private static String file(String name, String content) throws Exception
	{
		File file = new File(dir, "files/" + name);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content);
		return file.getPath();
	}

	private static BackupObject record(String entity, String path)
	{
		return new BackupObject("wms", BackupConfManager.getStorage(), BackupConfManager.getFolderName(), entity, path, BackupConstant.BackupType.FILE_BACKUP,
				new File(path).lastModified(), "127.0.0.43");
	}

	@Test
	public void backedUpThroughTheServerRestoredAndDeleted() throws Exception
	{
		String a = file("a.txt", "alpha");
		BackupAPI.takeBackup(a, record("chat1", a));	// stored; no server registered yet to notify
		assertTrue(BackupClient.getBackupList(10).containsKey(a));
		startServer();	// registers (RegisterBkpServer), takes the list (GetBackupList), drops what it copied (RemoveBackupList)
		await("server registered", () -> SERVER.equals(BackupClient.getBkpServerIP()));
		await("a backed up", () -> !BackupClient.getBackupList(10).containsKey(a));
		String b = file("b.txt", "bravo");
		BackupAPI.takeBackup(b, record("chat2", b));	// notified on the bks pool
		await("b backed up", () -> !BackupClient.getBackupList(10).containsKey(b));

		File dest = new File(dir, "restored/a.txt");
		dest.getParentFile().mkdirs();
		Files.writeString(dest.toPath(), "an older, larger copy");
		assertTrue(BackupAPI.restoreFileFromBackup("chat1", a, dest.getPath()));
		assertEquals("alpha", Files.readString(dest.toPath()));
		File[] kept = dest.getParentFile().listFiles((d, name) -> name.matches("a\\.txt\\.\\d+"));
		assertEquals("the larger old copy is kept", 1, kept.length);
		assertEquals("an older, larger copy", Files.readString(kept[0].toPath()));

		assertTrue(BackupAPI.deleteFromBackup("wms", "chat1"));
		assertFalse(BackupAPI.restoreFileFromBackup("chat1", a, dest.getPath()));
		assertTrue(BackupAPI.restoreFileFromBackup("chat2", b, new File(dir, "restored/b.txt").getPath()));
		assertTrue(BackupAPI.deleteFromBackup(null, null, b));
		assertFalse(BackupAPI.restoreFileFromBackup("chat2", b, new File(dir, "restored/b.txt").getPath()));
	}
}
