/*
 * Serves an admin-only runtime request that manages day-named log tables through the shared
 * session from WMSLogDatastaxManager, so that manager must have been initialised first. The "opr"
 * parameter picks one of three actions: create one table per day starting today, drop a single
 * named table, or list tables through CassandraUtil. Refusals, bad input and caught errors come
 * back as a "Status" entry in the returned Hashtable rather than as exceptions.
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxSession;
import com.adventnet.wms.servercommon.components.logging.WMSLogDatastaxManager;
import com.adventnet.wms.servercommon.components.logging.util.CassandraUtil;
import com.adventnet.wms.servercommon.runtime.WmsRuntime;
import com.datastax.driver.core.RegularStatement;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WmsLoggerRuntime extends WmsRuntime {

	private static Logger logger = Logger.getLogger(WmsLoggerRuntime.class.getName());

	@Override
	public Hashtable getInfo(Hashtable params) {

		Hashtable returnHash = new Hashtable();
		String role = (String) params.get("_role");

		// Substring check, so any role whose text contains "admin" passes.
		if (!role.contains("admin")) {
			returnHash.put("Status", "You are not authorised to do this operation");
			return returnHash;
		}

		String opr = (String) params.get("opr");

		try {

			switch (opr) {

			case "create": {
				int days = 0;

				try {
					days = Integer.parseInt((String) params.get("days"));

					// Negative counts and counts of 31 or more fall back to one day, so a create
					// covers at most 30 tables. Zero passes and creates no tables. A missing or
					// non-numeric value rejects the request instead.
					if ((days < 0) || (days >= 31)) {
						days = 1;
					}
				} catch (Exception e) {
					returnHash.put("Status", "Invalid Days");
					return returnHash;
				}

				try {

					String cfname = "";
					// Whole days since the Unix epoch in UTC. For example, 1,700,000,000,000 ms
					// divided by 86,400,000 gives day 19675, so names start at wmslog_day19675.
					long startDay = System.currentTimeMillis() / (1000 * 60 * 60 * 24);
					long endDay = startDay + days;

					DatastaxSession session = WMSLogDatastaxManager.getDefaultSession();
					if (session == null) {

						returnHash.put("Status", "Session Not Initialised");
						return returnHash;
					}
					RegularStatement statement = null;

					// With days = 3 and startDay 19675 this creates wmslog_day19675, 19676 and
					// 19677. endDay is exclusive, which is why the reply reports endDay - 1.
					for (long date = startDay; date < endDay; date++) {

						cfname = "wmslog_day" + date;
						statement = CassandraUtil.createWMSLogTableStatement("WMSLOG", cfname);
						CassandraUtil.createUniqueTable(cfname, session, statement);
					}

					returnHash.put("Status", "Table created for " + days + " Day(s)");
					returnHash.put("Start Day", startDay);
					returnHash.put("End Day", endDay - 1);
					return returnHash;

				} catch (Exception e) {

					logger.log(Level.SEVERE, "WMSLOG --> Error while creating Table(s)", e);
					returnHash.put("Status", "Error while creating table(s)");

					return returnHash;
				}

			}

			case "delete": {

				try {
					String cfname = (String) params.get("cfname");

					if (CommonUtil.isEmpty(cfname)) {
						returnHash.put("Status", "Enter cfname");
						return returnHash;
					}

					// Only names with the wmslog_day prefix may be dropped, so this operation
					// cannot reach other tables through this path.
					if (!CommonUtil.isEmpty(cfname) && !cfname.startsWith("wmslog_day")) {
						returnHash.put("Status", "Enter valid cfname, should start with wmslog_day");
						return returnHash;
					}

					DatastaxSession session = WMSLogDatastaxManager.getDefaultSession();
					if (session == null) {
						returnHash.put("Status", "Session Not Initialised");
						return returnHash;
					}
					RegularStatement statement = CassandraUtil.deleteTableStatement("WMSLOG", cfname);
					CassandraUtil.deleteTable(cfname, session, statement);

					returnHash.put("Status", "Table " + cfname + " deleted successfully");

				} catch (Exception e) {

					logger.log(Level.SEVERE, "WMSLOG --> Error while deleting table", e);
					returnHash.put("Status", "Error while deleting tables");
					return returnHash;
				}

				// On success control leaves the switch and reaches the final return with Status
				// already set.
				break;
			}

			case "gettables": {

				// Unlike create, a missing, bad or out-of-range day count here quietly becomes 15
				// instead of failing the request.
				int days = 15;

				try {
					days = Integer.parseInt((String) params.get("days"));

					if ((days < 0) || (days >= 31)) {
						days = 15;
					}
				} catch (Exception e) {
					days = 15;
				}

				DatastaxSession session = WMSLogDatastaxManager.getDefaultSession();
				if (session == null) {
					returnHash.put("Status", "Session Not Initialised");
					return returnHash;
				}
				
				// The reply is whatever CassandraUtil builds, replacing the Hashtable created
				// above.
				returnHash = CassandraUtil.getTablesList(session, days);
				return returnHash;
			}

			default: {

				returnHash.put("Status", "Invalid Opr");
				return returnHash;
			}
			}

		} catch (Exception e) {

			// Reached for exceptions outside the inner handlers, such as a null opr making the
			// String switch throw. The caller then gets an empty Hashtable.
			logger.log(Level.SEVERE, "WMSLOG --> Error while processing cf create request", e);
		}

		return returnHash;

	}

}
