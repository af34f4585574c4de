/*
 * Runs java.util.logging calls on a thread pool so callers do not wait for handlers. The static
 * initializer reads pool and queue sizes from conf/asynclogs.properties under the server.home
 * property. It then creates a BufferedQueue under the data home and an executor that draws from
 * it. Each process overload wraps its arguments in a serializable dispatcher and submits it, and
 * the pool's task handler calls the dispatcher's handle, which makes the real log call. If
 * initialization fails, every later process call is ignored.
 */
package com.adventnet.wms.servercommon.logging.asynclogs;

import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.executor.WMSThreadPoolExecutor;
import com.adventnet.wms.servercommon.components.executor.WmsTask;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.Properties;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * This class will process the logs in the threads.
 * Pending log requests are buffered in the "<dataHome>/asynclogs" folder.
 * 
 */
class AsyncLogsProcessor 
{	
	
	private static final Logger LOGGER = Logger.getLogger(AsyncLogsProcessor.class.getName());
	
	/**
	 * These defaults apply when the properties file is missing or lacks a key; corepoolsize,
	 * maxpoolsize and queuesize override them.
	 */
	private static int maxPoolSize = 1;
	private static int corePoolSize = 1;
	private static int queueSize = 1000;
	private static BufferedQueue bq = null;
	private static String propsFile = null;
	
	private static String loggerHome = null;
	/**
	 * This becomes true only after both queue and executor exist; every process overload checks
	 * it, so after a failed start messages are dropped instead of failing callers.
	 */
	private static boolean isInitialized = false;
	private static ThreadPoolExecutor executor = null;
	private static WMSThreadPoolExecutor wmsTPE = null;
	
	static{
		// If server.home is unset, the path built below begins with "null", loading the properties
		// fails, and the defaults stay in force.
		loggerHome = System.getProperty("server.home");
		initialize();
	}
	
	private static boolean initialize(){
		
		// Repeated calls do not build a second queue or executor.
		if(isInitialized){
			LOGGER.log(Level.INFO,"AsyncLogProcessor already Initialized.");
			return true;
		}
		propsFile = loggerHome + File.separator + "conf" + File.separator + "asynclogs.properties";
		try{
			Properties props = new Properties();
			// A missing file or a non-numeric value is swallowed; sizes parsed before the failure
			// are kept and the rest stay at their defaults.
			try{
				props.load(new FileInputStream(propsFile));
				LOGGER.info("HB--> propsPath="+propsFile);
				LOGGER.info("HB--> props="+props.toString());
				if(props != null){
					corePoolSize = Integer.parseInt(props.getProperty("corepoolsize",""+corePoolSize));
					maxPoolSize = Integer.parseInt(props.getProperty("maxpoolsize",""+maxPoolSize));
					queueSize = Integer.parseInt(props.getProperty("queuesize",""+queueSize));
				}
			}catch(Exception e){}
			
			// The queue is placed in the asynclogs folder of the data home and holds up to
			// queueSize entries.
			bq = new BufferedQueue(ServerUtil.dataHome+File.separator+"asynclogs","logs",queueSize,false,"AsyncLogs","AsyncLogs");
			LOGGER.log(Level.INFO, "HB_INFO--> BQFileName="+bq.getFileName()+" BQFilePath="+bq.getFilePath());
			// The executor gets 100 microseconds as its keep-alive time, the buffered queue, and
			// AysncLogger as the handler for queued items.
			wmsTPE = new WMSThreadPoolExecutor("WCP/AsyncLogProcessor",corePoolSize,maxPoolSize,100L,TimeUnit.MICROSECONDS,bq, new AysncLogger());
			isInitialized = true;
			LOGGER.log(Level.INFO, "HB--> AsyncLogProcessor Initialized. corePoolSize="+corePoolSize+" maxlogprocessorcount="+maxPoolSize+" queueSize="+queueSize);
		}catch(Exception ex){
			// A failure while building the queue or executor leaves isInitialized false.
			LOGGER.log(Level.SEVERE, "HB_ERR--> Unable to Initialize AsyncLogProcessor" ,ex);
		}
		return isInitialized;
	}
	
