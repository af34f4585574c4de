/*
 * Records the address of the backup server. It refreshes the dispatcher's "bkpserver-main" seeds,
 * stores the caller's serverip in BackupClient, and replies with isregister true and mimeenabled
 * false. If any step throws, the reply still goes out, with isregister false.
 */
package com.adventnet.wms.servercommon.components.backup.servlet;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.backup.BackupClient;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServlet;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RegisterBkpServer implements WCPServlet
{
    private static final Logger LOGGER = Logger.getLogger(RegisterBkpServer.class.getName());

    @Override
    public void wcpService(WCPRequest request, WCPResponse response) throws Exception
    {
        Hashtable<String, String> result = new Hashtable<String, String>();
        // Preset to false so that a failure before the puts below leaves the negative answer in
        // the reply.
        result.put("isregister", "false");

        try{
            // Seeds are refreshed before the IP is stored, so if refreshing throws, the previously
            // stored IP stays in place.
            WCPDispatcher.refreshSeeds("bkpserver-main");

            String serverip = request.getParam("serverip");
            // RemoveBackupList compares incoming requests against this stored IP and refuses any
            // other address.
            BackupClient.setBkpServerIP(serverip);
            result.put("isregister", "true");
            result.put("mimeenabled", "false");
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,"SM-->[BKP][BKPEXCEPTION]  Error while Registering serverip in wcpservlet RegisterBkpServer.\n Exception : ",e);
           
        }
        response.setResponseData(HttpDataWraper.getString(result));
        response.sendResponse();
    }
}
