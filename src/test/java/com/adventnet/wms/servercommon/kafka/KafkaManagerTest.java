package com.adventnet.wms.servercommon.kafka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.constants.KafkaConstants.ConsumerDispatchType;
import com.adventnet.wms.servercommon.constants.KafkaConstants.ProducerType;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * KafkaManager as a module uses it, on the shipped conf (server/conf/kafka*.properties), against the broker of
 * scripts/services.sh (Kafka 127.0.0.1:9092, ZooKeeper 127.0.0.1:2181). Topic wmsevents has 3 partitions.
 */
public class KafkaManagerTest
{
	private static final String TOPIC = "wmsevents";
	private static final String[] CATEGORIES = {"autocommit", "commitonreceive", "commitonprocess"};

	/** The consumers' KafkaEventListener, named in kafkaconsumertopiclistener.properties. */
	public static class Listener implements KafkaEventListener
	{
		private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

		public boolean onMessage(String msg)
		{
			messages.add(msg);
			return true;
		}

		/** The next message holding id (the topic also holds earlier runs' messages). */
		String next(String id) throws InterruptedException
		{
			for (String msg; (msg = messages.poll(30, TimeUnit.SECONDS)) != null;) {
				if (msg.contains(id)) {
					return msg;
				}
			}
			return null;
		}
	}

	private static class Recorder implements KafkaWMSListener, Callback
	{
		final List<String> events = new CopyOnWriteArrayList<>();
		final BlockingQueue<Object> acks = new LinkedBlockingQueue<>();

		public void onSuccess(String topic)
		{
			events.add("success " + topic);
		}

		public void onFailure(String topic)
		{
			events.add("failure " + topic);
		}

		public void onDisconnect()
		{
			events.add("disconnect");
		}

		public void onCompletion(RecordMetadata metadata, Exception e)
		{
			acks.add(e != null ? e : metadata.partition());
		}

		Object ack() throws InterruptedException
		{
			return acks.poll(30, TimeUnit.SECONDS);
		}
	}

	@BeforeClass
	public static void serverHome()
	{
		System.setProperty("server.home", new File("server").getAbsolutePath());
	}

	@Test
	public void initializerReportsTheTopicsWhenUpAndWhenDown() throws Exception
	{
		Properties down = new Properties();
		down.put("bootstrap.servers", "127.0.0.60:7600");	// nothing listens there
		down.put("max.block.ms", "1000");
		Recorder listener = new Recorder();
		for (Properties conf : new Properties[] {null, down}) {
			KafkaInitializer init = new KafkaInitializer(1, conf, listener);
			init.start();
			init.join();
			KafkaManager.shutdownAsyncProducer();
		}
		assertEquals(List.of("success " + TOPIC, "failure " + TOPIC), listener.events);
	}

	@Test
	public void syncProducersDoNotTakeTheAsyncProducersConf() throws Exception
	{
		WMSKafkaProperties.loadConfigurations();
		Properties down = new Properties();
		down.put("bootstrap.servers", "127.0.0.60:7600");	// nothing listens there
		down.put("max.block.ms", "1000");
		Recorder listener = new Recorder();
		KafkaProducerImpl async = new KafkaProducerImpl(1, ProducerType.ASYNC, down, listener);
		KafkaProducerImpl sync = new KafkaProducerImpl(1, ProducerType.SYNC, null, listener);
		async.closeAllProducer();
		sync.closeAllProducer();
		assertEquals(List.of("failure " + TOPIC, "success " + TOPIC), listener.events);
	}

	@Test
	public void pushesByKeyAndByPartition() throws Exception
	{
		assertTrue(KafkaManager.initializeProducer(1, null, 1, null));
		Recorder acks = new Recorder();
		KafkaManager.addProducerCallback(acks);
		String key = "key" + System.nanoTime();
		int partition = WMSKafkaQUtil.getUniqueInt(key, 3);
		KafkaManager.pushMessage(TOPIC, "no key");
		assertTrue(acks.ack() instanceof Integer);
		KafkaManager.pushMessage(ProducerType.ASYNC, TOPIC, -1, key, "by key");
		assertTrue(acks.ack() instanceof Integer);
		KafkaManager.pushMessage(ProducerType.ASYNC, TOPIC, 3, key, "by partition");	// was sent to partition 3 of 0..2
		assertEquals(partition, acks.ack());
		KafkaManager.pushMessage(TOPIC, 3, key, new WmsEvent());
		assertEquals(partition, acks.ack());
		KafkaManager.pushMessage(ProducerType.SYNC, -1, TOPIC, 3, key, new WmsEvent(), acks);
		assertEquals(partition, acks.ack());
		KafkaManager.shutdownAsyncProducer();
	}

	/** Round one (ASYNC dispatch) must commit each category's offset, so round two (SYNC) gets only its own message. */
	@Test
	public void consumersGetEachMessageAndCommit() throws Exception
	{
		assertTrue(KafkaManager.initializeProducer(1));
		String run = "run" + System.nanoTime();
		WmsEvent event = new WmsEvent();
		event.putData("run", run);
		for (ConsumerDispatchType type : new ConsumerDispatchType[] {ConsumerDispatchType.ASYNC, ConsumerDispatchType.SYNC}) {
			for (String category : CATEGORIES) {
				Properties props = new Properties();
				props.put("group.id", category);
				assertTrue(KafkaManager.initializeHighLevelConsumer(category, 1, props, type));
			}
			for (String category : CATEGORIES) {
				KafkaManager.startConsumer(category);
			}
			if (type == ConsumerDispatchType.ASYNC) {
				KafkaManager.pushMessage(ProducerType.ASYNC, TOPIC, 3, run, run);
			}
			else {
				KafkaManager.pushMessage(TOPIC, 3, run, event);	// the same partition
			}
			for (String category : CATEGORIES) {
				Listener listener = (Listener) WMSKafkaProperties.getConsumerTopicListenerObject(category);
				assertEquals(category, type == ConsumerDispatchType.ASYNC ? run : HttpDataWraper.getString(event), listener.next(run));
			}
			for (String category : CATEGORIES) {
				KafkaManager.shutdownConsumer(category);
			}
		}
		KafkaManager.shutdownAsyncProducer();
	}

	@Test
	public void keysSpreadOverPartitions()
	{
		Set<Integer> used = new HashSet<>();
		WMSPartitioner partitioner = new WMSPartitioner(null);
		for (int i = 0; i < 100; i++) {
			used.add(partitioner.partition("key" + i, 3));
		}
		assertEquals(Set.of(0, 1, 2), used);
		assertEquals(Integer.MIN_VALUE, "polygenelubricants".hashCode());	// Math.abs leaves it negative
		assertEquals(2, WMSKafkaQUtil.getUniqueInt("polygenelubricants", 3));
	}
}
