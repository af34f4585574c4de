/*
 * Keeps a static registry of named RocksDB instances, one for each property name in wmsdb.conf
 * under the server's conf/rocksdb directory, and hands each key/value, batch-write, backup,
 * write-ahead-log and iteration call to the instance registered under the given name. Each
 * operation has an overload without a db name that targets "rocksdbfiles". initialize must run
 * before anything else, because until then the map is empty and every lookup takes the method's
 * not-registered path: an exception, false, -1, the string "null", or only a log entry. Iteration
 * runs on a new thread through DBIterator, which feeds each record to a caller's handler, and the
 * handler can reposition the iterator through a seek handle.
 */
package com.adventnet.wms.servercommon.rocksdb;

import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.rocksdb.BackupEngine;
import org.rocksdb.TransactionLogIterator;

public class RocksDBManager {
    
    private static Logger logger = Logger.getLogger(RocksDBManager.class.getName());
    protected static final String ROCKSDB_CONF_FILE_DIR = ServerUtil.serverHome+File.separator+"conf"+File.separator+"rocksdb"+File.separator;

    /**
     * Filled only by initialize and never cleared, so after close the closed instances can still
     * be looked up. A plain HashMap with no locking.
     */
    private static Map<String, RocksDBInstance> dbMap = new HashMap<String, RocksDBInstance>();
    
    /**
     * Copied from the initialize argument. Together with isInitialized it decides whether
     * recordDBInfo does anything.
     */
    private static boolean recordStats = false;
    
    public static String rocksDBDir = ServerUtil.dataHome + "rocksdbfiles"+File.separator;
    private static boolean isInitialized = false;

    /**
     * A repeat call returns true at once and keeps the first call's stats flag. Only the property
     * names are used, and their values are ignored. If one RocksDBInstance constructor throws, the
     * method returns false with isInitialized still false, but the instances built before the
     * failure stay in dbMap. If StatsConf rejects the stats definition, StatsDB is not started,
     * yet setup still reports success.
     */
    public static boolean initialize(boolean recordStatsBool) {
        if(isInitialized){
            logger.log(Level.WARNING, "RocksDB is already initialized");
            return true;
        }
        try {
            recordStats = recordStatsBool ;
            Properties dbconf =  ServerUtil.getProperties(ROCKSDB_CONF_FILE_DIR+"wmsdb.conf");
            Enumeration  e = dbconf.propertyNames();
            while (e.hasMoreElements()) {
               String dbName =  (String) e.nextElement();
               RocksDBInstance rocksDB = new RocksDBInstance(dbName, recordStatsBool);
               dbMap.put(dbName, rocksDB);
               logger.info("NS--> DB="+dbName+" initialised successfully. ");
             }
             Hashtable<String, String> statsDefs = new Hashtable<>();
             if(recordStats){
                 // Defines the "rocksdbstats" metric with dbname and colname plus the numrecords,
                 // dbsize, walsyncmicros and writestall fields that the instances report.
                 statsDefs.put("rocksdbstats", "[[\"metric\",\"rserver\",\"\",\"rocksdbstats\",true],[\"dbname\",\"colname\"],[],[\"numrecords\",\"dbsize\",\"walsyncmicros\",\"writestall\"]]");
                 if(StatsConf.loadStatsKeyDef(statsDefs)){
                     StatsDB.initialize();
                     logger.info("RocksDBManager - Influx Stats Initialized]");
                 }
             }
             isInitialized = true;
             logger.info("NS--> RocksDB initialized successfully");
             return true;
        } catch (Exception exp) {
           logger.log(Level.SEVERE, "NSERR--> Unable to setup RocksDB recordStatsBool="+recordStatsBool, exp);
           return false;
        }
    }

    public static boolean initialize() {
        return initialize(false);
    }
    
    public static long put(String cfName, String skey, Object value) throws WMSException {
    	return put("rocksdbfiles", cfName, skey, value);
    }
    
