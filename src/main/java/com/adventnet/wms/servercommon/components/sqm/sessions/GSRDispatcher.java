/*
 * Moves session-recording work off the caller's thread. Each record or flush request is wrapped in
 * a small task, queued on a buffered "gsr" queue under the sqm data directory, and run by a named
 * pool whose handler calls GSRTimeOutListener. init must run first; until then both entry points
 * drop their work without logging.
 */
package com.adventnet.wms.servercommon.components.sqm.sessions;

import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.executor.WMSThreadPoolExecutor;
import com.adventnet.wms.servercommon.components.executor.WmsTask;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;

import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

public class GSRDispatcher extends Thread
{
    public static final String GSR_DISPATCHER = "GSR_DISPATCHER";
    /**
     * Codes that tell the handler which listener method to call.
     */
    private static final int RECORD_SESSION = 1;
    private static final int SEND_GRP_SESSION_DATA = 2;
    private static WMSThreadPoolExecutor tpe;
    /**
     * Set at the end of init and read without synchronisation by the two entry points.
     */
    private static boolean isInitialized = false;

    static void init()
    {
        BufferedQueue bq = new BufferedQueue(ServerUtil.dataHome + "sqm", "gsr", 1000, false);
        tpe = new WMSThreadPoolExecutor(GSR_DISPATCHER, 3, 10, 5L, TimeUnit.SECONDS, bq, new SQMDispatchHandler());
        isInitialized = true;
    }

    /**
     * Called by GlobalSessionRecorder once for each register or unregister event.
     */
    static void recordUsage(Hashtable<String, String> sessionData)
    {
        if (isInitialized)
        {
            tpe.execute(new SQMDataDispatcher(RECORD_SESSION, sessionData));
        }
    }

    /**
     * Queues a flush of the batched session list. The listener calls this when the list passes its
     * size limit or has waited too long.
     */
    static void sendData()
    {
        if (isInitialized)
        {
            tpe.execute(new SQMDataDispatcher(SEND_GRP_SESSION_DATA, null));
        }
    }

    /**
     * Task payload made of a process code plus, for RECORD_SESSION only, the session map.
     * SEND_GRP_SESSION_DATA tasks carry null.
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
            // The cast assumes only SQMDataDispatcher objects reach this handler. A code matching
            // neither case falls through the switch and does nothing.
            GSRDispatcher.SQMDataDispatcher dispatcher = ((GSRDispatcher.SQMDataDispatcher) obj);
            switch (dispatcher.processType)
            {
                case RECORD_SESSION:
                    GSRTimeOutListener.recordSession(dispatcher.dataMap);
                    break;

                case SEND_GRP_SESSION_DATA:
                    GSRTimeOutListener.sendDataToSQM();
                    break;
            }
        }
    }
}
