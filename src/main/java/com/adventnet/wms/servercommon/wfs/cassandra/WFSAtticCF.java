/*
 * Stores WFD records as strings in Cassandra and uses a second index table to track which dates
 * hold records for each storage and folder pair. insert writes an index row keyed by
 * storage_folder and the current date, then a mapping row keyed by storage, folder, date and a
 * time UUID. getData pages through the index two rows at a time. It turns each plain entry into an
 * INPROGRESS_ marker, reads mapping rows for marked dates until the limit is met, and drops
 * markers whose date partition is empty. delete removes mapping rows by key filters, and every
 * query runs on the session from WFSCassandraManager.
 */
package com.adventnet.wms.servercommon.wfs.cassandra;

import com.adventnet.wms.servercommon.cassandra.datastax.QueryExecutor;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.wfs.WFD;
import com.adventnet.wms.servercommon.wfs.WFS;
import com.adventnet.wms.servercommon.wfs.stats.WFSStats;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.querybuilder.Delete;
import com.datastax.driver.core.querybuilder.QueryBuilder;
import com.datastax.driver.core.querybuilder.Select;
import com.datastax.driver.core.utils.UUIDs;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WFSAtticCF
{

    private static Logger logger = Logger.getLogger(WFSAtticCF.class.getName());
    private static String keyspacename = "WFS";
    
    /**
     * Index table with one row per storage_folder key and date. Its value is the plain date, and
     * its date column is either that same date or INPROGRESS_ followed by it.
     */
    private static String cfIndex = "wfsatticindex";
    /**
     * Mapping table holding each serialized WFD under storage, folder, date, a time UUID, entity
     * and path.
     */
    private static String cfname = "wfsatticmapping";

    /**
     * Executes the delete built by getDeleteStatement and returns true once it runs. On any
     * exception it logs, records error stats and returns false. The index table is not changed
     * here; getData removes markers once their date partition turns up empty.
     */
    public static boolean delete(String storage, String folderName, String date, UUID dtime, String entityID, String filePath)
    {
        try
        {
            Statement deleteStatement = getDeleteStatement(storage, folderName, date, dtime, entityID, filePath);
            QueryExecutor.execute(WFSCassandraManager.getSession(), deleteStatement);
            return true;
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "WFS-->[WFSEXCEPTION]"
                    + " Error at deletion of cassandra wfsattic" + ",storage:" + storage + "::entityID:" + entityID + "::filePath:" + filePath, ex);
            StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.WFS_CASSANDRA_ATTIC_DELETE_FAILED.getErrorCode(), 1L);
            WFSStats.addErrorStats("WFS_CASSANDRA_ATTIC_DELETE_FAILED");
        }
        return false;
    }

    /**
     * Collects up to limit records as Hashtables of string fields, filtered by an exclusive start
     * UUID, an inclusive end UUID and optional entity and path. It returns an empty list when
     * limit is zero or less, and on an exception it returns whatever was gathered before it.
     */
    public static ArrayList getData(String storage, String folderName, UUID start, UUID end, String entityID, String filePath, int limit)
    {
        ArrayList<Hashtable> returnList = new ArrayList();
        if(limit <= 0)
        {
          logger.info("WFS--> Count less than zero in attic, "+" storage="+storage+",entityID="+entityID);    
          return returnList;
        }
        try
        {
            long startTime = System.currentTimeMillis();
            String lastDate = null;
            // Each pass reads the next two index rows after lastDate. The loop ends when the limit
            // is reached or the index query returns no rows.
            while(returnList.size() < limit)
            {
                LinkedHashMap<String,String> indexData = new LinkedHashMap<String,String>();
                Statement getIndexStatement = getIndexSelectStatement(storage+"_"+folderName, lastDate, 2);
                ResultSet getIndexResult = QueryExecutor.execute(WFSCassandraManager.getSession(), getIndexStatement);
                List<Row> getIndexResultList = getIndexResult.all();
                if(getIndexResultList.size() == 0)
                {
                  break;
                }
                for (Row row : getIndexResultList) 
                {
                    // lastDate advances on every row, including rows converted below, so the next
                    // page's greater-than filter starts after this page.
                    lastDate = ""+row.getString("date");
                    // Index entries not yet marked are replaced by an INPROGRESS_ marker entry
                    if(row.getString("value") != null && !row.getString("date").equals("INPROGRESS_"+row.getString("value")))
                    {
                        // A plain entry (date D, value D, as insert writes it) is deleted and
                        // rewritten as date INPROGRESS_D with value D. Its records are not read in
                        // this pass, only when an index query returns the marker row itself.
                        Statement deleteIndexStatement = getIndexDeleteStatement(storage+"_"+folderName, lastDate);
                        QueryExecutor.execute(WFSCassandraManager.getSession(), deleteIndexStatement);
                        Statement getIndexInsertStatement = getIndexInsertStatement(storage+"_"+folderName, "INPROGRESS_"+lastDate, lastDate, startTime);
                        QueryExecutor.execute(WFSCassandraManager.getSession(), getIndexInsertStatement);
                        continue;
                    }
                    // Marker rows map their plain date (the value) to the marker's date key, so
                    // indexData holds D -> INPROGRESS_D, in the order the index returned them.
                    indexData.put(row.getString("value"), lastDate);
                }
                for(String date : indexData.keySet())
                {
                    // Asks only for what is still missing: with limit 10 and 7 records gathered,
                    // limitCount is 3. Once it reaches 0, the remaining dates are skipped.
                    int limitCount = limit-returnList.size();
                    if(limitCount <= 0)
                    {
                        break;
                    }
                    Statement getStatement = getSelectStatement(storage, folderName, date, start, end, entityID, filePath, limitCount);  
                    ResultSet getResult = QueryExecutor.execute(WFSCassandraManager.getSession(), getStatement);
                    List<Row> getResultList = getResult.all();
                    // An empty filtered result for a marked date triggers a second, unfiltered
                    // read of up to 5 rows from that date partition. The marker is deleted only if
                    // that read is empty too, so a marker survives while its date still holds
                    // records for other entities, paths or time ranges.
                    if(getResultList.size() == 0 && indexData.get(date) != null && indexData.get(date).equals("INPROGRESS_"+date))
                    {
                        Statement getIndexCheckStatement = getSelectStatement(storage, folderName, date, null, null, null, null, 5);
                        ResultSet getIndexCheckResult = QueryExecutor.execute(WFSCassandraManager.getSession(), getIndexCheckStatement);
                        List<Row> indexCheckList = getIndexCheckResult.all();
                        if(indexCheckList != null && indexCheckList.size() == 0)
                        {
                            Statement deleteIndexStatement = getIndexDeleteStatement(storage+"_"+folderName, indexData.get(date));
                            QueryExecutor.execute(WFSCassandraManager.getSession(), deleteIndexStatement);
                        }
                        continue;
                    }
                    for (Row row : getResultList) 
                    {
                        Hashtable<String,String> data = new Hashtable<String,String>();
                        // Rows with a null value are dropped. Other columns are concatenated onto
                        // an empty string, so a null column becomes the text null and the dtime
                        // UUID becomes its string form.
                        if(row.getString("value") != null)
                        {
                            data.put("storage", ""+row.getString("storage"));
                            data.put("foldername", ""+row.getString("foldername"));
                            data.put("date", ""+row.getString("date"));
                            data.put("dtime", ""+row.getUUID("dtime"));
                            data.put("entityid", ""+row.getString("entityid"));
                            data.put("filepath", ""+row.getString("filepath"));
                            data.put("data", row.getString("value"));
                            returnList.add(data);
                        }
                    }
                }
            }
            // The recorded duration covers the whole paging loop, including the index rewrites and
            // marker deletions.
            WFSStats.addWFSOverallStat(DC.getServertype(), storage, folderName, "WFS_CASSANDRA_ATTIC", "GET_LIST", System.currentTimeMillis() - startTime);
            return returnList;
        } 
        catch (Exception e) 
        {
            logger.log(Level.SEVERE,"WFS-->[WFSEXCEPTION]"+" Error at get attic data From cassandra" +",storage:"+storage+"::entityID:"+entityID+"::filePath:"+filePath, e);
            StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.WFS_CASSANDRA_GETATTICLIST_FAILED.getErrorCode(), 1L);
            WFSStats.addErrorStats("WFS_CASSANDRA_GETLIST_FAILED");
        }
        return returnList;
    }

    /**
     * Writes the index entry first and then the record, both under the date formatted from one
     * millisecond reading. dtime is UUIDs.endOf of that millisecond, the highest time UUID for it,
     * and the stored value is wfd.toString(). Returns false after logging if either write throws;
     * if the second write fails, the index entry stays without a record.
     */
    public static boolean insert(WFD wfd)
    {
        try 
        {
            long dTimeMS = System.currentTimeMillis();
            String date = WFS.getDateFormat(dTimeMS);
            // New index rows start as plain entries with date equal to value; getData later turns
            // them into INPROGRESS_ markers.
            Statement indexInsertStatement = getIndexInsertStatement(wfd.getStorage()+"_"+wfd.getFolderName(), date, date, dTimeMS);  
            QueryExecutor.execute(WFSCassandraManager.getSession(), indexInsertStatement);
            UUID dTime = UUIDs.endOf(dTimeMS);
            Statement insertStatement = getInsertStatement(wfd.getStorage(), wfd.getFolderName(), date, dTime, wfd.getEntityID(), wfd.getSourcePath(), wfd.toString(), dTimeMS);
            QueryExecutor.execute(WFSCassandraManager.getSession(), insertStatement);
            WFSStats.addWFSOverallStat(DC.getServertype(), wfd.getStorage(), wfd.getFolderName(), "WFS_CASSANDRA_ATTIC", "INSERT", System.currentTimeMillis()-dTimeMS);
            return true;
        } 
        catch (Exception e) 
        {
            logger.log(Level.SEVERE, "WFS-->[WFSEXCEPTION]"+" Error at insertion of cassandra wfsattic"+",storage:"+wfd.getStorage()+"::entityID:"+wfd.getEntityID()+"::filePath:"+wfd.getSourcePath(), e);
            StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.WFS_CASSANDRA_ATTIC_INSERT_FAILED.getErrorCode(), 1L);
            WFSStats.addErrorStats("WFS_CASSANDRA_ATTIC_INSERT_FAILED");
        }
        return false;
    }
    
     /**
      * Builds an index-table insert that sets key, date and value.
      */
     public static Statement getIndexInsertStatement(String key, String date, String value, long clock) throws Exception {

        Statement statement = QueryBuilder.insertInto(QueryBuilder.quote(keyspacename), QueryBuilder.quote(cfIndex))
                .value("key", key)
                .value("date", date)
                .value("value", value);
        return statement;
    }
     
    /**
     * Selects index rows for key whose date is strictly greater than the given date, or all rows
     * when date is null. The result is capped at limit rows when limit is positive; getData pages
     * with this, using the last date seen.
     */
    private static Statement getIndexSelectStatement(String key, String date, int limit) throws Exception {

        Select.Selection selection = QueryBuilder.select();
        Select.Builder builder = selection.all();
        Select select = builder.from(QueryBuilder.quote(keyspacename), QueryBuilder.quote(cfIndex));
        Select.Where where = select.where(QueryBuilder.eq("key", key));
        if (date != null) {
            where = where.and(QueryBuilder.gt("date", date));
        }
        if(limit > 0){
            select = where.limit(limit);   
        } else {
            return where;
        }
        return select;
    }

    /**
     * Deletes the index row for key and date, or every index row for key when date is null.
     */
    private static Statement getIndexDeleteStatement(String key, String date) {

        Delete.Selection selection = QueryBuilder.delete();
        Delete.Builder builder = selection.all();
        Delete del = builder.from(QueryBuilder.quote(keyspacename), QueryBuilder.quote(cfIndex));
        Delete.Where where = del.where(QueryBuilder.eq("key", key));
        if (date != null) {
            where = where.and(QueryBuilder.eq("date", date));
        }
        return where;
    }
    
    public static Statement getInsertStatement(String storage, String folderName, String date, UUID dtime, String entityID, String filePath, String value, long clock) throws Exception {

        Statement statement = QueryBuilder.insertInto(QueryBuilder.quote(keyspacename), QueryBuilder.quote(cfname))
                .value("storage", storage)
                .value("foldername", folderName)
                .value("date", date)
                .value("dtime", dtime)
                .value("entityid", entityID)
                .value("filepath", filePath)
                .value("value", value);
        return statement;
    }

    /**
     * Builds a select on one storage, folder and date partition of the mapping table. With a start
     * UUID and limit 1, it matches that exact dtime and returns without entity, path or limit
     * filters. Otherwise start is exclusive, end is inclusive, entity and path are equality
     * filters when given, and a limit of zero or less adds no LIMIT clause.
     */
    private static Statement getSelectStatement(String storage, String folderName, String date, UUID start, UUID end, String entityID, String filePath, int limit) throws Exception
    {
        Select.Selection selection = QueryBuilder.select();
        Select.Builder builder = selection.all();
        Select select = builder.from(QueryBuilder.quote(keyspacename), QueryBuilder.quote(cfname));
        Select.Where where = select.where(QueryBuilder.eq("storage", storage));
        where = where.and(QueryBuilder.eq("foldername", folderName));
        where = where.and(QueryBuilder.eq("date", date));
        if (start != null && limit == 1) 
        {
            where = where.and(QueryBuilder.eq("dtime", start));
            return select;
        }
        if (start != null) 
        {
            where = where.and(QueryBuilder.gt("dtime", start));
        }
        if (end != null) 
        {
            where = where.and(QueryBuilder.lte("dtime", end));
        }
        if (entityID != null) 
        {
            where = where.and(QueryBuilder.eq("entityid", entityID));
        }
        if (filePath != null) 
        {
            where = where.and(QueryBuilder.eq("filepath", filePath));
        }
        if(limit > 0)
        {
            select = where.limit(limit);
        }
        else
        {
          return where;
        }
        return select;
    }

    /**
     * Builds a delete for mapping rows in one storage, folder and date. The filters nest: entityID
     * applies only with a uuid, and filePath only with an entityID. With a null uuid, every row
     * for that date is deleted.
     */
    private static Statement getDeleteStatement(String storage, String folderName, String date, UUID uuid, String entityID, String filePath) 
    {
        Delete.Selection selection = QueryBuilder.delete();
        Delete.Builder builder = selection.all();
        Delete del = builder.from(QueryBuilder.quote(keyspacename), QueryBuilder.quote(cfname));
        Delete.Where where = del.where(QueryBuilder.eq("storage", storage));
        where = where.and(QueryBuilder.eq("foldername", folderName));
        where = where.and(QueryBuilder.eq("date", date));
        if (uuid != null) 
        {
            where = where.and(QueryBuilder.eq("dtime", uuid));
            if (entityID != null) 
            {
                where = where.and(QueryBuilder.eq("entityid", entityID));
                if (filePath != null) 
                {
                    where = where.and(QueryBuilder.eq("filepath", filePath));
                }
            }
        }
        return where;
    }
}
