/*
 * Holds the details of one WCP session: who the remote party is, which pool and context it came
 * through, and the routing key and module data gathered while the session is handled. The caller
 * fills it with one of two public setters, one for server-to-server sessions and one for API
 * clients. The package-level getters and setters then read and update it. clear() empties it so
 * the object can be reused for the next session.
 */
package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.servercommon.components.net.util.WCPConstants;

import java.util.ArrayList;

//Used to store session information per session And this object used through threadlocal 
public class WCPSessionInfo
{
	
	WCPConstants.ClientType clientType;
	String prd = null;
	String apiName = null;
	String context = null;
	String remoteIp = null;
	String poolName = null;
	String remoteServerType = null;
	String remoteClusterName = null;


	String rkey = null;
	String module = null;
	String subModule = null;
	
	/**
	 * Starts false and only rKeyFilterPassed() sets it to true; clear() is the only thing that
	 * resets it.
	 */
	boolean rkeyFilterPassed = false;
	ArrayList<String> rkeys = null;
	
	/**
	 * Sets only the server-side fields, so prd and apiName keep whatever they held before; call
	 * clear() first when the object is reused.
	 */
	public void setServerSessionInfo(WCPConstants.ClientType clientType, String remoteServerType, String remoteClusterName,String poolName, String context, String remoteIp)	
	{ 
		this.clientType = clientType;
		this.remoteServerType = remoteServerType;
		this.remoteClusterName = remoteClusterName;
		this.poolName = poolName;
		this.context = context;
		this.remoteIp = remoteIp;	
	}
	
	/**
	 * Sets only the API-side fields, so remoteServerType and remoteClusterName keep earlier values
	 * unless clear() ran before.
	 */
	public void setAPISessionInfo(WCPConstants.ClientType clientType, String prd, String apiName, String poolName,String context, String remoteIp)
	{
		this.clientType = clientType;
		this.prd = prd;
		this.apiName = apiName;
		this.poolName = poolName;
		this.context = context;
		this.remoteIp = remoteIp;
	}
	
	protected void setRKey(String rkey)
	{
		this.rkey  = rkey;
	}
	
	protected void rKeyFilterPassed()
	{
		this.rkeyFilterPassed = true;
	}
	
	/**
	 * The list is stored by reference, so later changes the caller makes to it show through
	 * getRKeys().
	 */
	protected void setRKeys(ArrayList<String> rkeys)
	{
		this.rkeys = rkeys;
	}
	
	protected String getRKey( )
	{
		return this.rkey;
	}
	
	protected boolean getRKeyFilterPassed()
	{
		return this.rkeyFilterPassed ;
	}
	
	protected ArrayList<String> getRKeys()
	{
		return this.rkeys ;
	}
	
	protected String getRemoteServerType()
	{
		return this.remoteServerType;
	}
	
	protected String getPoolName()
	{
		return this.poolName;
	}
	
	protected String getContext()
	{
		return this.context;
	}
	
	protected String getRemoteIp()
	{
		return this.remoteIp;
	}
	
	protected String getRemoteClusterName()
	{
		return this.remoteClusterName;
	}
	
	protected String getApiName()
	{
		return this.apiName;		
	}
	
	protected String getPRD()
	{
		return this.prd;
	}
		
	protected WCPConstants.ClientType getClientType()
	{
		return this.clientType;
	}
	
	protected String getModule()
	{
		return this.module;
	}
	
	protected void setModule(String module)
	{
		this.module = module;
	}
	
	protected String getSubModule()
	{
		return this.subModule;
	}
	
	protected void setSubModule(String subModule)
	{
		this.subModule = subModule;
	}
	
	/**
	 * clientType is not reset here; it keeps its last value until the next set...SessionInfo call
	 * overwrites it.
	 */
	public void clear()
	{
		this.prd = null;
		this.apiName = null;
		this.context = null;
		this.remoteIp = null;
		this.poolName = null;
		this.remoteServerType = null;
		this.remoteClusterName = null;
		this.rkey = null;
		this.rkeys = null;
		this.rkeyFilterPassed = false;
		this.module = null;
		this.subModule = null;
	}
}
