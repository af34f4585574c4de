/*
 * Keeps the stat definitions, takes in data points and runs read queries against InfluxDB over
 * HTTP, all through static state. initialize loads one StatRecord per stat key from StatsConf and
 * starts two background threads. Data sent through addData and its siblings goes to the matching
 * StatRecord by the record's kind, and raw line-protocol payloads go to StatsDispatchManager. Read
 * queries go through one execute method that returns the response in the requested ResultFormat,
 * records an "influx_read_usage" stat and updates an optional per-thread counter. drain stops
 * intake, interrupts the threads and waits for their notifyComplete signals, and a block list
 * drops data for chosen keys.
 */
package com.adventnet.wms.servercommon.stats.influx;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StatsDB
{
	private static final Logger LOGGER = Logger.getLogger(StatsDB.class.getName());

	public static final String STATTYPE_QOS = "qos";
	public static final String STATTYPE_METRIC = "metric";
	
	/**
	 * Set to true only after the background threads start in initialize; every add path returns
	 * early while it is false.
	 */
	private static boolean initialized = false;
	/**
	 * Keyed by stat key, or by "statKey@database" for the per-database copies that addDataToDB
	 * creates on demand.
	 */
	private static ConcurrentHashMap<String, StatRecord> statMap = new ConcurrentHashMap();

	/**
	 * Maps a blocked stat key to [block time in ms, zuid]; the key being present is enough to drop
	 * its data.
	 */
	private static ConcurrentHashMap<String, ArrayList<Object>> statBlockMap = new ConcurrentHashMap<String, ArrayList<Object>>();
	/**
	 * Compared against whole seconds of query time, so 20999 ms gives 20 and is not logged, while
	 * 21000 ms gives 21 and is.
	 */
	private static int readQueryLogThreshold = 20;		// 20 sec
	
	/**
	 * Either the DC id followed by "_" or empty; isDBPresent puts it in front of every database
	 * name it checks or creates.
	 */
	private static String influxdbPrefix;

	/**
	 * Picks what execute hands back: raw text, a parsed Hashtable, StatementResults, an open
	 * stream or the unsent connection. The name string labels the read-usage stat.
	 */
	public static enum ResultFormat
	{
		JSON		("Json"),
		CSV			("CSV"),
		HASHTABLE	("Hashtable"),
		STREAM		("Stream"),
		CSVSTREAM	("CSV_Stream"),
		URLCONNECTION	("UrlConnection"),
		STAEMENTRESULTS	("StatementResult");

		private final String resultFormatName;

		private ResultFormat(String resultFormatName)
		{
			this.resultFormatName =  resultFormatName;
		}

		public String getResultFormatName()
		{
			return this.resultFormatName;
		}
	};


	/**
	 * Per-thread pair [queries run, total ms]. It stays null until startInstrumentation, so
	 * execute counts nothing on threads that never started it.
	 */
	private static ThreadLocal<Long[]> queryInstrumentation = new ThreadLocal<Long[]>();
	/**
	 * Cache of database names per stat type, filled and refreshed only by isDBPresent.
	 */
	private static final ConcurrentHashMap<String, ArrayList<String>> DATABASE_LIST = new ConcurrentHashMap();

	/**
	 * Once drain sets this, no code here clears it, so every add path drops data until restart.
	 */
	private static boolean drainMode = false;
	private static Thread	 statsCollector;
	private static Thread	 statsByteArrayUploader;

	/**
	 * drain waits on MODULE_COMPLETED while holding this lock; notifyComplete takes the same lock
	 * to signal, once per background module.
	 */
	private static final ReentrantLock MODULE_LOCK		= new ReentrantLock();
	private static final Condition MODULE_COMPLETED		= MODULE_LOCK.newCondition();

	protected static final String STATS_THREAD_PREFIX	= "Stats/";

	/**
	 * Synchronized so that concurrent calls cannot start the threads twice. Each call reloads
	 * definitions, but the threads start only on the first successful call. When stats are
	 * disabled it does nothing.
	 */
	public synchronized static void initialize()
	{
		try
		{

			if (StatsConf.isStatsEnabled() == false)
			{
				return;
			}

			// A prefix already set by setInfluxPrefix is kept; it is only derived from the DC id
			// when still empty.
			if (CommonUtil.isEmpty(influxdbPrefix))
			{
				if (!CommonUtil.isEmpty(DC.getDCId()))
				{
					influxdbPrefix = DC.getDCId() + "_";
				}
				else
				{
					influxdbPrefix = "";
				}
			}

			ConcurrentHashMap<String, String> statsDefs = StatsConf.getStatDefs();
            // Keys dropped from the configuration are never removed from statMap here; only new or
            // changed keys are written.
            Enumeration<String> keys = statsDefs.keys();
            while(keys.hasMoreElements())
			{
                String statKey = keys.nextElement();
                try {
                    String statDef = statsDefs.get(statKey);
                    // JSONArray.similar compares element by element, so only an unchanged
                    // definition keeps the existing record object; any difference replaces it with
                    // a fresh StatRecord.
                    if (statMap.containsKey(statKey) && statMap.get(statKey).getStatDef().similar(new org.json.JSONArray(statDef))) continue;	// keep its unsent counts
                    StatRecord stat = new StatRecord(statKey, statDef);
                    statMap.put(statKey, stat);
                } catch (Exception e) {
                    // On the very first call initialized is still false, so this error and the
                    // statsdberror point below go through addData and return without recording.
                    recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_MALFORMED.getErrorCode(), 1);
                    LOGGER.log(Level.WARNING, "PS --> :: STATRECORD_MALFORMED :: Cannot Initialize statRecord for statKey -> " + statKey, e);
                    addData("statsdberror", statKey, "StatsKey_NotInitialized", DC.getCluster(), DC.getServertype(), "stats_error", 1);
                }
            }

			// On later calls it stops here, after the definitions are refreshed and before any new
			// threads are made.
			if (initialized)
			{
				return;
			}

			// drain later interrupts these same two Thread objects and waits for each to call
			// notifyComplete.
			statsCollector = new Thread(new StatsCollector());
			statsByteArrayUploader = new Thread(new StatsByteArrayUploader());
			statsCollector.start();
			statsByteArrayUploader.start();
			initialized = true;
			LOGGER.info("PS --> StatsDB initialized successfully...");
		}
		catch (Exception e)
		{
			// An exception before the flag is set leaves initialized false, so every add path
			// keeps ignoring data.
			LOGGER.log(Level.SEVERE, "PS --> StatsDB CANNOT initialized...", e);
		}
	}

	/**
	 * Unlike initialize, this always replaces the record, even when the definition is unchanged.
	 * It writes the outcome into details under statKey, or under "statDB" when stats are disabled.
	 */
	protected static void loadInStatsDB( String statKey , String statValue, Hashtable<String,String>details )
    {
        try
        {
            if (StatsConf.isStatsEnabled() == false)
			{
				LOGGER.log(Level.INFO, "PS --> isStatEnabled key is false in statConf");
				details.put("statDB","isStatEnabled key is false");
				return;
			}
            StatRecord stat = new StatRecord( statKey, statValue);
            statMap.put(statKey, stat);
            details.put(statKey, "Updated successfully");
        }
		catch( Exception exp )
		{
            recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_MALFORMED.getErrorCode(), 1);
            LOGGER.log(Level.SEVERE, "PS --> :: STATRECORD_MALFORMED :: Cannot initialised statRecord for statKey -> "+statKey+" statValue -> "+statValue, exp);
            details.put( statKey , "Exception caught. Check in serverLogs for more info. execption message =" + exp.getMessage() );
        }
    }

	
	public static String getInfluxPrefix()
	{
		return influxdbPrefix;
	}

	/**
	 * Same rule as initialize: "east" becomes "east_", and an empty or null id gives an empty
	 * prefix.
	 */
	public static void setInfluxPrefix(String dcid)
	{
		if (!CommonUtil.isEmpty(dcid))
		{
			influxdbPrefix = dcid + "_";
		}
		else
		{
			influxdbPrefix = "";
		}
	}

	/**
	 * Calls /ping on the host that StatsConf gives for this stat type and reads the
	 * X-Influxdb-Version header when the status is 200 or 204. It never throws; every failure
	 * comes back as a descriptive string, and "Unknown" stays when the outer catch fires.
	 */
	public static String getInfluxVersion(String statType)
	{
		String version = "Unknown";

		try
		{
			String wnet = StatsConf.getWnet(statType);
			if (wnet != null)
			{
				try
				{
					HttpURLConnection ht = (HttpURLConnection) new URL("http://" + wnet + "/ping").openConnection();
					ht.setConnectTimeout(StatsConf.getHttpConnectTimeout());
					ht.setReadTimeout(StatsConf.getHttpReadTimeout());
					int responseCode = ht.getResponseCode();
					
					if (responseCode == 204 || responseCode == 200)
					{
						version = "InfluxDB v" + ht.getHeaderField("X-Influxdb-Version");
					}
					else
					{
						version = "Error : HTTP ResponseCode" + responseCode;
					}
				}
				catch(IOException e)
				{
					LOGGER.log(Level.SEVERE, "PS --> Error while fetching InfluxDB Version... statType = " + statType, e);
					version = "InfluxDB not reachable.";
				}
			}
			else
			{
				version = "No Wnet for " +  statType;
				LOGGER.warning("PS --> Wnet not present in conf for stattype = " + statType);
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "PS_ERROR --> Error while getting influx version for stattype = " + statType, e);
		}
		
		return version;
	}

	/**
	 * Defaults to no retention policy and the "qos" stat type.
	 */
	public static boolean record(String db, String payload)
	{
		return record(db, null, payload);
	}
	
	public static boolean record(String db, String rp, String payload)
	{
		return record(db, rp, STATTYPE_QOS, payload);
	}
	
	/**
	 * Adds the newline that ends a line-protocol record and takes the measurement as the text
	 * before the first comma, so "cpu,host=a value=1" gives "cpu".
	 */
	public static boolean record(String db, String rp, String statType, String payload)
	{
		payload += "\n";
	
		return record(db, rp, statType, payload.getBytes(), payload.split(",")[0]);
	}

	/**
	 * Unlike addData, this checks neither initialized, drainMode nor the block list; it returns
	 * false only when stats are disabled, and otherwise returns the dispatcher's result.
	 */
	public static boolean record(String db, String rp, String statType, byte[] payload, String msr)
	{

		if (StatsConf.isStatsEnabled() == false)
		{
			return false;
		}

		return StatsDispatchManager.dispatch(db, rp, statType, payload, msr, "recordData");
	}

	/**
	 * values[0] must be the String stat key. The checks run in this order: stats enabled,
	 * initialized, not draining, not blocked, key defined. An unknown key is counted through
	 * recordError and also written as a statsdberror point.
	 */
	public static void addData(Object... values)
	{

		if (StatsConf.isStatsEnabled() == false)
		{
			return;
		}

		String statKey = (String) values[0];
		if (!initialized)
		{
			LOGGER.warning("PS --> StatsDB NOT initialized statkey=" + statKey);
			return;
		}
		if( drainMode )
		{
			LOGGER.warning("PS --> Drain Mode is Enabled statkey=" + statKey);
			return;
		}

		if (isStatKeyBlocked(statKey))
		{
			return;
		}

		StatRecord record = statMap.get(statKey);

		if (record == null)
		{
			recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_NOT_INITIALIZED.getErrorCode(), 1);

			StatsDB.addData("statsdberror", values[0], "statKey_not_defined", DC.getCluster(), DC.getServertype(), "stats_error", 1);
			return;
		}

		/*
		 * All data added through addData hits with current system time in milliseconds
		 */
		if (record.isRangeData())
		{
			record.addRangeData(values);
		}
		else if (record.isInstantDispatch())
		{
			record.dispatchData(System.currentTimeMillis(), values);
		}
		else if (record.isSampleTimeAvailable())
		{
			// always grouped data will come with position <1>
			values = addPos(values, System.currentTimeMillis() / record.getSampleTimeInMills());
			record.addData(values);
		}
		else
		{
			record.addData(values);
		}
	}

	/**
	 * Uses the caller's timestamp instead of the clock. Only instant-dispatch records accept it;
	 * any other kind is logged as a statsdberror point and the value is dropped.
	 */
	public static void addDataInstant(long timems, Object... values)
	{

		if (StatsConf.isStatsEnabled() == false)
		{
			return;
		}

		String statKey = (String) values[0];
		if (!initialized)
		{
			LOGGER.warning("PS --> StatsDB NOT initialized statkey=" + statKey);
			return;
		}
		if( drainMode )
		{
			LOGGER.warning("PS --> Drain Mode is Enabled statkey=" + statKey);
			return;
		}
		if (isStatKeyBlocked(statKey))
		{
			return;
		}

		StatRecord record = statMap.get(statKey);

		if (record == null)
		{
			recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_NOT_INITIALIZED.getErrorCode(), 1);

			StatsDB.addData("statsdberror", values[0], "statKey_not_defined", DC.getCluster(), DC.getServertype(), "stats_error", 1);
			return;
		}

		if (record.isInstantDispatch())
		{
			record.dispatchData(timems, values);
		}
		else
		{
			// In Instant dispatch action is only we can perform
			StatsDB.addData("statsdberror", values[0],"statKey_not_instant_dispatch", DC.getCluster(), DC.getServertype(), "stats_error", 1);
		}
	}

	/**
	 * Calls dispatchUpdatedData whatever the record's kind; there is no kind check as in
	 * addDataInstant.
	 */
	public static void updateDataInstantly(long timems, Object... values)
	{

		if (StatsConf.isStatsEnabled() == false)
		{
			return;
		}

		String statKey = (String) values[0];
		if (!initialized)
		{
			LOGGER.warning("PS --> StatsDB NOT initialized statkey=" + statKey);
			return;
		}
		if( drainMode )
		{
			LOGGER.warning("PS --> Drain Mode is Enabled statkey=" + statKey);
			return;
		}

		if (isStatKeyBlocked(statKey))
		{
			return;
		}

		StatRecord record = statMap.get(statKey);

		if (record == null)
		{
			recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_NOT_INITIALIZED.getErrorCode(), 1);
			StatsDB.addData("statsdberror", values[0], "statKey_not_defined", DC.getCluster(), DC.getServertype(), "stats_error", 1);
			return;
		}

		record.dispatchUpdatedData(timems, values);
	}

	/**
	 * Keeps a separate record per database under "statKey@database". It is built lazily from the
	 * configured definition of statKey and pointed at that database with updateDB. The block list
	 * is still checked with the plain statKey.
	 */
	public static void addDataToDB(String database, Object... values)
	{

		if (StatsConf.isStatsEnabled() == false)
		{
			return;
		}

		String statKey = (String) values[0];
		if (!initialized)
		{
			LOGGER.warning("PS --> StatsDB NOT initialized statkey=" + statKey);
			return;
		}
		if( drainMode )
		{
			LOGGER.warning("PS --> Drain Mode is Enabled statkey=" + statKey);
			return;
		}

		if (isStatKeyBlocked(statKey))
		{
			return;
		}
		
		StatRecord record = statMap.get(statKey+'@'+database);

		// If two threads miss the cache at once, each builds a record and the later put wins.
		if (record == null)
		{
		    try {
		        record = new StatRecord(statKey, StatsConf.getStatDef(statKey));
		        record.updateDB(database);
                statMap.put(statKey+'@'+database, record);
			}catch(Exception e){
                LOGGER.log(Level.SEVERE, "PS --> Issue while creating dynamic DB");
                recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_NOT_INITIALIZED.getErrorCode(), 1);
                StatsDB.addData("statsdberror", values[0], "statKey_not_defined", DC.getCluster(), DC.getServertype(), "stats_error", 1);
                return;
            }
        }

		/*
		 * All data added through addData hits with current system time in milliseconds
		 */
		if (record.isRangeData())
		{
			record.addRangeData(values);
		}
		else if (record.isInstantDispatch())
		{
			record.dispatchData(System.currentTimeMillis(), values);
		}
		else if (record.isSampleTimeAvailable())
		{
			// always grouped data will come with position <1>
			values = addPos(values, System.currentTimeMillis() / record.getSampleTimeInMills());
			record.addData(values);
		}
		else
		{
			record.addData(values);
		}
	}
	
	/**
	 * Follows exactly the same checks and routing as addData.
	 */
	public static void exportData(Object... values)
	{
	    if (StatsConf.isStatsEnabled() == false)
		{
			return;
		}

		String statKey = (String) values[0];
		if (!initialized)
		{
			LOGGER.warning("PS --> StatsDB NOT initialized statkey=" + statKey);
			return;
		}
		if( drainMode )
		{
			LOGGER.warning("PS --> Drain Mode is Enabled statkey=" + statKey);
			return;
		}

		if (isStatKeyBlocked(statKey))
		{
			return;
		}

		StatRecord record = statMap.get(statKey);

		if (record == null)
		{
			recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_NOT_INITIALIZED.getErrorCode(), 1);
			StatsDB.addData("statsdberror", values[0], "statKey_not_defined", DC.getCluster(), DC.getServertype(), "stats_error", 1);
			return;
		}

		/*
		 * All data added through addData hits with current system time in milliseconds
		 */
		if (record.isRangeData())
		{
			record.addRangeData(values);
		}
		else if (record.isInstantDispatch())
		{
			record.dispatchData(System.currentTimeMillis(), values);
		}
		else if (record.isSampleTimeAvailable())
		{
			// always grouped data will come with position <1>
			values = addPos(values, System.currentTimeMillis() / record.getSampleTimeInMills());
			record.addData(values);
		}
		else
		{
			record.addData(values);
		}
	}

	/**
	 * Writes two points: a per-server-type failure count and a per-module error-code count. Both
	 * go through addData, so they are dropped under the same conditions as any other data.
	 */
	public static void recordError(int moduleCode, int errorCode, long count)
	{
		recordFailure(moduleCode, count);
		StatsDB.addData("moduleerror", moduleCode, errorCode, count);
	}

	/**
	 * Nothing is recorded while the server type is unknown.
	 */
	private static void recordFailure(int moduleCode, long count)
	{
		if(DC.getServertype() != null)
		{
			StatsDB.addData("modulefailure", DC.getServertype(), moduleCode, count);
		}
    }

	/**
	 * Hands out the live map, so changes by the caller affect routing directly.
	 */
	protected static ConcurrentHashMap getStatsMap()
	{
		return statMap;
	}

	protected static String getStatsValue(String statKey)
	{
		StatRecord statRecord = statMap.get(statKey);
		return statRecord != null ? statRecord.getStatDef().toString() : null;
	}

	/**
	 * Runs "show databases" without a db parameter and reads the first result. Any failure,
	 * including an empty result from getStatementResults, is logged and counted, and the method
	 * returns null.
	 */
	public static ArrayList<String> getDatabases(String statType) throws WMSException, IOException
	{
		try
		{
			ArrayList<StatementResult> results = (ArrayList<StatementResult>) execute("show databases", "POST", ResultFormat.STAEMENTRESULTS, statType, "show DB", false);
			StatementResult result = results.get(0);
			return result.getDatabases();
		}catch(Exception e){
            recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.HTTP_GET_DB_NULL.getErrorCode(), 1);
            LOGGER.log(Level.WARNING, "PS --> :: HTTP_GET_DB_NULL :: Cannot get db for stattype : -> "+statType, e);
            return null;
        }
	}

	public static ArrayList<String> getDatabases(String ip, int port) throws WMSException, IOException
	{
		try
		{
			ArrayList<StatementResult> results = (ArrayList<StatementResult>) execute("show databases", "POST", ResultFormat.STAEMENTRESULTS, ip, port, "show DB", false);
			StatementResult result = results.get(0);
			return result.getDatabases();
		}catch(Exception e){
            recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.HTTP_GET_DB_NULL.getErrorCode(), 1);
            LOGGER.log(Level.WARNING, "PS --> :: HTTP_GET_DB_NULL :: Cannot get db for [ip : "+ip+"][port : "+port+"]", e);
            return null;
        }
	}

	/**
	 * Unlike getDatabases, failures here propagate to the caller.
	 */
	public static ArrayList<String> getCQueries(String statType) throws WMSException, IOException
	{
		ArrayList<StatementResult> results = (ArrayList<StatementResult>) execute("show continuous queries", "POST", ResultFormat.STAEMENTRESULTS, statType, "show CQ", false);
		StatementResult result = results.get(0);
		return result.getCQueries();
	}

	public static ArrayList<String> getCQueries(String ip, int port) throws WMSException, IOException
	{
		ArrayList<StatementResult> results = (ArrayList<StatementResult>) execute("show continuous queries", "POST", ResultFormat.STAEMENTRESULTS, ip, port, "show CQ", false);
		StatementResult result = results.get(0);
		return result.getCQueries();
	}

	/**
	 * With isDBPresent false the db slot only labels the read-usage stat, which is why a fixed
	 * "doSubmit" text is passed there.
	 */
	public static Hashtable doSubmit(String query) throws WMSException, SocketException, IOException
	{
		return (Hashtable) execute(query, "POST", ResultFormat.HASHTABLE, STATTYPE_QOS, "doSubmit", false);
	}

	public static Hashtable doSubmit(String statType, String query) throws WMSException, SocketException, IOException
	{
		return (Hashtable) execute(query, "POST", ResultFormat.HASHTABLE, statType, "doSubmit", false);
	}
	
	/**
	 * Here db is both added to the URL and used as the usage label.
	 */
	public static Hashtable doSubmit(String statType, String db, String query) throws WMSException, SocketException, IOException
	{
		return (Hashtable) execute(query, "POST", ResultFormat.HASHTABLE, statType, db, true);
	}

	public static Hashtable doSubmit(String ip, int port, String query) throws WMSException, SocketException, IOException
	{
		return (Hashtable) execute(query, "POST", ResultFormat.HASHTABLE, ip, port, "doSubmit", false);
	}

	public static Hashtable doSubmit(String ip, int port, String db, String query) throws WMSException, SocketException, IOException
	{
		return (Hashtable) execute(query, "POST", ResultFormat.HASHTABLE, ip, port, db, true);
	}

	public static Hashtable doFetch(String db, String query) throws WMSException, SocketException, IOException
	{
		return (Hashtable) execute(query, "GET", ResultFormat.HASHTABLE, STATTYPE_QOS, db, true);
	}
	public static Hashtable doFetch(String statType, String db, String query) throws WMSException, SocketException, IOException
	{
		return (Hashtable) execute(query, "GET", ResultFormat.HASHTABLE, statType, db, true);
	}
	public static Hashtable doFetch(String ip, int port, String db, String query) throws WMSException, SocketException, IOException
	{
		return (Hashtable) execute(query, "GET", ResultFormat.HASHTABLE, ip, port, db, true);
	}

	public static String doFetchAsJSON(String db, String query) throws WMSException, SocketException, IOException
	{
		return (String) execute(query, "GET", ResultFormat.JSON, STATTYPE_QOS, db, true);
	}

	public static String doFetchAsJSON(String statType, String db, String query) throws WMSException, SocketException, IOException
	{
		return (String) execute(query, "GET", ResultFormat.JSON, statType, db, true);
	}
	
	public static String doFetchAsJSON(String ip, int port, String db, String query) throws WMSException, SocketException, IOException
	{
		return (String) execute(query, "GET", ResultFormat.JSON, ip, port, db, true);
	}

	public static ArrayList<StatementResult> doFetchAsStatement(String db, String query) throws WMSException, SocketException, IOException
	{
		return (ArrayList<StatementResult>) execute(query, "GET", ResultFormat.STAEMENTRESULTS, STATTYPE_QOS, db, true);
	}

	public static ArrayList<StatementResult> doFetchAsStatement(String statType, String db, String query) throws WMSException, SocketException, IOException
	{
		return (ArrayList<StatementResult>) execute(query, "GET", ResultFormat.STAEMENTRESULTS, statType, db, true);
	}

	public static ArrayList<StatementResult> doFetchAsStatement(String ip, int port, String db, String query) throws WMSException, SocketException, IOException
	{
		return (ArrayList<StatementResult>) execute(query, "GET", ResultFormat.STAEMENTRESULTS, ip, port, db, true);
	}

	/**
	 * The caller owns the returned stream and must close it. execute does not close it, and the
	 * measured duration covers only the time until the stream opened.
	 */
	public static InputStream doFetchAsStream(String db, String query) throws WMSException, SocketException, IOException
	{
		return (InputStream) execute(query, "GET", ResultFormat.STREAM, STATTYPE_QOS, db, true);
	}

	public static InputStream doFetchAsCSVStream(String db, String query) throws WMSException, SocketException, IOException
	{
		return (InputStream) execute(query, "GET", ResultFormat.CSVSTREAM, STATTYPE_QOS, db, true);
	}

	public static InputStream doFetchAsStream(String statType, String db, String query) throws WMSException, SocketException, IOException
	{
		return (InputStream) execute(query, "GET", ResultFormat.STREAM, statType, db, true);
	}

	public static InputStream doFetchAsCSVStream(String statType, String db, String query) throws WMSException, SocketException, IOException
	{
		return (InputStream) execute(query, "GET", ResultFormat.CSVSTREAM, statType, db, true);
	}

	public static InputStream doFetchAsStream(String ip, int port, String db, String query) throws WMSException, SocketException, IOException
	{
		return (InputStream) execute(query, "GET", ResultFormat.STREAM, ip, port, db, true);
	}

	public static InputStream doFetchAsCSVStream(String ip, int port, String db, String query) throws WMSException, SocketException, IOException
	{
		return (InputStream) execute(query, "GET", ResultFormat.CSVSTREAM, ip, port, db, true);
	}

	/**
	 * Returned before any request is sent, so the caller triggers the connection and reads the
	 * response itself.
	 */
	public static HttpURLConnection doFetchAsURLConnections(String db, String query) throws WMSException, SocketException, IOException
	{
		return (HttpURLConnection) execute(query, "GET", ResultFormat.URLCONNECTION, STATTYPE_QOS, db, true);
	}

	public static HttpURLConnection doFetchAsURLConnections(String statType, String db, String query) throws WMSException, SocketException, IOException
	{
		return (HttpURLConnection) execute(query, "GET", ResultFormat.URLCONNECTION, statType, db, true);
	}

	public static HttpURLConnection doFetchAsURLConnections(String ip, int port, String db, String query) throws WMSException, SocketException, IOException
	{
		return (HttpURLConnection) execute(query, "GET", ResultFormat.URLCONNECTION, ip, port, db, true);
	}

	/**
	 * Starts or resets this thread's counter; each execute on the same thread then adds one query
	 * and its duration.
	 */
	public static void startInstrumentation()
	{
		queryInstrumentation.set(new Long[] {0L ,0L});
	}

	/**
	 * Adds time measured elsewhere without raising the query count, and does nothing if the
	 * counter was never started.
	 */
	public static void updateQueryDuration(long duration)
	{
		try
		{
			Long[] instrumentedValues = queryInstrumentation.get();
			if(instrumentedValues != null)
			{
				instrumentedValues[1] = instrumentedValues[1] + duration; //queryDuration <index = 1>
				queryInstrumentation.set(instrumentedValues);
			}
		}
		catch(Exception e)
		{
		    LOGGER.log(Level.SEVERE, "NS--> Error while queryDuration instrumentation. \n", e);
		}
	}

	/**
	 * instrumentation format <index = 0> -> Number of query executed <index = 1> ->
	 * Query Duration
	 */
	public static Long[] stopInstrumentation()
	{
		Long[] instrumentedValues = null;

		try
		{
			instrumentedValues = queryInstrumentation.get();
		}
		catch(Exception e)
		{
		    LOGGER.log(Level.SEVERE, "NS--> Error while getting instrumentation. \n", e);
		}
		finally
		{
			try
			{
				queryInstrumentation.remove();
			}
			catch (Exception e)
			{
				// do nothing
			}
		}

		return instrumentedValues;
	}

	/**
	 * The URL comes from configuration and includes the auth parameters from StatsConf.
	 */
	private static Object execute(String query, String reqMethod, ResultFormat format, String statType, String db, boolean isDBPresent) throws WMSException, SocketException, IOException
	{
	    return execute(getQueryBaseUrl(statType, db, isDBPresent), query, reqMethod, format, statType, db);
	}
	
	/**
	 * Talks to a given host directly, with no auth parameters; the ip is passed on as the
	 * stat-type label in the usage stat.
	 */
	private static Object execute(String query, String reqMethod, ResultFormat format, String ip, int port, String db, boolean isDBPresent) throws WMSException, SocketException, IOException
	{
		if (isDBPresent)
		{
			return execute("http://" + ip + ":" + port + "/query?db=" + db, query, reqMethod, format, ip, db);
		}

		return execute("http://" + ip + ":" + port + "/query?", query, reqMethod, format, ip, db);
	}

	/**
	 * Every query is sent with epoch=ms, so timestamps come back as millisecond numbers. Only the
	 * first line of the body is read, so a result spread over several lines is cut at its first
	 * newline.
	 */
	private static Object execute(String url, String query, String reqMethod, ResultFormat format, String statType, String db) throws WMSException, SocketException, IOException
	{
		HttpURLConnection connection = null;
		InputStream responseStream = null;
		DataInputStream dis = null;
		String result = null;
		long startTime = 0;
		ArrayList<StatementResult> statementResults = null;

		try
		{
			startTime = System.currentTimeMillis();
			connection = (HttpURLConnection)new URL(url + "&q=" + URLEncoder.encode(query, "UTF-8") + "&epoch=ms").openConnection();
			connection.setConnectTimeout(StatsConf.getHttpConnectTimeout());
			connection.setReadTimeout(StatsConf.getHttpReadTimeout());
			connection.setRequestMethod(reqMethod);

			// Asks for CSV only for the two CSV formats; everything else gets the default response
			// type.
			if (format.equals(ResultFormat.CSV) || format.equals(ResultFormat.CSVSTREAM))
			{
				connection.setRequestProperty("Accept", "application/csv");
			}
			
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

			if (format.equals(ResultFormat.URLCONNECTION))
			{
				return connection;
			}
			else if (format.equals(ResultFormat.STREAM) || format.equals(ResultFormat.CSVSTREAM))
			{
				return connection.getInputStream();
			}
			else
			{
				responseStream = connection.getInputStream();
				dis = new DataInputStream(responseStream);
				result = dis.readLine();

				// Closed before parsing, so the connection is released even if parsing fails.
				close(connection, dis);

				switch(format)
				{
					case JSON:
					case CSV:
						return result;
					case HASHTABLE:
						return formatResult(result);
					case STAEMENTRESULTS:
						statementResults = getStatementResults(result);
						return statementResults;
					default:
						return null;
				}
			}
		}
		finally
		{

			if (dis != null)
			{
				try
				{
					dis.close();
				}
				catch (Exception ex)
				{
					// do nothing
				}
			}
			
			long duration = System.currentTimeMillis() - startTime;

			//logging  all readQuery Usages

			if(db.isEmpty())
			{
				db = "exploring_schema_data";
			}

			try
			{
                StatsDB.addData("influx_read_usage", statType, db, findMsrFromQuery(query), DC.getServertype(), reqMethod, format.getResultFormatName(), 1, duration);
            }
			catch(Exception e)
			{
                LOGGER.log(Level.SEVERE, "PS --> Error while adding read usage stats. "+ " query=" + query + " statType=" + statType + " db=" + db, e);
            }

			if (duration/1000 > readQueryLogThreshold)
			{
				LOGGER.info("PS --> [ReadQueryTimeOutrun][timeTaken : "+duration/1000+"][statType : "+statType+"][db : "+db+"][query : "+query+"]");
			}

			// Failed queries are counted too, since this runs in finally.
			try
			{
				Long[] queryInst = queryInstrumentation.get();
				if(queryInst != null)
				{
					queryInst[0] = queryInst[0] + 1; //numberOfQuery <index = 0>
					queryInst[1] = queryInst[1] + duration; //queryDuration <index = 1>
					queryInstrumentation.set(queryInst);
				}
			}
			catch(Exception ex)
			{
                LOGGER.log(Level.SEVERE, "PS --> Error inside finally block. StatsDB.execute function -> ", ex);
            }

		}
	}

	/**
	 * Errors are swallowed so that cleanup never hides the outcome of the query.
	 */
	private static void close(HttpURLConnection connection, DataInputStream dis)
	{
		try
		{
			if (dis != null)
			{
				dis.close();
			}
		}
		catch (Exception ex)
		{
			// do nothing
		}

		try
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
		catch (Exception ex)
		{
		}
	}

	private static Hashtable formatResult(String body)
	{
		return (Hashtable) HttpDataWraper.getObject(body);
	}

	/**
	 * Keeps only statement entries that carry a "series" key and returns null instead of an empty
	 * list, so callers that index element 0 must expect null.
	 */
	private static ArrayList<StatementResult> getStatementResults(String body)
	{
		ArrayList<StatementResult> list = new ArrayList<StatementResult>();
		try
		{
			ArrayList<Hashtable> resultList = (ArrayList<Hashtable>) formatResult(body).get("results");
			for(Object resObj : resultList)
			{
				// {"results":[{"statement_id":0},{"statement_id":1,"series":[{"name":"_internal","columns":["name"],"values":[["monitor"]]}]}]}
				Hashtable resobject = (Hashtable) resObj;
				if(resobject.containsKey("series")) // Removes n {"statement_id":x} in above case
				{
					list.add(new StatementResult(resobject));
				}
			}
		}
		catch(Exception e)
		{
            recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.EXCEPTION_IN_STATEMENT_RESULT.getErrorCode(), 1);
            LOGGER.log(Level.SEVERE, "PS --> :: EXCEPTION_IN_STATEMENT_RESULT :: Exception in getStatementResult...", e);
        }
		return list.size() > 0 ? list : null;
	}

	public static void resetConfiguration()
	{
		StatsDispatchManager.resetDispatcherConfigs();
	}

	/**
	 * src must hold at least the key; the number goes in at index 1 and the other values move up
	 * by one.
	 */
	private static Object[] addPos(Object[] src, long num)
	{
		Object[] temp = new Object[src.length +1];
		System.arraycopy(src, 0, temp, 0, 1);
		System.arraycopy(src, 1, temp, 2, src.length -1);
		temp[1] = num;
		return temp;
	}

	/**
	 * Returns a copy, so later changes to the map do not show in it.
	 */
	static ArrayList<String> getStatKeys()
	{
		return new ArrayList<String>(statMap.keySet());
	}

	protected static ConcurrentHashMap getStats(String statKey)
	{
		return statMap.get(statKey).getStats();
	}

	/**
	 * Synchronized with itself only; unblockStatKey and the add paths read the map without this
	 * lock. A key can be blocked only if it is present in statMap exactly as given, and the
	 * outcome is written to details.
	 */
	static synchronized void blockStatKey(String statName, String zuid, Hashtable<String, String> details)
	{
		if (statBlockMap == null)
		{
			LOGGER.severe("STATS_ERROR --> StatsBlockList is null, Created new one, in blockStatKey method with statKeys : " + statName);
			StatsDB.addData("statsdberror", statName, "blockstatskey_block_null", DC.getCluster(), DC.getServertype(), "stats_error", 1);

			statBlockMap = new ConcurrentHashMap<String, ArrayList<Object>>();
		}

		if (!statBlockMap.containsKey(statName))
		{
			if (statMap != null && statMap.containsKey(statName))
			{
				ArrayList<Object> userDetails = new ArrayList<Object>();
				userDetails.add(System.currentTimeMillis());
				userDetails.add(zuid);

				statBlockMap.put(statName, userDetails);
				details.put(statName, "Added to block stats list");
			}
			else
			{
				details.put(statName, "StatKey is not defined in statKeyList");
			}
		}
		else
		{
			details.put(statName, "StatKey is already blocked");
		}
	}

	/**
	 * Returns true only if the key was blocked.
	 */
	static boolean unblockStatKey(String statName)
	{
		if (statBlockMap == null)
		{
			LOGGER.severe("STATS_ERROR --> StatsBlockList is null, Created new one, in removeBlockStats method with statKeys : " + statName);
			StatsDB.addData("statsdberror", statName, "blockstatskey_unblock_null", DC.getCluster(), DC.getServertype(), "stats_error", 1);

			statBlockMap = new ConcurrentHashMap<String, ArrayList<Object>>();
		}

		return statBlockMap.remove(statName) != null;
	}

	static ConcurrentHashMap<String, ArrayList<Object>> listBlockStatsKey()
	{
		if (statBlockMap == null)
		{
			LOGGER.severe("STATS_ERROR --> StatsBlockList is null, Created new one, in listBlockStats method");
			statBlockMap = new ConcurrentHashMap<String, ArrayList<Object>>();
		}
		return statBlockMap;
	}

	/**
	 * Copies the names before clearing so the caller learns what was unblocked.
	 */
	static Set<String> clearAllBlockStatsKey()
	{
		if (statBlockMap == null)
		{
			LOGGER.severe("STATS_ERROR --> StatsBlockList is null, Created new one, in clearAllBlockStats method");
			statBlockMap = new ConcurrentHashMap<String, ArrayList<Object>>();
		}
		
		Set<String> statNames = new HashSet<String>(statBlockMap.keySet());
		statBlockMap.clear();

		return statNames;
	}

	private static boolean isStatKeyBlocked(String statkey)
	{
		return statBlockMap.containsKey(statkey);
	}
	
	/**
	 * In seconds; see readQueryLogThreshold.
	 */
	static void setReadQueryLogThreshold(int time)
	{
		readQueryLogThreshold = time;
	}

	static int getReadQueryLogThreshold()
	{
		return readQueryLogThreshold;
	}

  /**
   * drainMode is set before the lock is taken so that new data is dropped at once. The lock is
   * held before each interrupt, so a thread's notifyComplete cannot signal until await releases
   * the lock, and its signal is not lost. Each wait lasts up to 10 s, 20 s in total.
   */
  public static void drain()
  {
  	drainMode = true;
    try
    {
      MODULE_LOCK.lock();
      
      statsCollector.interrupt();
      LOGGER.info("PS --> Drain for statsCollector");
      boolean status = MODULE_COMPLETED.await(10L, TimeUnit.SECONDS);
      LOGGER.info("PS --> Drain StatusCollector status for await : " + status);
      
      statsByteArrayUploader.interrupt();
      LOGGER.info("PS --> Drain for StatsByteArrayUploader");
      status = MODULE_COMPLETED.await(10L, TimeUnit.SECONDS);
      LOGGER.info("PS --> Drain StatsByteArrayUploader status for await : " + status);

      LOGGER.info("PS --> Drain for StatsDispatchManager");
      StatsDispatchManager.interrupt();
      // The status logged here is still the uploader's await result; the dispatcher's interrupt
      // does not wait.
      LOGGER.info("PS --> Drain StatsDispatchManager status for await from StatsDB : " + status);
    }
    catch (Exception exp)
    {
      LOGGER.log(Level.SEVERE,"PS --> Error during drainStats...", exp);
    }
    finally
    {
      MODULE_LOCK.unlock();
    }
  }

  public static boolean isDrainMode()
  {
    return drainMode;
  }

  /**
   * signal wakes a single waiter, which is enough because only drain waits on this condition.
   */
  static void notifyComplete(String module)
  {
    try
    {
      MODULE_LOCK.lock();
      LOGGER.info("PS --> Signalling for module : " + module);
      MODULE_COMPLETED.signal();
    }
    catch (Exception exp)
    {
      LOGGER.log(Level.SEVERE,"PS --> Error during notifyComplete for drain for Module : " + module, exp);
    }
    finally
    {
      MODULE_LOCK.unlock();
    }
  }

    /**
     * Matches only a lowercase " from " and recurses to the last one. For select * from
     * "db"."rp"."cpu" where x it strips the quotes, cuts at the first space and returns the text
     * after the last dot, "cpu". Queries starting with "show" map to exploring_schema_data; an
     * uppercase FROM or a query with no space gives UNKNOWN.
     */
    private static String findMsrFromQuery(String query)
    {
        String actualQuery = query;
        try
        {
            if (query.contains(" from "))
            {
                query = query.substring(query.indexOf(" from ") + 6).trim();
                if (query.contains(" from "))
                {
                    return findMsrFromQuery(query);
                }
                query = query.replace("\"","");
                query = query.replace("\\","");
                int rpMsr = query.indexOf(" ");
                if (rpMsr > 0)
                {
                    query = query.substring(0, rpMsr);
                }
                int msrIndex = query.lastIndexOf(".");
                return query.substring(msrIndex + 1);
            }
            else if (query.substring(0, query.indexOf(" ")).toLowerCase().contains("show"))
            {
                return "exploring_schema_data";
            }
            else
            {
                LOGGER.info("PS --> [findMsrFromQuery : " + actualQuery + "]");

                return "UNKNOWN";
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "MK --> Error in findMsrFromQuery.[query : " + actualQuery + "]",e);

            return "UNKNOWN";
        }
    }


	/**
	 * Reads column 0 of each row of the first series. An empty result gives an empty list, and an
	 * error gives null after being logged and counted.
	 */
	public static ArrayList<String> getMeasurements( String statType, String database )
	{
		ArrayList<String> measurement = new ArrayList<String>();
		try
		{
			ArrayList<StatementResult> srList = StatsDB.doFetchAsStatement(statType, database, "show measurements");
			if (srList != null && srList.size() > 0)
			{
				StatementResult statementResult = srList.get(0);
				ArrayList<Hashtable> series = statementResult.getSeries();
				if (series.get(0).get("values") != null)
				{
					ArrayList list = (ArrayList) series.get(0).get("values");
					for (Object o : list)
					{
						measurement.add((String)((ArrayList)o).get(0));
					}
				}
			}
		}
		catch (Exception e)
		{
			measurement = null;
			recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.HTTP_GET_MSR_NULL.getErrorCode(), 1);
            LOGGER.log(Level.WARNING, "PS --> :: HTTP_GET_MSR_NULL :: Cannot get msr for db : -> " + database, e);
		}
		return measurement;
	}

	private static String getQueryBaseUrl(String statType, String db, boolean dbAppender)
	{
		return getBaseUrl(statType, "query", db, dbAppender);
	}

    /**
     * A non-empty rp is appended, giving for example ...&db=mydb&rp=weekly.
     */
    public static String getWriteBaseUrl(String statType, String db, String rp)
    {
    	if(!CommonUtil.isEmpty(rp))
		{
			return getBaseUrl(statType, "write", db, true) + "&rp="+rp;
		}
		return getBaseUrl(statType, "write", db, true);
    }

	private static String getBaseUrl(String statType, String subResource, String db, boolean dbAppender)
	{
		String url = "http://" + StatsConf.getWnet(statType) + "/" + subResource + "?" + StatsConf.getAuth(statType);
		if (dbAppender)
		{
			url += "&db=" + db;
		}
		
		return url;
	}

	/**
	 * The caller passes the name without the prefix. A missing database is created with 28-day
	 * retention, one replica and 1-day shards, and the cache is then reloaded. Any exception,
	 * including a null database list, gives false.
	 */
	public static boolean isDBPresent(String statType ,String database)
	{
		database = getInfluxPrefix() + database;
		try
		{
			ArrayList<String> list = DATABASE_LIST.get(statType);
			if( CommonUtil.isEmpty(list))
			{
				list = StatsDB.getDatabases( statType );
				DATABASE_LIST.put(statType, list);
			}
			if (!list.contains(database))
			{
				StatsDB.doSubmit(statType, "create database " + database + " with duration 28d replication 1 shard duration 1d name \"autogen\"");
				StatsDB.addData("influx_db_created", statType, database, 1);
				list = StatsDB.getDatabases(statType);
				DATABASE_LIST.put(statType, list);
			}
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}
}
