/*
 * Reads and writes Hashtable values in one column family by server type, row key and column name,
 * delegating each call to WMSUniqueKeyCF.
 */
package com.adventnet.wms.servercommon.cassandra;

import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxSession;

import java.util.Hashtable;

public class WMSConfigCF extends WMSUniqueKeyCF
{

    /**
     * This name is static and shared, so setColumnFamily changes the table for every later get and
     * put; set it before the first access.
     */
    private static String cfName = "WmsConfig";

    //WMS server config properties
    public static Hashtable get(DatastaxSession session, String key, String cname, String sertype) throws Exception
    {
        // The cast throws ClassCastException if the stored value is not a Hashtable.
        return (Hashtable) WMSUniqueKeyCF.get(session, cfName, sertype ,key, cname);
    }
    
    public static void put(DatastaxSession session, String key, String cname, String sertype, Hashtable data) throws Exception
    {
        WMSUniqueKeyCF.put(session, cfName, sertype, key, cname, data);
    }
    
    public static void setColumnFamily(String columnfamily)
    {
        cfName = columnfamily;
    }
    
    public static String getColumnFamily()
    {
        return cfName;
    }
}
