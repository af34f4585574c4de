/*
 * Times a queued task with the instrument library. startQueueInstrumentation opens instrumentation
 * for the current request and records the queue wait as a QueueCall. It then starts an APPCall for
 * the processing phase and returns it with the request in a Hashtable under "call" and "request".
 * stopQueueInstrumentation takes that same table and completes both, so the two calls must be
 * paired.
 */
package com.adventnet.wms.servercommon.stats;

import com.adventnet.wms.servercommon.ServerUtil;
import com.zoho.instrument.APPCall;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Request;
import com.zoho.instrument.common.QueueCall;

import java.util.Hashtable;

public class WMSStatsUtil {

	private static final String SERVER_TYPE = System.getProperty("server.type", "");
	private static boolean initialized = false;

	public static boolean initialize(String server , int port) {
		return true; 
	}

	public static void hit(String key){
		hit(key, 1L);
	}

	public static void hit(String key, long value){
	}

	public static Hashtable startQueueInstrumentation(int requesttype,long inqtime,String name)
	{
		try
		{
			InstrumentManager.startInstrumentation();
			Request req = InstrumentManager.getCurrentRequest();
			req.setRequestType(requesttype);
			req.setURL(name);
			String[] destIps = new String[] {ServerUtil.getServerIP()};
			QueueCall qcall = QueueCall.newInstance(destIps);
			// An inqtime of -1 means no enqueue time is known; otherwise both the request and the
			// queue call are backdated to it so the wait is counted.
			if(inqtime != -1)
			{
				req.setStartTime(inqtime);
				req.setActualStartTime(inqtime);
				qcall.start();
				qcall.setStartTime(0L);
				qcall.setActualStartTime(inqtime);
			}	
			qcall.complete();          
			APPCall call = new APPCall();
			call.start();
			Hashtable returnhash = new Hashtable();
			returnhash.put("call",call);
			returnhash.put("request",req);
			return returnhash;
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
		}
		// On any failure an empty table is returned, which stopQueueInstrumentation then passes
		// over because both lookups are null.
		return new Hashtable();
	}
	public static void stopQueueInstrumentation(Hashtable hash,Exception ex )
	{
		try{    		
			APPCall call = (APPCall)hash.get("call");
			Request req = (Request)hash.get("request");
			if (call != null && req != null)
			{
				// The processing call is completed before the request it belongs to, and the
				// exception, when present, marks the request as failed.
				call.complete();
				if (ex == null) 
				{
					req.complete(); 
				}
				else 
				{ 
					req.complete(ex);
				}
			}
		}catch(Exception es){
			es.printStackTrace();
		}
	}
}
