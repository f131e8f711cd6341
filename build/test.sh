#!/usr/bin/env bash
# Builds the app and runs its tests against the backend stand-in, which it starts and stops.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/backend/start.sh
trap 'bash stubs/backend/stop.sh' EXIT
mvn -B test "$@"
