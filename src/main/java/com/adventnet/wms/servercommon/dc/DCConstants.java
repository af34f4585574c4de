package com.adventnet.wms.servercommon.dc;

public class DCConstants {

	/** Read and connect timeouts (ms) of the calls to the admin server. */
	static int readTimeOut = 30000;
	static int connectTimeOut = 10000;

	private static final String[] OPERATIONS = {"unknown", "gridevent", "confchange", "provision", "deprovision", "traceconf",
			"disassociate", "reassociate", "mitigationconf", "sharedconf", "importconf", "prepareforkill", "storegackey",
			"servicesmap", "influxinventory", "cassandracleanup"};
	private static final String[] GRID_EVENTS = {"", "cdchange", "notification", "switchmode", "nbm"};

	/**
	 * @return the name of a grid operation (and of its event for opr 1), the "opr" tag of the gridoperation stat
	 */
	static String getGridOprString(int opr, int eventType) {
		String name = opr > 0 && opr < OPERATIONS.length ? OPERATIONS[opr] : "unknown";
		if (opr == 1 && eventType > 0 && eventType < GRID_EVENTS.length) {
			name += "-" + GRID_EVENTS[eventType];
		}
		return name;
	}
}
