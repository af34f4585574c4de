/*
 * Connects WebSocket events to a RocksDBDTConnection: each text message is parsed as a long and
 * passed to onReceive, each close code is passed to onClose, and opening the socket is only
 * logged.
 */
package com.adventnet.wms.servercommon.rocksdb;

import com.adventnet.wms.common.websocket.WebSocketHandler;
import com.adventnet.wms.servercommon.components.queue.ar.RocksDBDTConnection;

import java.util.logging.Logger;

public class RocksDBWSHandler implements WebSocketHandler {

    private static final Logger LOGGER = Logger.getLogger(RocksDBWSHandler.class.getName());

    private RocksDBDTConnection rocksDBDTConnection;

    public RocksDBWSHandler(RocksDBDTConnection rocksDBDTConnection) {
        this.rocksDBDTConnection = rocksDBDTConnection;
    }

    @Override
    public void onOpen() {
        LOGGER.info("NS--> RocksDBHandler onOpen ");
    }

    @Override
    public void onMessage(String data) {
        // A message that is not a decimal long makes parseLong throw NumberFormatException, so
        // onReceive is not called.
        rocksDBDTConnection.onReceive(Long.parseLong(data));
    }

    @Override
    public void onClose(int code) {
        LOGGER.info("NS--> RocksDBHandler onClose statusCode=" + code);
        rocksDBDTConnection.onClose(code);
    }

}
