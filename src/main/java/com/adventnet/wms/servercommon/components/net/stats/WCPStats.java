/*
 * Records WCP networking metrics by handing a fixed measurement name plus a positional list of
 * tags and values to StatsDB.addData, one entry per call. Every method is static, and the only
 * shared state is the public disableStats switch, which most methods read first so they can return
 * without recording anything. Nearly every write sits in a try/catch that logs the exception
 * message at info level, so a failing stats write does not reach the networking code that called
 * it. The server data and API data methods can also derive queue and network timings from packet
 * header strings through getLong. Some overloads only fill in defaults and delegate, and several
 * methods add the values of DC.getServertype() or DC.getCluster() instead of taking them as
 * arguments; no call order between methods is required.
 */
package com.adventnet.wms.servercommon.components.net.stats;

import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.Hashtable;
import java.util.logging.Logger;

public class WCPStats
{
    /**
     * Shared by every catch block to report a failed stats write at info level; only the exception
     * message is logged, not the stack trace.
     */
    private static Logger logger = Logger.getLogger(WCPStats.class.getName());
    /**
     * Public switch read at the start of most methods; when true they return without calling
     * StatsDB. addErrorStats, addIDBLoadTestStats and addWCPHits never read it, so they keep
     * recording regardless of its value.
     */
    public static boolean disableStats = false;

    /**
     * Writes a wcp_clientconn entry only for the two event names handled below; any other tname
     * falls through to default and records nothing.
     */
    public static void addWCPConnection(String serverType, String remoteServerType, String poolName, String remoteIp, String tname, String connstatus, String reason, long millis)
    {
        if (!disableStats)
        {
            try
            {
                // A null tname makes the String switch throw NullPointerException, which the catch
                // below turns into a log line instead of a failure for the caller.
                switch (tname)
                {
                case "conn_onconnect":
                    // On connect, millis goes in the first numeric slot, followed by 1, 0, 0; for
                    // example, millis 35 gives 35, 1, 0, 0.
                    StatsDB.addData("wcp_clientconn", serverType, remoteServerType, poolName, remoteIp, connstatus, reason, millis, 1, 0, 0);
                    break;
                case "conn_onclose":
                    // On close the layout is mirrored as 0, 0, 1, millis, so connect and close
                    // durations land in different value columns of the same measurement.
                    StatsDB.addData("wcp_clientconn", serverType, remoteServerType, poolName, remoteIp, connstatus, reason, 0, 0, 1, millis);
                    break;
                default:
                    break;
                }
            }
            catch (Exception e)
            {
                // Any exception from StatsDB is swallowed here so instrumentation never interrupts
                // the connection code calling it; the other methods repeat this pattern.
                logger.info("[Exception][WCPStats - addWCPConnection]" + "[wcp_clientconn][" + e.getMessage() + "]");
            }
        }
    }

    /**
     * Passes ten numeric gauges straight through in parameter order, from liveConnCount to
     * pendingResponses, after the four connection tags; no trailing 1 is appended.
     */
    public static void updateLiveStats(String serverType, String remoteServerType, String poolName, String remoteIp, long liveConnCount, long optimalConnCount, long bqRatePerMin, long liveBqSize, long notifyQueueSize,
            long resHandlerQueueSize, long idbNotiferQueueSize, long cbResponseHandlerQsize, long metaQueueSize, long pendingResponses)
    {
        if (!disableStats)
        {
            try
            {
                StatsDB.addData("wcp_clientlivestats", serverType, remoteServerType, poolName, remoteIp, liveConnCount, optimalConnCount, bqRatePerMin, liveBqSize, notifyQueueSize, resHandlerQueueSize, idbNotiferQueueSize,
                        cbResponseHandlerQsize, metaQueueSize, pendingResponses);
            }
            catch (Exception e)
            {
                logger.info("[Exception][WCPStats - updateLiveStats]" + "[wcp_clientlivestats][" + e.getMessage() + "]");
            }
        }
    }

