/*
 * Callback contract for request-response exchanges, where both replies and errors arrive as a
 * WCPResponse paired with their WCPRequest.
 */
package com.adventnet.wms.servercommon.components.net.callback;

import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;

public interface WCPResponseCBListener {

    public void onResponse(WCPRequest req,WCPResponse res);

    public void onError(WCPRequest req,WCPResponse error);
}
