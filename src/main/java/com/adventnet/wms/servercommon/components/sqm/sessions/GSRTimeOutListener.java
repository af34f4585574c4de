/*
 * Batches serialised session records in a shared in-memory list and pushes the whole list to the
 * SQM cluster over the "gsr_sqm" pool in one call. GSRDispatcher queues a flush once the list
 * holds more than 1200 entries, or when the timeout check finds entries waiting more than 5
 * seconds after the last push. The flush drains the list under the lock and then sends it.
 */
package com.adventnet.wms.servercommon.components.sqm.sessions;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.TimeOutListener;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GSRTimeOutListener extends TimeOutListener
{
    private static final Logger LOGGER = Logger.getLogger(GSRTimeOutListener.class.getName());

    /**
     * Guards SESSION_LIST between single adds and the drain-and-clear.
     */
    private static final Object SQM_SESSION_LOCK = new Object();

    private static long lastPushedTime = System.currentTimeMillis();

    private static final GSRTimeOutListener SESSION_LISTENER = new GSRTimeOutListener();
    private static final ArrayList<String> SESSION_LIST = new ArrayList<>(1600);

    private GSRTimeOutListener()
    {
        super("SQMSessionListener", 10000L);
    }

    static void recordSession(Hashtable<String, String> session)
    {
        synchronized (SQM_SESSION_LOCK)
        {
            SESSION_LIST.add(HttpDataWraper.getString(session));
        }
        // The size is read outside the lock. With 1200 entries already held, the next record makes
        // 1201 and queues a flush, and each record arriving before that flush drains queues
        // another.
        if (SESSION_LIST.size() > 1200)
        {
            GSRDispatcher.sendData();
        }
        SESSION_LISTENER.touch(1);
    }

    static void sendDataToSQM()
    {
        String sessionData;
        synchronized (SQM_SESSION_LOCK)
        {
            // Serialises a snapshot and clears the list under the same lock, so records added
            // during the send go into the next batch. If the send fails, the error is logged and
            // that batch is not put back.
            sessionData = HttpDataWraper.getString(SESSION_LIST);
            SESSION_LIST.clear();
        }
        try
        {
            WCPDispatcher.sendData("gsr_sqm", 3, sessionData);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "PS --> Error while sending data to SQM", e);
        }
        // Set even after a failed send, so the 5-second idle wait restarts from this moment.
        lastPushedTime = System.currentTimeMillis();
    }

    @Override
    public boolean isExpired(Object o)
    {
        // For example, entries present with the last push 6000 ms ago gives true. An empty list
        // never expires.
        return SESSION_LIST.size() > 0 && ((System.currentTimeMillis() - lastPushedTime) > 5000);
    }

    @Override
    public void handleExpired(ArrayList arrayList)
    {
        GSRDispatcher.sendData();
    }
}