    /**
     * Appends a fixed 1 after the packetType and communication tags, so each call produces exactly
     * one entry.
     */
    public static void addWCPClientData(String serverType, String remoteServerType, String poolName, String remoteIp, String packetType, String communication)
    {
        if (!disableStats)
        {
            try
            {
                StatsDB.addData("wcp_clientdata", serverType, remoteServerType, poolName, remoteIp, packetType, communication, 1);

            }
            catch (Exception e)
            {
                logger.info("[Exception][WCPStats - addWCPClientData]" + "[wcp_clientdata][" + e.getMessage() + "]");
            }
        }
    }

    /**
     * status picks which of the two trailing slots gets the 1. Only status == 1 takes the first
     * slot: status 1 gives size, 1, 0, while 0, -1 or any other value gives size, 0, 1.
     */
    public static void addWCPClientRttSize(String poolName, String uri, String serverType, String remoteServerType, String remoteClusterName, String remoteIp, int packetType, int size, int status)
    {
        if (!disableStats)
        {
            try
            {
                if (status == 1)
                {
                    StatsDB.addData("wcp_clientrtt_size", poolName, uri, serverType, remoteServerType, remoteClusterName, remoteIp, packetType, size, 1, 0);
                }
                else
                {
                    StatsDB.addData("wcp_clientrtt_size", poolName, uri, serverType, remoteServerType, remoteClusterName, remoteIp, packetType, size, 0, 1);
                }
            }
            catch (Exception e)
            {
                logger.info("[Exception][WCPStats - addWCPClientRttSize]" + "[wcp_clientrtt_size][" + e.getMessage() + "]");
            }
        }
    }

    /**
     * Server-side twin of addWCPClientRttSize, with context in place of poolName and
     * wcp_serverrtt_size as the measurement; the status rule is the same.
     */
    public static void addWCPServerRttSize(String context, String uri, String serverType, String remoteServerType, String remoteClusterName, String remoteIp, int packetType, int size, int status)
    {
        if (!disableStats)
        {
            try
            {
                if (status == 1)
                {
                    StatsDB.addData("wcp_serverrtt_size", context, uri, serverType, remoteServerType, remoteClusterName, remoteIp, packetType, size, 1, 0);
                }
                else
                {
                    StatsDB.addData("wcp_serverrtt_size", context, uri, serverType, remoteServerType, remoteClusterName, remoteIp, packetType, size, 0, 1);
                }
            }
            catch (Exception e)
            {
                logger.info("[Exception][WCPStats - addWCPServerRttSize]" + "[wcp_serverrtt_size][" + e.getMessage() + "]");
            }
        }
    }

    /**
     * Writes two entries per call: wcp_clientrtt with millis and a 1, then wcp_clientrtt_range
     * with millis alone.
     */
    public static void addWCPClientRTT(String serverType, String remoteServerType, String poolName, String remoteIp, String packetType, long millis)
    {
        if (!disableStats)
        {
            try
            {
                StatsDB.addData("wcp_clientrtt", serverType, remoteServerType, poolName, remoteIp, packetType, millis, 1);
                // Both writes share one try, so if the first addData throws, this range entry is
                // skipped.
                StatsDB.addData("wcp_clientrtt_range", serverType, remoteServerType, poolName, remoteIp, packetType, millis);
            }
            catch (Exception e)
            {
                logger.info("[Exception][WCPStats - addWCPClientData]" + "[wcp_clientrtt_range][" + e.getMessage() + "]");
            }
        }
    }

    /**
     * Only the range measurement is written on the server side; unlike addWCPClientRTT, no entry
     * with a count accompanies it.
     */
    public static void addWCPServerRTT(String serverType, String remoteServerType, String context, String remoteIp, String packetType, long millis)
    {
        if (!disableStats)
        {
            try
            {
                StatsDB.addData("wcp_serverrtt_range", serverType, remoteServerType, context, remoteIp, packetType, millis);
            }
            catch (Exception e)
            {
                logger.info("[Exception][WCPStats - addWCPClientData]" + "[wcp_serverrtt_range][" + e.getMessage() + "]");
            }
        }
    }

    /**
     * Header-less overload: passing null makes the full overload record zero timings.
     */
    public static void addWCPServerData(String uri, String serverType, String remoteServerType, String clusterName, String remoteClusterName, String context, String remoteIp, String packetType, String communication)
    {
        // The full overload checks disableStats again, so this early return only saves the
        // delegation.
        if (disableStats)
        {
            return;
        }
        addWCPServerData(uri, serverType, remoteServerType, clusterName, remoteClusterName, context, remoteIp, packetType, communication, null);
    }