    /**
     * An unknown dbName throws WMSException naming the operation, column family and key. Otherwise
     * the instance's return value is passed back unchanged.
     */
    public static long put(String dbName, String cfName, String skey, Object value) throws WMSException {
        RocksDBInstance rocksDB = dbMap.get(dbName);
        if(rocksDB == null) throw new WMSException("DB not registered. Invalid DBName="+dbName+"; opr=put; cfName="+cfName+" skey="+skey);
        return rocksDB.put(cfName, skey, value);
    }
    
    public static Object get(String cfName, String skey)  throws WMSException {
        return get("rocksdbfiles", cfName, skey);
    }
    
    public static Object get(String dbName, String cfName, String skey)  throws WMSException {
        RocksDBInstance rocksDB = dbMap.get(dbName);
        if(rocksDB == null){
            throw new WMSException("DB not registered. Invalid DBName="+dbName+"; opr=get; cfName="+cfName+" skey="+skey);
        }
        return rocksDB.get(cfName, skey);
    }
    
    public static void delete(String cfName, String skey)  throws WMSException {
    	delete("rocksdbfiles",cfName,skey);
    }
    
    public static void delete(String dbName, String cfName, String skey)  throws WMSException {
        RocksDBInstance rocksDB = dbMap.get(dbName);
        if(rocksDB == null) throw new WMSException("DB not registered. Invalid DBName="+dbName+"; opr=delete; cfName="+cfName+" skey="+skey);
        rocksDB.delete(cfName, skey);
    }
    
    /**
     * Deletes one key at a time from the default db. If one delete throws, the loop stops, and the
     * keys already deleted stay deleted. An empty array does nothing.
     */
    public static void delete(String cfName, String[] keys) throws WMSException {
    	for (String key : keys) {
    		delete(cfName,key);
		}
    }
    
    public static void delete(String dbName, String cfName, String[] keys) throws WMSException {
    	for (String key : keys) {
    		delete(dbName,cfName,key);
		}
    }

    public static String putVerificationRecord() throws Exception {
        return putVerificationRecord("rocksdbfiles");
    }
    
    public static String putVerificationRecord(String dbName) throws Exception {
        RocksDBInstance rocksDB = dbMap.get(dbName);
        if(rocksDB == null) throw new WMSException("DB not registered. Invalid DBName="+dbName+"; opr=putVerificationRecord;");
        return rocksDB.putVerificationRecord();
    }

    public static String getVerificationRecord() {
        return getVerificationRecord("rocksdbfiles");
    }
    
    /**
     * Unlike the put variant, an unknown name does not throw. It logs and returns the four-letter
     * string "null", not a null reference.
     */
    public static String getVerificationRecord(String dbName) {
        RocksDBInstance rocksDB = dbMap.get(dbName);
        if(rocksDB == null){
            logger.severe("DB not registered. Invalid DBName="+dbName+"; opr=getVerificationRecord;");
            return "null";
        }
        return rocksDB.getVerificationRecord();
    }
    
    public static boolean write(byte[] writeBatchData) {
        return write("rocksdbfiles", writeBatchData);
    }

    /**
     * The byte array is handed to the instance as it is. An unknown db name gives false, the same
     * result a failed write would give.
     */
    public static boolean write(String dbName, byte[] writeBatchData) {
        RocksDBInstance rocksDB = dbMap.get(dbName);
        if(rocksDB == null){
            logger.severe("DB not registered. Invalid DBName="+dbName+"; opr=write;");
            return false;
        }
        return rocksDB.write(writeBatchData);
    }
    
    public static void createBackup(BackupEngine backupEngine) throws org.rocksdb.RocksDBException {
        createBackup("rocksdbfiles", backupEngine);
    }
    
    /**
     * An unknown name is logged and turned into a RocksDBException, so callers only need to handle
     * the RocksDB exception type.
     */
    public static void createBackup(String dbName, BackupEngine backupEngine) throws org.rocksdb.RocksDBException {
        RocksDBInstance rocksDB = dbMap.get(dbName);
        if(rocksDB == null){
            logger.severe("DB not registered. Invalid DBName="+dbName+"; opr=createBackup;");
            throw new org.rocksdb.RocksDBException("DB not registered. Invalid DBName="+dbName);
        }
        rocksDB.createBackup(backupEngine);
    }
    