	/**
	 * Returns true if the executor was never created, otherwise the executor's shutdown result.
	 * The queue is closed only after the executor, and an exception is logged and returns whatever
	 * status had been reached.
	 */
	public static boolean shutdown()
	{
		boolean status = false;
		try
		{
			if(wmsTPE == null)
			{
				return true;
			}
			status = wmsTPE.shutdown();
			bq.close();
		}
		catch(Exception e){
			LOGGER.log(Level.INFO, "Exception in eventdispatcher shutdown " ,e);
		}
		 return status;
	}
	
	public static boolean isInitialized()
	{
	   return isInitialized;
	}
	
	/**
	 * Wraps the call in a dispatcher and submits it. Nothing happens before initialization
	 * succeeds, and a submit failure is logged, not thrown; the other overloads differ only in the
	 * dispatcher type.
	 */
	static void process(Logger logger,Level level, String message)
	{
		if(isInitialized){
			try
			{
				AsyncLoggerObject rdrun = new LogDispatcher(logger,level,message);
                wmsTPE.execute(rdrun);
			}
			catch(Exception exp){
				LOGGER.log(Level.SEVERE, "Exception in log dispatch " ,exp);
			}
		}
	}
	
	static void process(Logger logger,Level level, String message, Object param)
	{
		if(isInitialized){
			try
			{
				AsyncLoggerObject rdrun = new ParamLogDispatcher(logger,level,message,param);
                wmsTPE.execute(rdrun);
			}
			catch(Exception exp){
				LOGGER.log(Level.SEVERE, "Exception in log dispatch " ,exp);
			}
		}
	}
	
	static void process(Logger logger,Level level, String message, Object[] params)
	{
		if(isInitialized){
			try
			{
				AsyncLoggerObject rdrun = new ParamsLogDispatcher(logger,level,message,params);
                wmsTPE.execute(rdrun);
			}
			catch(Exception exp){
				LOGGER.log(Level.SEVERE, "Exception in log dispatch " ,exp);
			}
		}
	}
	
	static void process(Logger logger,Level level, String message, Throwable thrown)
	{
		if(isInitialized){
			try
			{
				AsyncLoggerObject rdrun = new ThrowableLogDispatcher(logger,level,message,thrown);
                wmsTPE.execute(rdrun);
			}
			catch(Exception exp){
				LOGGER.log(Level.SEVERE, "Exception in log dispatch " ,exp);
			}
		}
	}
	
	static void process(Logger logger,LogRecord record)
	{
		if(isInitialized){
			try
			{
				AsyncLoggerObject rdrun = new LogRecordDispatcher(logger,record);
                wmsTPE.execute(rdrun);
			}
			catch(Exception exp){
				LOGGER.log(Level.SEVERE, "Exception in log dispatch " ,exp);
			}
		}
	}
	
	/**
	 * These helpers run on the worker thread, so the target logger's level check and handlers act
	 * there.
	 */
	private static void log(Logger logger,Level level, String message)
	{
		logger.log(level,message);
	}
	
	private static void log(Logger logger,Level level, String message, Object param)
	{
		logger.log(level,message,param);
	}
	
	private static void log(Logger logger,Level level, String message, Object[] params)
	{
		logger.log(level,message,params);
	}
	
	private static void log(Logger logger,Level level, String message, Throwable thrown)
	{
		logger.log(level,message,thrown);
	}
	
	private static void log(Logger logger,LogRecord record)
	{
		logger.log(record);
	}
	
	/**
	 * The common type of every item placed on the queue; AysncLogger casts each item to it.
	 */
	public static interface AsyncLoggerObject 
	{
		public void handle();
	}
	
     /**
      * Holds one pending call. The logger is transient and only its name is serialized, and
      * readResolve looks the logger up again by that name, so a dispatcher written out and read
      * back logs to the same named logger.
      */
     static class LogDispatcher implements AsyncLoggerObject, Serializable {
		
		protected transient Logger logger;
		private String loggerName;
		protected Level level;
		protected String message;
        
