package com.adventnet.wms.servercommon.components.scn.listener;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.net.callback.WCPListener;
import com.adventnet.wms.servercommon.components.scn.NotificationExecutorService;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sender (NFE) side of "scn/callback": takes the ALS's final answer to an event and completes it.
 */
public class ServiceMessageListener implements WCPListener {
	private static final Logger LOGGER = Logger.getLogger(ServiceMessageListener.class.getName());

	@Override
	public void onMessage(String source, int dataType, String data) {
		try {
			NotificationExecutorService.updateResponse(HttpDataWraper.getWMSServiceCBEvent(data));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "NFE_ERR --> Exception in ServiceMessageListener ", e);
		}
	}

	@Override
	public void onError(String poolName, int dataType, String data, String reason) {
	}

	@Override
	public Hashtable handleForward(String source, Hashtable header) {
		return null;
	}
}
