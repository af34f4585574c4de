package com.adventnet.wms.servercommon.grid.ar;

import com.adventnet.wms.servercommon.components.executor.TaskManagerModule;
import com.adventnet.wms.servercommon.components.queue.BQARModule;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;
import com.adventnet.wms.servercommon.components.scn.SCNARModule;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.grid.ProvisionHandler;
import com.adventnet.wms.servercommon.rocksdb.RocksDBARModule;
import com.adventnet.wms.servercommon.rocksdb.RocksDBCommunicator;
import com.adventnet.wms.servercommon.rocksdb.RocksDBManager;
import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application's side of Active Replacement on a test node, registered as runtime "artest" in its
 * conf/runtime.properties: an AR-enabled BufferedQueue in each of -Dartest.dirs holding -Dartest.items items, a
 * ProvisionHandler, and an ARHandler whose onStart registers BQARModule, TaskManagerModule (shutdown), SCNARModule
 * (an ALS's) and RocksDBARModule (-Dartest.items records rec<i> in RocksDB CF "backup"). getInfo starts the AR of
 * param mode with param provmap (as the admin's provisioning push does), answers the RocksDB value of param key, or
 * adds param drain items "own<i>" to the first queue and answers all it then serves (items), then answers the
 * handler's calls so far.
 */
public class ARTestRuntime extends WmsRuntime
{
	private static final List<String> EVENTS = new CopyOnWriteArrayList<>();
	private static final List<BufferedQueue> QUEUES = new CopyOnWriteArrayList<>();

	public ARTestRuntime()
	{
		for (String dir : System.getProperty("artest.dirs").split(",")) {
			BufferedQueue queue = new BufferedQueue(dir, "arq", 10, true, "TEST", "ar");
			QUEUES.add(queue);
			for (int i = 0; i < Integer.getInteger("artest.items", 0); i++) {
				queue.add("item" + i);
			}
		}
		for (int i = 0; i < Integer.getInteger("artest.items", 0); i++) {
			try {
				RocksDBManager.put("backup", "rec" + i, "item" + i);
			}
			catch (Exception e) {
				EVENTS.add("put failed " + e);
			}
		}
		DC.registerProvisionHandler(new ProvisionHandler() {
			public boolean provisionAsNewNode(Map<String, String> map) { return false; }
			public boolean provisionAsReplaceActive(Map<String, String> map) { return false; }
			public boolean provisionAsReplaceFailure(Map<String, String> map) { return false; }
			public boolean provisionWarmly(Map<String, String> map) { return false; }
			public boolean provisionAsUpgrade(Map<String, String> map) { return false; }
			public void deprovisionInEvictMode(Map<String, String> map) { }
			public void prepareFor(Map<String, String> map) { }
		});
		DC.registerARHandler(new ARHandler() {
			public boolean onStart(int serverMode, Map<String, String> arData)
			{
				try {
					ARManager.register(new BQARModule());
					ARManager.register(new TaskManagerModule(false));
					ARManager.register(new SCNARModule(true));
					ARManager.register(new RocksDBARModule());
					RocksDBCommunicator.initialize();	// once the AR has set the server mode
					return EVENTS.add("start " + serverMode);
				}
				catch (Exception e) {
					return !EVENTS.add("start failed " + e);
				}
			}

			public boolean takeOver() { return EVENTS.add("takeover"); }
			public boolean onFailure(int code, int operationCode, int status) { return EVENTS.add("failure " + code); }
			public boolean onComplete() { return EVENTS.add("complete"); }
		});
	}

	@Override
	public Hashtable getInfo(Hashtable params)
	{
		Hashtable<String, Object> result = new Hashtable<>();
		try {
			if (params.containsKey("mode")) {
				result.put("started", ARManager.startActiveReplacement(Integer.parseInt((String) params.get("mode")), (Map<String, String>) params.get("provmap")));
			}
			if (params.containsKey("key")) {
				result.put("value", String.valueOf(RocksDBManager.get("backup", (String) params.get("key"))));
			}
			if (params.containsKey("drain")) {
				BufferedQueue queue = QUEUES.get(0);
				for (int i = 0; i < Integer.parseInt((String) params.get("drain")); i++) {
					queue.add("own" + i);
				}
				List<Object> items = new ArrayList<>();
				while (!queue.isEmpty()) {
					items.add(queue.get());
				}
				result.put("items", items);
			}
		}
		catch (Exception e) {
			EVENTS.add("error " + e);
		}
		result.put("events", new ArrayList<>(EVENTS));
		return result;
	}
}