    /**
     * Same as the overload above, but uri is fixed to the literal "srv".
     */
    public static void addWCPServerData(String serverType, String remoteServerType, String clusterName, String remoteClusterName, String context, String remoteIp, String packetType, String communication)
    {
        if (disableStats)
        {
            return;
        }
        addWCPServerData("srv", serverType, remoteServerType, clusterName, remoteClusterName, context, remoteIp, packetType, communication, null);
    }

    /**
     * Full form that the other two overloads reach. With a header it derives three timings from
     * header strings; without one it writes 0, 0, 0 in their place, still preceded by the 1.
     */
    public static void addWCPServerData(String uri, String serverType, String remoteServerType, String clusterName, String remoteClusterName, String context, String remoteIp, String packetType, String communication,
            Hashtable<String, String> packetHeader)
    {
        if (disableStats)
        {
            return;
        }
        try
        {
            if (packetHeader != null)
            {
                // Missing or non-numeric header values become 0 through getLong rather than
                // throwing, so a partial header still produces an entry.
                long bqtime = getLong(packetHeader.get("x-bq-intime"));
                long bqOutTime = getLong(packetHeader.get("time"));
                long servletintime = getLong(packetHeader.get("x-servlet-intime"));
                // netTime is the gap between the x-servlet-intime and time header values; for
                // example, time 1000 and x-servlet-intime 1250 give 250.
                long netTime = servletintime - bqOutTime;
                // A negative gap is clamped to 0, which also covers a missing x-servlet-intime,
                // where 0 - 1000 would be -1000. A missing time header instead leaves netTime
                // equal to the whole x-servlet-intime value.
                if (netTime < 0)
                {
                    netTime = 0;
                }
                // The last value is bqtime + netTime; with x-bq-intime 40 and the gap of 250
                // above, the entry ends 1, 40, 250, 290.
                StatsDB.addData("wcp_serverdata", uri, serverType, remoteServerType, clusterName, remoteClusterName, context, remoteIp, packetType, communication, 1, bqtime, netTime, bqtime + netTime);
            }
            else
            {
                StatsDB.addData("wcp_serverdata", uri, serverType, remoteServerType, clusterName, remoteClusterName, context, remoteIp, packetType, communication, 1, 0, 0, 0);
            }
        }
        catch (Exception e)
        {
            logger.info("[Exception][WCPStats - addWCPClientData]" + "[wcp_serverdata][" + e.getMessage() + "]");
        }
    }

    /**
     * Long.parseLong throws NumberFormatException on null, empty or non-numeric text, and every
     * such failure maps to 0, so callers cannot tell a missing header from a literal 0. No path
     * returns null, so unboxing into the callers' long locals cannot fail.
     */
    private static Long getLong(String value)
    {
        try
        {
            return Long.parseLong(value);
        }
        catch (Exception e)
        {
            return 0l;
        }
    }

    /**
     * Header-less overload: passing null makes the full form record zero timings.
     */
    public static void addWCPServerAPIData(String serverType, String remoteServerType, String clusterName, String apiName, String context, String packetType, String communication, String remoteIp)
    {
        if (!disableStats)
        {
            addWCPServerAPIData(serverType, remoteServerType, clusterName, apiName, context, packetType, communication, remoteIp, null);
        }
    }

