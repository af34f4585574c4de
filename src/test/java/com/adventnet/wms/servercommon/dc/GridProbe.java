package com.adventnet.wms.servercommon.dc;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.common.WmsService;
import com.adventnet.wms.servercommon.components.backup.NBMHandler;
import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.callback.WCPListener;
import com.adventnet.wms.servercommon.components.net.WCPConfManager;
import com.adventnet.wms.servercommon.components.security.WMSSecurityUtil;
import com.adventnet.wms.servercommon.grid.CommandExecutionInfo;
import com.adventnet.wms.servercommon.grid.ConfHandler;
import com.adventnet.wms.servercommon.grid.DistributionManager;
import com.adventnet.wms.servercommon.grid.GeoMap;
import com.adventnet.wms.servercommon.grid.GridEventHandler;
import com.adventnet.wms.servercommon.grid.IPMap;
import com.adventnet.wms.servercommon.grid.PreCheckHandler;
import com.adventnet.wms.servercommon.grid.ProvisionHandler;
import com.adventnet.wms.servercommon.grid.SharedConf;
import com.adventnet.wms.servercommon.grid.VerifyIDCAccessKeyInfo;
import com.adventnet.wms.servercommon.grid.WCH;
import com.adventnet.wms.servercommon.logging.TraceLogger;
import com.adventnet.wms.servercommon.logging.WmsLogger;
import com.adventnet.wms.servercommon.mitigation.MitigationEngine;
import com.adventnet.wms.servercommon.qos.QOSClient;
import com.adventnet.wms.servercommon.runtime.RuntimeAdmin;
import com.adventnet.wms.servercommon.runtime.WmsRuntime;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The application's side of the grid, inside a node (runtime "grid" in its runtime.properties): at boot it registers
 * the DC handlers, which note what reaches them; through /runtime it answers what the grid gave the node and makes
 * the calls the application makes ("do" names the action).
 */
public class GridProbe extends WmsRuntime
{
	private static final List<String> EVENTS = new CopyOnWriteArrayList<>();
	private static final Map<String, Object> MAPS = new ConcurrentHashMap<>();	// cluster -> its IPMap or GeoMap

	public GridProbe() throws Exception
	{
		WCPDispatcher.registerListener("grid", new WCPListener() {
			public void onMessage(String source, int type, String data) {
				EVENTS.add("wcp " + type + " " + data);
			}

			public void onError(String source, int type, String data, String reason) {
				EVENTS.add("wcp error " + type + " " + data + " " + reason);
			}

			public Hashtable handleForward(String api, Hashtable info) {
				return null;
			}
		});
		DC.registerConfHandler(new ConfHandler() {
			public boolean handleConfChange(String name, Hashtable conf) {
				return EVENTS.add("conf " + name + " " + conf + " " + getFilePath(name));
			}

			public boolean handleServicesMap(Hashtable<String, WmsService> services) {
				Map<String, Object> details = new LinkedHashMap<>();
				services.forEach((name, service) -> details.put(name, service.getServiceDetails()));
				return EVENTS.add("services " + details);
			}
		});
		DC.registerGridEventHandler(new GridEventHandler() {
			public boolean handleCVChange(String name) {
				return false;
			}

			public boolean handleNotification(String name) {
				return EVENTS.add("notification " + name);
			}

			public boolean handleSwitch(Map<String, String> details) {
				return EVENTS.add("switch " + details);
			}
		});
		DC.registerNBMHandler(new NBMHandler() {
			public boolean updateNBM(Map<String, List<String>> nbm) {
				return EVENTS.add("nbm " + nbm);
			}
		});
		DC.registerProvisionHandler(new ProvisionHandler() {
			public boolean provisionAsNewNode(Map<String, String> map) {
				return EVENTS.add("provisionAsNewNode " + map);
			}

			public boolean provisionAsReplaceActive(Map<String, String> map) {
				return EVENTS.add("provisionAsReplaceActive " + map);
			}

			public boolean provisionAsReplaceFailure(Map<String, String> map) {
				return EVENTS.add("provisionAsReplaceFailure " + map);
			}

			public boolean provisionWarmly(Map<String, String> map) {
				return EVENTS.add("provisionWarmly " + map);
			}

			public boolean provisionAsUpgrade(Map<String, String> map) {
				return EVENTS.add("provisionAsUpgrade " + map);
			}

			public void deprovisionInEvictMode(Map<String, String> map) {
				EVENTS.add("deprovisionInEvictMode " + map);
			}

			public void prepareFor(Map<String, String> map) {
				EVENTS.add("prepareFor " + map);
			}
		});
		DC.registerDistributionManager("scn", new DistributionManager() {
			public boolean handleCDChange(String dcid, String cluster, Map<String, WCH> wchMap, String filter) {
				return EVENTS.add("wch " + cluster + " " + wchMap.get("cur").getVersion());
			}

			public boolean handleIPMChange(String dcid, String cluster, IPMap ipMap) {
				MAPS.put(cluster, ipMap);
				return true;
			}

			public boolean handleGeoChange(String dcid, String cluster, GeoMap geoMap) {
				MAPS.put(cluster, geoMap);
				return true;
			}
		});
		PreCheckHandler.registerHandler(new PreCheckHandler("probe") {
			public PreCheckStatus preCheck() {
				return DC.getServerStartStatus() ? PreCheckStatus.SUCCESS : PreCheckStatus.FAILED;
			}
		});
	}

