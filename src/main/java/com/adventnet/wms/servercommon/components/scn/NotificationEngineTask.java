/*
 * Contract for a task that handles a WMSServiceCBEvent, with separate hooks for its success,
 * failure and timeout outcomes.
 */
package com.adventnet.wms.servercommon.components.scn;

import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;

public interface NotificationEngineTask {

    boolean handle(WMSServiceCBEvent event);

    void handleSuccess(WMSServiceCBEvent event);

    void handleFailure(WMSServiceCBEvent event);


    void handleTimeOut(WMSServiceCBEvent event);

}
