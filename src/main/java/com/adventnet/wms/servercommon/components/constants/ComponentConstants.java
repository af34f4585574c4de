/*
 * Catalogues numbered error conditions for a set of server components. Each component has its own
 * nested enum that pairs an integer error code with a message and carries one module code and
 * module name for all its constants. When the class is first initialized, a static block walks
 * twelve of those enums once and builds three lookup tables: module code to module name, module
 * code to (error code to constant name), and module code to (error code to message). The tables
 * are wrapped as unmodifiable maps and handed out through three static getters, so a caller
 * resolves a failure by first picking the module code and then the error code inside it. A
 * separate holder class keeps plain int constants for WCP codes that the tables never read.
 */
package com.adventnet.wms.servercommon.components.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds no instance state, since every member is static. It is used only through its nested types,
 * its constants and its three getters. Initializing this class runs the static block below, which
 * in turn initializes each registered nested enum.
 */
public class ComponentConstants {

    /**
     * Maps module code to module name, e.g. 103 to "WCP" and 1000 to "ZVPINTERCOMM". It is a final
     * field without an initializer, so Java rejects any change to the static block that could
     * leave it unassigned or assign it twice.
     */
    public static final Map<Integer, String> MODULEMAP;
    /**
     * Two-level table: the outer key is a module code, the inner key an error code, and the value
     * the enum constant's name. Error codes repeat across modules (every registered enum has a
     * code 1), so both keys are needed. For example, get(103).get(27) yields "SEND_DATA_FAILED"
     * while get(100).get(27) yields "EXCEPTION_IN_SYSTEM_STATS".
     */
    public static final Map<Integer, HashMap<Integer, String>> ERRORCODEMAP;
    /**
     * Same shape as ERRORCODEMAP, but the inner value is the constant's message text;
     * get(103).get(27) yields "Exception occurs while sending data". BufferedQueue and WFS_ENUM
     * constants carry empty messages, so their entries exist but hold an empty string. A null from
     * the inner get therefore means the code itself is unknown, not that the message is missing.
     */
    public static final Map<Integer, HashMap<Integer, String>> ERRORMESSAGEMAP;
    /**
     * Holds the same value that WCP_ENUM.getModuleCode() returns (103), but the two are separate
     * literals. As a compile-time constant it is copied into classes that read it when they are
     * compiled, so changing it also needs those callers recompiled.
     */
    public static final int CID_WCP = 103;

