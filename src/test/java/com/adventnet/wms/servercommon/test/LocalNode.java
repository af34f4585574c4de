package com.adventnet.wms.servercommon.test;

import com.adventnet.wms.servercommon.WmsListener;
import com.adventnet.wms.servercommon.WmsNode;
import com.adventnet.wms.servercommon.WmsServer;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.net.connection.WCPBIOServerConn;
import com.adventnet.wms.servercommon.dc.DC;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A node booted in this JVM by WmsServer's main: server.home a temp copy of server/, its own wmsdata.home, and a
 * hosts file mapping this host's name to 127.0.0.n, set before anything resolves an address.
 */
public final class LocalNode
{
	/** Sets the node's properties; returns its data dir (wmsdata.home), for what a test leaves there before boot(). */
	public static File prepare(int n, int port) throws Exception
	{
		File dir = Files.createTempDirectory("wmslocal" + n + "-").toFile();
		WmsNode.copy(new File("server").toPath(), new File(dir, "server").toPath());
		String host = Files.readString(Path.of("/proc/sys/kernel/hostname")).trim();
		Files.writeString(new File(dir, "hosts").toPath(), "127.0.0." + n + " " + host + "\n127.0.0.1 localhost\n");
		System.setProperty("jdk.net.hosts.file", new File(dir, "hosts").getPath());
		System.setProperty("server.home", new File(dir, "server").getPath());
		System.setProperty("wmsdata.home", new File(dir, "wmsdata").getPath());
		System.setProperty("wms.port", Integer.toString(port));
		return new File(dir, "wmsdata");
	}

	public static void boot() throws Exception
	{
		WmsServer.main(new String[0]);
	}

	/**
	 * A node of the grid in this JVM with only what joining needs, booted as WmsServer boots it: server.home and
	 * wmsdata.home under dir, WCP, the listener with the admin's /grid, then the grid's conf (wcpprops).
	 */
	public static boolean joinGrid(File dir, String ip, int port) throws Exception
	{
		System.setProperty("server.home", new File(dir, "server").getPath());
		System.setProperty("wmsdata.home", new File(dir, "wmsdata").getPath());
		WCPDispatcher.initialize();
		WCPSessionManager.initialize();
		WCPBIOServerConn.initialize();
		WmsListener.register("/grid", req -> req.respond(200, String.valueOf(DC.handleGridOperation(req.headers, req.params))));
		WmsListener.start(ip, port);
		return DC.loadConf();
	}
}
