/*
 * Hands functional usage records to a background pool so callers do not wait. Each record or flush
 * request becomes a serializable task queued on a buffered "gur" queue under the sqm data
 * directory, and the pool's handler forwards it to GFURTimeOutListener. Nothing is queued before
 * init, and calls made earlier are dropped without logging.
 */
package com.adventnet.wms.servercommon.components.sqm.usages;

import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.executor.WMSThreadPoolExecutor;
import com.adventnet.wms.servercommon.components.executor.WmsTask;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;

import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

public class GFURDispatcher extends Thread
{
    public static final String GUR_DISPATCHER = "GUR_DISPATCHER";
    /**
     * These two codes route a task either to adding one record or to flushing the batch.
     */
    private static final int RECORD_SESSION = 1;
    private static final int SEND_GRP_SESSION_DATA = 2;
    private static WMSThreadPoolExecutor tpe;
    private static boolean isInitialized = false;

    static void init()
    {
        BufferedQueue bq = new BufferedQueue(ServerUtil.dataHome + "sqm", "gur", 1000, false);
        // This pool is given 1 and 5 where the session dispatcher uses 3 and 10. The queue and
        // handler wiring are otherwise the same.
        tpe = new WMSThreadPoolExecutor(GUR_DISPATCHER, 1, 5, 5L, TimeUnit.SECONDS, bq, new SQMDispatchHandler());
        isInitialized = true;
    }

    /**
     * Called by GlobalFunctionalUsageRecorder once for each usage event.
     */
    static void recordSession(Hashtable<String, String> sessionData)
    {
        if (isInitialized)
        {
            tpe.execute(new SQMDataDispatcher(RECORD_SESSION, sessionData));
        }
    }

    /**
     * Called by the listener when the batch exceeds its size limit or times out.
     */
    protected static void sendData()
    {
        if (isInitialized)
        {
            tpe.execute(new SQMDataDispatcher(SEND_GRP_SESSION_DATA, null));
        }
    }

    /**
     * Carries the code and, for record tasks only, the usage map. Flush tasks carry null.
     */
    static class SQMDataDispatcher implements java.io.Serializable
    {
        private final int processType;
        private final Hashtable<String, String> dataMap;

        SQMDataDispatcher(int processType, Hashtable<String, String> dataMap)
        {
            this.processType = processType;
            this.dataMap = dataMap;
        }
    }

    static class SQMDispatchHandler implements WmsTask
    {
        @Override
        public void handle(Object obj)
        {
            // Assumes the queue holds only this task type. A code matching neither case is
            // ignored.
            SQMDataDispatcher dispatcher = ((SQMDataDispatcher) obj);
            switch (dispatcher.processType)
            {
                case RECORD_SESSION:
                    GFURTimeOutListener.recordSession(dispatcher.dataMap);
                    break;

                case SEND_GRP_SESSION_DATA:
                    GFURTimeOutListener.sendDataToSQM();
                    break;
            }
        }
    }
}
