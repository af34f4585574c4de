package com.adventnet.wms.servercommon.components.executor;

/**
 * Constants used in DeferredExecutorService
 */
public class DESConstants {

    /**
     * To fetch data key from the event
     */

    public static final String DATA = "desdata";
	
    /**
     * To fetch groupID from the header
     */

    public static final String GROUP_ID = "desgroupid";


    /**
     * To fetch eventInTime from the header
     */

    public static final String EVENT_IN_TIME = "desevtintime";

    /**
     * To fetch deferredevent from the header
     */

    public static final String IS_DEFERRED_EVENT = "isdeferredevent";
}
