package com.adventnet.wms.servercommon;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.bbpool.WMSBBPoolAllocator;
import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxManager;
import com.adventnet.wms.servercommon.components.backup.BackupClient;
import com.adventnet.wms.servercommon.components.executor.DeferredExecutorService;
import com.adventnet.wms.servercommon.components.executor.TaskExecutorService;
import com.adventnet.wms.servercommon.components.file.AbsFileHandler;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.net.connection.WCPBIOServerConn;
import com.adventnet.wms.servercommon.components.net.connection.WebSocketEndpoint;
import com.adventnet.wms.servercommon.components.queue.BQInventory;
import com.adventnet.wms.servercommon.components.scn.CallBackExecutorService;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.logging.WmsLogger;
import com.adventnet.wms.servercommon.rocksdb.RocksDBARServlet;
import com.adventnet.wms.servercommon.rocksdb.RocksDBManager;
import com.adventnet.wms.servercommon.runtime.RuntimeAdmin;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;
import com.adventnet.wms.servercommon.taskengine.TaskManager;
import com.adventnet.wms.servercommon.timertask.TimerManager;
import com.adventnet.wms.servercommon.tpexecutor.TPExecutorFactory;
import com.adventnet.wms.servercommon.wdb.engine.WDBManager;
import com.adventnet.wms.servercommon.wfs.WFS;
import com.datastax.driver.core.policies.DCAwareRoundRobinPolicy;
import com.datastax.driver.core.policies.TokenAwarePolicy;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts a node from -Dserver.home (and optionally -Dwmsdata.home): each module is initialised as its own
 * conf file under server.home/conf decides, then the listener serves this node's address and port
 * (-Dwms.port, default 7070).
 */
public class WmsServer
{
	private static Logger logger = Logger.getLogger(WmsServer.class.getName());

	private static WmsListener listener;

