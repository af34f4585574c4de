package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.common.HttpConnection;
import com.adventnet.wms.servercommon.grid.ar.ARConstants;
import com.adventnet.wms.servercommon.grid.ar.ARManager;
import com.adventnet.wms.servercommon.grid.ar.ARModule;
import com.adventnet.wms.servercommon.util.FileUtil;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** 
 * The class is the implementation of  {@link ARModule} for {@link TaskExecutorService}.
 * During prepare it drains or shuts down the TES and reports the result to {@link ARManager}.
 * 
 * @see TaskExecutorService
 * @see TaskQueue
 *
 */
public class TaskManagerModule implements ARModule 
{
	private static Logger logger= Logger.getLogger(TaskManagerModule.class.getName()); 

	/**
	 * -1 means no valid limit was configured, so getMaximumPrepareTime falls back to
	 * TaskExecutorService.MAX_AR_PREPARE_TIME.
	 */
	private long maxARPrepareTime= -1;
	private boolean isDrain= false;
	
	/**
	 * Creates an object for TaskManagerModule
	 */
	public TaskManagerModule() 
	{
		// The default constructor selects shutdown, not drain.
		this(false);
	}
	
	/**
	 * Creates an object for TaskManagerModule with the configures AR time limit
	 *
	 * @param maxARPrepareTime (long) maximum AR prepare time in milliseconds for this module
	 * 
	 */
	public TaskManagerModule(long maxARPrepareTime)		
	{
		// Only values strictly between 0 and MAX_AR_PREPARE_TIME are kept. Anything else leaves -1
		// so the default applies. This constructor always selects shutdown, since isDrain stays
		// false.
		if(maxARPrepareTime > 0 && maxARPrepareTime < TaskExecutorService.MAX_AR_PREPARE_TIME)
			this.maxARPrepareTime= maxARPrepareTime;
	}
	
	/**
	 * Creates an object for TaskManagerModule with a specific operation type(drain, not), <br>
	 * drain= true - calls the TES drain method.<br>
	 * drain= false - calls the TES shutdown method.
	 *
	 * @param isDrain (boolean) the types of TES stop operation
	 * 
	 */
	public TaskManagerModule(boolean isDrain)		
	{
		this.isDrain= isDrain;
	}
	
	/* 
	 * Always returns true.
	 * 
	 * @param serverMode (int) the server mode
	 */		
	public boolean init(int serverMode)
	{
		return true;
	}
	
	/* 
	 * Calls the TES drain or shutdown method according to the configured operation type.
	 * Logs the completion status of this module with ARManager after completing the operation.
	 * 
	 * @see com.adventnet.wms.servercommon.components.executor.TaskExecutorService
	 */	
	public void prepare()
	{	
			String statusmessage= "";			
			Boolean status;
			if(isDrain)
			{
				status= TaskExecutorService.drain();
				if( status )
					statusmessage= String.valueOf(TaskExecutorService.getAll().size()) + " managers drained ";
				else
					statusmessage= "TES not initialized";
			}
			else
			{
				status= TaskExecutorService.shutdown(true);
				if( status )
				{
					// Files are sent only after a successful shutdown, so no further writes to
					// them are expected.
					transferFiles();
					statusmessage= String.valueOf(TaskExecutorService.getTotalPoolSize())+"/"+String.valueOf(TaskExecutorService.getTotalPoolSize())+" threads Shutdown ";
				}
				else
					statusmessage= "TES not initialized";
			}
			// Both branches report to ARManager. A failure to report is logged at FINE only and
			// does not propagate out of prepare.
			if(status)
			{
				try 
				{
					ARManager.updateStatus(this, ARConstants.Prepare.COMPLETED, statusmessage);
				} 
				catch (Exception e) 
				{
					logger.log(Level.FINE, "NS--> Exception while calling updateStatus", e);
				}
			}
			else
			{
				try 
				{
					ARManager.updateStatus(this, ARConstants.Prepare.FAILED_AND_ABORT, statusmessage);
				} 
				catch (Exception e) 
				{
					logger.log(Level.FINE, "NS--> Exception while calling updateStatus", e);
				}
			}
	}
	
	/* 
	 * Reports a "No Operation" status to ARManager.
	 * 
	 */
	public void perform()
	{
		try 
		{
			ARManager.updateStatus(this, ARConstants.Perform.COMPLETED, "No Operation");
		} 
		catch (Exception e) 
		{
			logger.log(Level.FINE, "NS--> Exception while calling updateStatus inside TaskManagerModule", e);
		}
	}

	/* 
	 * Currently no action is performed
	 * 
	 * @param serverMode (int) the server mode
	 */
	public void onComplete(int serverMode)
	{
	}
	