    static {
	// Built in a local HashMap and published only once every entry is in, so no reader can see
	// MODULEMAP half filled. Module codes are distinct across the registered enums, so no put here
	// overwrites another.
	HashMap<Integer,String> moduleMap = new HashMap<>();
	// Calling a nested enum's static getter first initializes that enum. Its constants are
	// created, then its moduleCode and moduleName are set, so the values read here are the
	// declared ones. If any enum fails to initialize, the error propagates out of this block and
	// ComponentConstants itself cannot be initialized.
	moduleMap.put(StatsDB.getModuleCode(),StatsDB.getModuleName());
	moduleMap.put(BufferedQueue.getModuleCode(),BufferedQueue.getModuleName());
	moduleMap.put(TES.getModuleCode(),TES.getModuleName());
	moduleMap.put(WCP_ENUM.getModuleCode(),WCP_ENUM.getModuleName());
	moduleMap.put(WFS_ENUM.getModuleCode(),WFS_ENUM.getModuleName());
	moduleMap.put(WMSLOGGER_ENUM.getModuleCode(),WMSLOGGER_ENUM.getModuleName());
	// for zvp
	moduleMap.put(ZVPINTERCOMM.getModuleCode(), ZVPINTERCOMM.getModuleName());
	// CASSANDRADB (106) and ZVPDATA (112) are not entered here or in the two tables below. A
	// lookup of either code in any of the three tables therefore returns null.
	moduleMap.put(ZVPCONFERENCE.getModuleCode(), ZVPCONFERENCE.getModuleName());
	moduleMap.put(ZVPNETWORK.getModuleCode(), ZVPNETWORK.getModuleName());
	moduleMap.put(ZVPTURN.getModuleCode(), ZVPTURN.getModuleName());
	moduleMap.put(ZVPSTREAMING.getModuleCode(), ZVPSTREAMING.getModuleName());
	moduleMap.put(ZVPARCHIVING.getModuleCode(), ZVPARCHIVING.getModuleName());
	// The unmodifiable view rejects put, remove and clear with UnsupportedOperationException. The
	// local moduleMap goes out of scope when the block ends, so the view is the only path to the
	// data.
	MODULEMAP = Collections.unmodifiableMap(moduleMap);
	

	// Each registered enum gets its own inner map, filled from values(), which returns the
	// constants in declaration order. If two constants of one enum shared an error code, the later
	// one would silently replace the earlier one; the shown enums declare each code once per enum.
	HashMap<Integer, HashMap<Integer, String>> errorCodeMap = new HashMap<Integer, HashMap<Integer, String>>();
	// The lambda below writes into this map. That is allowed because the variable is never
	// reassigned and so counts as effectively final.
	HashMap<Integer, String> statsDBMap = new HashMap<Integer, String>();
	// None of these enums overrides toString, so toString() here gives the constant's declared
	// name, the same as name(). Overriding toString in one of them would change what this table
	// stores for that module.
	Arrays.stream(StatsDB.values()).forEach((statsDB) -> {statsDBMap.put(statsDB.getErrorCode(), statsDB.toString()); });
	// The outer key is the enum's static module code, shared by all its constants, so one inner
	// map covers the whole enum.
	errorCodeMap.put(StatsDB.getModuleCode(), statsDBMap);
	
	HashMap<Integer, String> bqMap = new HashMap<Integer, String>();
	Arrays.stream(BufferedQueue.values()).forEach((bq) -> {bqMap.put(bq.getErrorCode(), bq.toString()); });
	errorCodeMap.put(BufferedQueue.getModuleCode(), bqMap);
	
	HashMap<Integer, String> tesMap = new HashMap<Integer, String>();
	Arrays.stream(TES.values()).forEach((tes) -> {tesMap.put(tes.getErrorCode(), tes.toString()); });
	errorCodeMap.put(TES.getModuleCode(), tesMap);
	
	HashMap<Integer, String> wcpMap = new HashMap<Integer, String>();
	Arrays.stream(WCP_ENUM.values()).forEach((wcp) -> {wcpMap.put(wcp.getErrorCode(), wcp.toString()); });
	errorCodeMap.put(WCP_ENUM.getModuleCode(), wcpMap);
	
	HashMap<Integer, String> wfsMap = new HashMap<Integer, String>();
	Arrays.stream(WFS_ENUM.values()).forEach((wfs) -> {wfsMap.put(wfs.getErrorCode(), wfs.toString()); });
	errorCodeMap.put(WFS_ENUM.getModuleCode(), wfsMap);
	
	HashMap<Integer, String> wmsloggerMap = new HashMap<Integer, String>();
	Arrays.stream(WMSLOGGER_ENUM.values()).forEach((wmslogger) -> {wmsloggerMap.put(wmslogger.getErrorCode(), wmslogger.toString()); });
	errorCodeMap.put(WMSLOGGER_ENUM.getModuleCode(), wmsloggerMap);
	// The zvp enums are entered in a different order from MODULEMAP. Order has no effect here,
	// because HashMap lookups go by key and its iteration order is unspecified.
	HashMap<Integer, String> zvpintercommMap = new HashMap<Integer, String>();
	Arrays.stream(ZVPINTERCOMM.values()).forEach((zvpintercomm) -> {zvpintercommMap.put(zvpintercomm.getErrorCode(), zvpintercomm.toString()); });
	errorCodeMap.put(ZVPINTERCOMM.getModuleCode(), zvpintercommMap);
	HashMap<Integer, String> zvpturnMap = new HashMap<Integer, String>();
	Arrays.stream(ZVPTURN.values()).forEach((zvpturn) -> {zvpturnMap.put(zvpturn.getErrorCode(), zvpturn.toString()); });
	errorCodeMap.put(ZVPTURN.getModuleCode(), zvpturnMap);
	HashMap<Integer, String> zvpconferenceMap = new HashMap<Integer, String>();
	Arrays.stream(ZVPCONFERENCE.values()).forEach((zvpconference) -> {zvpconferenceMap.put(zvpconference.getErrorCode(), zvpconference.toString()); });
	errorCodeMap.put(ZVPCONFERENCE.getModuleCode(), zvpconferenceMap);
	HashMap<Integer, String> zvpnetworkMap = new HashMap<Integer, String>();
	Arrays.stream(ZVPNETWORK.values()).forEach((zvpnetwork) -> {zvpnetworkMap.put(zvpnetwork.getErrorCode(), zvpnetwork.toString()); });
	errorCodeMap.put(ZVPNETWORK.getModuleCode(), zvpnetworkMap);
	HashMap<Integer, String> zvpstreamingMap = new HashMap<Integer, String>();
	Arrays.stream(ZVPSTREAMING.values()).forEach((zvpstreaming) -> {zvpstreamingMap.put(zvpstreaming.getErrorCode(), zvpstreaming.toString()); });
	errorCodeMap.put(ZVPSTREAMING.getModuleCode(), zvpstreamingMap);
	HashMap<Integer, String> zvparchivingMap = new HashMap<Integer, String>();
	Arrays.stream(ZVPARCHIVING.values()).forEach((zvparchiving) -> {zvparchivingMap.put(zvparchiving.getErrorCode(), zvparchiving.toString()); });
	errorCodeMap.put(ZVPARCHIVING.getModuleCode(), zvparchivingMap);
	// Only the outer map is wrapped. The inner values are the HashMap objects built above and get
	// returns them as they are, so a put on one of them still succeeds and changes what every
	// later caller sees.
	ERRORCODEMAP = Collections.unmodifiableMap(errorCodeMap);
	
	// Mirrors the ERRORCODEMAP construction step for step over the same twelve enums, storing
	// getErrorMessage() instead of the name. A new enum has to be added to all three blocks, or
	// the tables will disagree about which modules exist.
	HashMap<Integer, HashMap<Integer, String>> errorMessageMap = new HashMap<Integer, HashMap<Integer, String>>();
	HashMap<Integer, String> Statsdbmap = new HashMap<Integer, String>();
	// Statsdbmap is a different variable and object from statsDBMap above, since Java names are
	// case sensitive. The two tables therefore share no inner maps.
	Arrays.stream(StatsDB.values()).forEach((statsDB) -> {Statsdbmap.put(statsDB.getErrorCode(), statsDB.getErrorMessage());});
	errorMessageMap.put(StatsDB.getModuleCode(), Statsdbmap);
	
	HashMap<Integer,String> bqmap = new HashMap<Integer,String>();
	Arrays.stream(BufferedQueue.values()).forEach((bq)->{bqmap.put(bq.getErrorCode(),bq.getErrorMessage());});
	errorMessageMap.put(BufferedQueue.getModuleCode(),bqmap);

	HashMap<Integer,String> tesmap = new HashMap<Integer,String>();
	Arrays.stream(TES.values()).forEach((tes)->{tesmap.put(tes.getErrorCode(),tes.getErrorMessage());});
	errorMessageMap.put(TES.getModuleCode(),tesmap);

	HashMap<Integer,String> wcpmap = new HashMap<Integer,String>();
	Arrays.stream(WCP_ENUM.values()).forEach((wcp)->{wcpmap.put(wcp.getErrorCode(),wcp.getErrorMessage());});
	errorMessageMap.put(WCP_ENUM.getModuleCode(),wcpmap);

	HashMap<Integer,String> wfsmap = new HashMap<Integer,String>();
	Arrays.stream(WFS_ENUM.values()).forEach((wfs)-> {wfsmap.put(wfs.getErrorCode(),wfs.getErrorMessage()); });
	errorMessageMap.put(WFS_ENUM.getModuleCode(),wfsmap);

	HashMap<Integer,String> wmsloggermap = new HashMap<Integer,String>();
	Arrays.stream(WMSLOGGER_ENUM.values()).forEach((wmslogger)->{wmsloggermap.put(wmslogger.getErrorCode(),wmslogger.getErrorMessage());});
	errorMessageMap.put(WMSLOGGER_ENUM.getModuleCode(),wmsloggermap);
	HashMap<Integer,String> zvpintercommmap = new HashMap<Integer,String>();
	Arrays.stream(ZVPINTERCOMM.values()).forEach((zvpintercomm)->{zvpintercommmap.put(zvpintercomm.getErrorCode(),zvpintercomm.getErrorMessage());});
	errorMessageMap.put(ZVPINTERCOMM.getModuleCode(),zvpintercommmap);
	HashMap<Integer,String> zvpturnmap = new HashMap<Integer,String>();
	Arrays.stream(ZVPTURN.values()).forEach((zvpturn)->{zvpturnmap.put(zvpturn.getErrorCode(),zvpturn.getErrorMessage());});
	errorMessageMap.put(ZVPTURN.getModuleCode(),zvpturnmap);
	HashMap<Integer,String> zvpconferencemap = new HashMap<Integer,String>();
	Arrays.stream(ZVPCONFERENCE.values()).forEach((zvpconference)->{zvpconferencemap.put(zvpconference.getErrorCode(),zvpconference.getErrorMessage());});
	errorMessageMap.put(ZVPCONFERENCE.getModuleCode(),zvpconferencemap);
	HashMap<Integer,String> zvpnetworkmap = new HashMap<Integer,String>();
	Arrays.stream(ZVPNETWORK.values()).forEach((zvpnetwork)->{zvpnetworkmap.put(zvpnetwork.getErrorCode(),zvpnetwork.getErrorMessage());});
	errorMessageMap.put(ZVPNETWORK.getModuleCode(),zvpnetworkmap);
	HashMap<Integer,String> zvpstreamingmap = new HashMap<Integer,String>();
	Arrays.stream(ZVPSTREAMING.values()).forEach((zvpstreaming)->{zvpstreamingmap.put(zvpstreaming.getErrorCode(),zvpstreaming.getErrorMessage());});
	errorMessageMap.put(ZVPSTREAMING.getModuleCode(),zvpstreamingmap);
	HashMap<Integer,String> zvparchivingmap = new HashMap<Integer,String>();
	Arrays.stream(ZVPARCHIVING.values()).forEach((zvparchiving)->{zvparchivingmap.put(zvparchiving.getErrorCode(),zvparchiving.getErrorMessage());});
	errorMessageMap.put(ZVPARCHIVING.getModuleCode(),zvparchivingmap);
	// After this assignment all three final fields are set. The JVM makes other threads wait until
	// a class's static initialization finishes, so no caller can observe these fields unset.
	ERRORMESSAGEMAP = Collections.unmodifiableMap(errorMessageMap);
    }

