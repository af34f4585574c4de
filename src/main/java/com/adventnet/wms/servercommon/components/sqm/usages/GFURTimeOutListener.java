/*
 * Collects serialised usage records in a lock-guarded list and ships the whole list to the SQM
 * cluster through the "gur_sqm" pool. GFURDispatcher queues a flush once more than 1200 records
 * are held, or when the timeout check sees records waiting over 5 seconds since the last push.
 * Flushing snapshots and clears the list under the lock before sending.
 */
package com.adventnet.wms.servercommon.components.sqm.usages;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.TimeOutListener;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GFURTimeOutListener extends TimeOutListener
{
    private static final Logger LOGGER = Logger.getLogger(GFURTimeOutListener.class.getName());

    private static final Object SQM_SESSION_LOCK = new Object();
    /**
     * The initial capacity of 1600 is above the 1200-record flush threshold, so the list takes 400
     * more records before it has to grow.
     */
    private static final ArrayList<String> SESSION_LIST = new ArrayList<>(1600);
    private static final GFURTimeOutListener SESSION_LISTENER = new GFURTimeOutListener();
    private static long lastPushedTime = System.currentTimeMillis();

    private GFURTimeOutListener()
    {
        super("SQMSessionListener", 10000L);
    }

    static void recordSession(Hashtable<String, String> session)
    {
        synchronized (SQM_SESSION_LOCK)
        {
            SESSION_LIST.add(HttpDataWraper.getString(session));
        }
        // Read outside the lock. Going from 1200 to 1201 records queues a flush, and every further
        // record added before the drain queues another.
        if (SESSION_LIST.size() > 1200)
        {
            GFURDispatcher.sendData();
        }
        SESSION_LISTENER.touch(1);
    }

    static void sendDataToSQM()
    {
        String sessionData;
        synchronized (SQM_SESSION_LOCK)
        {
            // Records added while the send is in flight land in the next batch. A failed send is
            // logged and its batch is dropped.
            sessionData = HttpDataWraper.getString(SESSION_LIST);
            SESSION_LIST.clear();
        }
        try
        {
            WCPDispatcher.sendData("gur_sqm", 3, sessionData);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "PS --> Error while sending data to SQM", e);
        }
        // Updated whether or not the send succeeded.
        lastPushedTime = System.currentTimeMillis();
    }

    @Override
    public boolean isExpired(Object o)
    {
        // True only when records exist and more than 5000 ms have passed since the last push; for
        // example, 3 records and 5001 ms gives true.
        return SESSION_LIST.size() > 0 && ((System.currentTimeMillis() - lastPushedTime) > 5000);
    }

    @Override
    public void handleExpired(ArrayList arrayList)
    {
        GFURDispatcher.sendData();
    }
}
