/*
 * Runs as a background thread that wakes at a fixed interval and asks the JVM's ThreadMXBean
 * whether any threads are deadlocked. When some are, it logs their ids and can mail their details.
 * It then writes a dump of every live thread to a timestamped file under the wmsdata.home
 * directory. Last, it reports failure through the subclass's setServerCheckStatus(false) and ends.
 * All settings are static fields, written by the constructor chain and read by run().
 */
package com.adventnet.wms.servercommon.monitor;

import com.adventnet.wms.servercommon.util.MailUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

/**
 * DeadLockMonitor Class --- To identify dead lock occurrence
 * Should Extends to prevent server from being further initialized
 */
public abstract class DeadLockMonitor extends Thread{
    
    private static Logger logger = Logger.getLogger( DeadLockMonitor.class.getName() ) ;
    /**
     * The value is in minutes and is turned into milliseconds at the sleep, so 10 gives 600000 ms.
     */
    private static int monitorInterval = 10; //In minutes
    private static boolean mail_alert = true;  //Mail alert can be set false 
    private static String mail_subject = "Alert - DeadLock!!!";
    private static String mail_toAddress = "alerts@monitor.example";


    /**
     * Each shorter constructor fills a missing argument from the current static value and passes
     * it on, until the four-argument constructor stores them.
     */
    public DeadLockMonitor()
    {
        this(DeadLockMonitor.monitorInterval,DeadLockMonitor.mail_alert);
    }
    
    public DeadLockMonitor(boolean mail_alert)
    {
        this(DeadLockMonitor.monitorInterval,mail_alert);
    }
    public DeadLockMonitor(int monitorInterval)
    {
        this(monitorInterval,DeadLockMonitor.mail_alert);
    }
    public DeadLockMonitor(int monitorInterval,boolean mail_alert)
    {
        this(monitorInterval,mail_alert,DeadLockMonitor.mail_toAddress);
    }
    public DeadLockMonitor(int monitorInterval,boolean mail_alert,String mail_toAddress)
    {
        this(monitorInterval,mail_alert,mail_toAddress,DeadLockMonitor.mail_subject);
    }
    /**
     * The values go into static fields, so all instances share them and the most recently
     * constructed monitor's settings apply to every one.
     */
    public DeadLockMonitor(int monitorInterval,boolean mail_alert,String mail_toAddress,String mail_subject)
    {
        DeadLockMonitor.monitorInterval = monitorInterval;
        DeadLockMonitor.mail_alert = mail_alert;
        DeadLockMonitor.mail_toAddress = mail_toAddress;
        DeadLockMonitor.mail_subject = mail_subject;
    }
    
    /**
     * The loop sleeps before checking, so the first check comes one full interval after start;
     * only a handled deadlock leaves the loop.
     */
    public void run()
    {        
    	logger.info("DeadLock Monitor Initialized and Running...");
		setName("DeadLockMonitor/");
		while(true)
        {
			try 
            {
	        	// An interrupt or other exception just ends the sleep early, and the check runs at
	        	// once.
	        	Thread.sleep(DeadLockMonitor.monitorInterval*60*1000);//In minutes
	        } catch (Exception e) {}
			
	        try 
            {
	        	ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
	        	// findDeadlockedThreads returns null when no thread is deadlocked, which sends the
	        	// loop back to sleep.
	        	long[] lockedIds = mxBean.findDeadlockedThreads();
	        	if(lockedIds == null)
	        	{
	        		continue;
	        	}
                
				StringBuilder deadLockInfo = new StringBuilder();
				deadLockInfo.append("DeadLock Info : <br>");
	            
	        	// Passing true twice includes locked monitors and synchronizers in each
	        	// ThreadInfo. The inner try keeps one failing entry from dropping the rest of the
	        	// report.
	        	for (ThreadInfo tinfo : mxBean.getThreadInfo(lockedIds, true, true)) 
	        	{
                    try
                    {
                        logger.severe("DeadLockMonitor ::: ThreadID " + tinfo.getThreadId());
                        deadLockInfo.append(tinfo.toString() + "<br>");
                    }catch (Exception e){
                        e.printStackTrace();
                    }
	        	}
	        	
                if(lockedIds.length <= 0)
                {
                    continue;
                }
                
                // The mail body joins the entries with <br>, so it reads as HTML.
                if(DeadLockMonitor.mail_alert)
                {
                    MailUtil.send(DeadLockMonitor.mail_subject, deadLockInfo.toString(), DeadLockMonitor.mail_toAddress);
                }
                
				// If the directory cannot be made, the failure is only logged. Opening the file
				// then throws into the outer catch, and the loop checks again after the next
				// interval.
				File file = new File(System.getProperty("wmsdata.home")+"/threaddump");
				if(!file.exists()) 
				{
					if(file.mkdirs()) 
					{
						logger.info("new threaddump directory created");
					} 
					else 
					{
						logger.info("new threaddump directory can not be created");
					}
				}
				
		  		// The millisecond timestamp gives each dump its own file name.
		  		file = new File(System.getProperty("wmsdata.home")+"/threaddump/nohup"
		  					+ (new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss.SSS").format(new Date())).toString() + ".txt");
		  		FileOutputStream fileoutputstream = new FileOutputStream(file);
		  		PrintStream outputstream = new PrintStream(fileoutputstream);
		  		try
                {
                    mxBean = ManagementFactory.getThreadMXBean();
                    // dumpAllThreads covers every live thread, not only the deadlocked ones, so
                    // the file shows what the other threads were doing.
                    for (ThreadInfo tinfo : mxBean.dumpAllThreads(true, true)) 
                    {
                        outputstream.print(tinfo.toString() + "\n");
                    }
                    outputstream.flush();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    fileoutputstream.close();
                    outputstream.close();
                }

				logger.warning("[DeadLock Identified][ServerCheckStatus - False]");
				// Control passes to the subclass hook before break stops this thread, so one
				// monitor reports a deadlock once.
				setServerCheckStatus(false);
				break;
	        } 
            catch (Exception ex) 
            {
	        	// Other failures are printed, and the loop carries on to its next sleep.
	        	ex.printStackTrace();
	        }
	    }
    }

    /**
     * Subclasses decide what a failed server check means, for example stopping further
     * initialization.
     */
    public abstract void setServerCheckStatus(boolean serverCheckStatus);

}