    /**
     * Error catalogue with module code 100. Codes fall in the bands 1 to 5, 21 to 30 and 41 to 47.
     * Declaration order is not numeric: 29 and 30 come before 26 to 28, and 45 is last. That
     * affects only code relying on values() or ordinal(), not the code-keyed tables.
     */
    public enum StatsDB{
    	INF_PROP_FILE_NOT_FOUND(1,"influxstats properties file not found"),
    	STATSCONF_NOT_INITIALIZED(2,"StatsConf not initialized"),
    	STATRECORD_MALFORMED(3,"StatRecord is malformed"),
    	STATRECORD_NOT_INITIALIZED(4,"StatRecord is not initialized"),
    	STATRECORD_COL_HEADER_MALFORMED(5,"Error in addKeyBytes"),

    	/**
    	 * Starts the 21 band; codes 6 to 20 are unassigned, so inner lookups for them return null.
    	 */
    	STATRECORD_ERR_IN_ADD_DATA(21,"Error in addData"),
    	STATRECORD_OUTOFBOUNDSEXCEPTION_IN_ADD_DATA(22,"OutOfBoundsException, either array is not defined, or extra value"),
    	STATRECORD_DISPTACH_UNKNOWN_ERR(23,"Unknown error in sendData to Dispatcher method"),
    	STATRECORD_STRING_TO_BYTE_CONVERSION_ERROR(24,"String to byte conversion error"),
    	STATRECORD_SEND_DATA_TO_DISPATCHER_ERROR(25,"Error in sendData to Dispatcher"),
    	STATRECORD_ARRAY_OUT_OF_BOUNDS_EXCEPTION(29,"OutOfBoundsException, either array is not defined, or extra value"),
    	ENCODE_VALUE_EXCEPTION(30,"Encode value exception"),
        EXCEPTION_IN_STATEMENT_RESULT(26, "Error while get statementResult"),
        EXCEPTION_IN_SYSTEM_STATS(27,"Error while monitoring SystemStats"),
        EXCEPTION_IN_DISK_USAGE(28,"Error while getting size for /home folder in recordDiskUsage method"),

    	     //WMS-WFD HTTPS Client
        HTTP_FIELD_TYPE_CAST_ERR_400(41,"Unacceptable request. Writing values to a field that previously accepted different value type"),
        /**
         * Names 41 to 44 carry an HTTP status (400, 401, 404, 500), but the stored error code is
         * the 41-based number, so the table key for this one is 42, not 401.
         */
        HTTP_INFLUX_UNAUTHORIZED_ERR_401(42,"Invalid authentication credentials"),
        HTTP_DB_DOES_NOT_EXISTS_ERR_404(43,"DB not found"),
        HTTP_WRITE_IN_RP_DOES_NOT_EXISTS_ERR_500(44,"RP does not exists, or Internal Error"),
        HTTP_GET_DB_NULL(46,"Get database null"),
        HTTP_GET_MSR_NULL(47,"Get measurement null"),
        /**
         * Declared with an empty message, so a message-table lookup of (100, 45) returns an empty
         * string. As the last constant, it ends the list with the semicolon that must precede the
         * fields.
         */
        STAT_DISPATCH_MANAGER_EXCEPTION_ERROR(45,"");

    	/**
    	 * Set once by the constructor, with no setters in the shown code, so each constant keeps
    	 * its declared code and message pair.
    	 */
    	private int errorCode;
    	private String errorMessage;
    	/**
    	 * Shared by every constant rather than stored in each. Enum statics are initialized only
    	 * after all constants are built, and Java forbids an enum constructor from reading a
    	 * non-constant static like this one. Module data must therefore stay out of the
    	 * constructor.
    	 */
    	private static int moduleCode = 100;
	private static String moduleName = "StatsDB";
    	/**
    	 * Enum constructors are implicitly private. The constants listed above are the only
    	 * instances, created in declaration order during class initialization.
    	 */
    	StatsDB(int errorCode, String errorMessage){
    		this.errorCode = errorCode;
    		this.errorMessage = errorMessage;
    	}

    	/**
    	 * Returns the inner key used for this constant in both error tables; it is unique only
    	 * within this enum.
    	 */
    	public int getErrorCode() {
    	        return errorCode;
    	}

    	/**
    	 * Returns the text that ERRORMESSAGEMAP stores for this constant under (100,
    	 * getErrorCode()).
    	 */
    	public String getErrorMessage() {
    	        return errorMessage;
    	}

        /**
         * Returns "StatsDB", the value MODULEMAP stores under 100.
         */
        public static String getModuleName(){
           return moduleName;
        }

        /**
         * Static, so it is called on the type, e.g. StatsDB.getModuleCode() returns 100, which the
         * static block uses as the outer key for this enum.
         */
        public static int getModuleCode(){
            return moduleCode;
        }

    }
    /**
     * Module 101 catalogue. Every constant is constructed with an empty message, so only the name
     * and code identify a failure. Codes fall in the bands 1 to 3, 21 to 28 and 41 to 42.
     */
    public enum BufferedQueue {

	DISK_SIZE_EXCEEDED(1,""),
	DISKCONTROLLER_INIT_FAILED(2,""),
	FST_JAR_MISSING(3,""),

	FST_WRITE(21,""),
	FST_CLOSE_ON_WRITE(22,""),
	DISK_SIZE_EXDEED_ONNWRITE(23,""),
	LOCK_DATA_AVAILABLE(24,""),
	INTERRUPTED_ON_LAST_FILE(25,""),
	INTERRUPT_IF_EMPTY(26,""),
	SAVE_TO_FILE_FAIELD(27,""),
	FILE_DROPPED_FAILED_TO_SAVE(28,""),

	FST_READ(41,""),
        FST_CLOSE_ON_READ(42,"");

	/**
	 * Sits before the constructor and instance fields. After the constant list, member order has
	 * no effect here, because enum constants are always created before any other static is
	 * initialized.
	 */
	private static int moduleCode = 101;
	private static String moduleName = "BufferedQueue";

	BufferedQueue(int errorCode, String errorMessage){
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	private int errorCode;
	private String errorMessage;
    	public int getErrorCode() {
    	        return errorCode;
    	}

    	public String getErrorMessage() {
    	        return errorMessage;
    	}
	public static String getModuleName(){
	    return moduleName;
	}

	public static int getModuleCode(){
	    return moduleCode;
	}

    }
    
