/*
 * Holds three readable status and list labels plus two lowercase underscore error keys, all
 * matched as exact text.
 */
package com.adventnet.wms.servercommon.constants;

public class StatsConstants {

    public final static String UNBLOCKED_SUCCESS = "UnBlocked Successfully";
    public final static String UNBLOCKED_FAILURE = "UnBlocked Failure";
    public final static String STATS_BLOCK_LIST = "Block Stats List";

    public final static String STATS_ERROR = "stats_error";
    public final static String INFLUX_ERROR = "influx_http_error";
}
