/*
 * Static registry of status-reporting components, keyed by the name each one reports. A summary
 * call collects every registered component's status into one table. Named lookups return that
 * component's detailed status, or the detail for one of its subcomponents.
 */
package com.adventnet.wms.servercommon.components.executor;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StatusCollector {
    private static ConcurrentHashMap<String, AbsStatusCollector> componentInventory = new ConcurrentHashMap<String, AbsStatusCollector>();

    public static void register(AbsStatusCollector component)
    {
        // A second component with the same name replaces the first.
        componentInventory.put(component.getName(), component);
    }

    public static Hashtable<String, Object> getStatus()
    {
    	Hashtable<String, Object> componentStatusDetails = new Hashtable<String, Object>();

    	// The table is filled from the live concurrent map, so components registered during the
    	// loop may or may not appear.
    	for(Map.Entry<String,AbsStatusCollector> entry : componentInventory.entrySet()) {
            componentStatusDetails.put(entry.getKey(), entry.getValue().getStatus());
        }

        return componentStatusDetails;
    }

    public static LinkedHashMap<String, Object> getStatus(String componentName)
    {
        // An unknown name yields null rather than an exception. The same check guards the
        // subcomponent variant.
        if(!isComponentRegistered(componentName)) {
            return null;
        }

        return componentInventory.get(componentName).getDetailedStatus();
    }

    public static LinkedHashMap<String, Object> getStatus(String componentName, String subComponentName)
    {
        if(!isComponentRegistered(componentName)) {
            return null;
        }

        return componentInventory.get(componentName).getDetailedStatus(subComponentName);
    }

    public static boolean isComponentRegistered(String componentName)
    {
        return componentInventory.containsKey(componentName);
    }
}
