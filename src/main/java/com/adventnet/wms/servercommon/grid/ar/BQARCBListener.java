/*
 * Receives WCP callbacks and only logs them: onNotify logs the source, IP and payload, and onError
 * logs the pool, data type, payload and reason. Neither changes any state.
 */
package com.adventnet.wms.servercommon.grid.ar;

import com.adventnet.wms.servercommon.components.net.callback.WCPCBListener;

import java.util.logging.Logger;

public class BQARCBListener implements WCPCBListener{
    private static final Logger LOGGER=Logger.getLogger(BQARCBListener.class.getName());
    
    public BQARCBListener(){
    }
    @Override
    public void onNotify(String source, String ip, String data){
     	LOGGER.info("onNotify--> source=" + source + " ip=" + ip + " data=" + data);
	}

    @Override
    public void onError(String poolName, int dataType, String data, String reason){
     	LOGGER.info("HB_ERR--> poolName=" + poolName + " dataType=" + dataType + " data=" + data + " reason=" + reason);
	}
}
