// Stand-in for the SQM server (WCP cluster "sqmserver-main"): the server that the nodes' GlobalSessionRecorder and
// GlobalFunctionalUsageRecorder (components/sqm) send their batches of session and feature-usage records to (WCP
// pools "gsr_sqm" and "gur_sqm", data type 3, contexts "<servertype>_sqm_gsr" and "<servertype>_sqm_gur"). Plain: it
// logs every record it gets ("gsr <record>" / "gur <record>") and keeps the sids whose last record was a register.
// After each session batch it asks each node for its live sids (WCP servlet "sqm/gslistner", type=get_all_sids) and
// sends back those it does not hold (type=request_missing_sids), which the node records again.
//
//   java -Dserver.home=<home with conf/dc.conf cluster=sqmserver-main> -cp <classpath>
//        com.adventnet.wms.sqmserver.SQMServer <ip> <wcp port> <servertype>[,<servertype>...] <node ip:port>...
//
// Nodes find it through the grid admin (the nodes of cluster "sqmserver-main", cluster distribution "sqmcd") and dial
// it at the WCP port of their own conf.
package com.adventnet.wms.sqmserver;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.WmsListener;
import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.net.callback.WCPListener;
import com.adventnet.wms.servercommon.components.net.connection.WCPBIOServerConn;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.dc.DC;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SQMServer {
	private static final Logger LOGGER = Logger.getLogger(SQMServer.class.getName());
	private static final Set<String> SIDS = ConcurrentHashMap.newKeySet();
	/** node ip -> WCP pool to it */
	private static final Map<String, String> NODES = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception {
		WCPDispatcher.initialize();
		WCPSessionManager.initialize();
		WCPBIOServerConn.initialize();
		for (String servertype : args[2].split(",")) {
			WCPSessionManager.registerListener(servertype + "_sqm_gsr", listener("gsr"));
			WCPSessionManager.registerListener(servertype + "_sqm_gur", listener("gur"));
		}
		for (int i = 3; i < args.length; i++) {
			String[] node = args[i].split(":");
			new WCPConnPoolConfig("sqmclient-" + args[i], DC.getServertype(), "wms", null).setContext("sqmclient").setPort(Integer.parseInt(node[1])).create();
			NODES.put(node[0], "sqmclient-" + args[i]);
		}
		WmsListener.start(args[0], Integer.parseInt(args[1]));
	}

	private static WCPListener listener(String kind) {
		return new WCPListener() {
			public void onMessage(String context, int type, String message) {
				for (Object record : (List) HttpDataWraper.getObject(message)) {
					Map<String, String> data = (Map<String, String>) HttpDataWraper.getObject((String) record);
					LOGGER.info(kind + " " + data);
					if ("register".equals(data.get("opr"))) {
						SIDS.add(data.get("sid"));
					} else if ("unregister".equals(data.get("opr"))) {
						SIDS.remove(data.get("sid"));
					}
				}
				if ("gsr".equals(kind)) {
					new Thread(() -> NODES.keySet().forEach(SQMServer::sync), "SQMServer-sync").start();
				}
			}

			public void onError(String context, int code, String message, String ip) {
			}

			public Hashtable handleForward(String api, Hashtable ht) {
				return null;
			}
		};
	}

	/** Asks the node for its live sids and requests those it holds no register of. */
	private static synchronized void sync(String node) {
		try {
			String pool = NODES.get(node);
			Hashtable<String, String> params = new Hashtable<>(Map.of("type", "get_all_sids"));
			ArrayList<String> missing = new ArrayList<>((List<String>) HttpDataWraper.getObject(
					WCPDispatcher.sendRequest(pool, node, new WCPRequest("sqm/gslistner", null, params, ""), null).get().getResponseData()));
			missing.removeIf(SIDS::contains);
			LOGGER.info("missing sids of " + node + ": " + missing);
			if (!missing.isEmpty()) {
				params.put("type", "request_missing_sids");
				WCPDispatcher.sendRequest(pool, node, new WCPRequest("sqm/gslistner", null, params, HttpDataWraper.getString(missing)), null).get();
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "sync with " + node + " failed", e);
		}
	}
}