	@Override
	public Hashtable getInfo(Hashtable params)
	{
		Map<String, String> p = params;
		Hashtable<String, Object> r = new Hashtable<>();
		try {
			switch (p.get("do")) {
				case "state":
					r.put("started", DC.getServerStartStatus());
					r.put("qsize", StatsConf.getDispatchQueueSize());
					r.put("security", WMSSecurityUtil.isInitialized());
					r.put("readonly", DC.isReadOnlyMode());
					r.put("wcp", WCPConfManager.isAllowedCluster(DC.getCluster()) && WCPConfManager.isAllowedIp(DC.getCluster(), p.get("ip")));
					r.put("shared", String.valueOf(SharedConf.get(String.valueOf(p.get("key")), SharedConf.SCOPE_ALL)));
					r.put("influx", String.valueOf(StatsConf.getWnet(p.get("stattype"))));
					r.put("precheck", PreCheckHandler.runPreCheck("probe").name() + " " + PreCheckHandler.runPreCheck("none").name());
					r.put("events", new ArrayList<>(EVENTS));
					break;
				case "mitigate":
					r.put("pass", MitigationEngine.process(p.get("rulekey"), Map.of("ip", p.get("ip"))));
					break;
				case "stopmelogger":	// as after a minute without rules: the logger thread has ended
					for (Thread t : Thread.getAllStackTraces().keySet()) {
						if (t.getName().equals("MELogger/")) {
							t.interrupt();
							t.join();
						}
					}
					break;
				case "trace": {
					WmsEvent event = new WmsEvent();
					event.setRKey(p.get("rkey"));
					TraceLogger.checkAndUpdateTraceMap(event);
					TraceLogger.log(event, p.get("msg"));
					r.put("taillist", String.valueOf(event.getHeader("taillist")));
					break;
				}
				case "sharedput":
					r.put("sent", SharedConf.put(p.get("key"), p.get("value"), SharedConf.SCOPE_ALL));
					break;
				case "send":	// on a pool to the nodes of cluster als-grid, seeds from the admin, the cluster version checked
					if (WCPDispatcher.getConnPoolConfig("gridpool") == null) {
						new WCPConnPoolConfig("gridpool", "als", "als", "als-grid").setContext("grid").setPort(7210).create();
						WCPDispatcher.setIsPoolCVDependent("gridpool", true);	// the config's setCVDependent is never read
					}
					WCPDispatcher.sendData("gridpool", 1, p.get("data"));
					break;
				case "flood":
					for (int i = 0; i < 100; i++) {
						QOSClient.send("{\"flood\":\"" + p.get("tag") + i + "\"}");
					}
					break;
				case "gridlog":
					WmsLogger.log(p.get("msg"));
					WmsLogger.audit(p.get("msg"));
					RuntimeAdmin.audit(p.get("msg"));
					break;
				case "refreshcd":
					r.put("done", DC.updateClusterDistribution(p.get("cluster"), null));
					break;
				case "cd": {
					String cluster = p.get("cluster");
					r.put("server", String.valueOf(DistributionManager.getServer(cluster, String.valueOf(p.get("rkey")))));
					r.put("present", DistributionManager.isServerPresent(cluster, p.get("ip")));
					r.put("version", DistributionManager.getClusterVersion(cluster));
					r.put("primary", DC.isPrimary(cluster));
					Object map = MAPS.get(cluster);
					if (map instanceof IPMap) {
						IPMap ipm = (IPMap) map;
						r.put("atposition", ipm.getServer(p.get("position")));
						r.put("roundrobin", List.of(ipm.getServer(), ipm.getServer()));
					}
					else if (map instanceof GeoMap) {
						r.put("incountry", ((GeoMap) map).getServer(p.get("country")));
					}
					break;
				}
				case "admin": {
					Hashtable<String, String> replace = new Hashtable<>(Map.of("word", p.get("word")));
					CommandExecutionInfo command = DC.executeCommand("echo", replace);
					r.put("command", Map.of("command", command.getCommand(), "replaceMap", "" + command.getReplaceMap(), "status", "" + command.getStatus(), "result", command.getResult()));
					String key = DC.getIDCAccessKeyWithData(p.get("word"), DC.getDCId(), 1, TimeUnit.MINUTES);
					r.put("idc", idc(DC.verifyIDCAccessKeyAndGetData(key, DC.getDCId())));
					r.put("idcwrong", idc(DC.verifyIDCAccessKeyAndGetData("nosuchkey", DC.getDCId())));
					r.put("ips", DC.getIpsOfAServer(DC.getServertype()));
					break;
				}
			}
		}
		catch (Exception e) {
			r.put("error", e.toString());
		}
		return r;
	}

	private static Map<String, String> idc(VerifyIDCAccessKeyInfo info)
	{
		return Map.of("data", info.getData(), "status", "" + info.getStatus(), "message", info.getMessage());
	}
}
