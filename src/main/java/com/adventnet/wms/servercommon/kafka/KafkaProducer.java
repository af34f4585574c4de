/*
 * Base for producers that queue messages for topics, with an optional partitioning key and count.
 * Subclasses see the listener and the callback set by setProducerCallback.
 */
package com.adventnet.wms.servercommon.kafka;

import org.apache.kafka.clients.producer.Callback;

public abstract class KafkaProducer
{
    protected KafkaWMSListener listener;

    protected Callback callback;

    public abstract void connect(int count) throws WMSKafkaQueueException;

    public abstract void addToQueue(int categoryid,String topic,int categoryCount,String key, String message) throws WMSKafkaQueueException;
    public abstract void addToQueue(int categoryid,String topic,int categoryCount,String key, String message, Callback msgCallback) throws WMSKafkaQueueException;

    public abstract void addToQueue(String category, String message) throws WMSKafkaQueueException;

    public void setProducerCallback(Callback prodCallback)
    {
        callback = prodCallback;
    }

    /**
     * A no-op unless a subclass overrides it.
     */
    public void closeAllProducer()
    {
        
    }

}
