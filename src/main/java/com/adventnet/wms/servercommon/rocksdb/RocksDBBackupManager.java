/*
 * Keeps one static RocksDB backup engine rooted at a backup folder under the database directory.
 * It snapshots the live database, packs that folder into a timestamped tar, unpacks a named tar
 * and restores the database from the newest backup. initialize must succeed before createBackup or
 * close, because it creates the backup and tar folders and opens the engine they share. Static
 * flags make a second backup or restore call return false while one is running.
 */
package com.adventnet.wms.servercommon.rocksdb;

import com.adventnet.wms.servercommon.util.TarUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.rocksdb.BackupEngine;
import org.rocksdb.BackupableDBOptions;
import org.rocksdb.Env;
import org.rocksdb.RestoreOptions;
import org.rocksdb.RocksDB;

public class RocksDBBackupManager {

    private static final Logger LOGGER =  Logger.getLogger(RocksDBBackupManager.class.getName());

    /**
     * Loads the native RocksDB library once, when the class loads, before any option or engine
     * object below is built.
     */
    static
    {
        RocksDB.loadLibrary();
    }

    private static BackupableDBOptions backupableDBOptions ;
    private static BackupEngine backupEngine;
    private static boolean backupInProgress = false;
    private static boolean restoreInProgress = false;
    /**
     * Both paths come from RocksDBManager.rocksDBDir when this class loads; with a directory of
     * /data/rocks the backup path is /data/rocks/backup.
     */
    public static String rocksDBBackupDirPath = RocksDBManager.rocksDBDir + File.separator + "backup";
    public static String rocksDBTarDirPath = RocksDBManager.rocksDBDir  + File.separator +   "tarfiles";


    public static boolean initialize( )
    {
        LOGGER.log( Level.INFO,"SNA-- RocksDB - initializing RocksDBBackupManager");
        try{
            File rocksDBBackupDir = new File( rocksDBBackupDirPath);
            File rocksDBTarDir = new File( rocksDBTarDirPath);
            // An existing directory is left alone, and a false result from mkdirs is only left
            // unlogged; initialize returns false here only when an exception is thrown.
            if(!rocksDBBackupDir.isDirectory()){
                if(rocksDBBackupDir.mkdirs())
                {
                    LOGGER.log(Level.INFO, "SNA-- RocksDB - Created Backup Directory");
                }
            }

            if(!rocksDBTarDir.isDirectory()){
                if(rocksDBTarDir.mkdirs())
                {
                    LOGGER.log(Level.INFO, "SNA-- RocksDB - Created Tar Directory");
                }
            }

            LOGGER.log(Level.INFO, "SNA-- RocksDB Directories Ready");
        }catch(Exception e){
            LOGGER.log(Level.WARNING, "SNA-- RocksDB - Failed to create directory for backup", e);
            return false;
        }

        LOGGER.log( Level.INFO,"SNA-- initializing RocksDB BackupEngine");
        try {
            backupableDBOptions = new BackupableDBOptions(rocksDBBackupDirPath);
            // The engine opened on the default environment writes into the backup directory named
            // by the options and stays open until close.
            backupEngine = BackupEngine.open(Env.getDefault(), backupableDBOptions);
            return true;
        }catch(Exception e){
            LOGGER.log(Level.WARNING, "SNA-- RocksDB - RocksDBBackupManager initialize failed", e);
            return false;
        }
    }


    /**
     * Deletes everything under dir, depth first so each subdirectory is emptied before it is
     * deleted; dir itself is kept, and a missing dir does nothing.
     */
    public static void clearDir(File dir){
        if(!dir.exists()){
            return;
        }
        for( File file : dir.listFiles()){
            if(file.isDirectory()){
                clearDir(file);
            }
            file.delete();
        }
        return;
    }

    public static boolean createBackup()
    {
        // The flag is cleared on both the success and the failure path, so a failed backup does
        // not block the next one.
        if(backupInProgress){
            LOGGER.log(Level.WARNING, "SNA-- RocksDB - Backup Already in progress");
            return false;
        }

        try {
            backupInProgress = true;
            RocksDBManager.createBackup(backupEngine);
            // Drops backup files that no remaining backup references, after the new snapshot is
            // written.
            backupEngine.garbageCollect();
            backupInProgress = false;
            return true;
        }catch(Exception e){
            backupInProgress = false;
            LOGGER.log(Level.WARNING, "SNA-- RocksDB - createBackup failed", e);
            return false;
        }

    }

    public static void close( )
    {
        // Both fields are set by initialize; the engine is closed before the options it was opened
        // with.
        backupEngine.close();
        backupableDBOptions.close();
    }


    public static String createTar( )throws Exception
    {

        // Gives names such as backup_<millis>.tar; the name returned is relative to the tar
        // directory, which is the form unTar takes.
        String outputTarFileName = "backup_" + System.currentTimeMillis() + ".tar";
        LOGGER.log( Level.INFO,"SNA-- creating tar");
        TarUtil.compress(rocksDBTarDirPath + File.separator +outputTarFileName , new File( rocksDBBackupDirPath));
        LOGGER.log( Level.INFO,"SNA-- tar created successfull");

        return outputTarFileName;
    }

    public static boolean unTar(String tarFile){

        try{
            LOGGER.log( Level.INFO,"SNA-- urtar init");
            // The archive is unpacked into the database directory itself, not into the backup
            // folder.
            TarUtil.decompress(rocksDBTarDirPath + File.separator +tarFile ,new File(RocksDBManager.rocksDBDir));
            LOGGER.log( Level.INFO,"SNA-- untar successfull");
            return true;
        }catch (Exception e)
        {
            LOGGER.log( Level.INFO,"SNA-- untar unsuccessfull", e);
            return false;
        }


    }

    public static boolean executeRestore(){
        if(restoreInProgress){
            LOGGER.log(Level.WARNING, "SNA-- RocksDB - Restore already in progress");
            return false;
        }
        restoreInProgress = true;

        LOGGER.log(Level.INFO,"SNA-- Restore initiated");

        RestoreOptions restoreOptions = null;
        try {
            // The false argument sets RocksDB's keep-log-files option off for this restore.
            restoreOptions = new RestoreOptions(false);
            // Runs initialize again so the folders and engine are in place; its result is not
            // checked.
            initialize();
            RocksDBManager.close();	// restore into a closed DB; RocksDBManager.initialize opens the restored one
            // The restored database and its write-ahead log both go to the same database
            // directory.
            backupEngine.restoreDbFromLatestBackup(RocksDBManager.rocksDBDir, RocksDBManager.rocksDBDir, restoreOptions);
            return true;
        }catch(Exception e){
            restoreInProgress = false;
            LOGGER.log(Level.WARNING, "RocksDB - executeRestore failed", e);
            return false;
        } finally {
            // Runs on every path, so the flag is cleared and the native options object freed even
            // after a failure.
            restoreInProgress = false;
            if(restoreOptions != null){
                restoreOptions.close();
            }
        }

    }


}
