/*
 * Builds row key strings by joining, with underscores, the datacenter from DatastaxManager, a
 * two-letter server code and the caller's key. getServerKey picks the builder by comparing a
 * server type string with the WMSServerTypes constants. getRowKey uses DatastaxManager.server in
 * place of a fixed code.
 */
package com.adventnet.wms.servercommon.cassandra;

import com.adventnet.wms.servercommon.WMSServerTypes;
import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxManager;

import java.util.logging.Logger;

public class WMSBaseCF {
	private static final Logger LOGGER = Logger.getLogger(WMSBaseCF.class.getName());
	/**
	 * 94,608,000 = 3 × 365 × 86,400, that is, three 365-day years in seconds.
	 */
	protected static final int THREE_YEARS = 94608000;
	/**
	 * Two-letter codes placed between the datacenter and the key; for example, datacenter 'dc1'
	 * and key 'abc' give 'dc1_RS_abc'.
	 */
	protected static final String RSERVER = "RS";
	protected static final String PSERVER = "PS";
	protected static final String AWSSERVER = "AW";
	protected static final String XMPPSERVER = "XM";
	protected static final String MPSERVER = "MP";
	protected static final String ACSERVER = "AC";
	protected static final String IRSERVER = "IR";
	protected static final String DAVSERVER = "DV";
	protected static final String MSSERVER = "MS";
	protected static final String HSSERVER = "HS";
	protected static final String NRSERVER = "NR";

	/**
	 * The prefix depends on DatastaxManager.server: with it set to 'RS' the key is 'dc1_RS_abc',
	 * and with it null just 'dc1_abc'.
	 */
	public static String getRowKey(String key) 
	{
		return (getKeyPrefix(DatastaxManager.getDatacenter()) + "_" + key);
	}
	/**
	 * datacenter must not be null, because concat is called on it; the fixed-code builders below
	 * would instead put the text 'null' into the key.
	 */
	private static String getKeyPrefix(String datacenter) {
		return datacenter.concat(DatastaxManager.server != null ? "_" + DatastaxManager.server : "");
	}

	public static String getRSRowKey(String key) {
		return DatastaxManager.getDatacenter() +  "_" + RSERVER + "_" + key;
	}
	public static String getPSRowKey(String key) {
		return DatastaxManager.getDatacenter() +  "_" + PSERVER+"_"+ key;
	}
	public static String getAWSRowKey(String key) {
		return DatastaxManager.getDatacenter() + "_" + AWSSERVER + "_" + key;
	}
	public static String getXMPPSRowKey(String key) {
		return DatastaxManager.getDatacenter() + "_" + XMPPSERVER + "_" + key;
	}
	public static String getACSRowKey(String key) {
		return DatastaxManager.getDatacenter() + "_" + ACSERVER + "_" + key;
	}
	public static String getMPSRowKey(String key) {
		return DatastaxManager.getDatacenter() + "_" + MPSERVER + "_" + key;
	}
	public static String getIRSRowKey(String key) {
		return DatastaxManager.getDatacenter() + "_" + IRSERVER + "_" + key;
	}
	public static String getDAVRowKey(String key) {
		return DatastaxManager.getDatacenter() + "_" + DAVSERVER + "_" + key;
	}
	public static String getNRSRowKey(String key) {
		return DatastaxManager.getDatacenter() + "_" + NRSERVER + "_" + key;
	}
	public static String getMSSRowKey(String key) {
		return DatastaxManager.getDatacenter() + "_" + MSSERVER + "_" + key;
	}
	public static String getHSSRowKey(String key) {
		return DatastaxManager.getDatacenter() + "_" + HSSERVER + "_" + key;
	}
	/**
	 * A null type falls back to getRowKey. Otherwise type is matched with equals against each
	 * WMSServerTypes constant's toString, and an unmatched type returns null, so callers must
	 * handle a null key.
	 */
	public static String getServerKey(String type, String key)
	{
		if(type == null) return getRowKey(key); //No i18n

		if(type.equals(WMSServerTypes.RSERVER.toString())) 
		{
			return getRSRowKey(key);
		}
		else if(type.equals(WMSServerTypes.PSERVER.toString())) 
		{
			return getPSRowKey(key);
		}
		else if(type.equals(WMSServerTypes.AWSERVER.toString())) 
		{
			return getAWSRowKey(key);
		}
		else if(type.equals(WMSServerTypes.XMPPSERVER.toString())) 
		{
			return getXMPPSRowKey(key);
		}
		else if(type.equals(WMSServerTypes.ACSERVER.toString())) 
		{
			return getACSRowKey(key);
		}
		else if(type.equals(WMSServerTypes.MPSERVER.toString())) 
		{
			return getMPSRowKey(key);
		}
		else if(type.equals(WMSServerTypes.IRSERVER.toString())) 
		{
			return getIRSRowKey(key);
		}
		else if(type.equals(WMSServerTypes.DAVSERVER.toString())) 
		{
			return getDAVRowKey(key);
		}
		else if(type.equals(WMSServerTypes.NRSERVER.toString())) 
		{
			return getNRSRowKey(key);
		}
		else if(type.equals(WMSServerTypes.MSSERVER.toString())) 
		{
			return getMSSRowKey(key);
		}
		else if(type.equals(WMSServerTypes.HSSERVER.toString())) 
		{
			return getHSSRowKey(key);
		}
		else
		{
			return null;
		}

	}
}
