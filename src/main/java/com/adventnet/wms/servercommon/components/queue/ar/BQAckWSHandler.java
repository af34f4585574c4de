/*
 * Logs each WebSocket lifecycle event (open, each message, close) at INFO level with an "HB-->"
 * prefix and does nothing else, keeping no state beyond its logger.
 */
package com.adventnet.wms.servercommon.components.queue.ar;

import com.adventnet.wms.common.websocket.WebSocketHandler;

import java.util.logging.Logger;

public class BQAckWSHandler implements WebSocketHandler {

    private Logger logger = Logger.getLogger(BQAckWSHandler.class.getName());

    @Override
    public void onOpen() {
        logger.info("HB--> BQAckWSHandler onOpen.");
    }

    @Override
    public void onMessage(String data) {
        // The payload is concatenated into the log line unchanged, so every message appears in
        // full in the log.
        logger.info("HB--> BQAckWSHandler onMessage. data=" + data);
    }

    @Override
    public void onClose(int code) {
        logger.info("HB--> BQAckWSHandler onClose. statusCode=" + code);
    }
}
