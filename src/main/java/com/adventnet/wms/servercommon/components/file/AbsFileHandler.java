/*
 * Keeps a static registry from component name to the class name of its file handler and builds a
 * new handler by reflection on each lookup. The static block registers "TES" when the class loads,
 * so that entry exists before any other registration. Subclasses implement handleData to process a
 * file's bytes.
 */
package com.adventnet.wms.servercommon.components.file;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbsFileHandler {
	
	private static  Logger logger = Logger.getLogger(AbsFileHandler.class.getName());
	private static Map<String, String> fileHandlerMap = new Hashtable();
	
	public abstract void  handleData(File file, byte[] data, boolean isFileSave) throws Exception;

	static {
		register("TES", "com.adventnet.wms.servercommon.components.executor.TESFileHandler");
	}
	
	/**
	 * First registration wins: a name already present keeps its class, and false is returned.
	 */
	public static boolean register (String componentName, String fileHandlerClass){
		
		if (isRegistered(componentName)) {
			logger.info("VS --> component "+componentName+"is already registered");
			return false;
		}
		
		fileHandlerMap.put(componentName, fileHandlerClass);
		logger.info("VS --> component "+componentName+"fileHandlerClass - "+fileHandlerClass+"is  registered");
		
		return true;
	}
		
	public static boolean isRegistered(String componentName) 	{
		return fileHandlerMap.containsKey(componentName);
	}
	

	public static AbsFileHandler getInstance(String componentName) {
		
		AbsFileHandler fileHandler = null;
		
		if (!fileHandlerMap.containsKey(componentName)) {
			
			logger.info("VS --> unregistered component"+componentName);
			return fileHandler;
		}
		
		try {
			
			// Needs a public no-argument constructor. If loading, instantiating or casting fails,
			// the error is logged and null is returned, the same as for an unregistered name.
			fileHandler = (AbsFileHandler) Class.forName(fileHandlerMap.get(componentName)).newInstance();
			
		} catch (Exception e) {
			logger.log(Level.SEVERE,"VS_ERR --> Exception in FileHandler for "+componentName, e);
		}
		
		return fileHandler;
	}
	
}
