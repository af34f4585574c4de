/*
 * Holds this server node's datacenter identity and settings as process-wide static state, read
 * from conf/dc.conf and blog/version.txt under the server.home system property when the class is
 * first used. Components register their handlers here (provision, configuration, grid event,
 * active replacement, NBM and named distribution managers), and later grid operations are routed
 * to them. Every call to the admin server's .do endpoints goes through getDataFromAdmin, which
 * posts form parameters and attaches either the server secret key or the grid access key as a
 * header. At startup, loadConf associates with the grid when configured, starts the QOS
 * dispatcher, then pulls and applies the full server configuration. Inbound requests reach
 * handleGridOperation, which checks a key before routing by operation code.
 */
package com.adventnet.wms.servercommon.dc;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpConnection;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.WmsService;
import com.adventnet.wms.servercommon.components.backup.NBMHandler;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.logging.WmsLogger;
import com.adventnet.wms.servercommon.components.logging.util.CassandraUtil;
import com.adventnet.wms.servercommon.components.mdckms.MultiDCKeyMgmtConfHandler;
import com.adventnet.wms.servercommon.components.net.WCPConfManager;
import com.adventnet.wms.servercommon.components.security.WMSSecurityUtil;
import com.adventnet.wms.servercommon.grid.CommandExecutionInfo;
import com.adventnet.wms.servercommon.grid.ConfHandler;
import com.adventnet.wms.servercommon.grid.DistributionManager;
import com.adventnet.wms.servercommon.grid.GeoMap;
import com.adventnet.wms.servercommon.grid.GridEventHandler;
import com.adventnet.wms.servercommon.grid.IPMap;
import com.adventnet.wms.servercommon.grid.ProvisionHandler;
import com.adventnet.wms.servercommon.grid.ServingMode;
import com.adventnet.wms.servercommon.grid.SharedConf;
import com.adventnet.wms.servercommon.grid.TPInventoryHandler;
import com.adventnet.wms.servercommon.grid.TPInventoryManager;
import com.adventnet.wms.servercommon.grid.VerifyIDCAccessKeyInfo;
import com.adventnet.wms.servercommon.grid.WCH;
import com.adventnet.wms.servercommon.grid.ar.ARHandler;
import com.adventnet.wms.servercommon.grid.ar.ARManager;
import com.adventnet.wms.servercommon.logging.TraceLogger;
import com.adventnet.wms.servercommon.mitigation.MitigationEngine;
import com.adventnet.wms.servercommon.qos.QOSClient;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.StatsDispatchManager;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;
import com.adventnet.wms.servercommon.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Every field and method is static, so one DC state exists per class loader and is shared by every
 * caller. The static initializer reads dc.conf and the build log the first time any member is
 * touched. Nothing here creates instances.
 */
public class DC {

    private static final Logger LOGGER = Logger.getLogger(DC.class.getName());
    
    /**
     * Set from the dcid key in dc.conf or by initialise. It stays null when neither supplies it,
     * and getDCId then returns an empty string instead.
     */
    private static String dcId = null;
    private static String drDCID = null;
    /**
     * Built only when both adminurl and qosport are present. It takes the text before the first
     * colon of adminurl and appends the QOS port, so admin.local:8080 with port 9090 gives
     * admin.local:9090.
     */
    private static String qosurl = null;
    private static String qosport = null;
    /**
     * Sent as the cluster parameter on most admin calls and as the x-req-origin header. servertype
     * is the text before the first hyphen, so a cluster chat-01 gives servertype chat.
     */
    private static String cluster = null;
    private static String country = null;
    private static String region = null;
    private static String adminurl = null;
    private static String dradminurl = null;
    /**
     * Formed as dcId/cluster/server IP, and only when a cluster is configured. For example dcid 3
     * and cluster chat-01 give 3/chat-01/ followed by the address StatsConf reports.
     */
    private static String reqOrigin = null;
    private static String servertype = null;
    /**
     * Read from the serverid key and sent as the x-serverseckey header on calls made with authID
     * 2. validateAuthKey can replace it with a key received in a request.
     */
    private static String serverSecKey = null;
    /**
     * Null until an operation with code 3, 7 or 12 passes validation and stores the key sent by
     * the admin server. verifyGridAccessKey compares inbound keys against it, and calls made with
     * authID 1 send it as x-gackey.
     */
    private static String gridAccessKey = null;
    /**
     * When true, loadConf calls associateWithGrid first. A provisioning request (code 3) then only
     * stores the key and skips the provision handler.
     */
    private static boolean isAssociated = false;
    /**
     * True only when dctype is exactly external. It switches admin calls to https, skips the QOS
     * dispatcher, and lets operation 12 store a stats access key.
     */
    private static boolean isExternal = false;
    /**
     * Stays -1 until setServerStartStatus stamps the current epoch milliseconds.
     */
    private static long machineUpTime = -1L;
    /**
     * Default to 0 when dc.conf has no weight or position key. A value that cannot be parsed is
     * logged and leaves the previous value.
     */
    private static int weight;
    private static int position;

    private static String idbUrl = null;
    private static String drIDBUrl = null;

    /**
     * Stays -1 when the pid key is missing or not a number. It is passed to the provision handler
     * on registration, sent as provid by attachToGrid, and names the conf/<pid>.properties file
     * that changeProvisionStatus rewrites.
     */
    private static long provisionId = -1L;
    /**
     * These bound the retry loops in attachToGrid, detachFromGrid, notifyPreparedState and
     * abortAR. The defaults of 10 attempts and 5000 ms between failed attempts come back whenever
     * the garetry value cannot be parsed.
     */
    private static int gaRetryCount = 10;
    private static long gaRetryInterval = 5000L;

    private static NBMHandler nbmHandler;
    private static ConfHandler confHandler;
    private static GridEventHandler geHandler;
    private static ProvisionHandler provisionHandler;
    private static ARHandler arHandler;

    /**
     * Keyed by distribution name. Registering the same name again replaces the earlier manager.
     * handleCDChange and getRecentCDList look managers up here by the cdname they receive.
     */
    private static Map<String, DistributionManager> cdManagerMap = new HashMap<String, DistributionManager>();
    private static Properties buildLog = new Properties();
    /**
     * readonly and servingMode are kept in step only through setReadOnlyMode: RO when read-only,
     * RW otherwise.
     */
    private static boolean readonly = false;
    private static String servingMode = "RW";
    private static String startupArgs = "";

    /**
     * One-shot flag. It is cleared only after punchPidStats records the process id successfully,
     * so a failed attempt is retried on the next stats configuration.
     */
    private static boolean isPidStatsNeeded = true;
    private static boolean serverStartStatus = false;

    static {
        // Runs once during class initialisation. The DC settings load before the build log, and a
        // failure in either is only logged, so fields keep their declared defaults and the class
        // still initialises.
        loadDCConf();
        loadBlog();
    }

    /**
     * Any exception is swallowed. If the file read throws before the assignment, buildLog keeps
     * the empty Properties it was created with, so getBLogValue still works and returns null.
     */
    private static void loadBlog() {
        try {
            final String serverHome = System.getProperty("server.home");
            buildLog = FileUtil.getFileAsProperties(serverHome+File.separator+"blog"+File.separator+"version.txt");
        } catch (final Exception ex) {
            // Suppressed Exception
        }
    }
    
    /**
     * Reads dc.conf into the static fields. It returns false when the file is missing or empty, or
     * when any unexpected exception occurs. It runs from the static initializer and again for
     * operation 7. On a re-run, keys such as dcid, cluster, adminurl and idburl overwrite their
     * fields even when absent (giving null). Country, region, mode, startup-args and isAssociated
     * change only when present.
     */
    private static boolean loadDCConf(){
        try{
            final String serverHome = System.getProperty("server.home");
            final Properties dcProp = FileUtil.getFileAsProperties(serverHome+File.separator+"conf"+File.separator+"dc.conf");

            // A null or empty Properties stops the load before any field is touched, so earlier
            // values stay as they were.
            if(dcProp == null || (dcProp != null && dcProp.isEmpty())) {
                LOGGER.warning("dc.conf file is missing or null");
                return false;
            }
            
            dcId = dcProp.getProperty("dcid");
            drDCID = dcProp.getProperty("drdcid");
            
            cluster = dcProp.getProperty("cluster");
            // servertype and reqOrigin are derived only when cluster is present. On a re-run with
            // no cluster key they keep their earlier values while cluster itself becomes null.
            if(cluster != null){
                servertype = getCluster().split("-")[0];
                reqOrigin = dcId+"/"+cluster+"/"+StatsConf.getServerIp();
            }
            qosport = dcProp.getProperty("qosport");
            serverSecKey = dcProp.getProperty("serverid");
            adminurl = dcProp.getProperty("adminurl");
            // The QOS URL needs both parts. If either is missing, qosurl is left unchanged, which
            // is null on the first load.
            if(adminurl != null && qosport != null){
                qosurl = adminurl.split(":")[0]+":"+qosport;
            }
            dradminurl = dcProp.getProperty("adminurl-dr");
            idbUrl = dcProp.getProperty("idburl");
            drIDBUrl = dcProp.getProperty("idburl-dr");

            final String isassociated = dcProp.getProperty("isAssociated");
            if(isassociated != null){
                isAssociated = Boolean.parseBoolean(isassociated);
            }
            
            // An empty pid leaves provisionId at its current value. A non-numeric pid is logged
            // and also leaves it unchanged.
            final String provisionid = dcProp.getProperty("pid");
            if(!CommonUtil.isEmpty(provisionid)){
                try{
                    provisionId = Long.parseLong(provisionid);
                } catch (final Exception e){
                    LOGGER.severe("NS--> Exception while parsing provisionId to long");
                }
            }
            
            // garetry has the form count,interval; for example 5,2000 gives 5 attempts with 2000
            // ms sleeps. A single value such as 5 makes index 1 throw. Both fields are then reset
            // to 10 and 5000, even though the count had already been set to 5.
            final String gaRetry = dcProp.getProperty("garetry");
            if(!CommonUtil.isEmpty(gaRetry)){
                try{
                    gaRetryCount = Integer.parseInt(gaRetry.split(",")[0]);
                    gaRetryInterval = Long.parseLong(gaRetry.split(",")[1]);
                } catch (final Exception ex){
                    LOGGER.severe("NS--> Exception while parsing gaRetry key. Setting it to default values. retryCount=10; retryInterval=5000");
                    gaRetryCount = 10;
                    gaRetryInterval = 5000L;
                }
            }
            
            // Any mode value other than exactly RO sets read-write. With no mode key the current
            // mode is kept.
            final String servingmode = dcProp.getProperty("mode");
            if(servingmode != null){
                setReadOnlyMode("RO".equals(servingmode));
            }
            
            final String startupargs = dcProp.getProperty("startup-args");
            if(startupargs != null){
                startupArgs = startupargs;
            }
            // Evaluated on every load, so a missing dctype key sets isExternal back to false.
            final String dcType = dcProp.getProperty("dctype");
            isExternal = "external".equals(dcType);

            final String countryName = dcProp.getProperty("country");
            if(countryName != null){
                country = countryName;
            }
            
            final String regionName = dcProp.getProperty("region");
            if(regionName != null){
                region = regionName;
            }      
            
            // Parse failures here and for position are logged without resetting the field.
            final String nodeWeight = dcProp.getProperty("weight");
            if(!CommonUtil.isEmpty(nodeWeight)){
                try{
                    weight = Integer.parseInt(nodeWeight);
                } catch (final Exception e){
                    LOGGER.severe("NS--> Exception while parsing weight : "+ nodeWeight);
                }
            }

            final String nodePosition = dcProp.getProperty("position");
            if(!CommonUtil.isEmpty(nodePosition)){
                try{
                    position = Integer.parseInt(nodePosition);
                } catch (final Exception e){
                    LOGGER.severe("NS--> Exception while parsing position : "+ nodePosition);
                }
            }

            // Builds a map from each influx cluster name given by CommonUtil.getList to the value
            // of its <name>.ip key. For a name c1 the entry maps to the c1.ip value, which is null
            // when that key is absent. The whole map replaces the StatsConf inventory.
            final Map<String, String> influxInventory = new HashMap<String, String>();
            final String influxCluster = dcProp.getProperty("influx.clusters");
            for (final String cluster : CommonUtil.getList(influxCluster)) {
                influxInventory.put(cluster, dcProp.getProperty(cluster + ".ip"));
            }
            StatsConf.initialiseInfluxInventory(influxInventory);

            LOGGER.info("DC Configurations loaded successfully.");
            return true;
        }catch(final Exception e){
            LOGGER.log(Level.SEVERE, "NS--> Error while loading DC Conf. \n",e);
            LOGGER.severe("Failed to load DC Configurations.");
            return false;
        }
    }
    
