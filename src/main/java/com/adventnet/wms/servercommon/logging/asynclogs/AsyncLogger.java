/*
 * A Logger whose logging calls return at once and run later on a worker thread of
 * AsyncLogsProcessor. Each overridden method passes its arguments, with a fixed level for the
 * shortcut methods, to the processor together with the LogManager's logger of the same name. Level
 * checks, handlers and formatting therefore happen on that logger, not on this object.
 */
package com.adventnet.wms.servercommon.logging.asynclogs;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class AsyncLogger extends Logger{

	/**
	 * Calls are delegated to this logger, so the level and handlers configured for the name apply,
	 * not those of this instance.
	 */
	private Logger logger = null;

	public AsyncLogger(String name){
		super(name,null);	
		logger = Logger.getLogger(name);
	}

	public AsyncLogger(String name, String resourceBundleName){
		super(name,resourceBundleName);
		logger = Logger.getLogger(name,resourceBundleName);
	}

	public void log(Level level, String msg) {
		AsyncLogsProcessor.process(logger,level,msg);
	}

	public void log(Level level, String msg, Object param) {
		AsyncLogsProcessor.process(logger,level,msg,param);
	}

	public void log(Level level, String msg, Object[] params) {
		AsyncLogsProcessor.process(logger,level,msg,params);
	}

	public void log(Level level, String msg, Throwable thrown) {
		AsyncLogsProcessor.process(logger,level,msg,thrown);
	}

	public void log(LogRecord record) {
		AsyncLogsProcessor.process(logger,record);
	}

	public void severe(String msg){
		AsyncLogsProcessor.process(logger,Level.SEVERE,msg);
	}

	public void warning(String msg){
		AsyncLogsProcessor.process(logger,Level.WARNING,msg);
	}

	public void info(String msg){
		AsyncLogsProcessor.process(logger,Level.INFO,msg);
	}

	public void config(String msg){
		AsyncLogsProcessor.process(logger,Level.CONFIG,msg);
	}

	public void fine(String msg){
		AsyncLogsProcessor.process(logger,Level.FINE,msg);
	}

	public void finer(String msg){
		AsyncLogsProcessor.process(logger,Level.FINER,msg);
	}

	public void finest(String msg){
		AsyncLogsProcessor.process(logger,Level.FINEST,msg);
	}

	public int getQueueSize(){
		// Returns -1 when the processor's queue was never created.
		return AsyncLogsProcessor.queueSize();
	}

}
