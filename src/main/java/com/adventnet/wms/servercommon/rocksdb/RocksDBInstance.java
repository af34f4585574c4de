/*
 * Wraps one RocksDB database directory behind a RocksDBAdapter and maps each configured column
 * family to a WDBRecordBinding that turns string keys and objects into bytes. The constructor
 * creates the data directory, opens the adapter, and then reads a per-database .cf properties file
 * to register bindings and create column families, so every keyed operation depends on that setup.
 * put, get and delete look up the binding for the column family, convert the key and value, and
 * call the adapter. When WDB stats are enabled, they also report timings to StatsDB. The remaining
 * methods pass backup, flush, file-deletion and transaction-log work straight to the adapter.
 */
package com.adventnet.wms.servercommon.rocksdb;

import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;
import com.adventnet.wms.servercommon.wdb.engine.WDBRecordBinding;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.rocksdb.BackupEngine;
import org.rocksdb.RocksDBException;
import org.rocksdb.TransactionLogIterator;

public class RocksDBInstance {
   
    private static Logger logger = Logger.getLogger(RocksDBInstance.class.getName());
    private final static String WDBTYPE = "rocksdb";
   
    private String dbName = null;
    /**
     * Built once in the constructor and always ends with a separator; it is public and is also
     * returned by getDBDataDir.
     */
    public  String rocksDBDataDir = null;
    private RocksDBAdapter rocksDB = null;
    private boolean isClosed = false;
    private boolean recordStats = false;
    /**
     * Maps each column family name to its binding and is filled only in the constructor; its key
     * set is also the list of column families that recordDBInfo reports.
     */
    private ConcurrentHashMap<String, WDBRecordBinding> binding = new ConcurrentHashMap<>(); // No I18n

   
    /**
     * Any failure is logged as SEVERE and rethrown unchanged, so no partly built instance is
     * returned. Failures include a null dbName, a directory that cannot be set up, an adapter that
     * cannot open, and a binding class that cannot be loaded, instantiated or cast.
     */
    public RocksDBInstance(String dbName, boolean recordStats) throws Exception {
       
        try {
            this.recordStats = recordStats;
            this.dbName = dbName;
           
            //RocksDB home 
            if (dbName.equals("rocksdbfiles"))
            {
                rocksDBDataDir = ServerUtil.dataHome + File.separator + dbName + File.separator; // No I18n
            }
            else
                {
                rocksDBDataDir = ServerUtil.dataHome + File.separator + WDBTYPE + File.separator + dbName + File.separator; // No I18n
            }
            File dir = new File(rocksDBDataDir);
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }
            // Whether the path exists after mkdirs is what decides success, since the mkdirs
            // result itself is not checked.
            if (!dir.exists()) {
                throw new Exception("Unable to setup rocksdb data home "+ ServerUtil.dataHome +" for db=" + dbName);
            }
            
            logger.log(Level.INFO,"Initializing RocksDB Database dbName={0}", dbName); 
            
            // Instanciate Rocksdb Adaptor
            rocksDB = new RocksDBAdapter(recordStats);
            if(!rocksDB.open(rocksDBDataDir))
            {
                throw new Exception("RocksDB failed to initialize - Unable to open rocksdb directory");
            }
            
            //load bindclass
            Properties dbconf = ServerUtil.getProperties(RocksDBManager.ROCKSDB_CONF_FILE_DIR + dbName + File.separator + dbName +".cf"); //No I18n
            for(Enumeration<?> e = dbconf.propertyNames(); e.hasMoreElements();) {
                String cfName = (String)e.nextElement();
                String bindClass = (String)dbconf.get(cfName);
                WDBRecordBinding bindObject = (WDBRecordBinding) Class.forName(bindClass).newInstance();
                binding.put(cfName, bindObject);
                // A false result is only logged; the binding stays registered, the loop continues,
                // and the INFO line below is still written.
                if(!rocksDB.createColumnFamily(cfName))
                {
                    logger.log(Level.SEVERE, "Unable to create Column Family: {0}", cfName);
                }
                logger.log(Level.INFO, "Column Family Initialized: {0}", cfName);
            }
            logger.info("RocksDB initialized successfully");
        }
        catch(Exception exp)
        {
            logger.log(Level.SEVERE, "Unable to setup RocksDB", exp);
            throw exp;
        }
    }

    public boolean isClosed() {
        return isClosed;
    }
    
    public String getDBName() {
        return dbName;
    }
    
    public String getDBDataDir() {
        return rocksDBDataDir;
    }
    
    public RocksDBAdapter getDBAdaptor() {
        return rocksDB;
    }
    
    public WDBRecordBinding getCFRecordBinding(String cfName) {
        return binding.get(cfName);
    }

    /**
     * Returns the size in bytes of the serialized value. An unregistered cfName leaves rbind null,
     * so the NullPointerException is caught below. Like every other failure, it surfaces as a new
     * WMSException carrying only the column family and key, with the cause logged at WARNING.
     */
    public long put(String cfName, String skey, Object value) throws WMSException
    {
        try 
        {
            
            WDBRecordBinding rbind = binding.get(cfName);
            
            long startTime = System.nanoTime();
            byte[] serializedData = rbind.serialize(value);
            if(StatsConf.isWDBStatsEnabled()) {
                StatsDB.addData("wdbhits", DC.getServertype(), DC.getCluster(), WDBTYPE, dbName, cfName, "putbind", 0, System.nanoTime() -  startTime); // No I18N
            }
           
            // The timer restarts so the putdb figure covers only the adapter write, not
            // serialization.
            startTime = System.nanoTime();
            if (!rocksDB.put(cfName, rbind.getKey(skey), serializedData)) 
            {
                throw new WMSException("Unable to put record for " + cfName);
            }
            if(StatsConf.isWDBStatsEnabled()) {
                StatsDB.addData("wdbhits", DC.getServertype(), DC.getCluster(), WDBTYPE, dbName, cfName, "putdb", 1, System.nanoTime() -  startTime);  // No I18N                   
                StatsDB.addData("wdbsizemetric", DC.getServertype(), DC.getCluster(), dbName, cfName, serializedData.length);
            }
            return serializedData.length;
        } 
        catch (Exception e) 
        {
            if(StatsConf.isWDBStatsEnabled()) 
            {
                StatsDB.addData("wdbhits", DC.getServertype(), DC.getCluster(), WDBTYPE, dbName, cfName, "putfail", 1, 0); // No I18N
            }
            logger.log(Level.WARNING, "Unable to put the record from " + WDBTYPE + "; cfNsame:=" + cfName +" skey :"+ skey, e);
            throw new WMSException("Unable to put record ["+ cfName + "] ["+ skey + "]");
        }
    }

    /**
     * Reads raw bytes through the adapter using the key made by the column family's binding, then
     * hands them to the binding's deserialize. Any exception, including an unregistered cfName, is
     * counted as getfail and rethrown as a WMSException.
     */
    public Object get(String cfName, String skey) throws WMSException 
    {
        try 
        {
            WDBRecordBinding rbind = binding.get(cfName);
           
            long startTime = System.nanoTime();    
            byte[] serializedData = rocksDB.get(cfName, rbind.getKey(skey));
            if(StatsConf.isWDBStatsEnabled()) {
                StatsDB.addData("wdbhits", DC.getServertype(), DC.getCluster(), WDBTYPE, dbName, cfName, "getdb", 1, System.nanoTime() -  startTime); // No I18N
            }    
            startTime = System.nanoTime();
            Object obj = rbind.deserialize(serializedData);
            if(StatsConf.isWDBStatsEnabled()) {
                StatsDB.addData("wdbhits", DC.getServertype(), DC.getCluster(), WDBTYPE, dbName, cfName, "getbind", 0, System.nanoTime() -  startTime); // No I18N
            }
           
            return obj;
        } 
        catch (Exception e) 
        {
            if(StatsConf.isWDBStatsEnabled()) 
            {
                StatsDB.addData("wdbhits", DC.getServertype(), DC.getCluster(), WDBTYPE, dbName, cfName, "getfail", 1, 0); // No I18N
            }
            logger.log(Level.WARNING, "Unable to get the record from " + WDBTYPE + ";  cfName=" + cfName +" skey :"+ skey, e);
            throw new WMSException("Unable to get record ["+ cfName + "] ["+ skey + "]");
        }
    }

    /**
     * Deletion goes through the adapter's out method. A false return becomes an exception that the
     * catch block replaces with a WMSException naming the column family and key.
     */
    public void delete(String cfName, String skey) throws WMSException 
    {
        try 
        {
            WDBRecordBinding rbind = binding.get(cfName);
            
            long startTime = System.nanoTime();
            if (!rocksDB.out(cfName, rbind.getKey(skey))) 
            {
                throw new WMSException("Unable to delete record");
            }
            if(StatsConf.isWDBStatsEnabled()) {
                StatsDB.addData("wdbhits", DC.getServertype(), DC.getCluster(), WDBTYPE, dbName, cfName, "deletedb", 1, System.nanoTime() -  startTime); // No I18N
            }
            
        } 
        catch (Exception e) 
        {
            if(StatsConf.isWDBStatsEnabled()) 
            {
                StatsDB.addData("wdbhits", DC.getServertype(), DC.getCluster(), WDBTYPE, dbName, cfName, "deletefail", 1, 0); // No I18N
            }
            logger.log(Level.WARNING, "Unable to delete the record from " + WDBTYPE+ " " + cfName +" skey :"+ skey, e);
            throw new WMSException("Unable to delete record ["+ cfName + "] ["+ skey + "]");
        }
    }
    
    /**
     * Writes the current time in milliseconds under the fixed key verification, using the adapter
     * overload that takes no column family, and returns that timestamp string.
     */
    public String putVerificationRecord() throws Exception 
    {
        String verifyTime =   String.valueOf(System.currentTimeMillis());
       
        if (!rocksDB.put("verification".getBytes(), verifyTime.getBytes())) 
        {
            throw new Exception("verification record put failed");
        }
        return verifyTime;
    }
   
    /**
     * Reads the same fixed key through the column-family-less overload; bytes are converted with
     * the platform default charset, as in putVerificationRecord.
     */
    public String getVerificationRecord() 
    {
        try 
        {
            return new String(rocksDB.get("verification".getBytes()));
        }
        catch(Exception e)
        {
            // Any exception while reading or converting yields the four-character string null, not
            // a null reference.
            return "null";
        }
    }
    
    public boolean write(byte[] writeBatchData)
    {
        return rocksDB.write(writeBatchData);
    }
    
    public void createBackup(BackupEngine backupEngine) throws RocksDBException
    {
        rocksDB.createBackup(backupEngine);
    }
    
    /**
     * Does nothing unless the instance was built with recordStats. Otherwise it writes one
     * rocksdbstats point per registered column family with its record count and size, then one
     * point named all carrying wal_sync_micros and write_stall, all stamped with timems.
     */
    public void recordDBInfo(long timems)
    {
        if(recordStats){
            for(String colName : binding.keySet()) {
                StatsDB.addDataInstant(timems, "rocksdbstats", getDBName(), colName, rocksDB.getNumRecords(colName), rocksDB.getDBSize(colName), 0, 0);    // No I18N
            }
            HashMap<String,Double> stats = rocksDB.getStatistics();
            StatsDB.addDataInstant(timems, "rocksdbstats", getDBName(), "all", 0, 0, stats.get("wal_sync_micros"), stats.get("write_stall"));
        }    
    }
    
    public boolean flushDB() 
    {
        return rocksDB.flushDB();
    }
    
    /**
     * In RocksDB, disabling file deletions keeps obsolete files on disk until deletions are
     * enabled again, so calls need to be paired with enableFileDeletions.
     */
    public boolean disableFileDeletions()
    {
        return rocksDB.disableFileDeletions();
    }

    public boolean enableFileDeletions()
    {
        return rocksDB.enableFileDeletions();
    }

    /**
     * A sequence number like this is the starting point that getUpdatesSince accepts.
     */
    public long getLatestSequenceNumber()
    {
        return rocksDB.getLatestSequenceNumber();
    }

    /**
     * TransactionLogIterator holds native RocksDB resources, so the caller is responsible for
     * closing it.
     */
    protected TransactionLogIterator getUpdatesSince(long seqNo) throws Exception
    {
        return rocksDB.getUpdatesSince(seqNo);
    }
    
   
    public void close()
    {
        rocksDB.close();
        // Set only after the adapter's close returns without throwing.
        isClosed = true;
    }   
}
