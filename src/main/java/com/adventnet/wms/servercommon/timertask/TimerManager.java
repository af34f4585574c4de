/*
 * Runs delayed and repeating jobs on one shared scheduled thread pool. The pool is created lazily:
 * getInstance hands out the single TimerManager, and the first initialize or process call builds
 * the executor with a size from ServerUtil.getThreadPoolCount(). Delays and intervals are in
 * milliseconds. Scheduling errors are logged rather than thrown to callers.
 */
package com.adventnet.wms.servercommon.timertask;

import com.adventnet.wms.servercommon.ServerUtil;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class TimerManager {
    private static final Logger LOGGER = Logger.getLogger(TimerManager.class.getName());
    
    /**
     * Stays null until initialize runs, so purgeTask needs an earlier initialize or process call.
     */
    private ScheduledThreadPoolExecutor stpe = null;
    private boolean initialized = false;
	private static TimerManager timermanager = null;
    
    public static TimerManager getInstance() {
		if (timermanager == null) {
			timermanager = new TimerManager();
		}
		return timermanager;
	}
    
    /**
     * A repeat call returns at once, keeping the first pool; the result is true on every path.
     */
    public boolean initialize() {
    	if (this.initialized) {
    		return true;
    	}
 
	   	stpe = new ScheduledThreadPoolExecutor(ServerUtil.getThreadPoolCount());
    	this.initialized = true;
    		
    	return true;
    }

    
    /**
     * Runs the task once after startDelay milliseconds; nothing is handed back to the task.
     */
    public void process(TimerTask task,long startDelay){
    	if (!this.initialized) {
    		initialize();
    	}
		try{
		   stpe.schedule(task,startDelay,TimeUnit.MILLISECONDS);
	 	}
	 	catch(Exception e){	 		
	 		LOGGER.info("XY -- >TimerManager process not identified");
	 		e.printStackTrace();
	 	}
    }    
    
    
    /**
     * Fixed-rate runs start every executionInterval milliseconds after startDelay. The returned
     * future is handed to the task through setTask.
     */
    public void process(TimerTask task,long startDelay,long executionInterval){
    	if (!this.initialized) {
    		initialize();
    	}
        try{
	       ScheduledFuture sf = stpe.scheduleAtFixedRate(task,startDelay,executionInterval,TimeUnit.MILLISECONDS);
	       task.setTask(sf);
        }
        catch(Exception e){
    	   LOGGER.info(" XY -- > TimerManager process Task not identified");
    	   e.printStackTrace();
        }
    }
   
    public void purgeTask(){
     	// Removes cancelled tasks from the executor's queue.
     	stpe.purge();
    }
 			 	
}
