package com.adventnet.wms.servercommon.cassandra.datastax.tablemodels;

import static com.datastax.driver.core.querybuilder.QueryBuilder.bindMarker;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.cassandra.CassandraIDGenerator;
import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxSession;
import com.adventnet.wms.servercommon.cassandra.datastax.QueryExecutor;
import com.adventnet.wms.servercommon.cassandra.datastax.QueryId;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.RegularStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Statement;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Column Family Abstraction for Generic Key-Value (KV) store data model having combination of RowKey and Column to form a unique KV. 
 */
public class UniqueKeyModel extends AbstractThriftCompatibleTableModel{        

	private static final Logger LOGGER = Logger.getLogger(UniqueKeyModel.class.getName());

	/**
	 * QueryId's to be used as placeholders while preparing queries on this table model instance and for executing queries.
	 */
	public static enum UniqueKeyQuery implements QueryId 
	{
		/**
		 * Query to get a particular column for the given row (map entry for the KV store). <br>
		 * Query Bind parameters would be <b>[key, cname]</b>
		 */
		GETONE(true),
		/**
		 * Query to get first N columns of the given row (complete map for the KV store). <br>
		 * Query Bind parameters would be <b>[key, limit]</b>
		 */
		GETFIRSTN(true),
		/**
		 * Query to get N columns starting from the given column (pagination support). <br>
		 * Query Bind parameters would be <b>[key, start_cname, limit]</b>
		 */
		GETSTARTINGFROMCOLUMN(true),
		/**
		 * Query to get first N column names of the given row. <br>
		 * Query Bind parameters would be <b>[key, limit]</b>
		 */
		GETFIRSTNCOLUMNNAMES(true),
		/**
		 * Query to get N column names starting from the given column (pagination support). <br>
		 * Query Bind parameters would be <b>[key, start_cname, limit]</b>
		 */
		GETCOLUMNNAMESSTARTINGFROM(true),
		/**
		 * Query to get the given set of columns for a particular row (submap for the KV store). <br>
		 * Query Bind parameters would be <b>[key, cnames]</b>
		 */
		GETMULTICOLUMNS,
		/**
		 * Query to put a new value or overwrite existing value against a particular column of the given row. <br>
		 * Query Bind parameters would be <b>[key, cname, cvalue, ttl]</b>
		 */
		PUT(true);

		private final boolean ispreparable;
		private UniqueKeyQuery(){
			this(false);
		}
		private UniqueKeyQuery(boolean ispreparable){
			this.ispreparable = ispreparable;
		}
		@Override
		public boolean isPreparable() {
			return ispreparable;
		}
		@Override
		public String getIdentifier() {
			return name();
		}
	};

	/**
	 * Get the complete list of {@link QueryId} on this table model
	 * @return QueryId[]
	 */
	public static QueryId [] allPreparableIds()
	{
		return allPreparableIds(UniqueKeyQuery.values());
	}

	private UniqueKeyModel(DatastaxSession dsession,String tablename, String name_rowkey, String name_column1, String name_value){
		super(dsession,tablename,name_rowkey,name_column1,name_value);
	}

	/**
	 * Build a {@link UniqueKeyModel} instance without any prepared query
	 * Use this if execution of table-model built queries alone is required
	 * @param dsession {@link DatastaxSession} instance
	 * @param tablename Column Family name
	 * @param name_rowkey Schema name for rowkey
	 * @param name_column1 Schema name for first clustering key column
	 * @param name_value Schema name for column value
	 * @return {@link UniqueKeyModel} instance
	 * @throws Exception 
	 */
	public static UniqueKeyModel build(final DatastaxSession dsession,String tablename, String name_rowkey, String name_column1, String name_value) throws Exception
	{
		return new UniqueKeyModel( dsession,tablename,name_rowkey,name_column1,name_value);
	}

