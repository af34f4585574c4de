/*
 * Sends log, update and audit messages over HTTP to a cluster host instead of writing them
 * locally. initialize must be called with the host first, and until then every message is dropped.
 * Audit messages carry a numeric level prefix: a warning "disk low" is sent as "900|disk low".
 */
package com.adventnet.wms.servercommon.logging;

import com.adventnet.wms.common.HttpConnection;
import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.ServerUtil;

public class WmsLogger
{
	private static String clusterip=null;
    
    public static boolean initialize(String ip)
    {
         clusterip=ip;
         return true;
    }
    
    public static void log(String msg)
    {
         notifylog(msg,"log");
    }
    
    public static void updatelog(String msg)
    {
         notifylog(msg,"update");
    }
    
    public static void audit(String msg)
    {
        Audit.info(msg);
    }
    
    public static class Audit
    {
        public static void info(String msg)
        {
            WmsLogger.notifylog(WmsLogLevel.INFO+"|"+msg,"audit");
        }
        
        public static void warning(String msg)
        {
            WmsLogger.notifylog(WmsLogLevel.WARNING+"|"+msg,"audit");
        }
        
        public static void severe(String msg)
        {
            WmsLogger.notifylog(WmsLogLevel.SEVERE+"|"+msg,"audit");
        }
    }
    
    private static void notifylog(String msg,String type)
   {
       try
       {
           // With no host set yet, the message is discarded without any report.
           if(clusterip==null)return;
           WmsEvent logevt = new WmsEvent();           
           logevt.setOpr("gridlog.log");
           logevt.putData("msg",msg);
           logevt.putData("type",type);
           logevt.putData("ip",""+ServerUtil.getServerIP());
           
           // The event goes to the gridlog path of the host given to initialize, as the POST
           // parameter named event.
           HttpConnection con = new HttpConnection("http://"+clusterip+"/gridlog");
           con.addParameter("event",logevt);
           con.doPost();
       }
       catch(Exception exp)
       {
           // Failures only print a stack trace, so a caller never sees an exception from logging.
           exp.printStackTrace();
       }
   }
}