    /**
     * Uses the same header timing derivation as the full addWCPServerData, but is keyed by apiName
     * and writes to wcp_server_api_data, with remoteIp placed after the communication tag.
     */
    public static void addWCPServerAPIData(String serverType, String remoteServerType, String clusterName, String apiName, String context, String packetType, String communication, String remoteIp, Hashtable<String, String> packetHeader)
    {
        if (!disableStats)
        {
            try
            {
                if (packetHeader != null)
                {
                    long bqtime = getLong(packetHeader.get("x-bq-intime"));
                    long bqOutTime = getLong(packetHeader.get("time"));
                    long servletintime = getLong(packetHeader.get("x-servlet-intime"));
                    // Same clamp as in addWCPServerData: time 1000 and x-servlet-intime 900 would
                    // give -100, which is recorded as 0.
                    long netTime = servletintime - bqOutTime;
                    if (netTime < 0)
                    {
                        netTime = 0;
                    }
                    StatsDB.addData("wcp_server_api_data", serverType, remoteServerType, clusterName, apiName, context, packetType, communication, remoteIp, 1, bqtime, netTime, bqtime + netTime);
                }
                else
                {
                    StatsDB.addData("wcp_server_api_data", serverType, remoteServerType, clusterName, apiName, context, packetType, communication, remoteIp, 1, 0, 0, 0);
                }
            }
            catch (Exception e)
            {
                logger.info("[Exception][WCPStats - addWCPServerAPIData]" + "[wcp_server_api_data][" + e.getMessage() + "]");
            }
        }
    }

    /**
     * Records only the server type, followed by a 1 for each call.
     */
    public static void addWCPForwardMisuse(String serverType)
    {
        if (!disableStats)
        {
            try
            {
                StatsDB.addData("wcp_frwd_misuse", serverType, 1);
            }
            catch (Exception e)
            {
                logger.info("[Exception][WCPStats - addWCPForwardMisuse]" + "[wcp_frwd_misuse][" + e.getMessage() + "]");
            }
        }
    }

    /**
     * serverType and cluster come from DC.getServertype() and DC.getCluster() rather than from
     * parameters; tname is stored as a tag before them, and millis and 1 follow remoteIp.
     */
    public static void addWCPListenerStats(String tname, String remoteIp, long millis)
    {
        if (!disableStats)
        {
            try
            {
                StatsDB.addData("wcp_listnr_process_time", tname, DC.getServertype(), DC.getCluster(), remoteIp, millis, 1);
            }
            catch (Exception e)
            {
                logger.info("[Exception][WCPStats - addWCPListenerStats]" + "[wcp_listnr_process_time][" + e.getMessage() + "]");
            }
        }
    }

    /**
     * One wcp_reconnect entry per call, with a fixed 1 after the four connection tags.
     */
    public static void addWCPConnReconnect(String serverType, String remoteServerType, String poolName, String remoteIp)
    {
        if (!disableStats)
        {
            try
            {
                StatsDB.addData("wcp_reconnect", serverType, remoteServerType, poolName, remoteIp, 1);
            }
            catch (Exception e)
            {
                logger.info("[Exception][WCPStats - addWCPConnReconnect]" + "[wcp_reconnect][" + e.getMessage() + "]");
            }
        }
    }

    /**
     * status is kept as a tag next to the raw size; no count column is appended.
     */
    public static void addWCPDataSizeStats(String serverType, String remoteServerType, String poolName, String remoteIp, String status, long size)
    {
        if (!disableStats)
        {
            try
            {
                StatsDB.addData("wcp_clientdatasize_range", serverType, remoteServerType, poolName, remoteIp, status, size);
            }
            catch (Exception e)
            {
                logger.info("[Exception][WCPStats - addWCPDataSizeStats]" + "[wcp_clientdatasize_range][" + e.getMessage() + "]");
            }
        }
    }

    /**
     * Writes size as given after the four connection tags, with no count column.
     */
    public static void addBQSize(String serverType, String remoteServerType, String poolName, String remoteIp, int size)
    {
        if (!disableStats)
        {
            try
            {
                StatsDB.addData("wcp_bqsize", serverType, remoteServerType, poolName, remoteIp, size);
            }
            catch (Exception e)
            {
                logger.info("[Exception][WCPStats - addBQSize]" + "[wcp_bqsize][" + e.getMessage() + "]");
            }
        }
    }

    /**
     * Writes to wcp_force_close, a measurement name that differs from the method name, so queries
     * must use wcp_force_close.
     */
    public static void addUnnecessaryClose(String serverType, String remoteServerType, String poolName, String remoteIp)
    {
        if (!disableStats)
        {
            try
            {
                StatsDB.addData("wcp_force_close", serverType, remoteServerType, poolName, remoteIp, 1);
            }
            catch (Exception e)
            {
                logger.info("[Exception][WCPStats - addUnnecessaryClose]" + "[wcp_force_close][" + e.getMessage() + "]");
            }
        }
    }

