#!/bin/bash
# Starts a WMS node from server/ (builds first if needed). Extra arguments go to java before the main class,
# e.g. bin/wms-server.sh -Dwms.port=7071 -Dwmsdata.home=/tmp/wmsdata
cd "$(dirname "$0")/.." || exit 2
if [ ! -d target/classes ] || [ ! -f target/classpath.txt ]; then
	mvn -q -B -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt || exit 1
fi
exec java @bin/jvm.options -cp "target/classes:$(cat target/classpath.txt)" -Dserver.home=server "$@" \
	com.adventnet.wms.servercommon.WmsServer
