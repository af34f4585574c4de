// Stand-in for the WMS backup server (WCP cluster "bkpserver"): the server that nodes' BackupClient
// (components/backup) notifies over its WCP pool "bks" and that copies the noticed files into its own store. Plain:
// at start it registers itself with each node (WCP servlet uri "registerbkpserver", serverip = its address), and on
// that and on every notice (WCP data type 1, context "backupserver") it takes each node's list ("getbackuplist"),
// copies each listed file (a path on this machine) into its store under the record's remote file path, and has the
// node drop the record ("removebackuplist"). When its dc.conf names an adminurl it joins that grid first (/grid for
// the grid access key), as the real server does, so its WCP access tokens carry the grid's security conf. HTTP on
// port 6060 (the port BackupClient calls):
//   /restorefile?entityid&key=<remote file path>  answers the stored file (404 if there is none);
//   /deletebkpfile?chid|remotefilePath[&prd]       deletes the stored files of that entity, or that one file.
//
//   java -Dserver.home=<home with conf/dc.conf cluster=bkpserver-...> -cp <classpath>
//        com.adventnet.wms.backupserver.BackupServer <ip> <wcp port> <store dir> <node ip:port>...
//
// Its address (ip, WCP port) is the setting: nodes dial its WCP port with the port of their own WCP conf (7070
// unless the admin's wcpprops say otherwise).
package com.adventnet.wms.backupserver;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.WmsListener;
import com.adventnet.wms.servercommon.components.backup.wdb.BackupObject;
import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.net.callback.WCPListener;
import com.adventnet.wms.servercommon.components.net.connection.WCPBIOServerConn;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.dc.DC;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BackupServer {
	private static final Logger LOGGER = Logger.getLogger(BackupServer.class.getName());
	private static String ip;
	private static File store;
	/** node ip -> WCP pool to it */
	private static final Map<String, String> NODES = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception {
		ip = args[0];
		store = new File(args[2]);
		store.mkdirs();
		WCPDispatcher.initialize();
		WCPSessionManager.initialize();
		WCPBIOServerConn.initialize();
		WCPSessionManager.registerListener("backupserver", new WCPListener() {
			public void onMessage(String from, int type, String filePath) {
				LOGGER.info("notice type=" + type + " from " + from + ": " + filePath);
				new Thread(() -> NODES.keySet().forEach(BackupServer::backup), "BackupServer-notice").start();
			}

			public void onError(String context, int code, String message, String ip) {
			}

			public Hashtable handleForward(String api, Hashtable ht) {
				return null;
			}
		});
		WmsListener.register("/restorefile", BackupServer::restore);
		WmsListener.register("/deletebkpfile", BackupServer::delete);
		WmsListener.register("/grid", req -> req.respond(200, String.valueOf(DC.handleGridOperation(req.headers, req.params))));
		WmsListener.start(ip, Integer.parseInt(args[1]));
		WmsListener.start(ip, 6060);
		if (DC.getAdminUrl() != null) {
			DC.loadConf();
		}
		for (int i = 3; i < args.length; i++) {
			String[] node = args[i].split(":");
			String pool = "bkpclient-" + args[i];
			new WCPConnPoolConfig(pool, DC.getServertype(), "wms", null).setContext("backupclient").setPort(Integer.parseInt(node[1])).create();
			Hashtable<String, String> params = new Hashtable<>(Map.of("serverip", ip));
			Object answer = HttpDataWraper.getObject(WCPDispatcher.sendRequest(pool, node[0], new WCPRequest("registerbkpserver", null, params, ""), null).get().getResponseData());
			LOGGER.info("registered with " + args[i] + ": " + answer);
			NODES.put(node[0], pool);
			backup(node[0]);
		}
	}

	private static File file(String remoteFilePath) {
		return new File(store, URLEncoder.encode(remoteFilePath, StandardCharsets.UTF_8));
	}

	/** Copies the files the node lists into the store, then has the node drop each record copied. */
	private static synchronized void backup(String node) {
		try {
			String pool = NODES.get(node);
			Hashtable<String, String> count = new Hashtable<>(Map.of("count", "100"));
			Map<String, String> list = (Map<String, String>) HttpDataWraper.getObject(WCPDispatcher.sendRequest(pool, node, new WCPRequest("getbackuplist", null, count, ""), null).get().getResponseData());
			for (Map.Entry<String, String> entry : list.entrySet()) {
				BackupObject record = new BackupObject(entry.getValue());
				Files.copy(Paths.get(entry.getKey()), file(record.getRemoteFilepath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				Files.writeString(new File(file(record.getRemoteFilepath()) + ".entity").toPath(), record.getEntityID());
				Hashtable<String, String> remove = new Hashtable<>(Map.of("serverip", ip, "data", entry.getValue()));
				LOGGER.info("backed up " + entry.getKey() + " as " + record.getRemoteFilepath() + ": "
						+ WCPDispatcher.sendRequest(pool, node, new WCPRequest("removebackuplist", null, remove, ""), null).get().getResponseData());
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "backup from " + node + " failed", e);
		}
	}

	private static void restore(WmsListener.Request req) throws Exception {
		File file = file(String.valueOf(req.getParameter("key")));
		LOGGER.info("/restorefile " + req.params);
		if (file.isFile()) {
			req.respond(200, "application/octet-stream", Files.readAllBytes(file.toPath()));
		}
		else {
			req.respond(404, "no backup of " + req.getParameter("key"));
		}
	}

	private static void delete(WmsListener.Request req) throws Exception {
		LOGGER.info("/deletebkpfile " + req.params);
		String key = req.getParameter("remotefilePath");
		int deleted = 0;
		for (File file : store.listFiles()) {
			File entity = new File(file + ".entity");
			if (entity.isFile() && (key != null ? file.equals(file(key)) : Files.readString(entity.toPath()).equals(req.getParameter("chid")))) {
				deleted += file.delete() && entity.delete() ? 1 : 0;
			}
		}
		req.respond(deleted > 0 ? 200 : 404, "deleted " + deleted);
	}
}
