/*
 * Static entry point for the Kafka layer, holding at most one async producer, at most one sync
 * producer, and one consumer per category. Setup loads configurations and builds producers or
 * consumers into static maps, guarded by flags. The pushMessage overloads reduce to two methods
 * that check initialization and queue the message on the chosen producer. Consumers are started
 * and stopped by category name. The maps and flags have no locking, so setup and pushes running at
 * the same time are not coordinated here.
 */
package com.adventnet.wms.servercommon.kafka;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.constants.KafkaConstants;

import java.util.HashMap;
import java.util.Properties;

import org.apache.kafka.clients.producer.Callback;

public class KafkaManager
{
    private static boolean asyncInitialized = false;
    private static boolean syncInitialized  = false;
    
    private static HashMap<KafkaConstants.ProducerType, KafkaProducer> producerQueueMap         = new HashMap<KafkaConstants.ProducerType, KafkaProducer>();
    private static HashMap<String, KafkaConsumer> highLevelConsumerQueueMap = new HashMap<String, KafkaConsumer>();

    /**
     * Read when a producer is constructed, so setListener must come before initialization for that
     * producer to get it.
     */
    private static KafkaWMSListener kafkawmslistener;
    public static void setConfDirectory(String confDirectory)
    {
        WMSKafkaProperties.setKafkaConfDirectory(confDirectory);
    }

     public static void addProducerCallback(Callback producerCallback)
    {
        // Only the async producer gets the callback; if that producer is not initialized yet, the
        // call does nothing.
        KafkaProducer producer = producerQueueMap.get(KafkaConstants.ProducerType.ASYNC);
        if(producer != null)
        {
            producer.setProducerCallback(producerCallback);
        }
    }

     public static void setListener(KafkaWMSListener listener)
    {
        kafkawmslistener = listener;
    }


    public static boolean initializeProducer(int count) throws WMSKafkaQueueException
    {
        return initializeProducer(count,null,0,null);
    }

    public static boolean initializeProducer(int asyncCount, int syncCount)
    {
        return initializeProducer(asyncCount, null, syncCount, null);
    }

