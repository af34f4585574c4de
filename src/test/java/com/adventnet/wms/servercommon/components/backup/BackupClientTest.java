package com.adventnet.wms.servercommon.components.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.wms.servercommon.WmsNode;
import com.adventnet.wms.servercommon.components.backup.wdb.BackupObject;
import com.adventnet.wms.servercommon.rocksdb.RocksDBManager;
import com.adventnet.wms.servercommon.test.LocalNode;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * This JVM is a node (127.0.0.43:7443) booted as WmsServer boots it from the shipped conf, in the shipped grid (WCP
 * security on) of the admin stand-in (its own JVM, 127.0.0.44:7444); the backup server stand-in is its own JVM on
 * 127.0.0.42 in that grid (WCP 7442, which the node's wcpprops name; HTTP 6060, BackupClient's port).
 */
public class BackupClientTest
{
	private static final String SERVER = "127.0.0.42";
	private static File dir;
	private static Process server;
	private static Process admin;

	@BeforeClass
	public static void boot() throws Exception
	{
		dir = Files.createTempDirectory("bkptest").toFile();
		WmsNode.copy(new File("server").toPath(), new File(dir, "server").toPath());
		System.setProperty("server.home", new File(dir, "server").getPath());
		System.setProperty("wmsdata.home", new File(dir, "wmsdata").getPath());
		JSONObject grid = new JSONObject(Files.readString(new File("server/conf/grid.json").toPath())).put("adminurl", "127.0.0.44:7444").put("qosport", 7445);
		JSONObject node = grid.getJSONObject("clusters").getJSONObject("wms-local");
		node.getJSONObject("conf").getJSONObject("wcpprops").put("port", "7442");
		JSONObject bkp = new JSONObject(node.toString()).put("nodes", new JSONObject().put(SERVER + ":7442", new JSONObject().put("serverid", "bkp-1")));
		grid.getJSONObject("clusters").put("bkpserver-main", bkp);
		node.put("nodes", new JSONObject().put("127.0.0.43:7443", node.getJSONObject("nodes").getJSONObject("127.0.0.1:7070")));
		Files.writeString(new File(dir, "grid.json").toPath(), grid.toString());
		admin = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "com.adventnet.wms.admin.GridAdmin",
				new File(dir, "grid.json").getPath()).redirectErrorStream(true).redirectOutput(new File(dir, "admin.log")).start();
		await("admin listening", () -> listening("127.0.0.44", 7444));
		Files.writeString(new File(dir, "server/conf/dc.conf").toPath(), "adminurl=127.0.0.44:7444\nqosport=7445\n", StandardOpenOption.APPEND);
		assertTrue(LocalNode.joinGrid(dir, "127.0.0.43", 7443));
		RocksDBManager.initialize();
		assertTrue(BackupClient.initialize());
	}

	@AfterClass
	public static void stop() throws Exception
	{
		for (Process p : new Process[]{server, admin}) {
			if (p != null) {
				p.destroy();
			}
		}
	}

	private static void startServer() throws Exception
	{
		File home = new File(dir, "bkpserver/conf");
		home.mkdirs();
		Files.writeString(new File(home, "dc.conf").toPath(), "dcid=dc1\ncluster=bkpserver-main\nadminurl=127.0.0.44:7444\nqosport=7445\nserverid=bkp-1\nisAssociated=true\n");
		Files.writeString(new File(home, "hosts").toPath(), SERVER + " " + InetAddress.getLocalHost().getHostName() + "\n127.0.0.1 localhost\n");	// its own address
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "@" + new File("bin/jvm.options").getAbsolutePath(),
				"-cp", System.getProperty("java.class.path"), "-Dserver.home=" + home.getParent(), "-Dwmsdata.home=" + new File(dir, "bkpdata"),
				"-Djdk.net.hosts.file=" + new File(home, "hosts"),
				"com.adventnet.wms.backupserver.BackupServer", SERVER, "7442", new File(dir, "bkpstore").getPath(), "127.0.0.43:7443")
				.redirectErrorStream(true).redirectOutput(new File(dir, "bkpserver.log")).start();
	}

	private static void await(String what, Callable<Boolean> done) throws Exception
	{
		for (long end = System.currentTimeMillis() + 60000; !done.call(); Thread.sleep(100)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(what + "\n" + Files.readString(new File(dir, server == null ? "admin.log" : "bkpserver.log").toPath()));
			}
		}
	}

	private static boolean listening(String ip, int port)
	{
		try (Socket s = new Socket(ip, port)) {
			return true;
		}
		catch (Exception notYet) {
			return false;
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
