/*
 * Implements the WCP callback listener with both callbacks empty, so every notification and error
 * it receives is ignored.
 */
package com.adventnet.wms.servercommon.rocksdb;

import com.adventnet.wms.servercommon.components.net.callback.WCPCBListener;

public class RocksDBCBListener implements WCPCBListener {
    @Override
    public void onNotify(String source, String ip, String data) {
    }

    @Override
    public void onError(String poolName, int dataType, String data, String reason) {
    }
}
