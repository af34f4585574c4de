/*
 * Callback contract reporting per-topic success or failure, and disconnection, to implementers.
 */
package com.adventnet.wms.servercommon.kafka;

public interface KafkaWMSListener {
  public void onSuccess(String topic);
  public void onFailure(String topic);
  public void onDisconnect();
}
