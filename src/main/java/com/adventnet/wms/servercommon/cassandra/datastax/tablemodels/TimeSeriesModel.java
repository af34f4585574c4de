/*
 * Maps one Cassandra table onto a time series: each partition key holds values ordered by a time
 * UUID clustering column, and each value is a Hashtable serialized to a string by HttpDataWraper.
 * Writes go through put, which either binds the prepared PUTONE statement or builds an insert
 * inline. Reads pick a prepared statement from TimeSeriesQuery when one was prepared for this
 * instance, otherwise build the same query on the spot, and return null or a list of Hashtables
 * via packData. The reversed flag decides which comparison and sort order mean "after" or "before"
 * a column, so every range method depends on it matching the table's clustering order.
 */
package com.adventnet.wms.servercommon.cassandra.datastax.tablemodels;

import static com.datastax.driver.core.querybuilder.QueryBuilder.asc;
import static com.datastax.driver.core.querybuilder.QueryBuilder.bindMarker;
import static com.datastax.driver.core.querybuilder.QueryBuilder.desc;
import static com.datastax.driver.core.querybuilder.QueryBuilder.quote;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.cassandra.CassandraIDGenerator;
import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxSession;
import com.adventnet.wms.servercommon.cassandra.datastax.QueryExecutor;
import com.adventnet.wms.servercommon.cassandra.datastax.QueryExecutor.Operation;
import com.adventnet.wms.servercommon.cassandra.datastax.QueryId;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.RegularStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.SimpleStatement;
import com.datastax.driver.core.Statement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Row schema: time uuid column name family. All results are ordered by time.
 * 
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class TimeSeriesModel extends AbstractThriftCompatibleTableModel
{
    /* The Logger for this class */
    private static final Logger LOGGER = Logger.getLogger(TimeSeriesModel.class.getName());
    
    // Named rather than positional markers, because GETINRANGE puts two bounds on the same
    // clustering column and each needs a distinct name to be set by name in getInRange.
    private static final String BM_START_CNAME = "startcname";
    private static final String BM_END_CNAME = "endcname";
    
    // True when the table's clustering order runs from newer to older time UUIDs; the code reads
    // this from getInRange, where the end column is treated as the older bound whenever this is
    // set.
    private final boolean reversed;
    
    // Ids of the queries this model can prepare; every constant passes true, so all of them count
    // as preparable.
    public static enum TimeSeriesQuery implements QueryId
    {
        PUTONE(true), GETONE(true), GETFIRSTN(true), GETSTARTINGFROMCOLUMN(true), GETENDINGTILLCOLUMN(true), GETINRANGE(true),
        
        ;//END
        
        private final boolean ispreparable;
        private TimeSeriesQuery(boolean ispreparable)
        {
            this.ispreparable = ispreparable;
        }
        @Override
        public boolean isPreparable()
        {
            return ispreparable;
        }
        public String getIdentifier()
        {
            return name();
        }
    }
    
    /**
     * Utility method to get all preparable query ids
     */
    public static QueryId[] allPreparableIds()
    {
        // Hands every constant to the inherited helper, which picks out the ones reporting
        // isPreparable.
        return allPreparableIds(TimeSeriesQuery.values());
    }
    
    // The reversed value is fixed for the instance's lifetime and must agree with how the table
    // sorts name_column1, or the range queries return the wrong side of a column.
    public TimeSeriesModel(DatastaxSession dsession, String tablename, boolean reversed, String name_rowkey, String name_column1, String name_value)
    {
        super(dsession, tablename, name_rowkey, name_column1, name_value);
        this.reversed = reversed;
    }
    
    /**
     * @see TimeSeriesModel#TimeSeriesModel(DatastaxSession, String, boolean, String, String, String)
     */
    public static TimeSeriesModel build(DatastaxSession dsession, String tablename, boolean reversed, String name_rowkey, String name_column1, String name_value) throws Exception
    {
        TimeSeriesModel timeseriesmodel = new TimeSeriesModel(dsession, tablename, reversed, name_rowkey, name_column1, name_value);
        return timeseriesmodel;
    }
    
    /**
     * accepts "queriestoprepare" param to prepare the ones requested with the option passed in preparetype
     * 
     * @see TimeSeriesModel#TimeSeriesModel(DatastaxSession, String, boolean, String, String, String)
     */
    public static TimeSeriesModel build(DatastaxSession dsession, String tablename, boolean reversed, 
        String name_rowkey, String name_column1, String name_value, int preparetype, QueryId ... queriestoprepare) throws Exception
    {
        // Each requested id is prepared in array order with the same preparetype; a null array
        // leaves the model with no prepared queries, so every call builds its statement inline.
        TimeSeriesModel timeseriesmodel = new TimeSeriesModel(dsession, tablename, reversed, name_rowkey, name_column1, name_value);
        if ( queriestoprepare != null )
        {
            for ( QueryId query : queriestoprepare )
            {
                timeseriesmodel.prepareQuery(query, preparetype);
            }
        }
        return timeseriesmodel;
    }
    
    /**
     * @see TimeSeriesModel#TimeSeriesModel(DatastaxSession, String, boolean, String, String, String)
     */
    public static TimeSeriesModel build(DatastaxSession dsession, String tablename, boolean reversed, String name_rowkey, String name_column1, String name_value, Map<QueryId, Integer> queriestoprepare) throws Exception
    {
        // Preparation is delegated to prepareQueries, which takes a prepare option per query from
        // the map.
        TimeSeriesModel timeseriesmodel = new TimeSeriesModel(dsession, tablename, reversed, name_rowkey, name_column1, name_value);
        timeseriesmodel.prepareQueries(queriestoprepare);
        return timeseriesmodel;
    }

    @Override
    protected RegularStatement getStatementToPrepareForQuery(QueryId querytoprepare) throws Exception
    {
        // Stays null for an unknown id and, under protocol v1, for every id except GETONE; the
        // cast below then returns null.
        Statement statement = null;
        if ( querytoprepare == TimeSeriesQuery.PUTONE )
        {
            if ( !dsession.isProtocolVersionV1() )
            {
                LinkedHashMap<String,Object> criteria = new LinkedHashMap<String, Object>();
                criteria.put(name_column1, bindMarker(name_column1));
                criteria.put(name_value, bindMarker(name_value));
                // The two unnamed markers take the TTL and write timestamp, which put binds by the
                // names "[ttl]" and "[timestamp]" that Cassandra gives such markers; the row key,
                // column and value markers are named after their columns.
                statement = insert.values(bindMarker(), bindMarker(), bindMarker(name_rowkey), criteria);
            }
        }
        else if ( querytoprepare == TimeSeriesQuery.GETONE )
        {
            // Both markers are positional here, so getColumn binds the key and the UUID by
            // position, in that order.
            statement = select.byFirstClusteringColumn(new String[]{name_value}, bindMarker(), name_column1, bindMarker());
        }
        else if ( querytoprepare == TimeSeriesQuery.GETFIRSTN )
        {
            if ( !dsession.isProtocolVersionV1() )
            {
                // The first unnamed marker is the limit, bound later as "[limit]" in getFirstN.
                statement = select.byPartitionKey(new String[]{name_column1, name_value}, bindMarker(), bindMarker(name_rowkey));
            }
        }
        else if ( querytoprepare == TimeSeriesQuery.GETSTARTINGFROMCOLUMN )
        {
            if ( !dsession.isProtocolVersionV1() )
            {
                // In a reversed table, columns after a start point hold smaller UUIDs, so
                // "starting from" becomes a less-than-or-equal bound.
                if ( this.reversed )
                {
                    statement = select.withLTEOnFirstClusteringColumn(new String[]{name_column1, name_value},
                                    bindMarker(), bindMarker(name_rowkey), name_column1, bindMarker(name_column1));
                }
                else
                {
                    statement = select.withGTEOnFirstClusteringColumn(new String[]{name_column1, name_value},
                                    bindMarker(), bindMarker(name_rowkey), name_column1, bindMarker(name_column1));
                }
            }
        }
        else if ( querytoprepare == TimeSeriesQuery.GETENDINGTILLCOLUMN )
        {
            if ( !dsession.isProtocolVersionV1() )
            {
                //Order towards end_cname so that the limit keeps the columns nearest to it
                if ( this.reversed )
                {
                    statement = select.withGTEOnFirstClusteringColumn(
                                    new String[]{name_column1, name_value}, 
                                    bindMarker(), 
                                    bindMarker(name_rowkey), 
                                    name_column1,
                                    bindMarker(name_column1)).orderBy(asc(quote(name_column1)));
                }
                else
                {
                    statement = select.withLTEOnFirstClusteringColumn(
                                    new String[]{name_column1, name_value}, 
                                    bindMarker(), 
                                    bindMarker(name_rowkey), 
                                    name_column1,
                                    bindMarker(name_column1)).orderBy(desc(quote(name_column1)));
                }
            }
        }
        else if ( querytoprepare == TimeSeriesQuery.GETINRANGE )
        {
            if ( !dsession.isProtocolVersionV1() )
            {
                // The limit argument is null, so the range query has no limit and returns every
                // column between the two named bounds.
                statement = select.withBetweenOnFirstClusteringColumn(new String[]{name_column1, name_value},
                                null, bindMarker(name_rowkey), name_column1, bindMarker(BM_START_CNAME), bindMarker(BM_END_CNAME));
            }
        }
        return (RegularStatement) statement;
    }
    
    // Shared by add and updateColumn: it writes one column and returns the column name it was
    // given. A null timestamp falls back to CassandraIDGenerator; an unparsable timeuid fails in
    // UUID.fromString before any statement is built or run.
    private String put(String key, String timeuid, Hashtable cvalue, int ttl, ConsistencyLevel consistencylevel, Long timestamp) throws Exception
    {
        Statement statement = null;
        try
        {
            // The write timestamp is set on every insert, so a later delete in deleteColumn only
            // removes this column if its own timestamp is greater or equal.
            timestamp = timestamp != null ? timestamp.longValue() : CassandraIDGenerator.getTimeStamp();
            UUID uuid = UUID.fromString(timeuid);
            // The prepared path binds values by marker name; the fallback below gives
            // insert.values the same ttl, timestamp, key and column-value map.
            if ( isPreparedQuery(TimeSeriesQuery.PUTONE) )
            {
                statement = getPreparedStatement(TimeSeriesQuery.PUTONE).bind()
                    .setString(name_rowkey, validated(Operation.PUT, key))
                    .setUUID(name_column1, uuid)
                    .setString(name_value, HttpDataWraper.getString(cvalue))
                    .setLong("[timestamp]", timestamp)
                    .setInt("[ttl]", ttl);
            }
            else
            {
                LinkedHashMap<String,Object> values = new LinkedHashMap<String, Object>();
                values.put(name_column1, uuid);
                values.put(name_value, HttpDataWraper.getString(cvalue));
                statement = insert.values(ttl, timestamp, key, values);
            }
            // A null consistency level leaves the statement's own default in place; every read
            // method applies the same rule.
            if ( consistencylevel != null )
            {
                statement.setConsistencyLevel(consistencylevel);
            }
            
            LOGGER.fine("TimeSeriesModel#add for key: "+key+ " timeuid: "+timeuid+" cvalue: "+cvalue+" ttl: "+ttl +" cl: "+consistencylevel+" ts: "+timestamp);
            QueryExecutor.execute(dsession, Operation.PUT, table, statement);
            return timeuid;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in TimeSeriesModel#add", e);
            // Failures are logged and rethrown unchanged, so callers still see the original
            // exception.
            throw e;
        }
    }
    
    public String add(String key, Hashtable value, int ttl) throws Exception
    {
        return add(key, value, ttl, null);
    }
    
    /**
     * Adds the value under a newly generated time uuid column name. Use updateColumn to control the column name.
     */
    public String add(String key, Hashtable value, int ttl, ConsistencyLevel consistencylevel) throws Exception
    {
        return add(key, value, ttl, consistencylevel, null);
    }
    
    /**
     * Adds the value under a newly generated time uuid column name. Use updateColumn to control the column name.
     * 
     * @param timestamp Pass <B>null</B> to use {@link CassandraIDGenerator#getTimeStamp()}
     */
    public String add(String key, Hashtable value, int ttl, ConsistencyLevel consistencylevel, Long timestamp) throws Exception
    {
        // A fresh time UUID is generated per call, so repeated adds never overwrite each other;
        // the generated name is returned so callers can later read or delete that column.
        String timeuid = CassandraIDGenerator.getTimeUUID();
        return put(key, timeuid, value, ttl, consistencylevel, timestamp);
    }

    public String updateColumn(String key, String fullcname, Hashtable value, int ttl) throws Exception
    {
        return updateColumn(key, fullcname, value, ttl, null);
    }
    
    public String updateColumn(String key, String fullcname, Hashtable value, int ttl, ConsistencyLevel consistencylevel) throws Exception
    {
        return updateColumn(key, fullcname, value, ttl, consistencylevel, null);
    }
    
    public String updateColumn(String key, String fullcname, Hashtable value, int ttl, ConsistencyLevel consistencylevel, Long timestamp) throws Exception
    {
        // Writes under the caller's column name, so an existing column with that name is
        // overwritten with the new value, ttl and timestamp.
        return put(key, fullcname, value, ttl, consistencylevel, timestamp);
    }
    
    public Hashtable getColumn(String key, String timeuid) throws Exception
    {
        return getColumn(key, timeuid, null);
    }
    
    /**
     * 
     * @see com.adventnet.wms.servercommon.cassandra.datastax.tablemodels.TimeSeriesModel#getColumn(java.lang.String, java.lang.String)
     */
    public Hashtable getColumn(String key, String timeuid, ConsistencyLevel consistencylevel) throws Exception
    {
        ResultSet resultset = null;
        Statement statement = null;
        try
        {
            // GETONE has no protocol-version guard when prepared, so this branch can run under v1
            // as well.
            if ( isPreparedQuery(TimeSeriesQuery.GETONE) )
            {
                statement = getPreparedStatement(TimeSeriesQuery.GETONE).bind(
                     new Object[]{validated(Operation.GET, key), UUID.fromString(timeuid)});
            }
            else
            {
                statement = select.byFirstClusteringColumn(new String[]{name_value}, key, name_column1, UUID.fromString(timeuid));
            }
            if ( consistencylevel != null )
            {
                statement.setConsistencyLevel(consistencylevel);
            }
            LOGGER.fine("TimeSeriesModel#getColumn for key: "+key+" cname: "+timeuid+" cl: "+consistencylevel);
            resultset = QueryExecutor.execute(dsession, Operation.GET, table, statement);
            // Both a null result set and an empty one give null, as does a stored null value, so
            // callers cannot tell a missing column from an empty one.
            if ( resultset == null )
            {
                return null;
            }
            Row row = resultset.one();
            if ( row == null )
            {
                return null;
            }
            String value = row.getString(name_value);
            return value != null ? (Hashtable)HttpDataWraper.getObject(value) : null;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in TimeSeriesModel#getColumn", e);
            throw e;
        }
    }
    
    // Reads through getFirstN with a limit of 1, so the returned Hashtable also carries the
    // "_sys.cname" entry that packData adds.
    public Hashtable getFirstColumn(String key, ConsistencyLevel consistencylevel) throws Exception
    {
        ArrayList result = getFirstN(key, 1, consistencylevel);
        if ( result != null && !result.isEmpty() )
        {
            return (Hashtable)result.get(0);
        }
        return null;
    }
    
    public ArrayList getFirstN(String key, int num, ConsistencyLevel consistencylevel) throws Exception
    {
        Statement statement = null;
        ResultSet resultset = null;
        try
        {
            // With no range bound, the rows come back in the table's clustering order, so this
            // yields the oldest columns in a normal table and the newest in a reversed one.
            if ( isPreparedQuery(TimeSeriesQuery.GETFIRSTN) )
            {
                statement = getPreparedStatement(TimeSeriesQuery.GETFIRSTN).bind()
                    .setString(name_rowkey, validated(Operation.GET, key))
                    .setInt("[limit]", num);
            }
            else
            {
                statement = select.byPartitionKey(new String[]{name_column1, name_value}, num, key);
            }
            if ( consistencylevel != null )
            {
                statement.setConsistencyLevel(consistencylevel);
            }
            
            LOGGER.fine("TimeSeriesModel#getFirstN for key: "+key+" limit: "+num +" cl: "+consistencylevel);
            resultset = QueryExecutor.execute(dsession, Operation.GET, table, statement);
            if ( resultset == null )
            {
                return null;
            }
            // Can return fewer than num entries, since packData skips rows whose value is null.
            return packData(resultset);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in TimeSeriesModel#getFirstN", e);
            throw e;
        }
    }
    
    /**
     * Get the next num columns which are immediately following start_cname, starting with start_cname(inclusive of start_cname). <br>
     * 
     * @param start_cname If null, then {@link TimeSeriesModel#getFirstN(String, int, ConsistencyLevel)} is called
     */
    public ArrayList getNFromColumn(String key, String start_cname, int num, ConsistencyLevel consistencylevel) throws Exception
    {
        // With no start column the request is simply "first num", in table order.
        if ( start_cname == null )
        {
            return getFirstN(key, num, consistencylevel);
        }
        Statement statement = null;
        ResultSet resultset = null;
        try
        {
            // The prepared statement already holds the reversed-aware comparison chosen in
            // getStatementToPrepareForQuery, so only the fallback below needs to test reversed.
            if ( isPreparedQuery(TimeSeriesQuery.GETSTARTINGFROMCOLUMN) )
            {
                statement = getPreparedStatement(TimeSeriesQuery.GETSTARTINGFROMCOLUMN).bind()
                    .setString(name_rowkey, validated(Operation.GET, key))
                    .setUUID(name_column1, UUID.fromString(start_cname))
                    .setInt("[limit]", num);
            }
            else if ( this.reversed )
            {
                // Reversed table: columns that follow start_cname in table order have smaller
                // UUIDs, hence the less-than-or-equal bound.
                statement = select.withLTEOnFirstClusteringColumn(new String[]{name_column1, name_value}, num, key, name_column1, UUID.fromString(start_cname));
            }
            else
            {
                statement = select.withGTEOnFirstClusteringColumn(new String[]{name_column1, name_value}, num, key, name_column1, UUID.fromString(start_cname));
            }
            
            if ( consistencylevel != null )
            {
                statement.setConsistencyLevel(consistencylevel);
            }
            
            LOGGER.fine("TimeSeriesModel#getNFromColumn for key: "+key+" start_cname: "+start_cname+ " limit: "+num +" cl: "+consistencylevel);
            resultset = QueryExecutor.execute(dsession, Operation.GET, table, statement);
            if ( resultset == null )
            {
                return null;
            }
            return packData(resultset);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in TimeSeriesModel#getNFromColumn", e);
            throw e;
        }
    }
    
    // Turns every row into its deserialized Hashtable with the column's UUID string added under
    // "_sys.cname". An empty result gives null, but if every row has a null value the rows are
    // skipped and an empty list is returned.
    private ArrayList packData(ResultSet resultset)
    {
        // all() pulls the whole result, so huge ranges such as an unlimited getInRange are held in
        // memory at once.
        List<Row> all = resultset.all();
        if (all != null && !all.isEmpty())
        {
            ArrayList<Hashtable> arr = new ArrayList<Hashtable>();
            for (Row row : all)
            {
                String cname = row.getUUID(name_column1).toString();
                String value = row.getString(name_value);
                if ( value != null )
                {
                    Hashtable data = (Hashtable) HttpDataWraper.getObject(value);
                    // This entry is added to the map taken from the stored value, so a stored
                    // "_sys.cname" key is overwritten by the real column name.
                    data.put("_sys.cname", cname);
                    arr.add(data);
                }
            }
            return arr;
        }
        return null;
    }
    
    /**
     * Get rows within time range, both start_cname and end_cname are <b>inclusive</b>. <br><br>
     * 
     * @param start_cname If null, then {@link TimeSeriesModel#getNTillColumn(String, String, int, ConsistencyLevel)} is used with {@link Integer#MAX_VALUE} limit
     * and the result is reversed.
     * @param end_cname Must not be null, else an IllegalArgumentException is thrown.
     */
    public ArrayList getInRange(String key, String start_cname, String end_cname, ConsistencyLevel consistencylevel) throws Exception
    {
        // Unlike start_cname there is no fallback for a missing end, so a null end fails before
        // any query is run.
        if ( end_cname == null )
        {
            throw new IllegalArgumentException("end_cname null");
        }
        
        if ( start_cname == null )
        {
            // getNTillColumn returns columns sorted toward end_cname, nearest first, so reversing
            // restores table order; for example, in a normal table holding t1<t2<t3<t4 with end
            // t3, it returns t3,t2,t1 and this yields t1,t2,t3.
            ArrayList result = getNTillColumn(key, end_cname, Integer.MAX_VALUE, consistencylevel);
            if ( result != null )
            {
                Collections.reverse(result);
            }
            return result;
        }
        
        // The between clause needs the lower UUID first; for example, in a reversed table a caller
        // passing start t4 and end t2, in table order, gets older t2 and newer t4.
        String older_timeuuid = reversed ? end_cname : start_cname;
        String newer_timeuuid = reversed ? start_cname : end_cname;
                
        Statement statement = null;
        ResultSet resultset = null;
        try
        {
            // No limit is applied on either path, and rows come back in the table's clustering
            // order.
            if ( isPreparedQuery(TimeSeriesQuery.GETINRANGE) )
            {
                statement = getPreparedStatement(TimeSeriesQuery.GETINRANGE).bind()
                    .setString(name_rowkey, validated(Operation.GET, key))
                    .setUUID(BM_START_CNAME, UUID.fromString(older_timeuuid))
                    .setUUID(BM_END_CNAME, UUID.fromString(newer_timeuuid));
            }
            else
            {
                statement = select.withBetweenOnFirstClusteringColumn(new String[]{name_column1, name_value},
                                null, key, name_column1, UUID.fromString(older_timeuuid), UUID.fromString(newer_timeuuid));
            }
            if ( consistencylevel != null )
            {
                statement.setConsistencyLevel(consistencylevel);
            }
            LOGGER.fine("TimeSeriesModel#getInRange for key: "+key+" start_cname: "+start_cname+ " end_cname: "+end_cname +" cl: "+consistencylevel);
            resultset = QueryExecutor.execute(dsession, Operation.GET, table, statement);
            if ( resultset == null )
            {
                return null;
            }
            return packData(resultset);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in TimeSeriesModel#getInRange", e);
            throw e;
        }
    }
    
    /**
     * Get the preceeding limit columns which immediately preceed end_cname, ending with end_cname(inclusive of end_cname). <br>
     * 
     * @param end_cname If null, then {@link TimeSeriesModel#getFirstN(String, int, ConsistencyLevel)} is called
     */
    public ArrayList getNTillColumn(String key, String end_cname, int limit, ConsistencyLevel consistencylevel) throws Exception
    {
        // Unlike getInRange, a null end returns the first columns of the partition in table order,
        // not the ones nearest to any column.
        if (end_cname == null )
        {
            return getFirstN(key, limit, consistencylevel);
        }
        Statement statement = null;
        ResultSet resultset = null;
        try
        {
            // The prepared statement carries the same bound and sort order as the inline branches
            // below, so the result is ordered nearest-to-end_cname first on both paths.
            if ( isPreparedQuery(TimeSeriesQuery.GETENDINGTILLCOLUMN) )
            {
                statement = getPreparedStatement(TimeSeriesQuery.GETENDINGTILLCOLUMN).bind()
                    .setString(name_rowkey, validated(Operation.GET, key))
                    .setUUID(name_column1, UUID.fromString(end_cname))
                    .setInt("[limit]", limit);
            }
            else if ( this.reversed ) 
            {
                //Order towards end_cname so that the limit keeps the columns nearest to it
                statement = select.withGTEOnFirstClusteringColumn(
                    new String[]{name_column1, name_value}, 
                    limit, 
                    key, 
                    name_column1,
                    UUID.fromString(end_cname)).orderBy(asc(quote(name_column1)));
            }
            else
            {
                // Normal table: columns before end_cname have smaller UUIDs; sorting descending
                // makes the limit keep the ones closest to it, so results come back in reverse
                // table order.
                statement = select.withLTEOnFirstClusteringColumn(
                    new String[]{name_column1, name_value}, 
                    limit, 
                    key, 
                    name_column1, 
                    UUID.fromString(end_cname)).orderBy(desc(quote(name_column1)));
            }
            if ( consistencylevel != null )
            {
                statement.setConsistencyLevel(consistencylevel);
            }
            
            LOGGER.fine("TimeSeriesModel#getNTillColumn for key: "+key+" end_cname: "+end_cname+ "limit: "+limit +" cl: "+consistencylevel);
            resultset = QueryExecutor.execute(dsession, Operation.GET, table, statement);
            if ( resultset == null )
            {
                return null;
            }
            return packData(resultset);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in TimeSeriesModel#getNFromColumn", e);
            throw e;
        }
    }
    
    // With no end key the scan runs from the start key's token up to the limit.
    public ResultSet getRowKeys(String startrowkey, int num, ConsistencyLevel consistencylevel, Integer fetchsize) throws Exception
    {
        return getRowKeys(startrowkey, null, num, consistencylevel, fetchsize);
    }
    
    public ResultSet getRowKeys(String startrowkey, String endrowkey, int limit, ConsistencyLevel consistencylevel, Integer fetchsize) throws Exception
    {
        // Only the string-built CQL is used here, and it is refused outright on protocol v1 rather
        // than attempted.
        if ( dsession.isProtocolVersionV1() )
        {
            throw new UnsupportedOperationException("Row iteration not supported in protocol version v1. Apply the patch from https://issues.apache.org/jira/browse/CASSANDRA-4536 and use direct cql with QueryExecutor");
        }
        
        SimpleStatement statement = null;
        try
        {
            // Row keys are embedded as CQL string literals, so single quotes are doubled
            StringBuilder sb = new StringBuilder("SELECT DISTINCT \"" + name_rowkey + "\" FROM \"" + table + "\"")
                .append(" WHERE token(\"" + name_rowkey + "\") >= token('" + String.valueOf(validated(Operation.GET, startrowkey)).replace("'", "''") + "')");
            // Keys are compared by partitioner token, not by value, so results follow token order;
            // the start bound is inclusive, so a caller paging with the last key seen gets that
            // key again.
            if ( endrowkey != null )
            {
                sb.append(" AND token(\"" + name_rowkey + "\") <= token('" + String.valueOf(validated(Operation.GET, endrowkey)).replace("'", "''") + "')");
            }
            // The limit counts distinct row keys returned, not columns.
            sb.append(" LIMIT " + limit + ";");
            statement = new SimpleStatement(sb.toString());

            if ( consistencylevel != null ) {
              statement.setConsistencyLevel(consistencylevel);
            }
            // A null fetch size leaves paging to the driver default; the ResultSet is returned
            // unread so the caller pages through it.
            if ( fetchsize != null ) {
                statement.setFetchSize(fetchsize);
            }
            LOGGER.fine("TimeSeriesModel#getRowKeys for startrowkey: "+startrowkey+ "limit: "+limit +" fetchsize: "+fetchsize+" cl: "+consistencylevel);
            return QueryExecutor.execute(dsession, Operation.GET, table, statement);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in TimeSeriesModel#getRowKeys", e);
            throw e;
        }
    }
    
    @Override
    public void deleteColumn(String key, String timeuid) throws Exception
    {
        // Only the row key and column name are needed; no consistency level parameter exists here,
        // so the statement's default is used.
        Statement statement = null;
        try
        {
            if ( isPreparedQuery(CommonQuery.DELETECOLUMN) )
            {
                // The delete is stamped with the current time, so a column written with an
                // explicit later timestamp through put survives this delete.
                statement = getPreparedStatement(CommonQuery.DELETECOLUMN)
                    .bind().setString(name_rowkey, validated(Operation.DEL, key))
                    .setUUID(name_column1, UUID.fromString(timeuid))
                    .setLong("[timestamp]", CassandraIDGenerator.getTimeStamp());
            }
            else
            {
                // Built inline with the same current timestamp, row key and column UUID as the
                // prepared branch; an unparsable timeuid throws before anything is sent.
                statement
                    = delete.byFirstClusteringKey(CassandraIDGenerator.getTimeStamp(), key, 
                                name_column1, UUID.fromString(timeuid));
            }
            
            LOGGER.fine("TimeSeriesModel#deleteColumn for key: "+key+ "cname: "+timeuid);
            QueryExecutor.execute(dsession, Operation.DEL, table, statement);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in TimeSeriesModel#deleteColumn", e);
            throw e;
        }
    }
}
