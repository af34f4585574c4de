// Stand-in for the WMS grid admin server (the "adminurl" of dc.conf): the server that the nodes (dc/DC.java) join,
// pull their server conf, seeds and cluster distributions (CD) from, report to over QOS, and that pushes grid
// operations to them. Plain: it answers from one JSON grid file, read again on every request (edit it, then push),
// and keeps nothing else but the IDC keys it issues and its grid-operation audit counter.
//
//   java -cp <classpath> com.adventnet.wms.admin.GridAdmin <grid file>
//
// Grid file: {"adminurl": "host:port", "qosport": n, "dcid", "gackey" (the grid access key it hands out),
//   "secondaryseckey", "commands": {name: "sh command with ${key} from the replace-map"},
//   "clusters": {name: {"servingmode": "RW"|"RO", "cd": {"name", "type": "wch"|"ipm"|"geo", "version"},
//     "vulnerabilities": {...}, "nodes": {"ip:port": {"serverid", "position", "weight", "country", "region"}},
//     "conf": {confname: JSON object (array for _mitigationconf), in the shape DC reads it}}}}
// A node that associates is given the grid access key at once (grid operation 12). Besides the endpoints DC calls:
//   /push?node=ip:port&opr=n&...  pushes a grid operation to the node's /grid as the admin does (auth headers set;
//       cd=<cluster> fills event-value with that cluster's CD; opr 2, 5, 8 and 9 get the conf from the grid file
//       unless given) and answers the node's result;
//   /qossend?msg=...  sends msg (e.g. {"refreshCD":{"cluster":"c"}}) to every node connected to ws://host:qosport/qos.
// Every request is logged (stderr) with its parameters, QOS messages as "QOS <message>". Plain HTTP only: external
// DCs (https, /uploadstats.do over https) cannot reach it.
package com.adventnet.wms.admin;

