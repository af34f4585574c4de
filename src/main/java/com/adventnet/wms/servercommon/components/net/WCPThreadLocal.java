/*
 * Holds the current thread's WCPSessionInfo in a ThreadLocal, so code handling a WCP request can
 * read session attributes without passing the object along. setSessionInfo must run on the thread
 * before any other call. clear removes the value so a reused thread does not carry the previous
 * session into the next one.
 */
package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.servercommon.components.net.util.WCPConstants;

import java.util.ArrayList;

public class WCPThreadLocal
{
	private static ThreadLocal<WCPSessionInfo> sessionInfo = new ThreadLocal<WCPSessionInfo>();
	public static void setSessionInfo(WCPSessionInfo wcpSessionInfo)
	{
		 sessionInfo.set(wcpSessionInfo);
	}
	public static void clear()
	{
		sessionInfo.remove();
	}
	
	/**
	 * The rkey accessors and the module setters read the info without a null check, so they throw
	 * NullPointerException when setSessionInfo has not run on this thread.
	 */
	public static String getRKey()
	{
		return sessionInfo.get().getRKey();
	}
	
	public static void setRKey(String rkey)
	{
		sessionInfo.get().setRKey(rkey);

	}
	
	public static void setRKeys(ArrayList<String> rkeys)
	{
		sessionInfo.get().setRKeys(rkeys);

	}
	
	public static void rKeyFilterPassed()
	{
		// Records on the session info that the rkey filter has passed; getRKeyFilterPassed reads
		// the flag back.
		sessionInfo.get().rKeyFilterPassed();;

	}
	public static boolean getRKeyFilterPassed()
	{
		return sessionInfo.get().getRKeyFilterPassed();
	}
	
	public static ArrayList<String> getRKeys()
	{
		return sessionInfo.get().getRKeys();
	}
	
	/**
	 * Unlike the rkey methods, this getter and the other plain getters return null when no session
	 * info is set.
	 */
	public static WCPConstants.ClientType getClientType()
	{
		if(sessionInfo.get() != null)
		{
			return sessionInfo.get().getClientType();
		}
		
		return null;
	}
	
	public static String getRemoteServerType()
	{
		if(sessionInfo.get() != null)
		{
			return sessionInfo.get().getRemoteServerType();
		}
		
		return null;
	}
	public static String getPoolName()
	{
		if(sessionInfo.get() != null)
		{
			return sessionInfo.get().getPoolName();
		}
		
		return null;
	}
	public static String getContext()
	{
		if(sessionInfo.get() != null)
		{
			return sessionInfo.get().getContext();
		}
		
		return null;
	}
	public static String getRemoteIp()
	{
		if(sessionInfo.get() != null)
		{
			return sessionInfo.get().getRemoteIp();
		}
		
		return null;
	}
	
	public static String getRemoteClusterName()
	{
		if(sessionInfo.get() != null)
		{
			return sessionInfo.get().getRemoteClusterName();
		}
		
		return null;
	}
	
	public static String getApiName()
	{
		if(sessionInfo.get() != null)
		{
			return sessionInfo.get().getApiName();
		}
		
		return null;
	}
	public static String getPRD()
	{
		if(sessionInfo.get() != null)
		{
			return sessionInfo.get().getPRD();
		}
		
		return null;
	}
	
	public static String getModule()
	{
		if(sessionInfo.get() != null)
		{
			return sessionInfo.get().getModule();
		}
		
		return null;
	}
	
	public static void setModule(String module)
	{
		sessionInfo.get().setModule(module);
	}
	
	public static String getSubModule()
	{
		if(sessionInfo.get() != null)
		{
			return sessionInfo.get().getSubModule();
		}
		
		return null;
	}
	
	public static void setSubModule(String subModule)
	{
		sessionInfo.get().setSubModule(subModule);
	}
}
