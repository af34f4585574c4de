/*
 * Changes the java.util.logging level of either a whole package or one named logger in response to
 * a runtime request. The requested level is checked against a fixed list of level names and then
 * parsed into a Level. The work is handed to LogLevelChange, and its result table is returned as
 * is.
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.servercommon.logging.LogLevelChange;
import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;

/**
 * This class is responsible for changing Log - Level
 *
 */
public class LogLevelRuntime  extends WmsRuntime {

    /**
     * Holds the nine standard Level names. Checking against this list rejects anything else,
     * including numeric strings that Level.parse alone would accept.
     */
    private static ArrayList<String> level = new ArrayList<String>();
    
    static {
        level.add("OFF");
        level.add("SEVERE");
        level.add("WARNING");
        level.add("INFO");
        level.add("CONFIG");
        level.add("FINE");
        level.add("FINER");
        level.add("FINEST");
        level.add("ALL");
    }
    
    @Override
    public Hashtable getInfo( Hashtable params ) {
        Hashtable returnHash = new Hashtable();
        String levelToChange = (String) params.get("level");
        if (CommonUtil.isEmpty(levelToChange)) {
            // A missing or empty level turns logging OFF for the target.
            levelToChange = "OFF";
        }
        // The value is upper-cased before the check, so "fine" is accepted and parsed as FINE.
        if (!level.contains(levelToChange.toUpperCase())) {
            returnHash.put("Status", "Invalid Level");
            return returnHash;
        }
        // "package" is checked first, so if both keys are sent, "loggername" is ignored.
        if (params.containsKey("package")) {
            String packageName = (String) params.get("package");
            returnHash = LogLevelChange.changeLevelForPackage(packageName, Level.parse(levelToChange.toUpperCase()));
        } else if (params.containsKey("loggername")) {
            String loggerName = (String) params.get("loggername");
            returnHash = LogLevelChange.changeLevelOfAFile(loggerName, Level.parse(levelToChange.toUpperCase()));
        } else {
            returnHash.put("Status", "Params must contain packageName or loggername");
        }
        return returnHash;
    }

}
