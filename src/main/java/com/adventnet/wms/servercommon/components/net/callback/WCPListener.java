/*
 * Callback contract for WCP messages, errors and forwarded API calls; its static helpers hand back
 * details of the request being handled, such as client type, remote IP, pool and API name, by
 * delegating to WCPThreadLocal.
 */
package com.adventnet.wms.servercommon.components.net.callback;

import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.net.WCPThreadLocal;
import com.adventnet.wms.servercommon.components.net.util.WCPConstants;

import java.util.ArrayList;
import java.util.Hashtable;

public interface WCPListener {

    public void onMessage(String context, int code, String message);

    public void onError(String context, int code, String message, String ip);

    /**
     * Receives the API name and a Hashtable of parameters and returns a Hashtable as the result of
     * the forwarded call.
     */
    public Hashtable handleForward(String api, Hashtable ht);

    /**
     * The default reads the flag from WCPSessionManager; implementors may override it.
     */
    default boolean isCVMismatch() {
        return WCPSessionManager.getCVMismatch();
    }

    static WCPConstants.ClientType getClientType() {
        return WCPThreadLocal.getClientType();
    }

    static String getRkey() {
        return WCPThreadLocal.getRKey();
    }

    /**
     * List form of getRkey, for requests that carry several keys.
     */
    static ArrayList<String> getRkeys() {
        return WCPThreadLocal.getRKeys();
    }

    /**
     * Reports the rkey filter outcome recorded in WCPThreadLocal.
     */
    static boolean isRKeyFiltered() {
        return WCPThreadLocal.getRKeyFilterPassed();
    }

    static String getRemoteServerType() {
        return WCPThreadLocal.getRemoteServerType();
    }

    static String getPoolName() {
        return WCPThreadLocal.getPoolName();
    }

    static String getContext() {
        return WCPThreadLocal.getContext();
    }

    static String getRemoteIp() {
        return WCPThreadLocal.getRemoteIp();
    }

    static String getRemoteClusterName() {
        return WCPThreadLocal.getRemoteClusterName();
    }

    static String getApiName() {
        return WCPThreadLocal.getApiName();
    }

    static String getPRD() {
        return WCPThreadLocal.getPRD();
    }
}
