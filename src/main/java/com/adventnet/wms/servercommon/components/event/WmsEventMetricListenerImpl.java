/*
 * Each event creation, wrap or method invocation adds one count under "wms_events_usage" in the
 * stats store. The count is tagged with the cluster, the operation kind, the specific callback
 * constant's name, and the event's manager, task engine and task name. All three callbacks check
 * the stats-enabled flag first and return without reading the event when stats are off. So the
 * event argument is only dereferenced when stats are on.
 */
package com.adventnet.wms.servercommon.components.event;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.common.components.event.WmsEventMetricListener;
import com.adventnet.wms.common.components.event.constants.WmsEventStatsConstants;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

/**
 * Records event usage metrics upon event creation / wrap / method invocation.
 */

public class WmsEventMetricListenerImpl implements WmsEventMetricListener {
    /**
     * Placeholder tag used when the event's manager, task engine or task name is null, so every
     * data point carries all six tags.
     */
    private static final String UNKNOWN = "UNKNOWN";
    public void onCreation(WmsEventStatsConstants.EventCreation ec, WmsEvent event) {
        if(!StatsConf.isWmsEventStatsEnabled()) return;
        // Arguments go in the same order in all three callbacks, so points from creation, wrap and
        // invocation share one tag layout and differ only in the operation and constant name.
        StatsDB.addData("wms_events_usage",
                DC.getCluster(),
                WmsEventStatsConstants.EventCreation.getOperationName(),
                ec.getName(),
                event.getManager() != null ? event.getManager() : UNKNOWN,
                event.getTaskEngine() != null ? event.getTaskEngine() : UNKNOWN,
                event.getTaskName() != null ? event.getTaskName() : UNKNOWN,
                1
        );
    }

    public void onWrap(WmsEventStatsConstants.EventWrap ew, WmsEvent event) {
        if(!StatsConf.isWmsEventStatsEnabled()) return;
        StatsDB.addData("wms_events_usage",
                DC.getCluster(),
                WmsEventStatsConstants.EventWrap.getOperationName(),
                ew.getName(),
                event.getManager() != null ? event.getManager() : UNKNOWN,
                event.getTaskEngine() != null ? event.getTaskEngine() : UNKNOWN,
                event.getTaskName() != null ? event.getTaskName() : UNKNOWN,
                1
        );
    }

    public void onMethodInvocation(WmsEventStatsConstants.EventMethodInvocation emi, WmsEvent event) {
        if(!StatsConf.isWmsEventStatsEnabled()) return;
        StatsDB.addData("wms_events_usage",
                DC.getCluster(),
                WmsEventStatsConstants.EventMethodInvocation.getOperationName(),
                emi.getName(),
                event.getManager() != null ? event.getManager() : UNKNOWN,
                event.getTaskEngine() != null ? event.getTaskEngine() : UNKNOWN,
                event.getTaskName() != null ? event.getTaskName() : UNKNOWN,
                1
        );
    }
}
