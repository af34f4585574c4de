/*
 * Removes one backup record for the registered backup server. The request's serverip must match
 * the IP stored by RegisterBkpServer, otherwise the reply is only serveripmismatch true. On a
 * match, the data parameter is parsed into a BackupObject. If it has an entity ID, it is passed to
 * BackupClientDB.remove under its remote file path, and the returned map is stamped with
 * removedtime and sent back.
 */
package com.adventnet.wms.servercommon.components.backup.servlet;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.backup.BackupClient;
import com.adventnet.wms.servercommon.components.backup.BackupClientDB;
import com.adventnet.wms.servercommon.components.backup.wdb.BackupObject;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServlet;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RemoveBackupList implements WCPServlet {

    private static final Logger LOGGER = Logger.getLogger(RemoveBackupList.class.getName());

    @Override
    public void wcpService(WCPRequest request, WCPResponse response) throws Exception {

        Hashtable result = null;
        try {
            // When no server is registered, the null check sends the request to the mismatch
            // branch. A missing serverip parameter makes equals throw, which is caught, and a null
            // result is sent.
            if (BackupClient.getBkpServerIP() != null && request.getParam("serverip").equals(BackupClient.getBkpServerIP())) {
                String data = request.getParam("data"); // bkpobj string;
                if (data != null) {
                    BackupObject obj = new BackupObject(data);
                    // A string lacking any required field gives a record with an empty table, so a
                    // null entity ID here means the record is unusable and result stays null.
                    if (obj != null && obj.getEntityID() != null) {
                        result = BackupClientDB.remove(obj.getRemoteFilepath(), obj);
                        // The raw Hashtable type lets a Long timestamp sit beside whatever values
                        // remove returned.
                        result.put("removedtime", System.currentTimeMillis());
                        obj.getAddlInfo("backuptime");
                    }
                }
            } else {
                result = new Hashtable<String, String>();
                result.put("serveripmismatch", "true");
                // This branch sends its own reply and returns, so the shared send below does not
                // run a second time.
                response.setResponseData(HttpDataWraper.getString(result));
                response.sendResponse();
                return;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "SM-->[BKP][BKPEXCEPTION]  Error while taking backup List in wcpservlet RemoveBackupList. Exception :{0}", new Object[]{e});
        }
        response.setResponseData(HttpDataWraper.getString(result));
        response.sendResponse();

    }

}
