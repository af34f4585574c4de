/*
 * An ARModule whose prepare and perform each publish values in a progress map, sleep five seconds,
 * then report the outcome to ARManager.updateStatus. It declares parallel execution, reports the
 * ROCKSDB module id, and returns 120000 as both time limits. Its status methods always return
 * Completed at 100 for any server mode.
 */
package com.adventnet.wms.servercommon.grid.ar;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TestModule implements ARModule {
    /**
     * Mutated in place by prepare and perform, so a caller polling getProgress during the sleep
     * sees the intermediate values.
     */
    Map<String, String> progress = new HashMap<String, String>();
    private static final Logger LOGGER = Logger.getLogger(TestModule.class.getName());

    public boolean init(int servermode) {
		return true;
	}
    /**
     * On success it reports Perform.COMPLETED with no message and then drops the map, so
     * getProgress returns null afterwards.
     */
    public void perform() {
        try {
            progress.put(ARConstants.PROGRESS,"20");
            progress.put(ARConstants.TITLE,"Started Test Module Perform");
		    Thread.sleep(5000);
            progress.put(ARConstants.PROGRESS,"100");
            progress.put(ARConstants.TITLE,"Completed Test Module perform");
            ARManager.updateStatus(this,ARConstants.Perform.COMPLETED,null);
         	progress = null;
        } catch(Exception e) {
            // The nested try keeps a failing status report from hiding the original error. The
            // report failure is logged at FINE and the original error at SEVERE.
            try {
                ARManager.updateStatus(this,ARConstants.Perform.FAILED_AND_ABORT,"Perform Failed");
            } catch(Exception exp) {
                LOGGER.log(Level.FINE,"NS--> Exception while calling updateStatus inside TaskManagerModule",exp);
            }
            LOGGER.log(Level.SEVERE,"AR-->Error in sqm test module perform\n",e);
        }
    }
    /**
     * Reports Prepare.COMPLETED with a message, then resets the map to 0 and No operation so later
     * readers see an idle module.
     */
    public void prepare() {        
        try {
            progress.put(ARConstants.PROGRESS,"30");
            progress.put(ARConstants.TITLE,"Started Test Module prepare");
		    Thread.sleep(5000);
            progress.put(ARConstants.PROGRESS,"100");
            progress.put(ARConstants.TITLE,"Completed Test Module prepare");
            ARManager.updateStatus(this,ARConstants.Prepare.COMPLETED,"Completed Test Module prepare");
            progress.put(ARConstants.PROGRESS,"0");
            progress.put(ARConstants.TITLE,ARConstants.Status.NO_OPERATIONS);
        } catch(Exception e) {
            try {
                ARManager.updateStatus(this,ARConstants.Prepare.FAILED_AND_ABORT,"Prepare Failed");
            } catch(Exception exp) {
                LOGGER.log(Level.FINE,"NS--> Exception while calling updateStatus inside TaskManagerModule",exp);
            }
            LOGGER.log(Level.SEVERE,"AR-->Error in sqm test module prepare\n",e);
        }
    }
    public void onComplete(int servermode) {
	
    }
    public Map<String, String> getProgress() {
        return progress;
    }
    public int getExecutionType() {
        return ARConstants.EXECUTION_TYPE_PARALLEL;
    }
    public int getModuleId() {
        return ARConstants.Module.ROCKSDB ;
    }
    public String getModuleName() {
        return "Test";
    }

    /**
     * Ignores serverMode and always returns the same two entries.
     */
    public Hashtable<String, Object> getStatus(int serverMode)
    {
        Hashtable<String, Object> hash = new Hashtable<String, Object>();
        hash.put(ARConstants.STATUS,"Completed");
        hash.put(ARConstants.PROGRESS,"100");
        return hash;
    }

    public Hashtable<String, Object> getDetailedStatus(int serverMode)
    {
        Hashtable<String, Object> hash = new Hashtable<String, Object>();
        hash.put(ARConstants.STATUS,"Completed");
        hash.put(ARConstants.PROGRESS,"100");
        return hash;
    }

	public void abort()
	{
	}

	public long getMaximumPrepareTime() {
		return 120000 ;
	}

	public long getMaximumPerformTime() {
		return 120000 ;
	}
}
