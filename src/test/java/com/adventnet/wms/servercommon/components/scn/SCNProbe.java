package com.adventnet.wms.servercommon.components.scn;

import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.components.queue.BQInventory;
import com.adventnet.wms.servercommon.components.scn.als.SCNSubscriberInfo;
import com.adventnet.wms.servercommon.components.scn.als.nfe.SCNExecutorService;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.grid.DistributionManager;
import com.adventnet.wms.servercommon.grid.GeoMap;
import com.adventnet.wms.servercommon.grid.IPMap;
import com.adventnet.wms.servercommon.grid.WCH;
import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * The product's side of SCN inside a node (runtime "scnprobe" in its runtime.properties): through /runtime it makes
 * the calls the product makes ("do" names the action) and answers what its callback listener got.
 */
public class SCNProbe extends WmsRuntime
{
	@Override
	public Hashtable getInfo(Hashtable params)
	{
		Map<String, String> p = params;
		Hashtable<String, Object> r = new Hashtable<>();
		r.put("started", DC.getServerStartStatus());
		try {
			switch (p.get("do")) {
				case "als":	// as an ALS starts SCN: a distribution manager for its own ring, the ring, then Redis
					DC.registerDistributionManager("scn", new DistributionManager() {
						public boolean handleCDChange(String dcid, String cluster, Map<String, WCH> wchMap, String filter) {
							return true;
						}

						public boolean handleIPMChange(String dcid, String cluster, IPMap ipMap) {
							return false;
						}

						public boolean handleGeoChange(String dcid, String cluster, GeoMap geoMap) {
							return false;
						}
					});
					r.put("cd", DC.updateClusterDistribution(DC.getCluster(), null));
					r.put("done", ServiceCBNotificationManager.initialise(new JedisSCBRedisHandler()));
					break;
				case "send": {	// the other parameters are the event's fields
					Hashtable<String, Object> fields = new Hashtable<>(p);
					fields.remove("do");
					CallBackExecutorService.sendCBEvent(new WMSServiceCBEvent(fields));
					break;
				}
				case "block":	// as the product blocks and unblocks an app server of an engine
					SCNExecutorService.block(p.get("prd"), p.get("engine"), p.get("ip"));
					break;
				case "unblock":
					SCNExecutorService.unblock(p.get("prd"), p.get("engine"), p.get("ip"));
					break;
				case "purge":	// the ALS runtime's end-of-day cleanup
					SCNSubscriberInfo.removeOldSubscriberDetails();
					break;
				case "bq":	// the status the BufferedQueue collector gives of the queue whose path holds "path"
					for (Map.Entry<String, Object> e : BQInventory.getDetailedStatus().entrySet()) {
						if (e.getKey().contains(p.get("path"))) {
							r.put("in", ((Map) e.getValue()).get("In"));
						}
					}
					break;
				default:
					r.put("results", new ArrayList<>(TestCallBackListener.RESULTS));
			}
		}
		catch (Exception e) {
			r.put("error", String.valueOf(e));
		}
		return r;
	}
}
