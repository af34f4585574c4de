# Helpers shared by the service scripts (sourced, not run).
# Run folders live under $WMS_SERVICES_DIR (default <repo>/target/services), never committed.

ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
SERVICES_DIR="${WMS_SERVICES_DIR:-$ROOT/target/services}"
mkdir -p "$SERVICES_DIR"

# log4j 1.2 setup for the Java helpers run on the product classpath (its slf4j binds to log4j)
LOG4J="$SERVICES_DIR/log4j.properties"
[ -f "$LOG4J" ] || printf '%s\n' 'log4j.rootLogger=WARN, out' 'log4j.appender.out=org.apache.log4j.ConsoleAppender' \
	'log4j.appender.out.layout=org.apache.log4j.PatternLayout' 'log4j.appender.out.layout.ConversionPattern=%d %-5p [%t] %c - %m%n' >"$LOG4J"

log() { echo "[services] $*"; }

# port_open PORT: true when 127.0.0.1:PORT accepts a connection
port_open() {
	(exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null
}

# alive PIDFILE: true when the process named in PIDFILE runs
alive() {
	[ -f "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null
}

# launch PIDFILE LOGFILE CMD...: runs CMD in the background, its output in LOGFILE
launch() {
	local pidfile=$1 logfile=$2
	shift 2
	nohup "$@" >"$logfile" 2>&1 </dev/null &
	echo $! >"$pidfile"
}

# await NAME PIDFILE LOGFILE SECONDS CHECK...: waits until CHECK succeeds; on time-out or death
# prints the log tail, stops the process and fails
await() {
	local name=$1 pidfile=$2 logfile=$3 secs=$4
	shift 4
	local end=$((SECONDS + secs))
	until "$@"; do
		if ! alive "$pidfile"; then
			log "$name died while starting; last lines of $logfile:"
			tail -n 40 "$logfile" | cut -c1-400 >&2
			rm -f "$pidfile"
			return 1
		fi
		if [ $SECONDS -ge $end ]; then
			log "$name did not come up within ${secs}s; last lines of $logfile:"
			tail -n 40 "$logfile" | cut -c1-400 >&2
			halt "$name" "$pidfile"
			return 1
		fi
		sleep 1
	done
}

# halt NAME PIDFILE: stops the process started with PIDFILE (TERM, then KILL after 30s)
halt() {
	local name=$1 pidfile=$2
	if ! alive "$pidfile"; then
		rm -f "$pidfile"
		log "$name not running"
		return 0
	fi
	local pid
	pid=$(cat "$pidfile")
	kill "$pid"
	for _ in $(seq 30); do
		kill -0 "$pid" 2>/dev/null || break
		sleep 1
	done
	kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
	rm -f "$pidfile"
	log "$name stopped"
}

# debian_install COMMAND PACKAGE: installs Debian's PACKAGE unless COMMAND is there
debian_install() {
	command -v "$1" >/dev/null && return 0
	log "installing Debian's $2"
	{ apt-get update && apt-get install -y "$2"; } >"$SERVICES_DIR/$2-install.log" 2>&1 \
		|| { tail -n 40 "$SERVICES_DIR/$2-install.log" >&2; return 1; }
}

# product_cp: prints the product's test classpath (mvn dependency:build-classpath of the product's pom),
# cached in the run folder until pom.xml changes
product_cp() {
	local cpfile="$SERVICES_DIR/product.classpath"
	if [ ! -s "$cpfile" ] || [ "$ROOT/pom.xml" -nt "$cpfile" ]; then
		mvn -B -q -f "$ROOT/pom.xml" dependency:build-classpath -Dmdep.outputFile="$cpfile" >"$SERVICES_DIR/classpath.log" 2>&1 \
			|| { log "product classpath failed:"; tail -n 40 "$SERVICES_DIR/classpath.log" >&2; return 1; }
	fi
	cat "$cpfile"
}
