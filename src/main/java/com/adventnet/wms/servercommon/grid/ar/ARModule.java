package com.adventnet.wms.servercommon.grid.ar;

import java.util.Hashtable;
import java.util.Map;

public interface ARModule {
    /**
     * Interface implementation for the AR modules.
     * AR modules needs to implement this interface in order to be
     * registered under AR model.
     * 
     * 1) AR will be executed in two modes as prepare and perform.
     * 2) Order of excuting the handler methods will be init(), prepare(), perform().
     */
    /**
     * Initializes the module and initialization should be done in this function
     *
     * @param servermode new or old
     * @return true/false based on success or failure of the initialization 
     */
    public boolean init(int servermode);

    /**
     * This function carries out prepare operation required for AR and needs to be implemented
     * in the real time modules.
     */
    public void prepare();

    /**
     * This function carries out perform operation of AR and needs to be implemented
     * in the real time modules.
     */
    public void perform();

    /**
     * Returns the maximum time required to complete the prepare() operation and this value
     * will be used for calculating entire prepare operation time.
     *
     * @return long returns the maximim time required for prepare() operation
     */
    public long getMaximumPrepareTime();

    /**
     * Returns the maximum time required to complete the perform() operation and this value
     * will be used for calculating entire perform operation time.
     *
     * @return long returns the maximim time required for perform() operation
     */
    public long getMaximumPerformTime();

    /**
     * This function will be invoked on complete of AR and it is responsible 
     * for all the clean up operation required.
     *
     * @param servermode
     */
    public void onComplete(int servermode);

    /**
     * This function will be called for Taking a over a crashed old server operation.
     */
    public void abort();

    /**
     * This function will be called to get the progress details to be updated in the managermodule
     * Progress map should have two entries - one is progress and other is title.
     * 
     * Progress map contains current operation's given precentage(%) only.
     * Title must contain actual status of the operation.
     *
     * @return Map containing the details of the progress
     */
    public Map<String, String> getProgress();

    /**
     * This function will be called to get the AR execution type of the module.
     * Avaiable execution type [SEQUENTIAL/PARALLEL]
     *
     * @return integer - execution type
     */
    public int getExecutionType();

    /**
     * This function will be called to get moduleId.
     * @return integer - moduleID
     */
    public int getModuleId();

    /**
     * This function will be called to get the moduleName i.e name of the module.
     * @return String - moduleName
     */
    public String getModuleName();

    /**
     * This function will be called to get the status of particular module
     * @param servermode
     * @return the status details of the module
     */
    public Hashtable<String, Object> getStatus(int servermode);

    /**
     * This function will be called to get the status of particular module
     * @param servermode
     * @return the detailed status of the module
     */
    public Hashtable<String, Object> getDetailedStatus(int servermode);

}
