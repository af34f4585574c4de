#!/bin/bash
# Cassandra 5.0 on 127.0.0.1 (CQL 9042) with the product's schema applied.
# Usage: scripts/cassandra.sh start|stop
. "$(dirname "$0")/lib.sh"

DIR="$SERVICES_DIR/cassandra"
PIDFILE="$DIR/cassandra.pid"
LOGFILE="$DIR/cassandra.log"
SCHEMA="$ROOT/server/conf/cassandra/schema.cql"
CQL_PORT=9042
START_TIMEOUT=${CASSANDRA_START_TIMEOUT:-180}

# Cassandra's conf/jvm17-server.options
JVM17_FLAGS=(
	-Djdk.attach.allowAttachSelf=true
	--add-exports java.base/jdk.internal.misc=ALL-UNNAMED
	--add-exports java.base/jdk.internal.ref=ALL-UNNAMED
	--add-exports java.base/sun.nio.ch=ALL-UNNAMED
	--add-exports java.management.rmi/com.sun.jmx.remote.internal.rmi=ALL-UNNAMED
	--add-exports java.rmi/sun.rmi.registry=ALL-UNNAMED
	--add-exports java.rmi/sun.rmi.server=ALL-UNNAMED
	--add-exports java.sql/java.sql=ALL-UNNAMED
	--add-exports java.base/java.lang.ref=ALL-UNNAMED
	--add-exports jdk.unsupported/sun.misc=ALL-UNNAMED
	--add-opens java.base/java.lang.module=ALL-UNNAMED
	--add-opens java.base/jdk.internal.loader=ALL-UNNAMED
	--add-opens java.base/jdk.internal.ref=ALL-UNNAMED
	--add-opens java.base/jdk.internal.reflect=ALL-UNNAMED
	--add-opens java.base/jdk.internal.math=ALL-UNNAMED
	--add-opens java.base/jdk.internal.module=ALL-UNNAMED
	--add-opens java.base/jdk.internal.util.jar=ALL-UNNAMED
	--add-opens jdk.management/com.sun.management.internal=ALL-UNNAMED
	--add-opens java.base/sun.nio.ch=ALL-UNNAMED
	--add-opens java.base/java.io=ALL-UNNAMED
	--add-opens java.base/java.nio=ALL-UNNAMED
	--add-opens java.base/java.util.concurrent=ALL-UNNAMED
	--add-opens java.base/java.util=ALL-UNNAMED
	--add-opens java.base/java.util.concurrent.atomic=ALL-UNNAMED
	--add-opens java.base/java.lang=ALL-UNNAMED
	--add-opens java.base/java.math=ALL-UNNAMED
	--add-opens java.base/java.lang.reflect=ALL-UNNAMED
	--add-opens java.base/java.net=ALL-UNNAMED
)

write_conf() {
	mkdir -p "$DIR/conf" "$DIR/data"
	cat >"$DIR/conf/cassandra.yaml" <<EOF
cluster_name: wms
num_tokens: 16
partitioner: org.apache.cassandra.dht.Murmur3Partitioner
listen_address: 127.0.0.1
rpc_address: 127.0.0.1
storage_port: 7000
native_transport_port: $CQL_PORT
start_native_transport: true
seed_provider:
  - class_name: org.apache.cassandra.locator.SimpleSeedProvider
    parameters:
      - seeds: "127.0.0.1:7000"
endpoint_snitch: GossipingPropertyFileSnitch
authenticator: AllowAllAuthenticator
authorizer: AllowAllAuthorizer
data_file_directories:
  - $DIR/data/data
commitlog_directory: $DIR/data/commitlog
saved_caches_directory: $DIR/data/saved_caches
hints_directory: $DIR/data/hints
cdc_raw_directory: $DIR/data/cdc_raw
commitlog_sync: periodic
commitlog_sync_period: 10000ms
commitlog_segment_size: 8MiB
memtable_heap_space: 128MiB
memtable_offheap_space: 128MiB
key_cache_size: 16MiB
file_cache_size: 64MiB
concurrent_reads: 8
concurrent_writes: 8
concurrent_counter_writes: 8
EOF
	printf 'dc=DC1\nrack=RAC1\n' >"$DIR/conf/cassandra-rackdc.properties"
	cat >"$DIR/conf/logback.xml" <<'EOF'
<configuration>
  <appender name="STDOUT" class="ch.qos.logback.core.ConsoleAppender">
    <encoder><pattern>%-5level [%thread] %date{ISO8601} %F:%L - %msg%n</pattern></encoder>
  </appender>
  <root level="INFO"><appender-ref ref="STDOUT"/></root>
</configuration>
EOF
}

fetch() {
	[ -f "$DIR/lib/cassandra-all-5.0.9.jar" ] && return 0
	log "fetching cassandra-all 5.0.9 and its dependencies (about 67 MB)"
	mkdir -p "$DIR"
	mvn -B -q -f "$ROOT/scripts/cassandra/pom.xml" dependency:copy-dependencies -DoutputDirectory="$DIR/lib" >"$DIR/fetch.log" 2>&1 \
		|| { tail -n 40 "$DIR/fetch.log" >&2; return 1; }
}

apply_schema() {
	local cp
	cp=$(product_cp) || return 1
	java -Dlog4j.configuration="file:$LOG4J" -cp "$cp" "$ROOT/scripts/ApplySchema.java" "$SCHEMA"
}

start() {
	if alive "$PIDFILE" || port_open $CQL_PORT; then
		log "cassandra already running"
		apply_schema
		return
	fi
	fetch || { log "cassandra fetch failed"; return 1; }
	write_conf
	launch "$PIDFILE" "$LOGFILE" java -Xms1G -Xmx1G -Xss512k -XX:+UseG1GC -XX:+CrashOnOutOfMemoryError "${JVM17_FLAGS[@]}" \
		-Dcassandra.config="file://$DIR/conf/cassandra.yaml" \
		-Dcassandra-rackdc.properties="file://$DIR/conf/cassandra-rackdc.properties" \
		-Dlogback.configurationFile="$DIR/conf/logback.xml" \
		-Dcassandra.storagedir="$DIR/data" -Dcassandra.logdir="$DIR" \
		-Dcassandra-foreground=yes -Djava.net.preferIPv4Stack=true \
		-cp "$DIR/conf:$DIR/lib/*" org.apache.cassandra.service.CassandraDaemon
	await cassandra "$PIDFILE" "$LOGFILE" "$START_TIMEOUT" port_open $CQL_PORT || return 1
	log "cassandra up on 127.0.0.1:$CQL_PORT (pid $(cat "$PIDFILE"))"
	apply_schema
}

case "$1" in
start) start ;;
stop) halt cassandra "$PIDFILE" ;;
*) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