    /**
     * Does nothing unless the manager is initialized with stats on. When it runs, it passes the
     * same timestamp to every registered instance, so their samples line up.
     */
    public static void recordDBInfo(long timems) {
        if(isInitialized && recordStats){
            Set<String> dbKeys = dbMap.keySet();
            for(String dbName: dbKeys) {
                dbMap.get(dbName).recordDBInfo(timems);
            }
        }
    }
    
    public static boolean flushDB() {
        return flushDB("rocksdbfiles");
    }
    
    public static boolean flushDB(String dbName) {
        RocksDBInstance rocksDB = dbMap.get(dbName);
        if(rocksDB == null){
            logger.severe("DB not registered. Invalid DBName="+dbName+"; opr=flushDB;");
            return false;
        }
        return rocksDB.flushDB();
    }
    
    public static boolean disableFileDeletions() {
        return disableFileDeletions("rocksdbfiles");
    }
    
    public static boolean disableFileDeletions(String dbName) {
        RocksDBInstance rocksDB = dbMap.get(dbName);
        if(rocksDB == null){
            logger.severe("DB not registered. Invalid DBName="+dbName+"; opr=disableFileDeletions;");
            return false;
        }
        return rocksDB.disableFileDeletions();
    }

    public static boolean enableFileDeletions() {
        return enableFileDeletions("rocksdbfiles");
    }
    
    public static boolean enableFileDeletions(String dbName) {
        RocksDBInstance rocksDB = dbMap.get(dbName);
        if(rocksDB == null){
            logger.severe("DB not registered. Invalid DBName="+dbName+"; opr=enableFileDeletions;");
            return false;
        }
        return rocksDB.enableFileDeletions();
    }

    public static long getLatestSequenceNumber() {
        return getLatestSequenceNumber("rocksdbfiles");
    }
    
    /**
     * Returns -1 for an unknown db name instead of throwing.
     */
    public static long getLatestSequenceNumber(String dbName) {
        RocksDBInstance rocksDB = dbMap.get(dbName);
        if(rocksDB == null){
            logger.severe("DB not registered. Invalid DBName="+dbName+"; opr=getLatestSequenceNumber;");
            return -1;
        }
        return rocksDB.getLatestSequenceNumber();
    }
    
    static TransactionLogIterator getUpdatesSince(long seqNo) throws Exception {
        return getUpdatesSince("rocksdbfiles", seqNo);
    }
    
    /**
     * Package-private, and the only lookup here that throws a checked WMSException from a method
     * that declares Exception.
     */
    static TransactionLogIterator getUpdatesSince(String dbName, long seqNo) throws Exception {
        RocksDBInstance rocksDB = dbMap.get(dbName);
        if(rocksDB == null){
            logger.severe("DB not registered. Invalid DBName="+dbName+"; opr=getUpdatesSince;");
            throw new WMSException("DB not registered. Invalid DBName="+dbName);
        }
        
        return rocksDB.getUpdatesSince(seqNo);
    }

    /**
     * The flag is cleared first, so recordDBInfo stops straight away. The instances stay in dbMap
     * after they are closed. If one close throws, the remaining instances are not closed.
     */
    public static void close() {
        isInitialized = false;
        Set<String> dbKeys = dbMap.keySet();
        for(String dbName: dbKeys) {
                  dbMap.get(dbName).close();
                  logger.info("NSRocksDB--> dbname="+dbName+" closed successfully");
        }
    }
    
    public synchronized static void iterateDB(RocksDBIteratorHandler iterHandler, String colName) {
        iterateDB("rocksdbfiles", iterHandler, colName);
    }
    
    /**
     * The class lock covers only the lookup, the creation of the iterator (done in the DBIterator
     * constructor on the caller's thread) and the start of the thread. The iteration itself runs
     * after this method returns, so a return from here does not mean the records have been
     * handled.
     */
    public synchronized static void iterateDB(String dbName, RocksDBIteratorHandler iterHandler, String colName){
        RocksDBInstance rocksDB = dbMap.get(dbName);
        if(rocksDB == null){
            logger.severe("DB not registered. Invalid DBName="+dbName+"; opr=iterateDB;");
            return ;
        }
        new Thread(new DBIterator(rocksDB, iterHandler, colName),"RocksDBIterator:"+colName).start(); 
    }
    
    
    //=============== Sync iteration ===================//
    
