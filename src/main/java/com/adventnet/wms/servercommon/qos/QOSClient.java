/*
 * Sends QOS messages to a server over one shared, static WebSocket. send() only queues the text,
 * and a dispatcher thread started by startQOSDispatcher drains the queue, writing each message or
 * a ping after 4 idle seconds. init creates and connects the socket, so it must run before
 * dispatching. WSHandler handles incoming refreshCD requests and, when the connection closes,
 * starts a ReConnector. The ReConnector rebuilds the socket with growing delays until onOpen
 * clears isReConnecting, and the dispatcher waits while that flag is set. Every public entry point
 * does nothing when DC.isExternal() is true.
 */
package com.adventnet.wms.servercommon.qos;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.exception.WMSCommunicationException;
import com.adventnet.wms.common.websocket.WebSocket;
import com.adventnet.wms.common.websocket.WebSocketFactory;
import com.adventnet.wms.common.websocket.WebSocketHandler;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.grid.DistributionManager;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QOSClient
{
    /**
     * This first instance is never started, so isAlive() is false and the first startQOSDispatcher
     * call builds and starts a fresh thread.
     */
    private static QOSDispatcher qosDispatcher = new QOSDispatcher();

    private static WebSocket ws;
    private static WSHandler wsHandler = new WSHandler();
    /**
     * The last URL and headers passed to init are kept so reconnect() can rebuild the same
     * connection.
     */
    private static String sockurl;
    private static HashMap<String, String> headers;
    private static boolean isInitialised = false;
    /**
     * onClose sets this flag and onOpen clears it. It pauses the dispatcher and keeps the
     * ReConnector looping.
     */
    private static boolean isReConnecting = false;
    private static boolean dispatchMsg = false;
    /**
     * With capacity 50, add() throws once the queue is full, and send() logs and drops that
     * message.
     */
    private static BlockingQueue<String> blockingQueue = new ArrayBlockingQueue<String>(50);

    private static final Logger LOGGER = Logger.getLogger(QOSClient.class.getName());

    public static void init(String url, boolean reInitialize) throws WMSCommunicationException
    {
        init(url, null, reInitialize);
    }

    /**
     * Only headers that are non-null and non-empty are stored, so an init without headers keeps
     * the previous ones for reconnects.
     */
    public static void init(String url, HashMap<String, String> headers, boolean reInitialize) throws WMSCommunicationException
    {
        if(DC.isExternal())
        {
            return;
        }

        try
        {
            if(isInitialised && !reInitialize)
            {
                LOGGER.info("NS--> QOSClient is already initialised. ");
            }else{
                if(url == null)
                {
                    throw new Exception("NS--> QOS Connecting url is null. Unable to establish connection.");
                }
                // The new socket is connected and installed before the old one is closed. Its
                // handler is cleared first, so wsHandler is no longer attached to it.
                WebSocket old = ws;
                WebSocket sock = WebSocketFactory.createSocket(url);
                sockurl = url;

                if(headers != null && !headers.isEmpty())
                {
                    QOSClient.headers = headers;
                    sock.addHeaders(headers);
                }

                sock.setHandler(wsHandler);
                sock.connect();
                ws = sock;
                if(old != null)
                {
                    old.setHandler(null);
                    old.close();
                }

                isInitialised = true;
            }
        }catch(Exception e){
            LOGGER.severe("NS--> Exception while initializing QOSClient. Exception: " + e.getMessage());
            isInitialised = false;
        }
    }

    private static void reconnect() throws WMSCommunicationException 
    {
        ws = WebSocketFactory.createSocket(sockurl);

        if(headers != null && !headers.isEmpty())
        {
            ws.addHeaders(headers);
        }

        ws.setHandler(wsHandler);
        ws.connect();
    }

    private static void sendMessage(String msg) throws WMSCommunicationException 
    {
        ws.write(msg);
    }

    /**
     * The message is queued without blocking; its actual write happens on the dispatcher thread.
     */
    public static void send(String msg)
    {
        if(DC.isExternal())
        {
            return;
        }

        try
        {
            blockingQueue.add(msg);
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"NS--> Discarding message "+msg+" due to error while sending it. ",e);
        }
    }

    public static void startQOSDispatcher()
    {        
        try
        {
            // A new thread replaces the old one when it has died or was stopped. The old thread
            // exits because its loop requires being the current qosDispatcher.
            if(!qosDispatcher.isAlive() || !dispatchMsg)
            {
                dispatchMsg = true;
                (qosDispatcher = new QOSDispatcher()).start();
            }else{
                LOGGER.severe("NS--> QOSDispatcher is alive.");
            }
        }catch(Exception e){
            LOGGER.info("NS--> Exception while starting QOSDispatcher.. Exception: " + e.getMessage());
        }        
    }

    public static void stopQOSDispatcher()
    {
        // Only the flag is cleared, so the dispatcher ends after its current poll, up to about 4
        // seconds later.
        dispatchMsg = false;
    }

    static class QOSDispatcher extends Thread
    {
        public QOSDispatcher()
        {
            super("QOS/QOSDispatcher");
        }

        public void run()
        {
            while(QOSClient.dispatchMsg && this == QOSClient.qosDispatcher)
            {
                try
                {
                    if(!QOSClient.isReConnecting)
                    {
                        // After 4 seconds with nothing queued, a ping map is written instead, so
                        // the socket still sees traffic.
                        String msg = (String) blockingQueue.poll(4, TimeUnit.SECONDS);
                        if(msg != null)
                        {
                            QOSClient.sendMessage(msg);
                        }else{
                            Map<String,Object> data = new HashMap<String,Object>();
                            data.put("ping", "sastrue");
                            QOSClient.sendMessage(HttpDataWraper.getString(data));
                        }
                    }else{
                        // While a reconnect is under way, queued messages stay queued, and the
                        // queue can fill up to its limit of 50.
                        Thread.sleep(1000);
                    }
                }catch(Exception e){
                    LOGGER.severe("Error inside QOSDispatcher. Unable to dispatch QOS message.  Exception: "+e);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static class WSHandler implements WebSocketHandler
    {
        public void onOpen()
        {
            QOSClient.isReConnecting = false;
            LOGGER.info("NS--> QOS Connection opened.");
        }
        public void onMessage(String data)
        {
            try {
                Map<String, Object> message = (Map<String, Object>) HttpDataWraper.getObject(data);
                if(message == null)
                {
                    QOSClient.LOGGER.severe("DK--> WSHandler Message is null");
                    return;
                }

                // A refreshCD entry must be a map whose "cluster" value names the cluster to
                // refresh in DistributionManager.
                if(message.containsKey("refreshCD")){
                    Map<String,String> dataMap = (Map<String,String>) message.get("refreshCD");
                    String cluster = dataMap.get("cluster");
                    DistributionManager.refreshClusterVersion(cluster);
                }
            }catch (Exception ex)
            {
                QOSClient.LOGGER.log(Level.SEVERE,"DK--> Error while WSHandler message : "+data,ex);
            }
        }
        public void onClose(int code)
        {
            LOGGER.info("NS--> QOS Connection closed. Status Code: " + code);
            // Only the first close starts a ReConnector; closes that arrive while one is running
            // are just logged.
            if(!QOSClient.isReConnecting)
            {
                QOSClient.isReConnecting = true;
                new ReConnector().start();
            }
        }
    }

    private static class ReConnector extends Thread
    {
        /**
         * The delays are in seconds. i stops at the last index, so attempts come after waits of 1,
         * 2, 5, 10 and 30 seconds, then every 60 seconds.
         */
        private int[] reconnectiontime = {1,2,5,10,30,60};
        public ReConnector()
        {
            super("QOSReconnector/ReConnector");
        }
        public void run()
        {
            try
            {
                LOGGER.info("NS--> QOS ReConnector Thread started.");
                int i=0;
                // Each round opens a new socket whether or not the previous attempt connected. The
                // loop ends only when onOpen clears the flag.
                while(QOSClient.isReConnecting)
                {
                    QOSClient.reconnect();

                    if(i<reconnectiontime.length-1)
                    {
                        Thread.sleep(reconnectiontime[i]*1000);
                        i++;
                    }
                    else
                    {
                        Thread.sleep(reconnectiontime[i]*1000);
                    }
                }
                LOGGER.info("NS--> QOS ReConnector Thread closed.");
            } catch (Exception e) 
            {
                LOGGER.severe("NS--> Error whhile re-connecting websocket connection. Exception: " + e.getMessage());
            }
        }
    }

    public static class GridLogger
    {
        public static class ActiveReplacement
        {

            @SuppressWarnings("unchecked")
            public static void send(Hashtable<String, Object> message)
            {
                // The empty "__activerep" key is added to the caller's own table before it is
                // serialized and queued.
                message.put("__activerep", "");
                QOSClient.send(HttpDataWraper.getString(message));
            }
        }
    }

}
