/*
 * Runtime front end to StatusCollector. With no componentname, it returns every component's
 * summary. With a registered componentname, it returns that component's detail. Adding
 * subcomponentname narrows this to that subcomponent. An unknown component gets an Error entry
 * instead.
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StatusCollectorRuntime extends WmsRuntime {

    private static Logger logger = Logger.getLogger(StatusCollectorRuntime.class.getName());

    @Override
    public Hashtable<String, Object> getInfo(Hashtable params)
    {
        Hashtable<String, Object> statusData = new Hashtable<String, Object>();
        String componentName = (String)params.get("componentname");
        String subComponentName = (String)params.get("subcomponentname");
        try{
            if(componentName != null) {
                if(StatusCollector.isComponentRegistered(componentName)) {
                    if(subComponentName != null) {
                        // The result is keyed by the subcomponent name, not the component name.
                        // Hashtable rejects null values, so a null detail here throws and ends in
                        // the catch.
                        statusData.put(subComponentName, StatusCollector.getStatus(componentName, subComponentName));
                    }
                    else{
                        statusData.put(componentName, StatusCollector.getStatus(componentName));
                    }
                }
                else{
                    statusData.put("Error", "Such Component does not exist");
                }
            }
            else{
               // The collector's own table replaces the empty local one, so component names become
               // the top-level keys.
               statusData = StatusCollector.getStatus();
            }
        }
        catch(Exception e) {
            // After the log, whatever is in statusData is returned, which may be empty.
            logger.log(Level.SEVERE, "HR--> Error while invoking StatusCollectorRuntime with cName-->" + componentName + "scName-->" + subComponentName + "...", e);
        }
        return statusData;
    }
}
