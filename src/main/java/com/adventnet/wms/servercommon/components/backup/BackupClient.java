package com.adventnet.wms.servercommon.components.backup;

import com.adventnet.wms.common.HttpConnection;
import com.adventnet.wms.servercommon.components.backup.wdb.BackupObject;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.rocksdb.RocksDBManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Client of the backup server: notifies files to be backed up and restores files from it.
 *
 */
public final class BackupClient {

    private static final Logger LOGGER = Logger.getLogger(BackupClient.class.getName());

    private static String serverip = null;
    private static final String BACKUP_CONNPOOL = "bks"; //No I18N

    private static final int RESTORE_READ_TIMEOUT = 5000;

    private static final int RESTORE_CONNECT_TIMEOUT = 5000;

    private static boolean shutdown = false;

    private static BackupClient client = null;

    private BackupClient() {
        try {
            WCPDispatcher.createWCPConnPool(BACKUP_CONNPOOL, DC.getServertype(), "bkpserver", null, "backupserver"); //No I18N
            shutdown = false;
            BackupConfManager.initialize();
            LOGGER.log(Level.INFO, "SM-->[BKPCLIENT] BackupClient Initialized at {0}", new Object[]{System.currentTimeMillis()}); //No I18N
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "SM-->[BKPEXCEPTION] Error while initializing BKPClient:{0}", new Object[]{e}); //No I18N
        }
    }

    public static boolean initialize() {
        if (client == null) {
            client = new BackupClient();
            if (!RocksDBManager.initialize(true)) { //No I18N
                client = null;
            }
        }
        return client != null;
    }

    public static boolean isInitialized() {
        return client != null;
    }

    /**
     * Releases resources.
     */
    public static void close() {
        shutdown = true;
        client = null;
    }

    public static void setBkpServerIP(String serverIP) {
        BackupClient.serverip = serverIP;
    }

    public static String getBkpServerIP() {
        return serverip;
    }

    /**
     * @return hashtable of remaining file paths to their backup objects.
     */
    public static Hashtable<String, BackupObject> getBackupList(int count) {
        return BackupClientDB.getHeadFiles(count);
    }

    /**
     * Thread for remaining files stats; it only sleeps until shutdown.
     */
    static class RemainingFileStats extends Thread {

        private static RemainingFileStats instance = null;

        private RemainingFileStats() {
            start();
        }

        public static void initialize() {
            if (instance == null) {
                instance = new RemainingFileStats();
            }
        }

        @Override
        public void run() {
            while (!BackupClient.shutdown) {
                try {
                    Thread.sleep(60*1000);                                  
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "SM-->[BKPEXCEPTION] Error while taking backupStats for filesremaining ::Exception:{0}", new Object[]{e}); //No I18N
                }
            }
            instance = null;
        }
    }

    /**
     * notify to backup the chat
     *
     * @param filePath
     */
    public static void notifyBackup(String filePath) {
        try {
            if (getBkpServerIP() != null) {
                WCPDispatcher.sendData(BACKUP_CONNPOOL, getBkpServerIP(), 1, filePath);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "SM-->[BKPEXCEPTION] Error while notify backup filepath:{0} :: Exception:{1} ", new Object[]{filePath, e.getMessage()}); //No I18N
        }
    }

    /**
     * restore the chat file from backup server
     *
     * @param entityID entity id
     * @param remoteFilePath key for get files from backup server
     * @param destFilePath location for storing restoring files
     * @return true if get the files else false
     */
    public static boolean restoreFileFromBackup(String entityID, String remoteFilePath, String destFilePath) {
        InputStream istream = null;
        try {
            if (remoteFilePath != null && getBkpServerIP() != null) {            	
            	long t1 = System.currentTimeMillis();
                HttpConnection con = new HttpConnection("http://" + getBkpServerIP() + ":6060/restorefile", RESTORE_READ_TIMEOUT, RESTORE_CONNECT_TIMEOUT); //No I18N
                con.addHeader("x-req-origin", DC.getServertype()); //No I18N
                con.addParameter("entityid", entityID); //No I18N
                con.addParameter("key", remoteFilePath); //No I18N
                istream = con.getStream();
                if (con.getStatusCode() == 200) {
                    InStream(destFilePath, istream);
                    LOGGER.log(Level.INFO, "SM-->[BKPRESTORE] Binary File moved to restore dir from backup server, chid: {0} serverip: {1} remoteFilePath: {2} file size: {3} ", new Object[]{entityID, getBkpServerIP(), remoteFilePath, Files.size(Paths.get(destFilePath))});
                    return true;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "SM-->[BKPRESTORE][BKPEXCEPTION] chid:{0}, remoteFilePath:{1} LR-Exception::{2}", new Object[]{entityID, remoteFilePath, e});
        } finally {
            try {
                if (istream != null) {
                    istream.close();
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Writes the backup file content to the given local path, keeping the previous copy if it was larger
     *
     * @param filePath the file that has to be stored
     * @param istream the Stream which has the backup file content
     * @throws IOException
     */
    private static void InStream(String filePath, InputStream istream) throws IOException {
        File filepath = new File(Paths.get(filePath).getParent().toString());
        if (!filepath.exists()) {
            filepath.mkdirs();
        }
        File file = new File(filePath);
        Files.deleteIfExists(Paths.get(filePath + ".tmp"));
        File tmpFile = new File(filePath + ".tmp");
        file.renameTo(tmpFile);
        try (FileOutputStream fos = new FileOutputStream(file, true); //No I18N
                ) {
            int bytesRead = -1;
            final byte[] byteBuffer = new byte[BackupConfManager.getTransMaxBuffSize()];
            while ((bytesRead = istream.read(byteBuffer)) != -1) {
                fos.write(byteBuffer, 0, bytesRead);
            }
            if (file.length() >= tmpFile.length()) {
                Files.deleteIfExists(Paths.get(tmpFile.getAbsolutePath()));
            } else {
                File oldFile = new File(filePath + "." + System.currentTimeMillis());
                LOGGER.log(Level.INFO, "SM-->[AR] fileLength: {0} less than old filelength:{1}. oldfilePath:{2}", new Object[]{file.length(), tmpFile.length(), oldFile.getAbsolutePath()});
                tmpFile.renameTo(oldFile);
            }
        } catch (IOException ioe) {
            LOGGER.log(Level.SEVERE, "SM-->[AR] Exception while writing file {0}.Ex{1}", new Object[]{file.getAbsolutePath(), ioe});
            Files.deleteIfExists(Paths.get(file.getAbsolutePath()));
            file = new File(filePath);
            tmpFile.renameTo(file);
            Files.deleteIfExists(Paths.get(tmpFile.getAbsolutePath()));
            throw ioe;
        }		
    }
}
