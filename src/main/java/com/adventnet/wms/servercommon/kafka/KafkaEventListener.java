/*
 * Callback for each consumed message; returning false can stop a synchronous consumer thread.
 */
package com.adventnet.wms.servercommon.kafka;

public interface KafkaEventListener
{
    boolean onMessage(String msg);
}