	/**
	 * Builds the {@link UniqueKeyModel} instance and prepares the given queries for build-once & execute-multiple-times type of query execution
	 * @param dsession {@link DatastaxSession} instance
	 * @param tablename Column Family name
	 * @param name_rowkey Schema name for rowkey
	 * @param name_column1 Schema name for first clustering key column
	 * @param name_value Schema name for column value
	 * @param preparetype Indicates how to prepare the queries
	 * @param queriestoprepare List of {@link QueryId} instances to be prepared
	 * @return {@link UniqueKeyModel} instance
	 * @throws Exception 
	 */
	public static UniqueKeyModel build(final DatastaxSession dsession,String tablename, String name_rowkey, String name_column1, String name_value, int preparetype, QueryId...queriestoprepare) throws Exception
	{
		final UniqueKeyModel model= new UniqueKeyModel( dsession,tablename,name_rowkey,name_column1,name_value);
		if(null!=queriestoprepare)
		{
			for(final QueryId query:queriestoprepare)
			{
				model.prepareQuery( query,preparetype);
			}
		}
		return model;
	}

	/**
	 * Builds the {@link UniqueKeyModel} instance and prepares the given queries for build-once & execute-multiple-times type of query execution
	 * @param dsession {@link DatastaxSession} instance
	 * @param tablename Column Family name
	 * @param name_rowkey Schema name for rowkey
	 * @param name_column1 Schema name for first clustering key column
	 * @param name_value Schema name for column value
	 * @param queriestoprepare List of {@link QueryId} instances along with the prepare type for each query
	 * @return {@link UniqueKeyModel} instance
	 * @throws Exception 
	 */
	public static UniqueKeyModel build(final DatastaxSession dsession,String tablename, String name_rowkey, String name_column1, String name_value, Map<QueryId,Integer> queriestoprepare) throws Exception
	{
		final UniqueKeyModel model= new UniqueKeyModel( dsession,tablename,name_rowkey,name_column1,name_value);
		model.prepareQueries(queriestoprepare);
		return model;
	}

	@Override
	protected RegularStatement getStatementToPrepareForQuery(QueryId querytoprepare) throws Exception {
		Statement statement = null;
		if(querytoprepare == UniqueKeyQuery.GETONE)
		{
			statement = this.select.byFirstClusteringColumn(new String[]{this.name_value}, bindMarker() , this.name_column1 , bindMarker());
		}
		else if(querytoprepare == UniqueKeyQuery.GETFIRSTN)
		{
			if(!this.dsession.isProtocolVersionV1()){
				statement = this.select.byPartitionKey(new String[]{this.name_column1,this.name_value}, bindMarker(), bindMarker(this.name_rowkey));
			}
		}
		else if(querytoprepare == UniqueKeyQuery.GETSTARTINGFROMCOLUMN)
		{
			if(!this.dsession.isProtocolVersionV1()){
				statement = this.select.withGTEOnFirstClusteringColumn(new String[]{this.name_column1,this.name_value}, bindMarker(), bindMarker(this.name_rowkey), this.name_column1 , bindMarker(this.name_column1));
			}
		}
		else if(querytoprepare == UniqueKeyQuery.GETFIRSTNCOLUMNNAMES)
		{
			if(!this.dsession.isProtocolVersionV1()){
				statement = this.select.byPartitionKey(new String[]{this.name_column1}, bindMarker(), bindMarker(this.name_rowkey));
			}
		}
		else if(querytoprepare == UniqueKeyQuery.GETCOLUMNNAMESSTARTINGFROM)
		{
			if(!this.dsession.isProtocolVersionV1()){
				statement = this.select.withGTEOnFirstClusteringColumn(new String[]{this.name_column1},  bindMarker(), bindMarker(this.name_rowkey), this.name_column1 , bindMarker(this.name_column1));
			}
		}
		else if(querytoprepare == UniqueKeyQuery.PUT)
		{
			if(!this.dsession.isProtocolVersionV1()){
				LinkedHashMap<String,Object> criteria = new LinkedHashMap<String,Object>();
				criteria.put(this.name_column1, bindMarker(this.name_column1));
				criteria.put(this.name_value, bindMarker(this.name_value));
				statement = this.insert.values(bindMarker(), bindMarker(), bindMarker(this.name_rowkey), criteria);
			}
		}
		return (RegularStatement) statement;
	}

	/**
	 * Get String value of the particular column in the given row (map entry)
	 * @param key Row key
	 * @param cname Column name
	 * @return Value for the particular map entry
	 * @throws Exception
	 */
	public String getString(String key , String cname) throws Exception
	{
		return getString(key, cname, null);
	}

