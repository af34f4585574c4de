/*
 * Static pass-through helpers over a UniqueKeyModel for whichever table name the caller passes;
 * the model is taken from the session, or created when the session has none. Some overloads build
 * the row key from type and key with WMSBaseCF.getServerKey. The Hashtable put, the deleteColumn
 * taking rkey, deleteRow, getAllRowKeys and the getColumnNames overloads use the row key exactly
 * as given. Overloads differ mostly by parameter order, so key and type must be passed in the
 * order each signature declares.
 */
package com.adventnet.wms.servercommon.cassandra;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxSession;
import com.adventnet.wms.servercommon.cassandra.datastax.tablemodels.UniqueKeyModel;
import com.datastax.driver.core.ConsistencyLevel;

import java.util.ArrayList;
import java.util.Hashtable;

public class WMSUniqueKeyCF {
      public static Object get(DatastaxSession session, String cfname, String type, String key, String cname) throws Exception{

        return getUniqueKeyModel(session, cfname).get(WMSBaseCF.getServerKey(type, key), cname);
  
    }
    
    /**
     * Here key comes before type, unlike the single-column get above; both are still handed to
     * getServerKey as (type, key).
     */
    public static ArrayList get(DatastaxSession session, String cfname, String key, String type, String start_cname, int limit) throws Exception{
        return getUniqueKeyModel(session, cfname).getColumnNames(WMSBaseCF.getServerKey(type, key), start_cname, limit, ConsistencyLevel.LOCAL_QUORUM);
    }
    
    public static void put(DatastaxSession session, String cfname, String type, String key, String cname, Object data) throws Exception{

        // The value is stored as the String that HttpDataWraper.getString produces, with a
        // three-year TTL, LOCAL_QUORUM and a generated timestamp.
        getUniqueKeyModel(session, cfname).putString(WMSBaseCF.getServerKey(type, key), cname, HttpDataWraper.getString(data), WMSBaseCF.THREE_YEARS, ConsistencyLevel.LOCAL_QUORUM, CassandraIDGenerator.getTimeStamp());
   
    }
    
     public static void put(DatastaxSession session, String cfname, String key, String cname, Hashtable cvalue, int ttl) throws Exception{
        // Unlike the other put, key is used as the row key without getServerKey. The TTL comes
        // from the caller, and the consistency level is whatever the model applies.
        getUniqueKeyModel(session, cfname).put(key, cname, cvalue, ttl);
    }
    
    public static void deleteColumn(DatastaxSession session, String cfname, String key, String type, ArrayList cnamelist) throws Exception{
        getUniqueKeyModel(session, cfname).deleteColumn(WMSBaseCF.getServerKey(type, key), cnamelist);
    }
	
    public static void deleteColumn(DatastaxSession session, String cfname, String key, String type, String cname) throws Exception{
        getUniqueKeyModel(session, cfname).deleteColumn(WMSBaseCF.getServerKey(type, key), cname);
    }
    
    /**
     * Takes a ready row key; to delete by type and key, use the overload above.
     */
    public static void deleteColumn(DatastaxSession session, String cfname, String rkey, ArrayList cnamelist) throws Exception{
        getUniqueKeyModel(session, cfname).deleteColumn(rkey, cnamelist);
    }

    public static void deleteRow(DatastaxSession session, String cfname, String rowKey) throws Exception{
        getUniqueKeyModel(session, cfname).deleteRow(rowKey);
    }

    public static ArrayList getAllRowKeys(DatastaxSession session, String cfname) throws Exception{
        return getUniqueKeyModel(session, cfname).getAllRowKeys();
    }
    
    /**
     * A null start name means the listing begins at the first column; at most 2000 names come
     * back.
     */
    public static ArrayList<String> getColumnNames(DatastaxSession session, String cfname, String rowkey) throws Exception {
        return getUniqueKeyModel(session, cfname).getColumnNames(rowkey, null, 2000, ConsistencyLevel.LOCAL_QUORUM);
    }
    
    /**
     * Here start_cname comes before rowkey; the page size is again fixed at 2000.
     */
    public static ArrayList<String> getColumnNames(DatastaxSession session, String cfname, String start_cname, String rowkey) throws Exception{
        return getUniqueKeyModel(session, cfname).getColumnNames(rowkey, start_cname, 2000, ConsistencyLevel.LOCAL_QUORUM);
    }
    
    /**
     * A model registered under cfname with another type makes this cast throw ClassCastException.
     */
    private static UniqueKeyModel getUniqueKeyModel(DatastaxSession session, String cfname) throws Exception {
        UniqueKeyModel wmsConfigCF = ((UniqueKeyModel) session.getModel(cfname));
        if(wmsConfigCF == null) {
            wmsConfigCF = session.createUniqueKeyModelFor(cfname);
        }
        return wmsConfigCF;
    }
}
