/*
 * Implements the WCPCB callback listener with empty onNotify and onError methods, so any
 * notification or error delivered to it is ignored; context holds the string backupclient.
 */
package com.adventnet.wms.servercommon.components.backup;

import com.adventnet.wms.servercommon.components.net.callback.WCPCBListener;

import java.util.logging.Logger;

public class BackupClientListener implements WCPCBListener {

    private static final Logger LOGGER = Logger.getLogger(BackupClientListener.class.getName());
    public static String context = "backupclient";

    public void onNotify(String userId, String customId, String data) {

    }

    public void onError(String appId, int level, String clientID, String err) {

    }
}
