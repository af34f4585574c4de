/*
 * Runtime view for the callback subsystem: getInfo gathers WCP connection details from Redis and
 * from the in-memory cache, plus all subscriber details, and the end-of-day hook clears old
 * subscriber details.
 */
package com.adventnet.wms.servercommon.components.scn.als;

import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SCNRuntime extends WmsRuntime {

	private static Logger logger = Logger.getLogger(SCNRuntime.class.getName());

	/**
	 * The result holds "inmemory cache data" and " redis data" (with a leading space), each with
	 * its details under "all", plus "nfe data"; on an exception, the entries added so far are
	 * returned.
	 */
	@Override
	public Hashtable getInfo(Hashtable params) {

		Hashtable result = new Hashtable();
		try {
			Hashtable<String, Object> redisData = new Hashtable<>();
			Hashtable<String, Object> wcpconnectioncache = new Hashtable<>();

			logger.info(" WCPNERuntime params " + params);

			redisData.put("all", WCPConnectionInfo.getALLConnnnectionDetails());

			wcpconnectioncache.put("all", WCPConnectionInfo.getCacheConnectionDetails());

			result.put("inmemory cache data", wcpconnectioncache);
			result.put(" redis data", redisData);

			result.put("nfe data", SCNSubscriberInfo.getALLSubscriberDetails());

			logger.info(" WCPNERuntime result " + result);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in SCNRuntime ", e);
		}

		return result;
	}

	@Override
	protected void endOfDay(String day) {
		SCNSubscriberInfo.removeOldSubscriberDetails();
	}

}
