/*
 * Answers a runtime status request by picking an ARManager status query from the optional
 * "details" and "module" parameters and returning its table.
 */
package com.adventnet.wms.servercommon.arstatus;

import com.adventnet.wms.servercommon.grid.ar.ARManager;
import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ARStatus extends WmsRuntime {

private static final Logger LOGGER =
		Logger.getLogger(ARStatus.class.getName());

@SuppressWarnings("unchecked")
public Hashtable<String, Object> getInfo(Hashtable runtimeParams) {
	String details = (String) runtimeParams.get("details");
	String modules = (String) runtimeParams.get("module");
	boolean forAdmin = false;
	Hashtable<String, Object> data = new Hashtable<String, Object>();
	try {
		// Only presence counts: "details" alone gives the detailed status, "module" alone the
		// summary for those modules, both the detailed status for them, neither the overall
		// summary; forAdmin stays false.
		if ((details != null) || (modules != null)) {
			if ((modules == null) && (details != null)) {
				data = ARManager.getDetailedStatus();
			}
			else if ((details == null) && (modules != null)) {
				data = ARManager.getStatus(modules, forAdmin);
			}
			else if ((details != null) && (modules != null)) {
				data = ARManager.getDetailedStatus(modules);
			}
			else {
				Hashtable<String, String> error = new Hashtable<String, String>();
				error.put("", "Invalid Command");
				data.put("Error", error);
			}
		}
		else {
			data = ARManager.getStatus(forAdmin);
		}
	}
	catch (Exception e) {
		// Errors are logged and the empty table made earlier is returned.
		LOGGER.log(Level.SEVERE, "NAV-->Error while getting arstatus " + details
		+ " and " + modules + "\n", e);
	}
	return data;
}
}
