/*
 * Static helper for a server node. Class loading resolves the host IP, the log and data
 * directories (from system properties, defaulting under server.home), the thread pool size, and an
 * optional external event logger named in conf/elogger.properties. The static blocks run in
 * textual order, so logger is ready before the external logger block calls getProperties. The
 * other methods format times, sizes, counts and percentages, and compare dotted IPv4 addresses as
 * longs.
 */
package com.adventnet.wms.servercommon;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.logging.ExternalLogger;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Utility functionalities
 *
 */
public class ServerUtil
{
	private static Logger logger = Logger.getLogger(ServerUtil.class.getName());
	
	public static final String serverHome = System.getProperty("server.home");

	public static String dataHome;
	public static String logHome;
	public static int threadPoolCount = 3;

	private static String serverIP = null;

	static
	{
		try
		{
			// On failure serverIP stays null, and getServerIP then returns null.
			serverIP = InetAddress.getLocalHost().getHostAddress();
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
	}

    static 
	{
        if (System.getProperty("wmslog.home")==null) 
		{
            logHome = serverHome+File.separator+"wmslogs"+File.separator;
        }
		else
		{
            logHome = System.getProperty("wmslog.home")+File.separator;
        }
    }

    static
	{
        if (System.getProperty("wmsdata.home")==null) 
		{
            dataHome = serverHome+File.separator+"wmsdata"+File.separator;
        }
		else
		{
            dataHome = System.getProperty("wmsdata.home")+File.separator;
        }
    }

	static
	{
		// Keeps the default of 3 when wmsthreads.count is unset; a non-integer value makes
		// parseInt throw during class initialisation.
		threadPoolCount = Integer.parseInt(System.getProperty("wmsthreads.count",""+threadPoolCount));
	}

	private static ExternalLogger eLogger = null;
	private static String eLoggerFile = serverHome+File.separator+"conf"+File.separator+"elogger.properties";
	static
	{
		try
		{
			Properties eLoggerprops = ServerUtil.getProperties(eLoggerFile);
			if ( eLoggerprops != null )
			{
				// The class is built through its no-arg constructor; a missing key makes
				// Class.forName throw, which is caught, leaving eLogger null so logExternal does
				// nothing.
				eLogger = (ExternalLogger)Class.forName((String)eLoggerprops.get("externallogger")).newInstance();
			}
		}
		catch (Exception es)
		{
			es.printStackTrace();
		}
	}

    /**
     * Returns null on any load failure, including a missing file, so callers must check the
     * result.
     */
    public static Properties getProperties(String propsFile)
    {
		try
		{
			logger.fine("Loading props "+propsFile);
			Properties props = new Properties();
			props.load(new FileInputStream(propsFile));
			return props;
		}
		catch (Exception exp)
		{
			logger.severe("Unable to load conf file "+propsFile);
			return null;
		}
    }
	
	public static String getTimeFormat(long datelong)
	{
		// Zero is treated as "no time" and gives an empty string.
		if(datelong == 0)
		{
			return "";
		}
		SimpleDateFormat dateformat = new SimpleDateFormat("dd-MM-yyyy hh:mm a");
		return dateformat.format(new Date(datelong));
	}
	
	public static String getDuration(long time)
	{
		String timestr = null;
		DecimalFormat numformat = new DecimalFormat("#.##");
		// Thresholds are strict and integer division truncates before scaling: 90,000,000 ms gives
		// 2,160,000,000 / 86,400,000 = 25, and 25 / 24 prints as "1.04 Days".
		if(time > (24*60*60*1000))
		{
			timestr = numformat.format(time*24/(24*60*60*1000)/24.0f);
			timestr+=" Days";
		}
		else if(time > (60*60*1000))
		{
			timestr = numformat.format(time*60/(60*60*1000)/60.0f);
			timestr+=" Hours";
		}
		else if(time > (60*1000))
		{
			timestr = numformat.format(time*60/(60*1000)/60.0f);
			timestr+=" Minutes";
		}
		else if(time > (1000))
		{
			// Exactly 1000 ms falls through to "1000 Millis"; 1500 ms gives "1.5 Seconds".
			timestr = numformat.format(time*1000/(1000)/1000.0f);
			timestr+=" Seconds";
		}
		else
		{
			timestr = time+" Millis";
		}
		return timestr;
	}
	
	public static String getMemSize(long sizeInBytes)
	{
		String size = null;
		// Keeps two decimals by truncation through integer division: 1536 bytes gives 153600 /
		// 1024 = 150, then "1.5 KB".
		if(sizeInBytes > (1024*1024*1024*1024l))
		{
			size = sizeInBytes*100/(1024*1024*1024*1024l)/100.0f+" TB";
		}
		else if(sizeInBytes > (1024*1024*1024))
		{
			size = sizeInBytes*100/(1024*1024*1024)/100.0f+" GB";
		}
		else if(sizeInBytes > (1024*1024))
		{
			size = sizeInBytes*100/(1024*1024)/100.0f+" MB";
		}
		else if(sizeInBytes > (1024))
		{
			size = sizeInBytes*100/(1024)/100.0f+" KB";
		}
		else
		{
			size = sizeInBytes+" Bytes";
		}
		return size;
	}
	
	public static String getCountSize(long count)
	{
		String size = null;
		if(count > (1000*1000*1000))
		{
			// Uses the same truncation as getMemSize with powers of 1000: 1500 gives "1.5 K".
			size = count*100/(1000*1000*1000)/100.0f+" B";
		}
		else if(count > (1000*1000))
		{
			size = count*100/(1000*1000)/100.0f+" M";
		}
		else if(count > (1000))
		{
			size = count*100/1000/100.0f+" K";
		}
		else
		{
			size = count+"";
		}
		return size;
	}
	
	public static String getPercentage(long value ,long total)
	{
		// Two decimals by truncation: 1 of 3 gives 10000 / 3 = 3333, then "33.33"; a zero total
		// throws ArithmeticException.
		return (float)((value*10000)/total)/(float)100+"";
	}

	public static String getServerIP()
	{
		return serverIP;
	}
	
	/** Whether the file lies inside this node's data home (normalised paths, so ".." cannot leave it). */
	public static boolean isInDataHome(File file)
	{
		return file.toPath().toAbsolutePath().normalize().startsWith(Paths.get(dataHome).toAbsolutePath().normalize());
	}

	public static boolean isMiDisabled()
	{
		return Boolean.parseBoolean(System.getProperty("midisable"));
	}
	
	public static String getIP(String wnet)
	{
		// Returns the text before the first colon, or the whole string if there is none.
		return wnet.split(":")[0];
	}
	
	public static boolean isIPInRange(String ip, String startip, String endip)
	{
		long ipl = IP_LONG(ip);
		long startipl = IP_LONG(startip);
		long endipl = IP_LONG(endip);
		
		// Both bounds are inclusive.
		return (ipl <= endipl && ipl >= startipl);
	}
	
	public static int getThreadPoolCount() 
	{
		return threadPoolCount;
	}
	
	public static long IP_LONG(String address)
	{
		long laddr = 0;
		// Needs at least four dot-separated decimal parts; fewer throws, and any extra parts are
		// ignored.
		String[] st = address.split("\\.");
		int[] addr = new int[4];
		for(int i=0;i<4;i++)
		{
			addr[i] = Integer.parseInt(st[i]);
		}
		for(int i=0;i<4;i++)laddr |= ((long)addr[i] << (8*(3-i)));
		return laddr;
	}
	
	public static void logExternal(WmsEvent event, String method, String opr)
	{
		// Skips the event silently when no external logger was loaded or the event is null.
		if(eLogger != null && event != null )
		{
			eLogger.logEvent(event.getDataAsString("reqid"), event.getRPath(), event.getOpr(), event.getRKey(), opr, event.getDataAsString("prd"), null);
		}
	}
	
}
