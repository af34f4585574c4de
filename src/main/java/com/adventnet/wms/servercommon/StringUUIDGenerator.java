package com.adventnet.wms.servercommon;

import java.util.UUID;

/**
 * Converts a random uuid to string with the specified type and version. 
 *
 */
public class StringUUIDGenerator 
{	
	String type = "";
	String version = "";

	/**
	 * Create an object with type and version
	 * This object can be used to generate random UUID with the specified type and version
	 * @param type
	 * @param version
	 */
	public StringUUIDGenerator(String type, String version)
	{
		this.type = type;
		this.version = version;
	}
	
	/**Generate a random UUID
	 * @return randomUUID with the type and version specified in this object
	 */
	public String getRandomUUID()
	{
		// Builds "type/version/uuid". For example, type "t" and version "1" give "t/1/" followed
		// by a random 36-character UUID.
		StringBuilder sbr = new StringBuilder(type);
		sbr.append("/").append(this.version);
		sbr.append("/").append(UUID.randomUUID());
		return sbr.toString();
	}
}
