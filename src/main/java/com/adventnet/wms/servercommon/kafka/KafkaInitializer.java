/*
 * Runs producer setup on its own thread. It registers the listener before creating the async
 * producer, because that producer receives the listener at construction, and it only prints any
 * failure.
 */
package com.adventnet.wms.servercommon.kafka;

import java.util.Properties;

public class KafkaInitializer extends Thread
{
    int producerCount;
    Properties producerProp;
    KafkaWMSListener listener;
    public KafkaInitializer(int count,Properties kafkaProducerProps,KafkaWMSListener listener)
    {
        producerCount = count;
        producerProp  =kafkaProducerProps;
        this.listener = listener;
    }
    public void run()
    {
       try
       {
           KafkaManager.setListener(listener);
           KafkaManager.initializeAsyncProducer(producerCount,producerProp);

       }
       catch(Exception ex)
       {
           ex.printStackTrace();
       }
    }
}
