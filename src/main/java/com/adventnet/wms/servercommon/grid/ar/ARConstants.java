/*
 * Defines the integer codes, display labels and map keys used by the AR classes, plus small
 * lookups that turn codes into labels. Status codes come in two ranges: 100/101 for prepare and
 * 200/201 for perform. statusMap gives a message for each of these four codes, and
 * isValidStatusCode checks that a code belongs to the range of a named operation. The key strings
 * name entries in the maps built by ARModuleStat and by modules. AR_ORDER and MODULE_ORDER fix an
 * order for those keys. Static initialisers fill every map and list when the class loads.
 */
package com.adventnet.wms.servercommon.grid.ar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ARConstants {

    public static final int SERVERMODE_OLD = 1;
    public static final int SERVERMODE_NEW = 2;
    
    /**
     * getExecutionType turns these codes into labels. ARModuleStat starts a sequential module at
     * stage 0 and leaves a parallel one at -1.
     */
    public static final int EXECUTION_TYPE_PARALLEL = 1;
    public static final int EXECUTION_TYPE_SEQUENTIAL = 2;
    public static final double PROGRESS_PERCENTAGE = 17.0;
    /**
     * These equal Prepare.COMPLETED (100) and Prepare.FAILED_AND_ABORT (101), so statusMap labels
     * them as prepare outcomes.
     */
    public static final int AR_COMPLETED = 100;
    public static final int AR_FAILED = 101;
    /**
     * The map is made unmodifiable once the static block fills it. A lookup of any other code
     * yields null.
     */
    private static Map<Integer, String> statusMap = null;
    static {
        Map<Integer, String> map = new HashMap<Integer, String>();
        map.put(AR_COMPLETED, "Prepare Completed");
        map.put(AR_FAILED, "Prepare Failed");
        map.put(Perform.COMPLETED, "Perform Completed");
        map.put(Perform.FAILED_AND_ABORT, "Perform Failed");
        statusMap = Collections.unmodifiableMap(map);
    }
    /**
     * Returns null for codes outside 100, 101, 200 and 201. For example, 102 gives null.
     */
    public static String getStatusMessage(int code)
    {
        return statusMap.get(code);
    }
    /**
     * Returns null for any type other than 1 or 2, and ARModuleStat stores that result as its type
     * label.
     */
    public static String getExecutionType(int type)
    {
        switch(type) {
            case ARConstants.EXECUTION_TYPE_PARALLEL: return "Parallel";
            case ARConstants.EXECUTION_TYPE_SEQUENTIAL: return "Sequential";
        }
        return null;
    }
    /**
     * Labels that ARModuleStat stores per operation. NO_OPERATIONS is the value each slot starts
     * with.
     */
    public static class Status {
        public static final String YET_TO_START = "Yet to Start";
        public static final String STARTED = "Started";
        public static final String COMPLETED = "Completed";
        public static final String INPROGRESS = "Inprogress";
        public static final String FAILED = "Failed";
        public static final String NO_OPERATIONS = "No operation";
    }

    public static class Operation {
        public static final int PREPARE = 1;
        public static final int PERFORM = 2;
        /**
         * The LinkedHashMap keeps insertion order, so values() yields Prepare then Perform.
         * ARModuleStat copies that order to give Prepare index 0 and Perform index 1.
         */
        public static Map<Integer, String> operationsMap = null;

        static {
            Map<Integer, String> operationMap = new LinkedHashMap<Integer, String>();
            operationMap.put(PREPARE, "Prepare");
            operationMap.put(PERFORM, "Perform");
            operationsMap = Collections.unmodifiableMap(operationMap);
        }

    }

    /**
     * Codes a module passes to ARManager.updateStatus when an operation ends, as TestModule does.
     */
    public static class Prepare {
        public static final int COMPLETED = 100;
        public static final int FAILED_AND_ABORT = 101;
    }

    public static class Perform {
        public static final int COMPLETED = 200;
        public static final int FAILED_AND_ABORT = 201;
    }

    public static class Module {
        public static final int BUFFEREDQUEUE = 101;
        public static final int TASKMANAGER = 102;
        public static final int WCP = 103;
        public static final int ROCKSDB = 104;
        public static final int TOMCAT = 105;
        public static final int SCN = 106;
    }

    /**
     * Ordered stage codes from 1 to 6. FAILED is negative, so it sits outside that sequence.
     */
    public static class Progress {
        public static final int STARTED = 1;
        public static final int NOTIFIED_AR_START = 2;
        public static final int PREPARE = 3;
        public static final int PERFORM = 4;
        public static final int NOTIFIED_NEW = 5;
        public static final int COMPLETED = 6;
        public static final int FAILED = -1;
    }
    /**
     * Matches op against the labels "Prepare" and "Perform" using equals. For example, (200,
     * "Prepare") gives false and (201, "Perform") gives true. Any other op, including null, gives
     * false.
     */
    public static boolean isValidStatusCode(int statusCode, String op)
    {
        if(Operation.operationsMap.get(Operation.PREPARE).equals(op)) {
            if(statusCode != Prepare.COMPLETED && statusCode != Prepare.FAILED_AND_ABORT)
                return false;
        } else if(Operation.operationsMap.get(Operation.PERFORM).equals(op)) {
            if(statusCode != Perform.COMPLETED && statusCode != Perform.FAILED_AND_ABORT)
                return false;
        } else
            return false;
        return true;
    }
    public static class WCP {
        public static final String AR_URI = "/grid/ar";
        public static final String AR_CONTEXT = "default_ar";
        public static final String ARDISPATCHER = "ardispatcher";
    }

    /**
     * Keys used in the detail and progress maps built by ARModuleStat and filled by modules.
     */
    public static final String PROGRESS = "Progress";
    public static final String TITLE = "Title";
    public static final String USER = "User";
    public static final String TYPE = "Type";
    public static final String ORDER = "_order";
    public static final String STAGE = "stage";
    public static final String STORE = "__store";
    public static final String OLD_IP = "OldIP";
    public static final String STATUS = "Status";
    public static final String STIME = "stime";
    public static final String END_TIME = "EndTime";
    public static final String DURATION = "Duration";
    public static final String OPERATION = "Operation";
    public static final String START_TIME = "StartTime";
    public static final String PROGRESS_MAP = "progressMap";
    public static final String TOTAL_DURATION = "TotalDuration";
    public static final String REPLACEMENT_IP = "ReplacementIP";
    public static final String OVER_ALL_STATUS = "OverAllStatus";
    public static final String PARALLEL_MODULES = "ParallelModules";
    public static final String DURATION_IN_MILLIS = "DurationMillis";
    public static final String SEQUENTIAL_MODULES = "SequentialModules";

    /**
     * The reference is final but the list stays mutable. Its contents come only from the static
     * block below.
     */
    public static final List<String> AR_ORDER = new ArrayList<String>();

    /**
     * ARModuleStat serialises this list into a module's non-admin details under the ORDER key.
     */
    public static final List<String> MODULE_ORDER = new ArrayList<String>();

    static {
        // Insertion order here is the key order consumers receive.
        AR_ORDER.add(ARConstants.START_TIME);
        AR_ORDER.add(ARConstants.DURATION);
        AR_ORDER.add(ARConstants.TITLE);
        AR_ORDER.add(ARConstants.STATUS);
        AR_ORDER.add(ARConstants.PROGRESS);
        AR_ORDER.add(ARConstants.PARALLEL_MODULES);
        AR_ORDER.add(ARConstants.SEQUENTIAL_MODULES);
        AR_ORDER.add(ARConstants.OLD_IP);
        AR_ORDER.add(ARConstants.REPLACEMENT_IP);
        AR_ORDER.add(ARConstants.USER);

        MODULE_ORDER.add(ARConstants.START_TIME);
        MODULE_ORDER.add(ARConstants.DURATION);
        MODULE_ORDER.add(ARConstants.PROGRESS);
        MODULE_ORDER.add(ARConstants.STATUS);
        MODULE_ORDER.add(ARConstants.END_TIME);
        MODULE_ORDER.add(ARConstants.TYPE);
    }
}