    /**
     * Module 102 catalogue, with codes 1 to 4, 21 to 24 and 41 to 47. TE_HANDLE_EXP (44) and
     * TE_PROCESS_EXP (45) share the same message text, so a message alone cannot tell them apart,
     * but their codes and names differ.
     */
    public enum TES{

	    TES_INITIALIZATION_FAILED(1, "TaskExecutorService Initialization failed"),
	    TM_INITIALIZATION_FAILED(2, "TaskManager Initialization failed"),
	    TE_INITIALIZATION_FAILED(3, "TaskEngine Initialization failed"),

	    TASK_NOT_FOUND(4, "WMSTask Class not found"),

	    //TaskManager
	    TM_DELEGATE_FAILED(21, "Failed to delegate the event"),
	    TM_CHAIN_FAILED(22,"Failed to chain the event"),

	    //TaskEngine
	    TE_HANDLE_STOPPED(23,"TaskEngine is stopped from taking new event"),
	    TE_CHAIN_STOPPED(24, "TaskEngine is stopped for chaining new event"),
	    
	    //TaskQueueGroup
	    TASKQUEUEGROUP_EXCEPTION(41,"Exception While Processing in TES"),
	    WMS_QUEUE_SCHEDULER_EXCEPTION(42,"Exception While Processing in WMS Queue Scheduler"),
	    TE_HANDLE_ERR(43,"Thread killed because of Error while processing"),
	    TE_HANDLE_EXP(44,"Exception occured while processing"),
	    TE_PROCESS_EXP(45,"Exception occured while processing"),
            INVALID_TASK(46, "Event opr is invaild"),
            WMS_QUEUE_SCHEDULER_ERROR(47, "Error While Processing in WMS Queue Scheduler");


	/**
	 * Module code 102, the outer key for this enum in all three tables.
	 */
	private static int moduleCode = 102;
	private static String moduleName = "TES";

	TES(int errorCode, String errorMessage){
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	private int errorCode;
	private String errorMessage;
    	public int getErrorCode() {
    	        return errorCode;
    	}

    	public String getErrorMessage() {
    	        return errorMessage;
    	}

	public static String getModuleName(){
	    return moduleName;
	}

	public static int getModuleCode(){
	    return moduleCode;
	}

    }

    /**
     * Module 103 catalogue for WCP. Codes run 1 to 13, 21 to 40, 41 to 54 and 61 to 63, with no
     * gaps inside each run and no repeats, so every constant gets its own entry in both error
     * tables.
     */
    public enum WCP_ENUM{
 
	WCP_NOT_INITIALIZED(1,"WCP is not initialised"),
	SESSION_MANAGER_NOT_INITIALIZED(2,"WCP SessionManager is not initialised"),
	CONNECTION_POOL_NOT_INITIALIZED(3,"WCPConnPool Not Initialized"),
	SEEDS_EMPTY(4,"Seeds map is empty"),
	GETTING_SEEDS_MAP(5,"Exception occurs while getting seeds from admin"),
	UPDATE_CONNECTIONS(6,"Exception occurs while refersh seeds"),
	CREATE_CONNECTIONS(7,"Exception occurs when creating startup connections"),
	CREATE_CONNECTION_FAILED(8,"Create connection failed due to Ip not present in the seeds map"),
	CREATE_CONNECTION_FAILED_MAX_LIMIT_REACHED(9,"Create new connection failed due to max connections limit exceeds"),
	EXCEPTION_IN_GET_ACCESS_TOKEN(10,"Exception occurs while getting access token"),
	EXCEPTION_IN_VERIFY_ACCESS_TOKEN(11,"Exception occurs while verifying access token"),
	WCP_SECURITY_FAILED(12,"WCP Security check failed while creating connection"),
	EXCEPTION_IN_VERIFY_ACCESS_TOKEN_FOR_API(13,"Exception occurs while verifying access token for API"),

	NO_VALID_SESSION_FOUND_ON_NOTIFY(21,"No valid session found to send notify packet"),
	NO_VALID_SESSION_FOUND_ON_META(22,"No valid session found to send meta packet"),
	NO_VALID_SESSION_FOUND_ON_CONTROL(23,"No valid session found to send control packet"),
	NO_VALID_SESSION_FOUND_ON_RESPONSE(24,"No valid session found to send response packet"),
	SEND_DATA_WCP_NOT_INITIALIZED(25,"SendData failed due to WCP not initialised"),
	SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED(26,"Session Manager not initialised"),
	SEND_DATA_FAILED(27,"Exception occurs while sending data"),
	SEND_REQUEST_FAILED(28,"Exception occurs while sending request"),
	SEND_BROADCAST_REQUEST_FAILED(29,"Exception occurs while sending broadcast request"),
	SESSION_ID_NULL(30,"Session id is null while sending data"),
	INVALID_PACKET_TYPE_SENT_FROM_CLIENT(31,"Invalid packet type sent from the client"),
	INVALID_PACKET_TYPE_RECEIVED_IN_CLIENT(32,"Receieved invalid packet type in client"),
	INVALID_PACKET_TYPE_SENT_FROM_SERVER(33,"Invalid packet type sent from the server"),
	INVALID_PACKET_TYPE_RECEIVED_IN_SERVER(34,"Invalid packet type received in the server"),
	INVALID_ACK_PACKET_TYPE_SENT_FROM_CLIENT(35,"Invalid ack packet type received sent from the client"),
	INVALID_ACK_PACKET_TYPE_RECEIVED_IN_CLIENT(36,"Invalid ack packet type received in the client"),
	INVALID_ACK_PACKET_TYPE_RECEIVED_IN_SERVER(37,"Invalid ack packet type received in the server"),
	SEND_CB_REQUEST_FAILED(38,"Exception occurs while sending CBRequest"),
	SEND_CONTROL_PACKET_FAILED(39,"Exception occurs while sending control packet"),
	SEND_DATA_TO_DC_FAILED_ONDEMAND(40,"SendDataToDc failed. Trying to send via on demand connection pool"),

	CLOSE_UN_APPROVED_CONNECTION(41,"Exception occurs while closing un approved connection"),
	ON_CLOSE_FAILED(42,"Exception occurs while OnClose connection"),
	RECONNECTION_FAILED(43,"Exception occurs while reconnecting"),
	IP_NOT_PRESENT_IN_SEEDS_MAP(44,"Ip is not present in the seeds map - sendData failed"),
	QUEUE_NOT_PRESENT_FOR_IP(45,"BufferedQueue is not available for Ip"),
	EXCEPTION_IN_DATA_FILTER(46,"Exception occurs in doFilterForData"),
	EXCEPTION_IN_REQUEST_FILTER(47,"Exception occurs in doFilterForRequest"),
	EXCEPTION_IN_DATA_LISTENER(48,"Exception occurs in onMessage - wcp listener"),
	EXCEPTION_IN_REQUEST_SERVLET(49,"Exception occurs in wcpService - wcp servlet"),

