package com.adventnet.wms.servercommon.components.scn;

import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;

/**
 * Interface to be implemented by the application to handle the events of the service CB
 *
 */
public interface CallBackListener
{
	public boolean preProcess(WMSServiceCBEvent event); //To do pre processing before sending - Wrong format callbackurl etc. creating tracker, caching etc. return false if you don't want to send the notification

	public void onSuccess(WMSServiceCBEvent event, String feedback); //On request processed successfully

	public void onFailure(WMSServiceCBEvent event);// On request failed

	public void onTimeout(WMSServiceCBEvent event); //On request not delivered - timeout - all retries done

	public void onCBNotRegistered(WMSServiceCBEvent event); //On call back URL not Registered hence no call back.
}
