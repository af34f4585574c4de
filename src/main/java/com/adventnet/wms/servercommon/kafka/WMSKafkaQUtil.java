/*
 * Maps a string key deterministically onto an index, used both to pick a producer topic from a
 * category's list and, through WMSPartitioner, a partition number.
 */
package com.adventnet.wms.servercommon.kafka;

import com.adventnet.wms.servercommon.constants.KafkaConstants;

import java.util.ArrayList;

public class WMSKafkaQUtil
{

  /**
   * A given key always yields the same index and a null key yields 0; a hashCode of 17 with count
   * 4 gives 1. A count of 0 throws ArithmeticException.
   */
  public static int getUniqueInt(String uniqueKey,int a_partitioncount)
  {
    int uniquePart = 0;
    if (uniqueKey != null)
    {
      int hashInt = Math.abs(uniqueKey.hashCode());
      uniquePart = Math.abs(hashInt % a_partitioncount);
    }
    return uniquePart;
  }
  
  /**
   * Throws NullPointerException when the category has no topics list; the partition part of the
   * chosen entry is dropped.
   */
  public static String getTopic(String category,String uniqueKey)
  {
    ArrayList topicsList=WMSKafkaProperties.getCategoryTopicsList(category);
    int uniqueIndex=getUniqueInt(uniqueKey,topicsList.size());
    String topicWithPartition[]=((String) topicsList.get(uniqueIndex)).split("\\|");
    String topic=topicWithPartition[0];
    return topic;
  }

  public static String getProducerTypeStr(KafkaConstants.ProducerType type){
    String typeStr=null;
    if(type==KafkaConstants.ProducerType.ASYNC){
      typeStr="async";
    }else if(type==KafkaConstants.ProducerType.SYNC){
      typeStr="sync";
    }
    return typeStr;
  }


}
