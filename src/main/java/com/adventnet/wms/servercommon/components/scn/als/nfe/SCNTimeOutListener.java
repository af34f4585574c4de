/*
 * Tracks connection records per engine and IP, expiring each once an ALS IP is found or its
 * retries run out, then unblocking or removing it through SCNExecutorService. touch stores a
 * record, isExpired checks it and counts retries, and handleExpired drops it and acts.
 */
package com.adventnet.wms.servercommon.components.scn.als.nfe;

import com.adventnet.wms.servercommon.TimeOutListener;
import com.adventnet.wms.servercommon.components.scn.als.WCPConnectionInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Logger;

public class SCNTimeOutListener extends TimeOutListener {

	protected SCNTimeOutListener() {
		super("SCNTimeOutListener", 60000L);
	}
	private static Logger logger = Logger.getLogger(SCNTimeOutListener.class.getName());
	private HashMap<String, Hashtable<String, String>> map = new HashMap();

	@Override
	public void touch(Object tableObject) {
		// The "engine-ip" key is shared by the base listener and the map, so touching the same
		// pair again replaces the stored record.
		Hashtable<String, String> table = (Hashtable<String, String>) tableObject;
		StringBuffer keyBuffer = new StringBuffer();
		keyBuffer.append(table.get("engine")).append("-").append(table.get("ip"));
		super.touch(keyBuffer.toString());
		map.put(keyBuffer.toString(), table);
	}

	@Override
	public boolean isExpired(Object key) {
		Hashtable<String, String> table = map.get(key);
		if (WCPConnectionInfo.getALSIP(table.get("prd"), table.get("ip")) != null) {
			 return true;
		} else if (Integer.parseInt(table.get("retrycount")) > 3) {
			return true;
		}
		else 
		{
			 table.put("retrycount",Integer.toString((Integer.parseInt(table.get("retrycount")) + 1)));
		}
		return false;
	}

	@Override
	public void handleExpired(ArrayList expiredKeys) {
	for(Object key : expiredKeys)
	{
        Hashtable<String, String> table = map.remove(key);
        // The ALS IP is looked up again here, so a record that expired only by retry count has its
        // IP removed rather than unblocked.
        if (WCPConnectionInfo.getALSIP(table.get("prd"), table.get("ip")) != null) {
            SCNExecutorService.unblock(table.get("prd"), table.get("engine"), table.get("ip"));
        } else  {
            SCNExecutorService.removeIP(table.get("prd"), table.get("engine"), table.get("ip"));
        }
		
    }	
	}
    }
