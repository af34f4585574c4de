/*
 * Callback contract for IDB traffic, receiving notifications and error responses as either raw
 * bytes or text, tagged with context and source IP.
 */
package com.adventnet.wms.servercommon.components.net.callback;

public interface WCPIDBCBListener {

    public void onNotify(String context,String ip,byte[] data); // IDB Callback

    public void onNotify(String context,String ip,String data); // IDB Callback

    public void onError(String context,int code,String message,String ip); // Error Response

    public void onError(String context, int errorCode, byte[] data, String ip);
}