	/**
	 * Get String value of the particular column in the given row (map entry)
	 * @param key Row key
	 * @param cname Column name
	 * @param consistencylevel {@link ConsistencyLevel} for the CQL query execution
	 * @return Value for the particular map entry
	 * @throws Exception
	 */
	public String getString(String key , String cname, ConsistencyLevel consistencylevel) throws Exception
	{
		ResultSet resultset = null;
		Statement statement = null;
		try
		{
			if(isPreparedQuery( UniqueKeyQuery.GETONE))
			{
				statement = getPreparedStatement( UniqueKeyQuery.GETONE).bind(new Object[]{validated(QueryExecutor.Operation.GET , key) , cname});
			}
			else
			{
				statement = this.select.byFirstClusteringColumn(new String[]{this.name_value}, key , this.name_column1 , cname);
			}
			if(consistencylevel!=null)
			{
				statement.setConsistencyLevel(consistencylevel);
			}
			LOGGER.fine("UniqueKeyModel#getString - key: "+key+" cname: "+cname+" cl: "+consistencylevel);
			resultset = QueryExecutor.execute(this.dsession, QueryExecutor.Operation.GET, this.table, statement);
			if(resultset == null)
				return null;

			Row row;
			if((row = resultset.one()) == null)
				return null;

			final String value = row.getString(this.name_value);    
			return value;
		}
		catch(Exception err)
		{
			LOGGER.log(Level.SEVERE, "Exception in UniqueKeyModel#getString", err);
			throw err;
		}

	}
	/**
	 * Get the HashTable data for the particular key and cname. Internally calls {@link #getString(String, String, ConsistencyLevel)}
	 * @param key Row key 
	 * @param cname Column name
	 * @param consistencylevel {@link ConsistencyLevel} for the CQL query execution
	 * @return HashTable object stored as value for the map entry
	 * @throws Exception
	 */
	public Hashtable get(String key , String cname, ConsistencyLevel consistencylevel) throws Exception
	{
		String str = getString(key, cname, consistencylevel);
		return (Hashtable) HttpDataWraper.getObject(str);
	}
	/**
	 * Get the HashTable data for the particular key and cname. Internally calls {@link #getString(String, String, ConsistencyLevel)}
	 * @param key Row key 
	 * @param cname Column name
	 * @return HashTable object stored as value for the map entry
	 * @throws Exception
	 */
	public Hashtable get(String key , String cname) throws Exception
	{
		return get(key, cname, null);
	}

	/**
	 * Put a new value or overwrite an existing value for a particular column for the given row (map entry)
	 * @param key Row key
	 * @param cname Column name
	 * @param cvalue Column Value
	 * @param timestamp timestamp of the record
	 * @param ttl Time-to-live for the inserted row
	 * @param consistencylevel {@link ConsistencyLevel} for the CQL query execution
	 * @throws Exception
	 */
	public void putString(String key , String cname , String cvalue, final int ttl, final ConsistencyLevel consistencylevel, final Long timestamp) throws Exception
	{
		Statement statement = null;
		try
		{
			final long ts = timestamp == null ? CassandraIDGenerator.getTimeStamp() : timestamp;
			if(isPreparedQuery( UniqueKeyQuery.PUT))
			{
				statement = getPreparedStatement( UniqueKeyQuery.PUT).bind().setString(this.name_rowkey, validated(QueryExecutor.Operation.PUT , key)).setString(this.name_column1, cname).setString(this.name_value, cvalue).setLong("[timestamp]", ts).setInt("[ttl]", ttl);
			}
			else
			{
				LinkedHashMap<String,Object> values = new LinkedHashMap<String,Object>();
				values.put(this.name_column1, cname);
				values.put(this.name_value, cvalue);
				statement = this.insert.values(ttl, ts, key, values);
			}

			if(consistencylevel!=null)
			{
				statement.setConsistencyLevel(consistencylevel);
			}
			LOGGER.fine("UniqueKeyModel#putString - key: "+key+" cname: "+cname+" cvalue: "+cvalue+" cl: "+consistencylevel+" ts: "+ts);
			QueryExecutor.execute(this.dsession, QueryExecutor.Operation.PUT, this.table, statement);
		}
		catch(Exception err)
		{
			LOGGER.log(Level.SEVERE, "Exception in UniqueKeyModel#putString", err);
			throw err;
		}
	}
	/**
	 * Put a new value or overwrite an existing value for a particular column for the given row (map entry)
	 * @param key Row key
	 * @param cname Column name
	 * @param cvalue Column Value
	 * @param ttl Time-to-live for the inserted row
	 * @param consistencylevel {@link ConsistencyLevel} for the CQL query execution
	 * @throws Exception
	 */
	public void putString(String key , String cname , String cvalue, final int ttl, final ConsistencyLevel consistencylevel) throws Exception
	{
		putString(key, cname, cvalue, ttl, consistencylevel,null);
	}
	/**
	 * Put a new value or overwrite an existing value for a particular column for the given row (map entry)
	 * @param key Row key
	 * @param cname Column name
	 * @param cvalue Column Value
	 * @param ttl Time-to-live for the inserted row
	 * @throws Exception
	 */
	public void putString(String key , String cname , String cvalue, final int ttl) throws Exception
	{
		putString(key, cname, cvalue, ttl, null);
	}

