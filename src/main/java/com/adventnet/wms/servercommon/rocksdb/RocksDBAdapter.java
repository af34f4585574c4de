/*
 * Wraps a RocksDB TransactionDB opened on one directory and offers put, get, delete and
 * serialized-batch writes on the default or a named column family, reporting failure as false,
 * null or 0 rather than throwing. The constructor builds the shared options once, and open must
 * succeed before any data call because every method goes through the rocksDB field it sets. Named
 * families are resolved through colMap, which open fills from the handles it gets back and
 * createColumnFamily extends. Package-private methods expose backups, sequence numbers and WAL
 * tailing for other classes in this package.
 */
package com.adventnet.wms.servercommon.rocksdb;

import com.adventnet.wms.common.exception.WMSException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.rocksdb.BackupEngine;
import org.rocksdb.ColumnFamilyDescriptor;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.DBOptions;
import org.rocksdb.FlushOptions;
import org.rocksdb.HistogramType;
import org.rocksdb.Options;
import org.rocksdb.ReadOptions;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.rocksdb.Statistics;
import org.rocksdb.TransactionDB;
import org.rocksdb.TransactionDBOptions;
import org.rocksdb.TransactionLogIterator;
import org.rocksdb.WriteBatch;
import org.rocksdb.WriteOptions;

public class RocksDBAdapter {

    static {
        // Loads the native RocksDB library when the class is first initialized, before the
        // constructor creates any native options object.
        RocksDB.loadLibrary();
    }

    private static Logger logger = Logger.getLogger(RocksDBAdapter.class.getName());

    /**
     * String form of the default family name, so that iterinit() can look it up in colMap under
     * the same key that open stores.
     */
    public static final String DEFAULT_COLUMN_FAMILY_NAME = new String(RocksDB.DEFAULT_COLUMN_FAMILY);

    private RocksDB rocksDB;
    private DBOptions dbOptions;
    private WriteOptions writeOptions;
    private ReadOptions readOptions;
    private TransactionDBOptions txnDBOptions;
    private HashMap<String, ColumnFamilyHandle> colMap;
    private HashMap<String, RocksIterator> iterMap;
    private Statistics dbStatistics;
    /**
     * When false, dbStatistics stays null, and getStatistics then lands in its catch and reports
     * -1 for both values.
     */
    private boolean recordStats;


    public RocksDBAdapter(boolean recordStats) {
        this.recordStats = recordStats;
        dbOptions = new DBOptions();
        dbOptions.setCreateIfMissing(true);
        // Sizes RocksDB's background flush and compaction threads to a total of 40.
        dbOptions.setIncreaseParallelism(40);
        dbOptions.setMaxTotalWalSize(2147483648L); //2GB
        dbOptions.setMaxManifestFileSize(2147483648L); //2GB
        if(recordStats){
            dbStatistics = new Statistics();
            dbOptions.setStatistics(dbStatistics);
        }
        readOptions = new ReadOptions();
        writeOptions = new WriteOptions();
        // The WAL stays on but is not synced per write, so a process crash keeps recent writes
        // while an OS or power failure may lose the newest ones.
        writeOptions.setDisableWAL(false);
        writeOptions.setSync(false);
        txnDBOptions = new TransactionDBOptions();
        colMap = new HashMap();
        iterMap = new HashMap();
    }

    public boolean open(String dbPath) {
        try {
            // TransactionDB.open fills this list with one handle per descriptor, in descriptor
            // order.
            List<ColumnFamilyHandle> colHandleList = new ArrayList<>();
            List<ColumnFamilyDescriptor> colDescriptorList = new ArrayList<>();
            colDescriptorList.add(new ColumnFamilyDescriptor(RocksDB.DEFAULT_COLUMN_FAMILY));
            // These Options are only needed to list the existing families on disk and are closed
            // right after to free their native memory.
            Options options = new Options();
            for (byte[] colName: RocksDB.listColumnFamilies(options, dbPath)) {
                colDescriptorList.add(new ColumnFamilyDescriptor(colName));
            }
            options.close();
            // The TransactionDB is held as a plain RocksDB, so all later reads and writes are
            // non-transactional calls.
            rocksDB = TransactionDB.open(dbOptions, txnDBOptions, dbPath, colDescriptorList, colHandleList);
            for(ColumnFamilyHandle colHandle: colHandleList) {
                // Decodes the name with the platform charset, matching colName.getBytes() in
                // createColumnFamily, so names round-trip as colMap keys.
                String colName = new String(colHandle.getName());
                colMap.put(colName, colHandle);
                iterMap.put(colName, null);
            }
            return true;
        } catch (RocksDBException e) {
            logger.log(Level.SEVERE, "Unable to open RocksDB", e);
            return false;
        }
    }

