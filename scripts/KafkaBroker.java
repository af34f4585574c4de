// Runs ZooKeeper (127.0.0.1:2181) and one Kafka 0.10.2.2 broker (127.0.0.1:9092) in this JVM, from the jars of the
// product's build, until it is stopped.
// Usage: java -cp <product test classpath> scripts/KafkaBroker.java <run folder>

import kafka.server.KafkaConfig;
import kafka.server.KafkaServerStartable;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Properties;

public class KafkaBroker {
	public static void main(String[] args) throws Exception {
		File dir = new File(args[0]);
		ServerCnxnFactory zk = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 2181), 100);
		zk.startup(new ZooKeeperServer(new File(dir, "zookeeper"), new File(dir, "zookeeper"), 2000));

		Properties props = new Properties();
		props.put("broker.id", "0");
		props.put("listeners", "PLAINTEXT://127.0.0.1:9092");
		props.put("zookeeper.connect", "127.0.0.1:2181");
		props.put("log.dirs", new File(dir, "kafka-logs").getPath());
		props.put("num.partitions", "3");
		props.put("offsets.topic.replication.factor", "1");
		props.put("auto.create.topics.enable", "true");
		KafkaServerStartable kafka = new KafkaServerStartable(new KafkaConfig(props));
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			kafka.shutdown();
			zk.shutdown();
		}));
		kafka.startup();
		kafka.awaitShutdown();
	}
}
