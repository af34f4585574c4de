package com.adventnet.wms.servercommon.taskengine;

import com.adventnet.wms.common.WmsEvent;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.List;

public interface WmsTask extends Serializable {
	void handle(WmsEvent wmsevent);
	void handleBounce(Hashtable h, WmsEvent wmsevent);
	void handleDrain(WmsEvent wmsevent);
    public void handle(List<WmsEvent> list);
	
	/**
	 * Return true if the event will be handled. If it returns false the event will be simply
	 * dropped.
	 */
	default boolean filter(final WmsEvent event){
		return true;
	}
	
	/**
	 * Interface fields are implicitly static and final, so every task shares this one per-thread
	 * flag.
	 */
	ThreadLocal<Boolean> ISOLATION_INFO = new ThreadLocal<Boolean>();

    static void setAsIsolatedTask(Boolean isIsolated){
		ISOLATION_INFO.set(isIsolated);
	}

	static void clear(){
		// Removing it makes later work on this thread read false again.
		ISOLATION_INFO.remove();
	}

	static boolean isIsolated(){
		// An unset or null flag counts as not isolated.
		return Boolean.TRUE.equals(ISOLATION_INFO.get());
	}
}
