/*
 * Keeps, per task name, a list of ids for which message trace debugging is on. initialize loads
 * the lists from conf/msgtracedebug.properties, addZuidForDebug extends them at runtime, and
 * isDebugEnabled answers whether any id in a given string is listed for a task. The map is static,
 * so all callers share it.
 */
package com.adventnet.wms.servercommon;

import com.adventnet.wms.common.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class TraceLogConfManager
{

	private static Logger logger = Logger
			.getLogger(TraceLogConfManager.class.getName());

	private static String serverHome = System.getProperty("server.home");
	private static String traceLogConf = serverHome + File.separator + "conf"
			+ File.separator + "msgtracedebug.properties";
	private static ConcurrentHashMap<String, ArrayList> zuidDebugStatusMap = new ConcurrentHashMap<String, ArrayList>();

	public static void initialize()
	{
		try
		{
			Properties traceLogConfProps = getProperties(traceLogConf);
			// If the file cannot be read, getProperties returns null and this call throws
			// NullPointerException, which the catch logs as a warning, leaving the map unchanged.
			formatDebugStatusProps(traceLogConfProps);
		}
		catch (Exception ex)
		{
			logger.warning("Unable to initialize TraceLogConfManager "
					+ ex.getMessage());
		}

	}

	private static void formatDebugStatusProps(Properties props)
	{
		Enumeration en = props.propertyNames();
		while (en.hasMoreElements())
		{
			String taskName = (String) en.nextElement();
			String zuids = props.getProperty(taskName);
			ArrayList list = CommonUtil.getList(zuids);
			// A task named in the file replaces any list already held for it.
			zuidDebugStatusMap.put(taskName, list);
		}
	}

	private static Properties getProperties(String propsFile)
	{
		try
		{
			logger.info("Loading props " + propsFile);
			Properties props = new Properties();
			props.load(new FileInputStream(propsFile));
			return props;
		}
		catch (Exception exp)
		{
			logger.severe("Unable to load conf file " + propsFile);
			exp.printStackTrace();
			return null;
		}
	}

	public static void addZuidForDebug(String taskName, String zuids)
	{
		if (zuids == null || taskName == null)
		{
			return;
		}
		ArrayList list = CommonUtil.getList(zuids);
		if (!zuidDebugStatusMap.containsKey(taskName))
		{
			zuidDebugStatusMap.put(taskName, list);
		}
		else
		{
			// An existing list is extended in place, so repeated ids are kept as duplicates.
			zuidDebugStatusMap.get(taskName).addAll(list);
		}
	}

	public static boolean isDebugEnabled(String taskName, String zuid)
	{
		if (taskName == null || zuid == null)
		{
			return false;
		}
		if (!zuidDebugStatusMap.containsKey(taskName))
		{
			return false;
		}
		ArrayList zuidList = CommonUtil.getList(zuid);
		int size = zuidList.size();
		// Removing every enabled id shrinks the list only if at least one matched: if getList
		// yields [c, a] and the task holds [a, b], one entry goes and the result is true.
		zuidList.removeAll(zuidDebugStatusMap.get(taskName));
		if (zuidList.size() < size)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