    /**
     * Lighter setup than loadDCConf: it sets only dcId, cluster and servertype from the map,
     * leaving reqOrigin and every other field untouched. A null map raises an exception that is
     * caught, and the method returns false.
     */
    public static boolean initialise(final Map<String, String> dcProp){
        try{
            dcId = dcProp.get("dcid");
            cluster = dcProp.get("cluster");
            if(cluster != null){
                servertype = getCluster().split("-")[0];
            }
            return true;
        }catch(final Exception e){
            LOGGER.log(Level.SEVERE, "NS--> Error while inside initialise. \n",e);
            return false;
        }
    }
    
    public static String getAdminUrl(){
        return adminurl;
    }

    public static String getDrAdminUrl(){
        return dradminurl;
    }

    public static String getIDBUrl(){
        return idbUrl;
    }

    public static String getDrIDBUrl(){
        return drIDBUrl;
    }

    public static String getCluster(){
        return cluster;
    }
    
    public static String getServertype(){
        return servertype;
    }
    
    /**
     * Returns a fixed header name. getDataFromAdmin sets a header with this name on every admin
     * call.
     */
    public static String getReqOriginKey(){
        return "x-req-origin";
    }
    
    /**
     * dcId/cluster/IP as built by loadDCConf. It is null when no cluster was configured or only
     * initialise was used.
     */
    public static String getReqOriginValue(){
        return reqOrigin;
    }

    /**
     * Never returns null: an unset id gives an empty string, and that is what the int conversions
     * below pass to DCUtil.
     */
    public static String getDCId() {
        if (dcId != null) {
            return dcId;
        }
        return "";
    }

    public static String getDrDCId() {
        if (drDCID != null) {
            return drDCID;
        }
        return "";
    }

    public static int getDCIdAsInt() {
        return DCUtil.getDCIdAsInt(getDCId());
    }

    public static int getDrDCIdAsInt() {
        return DCUtil.getDCIdAsInt(getDrDCId());
    }

    public static String getServingMode() {
        return servingMode;
    }

    public static Properties getBuildLog(){
        return buildLog;
    }

    /**
     * Returns null when the key is absent from the build log.
     */
    public static String getBLogValue(final String key){
        return buildLog.getProperty(key);
    }
    
    /**
     * Returns -1 until a provision handler has been registered.
     */
    public static int getProvisionType(){
        if(provisionHandler != null){
            return provisionHandler.getProvType();
        }
        return -1;
    }

    public static String getStartupArgs() {
        return startupArgs;
    }
    
    public static String getCountry() {
        return country;
    }
    
    public static String getRegion() {
        return region;
    }

    public static boolean isReadOnlyMode() {
        return readonly;
    }
    
    public static boolean isExternal(){
        return isExternal;
    }

    public static long getMachineUpTime(){
        return machineUpTime;
    }
    
    public static int getWeight(){
        return weight;
    }
    
    public static int getPosition(){
        return position;
    }
    
    /**
     * The only place servingMode is changed. Every call rewrites both fields, so the flag and the
     * RO/RW string cannot disagree.
     */
    public static void setReadOnlyMode(final boolean readonlyMode) {
    	readonly = readonlyMode;
    	if(readonly) {
    	    servingMode = "RO";
    	}else {
    	    servingMode = "RW";
    	}
    }
    
    /**
     * The local mode is switched before the update is sent, so it stays switched whatever the QOS
     * send does. The payload is a single servingmode entry, for example servingmode=RO.
     */
    public static void setAndUpdateToAdmin(final boolean readonlyMode){
        setReadOnlyMode(readonlyMode);
        final Map<String, String> data = new HashMap<String, String>();
        data.put("servingmode", servingMode);
        QOSClient.send(HttpDataWraper.getString(data));
    }
    
    /**
     * A plain assignment, so a later registration replaces an earlier handler. handleGridEvent
     * uses it for event type 4.
     */
    public static void registerNBMHandler(final NBMHandler handler){
        try{
            nbmHandler = handler;
        }catch(final Exception e){
            LOGGER.log(Level.SEVERE, "NS--> Error while registering NBM handler. \n",e);
        }
    }
    
    /**
     * Initialises the handler with the provisionId from dc.conf (-1 if unset). The field is
     * assigned before initialise runs, so the handler stays registered even if initialise throws.
     * A null argument ends up as a null handler after a logged exception.
     */
    public static void registerProvisionHandler(final ProvisionHandler pobj){
        try{
            provisionHandler = pobj;
            provisionHandler.initialise(provisionId);
            LOGGER.info("Provision handler initialized.");
        }catch(final Exception e){
            LOGGER.log(Level.SEVERE, "NS--> Error while registering provision handler. \n",e);
        }
    }
    
    public static void registerConfHandler(final ConfHandler cobj){
        try{
            confHandler = cobj;
            LOGGER.info("Conf handler initialized.");
        }catch(final Exception e){
            LOGGER.log(Level.SEVERE, "NS--> Error while registering configuration handler. \n",e);
        }
    }
    
    public static void registerGridEventHandler(final GridEventHandler gobj){
        try{
            geHandler = gobj;
            LOGGER.info("GridEvent handler initialized.");
        }catch(final Exception e){
            LOGGER.log(Level.SEVERE, "NS--> Error while registering GridEvent handler. \n",e);
        }
    }
    
    /**
     * A duplicate name silently replaces the earlier manager. Cluster distribution events with
     * that cdname are then routed to the new one.
     */
    public static void registerDistributionManager(final String cdName, final DistributionManager cdobj){
        try{
            cdManagerMap.put(cdName, cdobj);
            LOGGER.info("NS--> Distribution Manager initialized. cdName="+cdName);
        }catch(final Exception e){
            LOGGER.log(Level.SEVERE, "NS--> Error while registering distribution handler. \n",e);
        }
    }
    
    public static boolean isRegisteredCD(final String cdName){
        return cdManagerMap.containsKey(cdName);
    }
    
    public static void registerARHandler(final ARHandler arObj){
        try{
            arHandler = arObj;
            LOGGER.info("ActiveReplacement handler initialized.");
        }catch(final Exception e){
            LOGGER.log(Level.SEVERE, "NS--> Error while registering ActiveReplacement handler. \n",e);
        }
    }
    
    /**
     * Delegates directly to TPInventoryManager; DC keeps no reference to the inventory handler.
     */
    public static void registerTPInventoryHandler(final TPInventoryHandler tpInvObj){
    	TPInventoryManager.registerTPInventoryHandler(tpInvObj);
    }
    
    /**
     * An unregistered cdName yields a null manager. The call on it throws, which is caught and
     * logged, and the method returns null instead of an empty list.
     */
    public static List<String> getRecentCDList(final String cluster, final String cdName){
        try{
            final DistributionManager dManager = cdManagerMap.get(cdName);
            return dManager.getRecentCDList(cluster);
        }catch(final Exception e){
            LOGGER.log(Level.SEVERE, "NS--> Error while getting RecentRCDList for cd: "+cdName+". \n",e);
        }
        return null;
    }
    
    /**
     * Startup sequence: optional grid association, QOS dispatcher start, then an initial
     * configuration fetch. The fetch uses authID 2 (server secret key) because the grid access key
     * is still null until an operation stores one. A null response is logged and still counts as
     * success. Otherwise the result of applying every listed configuration is returned.
     */
    public static boolean loadConf(){
        try {
            if (isAssociated) {
                associateWithGrid();
            }
            startQOSDispatcher();
            final Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("conf-type", "initial");
            params.put("cluster", cluster);
            final String confValue = HttpDataWraper.getString(getDataFromAdmin(
                    "/getServerConf.do", params, 2));
            if(confValue != null){
                return handleConfChange("all", confValue);
            }
            else{
                LOGGER.info("NS--> GetServerConf response is null inside DC.");
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "NS--> Error while loading conf inside loadConf(). \n",e);
        }
        return false;
    }
    
    /**
     * Expects a map with a tracklist entry and an optional taillist entry. When taillist is absent
     * an empty map is passed, so TraceLogger always receives a non-null tail map.
     */
    private static boolean updateTraceConf(final String traceConf){
        try{
            final Map<String, Object> traceConfMap = (Map<String, Object>)HttpDataWraper.getObject(traceConf);
            final Map<String, List<String>> trackMap = (Map<String, List<String>>) traceConfMap.get("tracklist");
            Map<String, List<String>> taillMap = new HashMap<String, List<String>>();
            if(traceConfMap.containsKey("taillist")){
                taillMap = (Map<String, List<String>>) traceConfMap.get("taillist");
            }
            return TraceLogger.updateTraceConf(trackMap, taillMap);
        }catch(final Exception e){
            LOGGER.log(Level.SEVERE, "NS--> Error while updating trace conf. \n",e);
        }
        return false;
    }
    
