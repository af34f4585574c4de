/*
 * Connects the buffered-queue inventory to the AR manager's lifecycle. init opens an ack
 * connection only in the new server mode, and prepare reports the estimated file count and data
 * size through ARManager.updateStatus. perform then starts the transfer toward the AR address, and
 * failures there are reported as FAILED_AND_ABORT. onComplete, again only in the new mode, stops
 * the ack writers and reopens the inventory. Progress, status and abort are delegated to
 * BQInventory.
 */
package com.adventnet.wms.servercommon.components.queue;

import com.adventnet.wms.servercommon.grid.ar.ARConstants;
import com.adventnet.wms.servercommon.grid.ar.ARManager;
import com.adventnet.wms.servercommon.grid.ar.ARModule;
import com.adventnet.wms.servercommon.util.WMSUtil;

import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BQARModule implements ARModule{

	private static Logger logger = Logger.getLogger(BQARModule.class.getName());
	/**
	 * Fixed number of threads passed to BQInventory.initiateAR when the transfer starts.
	 */
	private static int threadCount = 20;
	
	@Override
	public boolean init(int serverMode) 
	{
		logger.info("HB--> \tBQARModule initialize. serverMode=" + serverMode);
		if (serverMode == ARConstants.SERVERMODE_NEW)
		{
			BQInventory.createBQAckConnection();
		}
		return true;
	}
	
	@Override
	public void prepare() 
	{
		logger.log(Level.INFO,"Prepare - BQARModule");
		
		String dataSize = WMSUtil.HumanReadable.getMemSize(BQInventory.getTotalSize());
		long fileCount = BQInventory.getTotalFilesCount();
		
		logger.info ("VS --> Total data size = "+dataSize+" files count = "+fileCount);
		try
		{
			// A failing status update is only logged at FINE, so prepare never throws to its
			// caller.
			ARManager.updateStatus(this,ARConstants.Prepare.COMPLETED, "Est Files - "+ fileCount + " (" + dataSize + ")");
		}
		catch(Exception e) 
		{
			logger.log(Level.FINE,"NS--> Exception while calling updateStatus",e);
		}
	}
	
	@Override
	public void perform() 
	{
		logger.log(Level.INFO,"NS--> Going to Start BQDT");
		try 
		{
			BQInventory.initiateAR(ARManager.getARIp()+":"+ARManager.getGACPort(),threadCount,this);
		}
		catch(Exception e) 
		{
			logger.log(Level.SEVERE,"BQInventory - Failed to initiate AR. ", e);
			try
			{
				// The exception's text is appended to the status message, so the abort reason is
				// visible.
				ARManager.updateStatus(this, ARConstants.Perform.FAILED_AND_ABORT, " BQ Transfer Failed - "+e);
			}
			catch(Exception exp) 
			{
				logger.log(Level.FINE, "NS--> Exception while calling updateStatus", exp);
			}
		}
	}

    @Override
    public void onComplete(int serverMode)
    {
        if (serverMode == ARConstants.SERVERMODE_NEW)
        {
            // Ack writer threads are interrupted before the inventory is reopened.
            BQInventory.interruptBqAckWriterThreads();
            BQInventory.reopen();	// the live queues take up the handed-over files
        }
    }

	@Override
	public Map<String, String> getProgress()
	{
		return BQInventory.getARProgress();
	}
	
	@Override
	public int getExecutionType()
	{
		return ARConstants.EXECUTION_TYPE_SEQUENTIAL;
	}
	
	@Override
	public int getModuleId()
	{
		return ARConstants.Module.BUFFEREDQUEUE;
	}

	@Override
	public String getModuleName()
	{
		return "BufferedQueue"; 
	}
	
	@Override
	public Hashtable<String,Object> getStatus(int serverMode) 
	{
		return BQInventory.getARStatus();
	}
	
	@Override
	public Hashtable<String,Object> getDetailedStatus(int serverMode) 
	{
		return BQInventory.getDetailedARStatus();	
	}

	@Override
	public void abort() 
	{
		logger.log(Level.INFO, "abort - BQARModule");
		BQInventory.abortAR();
	}
	
	@Override
	public long getMaximumPrepareTime() 
	{
		// 5 * 1000 gives 5000, a third of the 15000 allowed for perform.
		return 5 * 1000;
	}
	
	@Override
	public long getMaximumPerformTime() 
	{
		return 15 * 1000;
	}
	
}
