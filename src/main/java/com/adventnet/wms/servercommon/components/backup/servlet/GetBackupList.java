/*
 * Answers a request for up to "count" backup records. When count is positive and backup is
 * enabled, it initializes the backup client if needed, fetches the records keyed by file path, and
 * replies with each record's serialized field table under that path. Any failure, including a
 * missing or non-numeric count, is only logged, and whatever map was built so far is still sent
 * back.
 */
package com.adventnet.wms.servercommon.components.backup.servlet;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.backup.BackupClient;
import com.adventnet.wms.servercommon.components.backup.BackupConfManager;
import com.adventnet.wms.servercommon.components.backup.wdb.BackupObject;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServlet;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GetBackupList implements WCPServlet {

    private static final Logger LOGGER = Logger.getLogger(GetBackupList.class.getName());

    @Override
    public void wcpService(WCPRequest request, WCPResponse response) throws Exception {

        int count = 0;

        Hashtable<String, String> result = new Hashtable<String, String>();

        try{
            count = Integer.parseInt(request.getParam("count"));
            // A count of zero or less, or backup being disabled, skips the lookup, and the reply
            // is an empty map.
            if(count > 0 && BackupConfManager.isBackupEnabled())
            {
                // The client is initialized here on first use, before the list is read from it.
                if (!BackupClient.isInitialized()) {
                    BackupClient.initialize();
                }

                Hashtable<String, BackupObject> data =  BackupClient.getBackupList(count);

                for(String filePath : data.keySet())
                {
                    // The value is the whole field table from getBkpStringData, the same string
                    // that BackupObject(String) parses back into a record.
                    result.put(filePath, data.get(filePath).getBkpStringData());
                }
            }
        }
        catch(Exception e)
        {
            // For example, a count of "abc" or a missing count makes parseInt throw before
            // anything is fetched, so the reply is empty.
            LOGGER.log(Level.SEVERE, "SM-->[BKP][BKPEXCEPTION] Error while taking backup List in wcpservlet. Exception :{0}", new Object[]{e});
            
        }

        response.setResponseData(HttpDataWraper.getString(result));
        response.sendResponse();

    }

}