	CB_LISTENER_NOT_FOUND(50,"Call back listener not found for the given context"),
	LISTENER_NOT_FOUND(51,"listener not found for the given context"),
	WRITE_INVOKED_AFTER_RESPONSE_STREAM_CLOSED_API(52,"Write invoked after response stream closed - WCPAPIListener"), 
	WRITE_INVOKED_AFTER_RESPONSE_STREAM_CLOSED_SRV(53,"Write invoked after response stream closed - WCPSrvListener"),
	WRITE_INVOKED_AFTER_RESPONSE_STREAM_CLOSED_AR(54,"Write invoked after response stream closed - WCPARListener"),
	/**
	 * After 54 the codes jump to 61, leaving 55 to 60 unassigned and absent from the tables.
	 */
	SEND_META_PACKET_FAILED(61,"Exception occurs while sending meta packet"),
	SEND_CB_NOTIFY_TO_API_FAILED(62,"Exception occurs while sending notify data to api"),
	SEND_CB_NOTIFY_FAILED(63,"Exception occurs while sending CB Notify");

	/**
	 * Same number as the outer CID_WCP constant. The two are independent literals, so changing one
	 * leaves the other as it was.
	 */
	private static int moduleCode = 103;
	private static String moduleName = "WCP";
	WCP_ENUM(int errorCode, String errorMessage){
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	private int errorCode;
	private String errorMessage;
    	public int getErrorCode() {
    	        return errorCode;
    	}

    	public String getErrorMessage() {
    	        return errorMessage;
    	}

	public static String getModuleName(){
	    return moduleName;
	}

	public static int getModuleCode(){
	    return moduleCode;
	}

    }

    /**
     * Plain int constants that the static block and the tables never read. Each value is its own
     * literal, independent of WCP_ENUM even where the names match. Like CID_WCP, these are
     * compile-time constants that are inlined into callers when those callers are compiled.
     */
    public static class WCP{

	    //API - WCPConnectionPoolImpl
	    public static final int WCP_NOT_INITIALIZED = 1;
	    public static final int SESSION_MANAGER_NOT_INITIALIZED = 2;
	    public static final int SEEDS_EMPTY=3;
	    public static final int GETTING_SEEDS_MAP=4;
	    public static final int UPDATE_CONNECTIONS=5;
	    public static final int CREATE_CONNECTIONS=6;

	    //API and Server - Session Manager
 	    public static final int NO_VALID_SESSION_FOUND_ON_NOTIFY = 21;
	    public static final int NO_VALID_SESSION_FOUND_ON_META = 22;
	    public static final int NO_VALID_SESSION_FOUND_ON_CONTROL = 23;
	    public static final int NO_VALID_SESSION_FOUND_ON_RESPONSE = 24;
	    public static final int SEND_DATA_WCP_NOT_INITIALIZED=25;
	    public static final int SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED=26;
	    public static final int SEND_DATA_FAILED = 27;
	    public static final int SEND_REQUEST_FAILED = 28;
	    public static final int SEND_BROADCAST_REQUEST_FAILED = 29;
	    public static final int SESSION_ID_NULL = 30;
	    public static final int INVALID_PACKET_TYPE_SENT_FROM_CLIENT = 31;
	    public static final int INVALID_PACKET_TYPE_RECEIVED_IN_CLIENT = 32;
	    public static final int INVALID_PACKET_TYPE_SENT_FROM_SERVER = 33;
	    public static final int INVALID_PACKET_TYPE_RECEIVED_IN_SERVER = 34;
	    public static final int INVALID_ACK_PACKET_TYPE_SENT_FROM_CLIENT = 35;
   	    public static final int INVALID_ACK_PACKET_TYPE_RECEIVED_IN_CLIENT = 36;
	    public static final int INVALID_ACK_PACKET_TYPE_RECEIVED_IN_SERVER = 37;
	   
	    //API and Server - Buffered Queue
	    public static final int CLOSE_UN_APPROVED_CONNECTION=41;
	    public static final int ON_CLOSE_FAILED=42;
	    public static final int RECONNECTION_FAILED=43;
	    public static final int IP_NOT_PRESENT_IN_SEEDS_MAP=44;
	    public static final int QUEUE_NOT_PRESENT_FOR_IP=45;

    }

    /**
     * Module 105 catalogue, with codes in the bands 1 to 4, 11 to 13, 21 to 23, 31 to 33 and 41.
     * Several names also appear in CASSANDRADB, sometimes with the same code (22 for
     * INVALID_QUERY_EXCEPTION) and sometimes not (41 here versus 61 for UNHANDLED_EXCEPTION). Only
     * the module code tells them apart.
     */
    public enum WMSLOGGER_ENUM{

	WMSLOGGER_NOT_INITIALIZED(1,"WmsLogger Not Initialised"),
	FAILED_TO_LOAD_CONF(2,"Unable to find wmslogger.conf file"),
	SESSION_INITIALISATION_FAILED(3,"Error creating a session"),
	ERROR_VALIDATE_GACKEY(4,"Error validating GAC key"),
	
	UNAVAILABLE_EXCEPTION(11,"cassandra ip reached down state"),
	NO_HOST_AVAILABLE_EXCEPTION(12,"No cassandra ips available"),
	AUTHENTICATION_EXCEPTION(13,"Authentication Error, scheduled retry"),
	
	MISSING_PARAM(21,"Logs with null values"),
    	INVALID_QUERY_EXCEPTION(22, "Invalid Query"),
    	WRITE_TIMEOUT_EXCEPTION(23, "Write timeout"),
    	
    	READ_TIMEOUT_EXCEPTION(31, "Read Timeout"),
    	QUERY_EXECUTION_EXCEPTION(32, "Error while executing query"),
   	ERROR_WHILE_FETCHING_LOGS(33, "Error while fetching logs"),

    	UNHANDLED_EXCEPTION(41,"Unhandled Exception");

	/**
	 * Module code 105 is the outer key for this enum; WFS_ENUM further down holds 104, so module
	 * codes are not in declaration order.
	 */
	private static int moduleCode = 105;
	private static String moduleName = "WMSLOGGER";

	WMSLOGGER_ENUM(int errorCode, String errorMessage){
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	private int errorCode;
	private String errorMessage;
    	public int getErrorCode() {
    	        return errorCode;
    	}

    	public String getErrorMessage() {
    	        return errorMessage;
    	}
	public static String getModuleName(){
	    return moduleName;
	}

	public static int getModuleCode(){
	    return moduleCode;
	}

    }

    /**
     * Module 104 catalogue. Every constant carries an empty message, and the codes run 1 to 6, 11
     * to 18, 21 to 23 and 31 to 37.
     */
    public enum WFS_ENUM {

        WFS_NOT_INITIALIZED(1,""),
        WFS_CONF_NOTINITIALIZE(2,""),
        WFS_CASSANDRA_NOTINITIALIZE(3,""),
        WFS_DFS_NOTINITIALIZE(4,""),
        WFS_INFLUXSTATS_NOTINITIALIZE(5,""),
        WFS_CONF_ERROR(6,""),

        WFS_CLEANUP_FAILED(11,""),
        WFS_BLOCKID_NULL(12,""),
        WFS_LOAD_FAILURE(13,""),
        WFS_DELETE_FAILURE(14,""),
        WFS_DELETE_SCOPEID_NULL(15,""),
        WFS_SAVE_EXCEPTION(16,""),
        WFS_READ_FAILURE(17,""),
        WFS_GETWFD_FAILURE(18,""),