    /**
     * The stored order differs from the parameter order: servletName and status come before
     * remoteIp, and 1 and time follow.
     */
    public static void addWCPAPIHits(String serverType, String prd, String remoteIp, String servletName, String status, long time)
    {
        if (!disableStats)
        {
            try
            {
                StatsDB.addData("wcp_api_hits", serverType, prd, servletName, status, remoteIp, 1, time);
            }
            catch (Exception e)
            {
                logger.info("[Exception][WCPStats - addWCPAPIHits]" + "[wcp_api_hits][" + e.getMessage() + "]");
            }
        }
    }

    /**
     * Unlike addWCPAPIHits, remoteIp stays ahead of servletName here; the entry again ends with 1
     * and time.
     */
    public static void addWCPSrvHits(String serverType, String remoteServerType, String remoteIp, String servletName, String status, long time)
    {
        if (!disableStats)
        {
            try
            {
                StatsDB.addData("wcp_srv_hits", serverType, remoteServerType, remoteIp, servletName, status, 1, time);
            }
            catch (Exception e)
            {
                logger.info("[Exception][WCPStats - addWCPSrvHits]" + "[wcp_srv_hits][" + e.getMessage() + "]");
            }
        }
    }

    /**
     * isFrwdRequest is a String and is stored as given, as a tag alongside the others, followed by
     * a 1.
     */
    public static void addWCPRequestTimeout(String serverType, String remoteServerType, String poolName, String clusterName, String remoteClusterName, String destIp, String servlet, String isFrwdRequest)
    {
        if (disableStats)
        {
            return;
        }
        try
        {
            StatsDB.addData("wcp_req_timeout", serverType, remoteServerType, poolName, clusterName, remoteClusterName, destIp, servlet, isFrwdRequest, 1);
        }
        catch (Exception e)
        {
            logger.info("[Exception][WCPStats - addWCPRequestTimeout]" + "[wcp_req_timeout][" + e.getMessage() + "]");
        }
    }

    /**
     * Records the old and new cluster version strings side by side with a 1, one entry per call.
     */
    public static void addWCPCVMismatch(String clusterName, String oldClusterVersion, String newClusterVersion)
    {
        if (disableStats)
        {
            return;
        }
        try
        {
            StatsDB.addData("wcp_cv_mismatch", clusterName, oldClusterVersion, newClusterVersion, 1);
        }
        catch (Exception e)
        {
            logger.info("[Exception][WCPStats - addWCPCVMismatch]" + "[wcp_cv_mismatch][" + e.getMessage() + "]");
        }
    }

    /**
     * uri, reqSource and sid are written as tags with a 1; the log line on failure carries no
     * measurement name.
     */
    public static void sendRandomSidCount(String uri, String reqSource, String sid)
    {
        if (disableStats)
        {
            return;
        }
        try
        {
            StatsDB.addData("wcp_randomsid_res", uri, reqSource, sid, 1);
        }
        catch (Exception e)
        {
            logger.info("[Exception][WCPStats - addWCPCVMismatch]" + "[" + e.getMessage() + "]");
        }
    }

    /**
     * Records packetType, filterType, servletOrContext and remoteIp as tags with a 1 per call.
     */
    public static void wcpFilterFailed(String packetType, String filterType, String servletOrContext, String remoteIp)
    {
        if (disableStats)
        {
            return;
        }
        try
        {
            StatsDB.addData("wcp_filter_fail", packetType, filterType, servletOrContext, remoteIp, 1);
        }
        catch (Exception e)
        {
            logger.info("[Exception][WCPStats - wcpFilterFailed]" + "[" + e.getMessage() + "]");
        }
    }

    /**
     * remoteServerType is written first and remoteIp is moved after servlet and uri, so the stored
     * order does not follow the parameter order.
     */
    public static void servletNotFound(String remoteServerType, String remoteIp, String servlet, String uri)
    {
        if (disableStats)
        {
            return;
        }
        try
        {
            StatsDB.addData("wcp_servlet_notfound", remoteServerType, servlet, uri, remoteIp, 1);
        }
        catch (Exception e)
        {
            logger.info("[Exception][WCPStats - servletNotFound]" + "[" + e.getMessage() + "]");
        }
    }

