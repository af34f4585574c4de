/*
 * Holds one driver Cluster and Session and acts as the registry that a table layer works through:
 * per-table TableProps, per-table maps of lazily prepared queries, and the TableModel built for
 * each table. The constructor tries to replace the session with a wrapper loaded by reflection, so
 * when that class is present every later use of getSession goes through the wrapper. Prepared
 * queries are registered under a table name and an identifier, then fetched or forced through
 * getPreparedStatement and prepareTheseQueries. The model builders receive this object, so the
 * models and the registered queries share the one session.
 */
package com.adventnet.wms.servercommon.cassandra.datastax;

import com.adventnet.wms.servercommon.cassandra.datastax.tablemodels.CounterModel;
import com.adventnet.wms.servercommon.cassandra.datastax.tablemodels.TableModel;
import com.adventnet.wms.servercommon.cassandra.datastax.tablemodels.TimeSeriesModel;
import com.adventnet.wms.servercommon.cassandra.datastax.tablemodels.UniqueKeyModel;
import com.adventnet.wms.servercommon.cassandra.datastax.validation.PartitionKeyValidator;
import com.datastax.driver.core.AbstractSession;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.ProtocolVersion;
import com.datastax.driver.core.RegularStatement;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.policies.RetryPolicy;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DatastaxSession {
	
	private static final Logger LOGGER = Logger.getLogger(DatastaxSession.class.getName());
	/**
	 * Loaded by name in the constructor; when the class is absent the plain session is kept and
	 * only a warning is logged.
	 */
	private static final String CLASSNAME_WRAPPEDSESSION = "com.zoho.cassandra.instrument.WrappedSession";
	
	/**
	 * Per-table settings stored by register and looked up by table name; the fields are
	 * package-private, so other classes in this package read them directly.
	 */
	public static class TableProps {
		
		final ConsistencyLevel consistencylevel;
		final int fetchsize;
		final RetryPolicy retrypolicy;
		final PartitionKeyValidator pkvalidator;
		
		public TableProps(ConsistencyLevel consistencylevel, RetryPolicy retrypolicy) {
			// The short form leaves fetch size at -1 and lets the four-argument constructor
			// substitute the default validator.
			this(consistencylevel, retrypolicy, -1, null);
		}
		
		public TableProps(ConsistencyLevel consistencylevel, RetryPolicy retrypolicy, int fetchsize, PartitionKeyValidator pkvalidator) {
			this.consistencylevel = consistencylevel;
			this.retrypolicy = retrypolicy;
			this.fetchsize = fetchsize;
			// A null validator is never stored, so code reading pkvalidator need not check for
			// null.
			this.pkvalidator = pkvalidator != null ? pkvalidator : PartitionKeyValidator.DEFAULT;
		}
		
		public String toString() {
			return "[Props - CL: "+ consistencylevel + " RP: " + retrypolicy +  " FS: " + fetchsize + " PKV: " + pkvalidator + "]";
		}
	}
	
	private Cluster cluster;
	private Session session;
	/**
	 * Starts true. disableInstrumentation only flips this flag, which is read only by the getter,
	 * and cannot undo the wrapping the constructor has already done.
	 */
	private boolean isinstrumentationenabled = true;
	/**
	 * Maps a table name to the model last created for it; a later create call for the same name
	 * replaces the earlier model.
	 */
	private final Map<String, TableModel> models = new ConcurrentHashMap<String, TableModel>();
	/**
	 * Filled only through register; a second registration for the same table overwrites the first.
	 */
	private final Map<String, TableProps> table_prop_map = new HashMap<String, TableProps>();
	/**
	 * Maps a table name to an identifier, then to a prepared query; getPreparedQueriesFor creates
	 * each inner map on first access.
	 */
	private final Map<String, Map<String, PreparedQuery>> prepared_query_store = new ConcurrentHashMap<String, Map<String, PreparedQuery>>();
	
	public DatastaxSession(Cluster cluster, Session session) {
		this.cluster = cluster;
		this.session = session;
		LOGGER.info("Creating DSession for cluster: " + cluster + " session: " + session);
		LOGGER.info("[ALEX] " + cluster.getClusterName());
		// Wrap the session with the instrumented one when it is available on the classpath
		try{
			// The wrapper must declare a constructor that takes a Session; setAccessible lets a
			// non-public one be used.
			Class<AbstractSession> wrappedsessionclazz = (Class<AbstractSession>) Class.forName(CLASSNAME_WRAPPEDSESSION);
			Constructor<AbstractSession> constructor = wrappedsessionclazz.getDeclaredConstructor(Session.class);
			constructor.setAccessible(true);
			this.session = (Session) constructor.newInstance(this.session);
			LOGGER.info("Wrapped Session for MI Stats support");
		}catch(ClassNotFoundException cnfe) {
			LOGGER.warning(CLASSNAME_WRAPPEDSESSION + " not found! Is sas.jar not included? " + cnfe.getMessage());
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while initializing " + CLASSNAME_WRAPPEDSESSION, e);
		}
	}
	
	Cluster getCluster() {
		return this.cluster;
	}
	
	public boolean isInstrumentationEnabled() {
		return this.isinstrumentationenabled;
	}
	
	public DatastaxSession disableInstrumentation() {
		this.isinstrumentationenabled = false;
		return this;
	}
	
	public ProtocolVersion getProtocolVersion() {
		return this.cluster.getConfiguration().getProtocolOptions().getProtocolVersion();
	}
	
	public boolean isProtocolVersionV1() {
		// Identity comparison is valid because ProtocolVersion is an enum.
		return getProtocolVersion() == ProtocolVersion.V1;
	}
	
	Session getSession() {
		return this.session;
	}
	
	public String getKeyspace() {
		return this.session.getLoggedKeyspace();
	}
	
	public String getClusterName() {
		return this.cluster.getClusterName();
	}
	
	TableProps getPropsFor(String tablename) {
		// A null name returns null even if register was once called with null, since the HashMap
		// would accept that key.
		return tablename == null ? null : this.table_prop_map.get(tablename);
	}
	
	public PartitionKeyValidator getPartitionKeyValidator(String tablename) {
		TableProps tableprops = getPropsFor(tablename);
		// Unregistered tables and null names fall back to the default validator, matching what
		// TableProps stores when it is given null.
		return tableprops != null ? tableprops.pkvalidator : PartitionKeyValidator.DEFAULT;
	}
	
	public void register(String tablename, TableProps tableprops) {
		LOGGER.info("Registering table " + tablename + " with tableprps: " + tableprops);
		this.table_prop_map.put(tablename, tableprops);
	}
	
	/**
	 * Always returns a non-null map. The first call for a table creates and stores an empty
	 * concurrent map, so even a lookup for a table with nothing registered leaves an entry behind.
	 * A null table name fails with NullPointerException from ConcurrentHashMap.get.
	 */
	public Map<String, PreparedQuery> getPreparedQueriesFor(String table) {
		Map<String, PreparedQuery> map = this.prepared_query_store.get(table);
		if(map == null) {
			// The second lookup inside the lock stops two threads that both saw null from each
			// installing a map and losing the other's registrations.
			synchronized(this) {
				map = this.prepared_query_store.get(table);
				if(map == null) {
					map = new ConcurrentHashMap<String, PreparedQuery>();
					this.prepared_query_store.put(table, map);
				}
			}
		}
		return map;
	}
	
	public void registerPreparedQuery(String table, String identifier, String query, Integer preparetype) throws Exception {
		LOGGER.info("Registering preparedquery for table: " + table + " identifier: " + identifier + " preparetype: " + preparetype + " query: " + query);
		Map<String, PreparedQuery> map = getPreparedQueriesFor(table);
		// Construction prepares at once when preparetype is PREPARETYPE_ONINIT; if that throws,
		// nothing is stored. Registering the same identifier again replaces the earlier query.
		map.put(identifier, new DefaultPreparedQueryImpl(identifier, this, table, query, preparetype));
	}
	
	public void registerPreparedQuery(String table, String identifier, RegularStatement regularstatement, Integer preparetype) throws Exception {
		LOGGER.info("Registering preparedquery for table: " + table + " identifier: " + identifier + " preparetype: " + preparetype + " stmt: " + regularstatement);
		Map<String, PreparedQuery> map = getPreparedQueriesFor(table);
		// Same as the text form but keeps the driver statement; a registration made here has no
		// query text, so the statement is what gets prepared.
		map.put(identifier, new DefaultPreparedQueryImpl(identifier, this, table, regularstatement, preparetype));
	}
	
	public boolean isPreparedQuery(String table, String identifier) {
		// Checks only registration, not whether the statement has been prepared yet; it also
		// creates the table's empty map as a side effect.
		return getPreparedQueriesFor(table).containsKey(identifier);
	}
	
	public PreparedStatement getPreparedStatement(String table, String identifier) throws Exception {
		// Prepares on first use for on-demand queries; an unregistered identifier makes get return
		// null, and the call fails with NullPointerException.
		return getPreparedQueriesFor(table).get(identifier).getPreparedStatement();
	}
	
	public void prepareTheseQueries(String table, String... queryidentifiers) throws Exception {
		LOGGER.info("Preparing these queries for table: " + table + " queryids: " + queryidentifiers);
		// Forces preparation of each listed query in order and stops at the first failure;
		// statements that are already prepared come back from their cache.
		for(String queryidentifier: queryidentifiers) {
			getPreparedQueriesFor(table).get(queryidentifier).getPreparedStatement();
		}
	}
	
	public TableModel getModel(String tablename) {
		return this.models.get(tablename);
	}
	
	public UniqueKeyModel createUniqueKeyModelFor(String tablename) throws Exception {
		// Uses the default column names key, column1 and value.
		return createUniqueKeyModelFor(tablename, "key", "column1", "value");
	}
	
	public UniqueKeyModel createUniqueKeyModelFor(String tablename, String name_rowkey, String name_column1, String name_value) throws Exception {
		// Prepares on demand and hands the builder the full id list from
		// UniqueKeyModel.allPreparableIds.
		return createUniqueKeyModelFor(tablename, name_rowkey, name_column1, name_value, PreparedQuery.PREPARETYPE_ONDEMAND, UniqueKeyModel.allPreparableIds());
	}
	
	public UniqueKeyModel createUniqueKeyModelFor(String tablename, String name_rowkey, String name_column1, String name_value, int preparetype, QueryId...queriestoprepare) throws Exception {
		LOGGER.info("Creating UniqueKeyModel for table: " + tablename + " rk: " + name_rowkey + " col1: " + name_column1 + " value: " + name_value + " preparetype: " + preparetype + " queriestoprepare: " + queriestoprepare);
		// Replaces any model already stored under this name, then reads the stored model back and
		// casts it, so the value returned is the one in the registry.
		this.models.put(
			tablename, 
			UniqueKeyModel.build(this, tablename, name_rowkey, name_column1, name_value, preparetype, queriestoprepare)
		);
		return (UniqueKeyModel) this.models.get(tablename);
	}
	
	public CounterModel createCounterModelFor(String tablename, String name_rowkey, String name_column1, String name_value) throws Exception {
		return createCounterModelFor(tablename, name_rowkey, name_column1, name_value, PreparedQuery.PREPARETYPE_ONDEMAND, CounterModel.allPreparableIds());
	}
	
	public CounterModel createCounterModelFor(String tablename, String name_rowkey, String name_column1, String name_value, int preparetype, QueryId...queriestoprepare) throws Exception {
		LOGGER.info("Creating CounterModel for table: " + tablename + " rk: " + name_rowkey + " col1: " + name_column1 + " value: " + name_value + " preparetype: " + preparetype + " queriestoprepare: " + queriestoprepare);
		// Same pattern as the unique key model: store, replacing any earlier model, then read back
		// and cast.
		this.models.put(
			tablename, 
			CounterModel.build(this, tablename, name_rowkey, name_column1, name_value, preparetype, queriestoprepare)
		);
		return (CounterModel) this.models.get(tablename);
	}
	
	public TimeSeriesModel createReversedTimeSeriesModelFor(String tablename) throws Exception {
		// Uses the same default column names as createUniqueKeyModelFor.
		return createReversedTimeSeriesModelFor(tablename, "key", "column1", "value");
	}
	
	public TimeSeriesModel createReversedTimeSeriesModelFor(String tablename, String name_rowkey, String name_column1, String name_value) throws Exception {
		// reversed is fixed to true here; a non-reversed model must come from
		// createTimeSeriesModelFor directly.
		return createTimeSeriesModelFor(tablename, true, name_rowkey, name_column1, name_value, PreparedQuery.PREPARETYPE_ONDEMAND, TimeSeriesModel.allPreparableIds());
	}
	
	public TimeSeriesModel createTimeSeriesModelFor(String tablename, boolean reversed, String name_rowkey, String name_column1, String name_value, int preparetype, QueryId...queriestoprepare) throws Exception {
		LOGGER.info("Creating TimeSeriesModel for table: " + tablename + " rk: " + name_rowkey + " col1: " + name_column1 + " value: " + name_value + " preparetype: " + preparetype + " queriestoprepare: " + queriestoprepare);
		this.models.put(
			tablename, 
			TimeSeriesModel.build(this, tablename, reversed, name_rowkey, name_column1, name_value, preparetype, queriestoprepare)
		);
		return (TimeSeriesModel) this.models.get(tablename);
	}
	
	public String toString() {
		// Multi-line diagnostic dump; models and table props print through their maps' own
		// toString.
		return	"[\nCluster: " + this.cluster + "\n" + 
				"Session: " + this.session + "\n" + 
				"Protocolversion: " + "\n" + 
				"Models: " + this.models + "\n" + 
				"TableProps: " + this.table_prop_map + "\n" + 
				"]\n";
	}
}
