/*
 * Keeps a pool of Kafka producers that send String messages and picks one producer for each
 * message. The constructors merge extra properties, an optional producer type and an optional
 * listener into this instance's own properties before connect builds the producers, because each
 * producer reads those properties only when it is created. As each producer is built, it fetches
 * partition metadata for every topic in the category topics table and reports each topic to the
 * listener as a success or a failure. The addToQueue overloads all lead to the six-argument
 * version, which picks a producer by index or by key and can also set the partition.
 */
package com.adventnet.wms.servercommon.kafka;

import com.adventnet.wms.servercommon.constants.KafkaConstants;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.PartitionInfo;

public class KafkaProducerImpl extends KafkaProducer
{

  private static Logger logger = Logger.getLogger(KafkaProducerImpl.class.getName());
  private ArrayList<org.apache.kafka.clients.producer.KafkaProducer> producersList    = new ArrayList<org.apache.kafka.clients.producer.KafkaProducer>();
  /**
   * Holds the pool size recorded after connect runs. getProducer uses it as the range for choosing
   * a producer by key.
   */
  private int producer_max_count=0;
  /**
   * Lists the topics already queried for the current producer, so a topic found under several
   * categories is queried only once.
   */
  private ArrayList pulledTopics=new ArrayList();
  /**
   * Each instance works on its own copy of the shared Kafka properties, so changes made in the
   * constructor stay in this object.
   */
  private Properties producerProps=copyProps(WMSKafkaProperties.getKafkaProps());

  private static Properties copyProps(Properties source)
  {
    Properties copy=new Properties();
    if(source!=null){
      copy.putAll(source);
    }
    return copy;
  }

  public KafkaProducerImpl(int count)
  {
    connect(count);
    producer_max_count=producersList.size();
  }

  public KafkaProducerImpl(int count,KafkaConstants.ProducerType type,Properties producerProp,KafkaWMSListener listener){
    super();
    if(producerProp!=null){
      producerProps.putAll(producerProp);
    }
    if(type!=null && WMSKafkaQUtil.getProducerTypeStr(type)!=null){
      producerProps.setProperty("producer.type",WMSKafkaQUtil.getProducerTypeStr(type));
    }
    if(listener!=null){
      super.listener=listener;
    }
    connect(count);
    producer_max_count=producersList.size();
  }

  @Override
  public void connect(int count) throws WMSKafkaQueueException
  {
    // If one producer fails to build, the loop skips it and carries on, so the pool can end up
    // smaller than count. That is why the constructors take producer_max_count from the list size.
    for (int producerCount = 0; producerCount < count; producerCount++)
    {
      logger.info("KafkaProducerImpl : initialising KafkaProducer " + producerCount);
      try
      {
        org.apache.kafka.clients.producer.KafkaProducer producer = new org.apache.kafka.clients.producer.KafkaProducer<String, String>(producerProps);
        producersList.add(producer);
        pullPartitions(producer);
        // reset so the next producer pulls partition info for every topic again
        pulledTopics=new ArrayList();
      }
      catch (Exception ex)
      {
        if(listener!=null){
          listener.onDisconnect();
        }
        ex.printStackTrace();
      }
    }
  }

  /**
   * Each value in the category table is an inner table whose keys are topic names. Exceptions are
   * swallowed for each topic and for each category, so one bad entry does not stop the scan.
   */
  public void pullPartitions(org.apache.kafka.clients.producer.KafkaProducer producer){
    Hashtable<String,Hashtable> catergoryTopics=WMSKafkaProperties.getCategoryTopicsTable();
    if(catergoryTopics!=null){
      Enumeration values=catergoryTopics.elements();
      while(values.hasMoreElements()){
        try{
          Hashtable topicsPartition=(Hashtable) values.nextElement();
          Enumeration e=topicsPartition.keys();
          while(e.hasMoreElements()){
            try{
              String topic=(String) e.nextElement();
              if(topic!=null && !pulledTopics.contains(topic)){
                logger.info("Pulling partition info for topic "+topic);
                pullPartitions(producer,topic);
                pulledTopics.add(topic);
              }
            }catch(Exception e1){}
          }
        }catch(Exception e){}

      }
    }
  }

  public void pullPartitions(org.apache.kafka.clients.producer.KafkaProducer producer, String topic){
    try{
      List<PartitionInfo> info=producer.partitionsFor(topic);
      logger.info("Paritions Info for topic "+topic+" Info "+info+" list "+listener);
      // The listener gets onFailure for a null or empty partition list and for any exception, and
      // gets onSuccess otherwise.
      if (info == null || info.size() == 0)
      {
        if(listener!=null){
          listener.onFailure(topic);
        }
      }
      else{
        if(info.size()>0){
       if(listener!=null){
          listener.onSuccess(topic);
        }
        }
      }
    }catch(Exception ex){
      if(listener!=null){
          listener.onFailure(topic);
        }
    }
  }

  @Override
  public void closeAllProducer()
  {
    // Closes every producer even if earlier closes throw. The list itself is not cleared.
    for (int producerCount = 0; producerCount < producersList.size(); producerCount++)
    {
      try
      {
        org.apache.kafka.clients.producer.KafkaProducer producer = producersList.get(producerCount);
        producer.close();
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
  }

  @Override
  public void addToQueue(String topic, String msg) throws WMSKafkaQueueException
  {
    // Passing -1 for both the selector and the partition count means the producer is chosen from
    // the null key and Kafka's partitioner chooses the partition.
    addToQueue(-1,topic,-1,null,msg);
  }

  @Override
  public void addToQueue(int produceSelectCount, String topic,int partitionCount,String partitionkey, String msg) throws WMSKafkaQueueException
  {
    addToQueue(produceSelectCount, topic, partitionCount, partitionkey, msg, callback);
  }

  @Override
  public void addToQueue(int produceSelectCount, String topic,int partitionCount,String partitionkey, String msg,Callback msgCallback) throws WMSKafkaQueueException
  {
    try
    {
      org.apache.kafka.clients.producer.KafkaProducer producer = null;
      // The given index is used only when it is not -1 and is below the pool size. Otherwise the
      // producer is chosen from the partition key.
      if (produceSelectCount != -1 && produceSelectCount < producersList.size())
      {
        producer = producersList.get(produceSelectCount);
      }
      else
      {
        producer = getProducer(partitionkey);
      }

      ProducerRecord data = null;
      if (partitionCount!=-1)
      {
        // With partitionCount 4, the partition is getUniqueInt(partitionkey, 4), and the key is
        // still stored in the record.
        data = new ProducerRecord<String, String>(topic, WMSKafkaQUtil.getUniqueInt(partitionkey, partitionCount), partitionkey, msg);
      }
      else
      {
        data = new ProducerRecord<String, String>(topic, partitionkey, msg);
      }
      // The send is asynchronous, and its outcome is passed to msgCallback.
      producer.send(data,msgCallback);
    }
    catch (WMSKafkaQueueException ex)
    {
      ex.printStackTrace();
      throw ex;
    }
  }

  private org.apache.kafka.clients.producer.KafkaProducer getProducer(String key) throws WMSKafkaQueueException
  {
    // The key is turned into a slot index by getUniqueInt over the pool size. An empty slot falls
    // back to producer 0.
    int selectcount = WMSKafkaQUtil.getUniqueInt(key, producer_max_count);
    org.apache.kafka.clients.producer.KafkaProducer producer = producersList.get(selectcount);
    if (producer == null)
    {
      producer = producersList.get(0);
    }
    if (producer == null)
    {
      throw new WMSKafkaQueueException("Producer not initialized or not available");
    }
    return producer;
  }

}
