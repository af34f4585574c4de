/*
 * Stores, reads and deletes files kept in a distributed block store (DFS), and records each stored
 * version in a mapping table keyed by storage, entity, folder and source path. A save writes the
 * bytes to DFS, stores a WFD descriptor (DFS path, block ID, size, time UUID, scope) as the
 * mapping row, and may prune older versions. Loads and reads look up that row, rebuild the WFD
 * from its "data" string and stream the block back from DFS. Deletes and pruning either remove the
 * DFS file outright or move the descriptor into the attic table, and then drop the mapping row.
 * initialize must succeed before any of this, since it brings up the configuration, Cassandra, DFS
 * and cleanup managers that every call uses.
 */
package com.adventnet.wms.servercommon.wfs;

import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;
import com.adventnet.wms.servercommon.wfs.cassandra.WFSAtticCF;
import com.adventnet.wms.servercommon.wfs.cassandra.WFSCassandraManager;
import com.adventnet.wms.servercommon.wfs.cassandra.WFSFileMappingCF;
import com.adventnet.wms.servercommon.wfs.cassandra.WFSUtil;
import com.adventnet.wms.servercommon.wfs.dfs.DFS;
import com.adventnet.wms.servercommon.wfs.stats.WFSStats;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Storage- Storage bucket.
EntityID- The entity on which the data is related to. Ex: Customer ID. The data will be grouped with respect to this parameter.
filePath- The source path the data is saved under.
 */
public class WFS {

    private static Logger logger = Logger.getLogger(WFS.class.getName());
    /**
     * Gap between the UUID epoch and the Unix epoch, counted in 100-nanosecond units, the same
     * unit as UUID.timestamp().
     */
    private static final long NUM_100NS_INTERVALS_SINCE_UUID_EPOCH = 0x01b21dd213814000L;

    /**
     * Used with matches(), so the whole path must be letters, digits, underscores or hyphens. The
     * trailing $ adds nothing under matches().
     */
    private static Pattern pattern = Pattern.compile("[A-Za-z0-9_-]*$");

