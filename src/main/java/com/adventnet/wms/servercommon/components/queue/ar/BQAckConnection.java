/*
 * Holds one WebSocket connection to the /grid/bqack path of a given host and sends binary frames
 * over it. init builds the socket URL, attaches optional headers and the caller's handler, and
 * connects. reconnect builds a new socket from the URL, headers and handler saved by the last
 * init. write and close act on the current socket, so init must have run before reconnect or
 * write.
 */
package com.adventnet.wms.servercommon.components.queue.ar;

import com.adventnet.wms.common.exception.WMSCommunicationException;
import com.adventnet.wms.common.websocket.WebSocket;
import com.adventnet.wms.common.websocket.WebSocketFactory;
import com.adventnet.wms.common.websocket.WebSocketHandler;

import java.util.HashMap;
import java.util.logging.Logger;

public class BQAckConnection {

    private static final Logger LOGGER = Logger.getLogger(BQAckConnection.class.getName());
    private WebSocket ws;
    private WebSocketHandler wsHandler = null;
    private String sockurl;
    private HashMap<String, String> headers;
    private boolean isInitialised = false;

    public void init(String wnet, WebSocketHandler wsHandler, boolean reInitialize) throws WMSCommunicationException {
        init(wnet, null, wsHandler, reInitialize);
    }

    public void init(String wnet, HashMap<String, String> headers, WebSocketHandler wsHandler, boolean reInitialize) throws WMSCommunicationException {
        try {
            // Without reInitialize, a second init after a successful one only logs. With it, a
            // fresh socket replaces the previous reference, and the old socket is not closed here.
            if (isInitialised && !reInitialize) {
                LOGGER.info("HB--> BQARConnection is already initialised. ");
            } else {
                if (wnet == null) {
                    throw new Exception("NS--> QOS Connecting url is null. Unable to establish connection.");
                }
                this.wsHandler = wsHandler;
                this.sockurl = "ws://" + wnet + "/grid/bqack";
                ws = WebSocketFactory.createSocket(sockurl, true);
                // Headers are stored only when non-empty, so reconnect can reattach them. A null
                // or empty map leaves any headers stored by an earlier init in place.
                if (headers != null && !headers.isEmpty()) {
                    this.headers = headers;
                    ws.addHeaders(headers);
                }
                ws.setHandler(this.wsHandler);
                ws.connect();
                isInitialised = true;
            }
        } catch (Exception e) {
            LOGGER.severe("NS--> Exception while initializing QOSClient. Exception: " + e.getMessage());
            isInitialised = false;
            if (e instanceof WMSCommunicationException) {
                throw (WMSCommunicationException) e;
            }
        }
    }

    public void reconnect() throws WMSCommunicationException {
        ws = WebSocketFactory.createSocket(sockurl);
        if (headers != null && !headers.isEmpty()) {
            ws.addHeaders(headers);
        }
        // The handler and headers saved by init are reattached, because each new socket starts
        // without them.
        ws.setHandler(this.wsHandler);
        ws.connect();
    }

    public void write(byte[] data) throws WMSCommunicationException {
        ws.writeBinary(data);
    }

    public void close() {
        if (ws != null) {
            ws.close();
        }
    }
}
