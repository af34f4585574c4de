/*
 * Blocks or unblocks task execution through TaskExecutorService at the level of a task manager, a
 * task engine, a task, a prd or an rkey. Without "opr", it returns the current blocked status.
 * Every branch reports its outcome under "Status". Only requests carrying "opr" are logged.
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Logger;

public class TESBlockingHandler extends WmsRuntime {

    private Logger logger = Logger.getLogger(TESBlockingHandler.class.getName());

    @Override
    public Hashtable getInfo( Hashtable prams ) {
        Hashtable returnHash = new Hashtable();
        // prams must not be null: nothing in this method catches the exception that would follow.
        String opr = (String) prams.get("opr");

        String tmName = (String) prams.get("taskmanager");
        String teName = (String) prams.get("taskengine");
        String taskName = (String) prams.get("task");
        String rkey = (String) prams.get("rkey");// No I18N
        String prd = (String) prams.get("prd");// No I18N

        //This request is to get the all blocked tasks.
        if(opr == null) {
            Map map = TaskExecutorService.getBlockedStatus();
            // An empty blocked map is shown as "None" rather than as an empty map.
            if(map.isEmpty()) {
                returnHash.put("Status","None");
            } else {
                returnHash.put("Status", map);
            }
        }
        else if(opr.equals("block")) {
            // With neither rkey nor prd, the most specific name sent picks the scope. For example,
            // taskmanager=A plus task=X but no taskengine blocks all of manager A, and X is
            // ignored.
            if(rkey == null && prd == null) {
                if(tmName == null) {
                    returnHash.put("Status","invalid TaskManager");
                } else if(teName == null) {
                    returnHash.put("Status",TaskExecutorService.blockManager(tmName));
                } else if(taskName == null) {
                    returnHash.put("Status",TaskExecutorService.blockEngine(tmName, teName));
                } else {
                    returnHash.put("Status",TaskExecutorService.blockTask(tmName, teName, taskName));
                }
            } else if(prd != null) {
                returnHash.put("Status", TaskExecutorService.blockPrd(tmName, teName, taskName, prd));
            } else {
                returnHash.put("Status", TaskExecutorService.blockRkey(tmName, teName, taskName, rkey));
            }
        }
        else if(opr.equals("unblock")) {
            // Same selection rules as block, with each call swapped for its unblock counterpart.
            if(rkey == null && prd == null) {
                if(tmName == null) {
                    returnHash.put("Status","invalid TaskManager");
                } else if(teName == null) {
                    returnHash.put("Status",TaskExecutorService.unblockManager(tmName));
                } else if(taskName == null) {
                    returnHash.put("Status",TaskExecutorService.unblockEngine(tmName, teName));
                } else {
                    returnHash.put("Status",TaskExecutorService.unblockTask(tmName, teName, taskName));
                }
            } else if(prd != null) {
                returnHash.put("Status", TaskExecutorService.unblockPrd(tmName, teName, taskName, prd));
            } else {
                returnHash.put("Status", TaskExecutorService.unblockRkey(tmName, teName, taskName, rkey));
            }
        }
        else {
            returnHash.put("Status","invalid opr");
        }
        // Plain status reads carry no opr and are not logged, which keeps the log limited to
        // changes.
        if(opr != null) {
            logger.info("VS --> TESBlockingHandler prams " + prams);
            logger.info("VS --> TESBlockingHandler request opr -" + opr + 
            " tmName - " + tmName + " teName - " + teName + " taskName - " + taskName + 
            " rkey - " + rkey + " prd - " + prd + " result - " + returnHash.get("Status")); // No I18N
        }
        return returnHash;
    }
}