    /**
     * The values follow as size, time, 1, and uri comes before remoteIp, swapped relative to the
     * parameters.
     */
    public static void addWCPAccessLoggerStats(String clusterName, String servlet, String remoteIp, String uri, long size,  long time)
    {
        if (disableStats)
        {
            return;
        }
        try
        {
            StatsDB.addData("wcp_accesslogger", clusterName,servlet, uri, remoteIp,  size, time, 1);
        }
        catch (Exception e)
        {
            logger.info("[Exception][WCPStats - addWCPAccessLoggerStats]" + "[" + e.getMessage() + "]");
        }
    }

    /**
     * Server type and cluster come from DC calls rather than parameters; resCode is stored as a
     * tag, and takenTime is followed by 1.
     */
    public static void addWCPRequestTakenTime(String poolName, String destinationIp, String servlet, String resCode, long takenTime)
    {
        if (disableStats)
        {
            return;
        }
        try
        {
            StatsDB.addData("wcp_request_time", DC.getServertype(), DC.getCluster(), poolName, destinationIp, servlet, resCode, takenTime, 1);
        }
        catch (Exception e)
        {
            logger.info("[Exception][WCPStats - addWCPRequestTakenTime][" + e.getMessage() + "]");
        }
    }

    /**
     * Neither the disableStats switch nor a try/catch applies here, so entries are written even
     * when stats are disabled, and any exception from StatsDB or DC reaches the caller.
     */
    public static void addErrorStats(String errorType, String message)
    {
        StatsDB.addData("wcp_error_monitoring", errorType, DC.getServertype(), DC.getCluster(), message, 1);
    }

    /**
     * Like addErrorStats, this method has no switch check and no catch. DC.getCluster() is
     * inserted between sourceDC and batchID, giving data_type, dc, sourceDC, cluster, batchID, the
     * three numbers, then 1.
     */
    public static void addIDBLoadTestStats(String data_type, String dc, String sourceDC, String batchID, long forward_time, long roundTripTime, long payload_size)
    {
        StatsDB.addData("idbloadtest", data_type, dc, sourceDC, DC.getCluster(), batchID, forward_time, roundTripTime, payload_size, 1);
    }

    /**
     * operation and uri come right after the two DC values, and reqSource moves near the end
     * before sid, so the stored order differs from the parameters; listenerTime and 1 close the
     * entry.
     */
    public static void addServerSessionStats(String operation, String reqSource, String uri, String source, String ip, String poolName, String context, String sid, long listenerTime)
    {
        if (disableStats)
        {
            return;
        }
        try
        {
            StatsDB.addData("wcp_serversession_stats", DC.getServertype(), DC.getCluster(), operation, uri, source, ip, poolName, context, reqSource, sid, listenerTime, 1);
        }
        catch (Exception e)
        {
            logger.info("[Exception][WCPStats - addWCPRequestTakenTime][" + e.getMessage() + "]");
        }
    }
    
    /**
     * The value of DC.getCluster() is inserted after remoteServerType; frwdIps and reqid are each
     * stored as a single string tag, followed by a 1.
     */
    public static void addWCPForwardRequests(String serverType, String remoteServerType, String remoteClusterName,String poolName, String remoteIp,String destinationIp, String servlet, String frwdIps, String reqid)
    {
        if (disableStats)
        {
            return;
        }
        try
        {
            StatsDB.addData("wcp_frwd_requests", serverType, remoteServerType, DC.getCluster(), remoteClusterName, poolName, 
                    remoteIp, destinationIp, servlet, frwdIps, reqid, 1);
        }
        catch (Exception e)
        {
            logger.info("[Exception][WCPStats - addWCPForwardRequests][wcp_frwd_requests][" + e.getMessage() + "]");
        }
    }
    
    /**
     * Writes dataSize with no count column; the tags follow addWCPServerData's order without the
     * communication tag.
     */
    public static void addWCPServerDataSize(String uri, String serverType, String remoteServerType, String clusterName, String remoteClusterName, String context, String remoteIp, String packetType, long dataSize)
    {
        if (disableStats)
        {
            return;
        }
        try
        {
            StatsDB.addData("wcp_serverdata_size", uri, serverType, remoteServerType, clusterName, remoteClusterName, context, remoteIp, packetType, dataSize);
        }
        catch (Exception e)
        {
            logger.info("[Exception][WCPStats - addWCPServerDataSize][wcp_serverdata_size][" + e.getMessage() + "]");
        }
    }
    
