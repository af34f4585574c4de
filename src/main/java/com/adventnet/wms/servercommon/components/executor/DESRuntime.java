/*
 * Runtime hook that retunes a named deferred engine's timings from request parameters. Parameter
 * "dt" sets the deferred time and "it" sets the interval, both through DeferredExecutorService.
 * Each result string is returned under "DeferredTime" or "IntervalTime".
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DESRuntime extends WmsRuntime {
    private static Logger logger = Logger.getLogger(DESRuntime.class.getName());

    @Override
    public Hashtable getInfo(Hashtable params) {
        Hashtable returnHash = new Hashtable();
        // String concatenation turns an absent "de" into the text "null" rather than a null
        // reference.
        String deName = "" + params.get("de");
        if (params.get("de") != null || params.get("tmName") != null) {
            try {
                // Parameters are applied in order, so a valid "dt" followed by a non-numeric "it"
                // keeps the DeferredTime result and also adds the error entry.
                if (params.containsKey("dt")) {
                    long time = Long.parseLong("" + params.get("dt"));
                    String result = DeferredExecutorService.setDeferredTime(deName, time);
                    returnHash.put("DeferredTime", result);
                }
                if (params.containsKey("it")) {
                    long time = Long.parseLong("" + params.get("it"));
                    String result = DeferredExecutorService.setIntervalTime(deName, time);
                    returnHash.put("IntervalTime", result);
                }
            } catch (NumberFormatException e) {
                returnHash.put("result ", "invaild parameters");
                logger.log(Level.SEVERE,"VS_DES --> NumberFormatException ",e);
            } catch (Exception e) {
                logger.log(Level.SEVERE,"VS_DES --> Exception in DESRuntime ",e);
            }
        }
        return returnHash;
    }
}
