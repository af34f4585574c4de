/*
 * Consumes one category's topic with the Kafka high-level consumer and hands each message, as a
 * string, to that category's listener. The constructor merges the shared consumer properties with
 * the per-call overrides, and reads the category's commit mode and start delay. listen() then
 * opens the connector, requests one stream per thread and runs each stream on a pool thread that
 * shares the connector. shutdown() stops the connector and then the pool.
 */
package com.adventnet.wms.servercommon.kafka;

import com.adventnet.wms.servercommon.constants.KafkaConstants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kafka.consumer.Consumer;
import kafka.consumer.ConsumerConfig;
import kafka.consumer.ConsumerIterator;
import kafka.consumer.KafkaStream;
import kafka.javaapi.consumer.ConsumerConnector;

public class KafkaHighLevelConsumerImpl extends KafkaConsumer
{
    private static final String PROP_AUTO_COMMIT_ENABLE = "auto.commit.enable";

    private String category;
    private ConsumerConnector consumer;
    private ExecutorService executor;
    private KafkaEventListener eventListener = null;
    private KafkaConstants.ConsumerType consumerType;
    private Properties consumerProp          = null;
    private KafkaConstants.ConsumerDispatchType dispatchType;
    private int numThreads = 1;
    /**
     * 0 keeps auto commit as configured. 1 commits before a message is handled and 2 commits after
     * it, so a crash mid-message loses that message under 1 and replays it under 2.
     */
    private int commitmode = 0;
    private int initdelay = 0;

    public KafkaHighLevelConsumerImpl(String category, int noofthread, KafkaConstants.ConsumerType consumerType, Properties defaultconfigs, KafkaConstants.ConsumerDispatchType dispatchType)
    {
        this.dispatchType = dispatchType;
        this.category = category;
        this.consumerType = consumerType;
        this.numThreads = noofthread;
        eventListener = WMSKafkaProperties.getConsumerTopicListenerObject(category);
        // Cloned so that the overrides and the commit setting below change only this consumer's
        // copy, not the shared defaults.
        consumerProp = (Properties) WMSKafkaProperties.getKafkaConsumerProps().clone();
        commitmode = WMSKafkaProperties.getConsumerCommitMode(category);
        initdelay = WMSKafkaProperties.getConsumerInitDelay(category);
        consumerProp.putAll(defaultconfigs);
        // Any manual commit mode turns auto commit off; otherwise periodic commits would also
        // record offsets away from the chosen commit point.
        if(commitmode != 0)
        {
            consumerProp.put(PROP_AUTO_COMMIT_ENABLE,"false");
        }
    }

    public void shutdown()
    {
        if (consumer != null)
        {
            consumer.shutdown();
        }
        if (executor != null)
        {
            executor.shutdown();
        }
    }

    public void listen() throws WMSKafkaQueueException
    {
        String topic = WMSKafkaProperties.getConsumerTopic(category);
        consumer = Consumer.createJavaConsumerConnector(new ConsumerConfig(consumerProp));
        Map<String, Integer> topicCountMap = new HashMap<String, Integer>();
        topicCountMap.put(topic, new Integer(numThreads));
        Map<String, List<KafkaStream<byte[], byte[]>>> consumerMap = consumer.createMessageStreams(topicCountMap);
        List<KafkaStream<byte[], byte[]>> streams = consumerMap.get(topic);

        // The pool size equals the stream count requested above, so each stream gets a dedicated
        // thread.
        executor = Executors.newFixedThreadPool(numThreads);

        for (final KafkaStream stream : streams)
        {
            executor.submit(new ConsumerThread(eventListener, stream,dispatchType));
        }
    }

    class ConsumerThread implements Runnable
    {
        private KafkaEventListener listener;
        private KafkaStream stream;
        private KafkaConstants.ConsumerDispatchType disptachType;

        public ConsumerThread(KafkaEventListener listener, KafkaStream stream, KafkaConstants.ConsumerDispatchType dispatchType)
        {
            this.listener = listener;
            this.stream = stream;
        }

        public void run()
        {
            ConsumerIterator<byte[], byte[]> it = stream.iterator();
            // Sleeps in milliseconds on each thread after its iterator is made. An interruption
            // ends the wait early and is ignored.
            if(initdelay > 0)
            {
                try
                {
                    Thread.sleep(initdelay);
                }
                catch(Exception excep)
                {
                }

            }
            while (it.hasNext())
            {
                String msg = new String(it.next().message());
                if(commitmode ==1)
                {
                    commitOffsets();
                }
                if(dispatchType == KafkaConstants.ConsumerDispatchType.SYNC)
                {
                    // A false return ends only this thread. With commit mode 2, that message's
                    // offset stays uncommitted.
                    boolean cont = listener.onMessage(msg);
                    if(!cont)
                    {
                        return;
                    }
                }
                else
                {
                    // The message goes to MessageDispatcher and no return value is checked here,
                    // so only sync mode can stop a thread.
                    MessageDispatcher.dispatchData(listener, msg);
                }
                if(commitmode == 2)
                {
                    commitOffsets();
                }
            }
        }

        private void commitOffsets()
        {
            // All threads share one connector, so their commit calls are serialized on it.
            synchronized(consumer)
            {
                consumer.commitOffsets();
            }
        }
    }

}