import com.adventnet.wms.common.HttpConnection;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.WmsListener;
import com.adventnet.wms.servercommon.components.net.connection.WebSocketEndpoint;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GridAdmin {
	private static final Logger LOGGER = Logger.getLogger(GridAdmin.class.getName());
	private static final String[] PATHS = {"/associateWithGrid.do", "/attachToGrid.do", "/detachFromGrid.do", "/reAssociate.do",
			"/getServerConf.do", "/getClusterDistribution.do", "/getserverips.do", "/getallowedips.do", "/verifyAccessKey.do",
			"/importConf.do", "/executecommand.do", "/goaudit.do", "/checkvulnerability.do", "/abortar.do", "/uploadstats.do",
			"/gridlog", "/runtime", "/push", "/qossend"};
	/** grid operation -> {parameter, conf name} it carries */
	private static final Map<String, String[]> CONF_PUSH = Map.of("5", new String[]{"trace", "_traceconf"},
			"8", new String[]{"mitigationconf", "_mitigationconf"}, "9", new String[]{"sharedconf", "_sharedconf"});
	private static final Set<OutputStream> QOS = ConcurrentHashMap.newKeySet();
	/** IDC access key -> {type, expiry, data} */
	private static final Map<String, Object[]> IDC_KEYS = new ConcurrentHashMap<>();
	private static final AtomicLong AUDIT_VERSION = new AtomicLong();
	private static File gridFile;

	public static void main(String[] args) throws Exception {
		gridFile = new File(args[0]);
		String[] admin = grid().getString("adminurl").split(":");
		for (String path : PATHS) {
			WmsListener.register(path, GridAdmin::serve);
		}
		WmsListener.register("/qos", GridAdmin::qos);
		WmsListener.start(admin[0], Integer.parseInt(admin[1]));
		WmsListener.start(admin[0], grid().getInt("qosport"));
	}

	private static JSONObject grid() throws IOException {
		return new JSONObject(Files.readString(gridFile.toPath()));
	}

	private static void serve(WmsListener.Request req) throws Exception {
		LOGGER.info(req.path + " " + req.params);
		String answer = String.valueOf(answer(req, grid(), new Hashtable<>(req.params)));
		req.respond(200, "application/json; charset=UTF-8", answer.getBytes(StandardCharsets.UTF_8));
	}

	private static Object answer(WmsListener.Request req, JSONObject grid, Hashtable<String, String> p) throws Exception {
		JSONObject clusters = grid.getJSONObject("clusters");
		switch (req.path) {
			case "/associateWithGrid.do": {
				String[] node = find(grid, req.getHeader("x-serverseckey"));
				return node != null && "true".equals(push(grid, node, "12", new Hashtable<>())) ? "success" : "failed";
			}
			case "/reAssociate.do":
				return find(grid, p.get("ip")) != null ? "Success" : "failed";
			case "/getServerConf.do": {
				JSONObject cluster = clusters.getJSONObject(p.get("cluster"));
				return "initial".equals(p.get("conf-type")) ? serverConf(cluster, false) : cluster.getJSONObject("conf").get(p.get("conf-type"));
			}
			case "/getClusterDistribution.do":
				return cd(grid, p.get("cluster"));
			case "/getserverips.do": {
				JSONObject answer = new JSONObject();
				for (String name : clusters.keySet()) {
					if (name.equals(p.get("clustername")) || (p.get("clustername") == null && name.split("-")[0].equals(p.get("servertype")))) {
						JSONObject nodes = clusters.getJSONObject(name).getJSONObject("nodes"), positions = new JSONObject();
						JSONArray ips = new JSONArray();
						for (String node : nodes.keySet()) {
							String ip = "true".equals(p.get("withport")) ? node : node.split(":")[0];
							positions.put(String.valueOf(nodes.getJSONObject(node).getInt("position")), ip);
							ips.put(ip);
						}
						answer.put(name, "getposition".equals(p.get("opr")) ? positions : ips);
					}
				}
				return answer;
			}
			case "/getallowedips.do": {
				JSONArray ips = new JSONArray();
				clusters.getJSONObject(p.get("clustername")).getJSONObject("nodes").keySet().forEach(node -> ips.put(node.split(":")[0]));
				return ips;
			}
			case "/verifyAccessKey.do":
				return verifyAccessKey(req, grid, p);
			case "/executecommand.do": {
				String command = grid.getJSONObject("commands").optString(p.get("command"), null);
				Map<String, String> replace = (Map<String, String>) HttpDataWraper.getObject(p.get("replace-map"));
				JSONObject answer = new JSONObject().put("command", p.get("command")).put("replace-map", replace == null ? Map.of() : replace);
				if (command == null) {
					return answer.put("status", 127).put("result", "no such command");
				}
				for (Map.Entry<String, String> r : (replace == null ? Map.<String, String>of() : replace).entrySet()) {
					command = command.replace("${" + r.getKey() + "}", r.getValue());
				}
				Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
				String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
				return answer.put("status", process.waitFor()).put("result", output);
			}
			case "/goaudit.do":
				return "start".equals(p.get("opr")) ? String.valueOf(AUDIT_VERSION.incrementAndGet()) : "success";
			case "/checkvulnerability.do":
				return clusters.getJSONObject(p.get("cluster")).optJSONObject("vulnerabilities", new JSONObject());
			case "/push": {
				String[] node = find(grid, p.remove("node"));
				Object answer = push(grid, node, p.remove("opr"), p);
				LOGGER.info("pushed to " + node[1] + ": " + answer);
				return answer;
			}
			case "/qossend": {
				for (OutputStream out : QOS) {
					send(out, p.get("msg"));
				}
				return String.valueOf(QOS.size());
			}
			default:	// attachToGrid, detachFromGrid, abortar, importConf, uploadstats, gridlog, runtime (audit): logged
				return "success";
		}
	}

	/** @return {cluster, "ip:port"} of the node whose serverid, "ip:port" or ip is key; null if none */
	private static String[] find(JSONObject grid, String key) {
		JSONObject clusters = grid.getJSONObject("clusters");
		for (String cluster : clusters.keySet()) {
			JSONObject nodes = clusters.getJSONObject(cluster).getJSONObject("nodes");
			for (String node : nodes.keySet()) {
				if (node.equals(key) || node.startsWith(key + ":") || nodes.getJSONObject(node).optString("serverid").equals(key)) {
					return new String[]{cluster, node};
				}
			}
		}
		return null;
	}

	/** The server conf as DC.handleConfChange reads it: each conf as JSON text, named in serverconf-list. */
	private static JSONObject serverConf(JSONObject cluster, boolean dynamic) {
		JSONObject conf = cluster.getJSONObject("conf"), answer = new JSONObject();
		for (String name : conf.keySet()) {
			answer.put(name, conf.get(name).toString());
		}
		return answer.put("serverconf-list", String.join(",", conf.keySet())).put("isdynamicchange", String.valueOf(dynamic));
	}

	private static JSONObject cd(JSONObject grid, String name) {
		JSONObject clusters = grid.getJSONObject("clusters"), cluster = clusters.getJSONObject(name), cd = cluster.getJSONObject("cd");
		JSONObject nodes = cluster.getJSONObject("nodes"), ips = new JSONObject(), modes = new JSONObject();
		String type = cd.getString("type");
		for (String node : nodes.keySet()) {
			JSONObject n = nodes.getJSONObject(node);
			String ip = node.split(":")[0];
			if ("wch".equals(type)) {
				ips.put(ip, n.getInt("weight"));
			} else if ("ipm".equals(type)) {
				ips.put(node, n.getInt("position"));
			} else {
				sub(sub(ips, n.getString("country")), n.getString("region")).put(ip, n);
			}
		}
		JSONObject detail = new JSONObject().put("type", type);
		if ("wch".equals(type)) {
			detail.put("cur", new JSONObject().put("version", cd.getLong("version")).put("ips", ips));
		} else {
			detail.put("ipm".equals(type) ? "rcv" : "version", cd.getLong("version")).put("ipm".equals(type) ? "ips" : "ipmap", ips);
		}
		for (String c : clusters.keySet()) {
			modes.put(c, clusters.getJSONObject(c).optString("servingmode", "RW"));
		}
		return new JSONObject().put("dcid", grid.getString("dcid")).put("cdname", cd.getString("name")).put("cluster", name)
				.put("servingmode", modes).put("cddetails", new JSONObject().put(name, detail.toString()));
	}

	private static JSONObject sub(JSONObject o, String key) {
		if (!o.has(key)) {
			o.put(key, new JSONObject());
		}
		return o.getJSONObject(key);
	}

	private static Object verifyAccessKey(WmsListener.Request req, JSONObject grid, Hashtable<String, String> p) {
		String type = p.get("accesskeytype");
		if ("getIDCkey".equals(p.get("opr"))) {
			String key = UUID.randomUUID().toString();
			IDC_KEYS.put(key, new Object[]{type, System.currentTimeMillis() + Long.parseLong(p.get("expirytime")), p.get("data")});
			return new JSONObject().put("status", "100").put("accesskey", key);
		}
		if ("verifyIDCkey".equals(p.get("opr"))) {	// 200 valid, 201 expired, 202 unknown
			Object[] key = IDC_KEYS.get(p.get("x-idcacckey"));
			int status = key == null || !key[0].equals(type) ? 202 : (Long) key[1] < System.currentTimeMillis() ? 201 : 200;
			return !"data".equals(type) ? String.valueOf(status) : new JSONObject().put("status", status)
					.put("data", status == 200 ? key[2] : "").put("message", status == 200 ? "valid" : "invalid");
		}
		if (p.containsKey("x-secondaryseckey")) {
			return p.get("x-secondaryseckey").equals(grid.optString("secondaryseckey")) ? "valid" : "invalid";
		}
		boolean valid = grid.getString("gackey").equals(p.get("x-gackey")) && find(grid, req.getHeader("x-serverseckey")) != null;
		return valid ? "valid" : "invalid";
	}

	/** Pushes grid operation opr to the node's /grid, as DC.handleGridOperation takes it; answers the node's result. */
	private static Object push(JSONObject grid, String[] node, String opr, Hashtable<String, String> params) throws Exception {
		JSONObject cluster = grid.getJSONObject("clusters").getJSONObject(node[0]);
		if (params.containsKey("cd")) {
			params.put("event-value", cd(grid, params.remove("cd")).toString());
		} else if ("2".equals(opr) && !params.containsKey("conf-value")) {
			String type = params.computeIfAbsent("conf-type", t -> "all");
			JSONObject conf = "all".equals(type) ? serverConf(cluster, true) : new JSONObject().put(type, cluster.getJSONObject("conf").get(type));
			params.put("conf-value", conf.toString());
		} else if (CONF_PUSH.containsKey(opr) && !params.containsKey(CONF_PUSH.get(opr)[0])) {
			params.put(CONF_PUSH.get(opr)[0], cluster.getJSONObject("conf").get(CONF_PUSH.get(opr)[1]).toString());
		}
		params.put("x-gackey", grid.getString("gackey"));	// operations 3, 7 and 12 hand the key over
		Hashtable<String, String> headers = new Hashtable<>();
		headers.put("opr", opr);
		headers.put("x-gackey", grid.getString("gackey"));
		headers.put("x-serverseckey", cluster.getJSONObject("nodes").getJSONObject(node[1]).getString("serverid"));
		return new HttpConnection("http://" + node[1] + "/grid", 60000, 10000).doPost(params, headers);
	}

	/** ws://host:qosport/qos: logs the messages the node sends; /qossend writes to it. */
	private static void qos(WmsListener.Request req) throws Exception {
		OutputStream out = req.out;
		out.write((WebSocketEndpoint.switchingProtocols(req) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
		QOS.add(out);
		try (Socket socket = req.socket) {
			DataInputStream in = new DataInputStream(req.in);
			int opcode;
			do {	// client frames: unfragmented and masked
				opcode = in.readUnsignedByte() & 0x0F;
				int len = in.readUnsignedByte() & 0x7F;
				byte[] mask = new byte[4];
				byte[] data = new byte[len == 126 ? in.readUnsignedShort() : len == 127 ? (int) in.readLong() : len];
				in.readFully(mask);
				in.readFully(data);
				for (int i = 0; i < data.length; i++) {
					data[i] ^= mask[i & 3];
				}
				String msg = new String(data, StandardCharsets.UTF_8);
				if (opcode == 1 && !msg.equals("{\"ping\":\"sastrue\"}")) {
					LOGGER.info("QOS " + msg);
				}
			} while (opcode != 8);
		} catch (EOFException closed) {
		} finally {
			QOS.remove(out);
		}
	}

	private static void send(OutputStream out, String msg) throws IOException {
		byte[] data = msg.getBytes(StandardCharsets.UTF_8);
		synchronized (out) {
			out.write(0x81);
			if (data.length < 126) {
				out.write(data.length);
			} else {
				out.write(126);
				out.write(data.length >> 8);
				out.write(data.length);
			}
			out.write(data);
			out.flush();
		}
	}
}
