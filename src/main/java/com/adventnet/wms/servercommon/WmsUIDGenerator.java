/*
 * Generates 64-bit ids meant to be unique across hosts by packing the host's last two IPv4 octets,
 * a time-slice number and a sequence counter into one long. initialize must succeed before
 * getUniqueId, which throws otherwise. All methods are synchronized on the class, so the shared
 * seed and counter change one caller at a time.
 */
package com.adventnet.wms.servercommon;

import com.adventnet.wms.common.exception.WMSException;

import java.net.InetAddress;
import java.util.logging.Logger;

public class WmsUIDGenerator
{
	private static Logger logger = Logger.getLogger(WmsUIDGenerator.class.getName());
	private static boolean initialized = false;
	
	private static long ipframe = -1;
	private static long timeseed = -1;
	private static long  gridUID = -1;
	private static long seqCounter = 0; 
	private static long timeslice = 1000;
	private static long timefactor = 1;
	
		
	public static synchronized boolean initialize() throws WMSException
		{
			try
			{
				String ip = InetAddress.getLocalHost().getHostAddress();
				String sub[] = ip.split("\\.");
				// last two octets of the local address occupy the top bits of every id
				ipframe = (( (Long.parseLong(sub[2])<<8)  | Long.parseLong(sub[3])))<<44;
				setupSeed();
				initialized = true;
				return true;
			}
			catch(Exception exp)
			{
				throw new WMSException("Unable to initialize WmsUIDGenerator " + exp.getMessage());
			}
		}

	public static synchronized boolean initialize(long ts, long tf) throws WMSException
		{
			timeslice = ts;
			timefactor = tf;
			return initialize();
		}
	

	private static synchronized void setupSeed() throws WMSException
		{
			long ti = System.currentTimeMillis();
			// Reseeding within the same slice waits timefactor slices and fails if the slice still
			// has not moved on.
			ti = ti/timeslice;
			if ( timeseed == ti )
			{
				try
				{
					Thread.sleep(timefactor*timeslice);
				}
				catch (Exception e) {}
				
				ti = System.currentTimeMillis();
				ti = ti/timeslice;
				if ( timeseed == ti )
				{
					logger.severe("timeseed is same");
					throw new WMSException("Unable to generate unique id");
				}
			}
			timeseed = ti;
			// The slice number goes into bits 12 to 43, leaving the low 12 bits for the counter.
			gridUID = ipframe | ((ti&0xFFFFFFFFL)<<12);
			seqCounter = 0;
			logger.fine("New gridUID " + gridUID + " " + Long.toHexString(gridUID));
		}


	protected static synchronized Long getUniqueId() throws WMSException
		{
			if ( !initialized )
			{
				throw new WMSException("Generator Not Initialized");
			}
			
			// After offset 3001 the seed is renewed and the counter restarts at 0, so offsets stay
			// within 12 bits.
			if ( seqCounter > 3000) setupSeed();
			else seqCounter++;
			
			Long ret = new Long( gridUID + seqCounter );
			return ret;
		}
	
	public static void main(String args[]) throws Exception
		{
		}
}
