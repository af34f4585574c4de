/*
 * Callback receiving typed meta notifications with context, source IP and message.
 */
package com.adventnet.wms.servercommon.components.net.callback;

public interface WCPMetaListener {

    public void onNotification(String context,String ip,int type,String message);

}
