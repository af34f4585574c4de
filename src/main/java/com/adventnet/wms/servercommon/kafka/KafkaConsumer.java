/*
 * Base type for consumers: listen() starts consuming and shutdown() stops it.
 */
package com.adventnet.wms.servercommon.kafka;

public abstract class KafkaConsumer
{
    public abstract void listen() throws WMSKafkaQueueException;

    public abstract void shutdown();
}
