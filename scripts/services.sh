#!/bin/bash
# Starts or stops the services the tests need, on loopback: Cassandra 5.0 (9042, schema applied),
# InfluxDB 1.x (8086), ZooKeeper (2181) + Kafka 0.10.2.2 (9092), Redis (6379). Run folders: $WMS_SERVICES_DIR
# (default target/services).
# Usage: scripts/services.sh start|stop [cassandra|influx|kafka|redis|all]
cd "$(dirname "$0")" || exit 2

case "${2:-all}" in
cassandra | influx | kafka | redis) list=("$2") ;;
all) list=(cassandra influx kafka redis) ;;
*) echo "usage: $0 start|stop [cassandra|influx|kafka|redis|all]" >&2; exit 2 ;;
esac

case "$1" in
start)
	for s in "${list[@]}"; do
		bash "$s.sh" start || { echo "[services] $s failed to start" >&2; exit 1; }
	done
	;;
stop)
	rc=0
	for ((i = ${#list[@]} - 1; i >= 0; i--)); do
		bash "${list[i]}.sh" stop || rc=1
	done
	exit $rc
	;;
*) echo "usage: $0 start|stop [cassandra|influx|kafka|redis|all]" >&2; exit 2 ;;
esac
