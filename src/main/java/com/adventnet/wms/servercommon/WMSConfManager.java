/*
 * Reads, updates and deletes configuration tables kept in one Cassandra row through WMSConfigCF,
 * each addressed by a config type and an optional server type. Every write reads the stored table,
 * changes it in memory and writes the whole table back. When the stored table lists watched keys
 * under the wcv_keys field, a write touching any of them bumps a "wcv" counter held as a decimal
 * string.
 */
package com.adventnet.wms.servercommon;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.servercommon.cassandra.WMSConfigCF;
import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxSession;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Logger;

public class  WMSConfManager {
	
	/**
	 * Single row key shared by every config type; type and sertype pick the entry within it.
	 */
	private static String key = "Config_KEY";
	/**
	 * Name of the field holding the watched-key list; setWCVKeys renames it for all later calls.
	 */
	private static String wcv_keys = "wcvkeys"; 
	private static Logger logger = Logger.getLogger(WMSConfManager.class.getName());
	
	
	/**
	 * Any exception yields an empty table instead of propagating, so a failed read looks like an
	 * empty configuration.
	 */
	public static Hashtable get(DatastaxSession session, WMSConfigTypes type, String sertype) {
		try {
			return WMSConfigCF.get(session, key, type.toString(),sertype);
		}
		catch(Exception e) {
			logger.severe("unable to perform get operation on Configuration database-location not available");
			return new Hashtable();
		}
	}	
	
	public static Hashtable get(DatastaxSession session, WMSConfigTypes type) throws Exception {
		return get(session,type,null);
	}
	
	public static void put(DatastaxSession session, WMSConfigTypes type,Hashtable data,String sertype) throws Exception {
		try {
		Hashtable confTable = WMSConfigCF.get(session, key, type.toString(),sertype);
		if(confTable == null) {
			logger.severe("Null data --> initializing database");
			// With nothing stored, the caller's own table is saved, and it gains "wcv" = "0" when
			// it carries a watched-key list but no counter.
			confTable = data;
			if((data.get(wcv_keys) != null) && (confTable.get("wcv") == null)) {
				confTable.put("wcv", "0");
			}
			WMSConfigCF.put(session, key, type.toString(), sertype,data);
		}
		
		else {
			if(confTable.get(wcv_keys) != null) {
				Hashtable validkeyhash = CommonUtil.getHash((String)confTable.get(wcv_keys));
				Enumeration en = data.keys();
				while(en.hasMoreElements()){
					// The counter rises by one per call however many watched keys data touches,
					// e.g. stored "4" becomes "5"; a caller-sent "wcv" is dropped so putAll cannot
					// overwrite the bump.
					if(validkeyhash.containsKey(en.nextElement())){
						long wcv = 0;
						if(confTable.get("wcv") != null) wcv = Long.parseLong((String)confTable.get("wcv"));
						wcv++;
						data.remove("wcv");
						confTable.put("wcv", ""+wcv);
						break;
					}
				}
			}

			confTable.putAll(data);
			WMSConfigCF.put(session, key, type.toString(), sertype, confTable);		
		}
		}
		catch (WMSException e) {
			logger.severe("Unable to perform put operation on Configuration database");
		}
	}
	
	/**
	 * This will replace existing value.
	 * @param session
	 * @param type
	 * @param prop
	 * @param val
	 * @param sertype
	 * @throws Exception
	 */
	public static void put(DatastaxSession session,WMSConfigTypes type,String prop,Object val,String sertype) throws Exception{
		try {
			Hashtable confTable = WMSConfigCF.get(session, key, type.toString(),sertype);
			if(confTable == null){
				logger.severe("Null data --> initializing database");
				confTable = new Hashtable();
			}
			else {
				if(confTable.get(wcv_keys) != null) {
					Hashtable validkeyhash = CommonUtil.getHash((String)confTable.get(wcv_keys));
					if(validkeyhash.containsKey(prop)) {
						long wcv = 0;
						if(confTable.get("wcv") != null) wcv = Long.parseLong((String)confTable.get("wcv"));
						wcv++;
						confTable.put("wcv", ""+wcv);
					}
				}
			}
			// Runs after the bump, so a prop named "wcv" replaces the counter; a table created
			// here from nothing gets no counter.
			confTable.put(prop, val);
			WMSConfigCF.put(session, key, type.toString(), sertype,confTable);		
		}
		catch (WMSException e) {
			logger.severe("Unable to perform put operation on Configuration database");
		}
	}
	
	public static void setWCVKeys(String wcvkeys) {
		wcv_keys = wcvkeys;
	}

	public static void delete(DatastaxSession session,WMSConfigTypes type,String prop,String sertype) throws Exception{
		try {
			Hashtable confTable = WMSConfigCF.get(session, key, type.toString(),sertype);
			// When nothing is stored there is nothing to remove, so no write happens.
			if(confTable != null){
				confTable.remove(prop);
				WMSConfigCF.put(session, key, type.toString(), sertype,confTable);		
			}
		
		}
		catch(WMSException e) {
			logger.severe("unable to perform remove operation on configuration database");
		}
	}

}