	/**
	 * Put a new HashTable data or overwrite an existing value for a particular column for the given row (map entry)
	 * @param key Row key
	 * @param cname Column name
	 * @param cvalue Column Value
	 * @param ttl Time-to-live for the inserted row
	 * @throws Exception
	 */
	public void put(String key , String cname , Hashtable cvalue, final int ttl) throws Exception
	{
		put(key, cname, cvalue, ttl, null);
	}
	/**
	 *Put a new HashTable data or overwrite an existing value for a particular column for the given row (map entry)
	 * @param key Row key
	 * @param cname Column name
	 * @param cvalue Column Value
	 * @param ttl Time-to-live for the inserted row
	 * @param consistencylevel {@link ConsistencyLevel} for the CQL query execution
	 * @throws Exception
	 */
	public void put(String key , String cname , Hashtable cvalue, final int ttl, final ConsistencyLevel consistencylevel) throws Exception
	{
		put(key, cname, cvalue, ttl, consistencylevel, null);
	}

	/**
	 *Put a new HashTable data or overwrite an existing value for a particular column for the given row (map entry)
	 * @param key Row key
	 * @param cname Column name
	 * @param cvalue Column Value
	 * @param timestamp timestamp of the record
	 * @param ttl Time-to-live for the inserted row
	 * @param consistencylevel {@link ConsistencyLevel} for the CQL query execution
	 * @throws Exception
	 */
	public void put(String key , String cname , Hashtable cvalue, final int ttl, final ConsistencyLevel consistencylevel, final Long timestamp) throws Exception
	{
		putString(key, cname, HttpDataWraper.getString(cvalue), ttl, consistencylevel, timestamp);
	}

	/**
	 * Get the first N columns of the given row (map of the KV store)
	 * @param key Row key
	 * @param limit Number of column values to fetch in a single query
	 * @param consistencylevel {@link ConsistencyLevel} for the CQL query execution
	 * @return {@linkplain ArrayList} of Hashtable containing the column value in Hashtable format 
	 * @throws Exception
	 */
	public ArrayList<Hashtable> getFirstN(String key ,int limit, ConsistencyLevel consistencylevel) throws Exception
	{
		Statement statement = null;
		ResultSet resultset = null;
		try
		{
			if(isPreparedQuery( UniqueKeyQuery.GETFIRSTN))
			{
				statement = getPreparedStatement( UniqueKeyQuery.GETFIRSTN).bind().setString(this.name_rowkey, validated(QueryExecutor.Operation.GET , key)).setInt("[limit]", limit);
			}
			else
			{
				statement = this.select.byPartitionKey(new String[]{this.name_column1,this.name_value}, limit, key);
			}
			if(consistencylevel!=null)
			{
				statement.setConsistencyLevel(consistencylevel);
			}
			LOGGER.fine("UniqueKeyModel#getFirstN - key: "+key+" limit: "+limit+" cl: "+consistencylevel);
			resultset = QueryExecutor.execute(this.dsession, QueryExecutor.Operation.GET, this.table, statement);
			final ArrayList<Hashtable> arr = new ArrayList<Hashtable>();
			if(resultset == null)
				return null;

			List<Row> rows;
			if((rows = resultset.all()) == null || rows.isEmpty() == true)
				return null;

			for(Row row : rows)
			{
				String cname = row.getString(this.name_column1);
				String value = row.getString(this.name_value);
				if(value!=null)
				{
					Hashtable data = (Hashtable) HttpDataWraper.getObject(value);
					data.put("_sys.cname", cname);
					arr.add(data);
				}
			}
			return arr;
		}
		catch(Exception err)
		{
			LOGGER.log(Level.SEVERE, "Exception in UniqueKeyModel#getFirstN", err);
			throw err;
		}
	}

