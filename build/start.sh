#!/usr/bin/env bash
# Starts the app in its host: the launcher RouterActivity under AppDelegate, in Robolectric, against
# the backend stand-in; prints the screen it reaches.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/backend/start.sh
trap "bash stubs/backend/stop.sh" EXIT
mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false | grep -E "(Started|Screen reached): " || true
