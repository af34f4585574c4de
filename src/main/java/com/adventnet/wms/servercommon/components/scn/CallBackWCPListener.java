/*
 * Handles results of outbound WCP callback requests: a normal response is ignored, while an error
 * response is turned back into a callback event. That event carries the WCP response code, is
 * passed to NotificationExecutorService.updateResponse and is counted in the "scn_reponse" stats.
 */
package com.adventnet.wms.servercommon.components.scn;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.components.net.callback.WCPResponseCBListener;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

public class CallBackWCPListener implements WCPResponseCBListener {

    private boolean isResponseEnabled;
    CallBackWCPListener(boolean isResponseEnabled) {
        this.isResponseEnabled = isResponseEnabled;
    }

    @Override
    public void onResponse(WCPRequest request, WCPResponse response) {
    }

    @Override
    public void onError(WCPRequest request, WCPResponse response) {
        // The event is rebuilt from the request payload, so the request data must hold a
        // serialized WMSServiceCBEvent.
        WMSServiceCBEvent event = HttpDataWraper.getWMSServiceCBEvent(request.getData());
        event.setResponseCode(response.getResponseCode());
        NotificationExecutorService.updateResponse(event);
        // Adds a count of 1 per error, with values given in the same order as the "scn_reponse"
        // definition: api, prd, category, listener, response code, then app server IP.
        StatsDB.addData("scn_reponse", event.getAPIName(), event.getPrd(), event.getCategory(), event.getListener(),event.getResponseCode(),event.getAppServerIp(), 1);
    }
}