    /**
     * Synchronized so that two callers adding the same new name cannot both create it. A name
     * already present returns true without calling RocksDB, which makes repeat calls harmless.
     */
    public synchronized boolean createColumnFamily(String colName) {
        try {
            if (colName == null) {
                logger.log(Level.SEVERE, "Column Family Name cannot be NULL");
                return false;
            }
            if (colMap.get(colName) != null) {
                return true;
            }
            colMap.put(colName, rocksDB.createColumnFamily(new ColumnFamilyDescriptor(colName.getBytes())));
        } catch (RocksDBException e) {
            logger.log(Level.WARNING, "Unable to create column family in RocksDB", e);
            return false;
        }
        return true;
    }

    public boolean put(byte[] key, byte[] value) {
        try {
            rocksDB.put(writeOptions, key, value);
        } catch (RocksDBException e) {
            logger.log(Level.WARNING, "RocksDB put operation failed", e);
            return false;
        }
        return true;
    }

    /**
     * For an unknown colName, getColHandle logs and throws WMSException, and this method turns
     * that into false with no second log entry.
     */
    public boolean put(String colName, byte[] key, byte[] value) {
        try {
            rocksDB.put(getColHandle(colName), writeOptions, key, value);
            return true;
        } catch (RocksDBException r) {
            logger.log(Level.WARNING, "RocksDB put operation failed", r);
            return false;
        } catch (WMSException w) {
            return false;
        }
    }

    /**
     * Returns null both for a missing key and after an error, so callers cannot tell the two
     * apart.
     */
    public byte[] get(byte[] key) {
        try {
            return rocksDB.get(readOptions, key);
        } catch (RocksDBException e) {
            logger.log(Level.WARNING, "RocksDB get operation failed", e);
        }
        return null;
    }

    public byte[] get(String colName, byte[] key) {
        try {
            return rocksDB.get(getColHandle(colName), readOptions, key);
        } catch (RocksDBException r) {
            logger.log(Level.WARNING, "RocksDB get operation failed", r);
            return null;
        } catch (WMSException w) {
            return null;
        }
    }

    public boolean out(byte[] key) {
        try {
            rocksDB.delete(writeOptions, key);
            return true;
        } catch (RocksDBException e) {
            logger.log(Level.WARNING, "RocksDB delete operation failed", e);
            return false;
        }
    }

    public boolean out(String colName, byte[] key) {
        try {
            rocksDB.delete(getColHandle(colName), writeOptions, key);
            return true;
        } catch (RocksDBException r) {
            logger.log(Level.WARNING, "RocksDB delete operation failed", r);
            return false;
        } catch (WMSException w) {
            return false;
        }
    }

