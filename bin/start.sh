#!/usr/bin/env bash
# Starts the program on MariaDB (database sytenix) and Redis; prints the address to open.
set -euo pipefail
cd "$(dirname "$0")/.."
bin/services.sh sytenix
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -cp "target/classes:$(cat target/classpath.txt)" com.sytenix.WebApplication
