/*
 * Declares callbacks that take a name or a string map and return a boolean outcome.
 */
package com.adventnet.wms.servercommon.grid;

import java.util.Map;

public interface GridEventHandler {
   
    public boolean handleCVChange(String cvName);
    public boolean handleNotification(String notificationName);
    public boolean handleSwitch(Map<String,String>switchDetailsMap);
    
}
