/*
 * Holds the byte-buffer pool settings as static fields that start with built-in defaults and are
 * overwritten from conf/bbpool.properties under the server.home directory. initialize reads the
 * file through retrieveUpdatedConf and copies each key into its field, after which the getters
 * report the values. enableBBPool, disableBBPool and the best-fit toggles change flags at runtime
 * without touching the file. If loading or parsing fails, initialize switches the pool off.
 */
package com.adventnet.wms.servercommon.bbpool;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.servercommon.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BBPoolConfManager {

	private static Logger logger = Logger.getLogger(BBPoolConfManager.class.getName());

	/**
	 * If the server.home property is unset, string concatenation turns the null into "null", so
	 * the path becomes null/conf/bbpool.properties.
	 */
	private static String serverHome = null; 
	private static String bbpoolPropfile = null;
	private static Properties bbpoolProp = null;
	
	private static boolean enablebbpool = true;
	private static boolean isdirectbb = false;
	private static boolean isbestfitbb = false;
	
	private static int loginterval = 30;
	/**
	 * initialize never reads this value, so getMaxAllocPercentage always returns 80 unless code
	 * elsewhere changes it.
	 */
	private static int maxallocpercentage = 80;
	
	private static ArrayList poolconfigurations = new ArrayList();
	
	private static boolean sessionpoolenabled = false;
	private static int sessionpoolchunkcount = 300;
	private static int sessionpoolchunksize = 750;
	
	private static boolean directsessionpoolenabled = false;
	private static int directsessionpoolchunkcount = 300;
	private static int directsessionpoolchunksize = 750;

	private static boolean disablelogger = false;
	
	static {
		serverHome = System.getProperty ("server.home");
		bbpoolPropfile = serverHome + File.separator + "conf" + File.separator + "bbpool.properties";
	}

	/**
	 * Returns true only when every key parses. A value such as loginterval=abc throws
	 * NumberFormatException, which logs the error, disables the pool and returns false. Fields
	 * assigned before the failing key keep their new values.
	 */
	public static boolean initialize() throws Exception{
		try {
			bbpoolProp = retrieveUpdatedConf (bbpoolPropfile , null);
			// Each default is the field's current value as a string, so a missing key leaves the
			// field unchanged. parseBoolean yields false for any text other than "true", ignoring
			// case.
			enablebbpool = Boolean.parseBoolean (bbpoolProp.getProperty ("enablebbpool" , "" + enablebbpool));
			disablelogger = Boolean.parseBoolean (bbpoolProp.getProperty ("disablelogger" , "" + disablelogger));

			isdirectbb = Boolean.parseBoolean (bbpoolProp.getProperty ("isdirectbb" , "" + isdirectbb));
			// No default is given here, so a missing key passes null to CommonUtil.getList.
			poolconfigurations = CommonUtil.getList (bbpoolProp.getProperty ("poolconfigurations"));
			isbestfitbb = Boolean.parseBoolean (bbpoolProp.getProperty ("isbestfitbb" , "" + isbestfitbb));
			loginterval = Integer.parseInt (bbpoolProp.getProperty ("loginterval" , ""+loginterval));

			sessionpoolenabled = Boolean.parseBoolean (bbpoolProp.getProperty ("sessionpoolenabled" , ""+sessionpoolenabled));
			sessionpoolchunkcount = Integer.parseInt (bbpoolProp.getProperty ("sessionpoolchunkcount" , ""+sessionpoolchunkcount));
			sessionpoolchunksize = Integer.parseInt (bbpoolProp.getProperty ("sessionpoolchunksize" , ""+sessionpoolchunksize));

			directsessionpoolenabled = Boolean.parseBoolean (bbpoolProp.getProperty ("directsessionpoolenabled" , ""+directsessionpoolenabled));
			directsessionpoolchunkcount = Integer.parseInt (bbpoolProp.getProperty ("directsessionpoolchunkcount" , ""+directsessionpoolchunkcount));
			directsessionpoolchunksize = Integer.parseInt (bbpoolProp.getProperty ("directsessionpoolchunksize" , ""+directsessionpoolchunksize));
			return true;
		} catch (Exception e) {
			logger.log (Level.SEVERE , "[ERROR INITIALIZING BBPOOL CONF][DISABLING BB POOL]" , e);
			disableBBPool ();
			return false;
		}
	}

	public static int getMaxAllocPercentage () {
		return maxallocpercentage;
	}

	public static boolean enableBBPool () {
		logger.info ("[WMS BBPOOL CONFMANAGER][ENABLING BYTE BUFFER POOL]");
		enablebbpool = true;
		return enablebbpool; 
	}

	public static boolean disableBBPool () {
		enablebbpool = false;
		logger.info ("[WMS BBPOOL CONFMANAGER][DISABLING BYTE BUFFER POOL]");
		return enablebbpool;
	}

	public static boolean disableBestFitBB () {
		logger.info ("[WMS BBPOOL CONFMANAGER][DISABLING BEST FIT ALOGRITHM ALLOCATION]");
		isbestfitbb = false;
		return isbestfitbb; 
	}

	public static boolean enableBestFitBB () {
		logger.info ("[WMS BBPOOL CONFMANAGER][ENABLING BEST FIT ALOGRITHM ALLOCATION]");
		isbestfitbb = true;
		return isbestfitbb; 
	}

	/**
	 * Returns the field itself rather than a copy, so callers share the list that initialize
	 * assigned.
	 */
	public static ArrayList getBBPoolConfigurations () {
		return poolconfigurations;
	}

	public static boolean isBBPoolEnabled () {
		return enablebbpool;
	}

	public static boolean isLoggerDisabled () {
		return disablelogger;
	}

	public static boolean isDirectBBPool () {
		return isdirectbb;
	}

	public static boolean isBestFitBB () {
		return isbestfitbb;
	}

	public static int getLogInterval () {
		return loginterval;
	}

	public static boolean isSessionPoolEnabled () {
		return sessionpoolenabled;
	}

	public static int getSessionPoolChunkCount () {
		return sessionpoolchunkcount;
	}

	public static int getSessionPoolChunkSize () {
		return sessionpoolchunksize;
	}

	public static boolean isDirectSessionPoolEnabled () {
		return directsessionpoolenabled;
	}

	public static int getDirectSessionPoolChunkCount () {
		return directsessionpoolchunkcount;
	}

	public static int getDirectSessionPoolChunkSize () {
		return directsessionpoolchunksize;
	}

	/**
	 * initialize passes null for dbdata, so only the file read happens. A non-null dbdata must be
	 * a Hashtable; its entries override the file's keys, the merged set is written back, and it is
	 * returned even if the write failed.
	 */
	private static Properties retrieveUpdatedConf (String filePath, Object dbdata) {
		Properties props = FileUtil.getFileAsProperties(filePath);
		if (dbdata != null) {
			FileOutputStream fos = null;
			try {
				props.putAll((Hashtable)dbdata);
				fos = new FileOutputStream(filePath);
				props.store(fos, "$Id$");
			} catch (Exception ex) {
				logger.log (Level.SEVERE,"Error while saving BBPool Conf in file. filePath="+filePath, ex);
			} finally {
				// fos stays null if putAll or the constructor throws; the resulting exception from
				// close is swallowed here.
				try { fos.close(); } catch (Exception ex) {}
			}

		}
		return props;
	}
}