    /**
     * Expects the serialized contents of a WriteBatch. The rebuilt batch is closed by
     * try-with-resources, and catching Exception also turns malformed data into false.
     */
    public boolean write(byte[] writeBatchData) {
        try {
            try (WriteBatch writeBatch = new WriteBatch(writeBatchData)) {
                rocksDB.write(writeOptions, writeBatch);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Rocksdb write operation failed", e);
            return false;
        }
        return true;
    }

    /**
     * Passing true flushes the memtables before the backup, so unflushed writes are included in
     * it.
     */
    void createBackup(BackupEngine backupEngine) throws RocksDBException {
        backupEngine.createNewBackup(rocksDB, true);
    }

    long getLatestSequenceNumber(){
        return rocksDB.getLatestSequenceNumber();
    }

    /**
     * Iterates logged write batches starting at seqNo. This only works while the WAL files
     * covering seqNo still exist, which disableFileDeletions can guarantee.
     */
    TransactionLogIterator getUpdatesSince(long seqNo) throws RocksDBException {
        return rocksDB.getUpdatesSince(seqNo);
    }

    /**
     * The single lookup path for named families in the data methods. A missing name is logged
     * here, so callers can catch WMSException silently.
     */
    ColumnFamilyHandle getColHandle(String colName) throws WMSException {
        ColumnFamilyHandle colHandle = null;
        colHandle = colMap.get(colName);
        if(colHandle == null) {
            logger.warning("RocksDB Column Family doe not exist: " + colName );
            throw new WMSException("RocksDB Column Family Does not exist: " + colName);
        }
        return colHandle;
    }

    public RocksDBIteratorAdapter iterinit() {
        return iterinit(DEFAULT_COLUMN_FAMILY_NAME);
    }

    /**
     * The returned adapter wraps a fresh native iterator over one family.
     */
    public RocksDBIteratorAdapter iterinit(String colName) {
        return new RocksDBIteratorAdapter(rocksDB.newIterator(colMap.get(colName)));
    }

    public boolean flushDB() {
        // Closed in finally so that the native options object is released on both success and
        // failure.
        FlushOptions flushOptions = new FlushOptions();
        try {
            rocksDB.flush(flushOptions);
            return true;
        } catch (RocksDBException r) {
            logger.log(Level.WARNING, "RocksDB flushDB operation failed", r);
            return false;
        } finally {
            flushOptions.close();
        }
    }

    /**
     * While deletions are disabled, obsolete SST and WAL files stay on disk, for example so that
     * they can be copied or tailed.
     */
    public boolean disableFileDeletions() {
        try {
            rocksDB.disableFileDeletions();
            return true;
        } catch (Exception e) {
            logger.log(Level.WARNING, "RocksDB failed to disable file deletions");
            return false;
        }
    }

    public boolean enableFileDeletions() {
        try {
            // Passing true forces deletions back on, however many disable calls came before.
            rocksDB.enableFileDeletions(true);
            return true;
        } catch (Exception e) {
            logger.log(Level.WARNING, "RocksDB failed to enable file deletions");
            return false;
        }
    }

    public HashMap<String, Double> getStatistics(){
        HashMap<String, Double> dbStatsMap = new HashMap<>();
        try {
            // Takes the number between the first "Count: " and the next space of the histogram
            // text. For example, "Count: 12 Average: ..." gives 12.0.
            Double writeStallCount = Double.parseDouble(dbStatistics.getHistogramString(HistogramType.WRITE_STALL).split("Count: ", 2)[1].split(" ", 2)[0]);
            Double walFileSyncMicrosCount = Double.parseDouble(dbStatistics.getHistogramString(HistogramType.WAL_FILE_SYNC_MICROS).split("Count: ", 2)[1].split(" ", 2)[0]);
            dbStatsMap.put("write_stall", writeStallCount);
            dbStatsMap.put("wal_sync_micros", walFileSyncMicrosCount);
            return dbStatsMap;
        } catch (Exception e){
            // Any failure yields -1 for both stats, including a missing "Count: " or a null
            // dbStatistics.
            dbStatsMap.put("write_stall", new Double(-1));
            dbStatsMap.put("wal_sync_micros", new Double(-1));
            return dbStatsMap;
        }
    }

    public boolean close() {
        rocksDB.close();
        // Cleared so that later calls fail with a NullPointerException rather than reach a closed
        // native handle. open must run again before further use.
        rocksDB = null;
        return true;
    }

    public long getNumRecords(String colName) {
        try {
            // An estimate, not an exact count. Both an unknown family and an error return 0, which
            // looks the same as an empty family.
            return rocksDB.getLongProperty(getColHandle(colName), "rocksdb.estimate-num-keys");
        } catch (RocksDBException r) {
            logger.log(Level.WARNING, "Unable to estimate number of keys in the column family: " + colName, r);
        } catch (WMSException w) {
        }
        return 0;
    }

    public long getDBSize(String colName) {
        try {
            // Estimated bytes of live data in one family. As with getNumRecords, both an unknown
            // family and an error return 0.
            return rocksDB.getLongProperty(getColHandle(colName), "rocksdb.estimate-live-data-size");
        } catch (RocksDBException r) {
            logger.log(Level.WARNING, "Unable to estimate DB size", r);
        } catch (WMSException w) {
        }
        return 0;
    }
}