	/*
	 * Collects the shutdown progress details from TES and returns it as <String:String> Map
	 *
	 */
	public Map<String, String> getProgress()
	{
		return TaskExecutorService.getShutdownProgress(isDrain);		
	}
	
	/*
	 * Returns the execution type of this module.
	 *
	 */
	public int getExecutionType()
	{
		return ARConstants.EXECUTION_TYPE_SEQUENTIAL;
	}
	
	/*
	 * Returns the module ID of this module.
	 *
	 */	
	public int getModuleId()
	{
		return ARConstants.Module.TASKMANAGER;
	}

	/*
	 * Returns the name of this module as String
	 *
	 */
	public String getModuleName() 
	{
		return "TaskExecutorService";
	}
	
	/* 
	 * Collects the shutdown status from TES and returns it as {@link Hashtable<String, Object>}
	 *
	 */
	public Hashtable<String, Object> getStatus( int serverMode )
	{	
		return TaskExecutorService.getShutdownStatus(isDrain);
	}
	
	/* 
	 * Collects the detailed shutdown status from TES and returns it as {@link Hashtable<String, Object>}
	 *
	 */
	public Hashtable<String, Object> getDetailedStatus(int serverMode)
	{	
		return TaskExecutorService.getDetailedShutdownStatus(isDrain);
	}
	
	/* 
	 * If a TES shutdown is in progress, marks the TES as not initialized.
	 */
	public void abort()
	{
		// Abort has an effect only during a shutdown. Clearing isInitialized is the only action
		// taken.
		if(TaskExecutorService.isShutDownInProgress)	
		{
			logger.info("VS --> TaskManagerModule abort called");
			TaskExecutorService.isInitialized= false;
		}
	}

	/*
	 * Returns the max allowed AR time allocated for the module
	 * 
	 * @returns (long)  the maximum time allowed by the PrepareOrchestrator in Milliseconds
	 */
	public long getMaximumPrepareTime()
	{
		// Mirrors the -1 sentinel set in the field and in the timed constructor.
		if(maxARPrepareTime != -1)
			return maxARPrepareTime;
		else
		{
			// By default 2 minutes would be given for the shutdown of TES
			return TaskExecutorService.MAX_AR_PREPARE_TIME; 
		}
		
	}

	/*
	 * Returns the max allowed POST time allocated for the module
	 * 
	 * @returns (long)  the maximum time allowed by the PostOrchestrator in Milliseconds 
	 */
	public long getMaximumPerformTime()
	{
		return TaskExecutorService.MAX_AR_PERFORM_TIME;
	}
	
	/**
	 * Returns true when there is nothing to send. It stops at the first failed file and returns
	 * false, so files after it in the list are not sent.
	 */
	private boolean transferFiles()
	{
        ArrayList<File> list = TaskExecutorService.getArTransferFiles();
        if(list.isEmpty())
        	return true;
        try
        {
            // Buffer size handed to FileUtil.fileTransfer for each copy.
            int streamSize = 32768;
            // The target is built from the ARManager IP and GAC port. One URL is shared by every
            // file in the list.
            String url = "http://" + ARManager.getARIp() + ":" + ARManager.getGACPort() + "/ar/filetransfer";
            for(File file : list)
            {
                String filePath = file.getPath();
                // A missing file is skipped and does not count as a failure.
                if ( ! file.exists() )
                {
                    logger.info ( "TESAR--> Skipping file transfer for file=" + filePath + " as file does not exist." );
                    continue;
                }
                if(filePath.length() == 0)
                {
                    logger.info("TESAR--> Skipping file transfer for file=" + filePath + " as file length is zero");
                    continue;
                }
                HttpConnection con = new HttpConnection(url, 20000, 5000);
                con.addHeader("x-streammode", "1");
                con.addHeader("componentname", "TES");
                con.addHeader("filepath", filePath);
                // Content-Length comes from the file size on disk when the request is built.
                con.addHeader("Content-Length", ""+file.length());
                con.addHeader("Content-Type", "application/octet-stream");
                InputStream is = FileUtil.getInputStream(filePath);
                HttpURLConnection urlConn = (HttpURLConnection)con.getConnection();
                OutputStream os = urlConn.getOutputStream();
                int responseCode = 0;
                try
                {
                    FileUtil.fileTransfer(is, os, streamSize);
                    responseCode = urlConn.getResponseCode();
                    // Any status other than 200 is treated as a failure for this file and ends the
                    // whole transfer.
                    if( responseCode != 200)
                    {
                        throw (new Exception("responseCode error " + responseCode ) );
                    }
                }
                catch(Exception e)
                {
                    logger.log(Level.SEVERE, "VS_ERR --> Exception while transfering Properties files for File - "+file.getName()+" response code - "+responseCode, e);
                    return false;
                }
            }
            return true;
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "VS_ERR --> Exception while transfering TES Properties Files", e);
        }
        return false;
	}
}
