/*
 * Turns a table of IP keys and numeric suspect codes into one mapping the same keys to readable
 * labels. Each value is parsed from its string form, so Integer and numeric String values both
 * work, while a non-numeric value throws NumberFormatException.
 */
package com.adventnet.wms.servercommon;

import java.util.Enumeration;
import java.util.Hashtable;

public class SuspectCodes 
{
	/**Heavy read suspect*/
	public static final int HEAVY_READ = 0;
	/**Heavy write suspect*/
	public static final int HEAVY_WRITE = 1;
	/**Malformed header suspect*/
	public static final int MALFORMED_HEADER = 2;
	/**Unknown suspect*/
	public static final int UNKNOWN = 4;
	
	public static Hashtable translate(Hashtable hash)
	{
		Hashtable<String,String> rethash = new Hashtable();
		
		String ip = null;
		String type = null;
		
		for(Enumeration e= hash.keys();e.hasMoreElements();)
		{
			ip = (String) e.nextElement();
			type = translate(Integer.parseInt(""+hash.get(ip)));
			rethash.put(ip, type);
		}
		return rethash;
	}
	
	private static String translate(int code)
	{
		switch(code)
		{
			case HEAVY_READ : 
				return "Heavy Read";
			case HEAVY_WRITE : 
				return "Heavy Write";
			case MALFORMED_HEADER : 
				return "Malformed Header";
			case UNKNOWN : 
				return "Unknown";
			// Codes outside the four constants, such as 3, map to "Invalid".
			default : 
				return "Invalid";
		} 
	}
}
