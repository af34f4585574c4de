/*
 * Queues structured log entries and writes them asynchronously into time-windowed tables of the
 * WMSLOG keyspace through the Datastax driver, and reads them back for an admin fetch request.
 * handleConfChanges drives the lifecycle: it opens the session and builds a thread pool over a
 * BufferedQueue, and WMSLogHandler runs on that pool, turning each queued WmsLog into an insert.
 * log and severeLog only build a WmsLog and hand it to the pool, and only once dispatchLogs is
 * set; before that, entries are dropped silently. handleAdminOperation with opr "fetch" walks the
 * tables covering a time range and returns at most 100 rows.
 */
package com.adventnet.wms.servercommon.components.logging;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxSession;
import com.adventnet.wms.servercommon.cassandra.datastax.QueryExecutor;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.executor.WMSThreadPoolExecutor;
import com.adventnet.wms.servercommon.components.executor.WmsTask;
import com.adventnet.wms.servercommon.components.logging.util.LoggingUtil;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;
import com.adventnet.wms.servercommon.util.WMSUtil;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.querybuilder.QueryBuilder;
import com.datastax.driver.core.querybuilder.Select;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WmsLogger {

    /**
     * Defaults overwritten from the "bqsize", "maxpoolsize" and "corepoolsize" keys. bqSize is
     * only read when the queue is built, so a new value takes effect only after a disable and
     * re-enable.
     */
    private static int bqSize = 1000;
    private static int maxPoolSize=5;
    private static int corePoolSize=1;
 
    private static BufferedQueue bq = null;
    
    /**
     * Gates printLog; it is set true only after the pool has started and cleared again by
     * stopWMSLoggerDispatcher.
     */
    private static boolean dispatchLogs = false;
    /**
     * True only after a session was obtained and the pool started; together with "isenabled" it
     * selects the branch in handleConfChanges.
     */
    private static boolean isInitialised = false;
    /**
     * Kept across stop and restart, so re-enabling reuses the existing session instead of
     * initialising the manager again.
     */
    private static DatastaxSession session = null;
    private static WMSThreadPoolExecutor wmsTPE = null;
    /**
     * Replaced wholesale on each configuration change; otherwise read only for the error message
     * in initialiseLogger.
     */
    private static Hashtable<String, String> conf = new Hashtable<>();

    private static final String PRD = "prd";
    private static final String TIME = "time";
    private static final String REQ_ID = "reqid";
    private static final String STATUS = "status";
    private static final String MESSAGE = "message";
    private static final String SERVICE = "service";
    private static final String ENTITYID = "entityid";
    private static final String CATEGORY = "category";
    private static final String MILESTONE = "milestone";
    private static final String TIME_UUID = "time_uuid";
    private static final String ADDL_INFO_1 = "addlinfo1";
    private static final String ADDL_INFO_2 = "addlinfo2";
    private static final String ADDL_INFO_3 = "addlinfo3";
    private static final String SUBCATEGORY = "subcategory";

    /**
     * Written to the status column; printLog also maps 1 to the "success" stats label and anything
     * else to "failure".
     */
    private static final int SUCCESS = 1;
    private static final int FAILURE = 0;
    private static final Logger LOGGER = Logger.getLogger(WmsLogger.class.getName());

    public static class User {
        public static final String WMSADMIN = "3";
        public static final String PRODUCT_ADMIN = "2";
        public static final String PRODUCT_DEV = "1";
    }

    /**
     * Four cases: enabled and not initialised builds everything; disabled and initialised tears
     * down; enabled and initialised only resizes the pool, ignoring "bqsize"; disabled and not
     * initialised does nothing. A missing "isenabled" parses as false.
     */
    public static void handleConfChanges(String props) {

        try{
            conf = (Hashtable) HttpDataWraper.getObject(props);
            boolean isEnabled = Boolean.parseBoolean(conf.get("isenabled"));

            if (isEnabled && !isInitialised) {
                bqSize = WMSUtil.getInteger(conf.get("bqsize"), bqSize);
                maxPoolSize=WMSUtil.getInteger(conf.get("maxpoolsize"),maxPoolSize);
                corePoolSize=WMSUtil.getInteger(conf.get("corepoolsize"),corePoolSize);
                initialiseLogger();
            } else if (!isEnabled && isInitialised) {
                stopWMSLoggerDispatcher();
            } else if(isEnabled && isInitialised){
                corePoolSize=WMSUtil.getInteger(conf.get("corepoolsize"),corePoolSize);
                maxPoolSize=WMSUtil.getInteger(conf.get("maxpoolsize"),maxPoolSize);
                wmsTPE.setPoolSize(corePoolSize, maxPoolSize);
            }
        } catch (Exception e) {
            // Any failure here, including a bad props string or a failed resize, is counted under
            // the NOT_INITIALIZED error code.
            StatsDB.recordError(ComponentConstants.WMSLOGGER_ENUM.getModuleCode(), ComponentConstants.WMSLOGGER_ENUM.WMSLOGGER_NOT_INITIALIZED.getErrorCode(), 1L);
            LOGGER.log(Level.SEVERE, "WMSLOG --> Failed to initialize wmslogger, props:" + props, e);
        }
    }

    /**
     * If the manager yields a null session nothing is built and isInitialised stays false, so the
     * next enabling configuration change tries again.
     */
    private static void initialiseLogger() {

        try {
            if (session == null) {
                WMSLogDatastaxManager.initialise();
            }
            session = WMSLogDatastaxManager.getDefaultSession();
            if(session != null) {
                // The pool uses this queue as its work queue, so bqSize bounds pending entries;
                // idle threads above the core size are released after 5 seconds.
                bq = new BufferedQueue(ServerUtil.dataHome + "wmslogger", "WMSLogger", bqSize, false, "WMSLogger", "WMSLogger");
                wmsTPE = new WMSThreadPoolExecutor("WMSLogger/WMSLogger", corePoolSize, maxPoolSize, 5L, TimeUnit.SECONDS, bq, new WMSLogHandler());
                startWMSLoggerDispatcher();
                // Set last, so an exception while building or starting leaves the flag false and
                // the catch block tears down whatever was created.
                isInitialised = true;
            }
        } catch (Exception e) {
            StatsDB.recordError(ComponentConstants.WMSLOGGER_ENUM.getModuleCode(), ComponentConstants.WMSLOGGER_ENUM.WMSLOGGER_NOT_INITIALIZED.getErrorCode(), 1L);
            LOGGER.log(Level.SEVERE, "WMSLOG --> Error while initialising conf :" + conf, e);
            if(wmsTPE != null) {
                wmsTPE.shutdown();
            }
            if(bq != null) {
                bq.close();
            }
        }
    }

    /**
     * The pool starts before dispatchLogs is raised, so printLog never hands entries to a pool
     * that has not been started.
     */
    private static void startWMSLoggerDispatcher() {
            wmsTPE.start();
            dispatchLogs = true;
    }

    /**
     * Stops the pool, closes its queue and then clears both flags; the session stays open for a
     * later re-enable.
     */
    private static void stopWMSLoggerDispatcher() {
            wmsTPE.shutdown();
            bq.close();
            dispatchLogs = false;
            isInitialised = false;
    }

    /**
     * Runs on pool threads for each dequeued entry. Only "addlog" is acted on; an insert that
     * fails is logged and the entry is dropped, not retried.
     */
    static class WMSLogHandler implements WmsTask {
        @Override
        public void handle(Object obj) {
            WmsLog log = (WmsLog) obj;
            if(log != null) {
                String opr = log.getOpr();

                if (opr.equals("addlog")) {
                    try {
                        Statement statement = getInsertStatement(log);
                        QueryExecutor.execute(session, statement);
                    } catch (Exception exp) {
                        LoggingUtil.recordException(exp);
                        LOGGER.log(Level.SEVERE, "WMSLOG --> Error while adding data" + log.toString(), exp);
                    }
                }
            }
        }
    }

    /**
     * The table name and the time_uuid both come from the entry's created time, so each row lands
     * in the table for its own time window, which is what fetchLogs' per-table range queries rely
     * on. STATUS is cast to int because printLog stores it as an int.
     */
    private static Statement getInsertStatement(WmsLog log) {
        Statement statement = QueryBuilder.insertInto(QueryBuilder.quote("WMSLOG"), QueryBuilder.quote(LoggingUtil.getCFName(log.getCreatedTime())))
                .value(ENTITYID, log.getDataAsString(ENTITYID)).value(SERVICE, log.getDataAsString(SERVICE))
                .value(PRD, log.getDataAsString(PRD)).value(CATEGORY, log.getDataAsString(CATEGORY))
                .value(TIME_UUID, LoggingUtil.getTimeUUID(log.getCreatedTime())).value(SUBCATEGORY, log.getDataAsString(SUBCATEGORY))
                .value(MESSAGE, log.getDataAsString(MESSAGE)).value(MILESTONE, log.getDataAsString(MILESTONE))
                .value(REQ_ID, log.getDataAsString(REQ_ID)).value(STATUS, (int) log.getData(STATUS))
                .value(ADDL_INFO_1, log.getDataAsString(ADDL_INFO_1)).value(ADDL_INFO_2, log.getDataAsString(ADDL_INFO_2))
                .value(ADDL_INFO_3, log.getDataAsString(ADDL_INFO_3));
        return statement;
    }

    /**
     * Records a success entry (status 1); severeLog below differs only in writing status 0.
     */
    public static void log(String service, String prd, String entityID, String category, String subCategory, String reqId, String message, String stage, String addlInfo1, String addlInfo2, String addlInfo3) {
        printLog(service, prd, entityID, category, subCategory, reqId, message, stage, SUCCESS, addlInfo1, addlInfo2, addlInfo3);
    }

    public static void severeLog(String service, String prd, String entityID, String category, String subCategory, String reqId, String message, String stage, String addlInfo1, String addlInfo2, String addlInfo3) {
        printLog(service, prd, entityID, category, subCategory, reqId, message, stage, FAILURE, addlInfo1, addlInfo2, addlInfo3);
    }

    /**
     * service, prd, entityID and category are required and stored as given. The six optional text
     * fields are trimmed and cut to 30 characters, or stored as "-" when empty. For example, "
     * disk full on node 7 after retry sequence " is stored as "disk full on node 7 after retr".
     */
    private static void printLog(String service, String prd, String entityID, String category, String subCategory, String reqId, String message, String stage, int status, String addlInfo1, String addlInfo2, String addlInfo3) {
        if (!dispatchLogs)
            return;

        if (!CommonUtil.isEmpty(service) && !CommonUtil.isEmpty(prd) && !CommonUtil.isEmpty(entityID) && !CommonUtil.isEmpty(category)) {
            // A caller without a request id gets a fresh UUID, so every row has a reqid.
            if (CommonUtil.isEmpty(reqId)) {
                reqId = LoggingUtil.getUUID();
            }
            try {
                WmsLog log = new WmsLog();
                log.setOpr("addlog");
                log.putData(SERVICE, service);
                log.putData(PRD, prd);
                log.putData(ENTITYID, entityID);
                log.putData(CATEGORY, category);
                log.putData(REQ_ID, reqId);
                log.putData(STATUS, status);

                if (!CommonUtil.isEmpty(subCategory))
                    log.putData(SUBCATEGORY, stringMasker(subCategory, 30));
                else
                    log.putData(SUBCATEGORY, "-");

                if (!CommonUtil.isEmpty(stage))
                    log.putData(MILESTONE, stringMasker(stage, 30));
                else
                    log.putData(MILESTONE, "-");

                if (!CommonUtil.isEmpty(message))
                    log.putData(MESSAGE, stringMasker(message, 30));
                else
                    log.putData(MESSAGE, "-");

                if (!CommonUtil.isEmpty(addlInfo1))
                    log.putData(ADDL_INFO_1, stringMasker(addlInfo1, 30));
                else
                    log.putData(ADDL_INFO_1, "-");

                if (!CommonUtil.isEmpty(addlInfo2))
                    log.putData(ADDL_INFO_2, stringMasker(addlInfo2, 30));
                else
                    log.putData(ADDL_INFO_2, "-");

                if (!CommonUtil.isEmpty(addlInfo3))
                    log.putData(ADDL_INFO_3, stringMasker(addlInfo3, 30));
                else
                    log.putData(ADDL_INFO_3, "-");

                // Hands the entry to the pool, which places it on bq. Stats are counted only after
                // this returns, so an enqueue that throws is not counted.
                wmsTPE.execute(log);
                if (StatsConf.isWmsLoggerStatsEnabled()) {
                    StatsDB.addData("sst_server_side_usage", service, prd, category, status == 1 ? "success" : "failure", 1);
                }
            } catch (Exception e) {
                LoggingUtil.recordException(e);
                LOGGER.log(Level.SEVERE, "WMSLOG --> Error while adding log in queue, prd=" + prd + " service=" + service + " entityId=" + entityID + " category=" + category, e);
            }
        } else {
            // Entries missing a required field are dropped and counted under the MISSING_PARAM
            // error code.
            StatsDB.recordError(ComponentConstants.WMSLOGGER_ENUM.getModuleCode(), ComponentConstants.WMSLOGGER_ENUM.MISSING_PARAM.getErrorCode(), 1L);
            LOGGER.info("WMSLOG --> Error adding logs, null value for service=" + service + " product=" + prd + " entityID=" + entityID + " category=" + category + " subcat=" + subCategory + " reqid=" + reqId + " msg=" + message + " stage=" + stage);
        }
    }

    /**
     * Trims the input, then keeps at most the first length characters. printLog only passes
     * non-empty values, and any exception yields an empty string.
     */
    private static String stringMasker(String message, int length) {
        try {
            String trimmedString = message.trim();
            if (trimmedString.length() <= length) {
                return trimmedString;
            }
            return trimmedString.substring(0, length);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "WMSLOG --> Unable to trim string = " + message, e);
            return "";
        }
    }

    /**
     * Expects header "opr" to be "fetch" and params "data" to hold a serialized map of filter
     * columns plus "stime" and "etime". The result is the fetched row list serialized back with
     * status 200. fetchLogs catches its own failures, so a 500 here comes from parsing or
     * serializing.
     */
    public static Map<String, Object> handleAdminOperation(Map<String,String> header, Map<String,String> params) {
        Map<String,Object> responseMap = new HashMap<String, Object>();
        try {
            LOGGER.info("WMSLOG--> Header : " + header + " param : " + params );

            String opr = header.get("opr");
            if ("fetch".equals(opr)) {
                Map<String, Object> columnData = (Map<String, Object>) HttpDataWraper.getObject(params.get("data"));
                responseMap.put("status",200);
                responseMap.put("result",HttpDataWraper.getString(fetchLogs(columnData)));
            } else {
                LOGGER.info("WMSLOG --> opr : " + opr);
                responseMap.put("status",500);
                responseMap.put("result","Invalid Opr");
            }
        } catch (Exception e) {
            StatsDB.recordError(ComponentConstants.WMSLOGGER_ENUM.getModuleCode(), ComponentConstants.WMSLOGGER_ENUM.ERROR_WHILE_FETCHING_LOGS.getErrorCode(), 1L);
            LOGGER.log(Level.SEVERE, "WMSLOG --> Error while handling wms logger operations", e);
            responseMap.put("status",500);
            responseMap.put("result","Error inside handle opr");
        }
        return responseMap;
    }

    /**
     * Missing or non-numeric stime/etime throws inside the outer try and yields an empty list, as
     * does a value below 1.
     */
    private static List<Map<String,Object>> fetchLogs(Map<String,Object> columnData) {
    
        List<Map<String,Object>> result = new ArrayList<>();

        try{
            int limit = 0;
            ResultSet resultset = null;
            Statement statement = null;
            Map<String,Object> rowDetails = null;
            Long stime = Long.parseLong((String) columnData.get("stime"));
            Long etime = Long.parseLong((String) columnData.get("etime"));
            if(stime == null || etime == null || stime < 1 || etime < 1) {
                return result;
            }
            // Tables are queried in the order LoggingUtil.getCFList returns them. Each query asks
            // only for the remaining budget: if the first table gives 60 rows, the next is queried
            // with limit 40, and once 100 are collected the loop returns.
            ArrayList<String> cfList = LoggingUtil.getCFList(stime, etime);
            for (String cfName : cfList) {
                try {
                    // at most 100 rows in total across all column families
                    if (result.size() >= 100) {
                        return result;
                    }
                    limit = 100 - result.size();
                    statement = getSelectStatement(cfName, (String) columnData.get("service"), (String) columnData.get("prd"), (String) columnData.get("entityid"), (String) columnData.get("category"), (String) columnData.get("subcategory"), (String) columnData.get("reqid"), (String) columnData.get("addlinfo1"), (String) columnData.get("addlinfo2"), (String) columnData.get("addlinfo3"), stime, etime, limit);
                    resultset = QueryExecutor.execute(session, statement);

                    for (Row row : resultset) {
                        rowDetails = new LinkedHashMap<>();
                        rowDetails.put(ENTITYID, row.getString(ENTITYID));
                        rowDetails.put(SERVICE, row.getString(SERVICE));
                        rowDetails.put(PRD, row.getString(PRD));
                        rowDetails.put(CATEGORY, row.getString(CATEGORY));
                        rowDetails.put(SUBCATEGORY, row.getString(SUBCATEGORY));
                        rowDetails.put(MESSAGE, row.getString(MESSAGE));
                        rowDetails.put(MILESTONE, row.getString(MILESTONE));
                        // No plain time column is stored, so the timestamp is rebuilt from the
                        // time-based UUID.
                        rowDetails.put(TIME, LoggingUtil.getTimeStamp(row.getUUID(TIME_UUID)));
                        rowDetails.put(REQ_ID, row.getString(REQ_ID));
                        rowDetails.put(STATUS, row.getShort(STATUS));
                        rowDetails.put(ADDL_INFO_1, row.getString(ADDL_INFO_1));
                        rowDetails.put(ADDL_INFO_2, row.getString(ADDL_INFO_2));
                        rowDetails.put(ADDL_INFO_3, row.getString(ADDL_INFO_3));
                        result.add(rowDetails);
                    }
                } catch(Exception e) {
                    LOGGER.log(Level.SEVERE, "WMSLOG --> Error while processing data from cf :" + cfName, e);
                }
            }

        }  catch(Exception e) {
            LOGGER.log(Level.SEVERE, "WMSLOG--> Error while getting logs for column datas : " + columnData, e);
        }
        return result;
    }

    /**
     * service, entityid, prd, category and the time_uuid range between stime and etime are always
     * part of the query. The other five columns are added as equality filters only when non-empty.
     */
    public static Statement getSelectStatement(String cfName, String service, String prd, String entityID, String category, String subCategory, String reqid, String addlInfo1, String addlInfo2, String addlInfo3, long stime, long etime, int limit) {
        
        Select.Selection selection = QueryBuilder.select();
        Select.Builder builder = selection.all();
        Select select = builder.from(QueryBuilder.quote("WMSLOG"), QueryBuilder.quote(cfName));
        Select.Where where = select.where(QueryBuilder.eq(SERVICE, service));
        where = where.and(QueryBuilder.eq(ENTITYID, entityID));
        where = where.and(QueryBuilder.eq(PRD, prd));
        where = where.and(QueryBuilder.eq(CATEGORY, category));
        where = where.and(QueryBuilder.gte(TIME_UUID, LoggingUtil.getTimeUUID(stime)));
        where = where.and(QueryBuilder.lte(TIME_UUID, LoggingUtil.getTimeUUID(etime)));

        if (!CommonUtil.isEmpty(subCategory)) {
            where = where.and(QueryBuilder.eq(SUBCATEGORY, subCategory));
        }

        if (!CommonUtil.isEmpty(reqid)) {
            where = where.and(QueryBuilder.eq(REQ_ID, reqid));
        }

        if (!CommonUtil.isEmpty(addlInfo1)) {
            where = where.and(QueryBuilder.eq(ADDL_INFO_1, addlInfo1));
        }

        if (!CommonUtil.isEmpty(addlInfo2)) {
            where = where.and(QueryBuilder.eq(ADDL_INFO_2, addlInfo2));
        }

        if (!CommonUtil.isEmpty(addlInfo3)) {
            where = where.and(QueryBuilder.eq(ADDL_INFO_3, addlInfo3));
        }
        // Caps the row count at 100: a limit of 150 becomes 100, while 40 stays 40. fetchLogs only
        // ever passes values from 1 to 100.
        if (limit <= 100) {
            where.limit(limit);
        } else {
            where.limit(100);
        }

        // optional columns are not part of the key, so filtering must be allowed for them
        if (!CommonUtil.isEmpty(subCategory) || !CommonUtil.isEmpty(reqid) || !CommonUtil.isEmpty(addlInfo1) || !CommonUtil.isEmpty(addlInfo2) || !CommonUtil.isEmpty(addlInfo3)) {
            where.allowFiltering();
        }

        // The Where clause is itself the complete statement built from the select, so it is
        // returned directly.
        return where;
    }
}
