/*
 * Holds process-wide stats configuration in static maps: general settings, influx cluster
 * addresses and credentials, and named stat definitions. The static initializer seeds the error
 * and module definitions and resolves the local host address. initialize merges a settings table,
 * adds built-in definitions (some gated by flags read from those settings), then loads definitions
 * from an influxstats.properties file, so file entries replace built-ins with the same key. The
 * inventory methods fill the address and credential maps that getWnet and getAuth read. The
 * remaining getters read statsConfMap and fall back to fixed defaults when a key is absent; flags
 * must be merged before systemStatKeys runs, because gated definitions are only added at that
 * moment.
 */
package com.adventnet.wms.servercommon.stats.influx.conf;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.event.WmsEventMetricListenerImpl;
import com.adventnet.wms.servercommon.components.executor.TaskExecutorService;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.grid.tpinventory.InfluxCluster;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.taskengine.TaskManager;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StatsConf {
	
	private static final Logger LOGGER = Logger.getLogger(StatsConf.class.getName());
	
	/**
	 * Set to true by a successful initialize or loadInfluxConf; nothing in this class sets it back
	 * to false.
	 */
	private static boolean initialized = false;
	
	/**
	 * Stays null if the local host lookup fails, so getServerIp can return null.
	 */
	private static String serverIP;
	/**
	 * Settings keyed by names such as "qsize" or "statsenabled"; written by initialize and
	 * loadInfluxConf, read by every getter below.
	 */
	private static Map<String,String> statsConfMap = new HashMap<>();
	
	/**
	 * Keyed by stat type or cluster name: one map holds the address, the other the credentials
	 * already in "u=<user>&p=<password>" query form.
	 */
	private static Map<String,String> influxInventoryMap = new HashMap<>();
	private static Map<String,String> influxAuthMap = new HashMap<>();
	/**
	 * Stat key to definition string; the strings are stored and returned verbatim, never parsed in
	 * this class.
	 */
	private static ConcurrentHashMap<String,String> statsDefs = new ConcurrentHashMap<>();
	
	static {
		// Field initializers run before this block in textual order, so statsDefs already exists
		// when these seeding calls run.
		errorInstrumentation();  //Keep at TOP always
		moduleInstrumentation();
		try {
			serverIP = InetAddress.getLocalHost().getHostAddress();
			} catch (UnknownHostException e) { 
				LOGGER.log(Level.SEVERE, "PS --> Error for serverIP in StatsConf.", e);
			 }
	}
	
	/**
	 * Each value is "address==user:password"; for example "host:8086==u1:pw1" stores "host:8086"
	 * as the address and "u=u1&p=pw1" as the auth. A value without "==" stores only the address
	 * and leaves any earlier auth for that key untouched. A null map or a null value throws inside
	 * the try, so the method returns false after keeping whatever entries were already written.
	 */
	public static boolean initialiseInfluxInventory(Map<String,String> influxInventory){
		try {
			for (String key : influxInventory.keySet() ){
				// split takes a regex; "a==b==c" yields three parts, so only the address "a" is
				// stored.
				String[] wnetWithAuth = influxInventory.get(key).split("==");
				influxInventoryMap.put(key, wnetWithAuth[0]);
				
				if ( wnetWithAuth.length == 2){
					// A password that itself contains ":" gives more than two parts and no auth
					// entry is stored.
					String[] authDetails = wnetWithAuth[1].split(":");
					if ( authDetails.length == 2){
						String auth = "u=" + authDetails[0] + "&p=" + authDetails[1];
						influxAuthMap.put(key, auth);
					}
				}
			}
			LOGGER.info("Stats Inventory updated successfully influxInventoryMap="+influxInventoryMap+" ::: influxInventory which came in="+influxInventory.keySet());
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Error inside initialiseInfluxInventory. influxInventory="+(influxInventory == null ? null : influxInventory.keySet()) +" existing map ="+influxInventoryMap,e);
			return false;
		}
	}
	/**
	 * Not wrapped in a try, so a null cluster throws to the caller; otherwise it always returns
	 * true. Auth is stored only when both username and password are non-empty, and an earlier auth
	 * entry is otherwise kept.
	 */
	public static boolean initialiseInfluxInventory(InfluxCluster influxCluster){
		
		influxInventoryMap.put(influxCluster.getClusterName(), influxCluster.getClusterIP());
		
		if (!CommonUtil.isEmpty(influxCluster.getUsername()) && !CommonUtil.isEmpty(influxCluster.getPassword())){
			influxAuthMap.put(influxCluster.getClusterName(), "u="+influxCluster.getUsername()+"&p="+influxCluster.getPassword());
		}
		
		LOGGER.info("(NEW) Stats Inventory updated successfully for cluster = "+influxCluster.getClusterName() +" influxInventoryMap="+influxInventoryMap+" ::: influxAuthMap = "+influxAuthMap.keySet());
		return true;
	}
	
	/**
	 * With no explicit home, the properties path comes from conf's "serverhome" or, failing that,
	 * ServerUtil.serverHome.
	 */
	public static boolean initialize(Hashtable<String, String> conf){
		return initialize(conf, null);
	}
	
	/**
	 * Path precedence: conf "serverhome" first, then the serverHome argument, then
	 * ServerUtil.serverHome. A failure while reading definitions is recorded and logged, but
	 * initialization still continues and returns true; only an exception outside the inner try
	 * returns false.
	 */
	public static boolean initialize(Hashtable<String,String> conf, String serverHome){
		try{
			String serverhome = null;
			if(conf != null ){
					// putAll merges, so keys from earlier calls survive unless replaced; it has to
					// happen before systemStatKeys so the enable flags are visible there.
					statsConfMap.putAll(conf);
					serverhome = conf.get("serverhome");
			}
			try{
				String keyfile = ServerUtil.serverHome + File.separator + "conf" + File.separator + "influxstats.properties";
				if (serverhome != null) {
					keyfile = serverhome + File.separator + "conf" + File.separator + "influxstats.properties";
				} else if (serverHome != null) {
					keyfile = serverHome + File.separator + "conf" + File.separator + "influxstats.properties";
				}
				// Built-ins go in before the file is read, so a properties entry with the same key
				// overrides the built-in definition.
				systemStatKeys();
				Properties statprops = ServerUtil.getProperties(keyfile);
				if(statprops != null){
					for(Object key : statprops.keySet()){
						// Properties keys are Objects; ""+key turns each into the String map key.
						String keyDef = statprops.getProperty(""+key);
						statsDefs.put(""+key,keyDef);
					}
				}
			}catch (Exception e) {
				StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATSCONF_NOT_INITIALIZED.getErrorCode(), 1L);
				LOGGER.log(Level.SEVERE, "PS --> :: STATSCONF_NOT_INITIALIZED :: Exception in initialize for StatsConf...",e);
			}
			// Runs after both settings and definitions are updated, so it sees the merged state.
			StatsDB.resetConfiguration();
			// isTaskEngineStatsEnabled defaults to true, so prd stats are enabled unless conf sets
			// "taskenginestatsenabled" to false.
			if(isTaskEngineStatsEnabled()) {
				TaskManager.enablePrdStats();
				TaskExecutorService.enablePrdStats();
			}
			LOGGER.info("PS --> StatsConf loaded StatsDefs "+statsDefs);
			LOGGER.info("PS --> StatsConf loaded ServerIP :"+serverIP);
			LOGGER.info("PS --> StatsConf loaded successfully");
			// Reached only when nothing outside the inner try threw; a failure there skips this
			// and leaves the flag as before.
			initialized = true;
			return true;
		}catch (Exception e) {
			StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATSCONF_NOT_INITIALIZED.getErrorCode(), 1L);
			LOGGER.log(Level.SEVERE, "PS --> :: STATSCONF_NOT_INITIALIZED :: StatsConf Cannot be initialized",e);
		}
		return false;
	}
	/**
	 * Public and repeatable: put overwrites the same keys, but a definition added under a flag
	 * that later turns off is not removed. Exceptions are only logged, so callers cannot tell
	 * whether every entry was added.
	 */
	public static void systemStatKeys(){
		try {
			if (statsDefs == null) {
				statsDefs = new ConcurrentHashMap<>();
			}
			
			statsDefs.put("bandwidth", "[[\"qos\",\"qos_gridandsysteminfo\",\"\",\"bandwidth\",true],[\"servertype\",\"access\",\"schema\"],[],[\"writebytes\",\"readbytes\"]]");
			statsDefs.put("meminfo", "[[\"qos\",\"qos_gridandsysteminfo\",\"\",\"meminfo\",true],[\"servertype\"],[],[\"total\",\"used\"]]");
			statsDefs.put("httphits", "[[\"qos\",\"qos_gridandsysteminfo\",\"\",\"httphits\",false],[\"servertype\",\"domain\",\"access\",\"schema\"],[],[\"count\"]]");
			statsDefs.put("gc", "[[\"qos\",\"qos_gridandsysteminfo\",\"\",\"gc\",true],[\"servertype\",\"gcname\"],[],[\"gctime\",\"gccount\"]]");
			statsDefs.put("diskusage","[[\"qos\",\"qos_gridandsysteminfo\",\"\",\"diskusage\",true],[\"servertype\"],[],[\"totalspace\",\"usedspace\",\"freespace\",\"usedpercentage\",\"freepercentage\"]]");
			statsDefs.put("influx_write_usage","[[\"qos\",\"qos_statsdb\",\"\",\"influx_write_usage\",false],[\"stat_type\",\"db\",\"rp\",\"msr\",\"stat_datatype\",\"servertype\"],[],[\"count\"]]");
			statsDefs.put("influx_read_usage","[[\"qos\",\"qos_statsdb\",\"\",\"influx_read_usage\",false],[\"stat_type\",\"db\",\"msr\",\"servertype\",\"http_req_method\",\"result_format\"],[],[\"count\",\"duration\"]]");
			statsDefs.put("influx_db_created","[[\"qos\",\"qos_statsdb\",\"\",\"influx_db_created\",false],[\"stat_type\",\"db\"],[],[\"count\"]]");
			statsDefs.put("cpu_info","[[\"qos\",\"qos_gridandsysteminfo\",\"\",\"cpu_info\",true],[\"servertype\"],[],[\"load_avg\",\"load_percentage\",\"system_cpu_percentage\",\"process_cpu_percentage\",\"cpu_time\",\"thread_count\",\"no_of_cpus\",\"no_of_cores\",\"count\"]]");
			statsDefs.put("pidstats","[[\"qos\",\"qos_gridandsysteminfo\",\"\",\"pidstats\",true],[\"servertype\"],[\"pid\"],[]]");
			statsDefs.put("gridoperation", "[[\"metric\",\"admin\",\"\",\"gridoperation\",\"false\"],[\"opr\",\"cluster\"],[],[\"count\",\"exectime\"]]");
			// These two definitions use unquoted tokens, unlike the quoted entries around them;
			// they are stored exactly as written.
			statsDefs.put("cassandra_usage","[[qos,qos_cassandra,,usage,false],[servertype,cass_cluster,keyspace,cf,cassandra_ip,opr],[],[exec_time,count]]");
			statsDefs.put("cassandra_read_range","[[qos,qos_cassandra,,read_usage_range,false,true,10],[servertype,cass_cluster,keyspace,cf,cassandra_ip],[],[count]]");
			// "recordsessions" defaults to false, so this definition exists only when conf enables
			// it.
			if(isSessionStatsEnabled()) {
				statsDefs.put("wmssessions","[[\"qos\",\"qos_gridandsysteminfo\",\"\",\"wmssessions\",true],[\"servertype\",\"prd\",\"ctype\",\"sessiontype\",\"access\",\"domain\",\"port\"],[],[\"count\"]]");
			}
			
			statsDefs.put("wdbhits", "[[\"qos\",\"qos_gridandsysteminfo\",\"\",\"wdbhits\",false],[\"servertype\",\"clustername\",\"wdbtype\",\"dbname\",\"cfname\",\"opr\"],[],[\"hcount\",\"hduration\"]]");
			statsDefs.put("wdbstats", "[[\"qos\",\"qos_gridandsysteminfo\",\"\",\"wdbstats\",true],[\"servertype\",\"dbname\"],[\"errormsg\"],[\"sizebytes\",\"records\"]]");
			statsDefs.put("wdbsizemetric", "[[\"qos\", \"qos_gridandsysteminfo\", \"\", \"wdbsizemetric\", false, true, \"1\"],[\"servertype\",\"clustername\",\"dbname\",\"cfname\"],[],[\"objsize\"]]");
			
			// Defaults to true when "taskenginestatsenabled" is absent.
			if(isTaskEngineStatsEnabled()) {
				//DES out events from TM
				statsDefs.put("tesinstats", "[[\"qos\",\"qos_executor\",\"\",\"tesinstats\",false],[\"servertype\",\"cluster\",\"prd\",\"tmname\",\"engine\",\"task\"],[],[\"count\"]]");
				//Unprocessed events from Events - BQ
				statsDefs.put("blockedevents", "[[\"qos\",\"qos_executor\",\"\",\"blockedevents\",false],[\"servertype\",\"cluster\",\"tmname\",\"engine\",\"task\"],[],[\"count\"]]");
				//dropped events from TM
				statsDefs.put("droppedevents", "[[\"qos\",\"qos_executor\",\"\",\"droppedevents\",false],[\"servertype\",\"cluster\",\"tmname\",\"engine\",\"task\"],[],[\"count\"]]");
				//Events processed from TM
				statsDefs.put("tesoutstats", "[[\"qos\",\"qos_executor\",\"\",\"tesoutstats\",false],[\"servertype\",\"cluster\",\"tmname\",\"engine\",\"task\",\"prd\",\"handletype\"],[],[\"count\",\"tenginetime\",\"exectime\"]]");
				
				statsDefs.put("testampered", "[[\"metric\",\"metric_executor\",\"\",\"testampered\",false],[\"servertype\",\"cluster\",\"tmname\",\"engine\",\"task\"],[],[\"count\"]]");
				statsDefs.put("tesfilterstats", "[[\"qos\",\"qos_executor\",\"\",\"tesfilterstats\",false],[\"servertype\",\"cluster\",\"tmname\",\"engine\",\"task\"],[],[\"count\"]]");
				statsDefs.put("seqstats", "[[\"qos\",\"qos_executor\",\"\",\"seqstats\",false],[\"servertype\",\"cluster\",\"tmname\",\"engine\",\"task\",\"queueID\"],[],[\"count\",\"tenginetime\",\"exectime\"]]");
				statsDefs.put("seqdebug", "[[\"metric\",\"metric_executor\",\"\",\"seqdebug\",false],[\"servertype\",\"cluster\",\"tmname\",\"engine\",\"task\"],[\"seqid\"],[\"count\"]]");
				statsDefs.put("tesbklg", "[[\"qos\",\"qos_executor\",\"\",\"tesbklg\",true],[\"servertype\",\"cluster\",\"tmname\",\"queue\"],[],[\"inq\",\"outq\",\"qsize\"]]");
				statsDefs.put("tethreadallocation", "[[\"qos\",\"qos_executor\",\"\",\"tethreadallocation\",true],[\"servertype\",\"cluster\",\"tmname\",\"engine\"],[],[\"count\"]]");
				//Engines thread pool stats
				statsDefs.put("tefpstats", "[[\"qos\",\"qos_executor\",\"\",\"tefpstats\",true],[\"servertype\",\"cluster\",\"tmname\"],[],[\"maxactivethreads\",\"totalthreads\",\"maxpoolsize\"]]");
				// The lookup key is "isolationstats" while the name inside the definition is
				// "isostats"; getStatDef finds it only by "isolationstats".
				statsDefs.put("isolationstats", "[[\"qos\",\"qos_executor\",\"\",\"isostats\",true],[\"servertype\",\"cluster\",\"tmname\",\"engine\"],[],[\"isolatedseqids\",\"isolationthreads\",\"maxpoolsize\"]]");
				statsDefs.put("isolationcount", "[[\"qos\",\"qos_executor\",\"\",\"isolationcount\",false],[\"servertype\",\"cluster\",\"tmname\",\"engine\",\"task\"],[],[\"count\"]]");
				statsDefs.put("drainstats", "[[\"qos\",\"qos_executor\",\"\",\"drainstats\",true],[\"servertype\",\"cluster\",\"tmname\",\"engine\",\"queueid\"],[],[\"count\"]]");
				statsDefs.put("stopengine", "[[\"qos\",\"qos_executor\",\"\",\"stopengine\",false],[\"servertype\",\"cluster\",\"tmname\",\"engine\",\"taskname\"],[],[\"count\"]]");
			}
			
			// Defaults to true when "desstatsenabled" is absent.
			if(isDESStatsEnabled()) {
				//DES recd
				statsDefs.put("desinstats", "[[\"qos\",\"qos_executor\",\"\",\"desinstats\",false],[\"servertype\",\"cluster\",\"engine\"],[],[\"eventcount\"]]");
				//DES out
				statsDefs.put("desoutstats", "[[\"qos\",\"qos_executor\",\"\",\"desoutstats\",false],[\"servertype\",\"cluster\",\"engine\"],[],[\"eventcount\",\"count\"]]");
			}
			
			// Defaults to true when "wmstpestatsenabled" is absent.
			if(isWMSTPEStatsEnabled()) {
				//wmstpe events recd 
				statsDefs.put("tpeinstats", "[[\"qos\",\"qos_executor\",\"\",\"tpeinstats\",false],[\"servertype\",\"cluster\",\"executor\"],[],[\"eventcount\"]]");
				//wmstpe events out
				statsDefs.put("tpeoutstats", "[[\"qos\",\"qos_executor\",\"\",\"tpeoutstats\",false],[\"servertype\",\"cluster\",\"executor\"],[],[\"eventcount\",\"executiontime\"]]");
				//wmstpe fp stats
				statsDefs.put("tpethreadstats", "[[\"qos\",\"qos_executor\",\"\",\"tpethreadstats\",true],[\"servertype\",\"cluster\",\"executor\"],[],[\"corepoolsize\",\"maxpoolsize\",\"largestpoolsize\",\"activepoolsize\"]]");
				//wmstpe sqbklg stats
				statsDefs.put("tpebqstats", "[[\"qos\",\"qos_executor\",\"\",\"tpebqstats\",true],[\"servertype\",\"cluster\",\"executor\"],[],[\"size\"]]");
			}

			// Defaults to true when "wmsloggerstatsenabled" is absent.
			if(isWmsLoggerStatsEnabled()) {
			statsDefs.put("sst_server_side_usage", "[[\"qos\",\"qos_wmslogger\",\"\",\"sst_server_side_usage\",false],[\"service\",\"prd\",\"category\",\"status\"],[],[\"count\"]]");
			}
			statsDefs.put("wms_events_usage", "[[\"qos\",\"qos_gridandsysteminfo\",\"\",\"wms_events_usage\",false],[\"cluster\",\"operation_name\",\"type\",\"task_manager\",\"task_engine\",\"task_name\"],[],[\"count\"]]");
			statsDefs.put("bqstat", "[[\"qos\",\"qos_gridandsysteminfo\",\"\",\"bq\",false],[\"cluster\",\"category\"],[],[\"in\",\"out\",\"qsize\"]]");
			
			// DC.getServertype() is read when this method runs, so the stored definition reflects
			// the server type at that time.
			statsDefs.put("bq_servertype", "[[\"metric\",\"metric_bq\",\"\",\""+DC.getServertype()+"\",false],[\"cluster\",\"category\",\"sub_category\"],[],[\"in\",\"out\",\"qsize\"]]");
			
			// Each call registers a new listener instance; if any earlier put throws, this
			// registration is skipped.
			WmsEvent.registerEventListner(new WmsEventMetricListenerImpl());
		}catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "PS --> Exception in systemStatKeys", ex);
		}
	}
	/**
	 * Called from the static initializer, so these two definitions exist before any initialize
	 * call.
	 */
	private static void errorInstrumentation() {
		if (statsDefs == null) {
			statsDefs = new ConcurrentHashMap<>();
		}
		statsDefs.put("statsdberror", "[[\"metric\",\"statsdb\",\"\",\"error\",false],[\"statskey\",\"responsecode\",\"cluster\",\"servertype\",\"errortype\"],[],[\"count\"]]");
		statsDefs.put("cassandradberror", "[[metric,cassandra,,error,false],[cass_cluster,keyspace,cf,cassandra_ip,servertype,opr],[error_msg],[count]]");
	}
	private static void moduleInstrumentation() {
		if (statsDefs == null) {
			statsDefs = new ConcurrentHashMap<>();
		}
		// DC.getServertype() runs during class loading here; an exception from it propagates out
		// of the static initializer and the class fails to initialize.
		statsDefs.put("moduleerror", "[[\"metric\",\"errorinfo\",\"\",\"" + DC.getServertype() + "_error\",false],[\"modulecode\",\"errorcode\"],[],[\"count\"]]");
		statsDefs.put("modulefailure", "[[\"metric\",\"errorinfo\",\"\",\"overall\",false],[\"servertype\",\"modulecode\"],[],[\"count\"]]");
	}
	/**
	 * Entries in defs override existing definitions with the same key; a null table throws into
	 * the catch and returns false.
	 */
	public static boolean loadStatsKeyDef(Hashtable<String,String> defs){
		try{
			if(statsDefs == null ){
				statsDefs = new ConcurrentHashMap<>();
			}
			statsDefs.putAll(defs);
			LOGGER.info("PS --> StatsKeys loaded successfully");
			return true;
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "PS --> Error while loading stats Keys. Exception...",e);
		}
		return false;
	}
	
	/**
	 * Marks the class initialized without reading the properties file or adding built-in
	 * definitions, so isInitialized true does not imply those definitions are present. A null
	 * argument is caught and returns false.
	 */
	public static boolean loadInfluxConf(Map<String,String> statsConf){
		try{
			if(statsConfMap == null){
				statsConfMap = new Hashtable<>();
			}
			statsConfMap.putAll(statsConf);
			LOGGER.info("PS --> StatsConf loaded successfully");
			initialized = true;
			return true;
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "PS --> Error while loading InfluxConf. Exception...",e);
		}
		return false;
	}
	/**
	 * Returns the live shared map, so changes by a caller are seen by every other user.
	 */
	public static ConcurrentHashMap<String,String> getStatDefs(){
		return statsDefs;
	}
	public static String getStatDef(String statKey){
		return statsDefs.get(statKey);
	}
	public static String getServerIp(){
		return serverIP;
	}
	/**
	 * Only checks whether statType is a key in statsConfMap; null gives false.
	 */
	public static boolean isIpPresentForStatType(String statType){
		if(statType != null){
			return statsConfMap.containsKey(statType);
		}else{
			return false;
		}
	}
	/**
	 * Looks up the "qos" entry; returns null when no inventory has been loaded for it.
	 */
	public static String getDefaultWnet(){
		return getWnet("qos");
	}

	public static String getDefaultAuth() {
		return getAuth("qos");
	}
	public static String getWnet(String stype){
		return influxInventoryMap.get(stype);
	}

	/**
	 * Unlike getWnet, which returns null for a missing key, this returns "" when no credentials
	 * were stored.
	 */
	public static String getAuth(String stype){
		return influxAuthMap.getOrDefault(stype,"");
	}
	
	public static String getDirectory(){
		if(statsConfMap.containsKey("directory")){
			return statsConfMap.get("directory");
		}else{
			return ServerUtil.dataHome;
		}
	}
	/**
	 * A non-numeric value throws NumberFormatException to the caller; only the two timeout getters
	 * catch parse errors.
	 */
	public static int getDispatchQueueSize(){
		if(statsConfMap.containsKey("qsize")){
			return Integer.parseInt(statsConfMap.get("qsize"));
		}else{
			return 5000;
		}
	}
	/**
	 * -1 when "batchsize" is absent; the same applies to "batchtime" below.
	 */
	public static int getBatchSize(){
		if(statsConfMap.containsKey("batchsize")){
			return Integer.parseInt(statsConfMap.get("batchsize"));
		}else{
			return -1;
		}
	}
	public static int getBatchTime(){
		if(statsConfMap.containsKey("batchtime")){
			return Integer.parseInt(statsConfMap.get("batchtime"));
		}else{
			return -1;
		}
	}
	
	/**
	 * Default 60*1000 = 60000 when "profilerinterval" is absent.
	 */
	public static int getProfilerInterval(){
		if(statsConfMap.containsKey("profilerinterval")){
			return Integer.parseInt(statsConfMap.get("profilerinterval"));
		}else{
			return (60*1000);
		}
	}
	
	public static boolean isSessionStatsEnabled(){
		if(statsConfMap.containsKey("recordsessions")){
			// ""+value turns a null value into "null", which parses as false instead of throwing.
			return Boolean.parseBoolean(""+statsConfMap.get("recordsessions"));
		}
		return false;
		}
	
	public static boolean isWDBStatsEnabled(){
		if(statsConfMap.containsKey("wdbstatsenabled")){
			return Boolean.parseBoolean(""+statsConfMap.get("wdbstatsenabled"));
		}
		return false;
		}
	
	public static boolean isTaskEngineStatsEnabled(){
		if(statsConfMap.containsKey("taskenginestatsenabled")){
			return Boolean.parseBoolean(""+statsConfMap.get("taskenginestatsenabled"));
		}
		
		return true;
		}
	
	public static boolean isDESStatsEnabled(){
		if(statsConfMap.containsKey("desstatsenabled")){
			return Boolean.parseBoolean(""+statsConfMap.get("desstatsenabled"));
		}
		return true;
		}
	
	public static boolean isWMSTPEStatsEnabled(){
		if(statsConfMap.containsKey("wmstpestatsenabled")){
			return Boolean.parseBoolean(""+statsConfMap.get("wmstpestatsenabled"));
		}
		return true;
		}
	
	/**
	 * Absent key follows isTaskEngineStatsEnabled; a present key wins regardless. Example:
	 * taskenginestatsenabled=false with no bklg key gives false, while taskenginebklgenabled=true
	 * gives true even then.
	 */
	public static boolean isTaskEngineBbklgEnabled() {
		if(isTaskEngineStatsEnabled() && !statsConfMap.containsKey("taskenginebklgenabled")) {
			return true;
		}
		else if(statsConfMap.containsKey("taskenginebklgenabled")) {
			return Boolean.parseBoolean(""+statsConfMap.get("taskenginebklgenabled"));
		}
		return false;
	}
	/**
	 * Defaults to true, so stats stay enabled unless conf sets "statsenabled" to false.
	 */
	public static boolean isStatsEnabled(){
		if(statsConfMap.containsKey("statsenabled")){
			return Boolean.parseBoolean(""+statsConfMap.get("statsenabled"));
		}
		return true;
		}
	
	public static boolean isDataDebugEnabled(){
		if(statsConfMap.containsKey("datadebug")){
			return Boolean.parseBoolean(""+statsConfMap.get("datadebug"));
		}
		return false;
		}
	
	public static String getDB(){
		return getDB("defaultdb");
	}
	
	/**
	 * Returns null when the name is not a key in statsConfMap; getDB() looks up "defaultdb".
	 */
	public static String getDB(String dbname){
			return statsConfMap.get(dbname);
	}
	
	public static int getHttpConnectTimeout(){
		try {
			//ConnectTimeout in milliseconds
			if(statsConfMap.containsKey("connecttimeout")){
				return Integer.parseInt(statsConfMap.get("connecttimeout"));
			} else {
				return 3000;
			}
		} catch(Exception e) {
			LOGGER.severe("NS--> Error while getting HttpConnectTimeout from StatsConf" + e.getMessage());
		} 
		return 3000;
	}
	
	public static int getHttpReadTimeout(){
		try {
			//ReadTimeout in milliseconds
			if(statsConfMap.containsKey("readtimeout")){
				return Integer.parseInt(statsConfMap.get("readtimeout"));
			} else {
				return 20000;
			}
		} catch(Exception e) {
			LOGGER.severe("NS--> Error while getting HttpReadTimeout from StatsConf" + e.getMessage());
		} 
		return 20000;
	}
	
	public static int getNetworkCheckerInterval(){
		if(statsConfMap.containsKey("networkcheckerinterval")){
			return Integer.parseInt(statsConfMap.get("networkcheckerinterval"));
		}else{
			// Default 3*60*1000 = 180000 when "networkcheckerinterval" is absent.
			return 3*60*1000;
		}
	}
	public static int getDispatchersCount(){
		if(statsConfMap.containsKey("dispatchercount")){
			return Integer.parseInt(statsConfMap.get("dispatchercount"));
		}else{
			// One dispatcher when "dispatchercount" is absent; a non-numeric value throws.
			return 1;
		}
	}
	
	
	public static boolean isInitialized() {
		return initialized;
	}
	
	public static boolean collectAtStartofMin(){
		if(statsConfMap.containsKey("periodiccollector")){
			// Reads "periodiccollector"; defaults to true when the key is absent.
			return Boolean.parseBoolean(statsConfMap.get("periodiccollector"));
		}else{
			return true;
		}
	}
	
	public static boolean isWmsLoggerStatsEnabled() {
		if (statsConfMap.containsKey("wmsloggerstatsenabled")) {
			return Boolean.parseBoolean(statsConfMap.get("wmsloggerstatsenabled"));
		} else {
			return true;
		}
	}
	
	/**
	 * Defaults to true; not read anywhere in this class, only exposed to callers.
	 */
	public static boolean isWmsEventStatsEnabled() {
		if (statsConfMap.containsKey("wmseventstatsenabled")) {
			return Boolean.parseBoolean(statsConfMap.get("wmseventstatsenabled"));
		} else {
			return true;
		}
	}
	
}
