package com.adventnet.wms.common.components.event;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.common.components.event.constants.WmsEventStatsConstants;

/**
 * Told by WmsEvent when an event is created, wrapped into text or has a tracked method invoked.
 */
public interface WmsEventMetricListener {

	void onCreation(WmsEventStatsConstants.EventCreation ec, WmsEvent event);

	void onWrap(WmsEventStatsConstants.EventWrap ew, WmsEvent event);

	void onMethodInvocation(WmsEventStatsConstants.EventMethodInvocation emi, WmsEvent event);
}
