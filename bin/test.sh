#!/usr/bin/env bash
# Builds the program and runs its tests on MariaDB (database sytenix_test) and Redis (database 1).
set -euo pipefail
cd "$(dirname "$0")/.."
RESET=1 bin/services.sh sytenix_test
redis-cli -h 127.0.0.1 -n 1 flushdb >/dev/null   # the tests keep their Redis values in database 1
mvn -B test