	/**
	 * Get the N columns of the given row (map of this store) starting from the given column (for pagination). 
	 * Internally calls {@link #getFirstN(String, int, ConsistencyLevel)} if start_cname is passed as null. 
	 * @param key Row key
	 * @param start_cname Column Name
	 * @param limit Number of column values to fetch in a single query
	 * @param consistencylevel {@link ConsistencyLevel} for the CQL query execution
	 * @return {@link ArrayList} of {@linkplain Hashtable}
	 * @throws Exception
	 */
	public ArrayList<Hashtable> getNFromColumn(String key , String start_cname, int limit , ConsistencyLevel consistencylevel) throws Exception
	{
		if(start_cname == null)
		{
			return getFirstN(key, limit, consistencylevel);
		}
		Statement statement = null;
		ResultSet resultset = null;
		try
		{
			if(isPreparedQuery( UniqueKeyQuery.GETSTARTINGFROMCOLUMN))
			{
				statement = getPreparedStatement( UniqueKeyQuery.GETSTARTINGFROMCOLUMN).bind().setString(this.name_rowkey, validated(QueryExecutor.Operation.GET , key)).setString(this.name_column1, start_cname).setInt("[limit]", limit);
			}
			else
			{
				statement = this.select.withGTEOnFirstClusteringColumn(new String[]{this.name_column1,this.name_value}, limit, key, this.name_column1 , start_cname);
			}
			if(consistencylevel!=null)
			{
				statement.setConsistencyLevel(consistencylevel);
			}
			LOGGER.fine("UniqueKeyModel#getNFromColumn - key: "+key+" start_cname: "+start_cname+" limit: "+limit+" cl: "+consistencylevel);
			resultset = QueryExecutor.execute(this.dsession, QueryExecutor.Operation.GET, this.table, statement);
			if(resultset == null)
				return null;

			List<Row> rows;
			if((rows = resultset.all()) == null || rows.isEmpty() == true)
				return null;

			final ArrayList<Hashtable> arr = new ArrayList<Hashtable>();
			for(Row row : rows)
			{
				String cname = row.getString(this.name_column1);
				String value = row.getString(this.name_value);
				if(value!=null)
				{
					Hashtable data = (Hashtable) HttpDataWraper.getObject(value);
					data.put("_sys.cname", cname);
					arr.add(data);
				}
			}
			return arr;
		}
		catch(Exception err)
		{
			LOGGER.log(Level.SEVERE, "Exception in UniqueKeyModel#getNFromColumn", err);
			throw err;
		}
	}

