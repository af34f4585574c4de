/*
 * Exposes the buffered-queue status and detailed status, overall or for one file name, to the
 * executor status framework by delegating each call to BQInventory.
 */
package com.adventnet.wms.servercommon.components.queue;

import com.adventnet.wms.servercommon.components.executor.AbsStatusCollector;

import java.util.LinkedHashMap;

public class BQStatusCollector extends AbsStatusCollector {

	@Override
	public LinkedHashMap<String, Object> getStatus() {
		return BQInventory.getStatus();
	}
	
	@Override
	public LinkedHashMap<String, Object> getDetailedStatus() {
		return BQInventory.getDetailedStatus();
	}

	@Override
	public LinkedHashMap<String, Object> getDetailedStatus(String fileName) {
		return BQInventory.getDetailedStatus(fileName);
	}
	
	@Override
	public String getName() {
		return "BufferedQueue";
	}
}
