package com.adventnet.wms.servercommon.tpexecutor;

/**
 * <code><b>TPExecutorTask</b></code> class. <br>
 * Base class for tasks whose work is done in the process function.
 */
public abstract class TPExecutorTask {

	/**
	 * <code>process()</code> method performs the task's work.
	 *
	 */
    public abstract void process();
}