	/**
	 * Get only the first N column names of the given row (map of the KV store)
	 * @param key Row key
	 * @param limit Number of column names to fetch in a single query
	 * @param consistencylevel {@link ConsistencyLevel} for the CQL query execution
	 * @return ArrayList<String> of Column names
	 * @throws Exception
	 */
	public ArrayList<String> getFirstNColumnNames(String key ,int limit, ConsistencyLevel consistencylevel) throws Exception
	{
		Statement statement = null;
		ResultSet resultset = null;
		try
		{
			if(isPreparedQuery( UniqueKeyQuery.GETFIRSTNCOLUMNNAMES))
			{
				statement = getPreparedStatement( UniqueKeyQuery.GETFIRSTNCOLUMNNAMES).bind().setString(this.name_rowkey, validated(QueryExecutor.Operation.GET , key)).setInt("[limit]", limit);
			}
			else
			{
				statement = this.select.byPartitionKey(new String[]{this.name_column1}, limit, key);
			}
			if(consistencylevel!=null)
			{
				statement.setConsistencyLevel(consistencylevel);
			}
			LOGGER.fine("UniqueKeyModel#getFirstNColumnNames - key: "+key+" limit: "+limit+" cl: "+consistencylevel);
			resultset = QueryExecutor.execute(this.dsession, QueryExecutor.Operation.GET, this.table, statement);
			if(resultset == null)
				return null;

			List<Row> rows;
			if((rows = resultset.all()) == null || rows.isEmpty() == true)
				return null;

			final ArrayList<String> arr = new ArrayList<String>();
			for(Row row : rows)
			{
				String cname = row.getString(this.name_column1);
				arr.add(cname);
			}
			return arr;
		}
		catch(Exception err)
		{
			LOGGER.log(Level.SEVERE, "Exception in UniqueKeyModel#getFirstNColumnNames", err);
			throw err;
		}
	}
	/**
	 * Get N column names of the given row of this store starting from the given column name (for pagination). 
	 * Internally calls {@link #getFirstNColumnNames(String, int, ConsistencyLevel)} if start_cname is passed as null. 
	 * @param key Row key
	 * @param start_cname Column Name
	 * @param limit Number of column names to fetch in a single query
	 * @param consistencylevel {@link ConsistencyLevel} for the CQL query execution
	 * @return {@link ArrayList} of {@linkplain String}
	 * @throws Exception
	 */
	public ArrayList<String> getColumnNames(String key , String start_cname, int limit , ConsistencyLevel consistencylevel) throws Exception
	{
		if(start_cname == null)
		{
			return getFirstNColumnNames(key, limit, consistencylevel);
		}
		Statement statement = null;
		ResultSet resultset = null;
		try
		{
			if(isPreparedQuery( UniqueKeyQuery.GETCOLUMNNAMESSTARTINGFROM))
			{
				statement = getPreparedStatement( UniqueKeyQuery.GETCOLUMNNAMESSTARTINGFROM).bind().setString(this.name_rowkey, validated(QueryExecutor.Operation.GET , key)).setString(this.name_column1, start_cname).setInt("[limit]", limit);
			}
			else
			{
				statement = this.select.withGTEOnFirstClusteringColumn(new String[]{this.name_column1}, limit, key, this.name_column1 , start_cname);
			}
			if(consistencylevel!=null)
			{
				statement.setConsistencyLevel(consistencylevel);
			}
			LOGGER.fine("UniqueKeyModel#getColumnNames - key: "+key+" start_cname: "+start_cname+" limit: "+limit+" cl: "+consistencylevel);
			resultset = QueryExecutor.execute(this.dsession, QueryExecutor.Operation.GET, this.table, statement);
			if(resultset == null)
				return null;

			List<Row> rows;
			if((rows = resultset.all()) == null || rows.isEmpty() == true)
				return null;

			final ArrayList<String> arr = new ArrayList<String>();
			for(Row row : rows)
			{
				String cname = row.getString(this.name_column1);
				arr.add(cname);
			}
			return arr;
		}
		catch(Exception err)
		{
			LOGGER.log(Level.SEVERE, "Exception in UniqueKeyModel#getColumnNames", err);
			throw err;
		}
	}
	/**
	 * Get the given set of column values for the given row (submap of the KV store)
	 * @param key Row key
	 * @param cnames {@linkplain String[]} of column names
	 * @param consistencylevel {@link ConsistencyLevel} for this read
	 * @return {@link ArrayList} of {@linkplain Hashtable}
	 * @throws Exception
	 */
	public ArrayList get(String key , String[] cnames, ConsistencyLevel consistencylevel) throws Exception
	{
		if(cnames == null || cnames.length == 0)
			return null;

		Statement statement = null;
		ResultSet resultset = null;
		try
		{
			final Object [] clusteringcolumns = new Object[cnames.length];
			System.arraycopy(cnames, 0, clusteringcolumns, 0, cnames.length);
			Arrays.sort(clusteringcolumns);
			statement = this.select.byFirstClusteringColumn(new String[]{this.name_column1,this.name_value}, key , this.name_column1 , clusteringcolumns);
			if(consistencylevel!=null)
			{
				statement.setConsistencyLevel(consistencylevel);
			}
			LOGGER.fine("UniqueKeyModel#get - key: "+key+" cnames: "+cnames+" cl: "+consistencylevel);
			resultset = QueryExecutor.execute(this.dsession, QueryExecutor.Operation.GET, this.table, statement);
			if(resultset == null)
				return null;

			final List<Row> rows;
			if((rows = resultset.all()) == null || rows.isEmpty() == true)
				return null;

			final ArrayList<Hashtable> arr = new ArrayList<Hashtable>();
			for(Row row : rows)
			{
				String cname = row.getString(this.name_column1);
				String value = row.getString(this.name_value);
				if(value != null)
				{
					Hashtable data = (Hashtable) HttpDataWraper.getObject(value);
					data.put("_sys.cname", cname);
					arr.add(data);
				}
			}
			return arr;
		}
		catch(Exception err)
		{
			LOGGER.log(Level.SEVERE, "Exception in UniqueKeyModel#get (multi)", err);
			throw err;
		}
	}

