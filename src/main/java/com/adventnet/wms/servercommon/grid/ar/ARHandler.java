package com.adventnet.wms.servercommon.grid.ar;

import java.util.Map;

/**
 * AR Handler must be implemented by consumer. Instance of this
 * implementation should be provided to ARManager in order to
 * initiate AR operation
 */
public abstract class ARHandler {

    /**
     * This method gets called just before any actual operation
     * take place for the particular mode. The implemention of
     * this method must be non blocking and must execute fast.
     * @param serverMode
     * the server mode of this server
     * @param arData
     * The variable data from consumer that must be available
     * even after server crash.
     * @return
     * true if the AR operation may go on; if this
     * returns false, ARManager will call {@link #onFailure(int,int,int) onFailure}.
     */
    public abstract boolean onStart(int serverMode, Map<String, String> arData);

    /**
     * This method implements the take over operation that must be carried by
     * consumer. This method will be called only if {@link #onStart(int,Map)}
     * returns true;
     * @return
     * if This method returns true, ARManager will call {@link #onComplete() onComplete}
     * and if it returns false, ARManager will just call {@link #onFailure(int,int,int) onFailure}.
     */
    public abstract boolean takeOver();

    /**
     * This method hints consumer to revert his changes occured during onStart
     * or onTakeOver and must clean up any data related to that.
     * @param code
     * any user defined code or ARManager does pass one of predefined code.
     */
    public abstract boolean onFailure(int code,int operationCode,int status);

    /**
     * This method will be called when everything goes well in the implementation
     * of OnStart and takeOver operation. Consumer must perform necessary operations
     * in order to complete the AR operation. This includes clean up of data and
     * any other desired post operation.
     */
    public abstract boolean onComplete();

	public boolean takeOverForSwitch()
	{
		return true ;
	}
}
