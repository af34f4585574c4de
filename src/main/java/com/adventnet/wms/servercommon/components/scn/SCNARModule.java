/*
 * Plugs SCN into the AR lifecycle: prepare closes the SCN executor service when isALS is true and
 * the callback executor service otherwise, and perform shuts down the SCN dispatcher only when
 * isALS is true. Each step reports COMPLETED to ARManager only if it finished without an
 * exception, which is logged instead.
 */
package com.adventnet.wms.servercommon.components.scn;

import com.adventnet.wms.servercommon.components.scn.als.nfe.SCNDispatcher;
import com.adventnet.wms.servercommon.components.scn.als.nfe.SCNExecutorService;
import com.adventnet.wms.servercommon.grid.ar.ARConstants;
import com.adventnet.wms.servercommon.grid.ar.ARManager;
import com.adventnet.wms.servercommon.grid.ar.ARModule;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Register this as AR Module
 *
 */
public class SCNARModule implements ARModule {
    private static Logger logger = Logger.getLogger(SCNARModule.class.getName());
    /**
     * Chooses which side's services prepare and perform stop; it is fixed at construction.
     */
    private boolean isALS;

    public SCNARModule(boolean isALS) {
        this.isALS = isALS;
        logger.info("SCN --> SCNARModulr register isALS - " + isALS);

    }

    @Override
    public boolean init(int serverMode) {
        return true;
    }

    @Override
    public void prepare() {
        try {
            // Only one of the two executor services is closed, depending on isALS.
            if (isALS) {
                SCNExecutorService.close();
            } else {
                CallBackExecutorService.close();
            }
            ARManager.updateStatus(this, ARConstants.Prepare.COMPLETED, "SCN closed");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "SCN--> Exception while preparing inside SCN AR Module", e);
        }
    }

    @Override
    public void perform() {
        try {
            if (isALS) {
                SCNDispatcher.shutDown();
            }
            ARManager.updateStatus(this, ARConstants.Perform.COMPLETED, "SCN shut down");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "SCN--> Exception while performing inside SCN AR Module", e);
        }
    }

    @Override
    public long getMaximumPrepareTime() {
        return 2000L;
    }

    @Override
    public long getMaximumPerformTime() {
        return 10000L;
    }

    @Override
    public void onComplete(int serverMode) {

    }

    @Override
    public void abort() {

    }

    @Override
    public Map<String, String> getProgress() {
        return new HashMap<String, String>();
    }

    @Override
    public int getExecutionType() {
        return ARConstants.EXECUTION_TYPE_SEQUENTIAL;
    }

    @Override
    public int getModuleId() {
        return ARConstants.Module.SCN;
    }

    @Override
    public String getModuleName() {
        return "SCN";
    }

    @Override
    public Hashtable<String, Object> getStatus(int serverMode) {
        return new Hashtable<String, Object>();
    }

    @Override
    public Hashtable<String, Object> getDetailedStatus(int serverMode) {
        return new Hashtable<String, Object>();
    }
}