    /**
     * Each type is created only once. With asyncCount 4 and syncCount 0, the async producer is
     * made and the sync one skipped; a later call with asyncCount 2 changes nothing while the flag
     * stays set. Returns true if either type is ready, including one set up by an earlier call.
     */
    public static boolean initializeProducer(int asyncCount, Properties asyncPros, int syncCount, Properties syncProps) throws WMSKafkaQueueException
    {
        try
        {
            // Configurations are reloaded on every call, even when both producers already exist.
            WMSKafkaProperties.loadConfigurations();
            if (!asyncInitialized && asyncCount > 0)
            {
                KafkaProducer producer = new KafkaProducerImpl(asyncCount, KafkaConstants.ProducerType.ASYNC, asyncPros, kafkawmslistener);
                producerQueueMap.put(KafkaConstants.ProducerType.ASYNC, producer);
                asyncInitialized = true;
            }
            if (!syncInitialized && syncCount > 0)
            {
                KafkaProducer producer = new KafkaProducerImpl(syncCount, KafkaConstants.ProducerType.SYNC, syncProps, kafkawmslistener);
                producerQueueMap.put(KafkaConstants.ProducerType.SYNC, producer);
                syncInitialized = true;
            }
            if (asyncInitialized || syncInitialized)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch(WMSKafkaQueueException ex)
        {
            throw ex;
        }

    }

    public static boolean initializeSyncProducer(int count, Properties producerConfig)
    {
        return initializeProducer(0,null,count,producerConfig);
    }

    public static boolean initializeAsyncProducer(int count, Properties producerConfig)
    {
        return initializeProducer(count,producerConfig,0,null);
    }

    public static boolean initializeHighLevelConsumer(String category,int count, Properties consumerConfig, KafkaConstants.ConsumerDispatchType dispatchType)
    {
        WMSKafkaProperties.loadConsumerConfigurations();
        try
        {
            // A count of zero registers nothing yet still returns true, so startConsumer needs a
            // category registered with a positive count. A second call for the same category
            // replaces the stored consumer without shutting the old one down.
            if (count > 0)
            {
                KafkaConsumer kafkaConsumer = new KafkaHighLevelConsumerImpl(category, count, KafkaConstants.ConsumerType.HIGHLEVEL, consumerConfig, dispatchType);
                highLevelConsumerQueueMap.put(category, kafkaConsumer);
            }
            return true;
        }
        catch (WMSKafkaQueueException ex)
        {
            throw ex;
        }
    }

    public static void pushMessage(String category, WmsEvent message) throws WMSKafkaQueueException
    {
           pushMessage(KafkaConstants.ProducerType.ASYNC,category,message);
    }
    public static void pushMessage(String category,int noofpartitions,String uniqueId, WmsEvent message) throws WMSKafkaQueueException
    {
           // Passes categoryid -1 while keeping the caller's partition count and key.
           pushMessage(KafkaConstants.ProducerType.ASYNC, -1, category,noofpartitions,uniqueId,message);
    }

    public static void pushMessage(KafkaConstants.ProducerType producerType, String category, WmsEvent message) throws WMSKafkaQueueException
    {
       pushMessage(producerType,category,HttpDataWraper.getString(message));
    }

    public static void pushMessage(KafkaConstants.ProducerType producerType,int categoryid,String topic,int categoryCount,String key, WmsEvent message) throws WMSKafkaQueueException
    {
        pushMessage(producerType,categoryid,topic,categoryCount,key, HttpDataWraper.getString(message));
    }

    public static void pushMessage(KafkaConstants.ProducerType producerType,int categoryid,String topic,int categoryCount,String key, WmsEvent message, Callback msgCallBack) throws WMSKafkaQueueException
    {
	// The check passes when either type is ready, so producerType must name one that was
	// initialized for the map lookup to return a producer.
	if(!syncInitialized && !asyncInitialized)
        {
            throw new WMSKafkaQueueException("WMSKafkaQueue not initialized ");
        }
        KafkaProducer producer = producerQueueMap.get(producerType);
        producer.addToQueue(categoryid,topic,categoryCount,key, HttpDataWraper.getString(message), msgCallBack);
    }

    public static void pushMessage(String category, String message) throws WMSKafkaQueueException
    {
           // Uses the async producer, with partition count -1 and a null key.
           pushMessage(KafkaConstants.ProducerType.ASYNC,category,-1,null,message);
    }

    public static void pushMessage(KafkaConstants.ProducerType type,String category, String message) throws WMSKafkaQueueException
    {
           pushMessage(type,category,-1,null,message);
    }

    public static void pushMessage(KafkaConstants.ProducerType producerType, String topic, int categoryCount, String key, String message) throws WMSKafkaQueueException
    {
        pushMessage(producerType, -1, topic, categoryCount, key, message);
    }

    public static void pushMessage(KafkaConstants.ProducerType producerType, int categoryId, String topic, int categoryCount, String key, String message) throws WMSKafkaQueueException
    {
        if ( !syncInitialized && !asyncInitialized )
        {
            throw new WMSKafkaQueueException("WMSKafkaQueue not initialized ");
        }
        KafkaProducer producer = producerQueueMap.get(producerType);
        producer.addToQueue(categoryId, topic, categoryCount, key, message);
    }

    public static void startConsumer(String category) throws WMSKafkaQueueException
    {
        // The category must already be registered by initializeHighLevelConsumer.
        KafkaConsumer kafkaConsumer = highLevelConsumerQueueMap.get(category);
        kafkaConsumer.listen();
    }

    public static void shutdownAsyncProducer()
    {
        KafkaProducer producer = producerQueueMap.get(KafkaConstants.ProducerType.ASYNC);
        producer.closeAllProducer();
        // Only the flag is cleared. The producer stays in the map until a later async
        // initialization replaces it.
        asyncInitialized = false;
    }

    public static void shutdownConsumer(String category)
    {
        KafkaConsumer kafkaConsumer = highLevelConsumerQueueMap.get(category);
        // Removed before shutdown, so the category can be registered again with new settings.
        highLevelConsumerQueueMap.remove(category);
        kafkaConsumer.shutdown();
    }
}