        LogDispatcher(Logger logger,Level level, String message){
        	this.logger = logger;
        	this.loggerName = logger.getName();
        	this.level = level;
        	this.message = message;
        }

        Object readResolve() {
        	logger = Logger.getLogger(loggerName);
        	return this;
        }
		
        @Override
        public void handle() {
            try{                              	
               log(logger,level,message);
            }catch(Exception ex){
                // A failing log call is reported at INFO to this class's logger and handle returns
                // normally.
                LOGGER.log(Level.INFO, "[Exception][AsyncLogsProcessor - Run]" , ex);
            }
        }
    }
     
     /**
      * Adds one format parameter; serializing this dispatcher requires that object to be
      * serializable too.
      */
     static class ParamLogDispatcher extends LogDispatcher implements AsyncLoggerObject, Serializable
     {
    	 private Object param;
    	 
    	 ParamLogDispatcher(Logger logger,Level level, String message, Object param)
    	 {
    		 super(logger,level,message);
    		 this.param = param;
    	 }
    	 
         @Override
         public void handle() 
         {
             try
             {                              	
                log(logger,level,message,param);
             }
             catch(Exception ex)
             {
                 LOGGER.log(Level.INFO, "[Exception][AsyncLogsProcessor - Run]" , ex);
             }
         }
     }
     
     /**
      * Same as ParamLogDispatcher but with an array of format parameters.
      */
     static class ParamsLogDispatcher extends LogDispatcher implements AsyncLoggerObject, Serializable
     {
    	 private Object[] params;
    	 
    	 ParamsLogDispatcher(Logger logger,Level level, String message, Object[] params)
    	 {
    		 super(logger,level,message);
    		 this.params = params;
    	 }
    	 
         @Override
         public void handle() 
         {
             try
             {                              	
                log(logger,level,message,params);
             }
             catch(Exception ex)
             {
                 LOGGER.log(Level.INFO, "[Exception][AsyncLogsProcessor - Run]" , ex);
             }
         }
     }
     
     /**
      * Carries the Throwable so it is logged together with the message on the worker thread.
      */
     static class ThrowableLogDispatcher extends LogDispatcher implements AsyncLoggerObject, Serializable
     {
    	 private Throwable thrown;
    	 
    	 ThrowableLogDispatcher(Logger logger,Level level, String message, Throwable thrown)
    	 {
    		 super(logger,level,message);
    		 this.thrown = thrown;
    	 }
    	 
    	 
         @Override
         public void handle() 
         {
             try
             {                              	
                log(logger,level,message, thrown);
             }
             catch(Exception ex)
             {
                 LOGGER.log(Level.INFO, "[Exception][AsyncLogsProcessor - Run]" , ex);
             }
         }
     } 
     
     static class LogRecordDispatcher extends LogDispatcher implements AsyncLoggerObject, Serializable
     {
    	 private LogRecord record;
    	 
    	 LogRecordDispatcher(Logger logger,LogRecord record)
    	 {
    		 // Level and message fill the base fields, but handle logs the whole record, so its
    		 // own source, parameters and other fields are kept.
    		 super(logger,record.getLevel(),record.getMessage());
    		 this.record = record;
    	 }
    	 
    	 @Override
         public void handle() 
         {
             try
             {                              	
                log(logger,record);
             }
             catch(Exception ex)
             {
                 LOGGER.log(Level.INFO, "[Exception][AsyncLogsProcessor - Run]" , ex);
             }
         }
     }
     
     /**
      * The executor hands each queued object to this handler; every object comes from a process
      * overload, so the cast holds.
      */
     static class AysncLogger implements WmsTask
     {
         public void handle(Object obj)
         {
             AsyncLoggerObject async = (AsyncLoggerObject)obj;
             async.handle();

         }
     }
     
     /**
      * Returns the number of entries waiting in the queue, or -1 when initialization never created
      * it.
      */
     public static int queueSize()
     {
    	if(bq != null){ 
    		return bq.size();
    	}
    	return -1;
     }


}
