package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.servercommon.components.net.callback.WCPCBListener;
import com.adventnet.wms.servercommon.components.net.callback.WCPListener;
import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The caller's side of WCP on a test node, registered as runtime "wcptest" in its conf/runtime.properties: the node's
 * WCPListener (contexts "default" and "wcptest") and WCPCBListener ("wcptest"), recording what arrives, and an
 * on-demand pool "fwd" (port -Dwms.port) that forwards use. Data "notify-me..." is notified back to its sender; a
 * forward is passed on when its frwdinfo names a pool. getInfo answers the events so far, after running op: pause,
 * resume, meta (seeds change to srv sessions) or redirect (control 5 to the api sessions of ip).
 */
public class WCPTestRuntime extends WmsRuntime implements WCPListener, WCPCBListener
{
	static final List<String> EVENTS = new CopyOnWriteArrayList<>();

	public WCPTestRuntime() throws Exception
	{
		WCPDispatcher.registerListener("default", this);
		WCPDispatcher.registerListener("wcptest", this);
		WCPDispatcher.registerCBListener("wcptest", this);
		new WCPConnPoolConfig("fwd", "wms", "wms", null).setContext("wcptest").setPort(Integer.getInteger("wms.port", 7070)).create();
	}

	@Override
	public void onMessage(String source, int type, String data)
	{
		EVENTS.add("message " + type + " " + data + " from " + source);
		if (data.startsWith("notify-me")) {
			try {
				WCPDispatcher.sendCBNotifyData(source, type, "notified " + data);
			}
			catch (Exception e) {
				EVENTS.add("notify failed " + e);
			}
		}
	}

	@Override
	public void onError(String source, int type, String data, String reason)
	{
		EVENTS.add("error " + type + " " + data + " " + reason);
	}

	@Override
	public Hashtable handleForward(String source, Hashtable frwdinfo)
	{
		return frwdinfo.containsKey("poolName") ? frwdinfo : null;
	}

	@Override
	public void onNotify(String source, String ip, String data)
	{
		EVENTS.add("notify " + data);
	}

	@Override
	public Hashtable getInfo(Hashtable params)
	{
		Hashtable<String, Object> result = new Hashtable<>();
		try {
			switch ("" + params.get("op")) {
				case "pause":
					WCPDispatcher.pauseDataStream();
					break;
				case "resume":
					WCPDispatcher.resumeDataStream();
					break;
				case "meta":
					WCPDispatcher.notifySeedsChange("seeds-changed", "srv");
					break;
				case "redirect":
					WCPSessionManager.sendControlDataToApi((String) params.get("ip"), 5, new Hashtable<>(Map.of("redirectip", "127.0.0.12")));
					break;
			}
		}
		catch (Exception e) {
			result.put("error", "" + e);
		}
		result.put("events", new ArrayList<>(EVENTS));
		return result;
	}
}
