/*
 * Holds backup settings as static fields with built-in defaults, read from bkpconf.properties in
 * the conf directory under server.home. initialize loads the file and then parses the known keys.
 * updateServerConfiguration merges new entries into the same Properties object and parses again.
 * Each parse uses the current field value as its default, so a missing key leaves that setting as
 * it was.
 */
package com.adventnet.wms.servercommon.components.backup;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BackupConfManager {
   
    private static Logger logger = Logger.getLogger(BackupConfManager.class.getName());
    private static String storage = "chat";
    private static String folderName = "backup";
    private static boolean isBackupEnabled = false;
    /**
     * Default of 5000 entries. BackupClientDB reads it for its cache capacity and for the refill
     * count.
     */
    private static int backupcachesize = 5000;
    private static int transmaxbuffsize = 1024 * 1024 * 2;
    private static ArrayList backuprestoreenabledservers = new ArrayList();
    private static ArrayList backup_block_chids = new ArrayList();
    private static ArrayList restore_enabled_chids = new ArrayList();
    private static String bkpConfFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "bkpconf.properties";
    private static Properties bkpProps = new Properties();

    public static boolean initialize() {
        try {
            // A missing or unreadable file returns false before any setting is parsed, leaving the
            // current values in place.
            bkpProps.load(new FileInputStream(bkpConfFile));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "BKP-->[BKPEXCEPTION] Error at ConfManager", ex);
            return false;
        }
        return initializeServerConfiguration();
    }

    public static boolean updateServerConfiguration(Hashtable newConf) {
        // New entries overwrite same-named keys, and keys not in newConf keep their earlier
        // values.
        bkpProps.putAll(newConf);
        return initializeServerConfiguration();
    }

    private static boolean initializeServerConfiguration() {
        // Keys are parsed in order, and a bad value stops the rest. If transmaxbuffsize is not an
        // integer, storage and foldername take their new values, the buffer size, cache size and
        // enabled flag stay unchanged, and false is returned.
        try {
            storage = bkpProps.getProperty("storage", storage);
            folderName = bkpProps.getProperty("foldername", folderName);
            transmaxbuffsize = Integer.parseInt(bkpProps.getProperty("transmaxbuffsize", "" + transmaxbuffsize));
            backupcachesize = Integer.parseInt(bkpProps.getProperty("backupcachesize", "" + backupcachesize));
            // parseBoolean does not throw; any value other than true, ignoring case, turns backup
            // off.
            isBackupEnabled = Boolean.parseBoolean(bkpProps.getProperty("isBackupEnabled", "" + isBackupEnabled));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "BKP-->[BKPEXCEPTION] Error at BKPConfManager initializeServerConfiguration", ex);
            return false;
        }
        return true;
    }
    
    public static String getStorage(){
        return storage;
    }
    
    public static String getFolderName(){
        return folderName;
    }
    
    public static int getBackupCacheSize(){
        return backupcachesize;
    }

    public static boolean isBackupEnabled() {
        return isBackupEnabled;
    }

    public static int getTransMaxBuffSize() {
        return transmaxbuffsize;
    }
}
