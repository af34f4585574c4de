package com.adventnet.wms.servercommon.components.scn;

import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The NFE product's callback listener (named in its servicecb.conf): notes each outcome as "kind prd [data]"; it
 * vetoes the events whose payload is "veto".
 */
public class TestCallBackListener implements CallBackListener
{
	static final List<String> RESULTS = new CopyOnWriteArrayList<>();

	public boolean preProcess(WMSServiceCBEvent event)
	{
		return !"veto".equals(event.wrap().get("payload"));
	}

	public void onSuccess(WMSServiceCBEvent event, String feedback)
	{
		RESULTS.add("success " + event.getPrd() + " " + feedback);
	}

	public void onFailure(WMSServiceCBEvent event)
	{
		RESULTS.add("failure " + event.getPrd() + " " + event.getResponseCode());
	}

	public void onTimeout(WMSServiceCBEvent event)
	{
		RESULTS.add("timeout " + event.getPrd());
	}

	public void onCBNotRegistered(WMSServiceCBEvent event)
	{
		RESULTS.add("notregistered " + event.getPrd());
	}
}
