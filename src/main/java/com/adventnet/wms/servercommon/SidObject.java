package com.adventnet.wms.servercommon;

import java.io.Serializable;

/**
 * Object to easily add/get session id's like normal, MP and AEP
 *
 */
public class SidObject implements Serializable 
{
	private String sid;
	private String wmsid;
	private int type;

	/**
	 * Session ID
	 * @param sid Assigned SWMS session id
	 * @param wmsid The WMS ID
	 * @param type WmsSession.MP/WmsSession.AEP
	 */
	public SidObject(String sid, String wmsid, int type)
	{
		this.sid = sid;
		this.wmsid = wmsid;
		this.type = type;
	}
	
	/**Parse from string
	 * @param sidstr Sid object as string
	 */
	public SidObject(String sidstr)
	{
		// Expects "sid:wmsid:type", as built by toString, for example "a1:w2:3". Fewer than three
		// parts throws, and a ':' inside sid or wmsid misparses.
		String[] s = sidstr.split(":");
		this.sid = s[0];
		this.wmsid = s[1];
		this.type = Integer.parseInt(s[2]);
	}
	
	/**Returns SID
	 * @return Session ID
	 */
	public String getSid()
	{
		return this.sid;
	}

	/**
	 * Returns WMS ID of the SID
	 * @return WMS ID
	 */
	public String getWmsId()
	{
		return this.wmsid;
	}
	
	/**
	 * Returns the porttype of this SID
	 * @return Type
	 */
	public int getType()
	{
		return this.type;
	}
	
	public String toString()
	{
		return this.sid+":"+this.wmsid+":"+this.type;
	}
	
}
