#!/usr/bin/env bash
# Builds the program and runs its tests on MariaDB (database sytenix_test) and Redis.
set -euo pipefail
cd "$(dirname "$0")/.."
RESET=1 bin/services.sh sytenix_test
mvn -B test
