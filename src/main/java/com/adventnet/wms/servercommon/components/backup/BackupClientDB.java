/*
 * Keeps a bounded in-memory cache of BackupObject records keyed by file path, backed by a RocksDB
 * table holding the same records. Writes go to the table first through the nested inventory helper
 * and then into the cache, and BackupClient is notified for each path put into the cache; removals
 * drop both copies. When the cache is empty, a request for head files starts a table scan that
 * refills the cache up to the configured size. Each cache or table access for a path runs
 * synchronized on a per-path lock object from one shared LockManager, which is released
 * afterwards.
 */
package com.adventnet.wms.servercommon.components.backup;

import com.adventnet.wms.servercommon.FixedHashMap;
import com.adventnet.wms.servercommon.LockManager;
import com.adventnet.wms.servercommon.components.backup.wdb.BackupObject;
import com.adventnet.wms.servercommon.rocksdb.RocksDBIteratorHandler;
import com.adventnet.wms.servercommon.rocksdb.RocksDBManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BackupClientDB {

    private static final Logger LOGGER = Logger.getLogger(BackupClientDB.class.getName());
    /**
     * Shared by every method here, including the table helpers and the scan handler, so cache and
     * table updates for one path are serialized against each other.
     */
    private static LockManager backupClientInventoryLock = new LockManager();
    /**
     * Synchronized wrapper, so size, put and remove are thread-safe. The capacity argument is read
     * from BackupConfManager once, when this class is initialized.
     */
    private static Map<String, BackupObject> cache = Collections.synchronizedMap(new FixedHashMap<String, BackupObject>(BackupConfManager.getBackupCacheSize(), 1.1f, false));
    private static final String BKP_CLIENT_TABLE = "backup_client_table_ver_1";

    /**
     * Thin wrappers around RocksDB get, put and delete on the backup client table. Each one logs
     * and swallows exceptions, so callers only see null or false on failure.
     */
    private static final class BackupClientInventory {

        public static BackupObject getRecord(String key) {
            BackupObject record = null;
            long localTime = System.currentTimeMillis();
            try {
                synchronized (backupClientInventoryLock.lock(key)) {
                    record = (BackupObject) RocksDBManager.get(BKP_CLIENT_TABLE, key);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "SM-->[BKPEXCEPTION] Exception in LocalFileSystemInventory get for key{0}, Ex:{1}", new Object[]{key, ex});
            } finally {
                backupClientInventoryLock.release(key);
            }
            return record;
        }

        public static boolean updateRecord(String key, BackupObject record) {
            long localTime = System.currentTimeMillis();
            try {
                if (record == null) {
                    return false;
                }
                synchronized (backupClientInventoryLock.lock(key)) {
                    RocksDBManager.put(BKP_CLIENT_TABLE, key, record);
                    return true;
                }
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "SM-->[BKPEXCEPTION] Exception in LocalFileSystemInventory update for key:{0}, Ex:{1}", new Object[]{key, ex});
            } finally {
                backupClientInventoryLock.release(key);
            }
            return false;
        }

        public static boolean deleteRecord(String key) {
            BackupObject record = null;
            long localTime = System.currentTimeMillis();
            try {
                // Reading first lets the method return false for a missing row instead of issuing
                // a delete. The read takes and releases the same key lock before the delete takes
                // it again.
                record = (BackupObject) getRecord(key);
                if (record == null) {
                    return false;
                }

                synchronized (backupClientInventoryLock.lock(key)) {
                    RocksDBManager.delete(BKP_CLIENT_TABLE, key);
                    return true;
                }
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "SM-->[BKPEXCEPTION] Exception in LocalFileSystemInventory delete for key:{0}, Ex:{1}", new Object[]{key, ex});
            } finally {
                backupClientInventoryLock.release(key);
            }
            return false;
        }
    }

    public static int getCacheSize() {
        return cache.size();
    }

    /**
     * Called When file is backedup. Here newest file information is stored in
     * the DB and put into cache, replacing older information if exists.
     *
     * @param filePath
     * @param obj
     */
    public static void setCache(String filePath, BackupObject obj) {
        try {
            BackupObject prevobj = BackupClientInventory.getRecord(filePath);
            // The table is written before the cache. A failed put is only logged inside
            // updateRecord, and the cache still receives the new object.
            BackupClientInventory.updateRecord(filePath, obj);
            // Cache put and notification happen in one lock hold, so other locked operations on
            // the same path cannot run between them.
            synchronized (backupClientInventoryLock.lock(filePath)) {
                cache.put(filePath, obj);
                BackupClient.notifyBackup(filePath);
            }
            backupClientInventoryLock.release(filePath);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "SM-->[BKPEXCEPTION] Error while Loading Backup List Cache from DB for filepath:{0}::Exception:{1}", new Object[]{filePath, e});
        }
    }

    /**
     * Called When data loaded from DB into cache. Puts the data into cache
     * and notifies the backup client.
     *
     * @param filePath
     * @param obj
     */
    public static void setCacheFromDB(String filePath, BackupObject obj) {
        try {
            synchronized (backupClientInventoryLock.lock(filePath)) {
                cache.put(filePath, obj);
                BackupClient.notifyBackup(filePath);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "SM-->[BKPEXCEPTION] Error while Loading Backup List Cache from DB for filepath:{0}::Exception:{1}", new Object[]{filePath, e});
        } finally {
            backupClientInventoryLock.release(filePath);
        }
    }

    /**
     * Copies at most count entries from the cache, in its own iteration order, without removing
     * them. If the cache is empty it returns an empty table and refills the cache from the
     * database for later calls, asking for configured capacity minus current size, e.g. 5000 - 0 =
     * 5000 records.
     */
    public static Hashtable<String, BackupObject> getHeadFiles(int count) {
        Hashtable<String, BackupObject> headTable = new Hashtable(count);
        if (!cache.isEmpty()) {
            try {
                Set<Map.Entry<String, BackupObject>> backupSet = cache.entrySet();
                Iterator it = backupSet.iterator();
                while (it.hasNext() && count > 0) {
                    Map.Entry<String, BackupObject> entry = (Map.Entry<String, BackupObject>) it.next();
                    headTable.put(entry.getKey(), entry.getValue());
                    count--;
                }
            } catch (Exception e) {

            }
        } else {
            loadDBData(BackupConfManager.getBackupCacheSize() - getCacheSize());
        }
        return headTable;
    }

    /**
     * Remove key from cache and DB
     *
     * @param filePath
     */
    public static Hashtable<String, String> remove(String filePath, BackupObject obj) {
        Hashtable<String, String> result = new Hashtable<String, String>();
        // The result maps the path to the string true or false. It starts as false, so an early
        // return or a caught exception reports failure.
        result.put(filePath, "false");
        try {
            BackupObject prevobj = BackupClientInventory.getRecord(filePath);
            if (prevobj != null) {
                if (prevobj.getEntityID() != null) {
                    // A stored record with an entity ID wins only if its ctime is strictly newer:
                    // stored 200 against incoming 150 returns false and keeps both copies, while
                    // equal values fall through to deletion. A missing or non-numeric ctime makes
                    // parseLong throw, which is logged and reports false.
                    if (Long.parseLong(prevobj.getAddlInfo("ctime")) > Long.parseLong(obj.getAddlInfo("ctime"))) {
                        return result;
                    }
                }
                BackupClientInventory.deleteRecord(filePath);
            }
            // The cache entry is removed even when no table row existed.
            synchronized (backupClientInventoryLock.lock(filePath)) {
                cache.remove(filePath);
            }
            backupClientInventoryLock.release(filePath);
            result.put(filePath, "true");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "SM-->[BKPEXCEPTION] Error while removing from backup list for filepath:{0}::details:{1} : Exception:{2}", new Object[]{filePath, obj, e});
        }
        return result;
    }

    /**
     * This method is loading N number of BackupObject data into cache from DB.
     *
     * @param count
     */
    private static void loadDBData(int count) {
        try {
            // The handler scans the table synchronously and puts each valid record into the cache
            // as it goes; the map it returns is not used here.
            BackupClientInventoryHandler bkpClientDBHandler = new BackupClientInventoryHandler(count);
            bkpClientDBHandler.getData();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "SM-->[BKPEXCEPTION] Error while getting N BackupList itenary Record ::Exception:{0}", new Object[]{e});
        }
    }

    /**
     * This is an iterator handler extending to RocksDBIteratorHandler for
     * iterating over the DB data.
     */
    private static class BackupClientInventoryHandler implements RocksDBIteratorHandler {

        /**
         * Remaining records to load. handleRecord decrements it only while it is positive and
         * returns false once it equals zero. A starting value of 0 therefore returns false after
         * the first record, and a negative value never does.
         */
        int count = -1;
        HashMap<String, com.adventnet.wms.servercommon.components.backup.wdb.BackupObject> data = new HashMap();

        public BackupClientInventoryHandler(int count) {
            this.count = count;
        }

        /**
         * Clears the previous result before each scan. Exceptions from the iteration are ignored,
         * so the map may be partial.
         */
        public HashMap<String, com.adventnet.wms.servercommon.components.backup.wdb.BackupObject> getData() {
            data.clear();
            try {
                RocksDBManager.iterateDBSync(this, BKP_CLIENT_TABLE);
            } catch (Exception e) {
            }
            return data;
        }

        public void handleClose() {
        }

        public void handleFailure() {
        }

        public void handleInitialized(RocksDBManager.RocksDBSeekHandle seek) {
        }

        /**
         * Valid records go into both the shared cache and this handler's map under the key lock.
         * Entries whose value or entity ID is null are deleted from the table instead and do not
         * count toward the limit.
         */
        public boolean handleRecord(String key, Object value, RocksDBManager.RocksDBSeekHandle seek) {

            try {
                BackupObject obj = (BackupObject) value;
                if (obj != null && obj.getEntityID() != null) {
                    try {
                        synchronized (backupClientInventoryLock.lock(key)) {
                            cache.put(key, obj);
                            data.put(key, obj);
                        }
                    } finally {
                        backupClientInventoryLock.release(key);
                    }
                    if (count > 0) {
                        count--;
                    }
                } else {
                    BackupClientInventory.deleteRecord(key);
                }
            } catch (Exception e) {
            }
            // E.g. with count 2, the second valid record brings count to 0 and false is returned;
            // invalid records in between leave count unchanged.
            if (count == 0) {
                return false;
            } else {
                return true;
            }
        }
    }
}