	public static void main(String[] args) throws Exception
	{
		String conf = ServerUtil.serverHome + File.separator + "conf" + File.separator;
		System.setProperty("wmsdata.home", System.getProperty("wmsdata.home", ServerUtil.dataHome));	// the data home ServerUtil defaults to, for DeadLockMonitor's thread dumps
		logger.info("WmsServer starting: dcid=" + DC.getDCId() + " cluster=" + DC.getCluster() + " serverhome=" + ServerUtil.serverHome);
		String ip = ServerUtil.getServerIP();
		int port = Integer.getInteger("wms.port", 7070);

		Properties stats = ServerUtil.getProperties(conf + "stats.properties");
		if (stats != null) {	// the "stats" conf the admin would push: StatsConf before StatsDB (and before modules record)
			StatsConf.initialize(new Hashtable(stats));
			StatsDB.initialize();
		}
		TraceLogConfManager.initialize();
		DeferredExecutorService.initialise();
		if (new File(conf + "taskengine" + File.separator + "taskengine.conf").isFile()) {
			TaskManager.initialize();	// the old engine throws an NPE without its conf
		}
		TaskExecutorService.initialise();
		TPExecutorFactory.initialize();
		TimerManager.getInstance().initialize();
		WCPDispatcher.initialize();
		WCPSessionManager.initialize();
		WCPBIOServerConn.initialize();	// WCP upgrades on the listener, servlets from conf
		try {
			WMSBBPoolAllocator.initialize();
		}
		catch (Exception e) {
			logger.warning("WmsServer: byte buffer pool disabled: " + e);
		}
		RocksDBManager.initialize();
		WDBManager.initialize();
		if (new File(conf + "bkpconf.properties").isFile()) {
			BackupClient.initialize();
		}

		WmsListener.register("/grid", req -> req.respond(200, String.valueOf(DC.handleGridOperation(req.headers, req.params))));	// pushed by the admin server
		WebSocketEndpoint.register("/grid/bqdt", BQInventory::addBQPacket);	// Active Replacement: the old server's queue files to its replacement, the acks back
		WebSocketEndpoint.register("/grid/bqack", data -> BQInventory.updateBQAck((Hashtable<String, String>) HttpDataWraper.getObject(new String(data, StandardCharsets.UTF_8))));
		WmsListener.register("/grid/arstatus", req -> req.respond(200, DC.notifyARComplete(2, req.getParameter("operation")) ? "Completed" : "Failed"));	// the old server is done: take over
		WmsListener.register("/ar/filetransfer", req -> {	// a file of the old server's component (TES meta files) to the same path, inside the data home
			File file = new File(req.getHeader("filepath"));
			if (!ServerUtil.isInDataHome(file)) {
				req.respond(403, "path outside the data home");
				return;
			}
			AbsFileHandler.getInstance(req.getHeader("componentname")).handleData(file, req.body, true);
			req.respond(200, "success");
		});
		WmsListener.register("/grid/rocksdbft", RocksDBARServlet::receiveFile);	// the old server's RocksDB backup files (RocksDBARModule), to their destpath
		listener = WmsListener.start(ip, port);
		Runtime.getRuntime().addShutdownHook(new Thread(WmsServer::shutdown, "WmsServer-shutdown"));
		logger.info("WmsServer started on " + ip + ":" + port);
		if (DC.getAdminUrl() != null) {	// join the grid once listening: the admin hands the grid access key over /grid as the node associates
			WmsLogger.initialize(DC.getAdminUrl());
			DC.loadConf();
		}
		RuntimeAdmin.initialize(DC.getAdminUrl() != null ? DC.getAdminUrl() : ip + ":" + port);	// after WCP and the grid join: the idbloadtest runtime's pool needs the grid access key; audits go to the admin server
		WmsListener.register("/runtime", WmsServer::runtime);	// served once every runtime is up
		if (new File(conf + "servicecb" + File.separator + "servicecb.conf").isFile()) {
			CallBackExecutorService.initialize();	// an NFE: its service callbacks go through the ALS cluster the conf names
		}
		Properties store = ServerUtil.getProperties(conf + "cassandra.properties");
		if (store != null) {	// the config store's default session; after the admin's conf, whose service log also claims the default
			Hashtable<DatastaxManager.ClusterProp, Object> props = new Hashtable<>();
			props.put(DatastaxManager.ClusterProp.CONTACTPOINTS, store.getProperty("contactpoints").split(","));
			props.put(DatastaxManager.ClusterProp.LOADBALANCINGPOLICY, new TokenAwarePolicy(
					DCAwareRoundRobinPolicy.builder().withLocalDc(store.getProperty("datacenter")).build()));
			try {
				DatastaxManager.initialize(store.getProperty("clusterid"), store.getProperty("keyspace"), props, true);
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "WmsServer: config store session not started", e);
			}
		}
		if (new File(conf + "wfs.properties").isFile()) {
			WFS.initialize();
		}
		DC.setServerStartStatus(true);
	}

	/** /runtime: opr=getinfo with details (runtime name -> params), opr=audit with msg; see RuntimeAdmin.collectInfo/audit. */
	private static void runtime(WmsListener.Request req) throws Exception
	{
		String opr = req.getParameter("opr");
		if ("getinfo".equals(opr)) {
			Hashtable details = (Hashtable) HttpDataWraper.getObject(req.getParameter("details"));
			String answer = HttpDataWraper.getString(RuntimeAdmin.getInfo(details));
			req.respond(200, "application/json; charset=UTF-8", answer.getBytes(StandardCharsets.UTF_8));
		}
		else if ("audit".equals(opr)) {
			logger.info("AUDIT --> " + req.getParameter("msg"));
			req.respond(200, "success");
		}
		else {
			req.respond(400, "unknown opr " + opr);
		}
	}

	private static void shutdown()
	{
		logger.info("WmsServer stopping");
		try {
			listener.close();
			TaskExecutorService.shutdown();
			DeferredExecutorService.stop();
			TaskManager.shutdown();
			WCPDispatcher.drainAndClose(10, 1, TimeUnit.SECONDS);
			StatsDB.drain();
			RocksDBManager.close();
			WDBManager.close();
			DatastaxManager.destroy();
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "WmsServer shutdown error", e);
		}
		logger.info("WmsServer stopped");
	}
}