        DFS_READ_FAILED(21,""),
        DFS_WRITE_FAILED(22,""),
        DFS_DELETE_FAILED(23,""),

        WFS_CASSANDRA_GETLIST_FAILED(31,""),
        WFS_CASSANDRA_INSERT_FAILED(32,""),
        WFS_CASSANDRA_DELETE_FAILED(33,""),
        WFS_CASSANDRA_ATTIC_INSERT_FAILED(34,""),
        WFS_CASSANDRA_ATTIC_DELETE_FAILED(35,""),
        WFS_CASSANDRA_GETFILELIST_FAILED(36,""),
        WFS_CASSANDRA_GETATTICLIST_FAILED(37,"");

        /**
         * Module code 104 and name "WFS" are what MODULEMAP pairs for this enum.
         */
        private static int moduleCode = 104;
        private static String moduleName = "WFS";

        WFS_ENUM(int errorCode, String errorMessage){
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        private int errorCode;
        private String errorMessage;
        public int getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public static String getModuleName(){
            return moduleName;
        }

        public static int getModuleCode(){
            return moduleCode;
        }

    }

    /**
     * Module 106 catalogue. The explicit static is redundant, since nested enums are implicitly
     * static. The static block does not register it, so its constants are reached only directly
     * through getErrorCode, getErrorMessage and its static getters.
     */
    public static enum CASSANDRADB {
    //Connection Pool initialisation errors
    	COMPRESSION_JAR_NOT_PRESENT(1,"JAR required for compression option not present"),
    	AUTHENTICATION_FAILURE(2, "Authentication failed when connecting to cluster"),
    	SESSION_INITIALISATION_FAILED(3, "Error creating a session"),
    	
   //Query errors
    	QUERY_VALIDATION_EXCEPTION(21, "Error occurred during validation of query passed"),
    	INVALID_QUERY_EXCEPTION(22, "Invalid Query"),
    	WRITE_TIMEOUT(23, "Write timeout"),
    	READ_TIMEOUT(24, "Read Timeout"),
    	UNSUPPORTED_FEATURE_IN_PROTOCOL_VERSION(25, "Unsupported feature in the protocol version used"),
    	QUERY_EXECUTION_EXCEPTION(26, "Error while executing query"),
    	NO_HOST_AVAILABLE_EXCEPTION(27, "No cassandra ips available"),
    	
   //Connection closing errors
    	FAILED_SESSION_CLOSE(41, "Failed to close the connection to the session"),
    	FAILED_CLUSTER_CONNECTION_CLOSE(42, "Failed to close connection to the cluster"),

    	//general
    	UNHANDLED_EXCEPTION(61,"Unhandled Exception");
    	
    	/**
    	 * Declared as 106, but none of the three tables has an entry under that key.
    	 */
    	private static int moduleCode = 106;
    	private static String moduleName = "CassandraDB";

    	CASSANDRADB(int errorCode, String errorMessage){
    		this.errorCode = errorCode;
    		this.errorMessage = errorMessage;
    	}

    	private int errorCode;
    	private String errorMessage;
        	public int getErrorCode() {
        	        return errorCode;
        	}

        	public String getErrorMessage() {
        	        return errorMessage;
        	}
    	public static String getModuleName(){
    	    return moduleName;
    	}

    	public static int getModuleCode(){
    	    return moduleCode;
    	}

    }
    
   /**
    * Module 1000 catalogue with consecutive codes 1 to 15, so each of its inner maps holds exactly
    * fifteen entries.
    */
   public enum ZVPINTERCOMM{
           
           INTC_NO_FILE_DATA(1,"InterComm No File Data"),
		   INTC_CONNECT_ERROR(2,"InterComm Connect Error"),
		   INTC_CONN_INTERUPT(3,"InterComm Connect Interupt"),
		   INTC_SSL_EXCEPTION(4,"InterComm SSL Exception"),
		   INTC_CONN_WRITE_ERROR(5,"InterComm Connection Write Error"),
		   INTC_ACK_TIMEOUT(6,"InterComm Ack Timeout"),
		   INTC_CLEAR_TASK(7,"InterComm Clear Task"),
		   INTC_CONNPOOLIDLE(8,"InterComm Connect Pool Idle"),
		   INTC_HPQUEUELIMITREACHED(9,"High Priority Queue Overflow"),
		   INTC_LPQUEUELIMITREACHED(10,"Low Priority Queue Overflow"),
		   INTC_CONNECTION_ACTIVE(11,"InterComm Connection Active"),
		   INTC_CONNECTION_NOT_ACTIVE(12,"InterComm Connection Not Active"),
   		   INTC_RESPONSE_SEND_FAILURE(13,"InterComm Respond send Failure"),
		   INTC_REQUEST_SEND_FAILURE(14,"InterComm Request send Failure"),
		   INTC_REQUEST_EXPIRY(15,"InterComm Request Expiry");
		  
   
        private static int moduleCode = 1000;
        private static String moduleName = "ZVPINTERCOMM";
        
        ZVPINTERCOMM(int errorCode,String errorMessage){
                this.errorCode =errorCode;
                this.errorMessage = errorMessage;
                }
        
        private int errorCode;
        private String errorMessage;
        public int getErrorCode(){
                return errorCode;
        }
        public String getErrorMessage() {
                return errorMessage;
        }
        public static String getModuleName(){
        return moduleName;
        }

        public static int getModuleCode(){
              return moduleCode;
        }

}
        /**
         * Module 1001 catalogue. Codes are grouped by hundreds, as the comments in the list mark:
         * 1 to 24, 100 to 116, 201, 300 to 302 and 401. A code's band alone shows its group; for
         * example 301 falls in the callback band.
         */
        public enum ZVPCONFERENCE{
        		//Media Errors
	        	MEDIA_INITIATE_ERROR(1,"Media Initiate Exception"),
                        MEDIA_REDIS_ERROR(2,"Media Redis Exception"),
                        MEDIA_GETAMS_ERROR(3,"Media Get Ams IP Exception"),
                        MEDIA_JOIN_ERROR(4,"Join Message Not Sent To Ams"),
                        MEDIA_INITIATE_AMS_ERROR(5,"Media Init To Ams Ext Failed"),
                        AMS_JOIN_UNNOTIFIED_ERROR(6,"Ams Join Unnotified Error"),
                        MEDIA_IPLOCATION_ERROR(7,"Media IP Localtion Url Failed"),
                        AMS_INITIATE_FAILURE(8,"Ams Initiate Failure"),
                        AMS_GETAMSIP_ERROR(9,"Ams GetamsIp Error"),
                        AMS_JOIN_FAILURE(10,"Ams Join Failure"),
                        MEDIA_IP_ALLOCATE_ERROR(11,"Media External IP Allocation Failure"),
                        MEDIA_GRID_PAGE_DETAIL_ERROR(12,"Media Update Grid Page Details Error"),
                        MEDIA_OFFER_ERROR(13,"Media Offer Error"),
			MEDIA_HANDLE_ANSWER_ERROR(14,"Media Handle Answer Error"),
			MEDIA_GENERATE_OFFER_ERROR(15,"Media Generate Offer Error"),
			MEDIA_HANDLE_CLOSE_SESSION_ERROR(16,"Media Error On Handle Close Session"),
			MEDIA_CLOSE_SESSION_ERROR(17,"Media Close Session Error"),
			MEDIA_HANDLE_END_SCREENSHARE_ERROR(18,"Media End Screenshare Exception"),
			MEDIA_INITIATE_SCREENSHARE_ERROR(19,"Media Init Screenshare Exception"),
            MEDIA_PRECHECK_STATUS_ERROR(20,"Media Precheck Status Exception"),
            MEDIA_PRECHECK_IPS_FAILURE(21,"Media Ip Port Connection Failed"),
			DATA_SERVER_IP_ALLOCATION_FAILED(22, "Data Server Ip Allocation Failed"),
            AMS_PRECHECK_STATUS_ERROR(23,"Ams Precheck Status Error"),
			AMS_PRECHECK_PORT_FAILED(24, "Ams Precheck Port Failed"),
                        //Media Errors Ends Here

