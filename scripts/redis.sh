#!/bin/bash
# Redis (Debian's redis-server) on 127.0.0.1:6379, for the multi-DC key ownership registry (components/mdckms).
# Usage: scripts/redis.sh start|stop
. "$(dirname "$0")/lib.sh"

DIR="$SERVICES_DIR/redis"
PIDFILE="$DIR/redis.pid"
LOGFILE="$DIR/redis.log"
PORT=6379
START_TIMEOUT=${REDIS_START_TIMEOUT:-30}

ping() {
	port_open $PORT
}

start() {
	if alive "$PIDFILE" || ping; then
		log "redis already running"
		return
	fi
	debian_install redis-server redis-server || return 1
	mkdir -p "$DIR"
	launch "$PIDFILE" "$LOGFILE" redis-server --bind 127.0.0.1 --port $PORT --dir "$DIR" --daemonize no --save "" --appendonly no
	await redis "$PIDFILE" "$LOGFILE" "$START_TIMEOUT" ping || return 1
	log "redis up on 127.0.0.1:$PORT (pid $(cat "$PIDFILE"))"
}

case "$1" in
start) start ;;
stop) halt redis "$PIDFILE" ;;
*) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
