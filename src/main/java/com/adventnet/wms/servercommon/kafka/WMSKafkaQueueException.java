/*
 * Kafka exception subtype thrown here when required configuration files cannot be read.
 */
package com.adventnet.wms.servercommon.kafka;

import kafka.common.KafkaException;

public class WMSKafkaQueueException extends KafkaException
{
  public WMSKafkaQueueException(String s)
  {
    super(s);
  }
}