    /**
     * A configuration string that parses to null becomes an empty list, so MitigationEngine is
     * re-initialised with no rules rather than skipped.
     */
    private static boolean updateMitigationConf(final String mitigationConf){
        try{
            List<Map<String, String>> mitigationConfMap = (List<Map<String, String>>)HttpDataWraper.getObject(mitigationConf);
            if (mitigationConfMap == null) {
            	mitigationConfMap = new ArrayList<Map<String,String>>();
            }
            return MitigationEngine.initialise(mitigationConfMap);
        }catch(final Exception e){
            LOGGER.log(Level.SEVERE, "NS--> Error while updating mitigation conf. "
                    + "MitigationConf string: "+mitigationConf+" \n",e);
        }
        return false;
    }

    /**
     * As with mitigation, a null parse becomes an empty map, so SharedConf is always
     * re-initialised, possibly to nothing.
     */
    private static boolean updateSharedConf(final String sharedConf){
        try{
            Map<String, Map<String, String>> sharedConfMap = (Map<String, Map<String, String>>)HttpDataWraper.getObject(sharedConf);
            if (sharedConfMap == null) {
            	sharedConfMap = new HashMap<String, Map<String,String>>();
            }
            return SharedConf.initialise(sharedConfMap);
        }catch(final Exception e){
            LOGGER.log(Level.SEVERE, "NS--> Error while updating shared conf. "
                    + "SharedConf string: "+sharedConf+" \n",e);
        }
        return false;
    }

    /**
     * Fetches one named configuration with the grid access key and hands it straight to the conf
     * handler. If no handler is registered, or the response is not a Hashtable, the exception is
     * only logged.
     */
    public static void updateServerConf(final String confName){
        try{
            final Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("conf-type", confName);
            params.put("cluster", cluster);

            final String response = HttpDataWraper.getString(getDataFromAdmin("/getServerConf.do", params, 1));
            final Hashtable confValue = (Hashtable)HttpDataWraper.getObject(response);

            confHandler.handleConfChange(confName, confValue);
        }catch(final Exception e){
            LOGGER.log(Level.SEVERE, "NS--> Error inside updateServerConf for confName: "+confName+" \n",e);
        }
    }
    
    /**
     * Uses this node's own dcId, so the fetched distribution belongs to the local DC.
     */
    public static boolean updateClusterDistribution(final String cluster, final String version) throws Exception{
        return updateClusterDistribution(dcId, cluster, version);
    }
    
    /**
     * Unlike most methods here, exceptions from the request or from applying the data are logged
     * and rethrown. A null cluster is rejected before any request is made. A null dcid falls back
     * to the local id; if that is also null, Hashtable.put throws NullPointerException, which is
     * logged and rethrown.
     */
    public static boolean updateClusterDistribution(String dcid, final String cluster, final String version) throws Exception{
        if(cluster == null) {
            throw new Exception("Cluster cannot be null");
        }
        if(dcid == null){
            dcid = dcId;
        }
        try{
            final Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("cluster", cluster);
            params.put("dcid", dcid);
            // version is optional: null or empty omits the parameter, which leaves it to the admin
            // server to decide which version to return.
            if(version != null && !version.isEmpty()){
                params.put("version", version);
            }
            // A Hashtable response is applied via handleCDChange and its result returned. A String
            // response is treated as an error message and logged. Null or any other type falls
            // through to false.
            final Object dataObject = getDataFromAdmin("/getClusterDistribution.do", params, 1);
            if(dataObject instanceof Hashtable) {
                final Hashtable cdData = (Hashtable)dataObject;
                return handleCDChange(cdData);
            } else if(dataObject instanceof String) {
                LOGGER.severe("NS--> Error in DC - updateClusterDistribution for cdData : "+dataObject+" for cluster="+cluster+" dcid="+dcid);
            }        
        }catch(final Exception e){
            LOGGER.log(Level.SEVERE, "NS--> Error inside updateClusterDistribution for version: "+version+
                " cluster="+cluster+" dcid="+dcid, e);
            throw e;
        }
        return false;
    }

    private static void startQOSDispatcher(){
    	if(isExternal()) {
    		return;
    	}
        try{
            QOSClient.init("ws://"+qosurl+"/qos", true);
            LOGGER.info("NS--> QOS Connection made succcessfully");
            QOSClient.stopQOSDispatcher();
            QOSClient.startQOSDispatcher();
            LOGGER.info("NS--> QOS Dispatcher started successfully");
            final Map<String, Object> data = new HashMap<String, Object>();
            data.put("blog", buildLog);
            if(provisionHandler != null){
                data.put("prov_type", provisionHandler.getProvType());
            }
            QOSClient.send(HttpDataWraper.getString(data));
        }catch(final Exception e){
            LOGGER.log(Level.SEVERE, "NS--> Error while starting QOSDispatcher. \n",e);
        }
    }
    
    /**
     * Precondition: registerProvisionHandler must have run; otherwise this throws
     * NullPointerException to the caller.
     */
    public static boolean startProvisioning(){
        return provisionHandler.startProvisioning();
    }