			//AmsReleatedErrors
                        MEDIA_RTPDECRYPT_ERROR(100,"Media RTP Packet Decryption Error"),
		        MEDIA_SESSION_EXPIRED(101,"Media Active Session Expired"),
			MEDIA_RTPPACKETS_STOPPED(102,"Receiving Rtcp Packet But Rtp Packets Stopped"),

                        AMS_SESSION_EXPIRED(103,"Ams Session Expired"),
                        AMS_REDIS_ERROR(104,"Ams Redis Error"),
                        AMS_DECODING_ERROR(105,"Ams Decoding Error"),
                        AMS_VOLUME_DETECTION_ERROR(106,"Ams Volume Detection Error"),
                        AMS_AUDIO_MIXING_ERROR(107,"Ams Audio Mixing Error"),
                        AMS_ENCODING_ERROR(108,"Ams Encoding Error"),
                        AMS_RTP_PACKETIZER_ERROR(109,"Ams Rtp Packetizer Error"),
			AMS_MEDIA_DISPATCHER_ERROR(110,"Ams Media Dispatcher Error"),
                        AMS_DC_DISPATCHER_ERROR(111,"Ams DC Dispatcher Error"),
                        AMS_DOWNSTREAM_EXPIRY_ERROR(112,"Ams Downstream Expiry Error"),
                        AMS_INTERCOMM_PROMISE_FAILURE(113,"Ams Intercomm Promise Failure"),
			INTERCOMM_ONREQUEST_FAILURE(114,"Intercomm OnApprequest Failure"),
                        INTERCOMM_ONRESPONSE_FAILURE(115,"Intercomm OnAppresponse Failure"),
                        EXCEPTION_IN_INTERCOMM_REQUEST_RESPONSE(116,"Exception In Intercomm Request Response"),
                        //Ams Related End
			AMS_END_FAILURE(201,"Ams End Failure"),
                        //Callback API Related Errors
                        MEDIA_END_ERROR(300,"Media End Callback Sent Due To Time Out"),
                        MEDIA_OFFER_CALLBACK_FAILED(301,"Media Offer Callback Not Sent"),
			MEDIA_CALLBACK_ERROR(302,"Media Error On Sending Callback"),
                        //callback API Related Errors Ends here
			//Fingerprint Errors
			INVALID_FINGERPRINT_ERROR(401,"Fingerprint Mismatch Session Closed");
    
        /**
         * Module code 1001. The next zvp enums use 1002 to 1004, while ZVPTURN uses 2001.
         */
        private static int moduleCode = 1001;
        private static String moduleName = "ZVPCONFERENCE";

        ZVPCONFERENCE(int errorCode,String errorMessage){
                this.errorCode =errorCode;
                this.errorMessage = errorMessage;
                }

        private int errorCode;
        private String errorMessage;
        public int getErrorCode(){
                return errorCode;
        }
        public String getErrorMessage() {
                return errorMessage;
        }
        public static String getModuleName(){
        return moduleName;
        }

        public static int getModuleCode(){
              return moduleCode;
        }

}

/*
Error for AMS Streaming
*/
        public enum ZVPSTREAMING{

                //AmsRelated
				MEDIA_INITIATE_STREAMING_ERROR(1,"Media Streaming Initiate Error"),
                /**
                 * Second constant of module 1002's catalogue. Names such as
                 * AMS_JOIN_UNNOTIFIED_ERROR and AMS_SESSION_EXPIRED repeat in ZVPCONFERENCE and
                 * ZVPARCHIVING, some with the same code and some with another. They live in
                 * separate enum types and separate inner maps, so they never clash.
                 */
                AMS_JOIN_UNNOTIFIED_ERROR(2,"Ams Join Unnotified Error"),
                AMS_INITIATE_FAILURE(3,"Ams Initiate Failure"),
                                AMS_JOIN_FAILURE(4,"Ams Join Failure"),
                /**
                 * A new band begins at 101; codes 5 to 100 are unassigned in this module, so table
                 * lookups for them return null.
                 */
                AMS_INTERCOMM_DATAFAILURE(101,"Ams Intercomm Data Failure"),
                AMS_INTERCOMM_METADATAFAILURE(102,"Ams Intercomm Meta Data Failure"),
                AMS_SESSION_EXPIRED(103,"Ams Session Expired"),
                AMS_WSS_SYNC_FAILURE(104,"Ams Wss Sync Failure"),
                AMS_CHUNK_GENERATION_STOPPED(105,"Ams Chunk Generation Stopped"),
                //AmsRelatedEnds
				AMS_END_FAILURE(201,"Ams End Failure");
                 
        /**
         * Module code 1002, the outer key for this enum in all three tables.
         */
        private static int moduleCode = 1002;
        private static String moduleName = "ZVPSTREAMING";

        ZVPSTREAMING(int errorCode,String errorMessage){
                this.errorCode =errorCode;
                this.errorMessage = errorMessage;
                }

        private int errorCode;
        private String errorMessage;
        public int getErrorCode(){
                return errorCode;
        }

        public String getErrorMessage() {
                return errorMessage;
        }
        public static String getModuleName(){
        return moduleName;
        }

        public static int getModuleCode(){
              return moduleCode;
        }

}


/*
Error for AMS Archiving
*/
        public enum ZVPARCHIVING{

