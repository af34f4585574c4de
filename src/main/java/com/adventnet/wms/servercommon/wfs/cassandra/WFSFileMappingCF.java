/*
 * Reads, writes and deletes rows of the quoted "wfsfilemapping" table in the quoted "WFS"
 * keyspace, whose columns are storage, entityid, foldername, filepath, ctime and value. Each
 * public method builds a QueryBuilder statement through one of the private builders and runs it
 * with QueryExecutor on the session from WFSCassandraManager. Readers turn rows into Hashtables of
 * strings, and every operation records its elapsed time through WFSStats. Failures are logged and
 * counted in StatsDB and WFSStats, and are never rethrown: callers get an empty list, null or
 * false instead.
 */
package com.adventnet.wms.servercommon.wfs.cassandra;

import com.adventnet.wms.servercommon.cassandra.datastax.QueryExecutor;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.wfs.WFD;
import com.adventnet.wms.servercommon.wfs.stats.WFSStats;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.querybuilder.Delete;
import com.datastax.driver.core.querybuilder.QueryBuilder;
import com.datastax.driver.core.querybuilder.Select;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WFSFileMappingCF {

    private static Logger logger = Logger.getLogger(WFSFileMappingCF.class.getName());
    /**
     * Both names are wrapped in QueryBuilder.quote by every builder, so CQL keeps their exact case
     * instead of folding "WFS" to lowercase.
     */
    private static String cfname = "wfsfilemapping";
    private static String keyspacename = "WFS";

    /**
     * Only storage and entityID are passed, so getSelectStatement adds no folder, path or ctime
     * condition, and start and end have no effect here.
     */
    private static ArrayList getData(String storage, String entityID, int limit, UUID start, UUID end) {
        return getData(storage, entityID, null, null, limit, start, end);
    }

    /**
     * A limit of zero or below returns an empty list without querying, so getSelectStatement is
     * always reached with a positive limit.
     */
    public static ArrayList getData(String storage, String entityID, String folderName, String filePath, int limit, UUID start, UUID end) {
        ArrayList<Hashtable> returnList = new ArrayList<Hashtable>();
        if (limit <= 0) {
            logger.info("WFS--> Count less than zero,  storage=" + storage + ",entityID=" + entityID);
            return returnList;
        }
        try {
            long startTime = System.currentTimeMillis();
            Statement getStatement = getSelectStatement(storage, entityID, folderName, filePath, start, end, limit);
            ResultSet getResult = QueryExecutor.execute(WFSCassandraManager.getSession(), getStatement);
            List<Row> getResultList = getResult.all();
            // Returning here skips the timing stat, so empty results are not recorded at all.
            if (getResultList.size() == 0) {
                return returnList;
            }
            for (Row row : getResultList) {
                Hashtable<String, String> data = new Hashtable<String, String>();
                // Rows whose value is null are dropped, and the other columns are concatenated
                // onto "", so a null column is stored as the text "null" rather than being left
                // out.
                if (row.getString("value") != null) {
                    data.put("storage", "" + row.getString("storage"));
                    data.put("entityID", "" + row.getString("entityID"));
                    data.put("foldername", "" + row.getString("foldername"));
                    data.put("filepath", "" + row.getString("filepath"));
                    data.put("ctime", "" + row.getUUID("ctime"));
                    data.put("data", row.getString("value"));
                    returnList.add(data);
                }
            }
            // The stat name depends on the rows kept after filtering, not the rows read: one kept
            // row records GET, while zero or two kept rows both record GET_LIST.
            if (returnList.size() == 1) {
                WFSStats.addWFSOverallStat(DC.getServertype(), storage, folderName, "WFS_CASSANDRA", "GET", System.currentTimeMillis() - startTime);
            } else {
                WFSStats.addWFSOverallStat(DC.getServertype(), storage, folderName, "WFS_CASSANDRA", "GET_LIST", System.currentTimeMillis() - startTime);
            }
        } catch (Exception ex) {
            // On any exception the method still returns returnList, which holds only the rows
            // added before the failure.
            logger.log(Level.SEVERE, "WFS-->[WFSEXCEPTION] Error at getdataFrom cassandra,storage:" + storage + "::entityID:" + entityID
                    + "::filePath:" + filePath, ex);
            StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.WFS_CASSANDRA_GETLIST_FAILED.getErrorCode(), 1l);
            WFSStats.addErrorStats("WFS_CASSANDRA_GETLIST_FAILED");
        }
        return returnList;
    }
    
    /**
     * Pages through one entity's rows, with wfd taken as the last entry of the previous page; a
     * null wfd asks for the first page. filePath is always passed as null, so the builder compares
     * file paths against wfd rather than fixing one path.
     */
    public static ArrayList getData(String storage, String entityID,String folderName,int limit,WFD wfd) {
        ArrayList<Hashtable> returnList = new ArrayList<Hashtable>();
        if (limit <= 0) {
            logger.info("WFS--> Count less than zero,  storage=" + storage + ",entityID=" + entityID);
            return returnList;
        }
        try {
            long startTime = System.currentTimeMillis();
            Statement getStatement = getSelectListStatement(storage, entityID,folderName,null,wfd,limit);
            ResultSet getResult = QueryExecutor.execute(WFSCassandraManager.getSession(), getStatement);
            List<Row> getResultList = getResult.all();
            if (getResultList.size() == 0) {
                return returnList;
            }
            for (Row row : getResultList) {
                Hashtable<String, String> data = new Hashtable<String, String>();
                if (row.getString("value") != null) {
                    data.put("storage", "" + row.getString("storage"));
                    data.put("entityID", "" + row.getString("entityID"));
                    data.put("foldername", "" + row.getString("foldername"));
                    data.put("filepath", "" + row.getString("filepath"));
                    data.put("ctime", "" + row.getUUID("ctime"));
                    data.put("data", row.getString("value"));
                    returnList.add(data);
                }
            }
            if (returnList.size() == 1) {
                WFSStats.addWFSOverallStat(DC.getServertype(), storage, folderName, "WFS_CASSANDRA", "GET", System.currentTimeMillis() - startTime);
            } else {
                // Multi-row results are recorded under GET_FILE_LIST here, as opposed to GET_LIST
                // in the range reader above.
                WFSStats.addWFSOverallStat(DC.getServertype(), storage, folderName, "WFS_CASSANDRA", "GET_FILE_LIST", System.currentTimeMillis() - startTime);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "WFS-->[WFSEXCEPTION] Error at getdataFrom cassandra,storage:" + storage + "::entityID:" + entityID
                    + "::wfd:" + wfd, ex);
            StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.WFS_CASSANDRA_GETFILELIST_FAILED.getErrorCode(), 1l);
            WFSStats.addErrorStats("WFS_CASSANDRA_GETFILELIST_FAILED");
        }
        return returnList;
    }
    
    
    /**
     * A null UUID makes getSelectStatement skip every ctime condition and add LIMIT 1, so the
     * result is the first row Cassandra returns for that file path, or null.
     */
    public static Hashtable getLatest(String storage, String entityID, String folderName, String filePath) {
        return getData(storage, entityID, folderName, filePath, null);
    }

    public static Hashtable getData(String storage, String entityID, String folderName, String filePath, UUID tuuid) {
        // Passing tuuid as both bounds with a limit of 1 makes getSelectStatement use ctime =
        // tuuid when tuuid is non-null. The method returns null when nothing matched or the query
        // failed.
        List<Hashtable> returnList = getData(storage, entityID, folderName, filePath, 1, tuuid, tuuid);
        if (returnList.size() == 1) {
            return returnList.get(0);
        }
        return null;
    }

    /**
     * Returns true only when QueryExecutor ran the insert without throwing; the tuuid becomes the
     * ctime column.
     */
    public static boolean insertData(String storage, String entityID, String folderName, String filePath, UUID tuuid, String data) {
        try {
            long startTime = System.currentTimeMillis();
            Statement insertStatement = getInsertStatement(storage, entityID, folderName, filePath, tuuid, data, System.currentTimeMillis());
            QueryExecutor.execute(WFSCassandraManager.getSession(), insertStatement);
            WFSStats.addWFSOverallStat(DC.getServertype(), storage, folderName, "WFS_CASSANDRA", "INSERT", System.currentTimeMillis() - startTime);
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "WFS-->[WFSEXCEPTION] Error at insertion of cassandra wfsfilemapping ,storage:" + storage + "::entityID:" + entityID + "::filePath:" + filePath, e);
            StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.WFS_CASSANDRA_INSERT_FAILED.getErrorCode(), 1l);
            WFSStats.addErrorStats("WFS_CASSANDRA_INSERT_FAILED");
        }
        return false;
    }

    /**
     * How much is deleted depends on which arguments are given. With folderName null or empty the
     * delete covers the whole storage and entityID pair; with a folder but no path it covers that
     * folder; with a path but a null uuid it covers every ctime of that path; with all of them it
     * covers one row.
     */
    public static boolean deleteData(String storage, String entityID, String folderName, String filePath, UUID tuuid) {
        try {
            long startTime = System.currentTimeMillis();
            Statement deleteStatement = getDeleteStatement(storage, entityID, folderName, filePath, tuuid);
            QueryExecutor.execute(WFSCassandraManager.getSession(), deleteStatement);
            WFSStats.addWFSOverallStat(DC.getServertype(), storage, folderName, "WFS_CASSANDRA", "DELETE", System.currentTimeMillis() - startTime);
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "WFS-->[WFSEXCEPTION] Error at deletion of cassandra wfsfilemapping ,storage:" + storage + "::entityID:" + entityID + "::filePath:" + filePath, e);
            StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.WFS_CASSANDRA_DELETE_FAILED.getErrorCode(), 1l);
            WFSStats.addErrorStats("WFS_CASSANDRA_DELETE_FAILED");
        }
        return false;
    }

    /**
     * Both getList overloads delegate directly to getData and return its list unchanged.
     */
    public static List getList(String storage, String entityID, int count, UUID start, UUID end) {
        return getData(storage, entityID, count, start, end);
    }

    public static List getList(String storage, String entityID, String folderName, String filePath, int count, UUID start, UUID end) {
        return getData(storage, entityID, folderName, filePath, count, start, end);
    }

    private static Statement getInsertStatement(String storage, String entityID, String folderName, String filePath, UUID ctime, String value, long clock) throws Exception {
        Statement statement = QueryBuilder
                .insertInto(QueryBuilder.quote(keyspacename), QueryBuilder.quote(cfname))
                .value("storage", storage)
                .value("entityid", entityID)
                .value("foldername", folderName)
                .value("filepath", filePath)
                .value("ctime", ctime)
                .value("value", value);
        return statement;
    }

    /**
     * A non-null start with limit 1 selects exactly one ctime and returns before any LIMIT is
     * added. Otherwise start is the inclusive upper bound and end the exclusive lower bound, so
     * start=T2 and end=T1 reads rows with T1 < ctime <= T2. These ctime conditions apply only when
     * both folderName and filePath are given.
     */
    private static Statement getSelectStatement(String storage, String entityID, String folderName, String filePath, UUID start, UUID end, int limit) throws Exception {
        Select.Selection selection = QueryBuilder.select();
        Select.Builder builder = selection.all();
        Select select = builder.from(QueryBuilder.quote(keyspacename), QueryBuilder.quote(cfname));
        Select.Where where = select.where(QueryBuilder.eq("storage", storage));
        where = where.and(QueryBuilder.eq("entityid", entityID));
        if (folderName != null) {
            where = where.and(QueryBuilder.eq("foldername", folderName));
            if (filePath != null) {
                where = where.and(QueryBuilder.eq("filepath", filePath));
                if (start != null && limit == 1) {
                    where = where.and(QueryBuilder.eq("ctime", start));
                    // select already holds the where clause built above, so returning it keeps
                    // every condition; an equality on all key columns matches at most one row, so
                    // no LIMIT is added.
                    return select;
                } else {
                    if (start != null) {
                        where = where.and(QueryBuilder.lte("ctime", start));
                    }
                    if (end != null) {
                        where = where.and(QueryBuilder.gt("ctime", end));
                    }
                }
            }
        }
        // where.limit returns the Select carrying the LIMIT; a limit of zero or below returns the
        // statement with no row cap.
        if (limit > 0) {
            select = where.limit(limit);
            return select;
        }
        return where;
    }

    //wfd is last wfd
    private static Statement getSelectListStatement(String storage, String entityID, String folderName, String filePath, WFD wfd, int limit) throws Exception {
        // Builds the paging query used by the wfd overload of getData.
        Select.Selection selection = QueryBuilder.select();
        Select.Builder builder = selection.all();
        Select select = builder.from(QueryBuilder.quote(keyspacename), QueryBuilder.quote(cfname));
        Select.Where where = select.where(QueryBuilder.eq("storage", storage));
        where = where.and(QueryBuilder.eq("entityid", entityID));
        // With a wfd, the next page starts strictly below its position. With a folder and no path,
        // that means filepath < wfd's source path. With no folder, it means the tuple (foldername,
        // filepath) < (wfd folder, wfd source path). With both folder and path, it means ctime <
        // wfd's tuuid within wfd's source path.
        if (wfd != null) {
            if (folderName != null) {
                where = where.and(QueryBuilder.eq("foldername", folderName));
                if (filePath != null) {
                    where = where.and(QueryBuilder.eq("filepath", wfd.getSourcePath()));
                    where = where.and(QueryBuilder.lt("ctime", UUID.fromString(wfd.getTuuid())));
                } else {
                    where = where.and(QueryBuilder.lt("filepath", wfd.getSourcePath()));
                }
            } else {
                where = where.and(QueryBuilder.lt(java.util.Arrays.asList("foldername", "filepath"), java.util.Arrays.asList(wfd.getFolderName(), wfd.getSourcePath())));
            }
        } else if (folderName != null) {
            where = where.and(QueryBuilder.eq("foldername", folderName));
            if (filePath != null) {
                where = where.and(QueryBuilder.eq("filepath", wfd.getSourcePath()));
            }
        }
        // This works the same way as in getSelectStatement: a positive limit caps the page size.
        if (limit > 0) {
            select = where.limit(limit);
            return select;
        }
        return where;
    }

    private static Statement getDeleteStatement(String storage, String entityID, String folderName, String filePath, UUID uuid) {
        Delete.Selection selection = QueryBuilder.delete();
        Delete.Builder builder = selection.all();
        Delete del = builder.from(QueryBuilder.quote(keyspacename), QueryBuilder.quote(cfname));
        Delete.Where where = del.where(QueryBuilder.eq("storage", storage));
        where = where.and(QueryBuilder.eq("entityid", entityID));
        // Unlike the select builders, an empty string counts as absent here, so "" never becomes
        // an equality condition on foldername or filepath.
        if (folderName != null && !folderName.isEmpty()) {
            where = where.and(QueryBuilder.eq("foldername", folderName));
            if (filePath != null && !filePath.isEmpty()) {
                where = where.and(QueryBuilder.eq("filepath", filePath));
                if (uuid != null) {
                    where = where.and(QueryBuilder.eq("ctime", uuid));
                }
            }
        }
        return where;
    }
}