    /**
     * Client counterpart of addWCPServerDataSize: the cluster slot comes from DC.getCluster(), and
     * poolName and destinationIp take the places of context and remoteIp.
     */
    public static void addWCPClientDataSize(String uri, String serverType, String remoteServerType, String remoteClusterName, String poolName, String destinationIp, String packetType, long dataSize)
    {
        if (disableStats)
        {
            return;
        }
        try
        {
            StatsDB.addData("wcp_clientdata_size", uri, serverType, remoteServerType, DC.getCluster(), remoteClusterName, poolName, destinationIp, packetType, dataSize);
        }
        catch (Exception e)
        {
            logger.info("[Exception][WCPStats - addWCPClientDataSize][wcp_clientdata_size][" + e.getMessage() + "]");
        }
    }
    
    /**
     * Fills remoteServerType, remoteClusterName, poolName and context with the same literal
     * "cbresponsehandler" and takes serverType from DC.getServertype(); the disableStats check
     * happens in the full overload.
     */
    public static void addWCPHandlerProcessingTime(String handlerName, long processTime){
        addWCPHandlerProcessingTime(DC.getServertype(), "cbresponsehandler", "cbresponsehandler","cbresponsehandler", "cbresponsehandler", handlerName, processTime);
    }
    
    /**
     * The value of DC.getCluster() is placed after remoteServerType, and processTime and 1 follow
     * the handlerName tag.
     */
    public static void addWCPHandlerProcessingTime(String serverType ,String remoteServerType,String remoteClusterName,String poolName,
            String context,String handlerName,long processTime){
        if (disableStats)
        {
            return;
        }
        try
        {
            StatsDB.addData("wcp_handler_processtime", serverType, remoteServerType, DC.getCluster(), remoteClusterName, poolName, context, 
                    handlerName,processTime,1);
        }
        catch (Exception e)
        {
            logger.info("[Exception][WCPStats - addWCPHandlerProcessingTime][wcp_handler_processtime][" + e.getMessage() + "]");
        }
    }
    
    /**
     * Writes an httphits entry with the fixed tags "default", "internal" and "wcp". It skips the
     * disableStats check but still catches any Exception, so it records even when stats are
     * disabled.
     */
    public static void addWCPHits(){
        try
        {
            StatsDB.addData("httphits", DC.getServertype(),"default" ,"internal" ,"wcp",1);
        }
        catch (Exception e)
        {
            logger.info("[Exception][WCPStats - addWCPHits][httphits][" + e.getMessage() + "]");
        }
    }
    
    /**
     * The value of DC.getCluster() is inserted after source, and failedStatus is stored as a
     * string tag before the trailing 1.
     */
    public static void addWCPSecurityFailure(String uri, String source, String poolName, String context, String remoteIp, String failedStatus){
        if (disableStats)
        {
            return;
        }
        try
        {
            StatsDB.addData("wcp_security_failure",uri, source, DC.getCluster(),poolName, context,remoteIp,failedStatus,1);
        }
        catch (Exception e)
        {
            logger.info("[Exception][WCPStats - addWCPSecurityFailure][wcp_security_failure][" + e.getMessage() + "]");
        }
    }
    
    /**
     * The local server type and cluster from DC come first, interleaved with remoteServerType,
     * then the remote pool details, with initTime and 1 at the end.
     */
    public static void addConnPoolTime(String remoteServerType ,String remoteClusterName, String poolName,String context, long initTime)
    {
        if (disableStats)
        {
            return;
        }
        try
        {
            StatsDB.addData("wcp_connpool_time", DC.getServertype(), remoteServerType, DC.getCluster(), 
                    remoteClusterName, poolName, context, initTime, 1);
        }
        catch (Exception e)
        {
            logger.info("[Exception][WCPStats - addConnPoolTime][wcp_connpool_time][" + e.getMessage() + "]");
        }
    }
}
