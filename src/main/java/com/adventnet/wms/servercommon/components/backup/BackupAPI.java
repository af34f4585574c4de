/*
 * Static entry points for backup work. takeBackup hands a file path and its BackupObject to
 * BackupClientDB's cache, and restoreFileFromBackup passes straight through to BackupClient.
 * deleteFromBackup posts an HTTP request to port 6060 on the backup server whose address
 * BackupClient holds, so a server IP must be set first.
 */
package com.adventnet.wms.servercommon.components.backup;

import com.adventnet.wms.common.HttpConnection;
import com.adventnet.wms.servercommon.components.backup.wdb.BackupObject;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BackupAPI {

    private static final Logger LOGGER = Logger.getLogger(BackupAPI.class.getName());

    /**
     * Used for taking backup of a file.
     *
     * @param filePath
     * @param obj
     */
    public static void takeBackup(String filePath, BackupObject obj) {
        // Both arguments are required. If either is null, the call is only logged at SEVERE and
        // nothing is cached, so the caller gets no failure signal.
        if (filePath != null && obj != null) {
            BackupClientDB.setCache(filePath, obj);
        } else {
            LOGGER.log(Level.SEVERE, "SM-->[BKP] Error takeBackup in BackupClient. filePath:{0} or BackupObject:{1}", new Object[]{filePath, obj});
        }
    }

    /**
     * Used for restoring files from backup.
     *
     * @param entityID
     * @param filePath
     * @param destPath
     * @return
     */
    public static boolean restoreFileFromBackup(String entityID, String filePath, String destPath) {
        // BackupClient returns false when remoteFilePath or the server IP is null, on a non-200
        // reply, or on any exception.
        return BackupClient.restoreFileFromBackup(entityID, filePath, destPath);
    }
    
    /**
     * Used for deleting files from backup.
     *
     * @param prd
     * @param chid
     * @return
     */
    public static boolean deleteFromBackup(String prd, String chid) {
        // A null remoteFilePath leaves that parameter out, so the request carries only chid and
        // prd.
        return deleteFromBackup(prd, chid, null);
    }
    
    /**
     * Used for deleting files from backup.
     *
     * @param prd
     * @param chid
     * @param remotefilePath
     * @return
     */
    public static boolean deleteFromBackup(String prd, String chid,String remotefilePath) {
        try {
        	// With no server IP there is nowhere to send the request, so this reports failure
        	// without trying.
        	if(BackupClient.getBkpServerIP() == null) {
        		return false;
        	}
            HttpConnection conn = new HttpConnection("http://" + BackupClient.getBkpServerIP() + ":6060/deletebkpfile");
            // Each parameter is added only when it is non-null; with all three null, the POST goes
            // out empty.
            if(chid != null) {
                conn.addParameter("chid", chid);
            }
            if(prd != null) {
                conn.addParameter("prd", prd);
            }
            if(remotefilePath != null) {
                conn.addParameter("remotefilePath", remotefilePath);
            }
            conn.doPost();
            // Any status other than 200 counts as a failed delete.
            if(conn.getStatusCode() != 200) {
                LOGGER.log(Level.SEVERE, "SM-->[BKPDELETE] Unable to delete chat from backup server, chid: {0}", new Object[]{chid});
                return false;
            }
            LOGGER.log(Level.INFO, "SM-->[BKPDELETE] Chat deleted from backup server, chid: {0}", new Object[]{chid});
            return true;            
    	} catch(Exception ex) {
        	 // Every exception is logged and turned into false, so neither overload throws.
        	 LOGGER.log(Level.SEVERE, "SM-->[BKPDELETE][BKPEXCEPTION] Unable to delete chat from backup server, chid: {0} Exceptio: {1}", new Object[]{chid,ex});
        	 return false;
        }
    }
}
