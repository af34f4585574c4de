/*
 * Manages a rolling set of per-day Cassandra log tables in the WMSLOG keyspace. cleanup takes the
 * default session and builds a create statement for each of the next few day numbers and a drop
 * statement for each of several days in the past. It hands each statement to executor helpers,
 * which run it at QUORUM and log errors rather than rethrow them. getTablesList reads table names
 * back from the system schema so callers can see which day tables exist. Each statement is built
 * first and then passed to an execute method, together with its table name for logging.
 */
package com.adventnet.wms.servercommon.components.logging.util;

import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxSession;
import com.adventnet.wms.servercommon.cassandra.datastax.QueryExecutor;
import com.adventnet.wms.servercommon.components.logging.WMSLogDatastaxManager;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.DataType;
import com.datastax.driver.core.RegularStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.SimpleStatement;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.querybuilder.QueryBuilder;
import com.datastax.driver.core.schemabuilder.Create;
import com.datastax.driver.core.schemabuilder.SchemaBuilder;
import com.datastax.driver.core.schemabuilder.TableOptions;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CassandraUtil
{
	private static final Logger LOGGER = Logger.getLogger(CassandraUtil.class.getName());

	/**
	 * Builds, without running, a CREATE TABLE IF NOT EXISTS for one log table; the keyspace and
	 * table names are quoted, so they keep their exact case.
	 */
	public static RegularStatement createWMSLogTableStatement(String keyspace,String cfname)
	{
		// Rows are partitioned by service and entityid and, within a partition, sorted by prd and
		// category ascending and then time_uuid descending, so the newest entry of a category
		// reads first. Time-window compaction groups data into 6-hour windows, and the default TTL
		// of 864000 seconds expires each row ten days after it is written.
		Create.Options statement = SchemaBuilder.createTable(QueryBuilder.quote(keyspace), QueryBuilder.quote(cfname))
							.addPartitionKey("service", DataType.text())
							.addPartitionKey("entityid", DataType.text())
							.addClusteringColumn("prd", DataType.text())
							.addClusteringColumn("category", DataType.text())
							.addClusteringColumn("time_uuid",DataType.uuid())
							.addColumn("message",DataType.text())
							.addColumn("milestone",DataType.text())
							.addColumn("subcategory",DataType.text())
							.addColumn("reqid",DataType.text())
							.addColumn("status", DataType.smallint())
							.addColumn("addlinfo1",DataType.text())
							.addColumn("addlinfo2",DataType.text())
							.addColumn("addlinfo3",DataType.text())
							.ifNotExists()
							.withOptions()
							.clusteringOrder("prd", SchemaBuilder.Direction.ASC)
							.clusteringOrder("category", SchemaBuilder.Direction.ASC)
							.clusteringOrder("time_uuid", SchemaBuilder.Direction.DESC)
							.bloomFilterFPChance(0.01)
							.caching(SchemaBuilder.KeyCaching.ALL, SchemaBuilder.noRows())
							.comment("")
							.compactionOptions(SchemaBuilder.timeWindowCompactionStrategy().compactionWindowSize(6).compactionWindowUnit(TableOptions.CompactionOptions.TimeWindowCompactionStrategyOptions.CompactionWindowUnit.HOURS))
							.defaultTimeToLive(864000)
							.gcGraceSeconds(60)
							.maxIndexInterval(2048)
							.memtableFlushPeriodInMillis(0)
							.minIndexInterval(128)
							.speculativeRetry(SchemaBuilder.percentile(99));
		return statement;
	}
	
	/**
	 * Runs the given statement at QUORUM on the session; any failure is logged with cfname and
	 * swallowed, so callers get no signal and carry on.
	 */
	public static void createUniqueTable(String cfname,DatastaxSession session,RegularStatement statement)
	{
		try
		{
			QueryExecutor.execute(session, statement.setConsistencyLevel(ConsistencyLevel.QUORUM));
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "WMSLOG --> Error while creating table, cfname:"+cfname, e);
		}
	}

	/**
	 * Uses IF EXISTS, so dropping a day table that is absent is not an error.
	 */
	public static RegularStatement deleteTableStatement(String keyspace,String cfname)
	{
		RegularStatement statement = SchemaBuilder.dropTable(QueryBuilder.quote(keyspace),QueryBuilder.quote(cfname)).ifExists();
		return statement;
	}

	/**
	 * Runs a drop statement at QUORUM; like createUniqueTable it logs and swallows failures, and
	 * cfname is used only in the log message.
	 */
	public static void deleteTable(String cfname,DatastaxSession session,RegularStatement statement)
	{
		try
		{
			QueryExecutor.execute(session, statement.setConsistencyLevel(ConsistencyLevel.QUORUM));
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "WMSLOG --> Error while deleting table, cfname:"+cfname, e);
		}
	}
	
	/**
	 * On success the result maps "Available Tables" to a list of names; if the query or trimming
	 * throws, it holds "Status" with an error message instead.
	 */
	public static Hashtable<String,String> getTablesList(DatastaxSession session,int days)
	{
		Hashtable returnHash = new Hashtable();
		try
		{
			ArrayList<String> tables = new ArrayList<String>();
			// Reads at most 31 names from WMSLOG in the order the system schema returns them; no
			// sort is applied.
			Statement statement = new SimpleStatement("select table_name from system_schema.tables where keyspace_name='WMSLOG' LIMIT 31");
	        ResultSet resultset = QueryExecutor.execute(session, statement);
	        Row row = null;
	        
	        for (Iterator<Row> iterator = resultset.iterator(); iterator
	                .hasNext();) 
	        {
	            row = iterator.next();
	            tables.add(row.getString("table_name"));
	        }
	        
	        // Keeps only the last days names of that list: with 31 names and days 7, subList(24,
	        // 31) yields seven. A negative days makes subList throw, which the catch reports as
	        // Status.
	        if(tables.size()<=days)
	        	returnHash.put("Available Tables", tables);
	        else
	        	returnHash.put("Available Tables", tables.subList(tables.size()-days, tables.size()));
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "WMSLOG --> Error while getting table list, days="+days, e);
			returnHash.put("Status", "Error while getting tables list");
		}
		return returnHash;
	}
	

	/**
	 * Returns false when there is no default session or an exception escapes; otherwise it returns
	 * true even if single statements failed, because the create and drop helpers catch their own
	 * errors.
	 */
	public static boolean cleanup()
	{
		DatastaxSession session = WMSLogDatastaxManager.getDefaultSession();
		if (session == null)
		{
			LOGGER.log(Level.SEVERE, "WMSLOG --> Session not initialised, aborting cassandra cf cleanup operation.");
			return false;
		}
		try
		{
			// Day numbers count whole UTC days since the epoch. For day 20000 this creates
			// wmslog_day20000 through wmslog_day20005 (six tables) and drops wmslog_day19984
			// through wmslog_day19988 (five tables).
			long creationStartDay = System.currentTimeMillis() / 86400000L;
			long creationEndDay = creationStartDay + 5;
			long deletionStartDay = creationStartDay - 16;
			long deletionEndDay = creationStartDay - 12;
			//Create tables in cassandra for each cf name in the list
			String cfname = null;
			RegularStatement statement = null;
			for (long creationDay = creationStartDay; creationDay <= creationEndDay; creationDay++)
			{
				// The drop loop builds names the same way, so a table created here is found by
				// name when its day falls into the deletion range.
				cfname = "wmslog_day" + creationDay;
				statement = CassandraUtil.createWMSLogTableStatement("WMSLOG", cfname);
				CassandraUtil.createUniqueTable(cfname,session,statement);
				LOGGER.info("WMSLOG --> Created new table, cfname : "+cfname);
			}
			
			//Delete tables in cassandra for each cf name in the list
			for (long deletionDay = deletionStartDay; deletionDay <= deletionEndDay; deletionDay++)
			{
				cfname = "wmslog_day" + deletionDay;
				statement = CassandraUtil.deleteTableStatement("WMSLOG", cfname);
				CassandraUtil.deleteTable(cfname,session,statement);
				LOGGER.info("WMSLOG --> Dropped table, cfname : "+cfname);
			}
			return true;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "WMSLOG --> Error while executing cassandra cleanup", e);
		}
		return false;
	}
}
