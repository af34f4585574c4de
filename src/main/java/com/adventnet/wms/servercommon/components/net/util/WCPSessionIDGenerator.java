/*
 * Produces unique IDs by OR-ing a constant mask into the inherited generator's ID, and hands them
 * out either as a Long or as its decimal string.
 */
package com.adventnet.wms.servercommon.components.net.util;

import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.servercommon.WmsUIDGenerator;

public class WCPSessionIDGenerator extends com.adventnet.wms.servercommon.WmsUIDGenerator
{
	private static long mask = 0x5000000000000000L;
	
	public static Long getUniqueId() throws WMSException 
	{
		return WmsUIDGenerator.getUniqueId() | mask;	
	}
	
	public static String getSid() throws WMSException 
	{
		return Long.toString(getUniqueId());
	}

	public static String getIDBEventId() throws WMSException 
	{
		return Long.toString(getUniqueId());
	}
}
