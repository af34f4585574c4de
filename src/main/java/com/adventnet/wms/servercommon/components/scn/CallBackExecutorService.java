/*
 * Starts the service callback subsystem from the servicecb.conf properties file. It starts one
 * notification engine per "category,listener" entry, then the timeout listener, then a WCP
 * connection pool plus an "scn/callback" message listener, then the Influx stats definitions. A
 * static flag makes repeat calls return true without redoing any of this. Afterwards, sendCBEvent
 * hands events to the notification engines and close stops both the engines and the timeout
 * listener.
 */
package com.adventnet.wms.servercommon.components.scn;

import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.scn.listener.ServiceMessageListener;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CallBackExecutorService
{
	private static Logger logger = Logger.getLogger(CallBackExecutorService.class.getName());
	protected static boolean isInitialized = false;
	/**
	 * Resolves to the server home followed by conf/servicecb/, and the constant ends with a
	 * separator so file names can be appended directly.
	 */
	private static String cbConfDir = ServerUtil.serverHome + File.separator + "conf" + File.separator + "servicecb" + File.separator;

	/**
	 * Initialize Call back service
	 */
	public static boolean initialize()
	{
		if (!isInitialized)
		{
			try
			{
				Properties cbconf = ServerUtil.getProperties(cbConfDir + "servicecb.conf");
				// Removing the cluster entry keeps it out of the per-listener loop below; if it is
				// absent, the split on the next line throws and initialize returns false.
				String cluster = (String) cbconf.remove("alscluster");
				// The server name is the text before the first hyphen, so a cluster value of "x-y"
				// gives "x".
				String server = cluster.split("-")[0];
				for (String key : cbconf.stringPropertyNames())
				{
					// Each key must read "category,listener" and each value
					// "maxCount,responseThreads,listenerClass[,timeoutSecs[,retries]]"; a key
					// without a comma throws and aborts the whole initialization.
					String[] keySplit = key.split(",");
					String category = keySplit[0];
					String listener = keySplit[1];
					String value = cbconf.getProperty(key);
					String[] valueSplit = value.split(",");
					int maxCount = Integer.parseInt(valueSplit[0]);
					int responseThreads = 0;
					try
					{
						// A missing or non-numeric second field leaves responseThreads at 0.
						responseThreads = Integer.parseInt(valueSplit[1]);
					}
					catch (Exception e)
					{
					}
					;
					String TaskClass = valueSplit[2];
					CallBackListener cbListener = null;
					try
					{
						// If the class cannot be loaded, the error is logged and the engine below
						// is still started, with a null listener.
						cbListener = (CallBackListener) Class.forName(TaskClass).newInstance();
					}
					catch (Exception exp)
					{
						logger.log(Level.SEVERE, "CB_ERR --> LISTENER_NOT_FOUND Unable to load category = " + category + " listener = " + listener, exp);
					}
					// The timeout defaults to 30 seconds and the retry count to 3 when the fourth
					// or fifth field is missing or not a number.
					int timeoutInSecs = 30;
					try
					{
						timeoutInSecs = Integer.parseInt(valueSplit[3]);
					}
					catch (Exception e)
					{
					}
					;
					int retryCount = 3;
					try
					{
						retryCount = Integer.parseInt(valueSplit[4]);
					}
					catch (Exception e)
					{
					} // Processor responsible for calling onTimeout,OnFailure,
						// OnCBNotRegistered methods
					NotificationExecutorService.startEngine(category, listener, maxCount, responseThreads, timeoutInSecs, retryCount, cbListener);
				}
				NotificationTimeOutListener.initialize();
				initializeWCP(server, cluster);
                                initInfluxStatsConf();
                                
				logger.info("[CallBackExecutorService - Initialized!!]");
				// The flag is set only after every step has succeeded, so after a failure a later
				// call runs the whole sequence again.
				isInitialized = true;
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE, "CB_ERR -->  Unable to Initialize CallBackExecutorService", e);
				return false;
			}
		}
		return true;
	}

	public static void sendCBEvent(WMSServiceCBEvent event)
	{
		try
		{
			// Exceptions are logged and not rethrown, so the caller cannot tell whether the event
			// was queued.
			NotificationExecutorService.sendCBNotification(event);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "CB_ERR -->  Unable to send service cb category " + event.getCategory() + " listener = " + event.getListener() + " prd = " + event.getPrd(), e);
		}
	}

	public static void close()
	{
		NotificationExecutorService.close();
		NotificationTimeOutListener.close();
	}

	private static void initializeWCP(String server, String cluster) throws Exception
	{
		WCPDispatcher.createWCPConnPool("servicecb", DC.getServertype(), server, cluster, "servicecb");
		// Inbound WCP messages on "scn/callback" are routed to ServiceMessageListener.
		WCPSessionManager.registerListener("scn/callback", new ServiceMessageListener());
	}

        private static void initInfluxStatsConf(){
            // Keys are the measurement names passed to StatsDB.addData; for example, "scn_reponse"
            // is written by CallBackWCPListener.
            Hashtable<String, String> statsDefs = new Hashtable<String, String>();
		statsDefs.put("nfe_in_stats", "[[\"qos\",\"qos_scn\",\"\",\"nfe_in_stats\",false],[\"api\",\"prd\",\"category\",\"listener\"],[],[\"count\"]]");
		statsDefs.put("nfe_out_stats", "[[\"qos\",\"qos_scn\",\"\",\"nfe_out_stats\",false],[\"api\",\"prd\",\"category\",\"listener\"],[\"appserverip\"],[\"count\"]]");
		statsDefs.put("scn_reponse", "[[\"qos\",\"qos_scn\",\"\",\"scn_reponse\",false],[\"api\",\"prd\",\"category\",\"listener\",\"response\"],[\"appserverip\"],[\"count\"]]");
            
                // StatsDB is initialized only when the definitions load, so stats writes depend on
                // this step.
                if (StatsConf.loadStatsKeyDef(statsDefs)) {
                    StatsDB.initialize();
                    logger.info("[CallBackExecutorService - Influx Stats Initialized!!]");
                }
        }
               
}
