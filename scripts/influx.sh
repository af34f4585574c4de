#!/bin/bash
# InfluxDB 1.x (Debian's influxdb) on 127.0.0.1:8086.
# Usage: scripts/influx.sh start|stop
# INFLUX_DATABASES: space-separated databases to create once it answers (default: the stats databases below).
. "$(dirname "$0")/lib.sh"

DIR="$SERVICES_DIR/influx"
PIDFILE="$DIR/influxd.pid"
LOGFILE="$DIR/influxd.log"
PORT=8086
START_TIMEOUT=${INFLUX_START_TIMEOUT:-60}
# default: every database the stat definitions in src/ and server/conf write to, with dc.conf's "<dcid>_" prefix
DCID=$(sed -n 's/^dcid=//p' "$ROOT/server/conf/dc.conf")
STATS_DBS="admin cassandra errorinfo metric_bq metric_executor metric_wcp qos_cassandra qos_executor qos_gridandsysteminfo
	qos_rocksdb qos_scn qos_statsdb qos_tpe qos_wcp qos_wfs qos_wmslogger rserver statsdb"
INFLUX_DATABASES=${INFLUX_DATABASES-$(for db in $STATS_DBS; do printf '%s ' "${DCID:+${DCID}_}$db"; done)}

ping() {
	curl -sf -o /dev/null "http://127.0.0.1:$PORT/ping"
}

create_databases() {
	local db
	for db in $INFLUX_DATABASES; do
		curl -sf -o /dev/null -XPOST "http://127.0.0.1:$PORT/query" --data-urlencode "q=CREATE DATABASE \"$db\"" \
			|| { log "influx: CREATE DATABASE $db failed"; return 1; }
	done
}

start() {
	if alive "$PIDFILE" || ping; then
		log "influxdb already running"
		create_databases
		return
	fi
	debian_install influxd influxdb || return 1
	mkdir -p "$DIR"
	cat >"$DIR/influxdb.conf" <<EOF
reporting-enabled = false
bind-address = "127.0.0.1:8088"

[meta]
  dir = "$DIR/meta"

[data]
  dir = "$DIR/data"
  wal-dir = "$DIR/wal"
  query-log-enabled = false

[monitor]
  store-enabled = false

[http]
  bind-address = "127.0.0.1:$PORT"
  log-enabled = false
EOF
	launch "$PIDFILE" "$LOGFILE" influxd -config "$DIR/influxdb.conf"
	await influxdb "$PIDFILE" "$LOGFILE" "$START_TIMEOUT" ping || return 1
	log "influxdb up on 127.0.0.1:$PORT (pid $(cat "$PIDFILE"))"
	create_databases
}

case "$1" in
start) start ;;
stop) halt influxdb "$PIDFILE" ;;
*) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