    /**
     * Rewrites conf/<provisionId>.properties (for example conf/42.properties) with status=false
     * and provtype=4, keeping its other keys. The file is loaded fully before the output stream
     * opens, because opening a FileOutputStream truncates the file. Both streams are closed in
     * finally whatever fails.
     */
    private static void changeProvisionStatus(){
        FileInputStream in = null;
        FileOutputStream out = null;
        try{
            final String provisionConfPath = System.getProperty("server.home")+File.separator
                +"conf"+File.separator+provisionId+".properties";
        	in = new FileInputStream(provisionConfPath);
        	final Properties props = new Properties();
        	props.load(in);
        	out = new FileOutputStream(provisionConfPath);
        	props.setProperty("status", "false");
        	props.setProperty("provtype", "4");
        	props.store(out, null);
        }catch(final Exception e){
        	LOGGER.log(Level.SEVERE, "NS--> Error while changing Provision status. \n",e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (final Exception e) {
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (final Exception e) {
            }
        }
    }
    
    /**
     * When an AR handler is registered, this needs the provision handler too, since its provision
     * map is passed to onStart. Without an AR handler it returns false and does nothing.
     */
    public static boolean notifyARStart(final int serverMode){
    	if(arHandler != null) {
    		return arHandler.onStart(serverMode, provisionHandler.getProvMap());
    	}
    	return false;
    }
    
    public static boolean notifyARComplete(final int serverMode){
        return notifyARComplete(serverMode,null);
    }
    
    /**
     * serverMode 1 runs onComplete; serverMode 2 runs takeOver, or takeOverForSwitch when
     * operation is exactly switch. ARManager is notified only after onComplete or takeOver
     * succeeds. Failures, unknown modes and a missing handler all return false.
     */
    public static boolean notifyARComplete(final int serverMode, final String operation){
        boolean onCompleteStatus;
        boolean takeOverStatus;
        if(arHandler == null) {
            LOGGER.warning("ARWARN--> ARHandler not registered with DC. servermode="+serverMode);
            return false;
        }
        switch(serverMode) {
            case 1:
                onCompleteStatus = arHandler.onComplete();
                if (onCompleteStatus) {
                    ARManager.notifyOnComplete();
                    return onCompleteStatus;
                }
                break;
            case 2:
                // The switch path returns the handler's result directly and never notifies
                // ARManager.
                if(!CommonUtil.isEmpty(operation)) {
                    if("switch".equals(operation)) {
                        return arHandler.takeOverForSwitch();
                    }
                }
                takeOverStatus = arHandler.takeOver();
                if (takeOverStatus) {
                    ARManager.notifyOnComplete();
                    return takeOverStatus;
                }
                break;
            default:
                LOGGER.warning("ARWARN--> Invalid serverMode inside notifyARComplete; servermode="+serverMode);
                break;
        }
        return false;
    }
    
    public static boolean notifyARFailure(final int serverMode, final int moduleId, final int errorCode){
        if(arHandler != null) {
            return arHandler.onFailure(serverMode, moduleId, errorCode);
        }
        return false;
    }

    /**
     * Authenticates with the server secret key. getDataFromAdmin catches its own errors and
     * returns null, so the response is not inspected and success is logged unless building the
     * parameters throws (for example when cluster is null).
     */
    private static boolean associateWithGrid(){
        try{
            final Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("cluster", cluster);
            
            getDataFromAdmin("/associateWithGrid.do", params, 2);
            LOGGER.info("NS--> Successfully associated to grid.");
            return true;
        }catch(final Exception e){
            LOGGER.log(Level.SEVERE, "NS--> Error inside associateWithGrid. \n",e);
        }
        return false;
    }
    
    /**
     * Only the exact text Success counts. A null or empty response, any other text, or a
     * non-String response (the cast throws and is caught) returns false.
     */
    public static boolean reAssociate(final String ip){
        try {
        	final Hashtable<String, String> params = new Hashtable<String, String>();
        	params.put("ip", ip);
            final String response = (String)getDataFromAdmin("/reAssociate.do", params, 1);
            if(CommonUtil.isEmpty(response)) {
                LOGGER.info("NS--> Response is empty | null inside reAssociateWithGrid");
            } else if(!response.equals("Success")) {
                LOGGER.info("NS--> Invalid response inside reAssociateWithGrid. Response--> "+response);
            } else {
                LOGGER.info("NS--> Successfully reAssociated IP: "+ip);
                return true;
            }
        }catch(final Exception e){
            LOGGER.log(Level.SEVERE, "NS--> Error inside reAssociateWithGrid. \n",e);
        }
        return false;
    }
    
    /**
     * Reads the provision type and map first. If that fails they stay -1 and null and the attach
     * still proceeds. The request carries the server secret key with the cluster, provisioning
     * data and provision id. The first success response rewrites the provision properties file and
     * returns true. If every attempt fails the method returns false.
     */
    public static boolean attachToGrid(){
        int type = -1;
        Map<String, String> provMap = null;
        try{
            type = provisionHandler.getProvType();
            provMap = provisionHandler.getProvMap();
        } catch(final Exception e) {
            LOGGER.log(Level.SEVERE, "NS--> Error while getting provType and provMap inside attachToGrid. \n",e);
        }
        
        try{
            final Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("cluster", cluster);
            params.put("prov-type", Integer.toString(type));
            params.put("prov-map", HttpDataWraper.getString(provMap));
            params.put("provid", Long.toString(provisionId));
            
            String response;
            // A sleep happens only after an empty response or an exception. A non-empty but
            // unsuccessful answer retries at once. With the defaults of 10 attempts and 5000 ms,
            // an admin server that never answers costs about 50 seconds of sleeping.
            for(int i=0; i<gaRetryCount; i++){
                LOGGER.info("NS--> AttachToGrid retry="+i);
                try{
                    response = (String)getDataFromAdmin("/attachToGrid.do", 
                            params, 2);

                    if(!CommonUtil.isEmpty(response)){
                        if(response.equals("success")){
                            LOGGER.info("NS--> Successfully attached to grid.");
                            changeProvisionStatus();
                            return true;
                        }
                        else if(response.equals("falied")){
                            LOGGER.severe("NS--> Response from admin server for attachToGrid is "+response);
                        }
                        else{
                            LOGGER.severe("NS--> Invalid response from admin server for attachToGrid. Response:"+response);
                        }
                    }
                    else{
                        LOGGER.severe("NS--> Response for attachToGrid is null | empty.");
                        try{
                            Thread.sleep(gaRetryInterval);
                        }catch(final Exception e){}
                    }
                }catch(final Exception exp){
                    LOGGER.log(Level.SEVERE, "NS--> Error while calling attachToGrid. \n",exp);
                    try{
                        Thread.sleep(gaRetryInterval);
                    }catch(final Exception e){}
                }
            }
            return false;
        }catch(final Exception e){
            LOGGER.log(Level.SEVERE, "NS--> Error inside attachToGrid. \n",e);
            return false;
        }
    }
    
    /**
     * Same retry shape as attachToGrid, but authenticated with the grid access key, sending only
     * the cluster, and not touching the provision file.
     */
    public static boolean detachFromGrid(final int type, final Map<String, String> provMap){
        try{
            final Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("cluster", cluster);
            
            String response;
            for(int i=0; i<gaRetryCount; i++){
                try{
                    response = (String)getDataFromAdmin("/detachFromGrid.do", 
                            params, 1);

                    if(!CommonUtil.isEmpty(response)){
                        if(response.equals("success")){
                            LOGGER.severe("NS--> Successfully detached from grid.");
                            return true;
                        }
                        else if(response.equals("falied")){
                            LOGGER.severe("NS--> Response from admin server for detachFromGrid is "+response);
                        }
                        else{
                            LOGGER.severe("NS--> Invalid response from admin server for detachFromGrid. Response:"+response);
                        }
                    }
                    else{
                        LOGGER.severe("NS--> Response for detachFromGrid is null | empty.");
                        try{
                            Thread.sleep(gaRetryInterval);
                        }catch(final Exception e){}
                    }
                }catch(final Exception exp){
                    LOGGER.log(Level.SEVERE, "NS--> Error inside detachFromGrid. \n",exp);
                    try{
                        Thread.sleep(gaRetryInterval);
                    }catch(final Exception e){}
                }
            }
        }catch(final Exception e){
            LOGGER.log(Level.SEVERE, "NS--> Error inside detachFromGrid. \n",e);
        }
        return false;
    }
    
    /**
     * Posts to the same attach endpoint as attachToGrid, but with the grid access key and only the
     * cluster parameter. It does not rewrite the provision file on success. Retries follow
     * gaRetryCount and gaRetryInterval as above.
     */
    public static boolean notifyPreparedState(){
        try{
            final Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("cluster", cluster);
            
            String response;
            for(int i=0; i<gaRetryCount; i++){
                try{
                    response = (String)getDataFromAdmin("/attachToGrid.do", 
                            params, 1);

                    if(!CommonUtil.isEmpty(response)){
                        if(response.equals("success")){
                            LOGGER.info("NS--> Successfully changed to prepared state.");
                            return true;
                        }
                        else if(response.equals("falied")){
                            LOGGER.severe("NS--> Response from admin server for notifyPreparedState is "+response);
                        }
                        else{
                            LOGGER.severe("NS--> Invalid response from admin server for notifyPreparedState. Response:"+response);
                        }
                    }
                    else{
                        LOGGER.severe("NS--> Response for notifyPrepareState is null | empty.");
                        try{
                            Thread.sleep(gaRetryInterval);
                        }catch(final Exception e){}
                    }
                }catch(final Exception exp){
                    LOGGER.log(Level.SEVERE, "NS--> Error inside notifyPreparedState. \n",exp);
                    try{
                        Thread.sleep(gaRetryInterval);
                    }catch(final Exception e){}
                }
            }
        }catch(final Exception e){
            LOGGER.log(Level.SEVERE, "NS--> Error inside notifyPreparedState. \n",e);
        }
        return false;
    }
    
    public static Hashtable<String, List<String>> getIpsOfACluster(final String clusterName){
        return getIpsOfACluster(clusterName, false);
    }
    
    /**
     * Never returns null: the result starts empty and is replaced only by a Hashtable response.
     * The target goes in clustername while this node's own cluster goes in cluster, and withport
     * is sent as true or false.
     */
    @SuppressWarnings("unchecked")
    public static Hashtable<String, List<String>> getIpsOfACluster(final String clusterName, final boolean withPort){
    	Hashtable<String, List<String>> ips = new Hashtable<String, List<String>>();
        try{
            final Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("withport", ""+withPort);
            params.put("clustername", clusterName);
            params.put("cluster", getCluster());

            final Object response = getDataFromAdmin("/getserverips.do", params, 1);
            if(response instanceof Hashtable) {
                ips = (Hashtable<String, List<String>>)response;
            } else if(response instanceof String){
                LOGGER.info("NS--> Invalid response for getIpsOfACluster. Response: "+response);
            }
        } catch(final Exception e){
            LOGGER.log(Level.SEVERE, "NS--> Error inside getIpsOfACluster. Cluster: "+clusterName+". \n",e);
        }
        return ips;
    }

    public static Hashtable<String, Hashtable<String, String>> getIpsOfAClusterWithPosition(final String clusterName){
        return getIpsOfAClusterWithPosition(clusterName, false, true);
    }

    public static Hashtable<String, Hashtable<String, String>> getIpsOfAClusterWithPosition(final String clusterName, final boolean withPort){
        return getIpsOfAClusterWithPosition(clusterName, withPort, true);
    }

    /**
     * Adds opr=getposition and a selfconn flag to the cluster IP lookup. Both shorter overloads
     * pass selfconn true. An error or non-Hashtable response leaves an empty, non-null result.
     */
    @SuppressWarnings("unchecked")
    public static Hashtable<String, Hashtable<String, String>> getIpsOfAClusterWithPosition(final String clusterName, 
            final boolean withPort, final boolean isSelfConnEnabled){
        Hashtable<String, Hashtable<String, String>> ipsWithPosition = new Hashtable<String, Hashtable<String, String>>();
        try{
            final Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("opr", "getposition");
            params.put("withport", String.valueOf(withPort));
            params.put("clustername", clusterName);
            params.put("selfconn", String.valueOf(isSelfConnEnabled));
            params.put("cluster", getCluster());

            final Object response = getDataFromAdmin("/getserverips.do", params, 1);
            if(response instanceof Hashtable) {
                ipsWithPosition = (Hashtable<String, Hashtable<String, String>>)response;
            } else if(response instanceof String){
                LOGGER.info("NS--> Invalid response for getIpsOfAClusterWithPosition. Response: "+response);
            }
        } catch(final Exception e){
            LOGGER.log(Level.SEVERE, "NS--> Error inside getIpsOfAClusterWithPosition. Cluster: "+clusterName+". \n",e);
        }
        return ipsWithPosition;
    }

    public static Hashtable<String, List<String>> getIpsOfAServer(final String servertype){
        return getIpsOfAServer(servertype, false);
    }
    
    @SuppressWarnings("unchecked")
    public static Hashtable<String, List<String>> getIpsOfAServer(final String servertype, final boolean withPort){
    	Hashtable<String, List<String>> ips = new Hashtable<String, List<String>>();
        try{
            final Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("withport", ""+withPort);
            params.put("cluster", cluster);
            params.put("servertype", servertype);

            final Object response = getDataFromAdmin("/getserverips.do", params, 1);
            if(response instanceof Hashtable) {
                ips = (Hashtable<String, List<String>>)response;
            } else if(response instanceof String){
                LOGGER.info("NS--> Invalid response for getIpsOfAServer. Response: "+response);
            }
        } catch(final Exception e){
            LOGGER.log(Level.SEVERE, "NS--> Error inside getIpsOfAServer. Servertype: "+servertype+". \n",e);
        }
        return ips;
    }
    
    @SuppressWarnings("unchecked")
    public static List<String> getAllowedIpsOfACluster(final String clusterName){
        List<String> ips = new ArrayList<String>();
        try{
            final Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("cluster", getCluster());
            params.put("clustername", clusterName);
            final Object response = getDataFromAdmin("/getallowedips.do", params, 1);
            if(response instanceof List) {
                ips = (List<String>) response;
            } else if (response instanceof String) {
                LOGGER.info("NS--> Invalid response for getAllowedIpsOfACluster. Response: "+response);
            }
        } catch(final Exception e){
            LOGGER.log(Level.SEVERE, "NS--> Error inside getAllowedIpsOfACluster. Servertype: "+servertype+". \n",e);
        }
        return ips;
    }

    public static Hashtable<String, Object> getIpsOfAServerWithPosition(final String serverType){
        return getIpsOfAServerWithPosition(serverType, false);
    }

    @SuppressWarnings("unchecked")
    public static Hashtable<String, Object> getIpsOfAServerWithPosition(final String serverType, final boolean withPort){
    	Hashtable<String, Object> ipsWithPosition = new Hashtable<String, Object>();
        try{
            final Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("opr", "getposition");
            params.put("withport", ""+withPort);
            params.put("cluster", getCluster());
            params.put("servertype", serverType);
            
            final Object response = getDataFromAdmin("/getserverips.do", params, 1);
            if(response instanceof Hashtable) {
                ipsWithPosition = (Hashtable<String, Object>)response;
            } else if(response instanceof String){
                LOGGER.info("NS--> Invalid response for getIpsOfAServerWithPosition. Response: "+response);
            }
        } catch(final Exception e){
            LOGGER.log(Level.SEVERE, "NS--> Error inside getIpsOfAServerWithPosition. ServerType: "+serverType+". \n",e);
        }
        return ipsWithPosition;
    }
    
    /**
     * Same retry loop as detachFromGrid, sending the replacement IP with the grid access key. Here
     * the recognised failure text is failed.
     */
    public static boolean abortAR(final String activeReplacementIp){
        try{
            final Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("cluster", cluster);
            params.put("ip", activeReplacementIp);
            
            String response;
            for(int i=0; i<gaRetryCount; i++){
                try{
                    response = (String)getDataFromAdmin("/abortar.do", 
                            params, 1);

                    if(!CommonUtil.isEmpty(response)){
                        if(response.equals("success")){
                            LOGGER.severe("NS--> Successfully notified active replacement abort.");
                            return true;
                        }
                        else if(response.equals("failed")){
                            LOGGER.severe("NS--> Response from admin server for active replacement abort is "+response);
                        }
                        else{
                            LOGGER.severe("NS--> Invalid response from admin server for active replacement abort. Response:"+response);
                        }
                    }
                    else{
                        LOGGER.severe("NS--> Response for active replacement abort is null | empty.");
                        try{
                            Thread.sleep(gaRetryInterval);
                        }catch(final Exception e){}
                    }
                }catch(final Exception exp){
                    LOGGER.log(Level.SEVERE, "NS--> Error inside active replacement abort. \n",exp);
                    try{
                        Thread.sleep(gaRetryInterval);
                    }catch(final Exception e){}
                }
            }
        }catch(final Exception e){
            LOGGER.log(Level.SEVERE, "NS--> Error inside active replacement abort. \n",e);
        }
        return false;
    }
    
    /**
     * Entry point for operations pushed by the admin server, selected by the numeric opr header.
     * Codes 3, 7 and 12 validate a key carried in the params through the admin server. All other
     * codes compare the x-gackey header with the stored grid access key locally. A missing or
     * non-numeric opr throws and returns false.
     */
    public static boolean handleGridOperation(final Map<String, String> header, final Map<String, String> params){
    	int opr = 0;
    	int eventType = 0;
    	final long stime = System.currentTimeMillis();
        try{
            opr = Integer.parseInt(header.get("opr"));
            
            /*
             * Handle Provisioning Operations.
             */
            if(opr == 3){
                // The received key is checked by the admin server using the secret from the
                // request header. Only after that check passes is it stored as the grid access
                // key.
                final String serverKey = header.get("x-serverseckey");
                if(validateAuthKey(params.get("x-gackey"),serverKey)){
                    gridAccessKey = params.get("x-gackey");
                    
                    // An associated node already has its provisioning in place, so it keeps the
                    // new key and reports success without calling the provision handler.
                    if(isAssociated){
                    	return true;
                    }
                    else{
                        final int provType = Integer.parseInt(params.get("prov-type"));
                        final String provMap = params.get("prov-map");
                        return provisionHandler.handleProvision(opr, provType, provMap);
                    }
                }
                else{
                    LOGGER.severe("NS--> GridAccessKey is not valid. Terminating provision operation.");
                    return false;
                }
            }
            else if(opr == 12){
            	final String serverKey = header.get("x-serverseckey");
            	if(validateAuthKey(params.get("x-gackey"),serverKey)){
            		gridAccessKey = params.get("x-gackey");
            		LOGGER.info("NS--> Successfully stored GACKey");
            		if(isExternal()) {
            			final String statsAccessKey = params.get("x-statsackey");
            			if(!CommonUtil.isEmpty(statsAccessKey)) {
                            StatsDispatchManager.setStatsAccessKey(statsAccessKey);
                            LOGGER.info("NS--> Successfully stored Stats AccessKey");
                            return true;
                        }
                        LOGGER.info("NS--> Stats AccessKey is empty.");
            		}
            		
            		/*
            		 * The GAC key is stored, so succeed even without a stats access key.
            		 */
            		return true;
            	} else {
            		LOGGER.severe("NS--> GridAccessKey is not valid.");
            		return false;
            	}
            }
            /*
             * Handle GridEvent Operation.
             */
            else if(opr == 1){
                // eventType is assigned here so the finally block can report the specific grid
                // event in its stats entry. For other operations it stays 0.
                if(verifyGridAccessKey(header.get("x-gackey"))){
                    eventType = Integer.parseInt(params.get("event-type"));
                    final String eventValue = params.get("event-value");
                    
                    return handleGridEvent(eventType, eventValue);
                }
                else{
                    LOGGER.severe("NS--> GridAccessKey is not valid. Terminating GridEvent operation.");
                    return false;
                }
            }
            /*
             * Handle ConfChange Operation.
             */
            else if(opr == 2){
                // The conf-type and conf-value params go to handleConfChange. Only all and stats
                // are applied there; every other type returns false.
                if(verifyGridAccessKey(header.get("x-gackey"))){
                    return handleConfChange(params.get("conf-type"), params.get("conf-value"));
                }
                else{
                    LOGGER.severe("NS--> GridAccessKey is not valid. Terminating confchange operation.");
                    return false;
                }
            }
            /*
             * Handle De-Provision Operation.
             */
            else if(opr == 4){
                // De-provisioning reads deprov-type and deprov-map, not the prov-* keys used by
                // operations 3 and 11. The same provision handler method receives the opr so it
                // can tell them apart.
                if(verifyGridAccessKey(header.get("x-gackey"))){
                    final int provType = Integer.parseInt(params.get("deprov-type"));
                    final String provMap = params.get("deprov-map");
                    
                    return provisionHandler.handleProvision(opr, provType, provMap);
                }
                else{
                    LOGGER.severe("NS--> GridAccessKey is not valid. Terminating deprovision operation.");
                    return false;
                }
            }
            /*
             * Handle SetTraceConf Operation.
             */
            else if(opr == 5){
                if(verifyGridAccessKey(header.get("x-gackey"))){
                    final String traceConf = params.get("trace");
                    
                    return updateTraceConf(traceConf);
                }
                else{
                    LOGGER.severe("NS--> GridAccessKey is not valid. Terminating traceconf operation.");
                    return false;
                }
            }
            /*
             * Handle Disassociate Operation.
             */
            else if(opr == 6){
                // Stops the QOS dispatcher only. The stored grid access key and every registered
                // handler are left as they are.
                if(verifyGridAccessKey(header.get("x-gackey"))){
                    QOSClient.stopQOSDispatcher();
                    return true;
                }
                else{
                    LOGGER.severe("NS--> GridAccessKey is not valid. Terminating dissociate operation.");
                    return false;
                }
            }
            /*
             * Handle re-Associate Operation.
             */
            else if(opr == 7){
                // Validated against the server secret key currently held, not a header value. The
                // key is stored before dc.conf is reloaded, so the authID 1 calls made later by
                // loadConf already carry it.
                if(!validateAuthKey(params.get("x-gackey"), serverSecKey)){
                    LOGGER.severe("NS--> GridAccessKey is not valid. Terminating re-associate operation.");
                    return false;
                }
                gridAccessKey = params.get("x-gackey");
                
                // Reloading dc.conf resets serverSecKey and every other setting from the file
                // before loadConf re-associates and pulls the configuration again.
                if(loadDCConf()){
                    return loadConf();
                }
                else{
                    LOGGER.severe("NS--> Failed to load DC Conf. Unable to re-associate with admin server.");
                    return false;
                }
            }
            /*
             * Handle MitigationConf Operation.
             */
            else if(opr == 8){
                if(verifyGridAccessKey(header.get("x-gackey"))){
                    final String mitigationConf = params.get("mitigationconf");
                    
                    return updateMitigationConf(mitigationConf);
                }
                else{
                    LOGGER.severe("NS--> GridAccessKey is not valid. Terminating mitigation operation.");
                    return false;
                }
            }
            /*
             * Handle SharedConf Operation;
             */
            else if(opr == 9){
                if(verifyGridAccessKey(header.get("x-gackey"))){
                    final String sharedConf = params.get("sharedconf");
                    
                    return updateSharedConf(sharedConf);
                }
                else{
                    LOGGER.severe("NS--> GridAccessKey is not valid. Terminating sharedconf operation.");
                    return false;
                }
            }
            /*
             * Handle ImportConf Operation;
             */
            else if(opr == 10){
                // Collects the listed local configuration files and uploads them on behalf of the
                // given user name.
                if(verifyGridAccessKey(header.get("x-gackey"))){
                    final String confList = params.get("conflist");
                    final String userName = params.get("username");
                    
                    return handleImportConf(confList, userName);
                }
                else{
                    LOGGER.severe("NS--> GridAccessKey is not valid. Terminating importconf operation.");
                    return false;
                }
            }
            /*
             * Handle PrepareForKill Operation.
             */
            else if(opr == 11){
                // Passes opr 11 with the prov-type and prov-map params to the same provision
                // handler entry used by operation 3.
                if(verifyGridAccessKey(header.get("x-gackey"))){
                    final int provType = Integer.parseInt(params.get("prov-type"));
                    final String provMap = params.get("prov-map");
                    
                    return provisionHandler.handleProvision(opr, provType, provMap);
                }
                else{
                    LOGGER.severe("NS--> GridAccessKey is not valid. Terminating prepare for kill operation.");
                    return false;
                }
            }
            else if(opr == 13) {
                if(verifyGridAccessKey(header.get("x-gackey"))) {
                    // The servicemap param is deserialised and each entry wrapped as a WmsService
                    // before going to the conf handler.
                    return handleServicesMap((Map<String, Hashtable<String, Object>>)HttpDataWraper.getObject(params.get("servicemap")));
                } else {
                    LOGGER.severe("NS--> GridAccessKey is not valid. Terminating services map operation.");
                    return false;
                }
            }
            else if(opr == 14) {
                if(verifyGridAccessKey(header.get("x-gackey"))) {
                    // Replaces the influx inventory that loadDCConf built from dc.conf with the
                    // map sent by the admin server.
                    final String influxInventory = params.get("influxinventory");
                    
                    final Map<String, String> influxInventoryMap = (Map<String, String>)HttpDataWraper.getObject(influxInventory);
                    return StatsConf.initialiseInfluxInventory(influxInventoryMap);
                } else {
                    LOGGER.severe("NS--> GridAccessKey is not valid for influx conf update operation.");
                    return false;
                }
            } else if(opr == 15) {
                // An invalid key here also adds an error count of 1 under the logger module code
                // before returning false.
                if(verifyGridAccessKey(header.get("x-gackey"))) {
					return CassandraUtil.cleanup();
                } else {
                    StatsDB.recordError(ComponentConstants.WMSLOGGER_ENUM.getModuleCode(),
                            ComponentConstants.WMSLOGGER_ENUM.ERROR_VALIDATE_GACKEY.getErrorCode(), 1L);
                    LOGGER.severe("YG --> Grid Access Key is not valid for cassandra cf cleanup operation.");
                    return false;
                }
            } else{
                LOGGER.severe("NS--> Invalid operation. Opr: "+opr);
                return false;
            }
        }catch(final Exception e){
            LOGGER.log(Level.SEVERE, "NS--> Error inside handleGridOperation. ", e);
            return false;
        } finally {
        	// Runs on every exit, including returns and exceptions. It records the operation name,
        	// built from opr and eventType, and the elapsed milliseconds against this node's
        	// cluster. An unparsable opr is recorded as 0.
        	StatsDB.addData("gridoperation", DCConstants.getGridOprString(opr, eventType), 
        			getCluster(), 1, System.currentTimeMillis()-stime);
        }
    }
    
    @SuppressWarnings("unchecked")
    private static boolean handleConfChange(final String confName, final String confValue){
        try{
            final Map<String, Object> confProp = (Map<String, Object>)HttpDataWraper.getObject(confValue);
            
            if(confName.equals("all")){
                // The list is split on commas, and each name doubles as the key of its value in
                // confProp, for example serverconf-list=_traceconf,stats.
                final String []confList = ((String)confProp.get("serverconf-list")).split(",");
                for(String confname : confList){
                    // The value is looked up with the full list entry, so a name=path entry keeps
                    // its =path suffix in the key used here.
                    final String props = (String)confProp.get(confname);
                    if(confname.equals("_traceconf")) {
                        updateTraceConf(props);
                    } else if(confname.equals("_mitigationconf")) {
                        updateMitigationConf(props);
                    } else if(confname.equals("_sharedconf")) {
                        updateSharedConf(props);
                    } else if(confname.equals("stats")) {
                        // StatsDB is initialised and the process id recorded only when the new
                        // stats configuration enables stats.
                        StatsConf.initialize((Hashtable<String, String>)HttpDataWraper.getObject(props));
                        if(StatsConf.isStatsEnabled()) {
                            StatsDB.initialize();
                            punchPidStats();
                        }
                    } else if(confname.equals("_wmssecurityconf")) {
                    	WMSSecurityUtil.initialize(props);
                    	LOGGER.log(Level.INFO, "NS--> WMSSecurityUtil conf initialized.");
                    } else if(confname.equals("wcpprops")) {
                    	WCPConfManager.setSecurityProps(props);
                    	LOGGER.log(Level.INFO, "NS--> WCPSecurity conf initialized.");
                    } else if(confname.equals("mdckms")) {
                    	MultiDCKeyMgmtConfHandler.setProps(props);
                    	LOGGER.log(Level.INFO, "NS--> MultiDCKeyMgmtHandler conf initialized");
                    } else if(confname.equals("wmslogger")) {
                    	WmsLogger.handleConfChanges(props);
                    } else if(confname.equals("_inventoryinfo")) {
                    	// isdynamicchange is read as a string; when absent,
                    	// Boolean.parseBoolean(null) gives false.
                    	TPInventoryManager.handleInventoryConf(props, Boolean.parseBoolean((String)confProp.get("isdynamicchange")));
                    } else if(confHandler != null){
                        // An entry such as app.conf=conf/app.conf is split on =. The path is
                        // registered for app.conf before the change is applied and removed right
                        // after, so it affects only this change. An entry with more than one = is
                        // passed through unchanged.
                        final String []confNameArray = confname.split("=");
                        if (confNameArray.length == 2) {
                            final String filePath = confNameArray[1];
                            confname = confNameArray[0];
                            confHandler.setFilePath(confname, filePath);
                        }
                        
                        Hashtable propsMap = null;
                        // An empty value is passed as an empty Hashtable, so the handler always
                        // receives a non-null map.
                        if(CommonUtil.isEmpty(props)) {
                            propsMap = new Hashtable();
                        } else {
                            propsMap = (Hashtable)HttpDataWraper.getObject(props);
                        }
                        confHandler.handleConfChange(confname, propsMap);
                        confHandler.removeFilePath(confname);
                    }
                }
                return true;
            } else if(confName.equals("stats")){
                // Here the stats map is read as an object nested in the conf value, not as a
                // serialised string as in the all branch.
                final boolean status = StatsConf.initialize((Hashtable<String, String>)confProp.get(confName));
                if(StatsConf.isStatsEnabled()) {
                    StatsDB.initialize();
                    punchPidStats();
                }
                return status;
            }

        }catch(final Exception e){
            LOGGER.log(Level.SEVERE, "NS--> Error inside handleConfChange. ConfName: "+confName+
                "  ConfValue: "+confValue+"\n", e);
        }
        return false;
    }

    /**
     * Takes the part of the runtime name before @, which for the usual pid@host form gives the
     * process id; for example 12345@node1 gives 12345. On any exception it records ERR and leaves
     * the flag set, so the next stats configuration tries again.
     */
    private static void punchPidStats() {
        if(isPidStatsNeeded) {
            try {
                final RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
                final String pid = bean.getName().split("@")[0];

                StatsDB.addDataInstant(System.currentTimeMillis(), "pidstats", getServertype(), pid);
                isPidStatsNeeded = false;
            } catch (final Exception e) {
                StatsDB.addDataInstant(System.currentTimeMillis(), "pidstats", getServertype(), "ERR");
                LOGGER.log(Level.SEVERE, "PS --> Exception while finding pid", e);
            }
        }
    }
    
    @SuppressWarnings("unchecked")
    private static boolean handleServicesMap(final Map<String, Hashtable<String, Object>> servicesMap){
        final Hashtable<String, WmsService> servicesData = new Hashtable<String, WmsService>();
        for (final Map.Entry<String, Hashtable<String, Object>> serviceSet : servicesMap.entrySet()) {
            servicesData.put(serviceSet.getKey(), new WmsService(serviceSet.getValue()));
        }
        return confHandler.handleServicesMap(servicesData);
    }

    @SuppressWarnings("unchecked")
    private static boolean handleImportConf(final String confList, final String userName){
        FileInputStream input = null;
        Map<String, Properties> totalConfMap = new HashMap<String, Properties>();
        try { 
            final List<String> serverConfList = CommonUtil.getList(confList);
            final String serverHome = System.getProperty("server.home");
            for (final String confName : serverConfList) {
                try {
                    final Properties prop = new Properties();
                    if(!confName.contains("/")){
                        input = new FileInputStream(serverHome+File.separator+"conf"+File.separator+confName);
                    }
                    else{
                        input = new FileInputStream(serverHome+File.separator+confName);
                    }
                    // Each stream is closed in the inner finally before the next file opens, so at
                    // most one file is held open at a time.
                    prop.load(input);
                    totalConfMap.put(confName, prop);
                } catch (final Exception e) {
                    LOGGER.warning("NS--> Error while laoding this file: " + confName);
                } finally {
                    if(input != null){
                        try{
                            input.close();
                        }catch(final Exception e){
                        	LOGGER.log(Level.SEVERE, "", e);
                        }
                    }
                }
            }            
            final Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("cluster", cluster);
            params.put("username", userName);            
            params.put("conf-map", HttpDataWraper.getString(totalConfMap));
            final String response = (String)getDataFromAdmin("/importConf.do", params, 1);
            LOGGER.info("NS--> Response from admin for import conf call; confList="+confList+" response="+response);
            return true;
        } catch (final Exception e) {
            LOGGER.log(Level.SEVERE, "NS--> Error inside handle import conf. ConfList: "
                    +confList+" \n", e);
        } finally {
            if(input != null){
                try{
                    input.close();
                }catch(final Exception e){}
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static boolean handleGridEvent(final int eventType, final String eventValue){
        try{
            /*
             * GridEventType: SWITCHMODE
             */
            if(eventType == 3){
                if(geHandler != null){
                    final Map<String, String> message = (Map<String, String>)HttpDataWraper.getObject(eventValue);
                    
                    return geHandler.handleSwitch(message);
                }
                else{
                    LOGGER.info("NS--> GridEventHandler is null. Dropping the event for SWITCHMODE;");
                    return false;
                }
            }
            /*
             * GridEvent Type: NOTIFICATION
             */
            else if(eventType == 2){
                if(geHandler != null){
                    return geHandler.handleNotification(eventValue);
                }
                else{
                    LOGGER.info("NS--> GridEventHandler is null. Dropping the event for NOTIFICATION");
                    return false;
                }
            }
            /*
             * GridEventType:  Change in the ClusterDistribution Details of a cluster.
             */
            else if(eventType == 1){
                return handleCDChange(eventValue);
            }
            /*
             * GridEventType: add NBM data
             */
            else if(eventType == 4){
                if(nbmHandler != null){
                    nbmHandler.updateNBM((Map<String, List<String>>) HttpDataWraper.getObject(eventValue));
                    LOGGER.info("NS--> Update NBM for --> "+eventValue);
                    return true;
                }
                else{
                    LOGGER.severe("NS--> nbmHandler is not registered");
                    return false;
                }
            }
            /*
             * Unknown Grid Event type.
             */
            else{
                LOGGER.severe("NS--> Invalid GridEvent type. Type: "+eventType);
                return false;
            }
        }catch(final Exception e){
            LOGGER.log(Level.SEVERE, "NS--> Error inside handle GridEvent. \n", e);
        }
        return false;
    }
    
    /**
     * Deserialises the event payload into the Hashtable form used by updateClusterDistribution,
     * then applies it the same way.
     */
    private static boolean handleCDChange(final String cdData){
        final Hashtable cdDetailsMap = (Hashtable)HttpDataWraper.getObject(cdData);
        return handleCDChange(cdDetailsMap);
    }
    
    /**
     * Expects dcid, cdname, servingmode and cddetails, where cddetails maps each cluster name to
     * its serialised detail. Serving mode records are stored only for this node's own DC, and a
     * failure there is logged without stopping the rest. Clusters are applied in turn. If one
     * fails, for example because cdname has no registered manager, the method returns false, but
     * clusters already handled stay applied.
     */
    private static boolean handleCDChange(final Hashtable cdDetailsMap){
        try{
            LOGGER.info("UM-->CD  : "+cdDetailsMap+" clusterName : "
                    +cdDetailsMap.get("cluster"));
            final String dcid = (String)cdDetailsMap.get("dcid");
            final String cdName = (String)cdDetailsMap.get("cdname");
            try{
                final Hashtable<String, String> servingModeMap = (Hashtable<String, String>) cdDetailsMap.get("servingmode");
                if(dcid.equals(DC.getDCId())){
                    ServingMode.addRecords(servingModeMap);
                }
            } catch(final Exception ex){
                LOGGER.log(Level.SEVERE, "NS--> Error while handling serving mode. cdData=" + cdDetailsMap+"\n", ex);
            }             
            final Map<String, String> cdDetails = (Hashtable<String, String>) cdDetailsMap.get("cddetails");
            for(final String clusterName : cdDetails.keySet()){
                final Hashtable cdDetail = (Hashtable)HttpDataWraper.getObject(cdDetails.get(clusterName));
                
                final String dType = (String)cdDetail.get("type");
                String filter = null;
                if(cdDetail.containsKey("filter")){
                    filter =  (String)cdDetail.get("filter");
                }
                
                // wch details need a cur entry and may carry a prv entry, each wrapped as a WCH.
                // The current WCH is set on the manager only for the local DC. For every DC the
                // raw serialised detail is added to the recent list before the change is handed
                // over.
                if("wch".equals(dType)){
                    final Map<String, WCH> wchMap = new HashMap<String, WCH>();
                    final JSONObject curRCDMap = new JSONObject((Hashtable)cdDetail.get("cur"));
                    final WCH curWCH = new WCH(curRCDMap);
                    wchMap.put("cur", curWCH);
                    if(cdDetail != null && cdDetail.containsKey("prv")){
                        final JSONObject prvRCDMap = new JSONObject((Hashtable)cdDetail.get("prv"));
                        final WCH prvWCH = new WCH(prvRCDMap);
                        wchMap.put("prv", prvWCH);
                    }
                    final DistributionManager dManager = cdManagerMap.get(cdName);
                    if(dcid.equals(DC.getDCId())){
                        dManager.setCurrentWCH(clusterName, curWCH);
                    }
                    dManager.addRecentCDList(clusterName, cdDetails.get(clusterName));
                    dManager.handleCDChange(dcid, clusterName, wchMap, filter);
                } else if("ipm".equals(dType)){
                    // Concatenating with an empty string lets rcv parse whether it arrives as a
                    // number or a string; for example the number 7 becomes 7.
                    final long version = Long.parseLong(""+cdDetail.get("rcv"));
                    final Map<String, Integer> ipMap = (Map<String, Integer>) cdDetail.get("ips");
                    
                    IPMap ipMapObj = null;
                    // The reason field is optional. Its presence picks the three-argument IPMap
                    // constructor.
                    final Integer reason = (Integer)cdDetail.get("reason");
                    if(reason==null) {
                         ipMapObj = new IPMap(version, ipMap);
                    } else {
                        ipMapObj = new IPMap(version, ipMap, reason);
                    }
                    final DistributionManager dManager = cdManagerMap.get(cdName);
                    dManager.handleIPMChange(dcid, clusterName, ipMapObj);
                } else if("geo".equals(dType)){
                    // geo details carry version instead of rcv, and the whole detail map is given
                    // to GeoMap.
                    final long version = Long.parseLong(""+cdDetail.get("version"));
                    final GeoMap geoObj = new GeoMap(version, cdDetail);
                    final DistributionManager dManager = cdManagerMap.get(cdName);
                    dManager.handleGeoChange(dcid, clusterName, geoObj);
                } else {
                    LOGGER.info("NS--> Un-supported distribution logic dtype="+dType+" for cluster="+clusterName);
                }
            }

            return true;
        }catch(final Exception e){
            LOGGER.log(Level.SEVERE, "NS--> Error while handling CD Change. cdData="+cdDetailsMap+"\n", e);
        }
        return false;
    }
    
    /**
     * A purely local comparison with the stored key. A null argument throws NullPointerException,
     * which is caught and gives false. While no key is stored, every non-null key is rejected.
     */
    public static boolean verifyGridAccessKey(final String gacKey){
        try{
            if (gacKey.equals(gridAccessKey)) {
                return true;
            }
            else{
                LOGGER.severe("NS--> GridAccessKey is not valid.");
            }
        }catch(final Exception e){
            LOGGER.log(Level.SEVERE, "NS--> Error while verifying grid access key. \n",e);
        }
        return false;
    }
 
    /**
     * Empty keys are rejected without a network call. Otherwise the admin server is asked, with
     * the grid access key, and only the exact response valid passes. A null response throws when
     * compared, which is caught, and false is returned.
     */
    public static boolean verifySecondarySecKey(final String secondarySecretKey){
        if(CommonUtil.isEmpty(secondarySecretKey)){
            LOGGER.severe("NS--> SecondarySecKey inside DC is null | empty.");
            return false;            
        }
        
        try {
            final Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("cluster", cluster);
            params.put("x-secondaryseckey", secondarySecretKey);
            
            final String response = (String)getDataFromAdmin("/verifyAccessKey.do", params, 1);
            if (response.equals("valid")) {
                return true;
            }
            LOGGER.log(Level.SEVERE, "NS--> HACK attempt. Invalid SecondarySecKey.");
        } catch (final Exception e) {
            LOGGER.log(Level.SEVERE, "NS--> Error while verifying secondary secret key. \n",e);
        }
        return false;
    }
    
    /**
     * Temporarily replaces the stored server secret with the caller's key, so the authID 2 request
     * carries it as x-serverseckey. For example, with stored key A and request key B, the check is
     * sent with B. If the response is valid, B stays stored; any other outcome restores A.
     */
    private static boolean validateAuthKey(final String gacKey, final String serSecKey){
        String tempSSK = "";
        try{
            
            final Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("x-gackey", gacKey);
            params.put("cluster", cluster);

            tempSSK = serverSecKey;
            serverSecKey = serSecKey;
            final String response = (String)getDataFromAdmin("/verifyAccessKey.do", params, 2);
            if (response.equals("valid")) {
                return true;
            }
            LOGGER.log(Level.SEVERE, "NS--> HACK attempt. Provison request has been made with an invalid GAC key.");
        } catch(final Exception e) {
            LOGGER.log(Level.SEVERE, "NS--> Error while validating AuthKey. \n",e);
        }
        serverSecKey = tempSSK;
        return false;
    }
    
    /**
     * Stamps machineUpTime with the current time on every call, whether the status passed is true
     * or false.
     */
    public static void setServerStartStatus(final boolean status){
        serverStartStatus = status;
        machineUpTime = System.currentTimeMillis();
    }
    
    public static boolean getServerStartStatus(){
        return serverStartStatus;
    }
    
    /**
     * Runs commands one after another in the map's insertion order. The LinkedHashMap result keeps
     * the same order, one result per command.
     */
    public static LinkedHashMap<String, CommandExecutionInfo> executeCommand(final LinkedHashMap<String, Hashtable<String, String>> exeCommandDetails){
        final LinkedHashMap<String, CommandExecutionInfo> responseMap = new LinkedHashMap<String, CommandExecutionInfo>();
        for(final String command : exeCommandDetails.keySet()) {
            responseMap.put(command,executeCommand(command, exeCommandDetails.get(command)));
        }
        return responseMap;
    }
    
    /**
     * A null admin response becomes a result with code 2. An exception, including a non-Hashtable
     * response failing the cast, becomes code 1 with the error message. Otherwise the admin's
     * Hashtable is wrapped as is.
     */
    public static CommandExecutionInfo executeCommand(final String command, 
            final Hashtable<String, String> replaceMap){
        try{
            final Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("cluster", cluster);
            params.put("command", command);
            params.put("replace-map", HttpDataWraper.getString(replaceMap));
            final Object response = getDataFromAdmin("/executecommand.do", params, 1);
            if(response == null){
                return new  CommandExecutionInfo(command, replaceMap, 2, "Response from Admin is Null");
            }
            else{
                return new CommandExecutionInfo((Hashtable)response);
            }
        }catch(final Exception e){
            LOGGER.log(Level.SEVERE, "DK--> Error inside execute command method for command : "+command, e);
            final String result = "Error While getting data from admin for command : "+command+" Error Msg : "+e.getMessage();
            return new CommandExecutionInfo(command, replaceMap, 1, result);
        }
    }

    /**
     * Get a secret key that can be used to verify a connection request made from 
     * a different IDC-configured DC.
     * 
     * @param duration Validity of the generated key
     * @param timeUnit Time Unit of the key validity {@see java.util.concurrent.TimeUnit}
     * @return a string containing the IDC key.
     */
    public static String getIDCAccessKey(final long duration, final TimeUnit timeUnit){
        // Cluster-scoped key without a source IP restriction.
        return getIDCAccessKey(duration, timeUnit, null);
    }

    /**
     * Get a secret key that can be used to verify a connection request made from 
     * a different IDC-configured DC.
     * 
     * @param duration Validity of the generated key
     * @param timeUnit Time Unit of the key validity {@see java.util.concurrent.TimeUnit}
     * @return a string containing the IDC key.
     */
    @SuppressWarnings("unchecked")
    public static String getIDCAccessKey(final long duration, 
            final TimeUnit timeUnit, final String sourceIP){
        // The validity is sent in milliseconds; for example 5 MINUTES becomes 300000. Only a
        // status value of exactly 100 returns the accesskey entry. Any other status, an empty map
        // or an exception gives null.
        try {
            final long expiryTime = TimeUnit.MILLISECONDS.convert(duration, timeUnit);

            final Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("opr", "getIDCkey");
            params.put("cluster", cluster);
            params.put("accesskeytype", "cluster");
            params.put("expirytime", Long.toString(expiryTime));
            if(sourceIP != null) {
                params.put("ip", sourceIP);
            }
            final Map<String, String> statusMap = (Map<String, String>) getDataFromAdmin("/verifyAccessKey.do", params, 
                    1);
            if(!CommonUtil.isEmpty(statusMap)) {
                if("100".equals(statusMap.get("status"))) {
                    return statusMap.get("accesskey");
                }
                LOGGER.log(Level.SEVERE, "NS--> Error while getting IDC Access key for the DC - Error : "+statusMap.get("err-msg"));
            } else {
                LOGGER.info("NS--> [IDCAccessKey Error] StatusMap is empty!");
            }
        } catch(final Exception e) {
            LOGGER.log(Level.SEVERE, "NS--> Error while getting IDC Access key. Duration:  "+duration+".\n", e);
        }
        return null;
    }

    /**
     * Get a secret key that can be used to verify a connection request made from 
     * a different IDC-configured DC.
     * 
     * @param destDC DC id for which the secret is generated
     * @param duration Validity of the generated key
     * @param timeUnit Time Unit of the key validity {@see java.util.concurrent.TimeUnit}
     * @return a string containing the IDC key.
     */
    public static String getIDCAccessKey(final String destDC, final long duration, final TimeUnit timeUnit) {
    	// DC-scoped key with no source IP; delegates to the four-argument form with a null IP.
    	return getIDCAccessKey(null, destDC, duration, timeUnit);
    }
    /**
     * Get a secret key that can be used to verify a connection request made from 
     * a different IDC-configured DC.
     * 
     * @param destDC DC id for which the secret is generated
     * @param duration Validity of the generated key
     * @param timeUnit Time Unit of the key validity {@see java.util.concurrent.TimeUnit}
     * @return a string containing the IDC key.
     */
    @SuppressWarnings("unchecked")
    public static String getIDCAccessKey(final String sourceIP, final String destDC, final long duration, final TimeUnit timeUnit) {
        // Same request as the cluster form but with accesskeytype dc and the destination DC id.
        // The ip parameter is added only when a source IP is given.
        try {
            final long expiryTime = TimeUnit.MILLISECONDS.convert(duration, timeUnit);

            final Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("dcid", destDC);
            params.put("opr", "getIDCkey");
            params.put("cluster", cluster);
            params.put("accesskeytype", "dc");
            params.put("expirytime", Long.toString(expiryTime));
            if(sourceIP != null) {
            	params.put("ip", sourceIP);
            }
            final Map<String, String> statusMap = (Map<String, String>) getDataFromAdmin("/verifyAccessKey.do", params,
                    1);
            if(!CommonUtil.isEmpty(statusMap)) {
                if("100".equals(statusMap.get("status"))) {
                    return statusMap.get("accesskey");
                }
                LOGGER.log(Level.SEVERE, "NS--> Error while getting IDC Access key for the DC - Error : "+statusMap.get("err-msg"));
            } else {
                LOGGER.info("NS--> [IDCAccessKey Error] StatusMap is empty!");
            }
        } catch(final Exception e) {
            LOGGER.log(Level.SEVERE, "NS--> Error while getting IDC Access key for the DC : "+destDC+".\n"
            		+((sourceIP!=null) ? " and sourceIP : "+sourceIP : ""), e);
        }
        return null;
    }
    
    /**
     * Get a secret key that can be used to verify a connection request made from a different IDC
     * configured DC, with embedded data.
     * 
     * @param data Data that must be sent along with the access key
     * @param destDC DC id for which the secret is generated
     * @param duration Validity of the generated key
     * @param timeUnit Time Unit of the key validity {@see java.util.concurrent.TimeUnit}
     * @return a string containing the IDC key.
     */
    @SuppressWarnings("unchecked")
    public static String getIDCAccessKeyWithData(final String data, final String destDC, final long duration, final TimeUnit timeUnit) {
        // Key of type data with the caller's data included in the request. As in the other key
        // requests, only status 100 returns a key; all other outcomes return null.
        try {
            final long expiryTime = TimeUnit.MILLISECONDS.convert(duration, timeUnit);

            final Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("dcid", destDC);
            params.put("opr", "getIDCkey");
            params.put("cluster", cluster);
            params.put("accesskeytype", "data");
            params.put("expirytime", Long.toString(expiryTime));
            params.put("data", data);
            final Map<String, String> statusMap = (Map<String, String>) getDataFromAdmin("/verifyAccessKey.do", params,
                    1);
            if(!CommonUtil.isEmpty(statusMap)) {
                if("100".equals(statusMap.get("status"))) {
                    return statusMap.get("accesskey");
                }
                LOGGER.info("NS--> Error while getting IDC Access key for the DC - Error : "+statusMap.get("err-msg"));
            } else {
                LOGGER.info("NS--> [IDCAccessKey Error] StatusMap is empty!");
            }
        } catch(final Exception e) {
            LOGGER.log(Level.SEVERE, "NS--> Error while getting IDC Access key for the DC : "+destDC+".\n", e);
        }
        return null;
    }

    /**
     * Codes 200 and 201 from the admin server are returned unchanged, and any other integer
     * becomes 202. A null or non-numeric response, or any exception, gives 203.
     */
    public static int verifyIDCAccessKeyWithSrcIP(final String accessKey, final String sourceDC, final String sourceIP) {
        try {
            final Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("dcid", sourceDC);
            params.put("cluster", cluster);
            params.put("opr", "verifyIDCkey");
            params.put("x-idcacckey", accessKey);
            params.put("accesskeytype", "cluster");
            params.put("ip", sourceIP);
            final String response = (String) getDataFromAdmin("/verifyAccessKey.do", params,
                    1);
            final int status = Integer.parseInt(response);
            if(status == 200) {
                return 200;
            } else if(status == 201) {
                return 201;
            } else {
                return 202;
            }
        } catch(final Exception e) {
            LOGGER.log(Level.SEVERE, "NS--> Error while verifing IDC Access key for the DC : "+sourceDC+" and sourceIP : "+sourceIP+".\n", e);
        }

        //Some exception occurred
        return 203;
    }
    
    /**
     * Same mapping as above but without sending a source IP. The key type is cluster.
     */
    public static int verifyIDCAccessKey(final String accessKey, final String sourceDC) {
        try {
            final Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("dcid", sourceDC);
            params.put("cluster", cluster);
            params.put("opr", "verifyIDCkey");
            params.put("x-idcacckey", accessKey);
            params.put("accesskeytype", "cluster");
            final String response = (String) getDataFromAdmin("/verifyAccessKey.do", params,
                    1);
            final int status = Integer.parseInt(response);
            if(status == 200) {
                return 200;
            } else if(status == 201) {
                return 201;
            } else {
                return 202;
            }
        } catch(final Exception e) {
            LOGGER.log(Level.SEVERE, "NS--> Error while verifing IDC Access key for the DC : "+sourceDC+".\n", e);
        }
        //Some exception occurred
        return 203;
    }
    
    /**
     * @param accessKey secret key to verify 
     * @param sourceDC DC id of the IDC
     * @param sourceIP IP the request came from
     * @return verification status code.
     */
    public static int verifyIDCAccessKey(final String accessKey, final String sourceDC, final String sourceIP) {
        try {
            final Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("ip", sourceIP);
            params.put("dcid", sourceDC);
            params.put("cluster", cluster);
            params.put("opr", "verifyIDCkey");
            params.put("accesskeytype", "dc");
            params.put("x-idcacckey", accessKey);
            final String response = (String) getDataFromAdmin("/verifyAccessKey.do", params,
                    1);
            final int status = Integer.parseInt(response);
            if(status == 200) {
                return 200;
            } else if(status == 201) {
                return 201;
            } else {
                return 202;
            }
        } catch(final Exception e) {
            LOGGER.log(Level.SEVERE, "NS--> Error while verifing IDC Access key for the DC : "+sourceDC+" and IP : "+sourceIP+".\n", e);
        }
        //Some exception occurred
        return 203;
    }

    /**
     *@param accessKey secret key to verify
     * @param sourceDC DC id of the IDC
     * @return valid secret key's data.
     */
    public static VerifyIDCAccessKeyInfo verifyIDCAccessKeyAndGetData(final String accessKey, final String sourceDC) {
        // Verifies a data-type key and wraps the admin's map response. A null response or any
        // exception produces an info object with code 1 and a message instead of throwing.
        try {
            final Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("dcid", sourceDC);
            params.put("cluster", cluster);
            params.put("opr", "verifyIDCkey");
            params.put("accesskeytype", "data");
            params.put("x-idcacckey", accessKey);
            final Object response = getDataFromAdmin("/verifyAccessKey.do", params, 
            		1);
            if(response == null){
                return new VerifyIDCAccessKeyInfo("",1,"Response from Admin is Null");
            }
            else{
                return new VerifyIDCAccessKeyInfo((Map)response);
            }
        } catch(final Exception e) {
            LOGGER.log(Level.SEVERE, "NS--> Error while verifing IDC Access key for the DC : "+sourceDC, e);
            return new VerifyIDCAccessKeyInfo("", 1, 
                "Error while verifing IDC Access key for the DC : "+sourceDC+
                " Exception : "+e);
        }
    }
    
    /**
     * Returns the version number from the admin server, or -1 when the call fails or the response
     * is not a number. That value is meant to be passed to endGridOperation.
     */
    public static long startGridOperation(final String msg, final String user){
    	long version = -1L;
        try{
            final Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("msg", msg);
            params.put("user", user);
            params.put("opr", "start");
            params.put("cluster", getCluster());
            final String versionStr = (String)getDataFromAdmin("/goaudit.do", params, 1);
            try {
            	version = Long.parseLong(versionStr);
            } catch (final NumberFormatException nfe) {
            	LOGGER.log(Level.SEVERE, "NS--> Error while invoking start grid operation; NumberFormatException; version="+versionStr, nfe);
            }
        }
        catch(final Exception e){
            LOGGER.log(Level.SEVERE, "NS--> Error while invoking start grid operation; "
                + "user="+user, e);
        }
        return version;
    }
    
    /**
     * Sends the stop record with the version from startGridOperation. Errors are only logged.
     */
    public static void endGridOperation(final String msg, final String user, final long version){
        try{
            final Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("msg", msg);
            params.put("opr", "stop");
            params.put("user", user);
            params.put("cluster", getCluster());
            params.put("version", String.valueOf(version));
            
            getDataFromAdmin("/goaudit.do", params, 1);
        }
        catch(final Exception e){
            LOGGER.log(Level.SEVERE, "NS--> Error while invoking start grid operation; "
                + "user="+user, e);
        }
    }
    
    public static boolean isPrimary(final String cluster) throws Exception {
        return ServingMode.isPrimary(cluster);
    }
    
    /**
     * Returns this node's DC id when the cluster is primary here, otherwise the DR id, which is an
     * empty string when unset.
     */
    public static String getPrimaryDC(final String cluster) throws Exception {
        if(ServingMode.isPrimary(cluster)) {
            return getDCId();
        }
        return getDrDCId();
    }

	/**
	 * Unlike the IP lookups, this returns null rather than an empty table when the call fails or
	 * the response is not a Hashtable.
	 */
	public static Hashtable<String, String> checkVulnerability(final String cluster) 
	{
		Hashtable<String, String> vulnerabilityDetails = null; 
		try{
			final Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("cluster", cluster);
			
			final Object response = getDataFromAdmin("/checkvulnerability.do", params, 1);
			if(response instanceof Hashtable) {
				vulnerabilityDetails = (Hashtable<String, String>)response;
			}
			else if(response instanceof String){
				LOGGER.info("HR--> Invalid response for checkVulnerability. Response: "+response+" For Cluster :"+cluster);
			}
		}
		catch(final Exception e){
			LOGGER.log(Level.SEVERE, "HR--> Error inside vulnerabilityDetails. Cluster: "+cluster+". \n",e);
		}
		return vulnerabilityDetails;
	}

    private static Object getDataFromAdmin(final String url, final Hashtable<String, String> params, final int authID){
        Object response = null;
        final Hashtable<String, String> headers = new Hashtable<String, String>();        
        try{
        	
            /*
             * Adding authentication parameters to the Header.
             */
            if(authID == 2){
                headers.put("x-serverseckey", serverSecKey);
            }
            else if(authID == 1){
                headers.put("x-gackey", gridAccessKey);
            }
            
            headers.put("x-req-origin", getCluster());
            
            final String protocol = isExternal() ? "https://" : "http://";
            final HttpConnection con = new HttpConnection(protocol + adminurl + url, DCConstants.readTimeOut, 
                    DCConstants.connectTimeOut);
            response = con.doPost(params, headers);
            LOGGER.info("NS--> Status code for the connected url ( " + url + " ) is " + con.getStatusCode());
        }
        catch(final Exception e){
            LOGGER.log(Level.SEVERE, "NS--> Error while getting data from admin server for the url call: "+ url+" \n",e);
        }
        return response;
    }
}
