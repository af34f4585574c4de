package com.adventnet.wms.servercommon.components.backup;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.servercommon.rocksdb.RocksDBManager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class BackupDB {

    private static final Logger LOGGER = Logger.getLogger(BackupDB.class.getName());
    private static final String FILETIMEMAPPER_COLUMNFAMILY = "filetimemapper";
    /**
     * The three bindings below share this column family; their distinct key prefixes keep their
     * entries from colliding.
     */
    private static final String BACKUP_COLUMNFAMILY = "backup";

    /**
     * Each call starts another cleaner thread.
     */
    public static void initialize() {
        new Thread(new TimeFileMapper.ResourceCleaner()).start();
    }

    public static final class TimeFileMapper {

        public static void put(long time, Path filePath) throws WMSException {
            // Both the time and the path are stored as text, so 1500 becomes the key "1500".
            RocksDBManager.put(FILETIMEMAPPER_COLUMNFAMILY, "" + time, "" + filePath.toString());
        }

        public static Hashtable getFilesToBeBackedup(long time, int count) {
            return new Hashtable();
        }

        public static class ResourceCleaner implements Runnable {

            public void run() {
            }
        }
    }

    public static final class KeyFileBinding {

        private static final String PREFIX = "key:";

        /**
         * Appends to any existing list rather than replacing it. The same file name can appear
         * more than once, and the order of the calls is kept.
         */
        public static void put(String key, String fileName) throws WMSException {
            String value = (String) RocksDBManager.get(BACKUP_COLUMNFAMILY, PREFIX + key);
            ArrayList<String> fileList = null;
            if (value != null) {
                fileList = (ArrayList<String>) HttpDataWraper.getObject(value);
                fileList.add(fileName);
            } else {
                fileList = new ArrayList<String>();
                fileList.add(fileName);
            }
            RocksDBManager.put(BACKUP_COLUMNFAMILY, PREFIX + key, HttpDataWraper.getString(fileList));
        }

        /**
         * Returns null, not an empty list, when the key was never bound.
         */
        public static ArrayList<String> get(String key) throws WMSException {
            String value = (String) RocksDBManager.get(BACKUP_COLUMNFAMILY, PREFIX + key);
            return value != null ? (ArrayList<String>) HttpDataWraper.getObject(value) : null;
        }
    }

    public static final class FileRecordBinding {

        private static final String PREFIX = "filerecord:";

        /**
         * Updates a single field and keeps the other fields already stored for the file.
         */
        public static void put(String fileName, String key, String value) throws WMSException {
            Hashtable record = getFileRecord(fileName);
            if (record == null) {
                record = new Hashtable<String, String>();
            }
            record.put(key, value);
            RocksDBManager.put(BACKUP_COLUMNFAMILY, PREFIX + fileName, HttpDataWraper.getString(record));
        }

        /**
         * The data must be a serialized Hashtable. Its entries overwrite fields with the same
         * name, and other stored fields are kept.
         */
        public static void put(String fileName, String data) throws WMSException {
            Hashtable record = getFileRecord(fileName);
            if (record == null) {
                record = new Hashtable<String, String>();
            }
            Hashtable<String, String> dataAsHashtable = (Hashtable<String, String>) HttpDataWraper.getObject(data);
            Set<String> keySet = dataAsHashtable.keySet();
            for (String key : keySet) {
                record.put(key, dataAsHashtable.get(key));
            }
            RocksDBManager.put(BACKUP_COLUMNFAMILY, PREFIX + fileName, HttpDataWraper.getString(record));
        }

        public static Hashtable getFileRecord(String fileName) throws WMSException {
            String data = (String) RocksDBManager.get(BACKUP_COLUMNFAMILY, PREFIX + fileName);
            return data == null ? null : (Hashtable) HttpDataWraper.getObject(data);
        }
    }

    public static final class ServerTimeBinding {

        private static final String PREFIX = "server:";

        public static void put(String serverip, long time) throws WMSException {
           RocksDBManager.put(BACKUP_COLUMNFAMILY, PREFIX + serverip, "" + time);
        }

        /**
         * Returns -1 both when no time is stored and when the lookup fails. The failure is only
         * logged. A stored value that is not a number still throws.
         */
        public static long get(String serverip) throws WMSException {
            try {
                String time = (String) RocksDBManager.get(BACKUP_COLUMNFAMILY, PREFIX + serverip);
                return time == null ? -1l : Long.parseLong(time);
            } catch (WMSException wmse) {
                LOGGER.log(Level.SEVERE, "Error while getting server time binding", wmse);
            }
            return -1l;
        }
    }
}