  /**
   * Get all the row keys in the column family, paging through them by token in batches of 500.
   * Errors are printed and the keys collected so far are returned.
   * @return {@link ArrayList} of row keys
   * @throws Exception
   */
  public ArrayList<String> getAllRowKeys() throws Exception
  {
    ArrayList<String> rowkeys = new ArrayList<String>(10);
    ResultSet rs = null;
    BigInteger token = BigInteger.ZERO;
    boolean proceed = true;
    try
    {
      while(proceed)
      {
        if(token.equals(BigInteger.ZERO))
        {
          rs = QueryExecutor.execute(dsession, "select token("+name_rowkey+")," + name_rowkey + " from \"" + table + "\" limit 500");
        }
        else
        {
          rs = QueryExecutor.execute(dsession, "select token("+name_rowkey+")," + name_rowkey + " from \"" + table + "\" where token("+name_rowkey+") > " + token + " limit 500");
        }

        if(rs.getAvailableWithoutFetching() < 500)
        {
          proceed = false;
        }
        for (Row row : rs)
        {
          token = BigInteger.valueOf(row.getLong(0));
          String pk = row.getString(name_rowkey);
          if(rowkeys.contains(pk))
          {
            continue;
          }
          rowkeys.add(pk);
        }
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return rowkeys;
  }

	private ResultSet getAllRows() throws Exception
	{
		Statement statement = null;
		try
		{
			statement = this.select.getAllRowKeys(new String[]{this.name_rowkey,this.name_column1});
			return QueryExecutor.execute(this.dsession, QueryExecutor.Operation.GET, this.table, statement);
		}
		catch(Exception err)
		{
			LOGGER.log(Level.SEVERE, "Exception in UniqueKeyModel#getAllRows", err);
			throw err;
		}
	}

	/**
	 * Get all the distinct row keys in this column family;<br>
	 * optionally can pass the necessary consistency level and rows to fetch per iteration
	 * @param consistencylevel {@link ConsistencyLevel} for the required read. Pass null if the default read CL required
	 * @param fetchsize the number of rows to fetch for this iteration. Pass null if the default fetch size required
	 * @return {@link ResultSet} instance 
	 * @throws Exception
	 */
	public ResultSet getAllRows(ConsistencyLevel consistencylevel, Integer fetchsize) throws Exception
	{
		if(dsession.isProtocolVersionV1())
		{
			throw new UnsupportedOperationException("Row iteration not supported in protocol version v1. " +
					"Apply the patch from https://issues.apache.org/jira/browse/CASSANDRA-4536 and use direct cql with QueryExecutor");
		}
		Statement statement = null;
		try
		{
			statement = this.select.distinctPartitionKeys(null);
			if(consistencylevel!=null)
			{
				statement.setConsistencyLevel(consistencylevel);
			}
			if(fetchsize!=null)
			{
				statement.setFetchSize(fetchsize);
			}
			LOGGER.fine("UniqueKeyModel#getAllRows - fetchsize: "+fetchsize+" cl: "+consistencylevel);
			return QueryExecutor.execute(this.dsession, QueryExecutor.Operation.GET, this.table, statement);
		}
		catch(Exception err)
		{
			LOGGER.log(Level.SEVERE, "Exception in UniqueKeyModel#getAllRows", err);
			throw err;
		}
	}


}
