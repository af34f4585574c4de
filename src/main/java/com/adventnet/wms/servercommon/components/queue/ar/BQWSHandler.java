/*
 * Logs each WebSocket lifecycle event (open, each message, close) at INFO level with an "NS-->"
 * prefix and takes no other action, so a message has no effect beyond the log.
 */
package com.adventnet.wms.servercommon.components.queue.ar;

import com.adventnet.wms.common.websocket.WebSocketHandler;

import java.util.logging.Logger;

public class BQWSHandler implements WebSocketHandler {

    private Logger logger = Logger.getLogger(BQWSHandler.class.getName());

    @Override
    public void onOpen() {
        logger.info("NS--> BQHandler onOpen ");
    }

    @Override
    public void onMessage(String data) {
        // The full payload goes into the log line as received.
        logger.info("NS--> Data inside onMessage of BQHandler data=" + data);
    }

    @Override
    public void onClose(int code) {
        logger.info("NS--> BQHandler onClose statusCode=" + code);
    }
}
