/*
 * Hands each consumed message to its listener on one shared static thread pool, so onMessage runs
 * off the caller's thread. The pool sizes are read from WMSKafkaProperties when this class first
 * initializes, so consumer configuration should be loaded before the first dispatch.
 */
package com.adventnet.wms.servercommon.kafka;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MessageDispatcher {

  /**
   * With an unbounded queue, tasks wait in the queue once the core threads are busy instead of
   * starting extra threads.
   */
  private static ThreadPoolExecutor dispatcherTPE=new ThreadPoolExecutor(WMSKafkaProperties.getConsumerDispatcherTPECount(),WMSKafkaProperties.getConsumerDispatcherTPEMaxCount(),100,TimeUnit.MILLISECONDS,new LinkedBlockingQueue());

  public static void dispatchData(KafkaEventListener listener, String msg){
    dispatcherTPE.execute(new Dispatcher(listener,msg));
  }


  static class Dispatcher implements Runnable{
    KafkaEventListener listener;
    String msg="";
    public Dispatcher(KafkaEventListener listener,String msg){
      this.listener=listener;
      this.msg=msg;
    }
    @Override
    public void run() {
       listener.onMessage(msg);
    }
  }

}
