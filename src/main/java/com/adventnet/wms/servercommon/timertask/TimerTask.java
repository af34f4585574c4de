package com.adventnet.wms.servercommon.timertask;

import java.util.concurrent.ScheduledFuture;

public abstract class TimerTask implements Runnable {
	protected ScheduledFuture task= null;
   
	// this method will be called by TimerManager 
	public void setTask(ScheduledFuture task) {
		this.task=task;
	}
	// in this Task classes implemented from the TimerTask class this method will be coded 
	// for the logic of process to be executed 
	@Override
	public abstract void run();
}
