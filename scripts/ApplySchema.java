// Applies a CQL file to the Cassandra on 127.0.0.1:9042 through the DataStax driver (there is no cqlsh here).
// Usage: java -cp <product classpath> scripts/ApplySchema.java <file.cql>
// Statements are split on ';'; lines starting with "--" or "//" are comments.

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.SocketOptions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

public class ApplySchema {
	public static void main(String[] args) throws Exception {
		String cql = Files.readAllLines(Path.of(args[0])).stream()
			.filter(l -> !l.trim().startsWith("--") && !l.trim().startsWith("//"))
			.collect(Collectors.joining("\n"));
		try (Cluster cluster = Cluster.builder().addContactPoint("127.0.0.1").withPort(9042)
				.withSocketOptions(new SocketOptions().setReadTimeoutMillis(60000)).build();
				Session session = cluster.connect()) {
			int n = 0;
			for (String statement : cql.split(";")) {
				if (!statement.isBlank()) {
					session.execute(statement.trim());
					n++;
				}
			}
			System.out.println("[services] schema " + args[0] + ": " + n + " statements applied");
		}
	}
}
