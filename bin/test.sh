#!/bin/bash
# Builds the project and runs its tests, with the services they need started on loopback and stopped after.
cd "$(dirname "$0")/.." || exit 2
bash scripts/services.sh start all || exit 1
mvn -B -e test
rc=$?
bash scripts/services.sh stop all
exit $rc
