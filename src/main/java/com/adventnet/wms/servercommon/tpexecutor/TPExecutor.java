/*
 * Submits tasks to named thread pools from TPExecutorFactory and records stats around each one.
 * execute counts the task as in, then wraps it in a CustomExecutor for the pool. The wrapper times
 * the task and counts it as out. Submit failures are counted and rethrown.
 */
package com.adventnet.wms.servercommon.tpexecutor;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TPExecutor {
	private static Logger logger = Logger.getLogger(TPExecutor.class.getName());
	
	public static void execute (String tpe_name, TPExecutorTask task) throws Exception {
		// This is counted before the pool lookup, so calls that fail are also counted as in.
		TPEStats.addTPERateStats(tpe_name, TPEConstants.TPE_IN);
		
		try {
			
			ThreadPoolExecutor tpe = TPExecutorFactory.getTPExecutor(tpe_name);
			
			if (tpe == null) {
				throw new Exception(tpe_name+" - Not Initialized");
			}
			
			tpe.execute(new CustomExecutor(tpe_name, task));
			
		} catch(Exception ex) {
			TPEStats.addTPERateStats( tpe_name, TPEConstants.TPE_FAILED);
			TPEStats.addTPEFailedStats( tpe_name);
			
			throw ex;
		}
	}
	
    static class CustomExecutor implements Runnable {
    	
        private TPExecutorTask task;
        private String tpe_name;
        
        public CustomExecutor(String tpe_name, TPExecutorTask task) {
        	this.tpe_name = tpe_name;
            this.task = task;
        }

        @Override
        public void run() {
        	long stime = System.currentTimeMillis();
        	
            // Errors from the task are only logged. The duration and out count below are recorded
            // whether or not process succeeded.
            try {
                task.process();
            } catch(Exception ex) {
                logger.log(Level.INFO, "[Exception][TPExecutorTask - process]", ex);
            }

            TPEStats.addTPEExeTimeStats(tpe_name, System.currentTimeMillis() - stime);
            TPEStats.addTPERateStats( tpe_name, TPEConstants.TPE_OUT);
        }
        
    }
}
