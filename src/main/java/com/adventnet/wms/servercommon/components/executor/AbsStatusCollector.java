/*
 * Contract for components that report their name plus a summary status, a full detailed status and
 * a detailed status for one named item, each as an insertion-ordered map.
 */
package com.adventnet.wms.servercommon.components.executor;

import java.util.LinkedHashMap;

public abstract class AbsStatusCollector {
    abstract public LinkedHashMap<String, Object> getStatus();

    abstract public LinkedHashMap<String, Object> getDetailedStatus();

    abstract public LinkedHashMap<String, Object> getDetailedStatus(String name);

    abstract public String getName();


}
