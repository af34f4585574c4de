package com.adventnet.wms.servercommon.grid;

import com.adventnet.wms.common.WmsService;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Takes the server confs that DC gets from the admin server and does not handle itself (DC.registerConfHandler).
 * For a conf named "name=filePath", DC sets the file path while handleConfChange runs.
 */
public abstract class ConfHandler {

	private final Map<String, String> filePaths = new ConcurrentHashMap<String, String>();

	public abstract boolean handleConfChange(String confName, Hashtable conf);

	public abstract boolean handleServicesMap(Hashtable<String, WmsService> services);

	public void setFilePath(String confName, String filePath) {
		filePaths.put(confName, filePath);
	}

	public void removeFilePath(String confName) {
		filePaths.remove(confName);
	}

	/**
	 * @return the file the conf being handled belongs to, null when it names none
	 */
	protected String getFilePath(String confName) {
		return filePaths.get(confName);
	}
}