    /**
     * Starts the subsystems in dependency order and stops at the first one that reports failure,
     * returning false. Later managers are not started once an earlier one fails. Checked
     * exceptions become a false return, but Errors are logged and rethrown.
     */
    public static boolean initialize() {
        try {
            // Stats come first and swallow their own exceptions, so a stats problem never stops
            // initialisation.
            initInfluxStatsConf();
            if (!WFSConfManager.initialize()) {
                logger.log(Level.SEVERE, "WFSERR--> WFS confManager not initialized");
                return false;
            }
            if (!WFSCassandraManager.initialize()) {
                logger.log(Level.SEVERE, "WFSERR--> WFS cassandra manager not initialized");
                return false;
            }
            if (!DFS.initialize()) {
                logger.log(Level.SEVERE, "WFSERR--> DFS not initialized");
                return false;
            }
            if (!WFSCleanupManager.initialize()) {
                logger.log(Level.SEVERE, "WFSERR--> WFSCleanup not initialized");
                return false;
            }
            logger.log(Level.INFO, "WFS--> WFS initialized Successfully");
            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "WFSERR--> WFS not initialized Ex:{0}", ex);
            return false;
        } catch (Error er) {
            logger.log(Level.SEVERE, "WFSERR--> WFS not initialized Ex:{0}", er);
            throw er;
        }
    }

    /**
     * Formats in the JVM default time zone, so the same instant can give a different day string on
     * hosts set to other zones.
     */
    public static String getDateFormat(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return new SimpleDateFormat("yyyy_MM_dd").format(c.getTime());
    }

    /**
     * Converts a version-1 time UUID to Unix milliseconds: subtract the epoch gap, then divide by
     * 10000 because one millisecond is 10000 units of 100 ns. A timestamp equal to the gap plus
     * 25000 gives 2 ms, since integer division truncates. UUID.timestamp() throws
     * UnsupportedOperationException for UUIDs that are not time-based.
     */
    public static long getTimeFromUUID(UUID uuid) {
        return (uuid.timestamp() - NUM_100NS_INTERVALS_SINCE_UUID_EPOCH) / 10000;
    }

    /**
     * Registers the three measurement definitions this class reports to. The DB is initialised
     * only when the definitions load, but WFSStats is enabled either way.
     */
    private static void initInfluxStatsConf() {
        try {
            Hashtable<String, String> statsDefs = new Hashtable<String, String>();
            // Each key is a measurement name, and each value is a definition string in the form
            // StatsConf.loadStatsKeyDef parses.
            statsDefs.put("wfs_overall_data", "[[\"qos\",\"qos_wfs\",\"\",\"wfs_overall_data\",false],"
                    + "[\"servertype\",\"storage\",\"foldername\",\"opr\",\"type\"],[],[\"count\",\"timetaken\"]]");
            statsDefs.put("wfs_monitoring_error", "[[\"qos\",\"qos_wfs\",\"\",\"wfs_monitoring_error\",false],"
                    + "[\"error_type\",\"servertype\",\"cluster\"],[],[\"count\"]]");
            statsDefs.put("wfsfilesize", "[[\"qos\",\"qos_wfs\",\"\",\"qos_wfs_sizemetric\",false,true,\"1024\"],"
                    + "[\"storage\",\"foldername\",\"type\",\"opr\"],[],[\"objsize\"]]");

            if (StatsConf.loadStatsKeyDef(statsDefs)) {
                StatsDB.initialize();
                logger.log(Level.INFO, "WFS--> Influx Stats Initialized!!");
            }
            WFSStats.enableStats();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "WFS--> Error initializing Influx ", e);
            StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.WFS_INFLUXSTATS_NOTINITIALIZE.getErrorCode(), 1);
        }
    }

    /**
     * All path-based and File-based save overloads funnel into the File overload and then into the
     * stream overload. A null gridID and a versionCount of -1 mean "use defaults".
     */
    public static WFD save(String storage, String folderName, String entityID, String sourcePath, String localFilePath) throws Exception {
        return save(storage, folderName, entityID, sourcePath, null, localFilePath);
    }

    public static WFD save(String storage, String folderName, String entityID, String sourcePath, String gridID, String localFilePath) throws Exception {
        return save(storage, folderName, entityID, sourcePath, gridID, localFilePath, -1);
    }

    public static WFD save(String storage, String folderName, String entityID, String sourcePath, String localFilePath, int versionCount) throws Exception {
        return save(storage, folderName, entityID, sourcePath, null, localFilePath, versionCount);
    }

    /**
     * A null path returns null without touching DFS or the mapping table.
     */
    public static WFD save(String storage, String folderName, String entityID, String sourcePath, String gridID, String localFilePath, int versionCount) throws Exception {
        if (localFilePath != null) {
            return save(storage, folderName, entityID, sourcePath, gridID, new File(localFilePath), versionCount);
        }
        return null;
    }

    public static WFD save(String storage, String folderName, String entityID, String sourcePath, File file) throws Exception {
        return save(storage, folderName, entityID, sourcePath, null, file);
    }

    public static WFD save(String storage, String folderName, String entityID, String sourcePath, String gridID, File file) throws Exception {
        return save(storage, folderName, entityID, sourcePath, gridID, file, -1);
    }

    public static WFD save(String storage, String folderName, String entityID, String sourcePath, File file, int versionCount) throws Exception {
        return save(storage, folderName, entityID, sourcePath, null, file, versionCount);
    }

    /**
     * The size comes from file.length() and the stream is closed by try-with-resources. Every
     * exception is turned into a null return, including a missing file and any failure inside the
     * stream save.
     */
    public static WFD save(String storage, String folderName, String entityID, String sourcePath, String gridID, File file, int versionCount) throws Exception {
        try {
            try (FileInputStream in = new FileInputStream(file)) {
                return save(storage, folderName, entityID, sourcePath, gridID, in, file.length(), versionCount);
            }
        } catch(Exception ex) {
            return null;
        }
    }

    public static WFD save(String storage, String folderName, String entityID, String sourcePath, InputStream fis, long size) throws Exception {
        return save(storage, folderName, entityID, sourcePath, null, fis, size, -1);
    }
    
    /**
     * Lets the caller choose the DFS path instead of the generated one. It still passes the name
     * check and the length check below.
     */
    public static WFD save(String storage, String folderName, String entityID, String sourcePath, InputStream fis, long size, String dfsPath) throws Exception {
        return save(storage, folderName, entityID, sourcePath, null, fis, size, -1, dfsPath);
    }

    public static WFD save(String storage, String folderName, String entityID, String sourcePath, String gridID, InputStream fis, long size) throws Exception {
        return save(storage, folderName, entityID, sourcePath, gridID, fis, size, -1);
    }

    public static WFD save(String storage, String folderName, String entityID, String sourcePath, String gridID, InputStream fis, long size, int versionCount) throws Exception {
        return save(storage, folderName, entityID, sourcePath, gridID, fis, size, versionCount , null);
    }
    
    /**
     * Writes the bytes to DFS, records a WFD mapping row for the new version, then prunes old
     * versions. It returns null when DFS gives no block ID or the mapping insert fails. The WFD it
     * returns carries the time UUID that later loads and deletes use to address this exact
     * version.
     */
    public static WFD save(String storage, String folderName, String entityID, String sourcePath, String gridID, InputStream fis, long size, int versionCount, String dfsFilePath) throws Exception {
        String blockID = null;
        WFD fd = null;
        int versionLimit = 0;
        Random rand = new Random();
        // Picks a random scope from 1 to the configured range: with a range of 4, nextInt yields 0
        // to 3 and the scope becomes "1" to "4". A range of zero or less makes nextInt throw.
        String scopeID = "" + (rand.nextInt(WFSConfManager.getScopeIDRange()) + 1);

        // One time UUID names the DFS path, becomes the WFD tuuid and is the mapping row key, so
        // all three stay linked.
        UUID tuuid = WFSUtil.Cassandra.getTimeUUID();
        if(dfsFilePath == null) {
            // The default name is storage_entity_folder_uuid, so it passes the name check only
            // when the three parts hold allowed characters.
            dfsFilePath = storage + "_" + entityID + "_" + folderName + "_" + tuuid;
        }
        // The check only logs; the save goes ahead with the path as given.
        if(!pattern.matcher(dfsFilePath).matches()) {
            StringBuilder sb = new StringBuilder().append("WFSERR--> dfsFilePath contains splCharacters, EntityID=").append(entityID);
            sb.append(" dfsFilePath=").append(dfsFilePath); 
            logger.log(Level.SEVERE, sb.toString());
        }
        // Over-long paths are also only logged, not rejected.
        if(dfsFilePath.length() > 255) {
            StringBuilder sb = new StringBuilder().append("WFS--> dfsFilePath length greater than 255, EntityID=").append(entityID);
            sb.append(" dfsFilePath=").append(dfsFilePath); 
            logger.log(Level.SEVERE, sb.toString());            
        }
        
        
        // The WFS SAVE size is counted before the write, so it is counted even when the DFS write
        // fails.
        WFSStats.addWFSFileSizeStat(storage, folderName, "WFS", "SAVE", size);
        long startTime = System.currentTimeMillis();

        // DFS.write consumes the stream; the caller still owns it and must close it.
        blockID = DFS.write(scopeID, entityID, dfsFilePath, fis, gridID);
        WFSStats.addWFSOverallStat(DC.getServertype(), storage, folderName, "DFS", "WRITE", System.currentTimeMillis() - startTime);

        if (blockID != null) {
            WFSStats.addWFSFileSizeStat(storage, folderName, "DFS", "SAVE", size);
            fd = new WFD(storage, entityID, sourcePath, folderName, dfsFilePath, blockID,
                    size, "" + tuuid, scopeID, WFSConfManager.isFileEncryptionEnabled());

            // If the insert fails, null is returned even though the DFS block has already been
            // written.
            if (!WFSFileMappingCF.insertData(storage, entityID, folderName, sourcePath, tuuid, fd.toString())) return null;

            // startTime now holds the elapsed time since before the DFS write, so the
            // CREATE/UPDATE figure includes both the write and the mapping insert.
            startTime = System.currentTimeMillis() - startTime;
            // A versionCount of zero or less falls back to the configured version count.
            versionLimit = versionCount <= 0 ? WFSConfManager.getVersionCount() : versionCount;

            // Reads one row more than the limit, starting at the new version, so a full window
            // shows whether the limit has been passed.
            List result = WFSFileMappingCF.getList(storage, entityID, folderName, sourcePath, versionLimit + 1, tuuid, null);

            // More than one row means earlier versions of this source path exist, so the save
            // counts as an UPDATE rather than a CREATE.
            if (result.size() > 1) {
                WFSStats.addWFSOverallStat(DC.getServertype(), storage, folderName, "WFS", "UPDATE", startTime);
            } else {
                WFSStats.addWFSOverallStat(DC.getServertype(), storage, folderName, "WFS", "CREATE", startTime);
            }

            // With a limit of 3, up to 4 rows are read. When the fourth exists, its ctime becomes
            // the point where cleanup starts removing versions.
            if (WFSConfManager.isCleanupEnabled() && result.size() > versionLimit) {
                Hashtable dbData = (Hashtable) result.get(result.size() - 1);
                cleanup(storage, entityID, folderName, sourcePath, UUID.fromString((String) dbData.get("ctime")));
            }
        } else {
            // No block ID means nothing was stored, so no mapping row is written and fd stays
            // null.
            logger.log(Level.INFO, "WFS--> save failed!! null blockID storage:{0}::entityID:{1}::filePath:{2}", new Object[]{storage, entityID, sourcePath});
            StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.WFS_BLOCKID_NULL.getErrorCode(), 1);
            WFSStats.addErrorStats("WFS_BLOCKID_NULL");
        }
        return fd;
    }
    
    /**
     * Re-registers an existing WFD as a new mapping row without writing any bytes to DFS. It needs
     * a non-null block ID and a successful insert, and otherwise returns null. Any exception, such
     * as a malformed tuuid string, is logged and also gives null.
     */
    public static WFD save(WFD wfd, int versionCount) {
        int versionLimit = 0;
        WFSStats.addWFSFileSizeStat(wfd.getStorage(), wfd.getFolderName(), "WFS", "SAVE", wfd.getSize());
        long startTime = System.currentTimeMillis();       
        try {
            if(wfd.getBlockID() != null && WFSFileMappingCF.insertData(wfd.getStorage(), wfd.getEntityID(), wfd.getFolderName(), wfd.getSourcePath(), UUID.fromString(wfd.getTuuid()), wfd.toString())) {
                WFSStats.addWFSFileSizeStat(wfd.getStorage(), wfd.getFolderName(), "DFS", "SAVE", wfd.getSize());        
                // The elapsed time here covers only the mapping insert, because no DFS write takes
                // place.
                startTime = System.currentTimeMillis() - startTime;
                versionLimit = versionCount <= 0 ? WFSConfManager.getVersionCount() : versionCount;
                List result = WFSFileMappingCF.getList(wfd.getStorage(), wfd.getEntityID(), wfd.getFolderName(), wfd.getSourcePath(), versionLimit + 1, UUID.fromString(wfd.getTuuid()), null);

                if (result.size() > 1) {
                    WFSStats.addWFSOverallStat(DC.getServertype(), wfd.getStorage(), wfd.getFolderName(), "WFS", "UPDATE", startTime);
                } else {
                    WFSStats.addWFSOverallStat(DC.getServertype(), wfd.getStorage(), wfd.getFolderName(), "WFS", "CREATE", startTime);
                }

                if (WFSConfManager.isCleanupEnabled() && result.size() > versionLimit) {
                    Hashtable dbData = (Hashtable) result.get(result.size() - 1);
                    cleanup(wfd.getStorage(), wfd.getEntityID(), wfd.getFolderName(), wfd.getSourcePath(), UUID.fromString((String) dbData.get("ctime")));
                }
                return wfd;
            }
        } catch(Exception ex) {
            logger.log(Level.INFO, "WFS--> save failed!! null blockID storage:{0}::entityID:{1}::filePath:{2}", new Object[]{wfd.getStorage(), wfd.getEntityID(), wfd.getSourcePath()});          
        }
        return null;
    }

    /**
     * These overloads address the exact version recorded in the WFD through its tuuid. A null WFD
     * or a null destination returns false.
     */
    public static boolean load(WFD wfd, String destPath) throws FileNotFoundException {
        if(wfd != null && destPath != null){
            return load(wfd.getStorage(), wfd.getFolderName(), wfd.getEntityID(), wfd.getSourcePath(), UUID.fromString(wfd.getTuuid()), destPath);
        } 
        return false;
    }

    public static boolean load(WFD wfd, File file) throws FileNotFoundException {
        if(wfd != null && file != null) {
            return load(wfd.getStorage(), wfd.getFolderName(), wfd.getEntityID(), wfd.getSourcePath(), UUID.fromString(wfd.getTuuid()), file);
        }
        return false;
    }

    /**
     * A null stream is passed through unchecked; only the WFD is null-checked.
     */
    public static boolean load(WFD wfd, FileOutputStream fos) throws FileNotFoundException {
        if(wfd != null) { 
            return load(wfd.getStorage(), wfd.getFolderName(), wfd.getEntityID(), wfd.getSourcePath(), UUID.fromString(wfd.getTuuid()), fos);
        }
        return false;
    }

    /**
     * The overloads without a tuuid pass null through to the mapping lookup rather than naming a
     * version.
     */
    public static boolean load(String storage, String folderName, String entityID, String filePath, String destPath) throws FileNotFoundException {
        return load(storage, folderName, entityID, filePath, null, destPath);
    }

    public static boolean load(String storage, String folderName, String entityID, String filePath, UUID tuuid, String destPath) throws FileNotFoundException {
        return load(storage, folderName, entityID, filePath, tuuid, new File(destPath));
    }

    public static boolean load(String storage, String folderName, String entityID, String filePath, File file) {
        return load(storage, folderName, entityID, filePath, null, file);
    }

    /**
     * The FileOutputStream creates or truncates the file before the record is looked up, so a
     * missing record or a failed load leaves an empty file behind. Exceptions, including a
     * destination that cannot be opened, return false.
     */
    public static boolean load(String storage, String folderName, String entityID, String filePath, UUID tuuid, File file) {
        try {
            try (FileOutputStream fos = new FileOutputStream(file)) {
                return load(storage, folderName, entityID, filePath, tuuid, fos);
            }
        } catch(Exception ex) {
            return false;
        }
    }

    public static boolean load(String storage, String folderName, String entityID, String filePath, FileOutputStream fos) {
        return load(storage, folderName, entityID, filePath, null, fos);
    }

    /**
     * Looks up the mapping row, rebuilds the WFD from its "data" field and has DFS write the block
     * into fos. It returns true only when DFS.load succeeds. The stream is not closed here.
     */
    public static boolean load(String storage, String folderName, String entityID, String filePath, UUID tuuid, FileOutputStream fos) {
        long startTime = System.currentTimeMillis();
        Hashtable<String, String> dbData = WFSFileMappingCF.getData(storage, entityID, folderName, filePath, tuuid);
        WFD wfd = null;
        
        // A missing row or one without data returns false without recording an error stat, unlike
        // a failed DFS load.
        if(dbData != null && dbData.get("data") != null){
            wfd = new WFD(dbData.get("data"));
            long dfsTime = System.currentTimeMillis();
            // The scope, block ID, DFS path and encryption flag all come from the stored WFD, not
            // from the caller's arguments.
            boolean status = DFS.load(wfd.getScopeID(), wfd.getEntityID(), wfd.getBlockID(), wfd.getDfsFilePath(), wfd.isEncrypt(), fos);
            if(status) {
                WFSStats.addWFSFileSizeStat(storage, folderName, "DFS", "LOAD", wfd.getSize());
                WFSStats.addWFSFileSizeStat(storage, folderName, "WFS", "LOAD", wfd.getSize());
                WFSStats.addWFSOverallStat(DC.getServertype(), storage, folderName, "DFS", "LOAD", System.currentTimeMillis() - dfsTime);
                WFSStats.addWFSOverallStat(DC.getServertype(), storage, folderName, "WFS", "LOAD", System.currentTimeMillis() - startTime);
                return status;
            } else {
                logger.log(Level.INFO, "WFS--> load failed!! status null storage:{0}::entityID:{1}::filePath:{2}", new Object[]{storage, entityID, filePath});
                StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.WFS_LOAD_FAILURE.getErrorCode(), 1);
                WFSStats.addErrorStats("WFS_LOAD_FAILURE");
            }
        }
        return false;
    }

    /**
     * This two-argument form reaches the five-argument delete with folder, path and tuuid all
     * null, so how wide the match is depends on WFSFileMappingCF.getData.
     */
    public static boolean delete(String storage, String entityID) {
        return delete(storage, entityID, null, null);
    }

    public static boolean delete(String storage, String entityID, String folderName) {
        return delete(storage, entityID, folderName, null, null);
    }

    public static boolean delete(String storage, String entityID, String folderName, String filePath) {
        return delete(storage, entityID, folderName, filePath, null);
    }

    /**
     * Deletes every mapping row that matches, page by page. With forced delete configured, the DFS
     * file is removed; otherwise the WFD is copied to the attic table. Either way the mapping row
     * is dropped. It returns false on the first failing row, leaving rows already handled deleted,
     * and true only if at least one row was removed.
     */
    public static boolean delete(String storage, String entityID, String folderName, String filePath, UUID tuuid) {
        if (storage != null && entityID != null) {
            // Pages of 10 rows for broad deletes. A specific tuuid narrows the match to a single
            // row, so the limit is 1 and the tuuid is both bounds of the range.
            int limit = 10;
            if(tuuid != null) {
                limit = 1;
            }
            List<Hashtable> returnList = WFSFileMappingCF.getData(storage, entityID, folderName, filePath, limit, tuuid, tuuid);
            
            boolean deleted = false;
            // The query is repeated after each page. Deleted rows drop out, so each page should be
            // new, and an empty page ends the loop.
            while (returnList.size() > 0) {
                for (Hashtable dbData : returnList) {
                    if (dbData != null && dbData.get("data") != null) {
                        WFD wfd = new WFD((String) dbData.get("data"));

                        // A row whose WFD lacks any of these fields aborts the whole delete with
                        // false, rather than being skipped.
                        if (wfd.getScopeID() != null && wfd.getEntityID() != null && wfd.getStorage() != null && wfd.getFolderName() != null) {
                            long startTime = System.currentTimeMillis();
                            // Forced delete is decided per row from the WFD's own storage and
                            // folder, not from the arguments.
                            if (WFSConfManager.isForceDelete(wfd.getStorage(), wfd.getFolderName())) {
                                if (DFS.deleteFile(wfd.getScopeID(), wfd.getBlockID(), wfd.getDfsFilePath())) {
                                    WFSStats.addWFSOverallStat(DC.getServertype(), storage, folderName, "DFS", "FORCE_DELETE", System.currentTimeMillis() - startTime);
                                    UUID rowTuuid = UUID.fromString(wfd.getTuuid());
                                    WFSFileMappingCF.deleteData(wfd.getStorage(), wfd.getEntityID(), wfd.getFolderName(), wfd.getSourcePath(), rowTuuid);
                                    WFSStats.addWFSOverallStat(DC.getServertype(), storage, folderName, "WFS", "FORCE_DELETE", System.currentTimeMillis() - startTime);
                                    deleted = true;
                                } else {
                                    logger.log(Level.INFO, "WFS-->force delete failed!! storage:{0}::entityID:{1}::filePath:{2}", new Object[]{storage, entityID, filePath});
                                    StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.WFS_DELETE_FAILURE.getErrorCode(), 1);
                                    WFSStats.addErrorStats("WFS_FORCE_DELETE_FAILURE");
                                    return false;
                                }
                            } else {
                                // The mapping row is removed only after the attic insert succeeds,
                                // so the descriptor is never lost from both tables.
                                if (WFSAtticCF.insert(wfd)) {
                                    WFSFileMappingCF.deleteData(wfd.getStorage(), wfd.getEntityID(), wfd.getFolderName(), wfd.getSourcePath(), UUID.fromString(wfd.getTuuid()));
                                    WFSStats.addWFSOverallStat(DC.getServertype(), storage, folderName, "WFS", "DELETE", System.currentTimeMillis() - startTime);
                                    deleted = true;
                                } else {
                                    logger.log(Level.INFO, "WFS-->delete failed!! storage:{0}::entityID:{1}::filePath:{2}", new Object[]{storage, entityID, filePath});
                                    StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.WFS_DELETE_FAILURE.getErrorCode(), 1);
                                    WFSStats.addErrorStats("WFS_DELETE_FAILURE");
                                    return false;
                                }
                            }
                        } else {
                            logger.log(Level.INFO, "WFS-->delete failed!! scope id/entityID null. ScopeID:{0} storage:{1}::" + "entityID:{2}::filePath:{3}", new Object[]{wfd.getScopeID(), storage, entityID, filePath});
                            StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.WFS_DELETE_SCOPEID_NULL.getErrorCode(), 1);
                            WFSStats.addErrorStats("WFS_DELETE_FAILURE");
                            return false;
                        }
                    }
                }
                // If the refetched page equals the last one, no progress was made, for example
                // when every row lacked data. Returning false here keeps the loop from spinning
                // forever.
                List<Hashtable> nextList = WFSFileMappingCF.getData(storage, entityID, folderName, filePath, limit, tuuid, tuuid);
                if (nextList.equals(returnList)) {
                    logger.log(Level.INFO, "WFS-->delete incomplete!! rows unchanged storage:{0}::entityID:{1}::filePath:{2}", new Object[]{storage, entityID, filePath});
                    return false;
                }
                returnList = nextList;
            }
            // False when no row was actually deleted, even if the query matched rows.
            return deleted;
        }
        return false;
    }

    /**
     * Prunes mapping rows starting at tuuid in pages of 10, handing each page to the row-level
     * cleanup. It stops with false when a page fails or when a refetch returns the same rows, and
     * returns true once the query comes back empty.
     */
    private static boolean cleanup(String storage, String entityID, String folderName, String filePath, UUID tuuid) {
        List result;
        int limit = 10;
        
        result = WFSFileMappingCF.getList(storage, entityID, folderName, filePath, limit, tuuid, null);
        while(result.size() > 0) {
            if(!cleanup(storage,entityID,folderName,filePath,tuuid,result)) {
                return false;
            }
            List next = WFSFileMappingCF.getList(storage, entityID, folderName, filePath, limit, tuuid, null);
            if (next.equals(result)) {
                logger.log(Level.INFO, "WFS-->cleanup incomplete!! rows unchanged storage:{0}::entityID:{1}::filePath:{2}", new Object[]{storage, entityID, filePath});
                return false;
            }
            result = next;
        }
        return true;
    }

    /**
     * Applies the same force-delete or attic rule as delete to each row of one page. Unlike
     * delete, rows missing scope, entity, storage or folder are skipped instead of failing the
     * page. Any exception is logged, counted and returned as false.
     */
    private static boolean cleanup(String storage, String entityID, String folderName, String filePath, UUID tuuid, List result) {
        try {            
            for(Object object : result) {
                Hashtable dbData = (Hashtable) object;
                if (dbData != null && dbData.get("data") != null) {
                    WFD wfd = new WFD((String) dbData.get("data"));

                    if (wfd.getScopeID() != null && wfd.getEntityID() != null && wfd.getStorage() != null && wfd.getFolderName() != null) {
                        long startTime = System.currentTimeMillis();
                        if (WFSConfManager.isForceDelete(wfd.getStorage(), wfd.getFolderName())) {
                            if (DFS.deleteFile(wfd.getScopeID(), wfd.getBlockID(), wfd.getDfsFilePath())) {
                                WFSStats.addWFSOverallStat(DC.getServertype(), storage, folderName, "DFS", "FORCE_DELETE", System.currentTimeMillis() - startTime);
                                // tuuid is overwritten with each deleted row's UUID, so the
                                // exception log below reports the last row handled rather than the
                                // starting point.
                                tuuid = UUID.fromString(wfd.getTuuid());
                                WFSFileMappingCF.deleteData(wfd.getStorage(), wfd.getEntityID(), wfd.getFolderName(), wfd.getSourcePath(), UUID.fromString(wfd.getTuuid()));
                                WFSStats.addWFSOverallStat(DC.getServertype(), storage, folderName, "WFS", "FORCE_DELETE", System.currentTimeMillis() - startTime);
                                continue;
                            } else {
                                logger.log(Level.INFO, "WFS-->force delete failed!! storage:{0}::entityID:{1}::filePath:{2}", new Object[]{storage, entityID, filePath});
                                StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.WFS_DELETE_FAILURE.getErrorCode(), 1);
                                WFSStats.addErrorStats("WFS_FORCE_DELETE_FAILURE");
                                return false;
                            }
                        } else {
                            if (WFSAtticCF.insert(wfd)) {
                                WFSFileMappingCF.deleteData(wfd.getStorage(), wfd.getEntityID(), wfd.getFolderName(), wfd.getSourcePath(), UUID.fromString(wfd.getTuuid()));
                                WFSStats.addWFSOverallStat(DC.getServertype(), storage, folderName, "WFS", "DELETE", System.currentTimeMillis() - startTime);
                                continue;
                            } else {
                                logger.log(Level.INFO, "WFS-->delete failed!! storage:{0}::entityID:{1}::filePath:{2}", new Object[]{storage, entityID, filePath});
                                StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.WFS_DELETE_FAILURE.getErrorCode(), 1);
                                WFSStats.addErrorStats("WFS_DELETE_FAILURE");
                                return false;
                            }
                        }
                    }
                }
            }
        } catch(Exception ex) {
            // The page is left partly processed; rows deleted before the exception stay deleted.
            logger.log(Level.SEVERE, "WFS-->[WFSEXCEPTION] Cleanup Exception!! storage:" + storage + "::entityID:" + entityID + "::filePath:" + filePath + "::tuuid:" + tuuid, ex);
            StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.WFS_CLEANUP_FAILED.getErrorCode(), 1);
            WFSStats.addErrorStats("WFS_CLEANUP_FAILED");
            return false;
        }
        return true;
    }

    /**
     * The versionless forms pass a null tuuid to getWFD. A lookup miss is logged there, and null
     * comes back here.
     */
    public static InputStream getInputStream(String storage, String entityID, String folderName, String filePath) {
        return getInputStream(storage, entityID, folderName, filePath, null);
    }

    public static InputStream getInputStream(String storage, String entityID, String folderName, String filePath, UUID tuuid) {
        WFD wfd = getWFD(storage, entityID, folderName, filePath, tuuid);
        return getInputStream(wfd);                
    }
    
    /**
     * Opens a DFS read stream for the WFD's block and returns it open; nothing here closes it. It
     * returns null for a null WFD or when DFS returns no stream.
     */
    public static InputStream getInputStream(WFD wfd) {
        if(wfd != null) {
            long dfsTime = System.currentTimeMillis();
            InputStream stream = DFS.read(wfd.getScopeID(), wfd.getEntityID(), wfd.getBlockID(), wfd.getDfsFilePath(), wfd.isEncrypt());
            if (stream != null) {
                WFSStats.addWFSFileSizeStat(wfd.getStorage(), wfd.getFolderName(), "DFS", "READ", wfd.getSize());
                WFSStats.addWFSFileSizeStat(wfd.getStorage(), wfd.getFolderName(), "WFS", "READ", wfd.getSize());
                WFSStats.addWFSOverallStat(DC.getServertype(), wfd.getStorage(), wfd.getFolderName(), "DFS", "READ", System.currentTimeMillis() - dfsTime);
                // Both READ timings start at dfsTime, so the WFS figure matches the DFS one
                // instead of covering a separate lookup.
                WFSStats.addWFSOverallStat(DC.getServertype(), wfd.getStorage(), wfd.getFolderName(), "WFS", "READ", System.currentTimeMillis() - dfsTime);
                return stream;
            } else {
                logger.log(Level.INFO, "WFS--> read failed!! status null storage:{0}::entityID:{1}::filePath:{2}", new Object[]{wfd.getStorage(), wfd.getEntityID(), wfd.getSourcePath()});
                StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.WFS_READ_FAILURE.getErrorCode(), 1);
                WFSStats.addErrorStats("WFS_READ_FAILURE");
            }
        }
        return null;
    }

    /**
     * An existence check for the exact version named by the WFD's tuuid.
     */
    public static boolean isFileExists(WFD wfd) {
        if(wfd != null) {
            return isFileExists(wfd.getStorage(), wfd.getEntityID(), wfd.getFolderName(), wfd.getSourcePath(), UUID.fromString(wfd.getTuuid()));
        }
        return false;
    }
    
    public static boolean isFileExists(String storage, String entityID, String folderName, String filePath) {
        return isFileExists(storage, entityID, folderName, filePath, null);
    }
    
    /**
     * Checks only that the mapping row exists and names a DFS path; DFS itself is not contacted. A
     * miss here records no error stat, unlike getWFD.
     */
    public static boolean isFileExists(String storage, String entityID, String folderName, String filePath, UUID tuuid) {
        Hashtable dbData = WFSFileMappingCF.getData(storage, entityID, folderName, filePath, tuuid);
        WFD wfd = null;

        if (dbData != null && dbData.get("data") != null) {
            wfd = new WFD((String) dbData.get("data"));
        }
        return (wfd != null && wfd.getDfsFilePath() != null);
    }

    /**
     * Returns the WFD stored in the mapping row, or null. A miss is logged and counted as a GETWFD
     * failure, so callers probing for existence should use isFileExists instead.
     */
    public static WFD getWFD(String storage, String entityID, String folderName, String filePath, UUID tuuid) {
        Hashtable dbData = WFSFileMappingCF.getData(storage, entityID, folderName, filePath, tuuid);
        WFD wfd = null;

        if (dbData != null && dbData.get("data") != null) {
            wfd = new WFD((String) dbData.get("data"));
        } else {
            logger.log(Level.INFO, "WFS--> getWFD failed!! wfdData null, storage:{0}::entityID:{1}::filePath:{2}", new Object[]{storage, entityID, filePath});
            StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.WFS_GETWFD_FAILURE.getErrorCode(), 1);
            WFSStats.addErrorStats("WFS_GETWFD_FAILURE");
        }
        return wfd;
    }

    /**
     * Uses the null-tuuid lookup. A missing record returns 0, the same value as an empty file.
     */
    public static long getFileSize(String storage, String entityID, String folderName, String filePath) {
        WFD wfd = getWFD(storage, entityID, folderName, filePath, null);
        if(wfd != null) {
            return wfd.getSize();
        }
        return 0;
    }

    /**
     * Returns the WFDs in the order getFileMap first saw each source path. The list is a copy, so
     * changing it does not affect the map.
     */
    public static List<WFD> getFileList(String storage, String entityID, String folderName, int count, WFD wfd) {
        Set<WFD> data = Collections.synchronizedSet(getFileSet(storage, entityID, folderName, count, wfd));
        return new ArrayList<>(data);
    }

    private static LinkedHashSet<WFD> getFileSet(String storage, String entityID, String folderName, int count, WFD wfd){
        Map<String,WFD> resultMap = Collections.synchronizedMap(getFileMap(storage, entityID, folderName, count, wfd));        
        return new LinkedHashSet<>(resultMap.values());        
    }

    /**
     * Collects up to count distinct source paths, starting after the wfd cursor, and keeps the
     * first record seen for each path. When a page repeats paths, it recurses from the last record
     * read to ask only for the shortfall.
     */
    private static LinkedHashMap<String, WFD> getFileMap(String storage, String entityID, String folderName, int count, WFD wfd) {
        List<Hashtable> list = new ArrayList<>();
        LinkedHashMap<String, WFD> resultMap = new LinkedHashMap<>();
        LinkedHashSet<WFD> resultSet = new LinkedHashSet<>();
        // The wfd argument is passed as the paging cursor; a null value leaves the starting point
        // to WFSFileMappingCF.getData.
        list = WFSFileMappingCF.getData(storage, entityID, folderName, count, wfd);
        LinkedHashMap<String, WFD> iterateMap = new LinkedHashMap<>();
        WFD latestwfd = null;
        for(Hashtable<String, String> data : list) {
            // Rows lacking a filepath or ctime are ignored and do not move the cursor.
            if(data.get("filepath") != null && data.get("ctime") != null) {
                latestwfd = new WFD(data.get("data"));
                resultSet.add(latestwfd);
                // The first record for a path wins, so later rows for the same path are dropped.
                if(!resultMap.containsKey(latestwfd.getSourcePath())) {
                    resultMap.put(latestwfd.getSourcePath(), latestwfd);
                }
            }
        }
        // Fewer distinct paths than requested: continue paging from the last record read
        if(resultMap.size() < count && latestwfd != null) {
            // With count 5, a page of 5 rows covering 3 paths leads to a request for 2 more from
            // the last row. The recursion stops when a page yields no usable rows (latestwfd stays
            // null) or enough paths are found. A count of zero or less never recurses.
            iterateMap = getFileMap(storage, entityID, folderName, count - resultMap.size(), latestwfd);
            for(String filepath : iterateMap.keySet()) {
                latestwfd = iterateMap.get(filepath);
                if(!resultMap.containsKey(filepath)) {
                    resultMap.put(filepath, latestwfd);
                }
            }
        }
        return resultMap;
    }
}
