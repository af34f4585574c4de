/*
 * Turns debug mode on or off for one queue of a task engine through TaskExecutorService. "start"
 * needs an integer queueid and takes an optional duration. "stop" needs only queueid. Bad input is
 * logged and reported rather than thrown.
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TESDebugHandler extends WmsRuntime{
    private Logger logger = Logger.getLogger(TESDebugHandler.class.getName());
    
    @Override
    public Hashtable getInfo(Hashtable prams) {
        Hashtable returnHash = new Hashtable();
        String opr = (String)prams.get("opr");
        String tmName = (String)prams.get("taskmanager");
        String teName = (String)prams.get("taskengine");
        try{
            // A missing opr throws here. The outer catch logs it and returns an empty table.
            if(opr.equals("start")) {// No I18N
                try {
                    // A missing or non-numeric queueid throws NumberFormatException, which the
                    // inner catch turns into "invalid parameters".
                    int queueid = Integer.parseInt((String)prams.get("queueid"));
                    long duration;
                    try {
                        duration = Long.parseLong((String)prams.get("duration"));
                    }
                    catch(Exception e) {
                        // The duration defaults to 900000 when it is absent or not a valid long.
                        duration = 900000L;
                    }
                    returnHash.put("Status", TaskExecutorService.enableDebug(tmName, teName, queueid, duration));
                }
                catch(Exception e) {
                    logger.log(Level.SEVERE, "VS --> TESDebugHandler Exception ",e);
                    returnHash.put("Status", "invalid parameters");// No I18N
                }
            }
            else if(opr.equals("stop")) {// No I18N
                try {
                    int queueid = Integer.parseInt((String)prams.get("queueid"));
                    returnHash.put("Status", TaskExecutorService.disableDebug(tmName, teName, queueid));
                }
                catch(Exception e){
                    logger.log(Level.SEVERE, "VS --> TESDebugHandler Exception ",e);
                    // For stop, the failure text is stored under the key "?" instead of "Status".
                    returnHash.put("?", "invalid parameters"); // No I18N
                }
            }
            else{
                returnHash.put("Status", "invalid opr");
            }
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "VS --> TESDebugHandler Exception ",e);
        }
        return returnHash;
    }
    
}
