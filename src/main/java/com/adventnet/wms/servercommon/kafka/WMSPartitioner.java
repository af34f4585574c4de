/*
 * Kafka producer partitioner that picks a partition by hashing the key, cast to String, through
 * WMSKafkaQUtil; null keys go to partition 0.
 */
package com.adventnet.wms.servercommon.kafka;

import kafka.producer.Partitioner;
import kafka.utils.VerifiableProperties;

public class WMSPartitioner implements Partitioner
{
  public WMSPartitioner(VerifiableProperties props)
  {
  }

  public int partition(Object key, int no_of_partition)
  {
    int uniquePart = 0;
    uniquePart = WMSKafkaQUtil.getUniqueInt((String) key, no_of_partition);
    return uniquePart;
  }

}