	        /**
	         * First constant of module 1003's catalogue, whose codes fall in the bands 1 to 7, 101
	         * to 117, 201 to 202 and 301.
	         */
	        MEDIA_INITIATE_ARCHIVING_ERROR(1,"Media Archiving Initiate Error"),
                AMS_JOIN_UNNOTIFIED_ERROR(2,"Ams Join Unnotified Error"),
                AMS_INITIATE_POSTPROCESSING_FAILED(3,"Ams Initiate Preprocessing Failed"),
                AMS_INITIATE_FAILURE(4,"Ams Initiate Failure"),
                AMS_TRANSFER_MEDIA_FAILURE(5,"Ams Transfer Media Failure"),
                AMS_FILE_CONVERSION_FAILURE(6,"Ams File Conversion Failure"),
                AMS_JOIN_FAILURE(7,"Ams Join Failure"),
                //AmsRelated
                AMS_INTERCOMM_DATAFAILURE(101,"Ams Intercomm Data Failure"),
                AMS_INTERCOMM_METADATAFAILURE(102,"Ams Intercomm Meta Data Failure"),
                AMS_SESSION_EXPIRED(103,"Ams Session Expired"),
                AMS_POSTPROCESSING_EXPIRED(104,"Ams Preprocessing Expired"),
                AMS_STORE_WRITE_FAILURE(105,"Ams Store Write Failure"),
                AMS_STORE_READ_FAILURE(106,"Ams Store Read Failure"),
                AMS_WFS_WRITE_FAILURE(107,"Ams Wfs Write  Failue"),
                AMS_WFS_DELETE_FAILURE(108,"Ams Wfs Delete Failure"),
                AMS_WFS_READ_FAILURE(109,"Ams Wfs Read Failure"),
                AMS_GENERATE_FILEFORMAT_FAILURE(110,"Ams Generate Fileformat Failure"),
	       	    AMS_DFS_WRITE_FAILURE(111,"Ams Dfs Write Failure"),
	       	    AMS_DFS_DELETE_FAILURE(112,"Ams Dfs Write Failure"),
	       	    AMS_ARCHIVE_DELETE_FAILURE(113,"Ams Archive Delete Failure"),
                AMS_ENCRYPTION_FAILURE(114,"Ams Encryption Failure"),
                AMS_POSTPROCESSING_FAILURE(115,"Ams Post Processing Failure"),
                AMS_NODATA_ARCHIVING_SESSION(116,"Ams No Data Archiving Session"),
                AMS_NODATA_POSTPROCESSING_SESSION(117,"Ams No Data Post Processing Session"),

				//AmsRelatedEnds
				AMS_END_FAILURE(201,"Ams End Failure"),
				AMS_TIMEOUT_ON_END_CONTROLPACKET(202,"Ams Timeout On End Control Packet"),

                 //Callback API Related Errors
                 AMS_ARCHIVE_CALLBACK_FAILURE(301,"Ams Archive Callback Failure");
                 //callback API Related Errors Ends here

        private static int moduleCode = 1003;
        /**
         * Paired with module code 1003, set just above; MODULEMAP maps 1003 to this text.
         */
        private static String moduleName = "ZVPARCHIVING";

        ZVPARCHIVING(int errorCode,String errorMessage){
                this.errorCode =errorCode;
                this.errorMessage = errorMessage;
                }

        private int errorCode;
        private String errorMessage;
        public int getErrorCode(){
                return errorCode;
        }

        public String getErrorMessage() {
                return errorMessage;
        }
        public static String getModuleName(){
        return moduleName;
        }

        public static int getModuleCode(){
              return moduleCode;
        }

}

        /**
         * Module 1004 catalogue with a single constant, so its inner maps each hold one entry,
         * under code 1.
         */
        public enum ZVPNETWORK{

            PRECHECK_PORT_FAILED(1,"Ams precheck port failure");

        private static int moduleCode = 1004;
        private static String moduleName = "ZVPNETWORK";

        ZVPNETWORK(int errorCode,String errorMessage){
                this.errorCode =errorCode;
                this.errorMessage = errorMessage;
                }

        private int errorCode;
        private String errorMessage;
        public int getErrorCode(){
                return errorCode;
        }
        public String getErrorMessage() {
                return errorMessage;
        }
        public static String getModuleName(){
        return moduleName;
        }

        public static int getModuleCode(){
              return moduleCode;
        }

        }

        /**
         * Module 112 catalogue, numbered outside the 1000 series of the other zvp enums. The
         * static block does not register it, so its codes appear in none of the tables.
         */
        public enum ZVPDATA{

                CLOSING_QUEUE_FLOODED_SESSION(1,"Closing inactive sessions"),
                ZVPDATA_PRECHECK_IPS_FAILURE(2,"ZVPDATA PreCheck IP Port Connection Failure"),
                ZVPDATA_PRECHECK_STATUS_ERROR(3,"ZVPDATA PreCheck Status Exception"),
                
                UNABLE_TO_REGENERATE_DATACHUNK(51,"Unable to regenerate data chunks"),
                REMOVE_SCTPPACKET_EXCEPTION(52,"Exception in removeSCTPPacket"),
                PROCESS_SCTPPACKET_EXCEPTION(53,"Exception in processSCTPPacket"),
                SEND_MEXPACKETTOCLIENT_EXCEPTION(54,"Exception in sendMEXPacketToClient"),
                ISC_MEXPACKET_DROPPING(55,"InterServer Notification Drop"),
                /**
                 * Code 101 stands alone in its band, with 56 to 100 unassigned before it.
                 */
                UNKNOWN_SCTPPACKET(101,"Unknown SCTP Packet");

        private static int moduleCode = 112;
        private static String moduleName = "ZVPDATA";

        ZVPDATA(int errorCode,String errorMessage){
                this.errorCode =errorCode;
                this.errorMessage = errorMessage;
                }

        private int errorCode;
        private String errorMessage;
        public int getErrorCode(){
                return errorCode;
        }
        public String getErrorMessage() {
                return errorMessage;
        }
        public static String getModuleName(){
        return moduleName;
        }

        public static int getModuleCode(){
              return moduleCode;
        }

        }

        /**
         * Module 2001 catalogue with codes 1 to 3.
         */
        public enum ZVPTURN{

                TURN_PORT_ALLOCATION_FAILED(1,"ZVPTurn Port Allocation Failure"),
                TURN_PRECHECK_IPS_FAILURE(2,"ZVPTurn Precheck IPs Failure"),
                TURN_PRECHECK_STATUS_ERROR(3,"ZVPTurn Precheck Status Error");

        private static int moduleCode = 2001;
        private static String moduleName = "ZVPTURN";

        ZVPTURN(int errorCode,String errorMessage){
                this.errorCode =errorCode;
                this.errorMessage = errorMessage;
                }

        private int errorCode;
        private String errorMessage;
        public int getErrorCode(){
                return errorCode;
        }
        public String getErrorMessage() {
                return errorMessage;
        }
        public static String getModuleName(){
        return moduleName;
        }

        public static int getModuleCode(){
              return moduleCode;
        }

        }
     /**
      * Returns the same unmodifiable map on every call, with no copy made, so any attempt to add
      * an entry through it throws.
      */
     public static Map<Integer,String> getModuleCodeMap(){
	    return MODULEMAP;
     }

     /**
      * Returns the shared unmodifiable outer map. A two-step lookup such as
      * getErrorCodeMap().get(1004).get(1) yields "PRECHECK_PORT_FAILED". An unregistered module
      * code returns null from the first get, and chaining the second get then throws
      * NullPointerException.
      */
     public static Map<Integer, HashMap<Integer, String>> getErrorCodeMap()
     {
	    return ERRORCODEMAP;
     }
	 
	/**
	 * Same lookup shape as getErrorCodeMap, but the result is message text; for example
	 * get(2001).get(3) gives "ZVPTurn Precheck Status Error".
	 */
	public static Map<Integer, HashMap<Integer, String>> getErrorMessageMap()
     {
	    return ERRORMESSAGEMAP;
     }  
}
