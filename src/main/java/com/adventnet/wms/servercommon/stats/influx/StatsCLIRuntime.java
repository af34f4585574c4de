/*
 * Serves stats commands from a command line: getInfo reads the opr parameter, calls StatsDB,
 * StatsDispatchManager or StatsCollector, and fills a Hashtable that is returned as the reply. A
 * missing opr falls back to the status report. The block, unblock, update and statvalue operations
 * read statkey as a list parsed by CommonUtil.getList and handle each key separately. Usage hints
 * and errors are returned as entries in the same table rather than thrown; any exception escaping
 * an operation is logged and becomes a generic Error entry.
 */
package com.adventnet.wms.servercommon.stats.influx;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.servercommon.runtime.WmsRuntime;
import com.adventnet.wms.servercommon.util.WMSUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StatsCLIRuntime extends WmsRuntime {

    private static final Logger LOGGER = Logger.getLogger(StatsCLIRuntime.class.getName());

    @Override
    public Hashtable getInfo(Hashtable params) {
        Hashtable details = new Hashtable();
        try {
            String opr = (String) params.get("opr");
            if (opr == null) {
                getStatsDBStatus(details);
            } else {
                // There is no default case, so an unrecognised opr returns an empty table.
                switch (opr) {
                    case "status":
                        getStatsDBStatus(details);
                        break;
                    case "statkeys":
                        details.put("StatKeys", StatsDB.getStatKeys());
                        break;
                    case "data":
                        // Concatenating with "" turns a missing statkey into the text "null"
                        // instead of null, so getStats always receives a non-null string.
                        String statKey = "" + params.get("statkey");
                        details.put("statKey", StatsDB.getStats(statKey));
                        break;
                    case "block":
                        statKey = (String) params.get("statkey");
                        if (!CommonUtil.isEmpty(statKey)) {
                            // The caller's _zuid parameter is passed along with every key in the
                            // list.
                            blockStatkey(statKey, (String) params.get("_zuid"), details);
                        } else {
                            details.put("Block stats", "No statsKey provided. Use -sk with comma separated statsKey (if needed) along with -opr key");
                        }
                        break;
                    case "unblock":
                        statKey = (String) params.get("statkey");
                        if (!CommonUtil.isEmpty(statKey)) {
                            unblockStatKey(statKey, details);
                        } else {
                            details.put("UnBlock stats", "No statsKey provided. Use -sk with comma separated statsKey (if needed) along with -opr key");
                        }
                        break;
                    case "blklist":
                        listBlockedStatsKey(details);
                        break;
                    case "unblockall":
                        clearAllBlockedStatsKey(details);
                        break;
                    case "update":
                        statKey = (String) params.get("statkey");
                        String statValue = (String) params.get("statvalue");
                        if (!CommonUtil.isEmpty(statKey) && !CommonUtil.isEmpty(statValue)) {
                            // The details table is handed to StatsDB so that it can add its own
                            // result entries.
                            StatsDB.loadInStatsDB(statKey, statValue, details);
                        } else {
                            details.put("Update stats", "-sk -> statKey && -sv -> statValue should not be empty");
                        }
                        break;
                    case "statvalue":
                        statKey = (String) params.get("statkey");
                        showStatValues(statKey, details);
                        break;
                    case "liststattypefromdispatcher":
                        details.put("StatType",StatsDispatchManager.listStatTypeFromDispatcher());
                        break;
                    case "readqlogthres":                        
                        if (params.containsKey("time")) {
                            try {
                                // The value may be any object; appending "" converts it to text
                                // first, so a missing or non-numeric value throws
                                // NumberFormatException, which is caught below.
                                int time = Integer.parseInt(params.get("time")+"");
                                // Inclusive range: 10 and 60 are accepted, while 9 or 61 leave the
                                // threshold unchanged and add an Error entry.
                                if (time >= 10  && time <= 60) {
                                    StatsDB.setReadQueryLogThreshold(time);
                                }else{
                                    details.put("Error","-time should be between 10 and 60");
                                }
                            }catch(Exception e){
                                details.put("Error","-time should be between 10 and 60");
                            }
                        } else {
                            details.put("Error","-time must be provided to set threshold and should be between 10 and 60");
                        }
                        // This runs after every branch above, so the reply always shows the
                        // threshold now in effect, and calling without -time works as a read.
                        details.put("readqlogthres", StatsDB.getReadQueryLogThreshold()+" secs");
                }
            }
        } catch (Exception e) {
            // Failures such as a non-String parameter failing a cast land here, so the caller sees
            // only a generic message and the detail stays in the log.
            LOGGER.log(Level.SEVERE, "PS --> Something went wrong", e);
            details.put("Error", "Exception occurred");
        }
        return details;
    }
    
    /**
     * A key whose value is empty by CommonUtil.isEmpty is reported as "Not defined..." rather than
     * being left out of the reply.
     */
    private void showStatValues(String statKeyList, Hashtable details) {
        if (!CommonUtil.isEmpty(statKeyList)) {
            List<String> statKeys = CommonUtil.getList(statKeyList);
            for (String statKey : statKeys) {
                String statValue = StatsDB.getStatsValue(statKey);
                if (!CommonUtil.isEmpty(statValue)) {
                	details.put(statKey, statValue);
                } else {
                	details.put(statKey, "Not defined...");
                }
            }
        }
        else {
        	details.put("Show statValue", "-sk -> statKey should not be empty");
        }
    }

    /**
     * Each entry holds whatever object its source returns, so the reply mixes value types under
     * these four labels.
     */
    private static void getStatsDBStatus(Hashtable details) {
        details.put("Network Status", StatsDispatchManager.getNetworkStats());
        details.put("Error Details", StatsDispatchManager.getErrorStats());
        details.put("Dispatcher Status", StatsDispatchManager.getDispatcherThreadStatus());
        details.put("Stats Collector", StatsCollector.getStatus());
    }

    /**
     * Keys are blocked one at a time; an exception stops the remaining keys, while keys already
     * blocked stay blocked and the reply gets one Exception entry naming the whole list.
     */
    private static void blockStatkey(String statsKeyList, String zuid, Hashtable<String, String> details) {
        try {
            List<String> statsKeys = CommonUtil.getList(statsKeyList);
            for (String statKey : statsKeys) {
                if (!CommonUtil.isEmpty(statKey)) {
                    StatsDB.blockStatKey(statKey, zuid, details);
                }
            }
        } catch (Exception exception) {
            // The logged method name comes from the innermost stack frame of the exception, which
            // may be a callee rather than this method.
            LOGGER.log(Level.SEVERE, "STATS_ERROR --> Error in " + exception.getStackTrace()[0].getMethodName() + " method with param of statKey -> " + statsKeyList + " :: with exception ", exception);
            details.put("Exception", "Cannot add to block stats list while adding : " + statsKeyList);
        }
    }

    /**
     * A false result from StatsDB.unblockStatKey is reported for that key alone; unlike blocking,
     * an exception here is not caught locally and reaches getInfo's handler.
     */
    private static void unblockStatKey(String statsKeyList, Hashtable details) {
        List<String> statsKeys = CommonUtil.getList(statsKeyList);
        for (String statKey : statsKeys) {
            if (!CommonUtil.isEmpty(statKey)) {
                if (StatsDB.unblockStatKey(statKey)) {
                    details.put(statKey, "Unblocked");
                } else {
                    details.put(statKey, "Stat must be already blocked in order to unblock it");
                }
            }
        }
    }

    /**
     * Each value list must hold the block time as a Long in epoch millis at index 0 and the
     * blocking user as a String at index 1; any other types make the casts throw.
     */
    private static void listBlockedStatsKey(Hashtable details) {
        ConcurrentHashMap<String, ArrayList<Object>> statsKeyMap = StatsDB.listBlockStatsKey();
        ConcurrentHashMap<String, ConcurrentHashMap<String, String>> result = new ConcurrentHashMap<String, ConcurrentHashMap<String, String>>();
        if (statsKeyMap.size() == 0) {
            details.put("Block Stats List", "No stats blocked");
        } else {
            // One clock reading is shared by all entries so their durations are measured from the
            // same instant; for example, blocked at 1,000 ms with now at 61,000 ms gives 60,000 ms
            // to getDuration.
            long currentTime  = System.currentTimeMillis();
            for (String statKey : statsKeyMap.keySet()) {
                ArrayList<Object> userDetail = statsKeyMap.get(statKey);
                long blockedTime = (long) userDetail.get(0);
                ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
                map.put("Time", WMSUtil.HumanReadable.getTime(blockedTime));
                map.put("Since", WMSUtil.HumanReadable.getDuration(currentTime-blockedTime));
                map.put("By", (String) userDetail.get(1));
                result.put(statKey, map);
            }
            details.put("Block Stats List", result);
        }
    }

    private static void clearAllBlockedStatsKey(Hashtable<String, String> details) {
        // StatsDB returns the keys it cleared, and each one is reported as Unblocked.
        Set<String> blockStatsKey = StatsDB.clearAllBlockStatsKey();
        // An empty set gets one summary entry instead of per-key entries.
        if (blockStatsKey != null && blockStatsKey.size()==0) {
            details.put("Block Stats List", "No stats blocked");
            return;
        }
        for (String statKey : blockStatsKey) {
            details.put(statKey, "Unblocked");
        }
    }
}
