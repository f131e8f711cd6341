#!/usr/bin/env bash
# Backend stand-in for the Pelvirix app's server: stops the node server that start.sh started
# (PostgreSQL is left running).
cd "$(dirname "$0")"
if [ -f server.pid ]; then
  pid=$(cat server.pid)
  if kill "$pid" 2>/dev/null; then
    for _ in $(seq 1 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
    kill -9 "$pid" 2>/dev/null || true
  fi
  rm -f server.pid
fi
echo "backend stand-in stopped"
