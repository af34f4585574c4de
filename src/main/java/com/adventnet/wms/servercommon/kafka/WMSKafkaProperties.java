/*
 * Loads Kafka producer, consumer and tuning settings from properties files into static tables and
 * serves lookups keyed by category. Producer setup goes through loadConfigurations, which parses
 * each category's topic|partition list. Consumer setup runs once through
 * loadConsumerConfigurations, which instantiates a listener class per category and records its
 * topic, partition, commit mode and start delay, then reads the dispatcher pool sizes. Path
 * setters must be called before the load calls to take effect, and lookups reflect only what has
 * been loaded so far.
 */
package com.adventnet.wms.servercommon.kafka;

import com.adventnet.wms.common.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class WMSKafkaProperties {

  /**
   * Default paths sit in the conf folder under the server.home system property, read once when the
   * class loads.
   */
  private static String kafkapropFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "kafkaproducer.properties";
  private static String kafkatopicspropFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "kafkaproducertopics.properties";
  private static String kafkaConsumerPropFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "kafkaconsumer.properties";
  private static String kafkaConfPropFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "kafkaconf.properties";
  private static String kafkaConsumerTopicListenerPropFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "kafkaconsumertopiclistener.properties";
  
  /**
   * Makes loadConsumerConfigurations run its parsing and listener creation only once; it is set
   * only after the null checks pass, so a failed load can be retried.
   */
  private static boolean isConsumerConfigInitialized=false;
  private static Properties kafkaConfProps=null;
  private static Properties kafkaProps = null;
  private static Properties kafkaTopicsProps = null;
  private static Properties kafkaConsumerProps=null;
  private static Properties kafkaConsumerTopicsListenerProps=null;
  /**
   * Per-category consumer tables filled by initializeTopicsAndEventListeners; these two hold the
   * topic and partition strings exactly as written in the file.
   */
  private static Hashtable consumerTopicMap=new Hashtable();
  private static Hashtable consumerPartitionMap=new Hashtable();
  /**
   * Producer category to a table of topic to partition-count string, built by
   * initializeTopicsAndPartitions.
   */
  private static Hashtable<String,Hashtable> categoryTopicsPartitions=new Hashtable<String,Hashtable>();
  private static Hashtable<String,KafkaEventListener> consumerCategoryEventListenerMap=new Hashtable<String,KafkaEventListener>();
  /**
   * Only positive values from the file are stored; absent categories fall back to NONE and 0 in
   * the getters.
   */
  private static Hashtable<String,Integer> categoryCommitModeMap=new Hashtable<String,Integer>();
  private static Hashtable<String,Integer> categoryInitDelayMap=new Hashtable<String,Integer>();
  /**
   * Dispatcher pool sizes; these defaults stand unless kafkaconf.properties supplies values that
   * parse as integers.
   */
  private static int consumerDispatcherTPECount=2;
  private static int consumerDispatcherTPEMaxCount=2;

  /**
   * Values matched against the fourth field of a consumer listener entry; NONE is also the result
   * when that field is missing or not positive.
   */
  public static class CommitMode{
   public static final int NONE =0;
   public static final int COMMIT_ON_RECEIVE =1;
   public static final int COMMIT_ON_PROCESS =2;
  }

  /**
   * Repoints all five file paths at one directory, appending a separator when missing, so a
   * directory "conf" yields "conf" + separator + "kafkaconf.properties". A null argument leaves
   * the paths unchanged. Nothing is reloaded here.
   */
  public static void setKafkaConfDirectory(String direc)
  {
    if(direc !=null){
      if(!direc.endsWith(File.separator)){
        direc=direc+File.separator;
      }
      kafkapropFile = direc + "kafkaproducer.properties";
      kafkatopicspropFile = direc + "kafkaproducertopics.properties";;
      kafkaConsumerPropFile = direc + "kafkaconsumer.properties";
      kafkaConfPropFile = direc + "kafkaconf.properties";
      kafkaConsumerTopicListenerPropFile = direc + "kafkaconsumertopiclistener.properties";;
    }
  }

  /**
   * Call this after setKafkaConfDirectory if both are used, since that call replaces this path.
   */
  public static void setKafkaConsumerPropertiesFile(String file){
    kafkaConsumerPropFile=file;
  }

  /**
   * Leaves kafkaConfProps null when the file cannot be read, because getProperties returns null on
   * failure.
   */
  public static void loadKafkaConf(){
    kafkaConfProps=getProperties(kafkaConfPropFile);
  }


  /**
   * Unlike the consumer load this has no guard: each call re-reads both files and puts categories
   * into categoryTopicsPartitions again, replacing same-named entries while keeping ones no longer
   * in the file.
   */
  public static boolean loadConfigurations() throws WMSKafkaQueueException
  {
    kafkaProps = getProperties(kafkapropFile);
    kafkaTopicsProps = getProperties(kafkatopicspropFile);
    if (kafkaProps == null || kafkaTopicsProps == null)
    {
      throw new WMSKafkaQueueException("Unable to load kafka conf file ");
    }
    initializeTopicsAndPartitions();
    return true;
  }

  /**
   * Throws if any of the three files could not be read, leaving the flag false; entry errors in
   * the listener file are only printed, so it still returns true.
   */
  public static boolean loadConsumerConfigurations() throws   WMSKafkaQueueException{
    if(!isConsumerConfigInitialized){
      kafkaConsumerProps=getProperties(kafkaConsumerPropFile);
      kafkaConsumerTopicsListenerProps=getProperties(kafkaConsumerTopicListenerPropFile);
      loadKafkaConf();
      if(kafkaConsumerProps==null || kafkaConsumerTopicsListenerProps==null || kafkaConfProps==null){
        throw new WMSKafkaQueueException("Unable to load kafka consumer conf file ");
      }
      initializeTopicsAndEventListeners();
      initKafkaConf();
      isConsumerConfigInitialized=true;
    }
    return true;
  }


  /**
   * Returns null instead of throwing when the file is missing or unreadable, after printing the
   * stack trace; callers test for null.
   */
  public static Properties getProperties(String propsFile){
    try{
      Properties props = new Properties();
      props.load(new FileInputStream(propsFile));
      return props;
    }catch(Exception s){
      s.printStackTrace();
    }
    return null;
  }

  /**
   * Each value is parsed separately: a missing key keeps the current value through the default
   * string, and a non-numeric one is ignored.
   */
  private static void initKafkaConf(){
    try{
    consumerDispatcherTPECount=Integer.parseInt(kafkaConfProps.getProperty("consumerdispatchertpecount",""+consumerDispatcherTPECount));
    }catch(Exception e){}
    try{
    consumerDispatcherTPEMaxCount=Integer.parseInt(kafkaConfProps.getProperty("consumerdispatchertpemaxcount",""+consumerDispatcherTPEMaxCount));
    }catch(Exception e){}
  }

  /**
   * Each entry is category=listenerClass|topic|partition[|commitMode[|initDelay]], so
   * orders=MyListener|t1|3|2|500 gives commit mode 2 and delay 500. The listener is built with its
   * no-argument constructor. One try wraps the whole loop, so the first bad entry (too few fields,
   * a non-numeric number, an unloadable class) stops all remaining entries from loading.
   */
  private static void initializeTopicsAndEventListeners(){
    try{
      Enumeration e=kafkaConsumerTopicsListenerProps.keys();
      while(e.hasMoreElements()){
        String category=(String) e.nextElement();
        String values[]=kafkaConsumerTopicsListenerProps.getProperty(category).split("\\|");
        String eventListenerClass = values[0];
        String topic = values[1];
        String partiion = values[2];
        if(values.length>=4 && Integer.parseInt(values[3])>0){
          categoryCommitModeMap.put(category, Integer.parseInt(values[3]));
        }
        if(values.length>=5 && Integer.parseInt(values[4])>0){
          categoryInitDelayMap.put(category, Integer.parseInt(values[4]));
        }
        // Commit mode and delay are stored before this line, so a failing class can leave them set
        // while topic, partition and listener stay absent for that category.
        consumerCategoryEventListenerMap.put(category,(KafkaEventListener)Class.forName(eventListenerClass).newInstance());
        consumerTopicMap.put(category,topic);
        consumerPartitionMap.put(category,partiion);
      }
    }catch(Exception ex){
      ex.printStackTrace();
    }
  }

  /**
   * Each category's value is turned into a list by CommonUtil.getList whose items are
   * topic|partitionCount, so items topicA|4 and topicB|8 give {topicA=4, topicB=8}. A bad item is
   * printed and skipped; a bad category is skipped silently, each inside its own try.
   */
  private static void initializeTopicsAndPartitions()
  {
    try
    {
      Hashtable kafkaTopicsPartitions = kafkaTopicsProps;
      Enumeration e = kafkaTopicsPartitions.keys();
      while (e.hasMoreElements())
      {
        try{
        String category = "" + e.nextElement();
        ArrayList topicsPartitionsArr=CommonUtil.getList(""+kafkaTopicsPartitions.get(category));
        if(topicsPartitionsArr!=null){
          Hashtable topicsPartition=new Hashtable();
          for (int topiccount = 0; topiccount < topicsPartitionsArr.size(); topiccount++)
          {
            try{
            String topicsPartitionStr = (String) topicsPartitionsArr.get(topiccount);
            String topicPartition[] = topicsPartitionStr.split("\\|");
            String topic = topicPartition[0];
            String partition = topicPartition[1];
            topicsPartition.put(topic, partition);
            }catch(Exception ex){ex.printStackTrace();}
          }
          categoryTopicsPartitions.put(category, topicsPartition);
        }
        }catch(Exception e1){}
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }


  public static KafkaEventListener getConsumerTopicListenerObject(String category)
  {
    return consumerCategoryEventListenerMap.get(category);
  }

  /**
   * Re-parses the raw property on each call, returning null for an unknown category or before
   * loadConfigurations; items still carry their |partition suffix.
   */
  public static ArrayList getCategoryTopicsList(String category){
    if(kafkaTopicsProps!=null && kafkaTopicsProps.getProperty(category)!=null){
      return CommonUtil.getList(kafkaTopicsProps.getProperty(category));
    }
    return null;
  }

  /**
   * Returns -1 when the category or topic is unknown; with the table above, topicB gives 8.
   */
  public static int getTopicPartitionCount(String category,String topic){
    if(categoryTopicsPartitions!=null){
      Hashtable topicsPartition=categoryTopicsPartitions.get(category);
      if(topicsPartition!=null && topicsPartition.get(topic)!=null){
        return Integer.parseInt(""+topicsPartition.get(topic));
      }
    }
    return -1;
  }
  /**
   * Returns the live static table, so changes made by a caller affect later lookups.
   */
  public static Hashtable<String,Hashtable> getCategoryTopicsTable(){
    return categoryTopicsPartitions;
  }

  public static String getConsumerTopic(String category){
    return (String)consumerTopicMap.get(category);
  }

  /**
   * An unknown category gives null, which becomes the string "null" and makes parseInt throw
   * NumberFormatException.
   */
  public static int getConsumerPartition(String category){
    return Integer.parseInt(""+consumerPartitionMap.get(category));
  }
  public static int getConsumerCommitMode(String category){
    return categoryCommitModeMap.get(category)==null?CommitMode.NONE:categoryCommitModeMap.get(category);
  }
  public static int getConsumerInitDelay(String category){
    return categoryInitDelayMap.get(category)==null?0:categoryInitDelayMap.get(category);
  }

  public static Properties getKafkaConsumerProps(){
    return kafkaConsumerProps;
  }
  public static Properties getKafkaProps(){
    return kafkaProps;
  }

  public static int getConsumerDispatcherTPECount() {
    return consumerDispatcherTPECount;
  }

  public static int getConsumerDispatcherTPEMaxCount() {
    return consumerDispatcherTPEMaxCount;
  }
}