    public static void iterateDBSync(RocksDBIteratorHandler iterHandler, String colName){
        iterateDBSync("rocksdbfiles", iterHandler, colName);
    }
    /**
     * Not synchronized, unlike iterateDB. It blocks the caller until the worker thread finishes
     * the whole iteration.
     */
    public static void iterateDBSync(String dbName, RocksDBIteratorHandler iterHandler, String colName){
        RocksDBInstance rocksDB = dbMap.get(dbName);
        if(rocksDB == null){
            logger.severe("DB not registered. Invalid DBName="+dbName+"; opr=iterateDBSync;");
            return ;
        }
        try {
            // The FutureTask has a null result, so get() is used only to wait. run catches its own
            // exceptions, so get normally returns. This catch sees interruption of the wait and
            // failures in iterator creation, which happens before any thread starts.
            FutureTask<Void> iterateTask = new FutureTask<>(new DBIterator(rocksDB, iterHandler, colName), null);
            new Thread(iterateTask, "RocksDBIterator:"+colName).start();
            iterateTask.get();
        }catch(Exception e) {
            logger.log(Level.SEVERE, "Exeption in RocksDBManager iterateDBSync; dbName="+dbName+" colName="+colName, e);
        }
    }
    
    /**
     * Gives handlers only seek, so they can reposition the iterator but cannot advance it or close
     * it.
     */
    public static class RocksDBSeekHandle {
        private RocksDBIteratorAdapter iterator;
        
        RocksDBSeekHandle(RocksDBIteratorAdapter iterator) {
            this.iterator = iterator;
        }
        
        public void seek(String target) {
            iterator.seek(target);
        }
    }
    
    static class DBIterator implements Runnable{
        private RocksDBSeekHandle seekHandle;
        private RocksDBInstance rocksdb;
        private RocksDBIteratorAdapter iterator;
        private RocksDBIteratorHandler iterHandler;
        private String colName;
        
        public DBIterator(RocksDBInstance rocksDB, RocksDBIteratorHandler iterHandler){
            this(rocksDB, iterHandler, RocksDBAdapter.DEFAULT_COLUMN_FAMILY_NAME);
        }
        
        public DBIterator(RocksDBInstance rocksDB, RocksDBIteratorHandler iterHandler, String colName){
            this.colName =  colName;
            this.rocksdb = rocksDB;
            this.iterHandler = iterHandler;
            // The iterator is opened here, on the constructing thread, not in run. If it fails, no
            // handler callback is ever made.
            iterator = rocksDB.getDBAdaptor().iterinit(colName);
            this.seekHandle = new RocksDBSeekHandle(iterator);
        }

        @Override
        public void run() {
            Object obj;
            try
            {
                // Called before the first validity check, so the handler can seek to a start key
                // before any record is read.
                iterHandler.handleInitialized(seekHandle); 
                while(iterator.isValid()) {
                    // Values are turned back into objects by the column family's record binding.
                    // Keys are passed on exactly as the iterator returns them.
                    obj=rocksdb.getCFRecordBinding(colName).deserialize(iterator.getValue());
                    // A false return stops the loop early. A seek made inside handleRecord is
                    // followed by next(), so iteration continues from the entry after the seek
                    // position.
                    if(!iterHandler.handleRecord(iterator.getKey(),obj, seekHandle)){
                        break;  
                    }
                    iterator.next();
                }
            }
            catch(Exception e){
                logger.log(Level.WARNING,"DBIterator failed for colName="+colName, e);
                iterHandler.handleFailure();
            }
            finally {
                // Runs after a full pass, an early stop or a failure, so handleClose is always the
                // last callback. After a failure, it comes right after handleFailure.
                iterator.close();
                iterHandler.handleClose();
            }
        }
    } 
    
}
