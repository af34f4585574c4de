/*
 * Maps timestamps to per-day names made of a fixed prefix and a local day number, converts between
 * millisecond times and version 1 time UUIDs, hands out strictly increasing millisecond stamps,
 * and counts driver exceptions by type in the stats store. The day mapping shares one Calendar
 * guarded by synchronizing on it, and the stamp generator shares the last issued value guarded by
 * a lock object. getCFList produces the same names as getCFName, one per day across a range.
 */
package com.adventnet.wms.servercommon.components.logging.util;

import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.datastax.driver.core.exceptions.AuthenticationException;
import com.datastax.driver.core.exceptions.InvalidQueryException;
import com.datastax.driver.core.exceptions.NoHostAvailableException;
import com.datastax.driver.core.exceptions.QueryExecutionException;
import com.datastax.driver.core.exceptions.ReadTimeoutException;
import com.datastax.driver.core.exceptions.UnavailableException;
import com.datastax.driver.core.exceptions.WriteTimeoutException;
import com.eaio.uuid.UUIDGen;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

public class LoggingUtil
{
	private static long prev= -1;
	private static Object lock = new Object();
	private static final String CF_PREFIX = "wmslog_day";
	private static final long DURATION_PER_DAY = 86400000;
	private static Calendar calendar = null;
	private static int timezoneOffset = 0;
	
	static
	{
		calendar = Calendar.getInstance();
		// The raw offset excludes daylight saving, so day boundaries fall at local standard-time
		// midnight all year.
		timezoneOffset = calendar.getTimeZone().getRawOffset();
	}
	
    private static long getCurrentDay(long time)
    {
    	synchronized(calendar)
    	{
    		calendar.setTimeInMillis(time);
    		// Adding the offset makes the division count local days; with an offset of 19800000
    		// ms, time 66600000 gives 86400000 and so day 1.
    		time = calendar.getTimeInMillis()+timezoneOffset;
    	}
    	return (time / DURATION_PER_DAY);
    }

    public static String getCFName(long time)
    {
    	return CF_PREFIX + getCurrentDay(time);
    }

    public static ArrayList<String> getCFList(long stime,long etime)
    {
    	long initial = getCurrentDay(stime);
    	long end = getCurrentDay(etime);
    	ArrayList<String> cfList= new ArrayList<String>();
    	// Walks from the end day down to the start day, so names come newest first; if stime lands
    	// on a later day than etime the list is empty.
    	for(long i=end;i>=initial;i--)
    	{
    		cfList.add(CF_PREFIX+i);
    	}
    	return cfList;
    }

    // Version 1 time-based UUID; the offset is the count of 100ns intervals between 1582-10-15 and the Unix epoch
    public static UUID getTimeUUID(long timeMillis) {
      long _time = timeMillis * 10000 + 0x01B21DD213814000L;
      // The low 32 bits of the 60-bit timestamp move to the top as the UUID's time_low field.
      long time = _time << 32;
      // Timestamp bits 32 to 47 become the time_mid field.
      time |= (_time & 0xFFFF00000000L) >> 16;
      // Sets version 1 and places the top 12 timestamp bits in time_hi.
      time |= 0x1000 | ((_time >> 48) & 0x0FFF); 
      return new UUID(time, UUIDGen.getClockSeqAndNode());
    }
    
    public static long getTimeStamp(UUID uuid)
    {
      // Sub-millisecond precision is dropped; UUID.timestamp() throws for UUIDs that are not
      // version 1.
      return ((uuid.timestamp() - 0x01B21DD213814000L)/10000);
    }

    public static long getTimeStamp()
    {
		long cur=System.currentTimeMillis();
		synchronized(lock)
		{
			if(cur > prev)
			{
				prev = cur;
			}
			else
			{
				// When the clock has not advanced, two calls within millisecond 1000 return 1000
				// and 1001, so each value is unique and rising.
				cur = ++prev;
			}
		}
		return cur;
	}
	
	public static String getUUID()
	{
		return UUID.randomUUID().toString();
	}
	
	/**
	 * Adds one to the error counter for the exception's type, under the logger's module code.
	 */
	public static void recordException(Exception e)
	{
		if(e instanceof InvalidQueryException)
		{
			StatsDB.recordError(ComponentConstants.WMSLOGGER_ENUM.getModuleCode(),ComponentConstants.WMSLOGGER_ENUM.INVALID_QUERY_EXCEPTION.getErrorCode(),1L);
		}
		else if(e instanceof UnavailableException)
		{
			StatsDB.recordError(ComponentConstants.WMSLOGGER_ENUM.getModuleCode(),ComponentConstants.WMSLOGGER_ENUM.UNAVAILABLE_EXCEPTION.getErrorCode(),1L);
		}
		else if(e instanceof NoHostAvailableException)
		{
			StatsDB.recordError(ComponentConstants.WMSLOGGER_ENUM.getModuleCode(),ComponentConstants.WMSLOGGER_ENUM.NO_HOST_AVAILABLE_EXCEPTION.getErrorCode(),1L);
		}
		else if(e instanceof AuthenticationException)
		{
			StatsDB.recordError(ComponentConstants.WMSLOGGER_ENUM.getModuleCode(),ComponentConstants.WMSLOGGER_ENUM.AUTHENTICATION_EXCEPTION.getErrorCode(),1L);
		}
		else if(e instanceof WriteTimeoutException)
		{
			StatsDB.recordError(ComponentConstants.WMSLOGGER_ENUM.getModuleCode(),ComponentConstants.WMSLOGGER_ENUM.WRITE_TIMEOUT_EXCEPTION.getErrorCode(),1L);
		}
		else if(e instanceof ReadTimeoutException)
		{
			StatsDB.recordError(ComponentConstants.WMSLOGGER_ENUM.getModuleCode(),ComponentConstants.WMSLOGGER_ENUM.READ_TIMEOUT_EXCEPTION.getErrorCode(),1L);
		}
		else if(e instanceof QueryExecutionException)
		{
			// Reached only by query-execution errors not matched above, since the driver's
			// unavailable and timeout exceptions are subclasses checked first.
			StatsDB.recordError(ComponentConstants.WMSLOGGER_ENUM.getModuleCode(),ComponentConstants.WMSLOGGER_ENUM.QUERY_EXECUTION_EXCEPTION.getErrorCode(),1L);
		}
		else
		{
			// Any other exception, and also null, is counted as unhandled.
			StatsDB.recordError(ComponentConstants.WMSLOGGER_ENUM.getModuleCode(),ComponentConstants.WMSLOGGER_ENUM.UNHANDLED_EXCEPTION.getErrorCode(),1L);
		}
	}
}
