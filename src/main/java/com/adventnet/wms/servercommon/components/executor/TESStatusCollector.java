/*
 * Reports the task executor's status under the name "TES" by passing each status request straight
 * to the matching static method of TaskExecutorService, optionally for a single task manager.
 */
package com.adventnet.wms.servercommon.components.executor;

import java.util.LinkedHashMap;

public class TESStatusCollector extends AbsStatusCollector 
{
	@Override
	public LinkedHashMap<String,Object> getStatus()
	{
		return TaskExecutorService.getStatus();
	}

	@Override
	public LinkedHashMap<String,Object> getDetailedStatus()
	{
		return TaskExecutorService.getDetailedStatus();
	}

	@Override
	public LinkedHashMap<String,Object> getDetailedStatus(String tmName)
	{
		return TaskExecutorService.getDetailedStatus(tmName);
	}

	@Override
	public String getName()
	{
		return "TES";
	}

}
