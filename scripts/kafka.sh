#!/bin/bash
# ZooKeeper (127.0.0.1:2181) and a Kafka 0.10.2.2 broker (127.0.0.1:9092) from the product's Maven jars, in one JVM.
# Usage: scripts/kafka.sh start|stop
. "$(dirname "$0")/lib.sh"

DIR="$SERVICES_DIR/kafka"
PIDFILE="$DIR/kafka.pid"
LOGFILE="$DIR/kafka.log"
ZK_PORT=2181
KAFKA_PORT=9092
START_TIMEOUT=${KAFKA_START_TIMEOUT:-90}

both_open() {
	port_open $ZK_PORT && port_open $KAFKA_PORT
}

start() {
	if alive "$PIDFILE" || both_open; then
		log "zookeeper+kafka already running"
		return
	fi
	local cp
	cp=$(product_cp) || return 1
	mkdir -p "$DIR"
	printf '%s\n' 'log4j.rootLogger=INFO, out' 'log4j.appender.out=org.apache.log4j.ConsoleAppender' \
		'log4j.appender.out.layout=org.apache.log4j.PatternLayout' 'log4j.appender.out.layout.ConversionPattern=[%d] %p %m (%c)%n' \
		>"$DIR/log4j.properties"
	launch "$PIDFILE" "$LOGFILE" java -Xmx512m -Dlog4j.configuration="file:$DIR/log4j.properties" \
		-cp "$cp" "$ROOT/scripts/KafkaBroker.java" "$DIR"
	await "zookeeper+kafka" "$PIDFILE" "$LOGFILE" "$START_TIMEOUT" both_open || return 1
	log "zookeeper up on 127.0.0.1:$ZK_PORT, kafka on 127.0.0.1:$KAFKA_PORT (pid $(cat "$PIDFILE"))"
}

case "$1" in
start) start ;;
stop) halt "zookeeper+kafka" "$PIDFILE" ;;
*) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
