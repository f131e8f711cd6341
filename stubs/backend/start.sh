#!/usr/bin/env bash
# Backend stand-in for the Pelvirix app's server: installs what is missing (PostgreSQL from Debian,
# the npm packages from package-lock.json), starts the PostgreSQL cluster, creates the pelvirix role
# and database, starts server.js (Parse Server + pages; http and TLS) on 127.0.0.1:1337 in the background
# (pid in server.pid, log in server.log) and waits until /parse/health answers ok. Run as root.
set -euo pipefail
cd "$(dirname "$0")"

healthy() { curl -sf --max-time 2 http://127.0.0.1:1337/parse/health 2>/dev/null | grep -q '"ok"'; }

if [ -f server.pid ] && kill -0 "$(cat server.pid)" 2>/dev/null && healthy; then
  echo "backend stand-in already running (pid $(cat server.pid))"; exit 0
fi

need=()
command -v pg_ctlcluster >/dev/null && ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1 || need+=(postgresql)
command -v curl >/dev/null || need+=(curl)
command -v openssl >/dev/null || need+=(openssl)
command -v node >/dev/null || need+=(nodejs npm)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi
[ -d node_modules ] || npm ci --no-audit --no-fund

# The first cluster pg_lsclusters lists, created if there is none.
read -r PGVER PGCLUSTER PGPORT _ < <(pg_lsclusters -h | head -n 1) || true
if [ -z "${PGVER:-}" ]; then
  PGVER=$(ls /usr/lib/postgresql | sort -V | tail -n 1); PGCLUSTER=main
  pg_createcluster "$PGVER" "$PGCLUSTER" >/dev/null
  read -r _ _ PGPORT _ < <(pg_lsclusters -h | head -n 1)
fi
pg_ctlcluster "$PGVER" "$PGCLUSTER" start >/dev/null 2>&1 || pg_ctlcluster "$PGVER" "$PGCLUSTER" status >/dev/null
for _ in $(seq 1 30); do pg_isready -q -h 127.0.0.1 -p "$PGPORT" && break; sleep 1; done

psql_su() { su postgres -c "psql -p $PGPORT -v ON_ERROR_STOP=1 -qtAc \"$1\""; }
[ "$(psql_su "SELECT 1 FROM pg_roles WHERE rolname='pelvirix'")" = 1 ] || psql_su "CREATE ROLE pelvirix LOGIN PASSWORD 'pelvirix'"
[ "$(psql_su "SELECT 1 FROM pg_database WHERE datname='pelvirix'")" = 1 ] || psql_su "CREATE DATABASE pelvirix OWNER pelvirix"

# TLS on the same port: a self-signed certificate for 127.0.0.1, made once, and a trust store holding it
# for the JVM that runs the app (surefire's argLine in pom.xml).
if [ ! -f data/tls/truststore.p12 ]; then
  mkdir -p data/tls
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=127.0.0.1 -addext subjectAltName=IP:127.0.0.1 \
    -keyout data/tls/key.pem -out data/tls/cert.pem 2>/dev/null
  keytool -importcert -noprompt -alias pelvirix-local -file data/tls/cert.pem -storetype PKCS12 \
    -keystore data/tls/truststore.p12 -storepass pelvirix >/dev/null 2>&1
fi

[ -f server.pid ] && kill "$(cat server.pid)" 2>/dev/null || true
mkdir -p data
export PELVIRIX_DATABASE_URI="postgres://pelvirix:pelvirix@127.0.0.1:${PGPORT}/pelvirix"
nohup node server.js >> server.log 2>&1 < /dev/null &
echo $! > server.pid
for _ in $(seq 1 60); do
  if healthy; then echo "backend stand-in running on http://127.0.0.1:1337 (pid $(cat server.pid))"; exit 0; fi
  kill -0 "$(cat server.pid)" 2>/dev/null || break
  sleep 1
done
echo "backend stand-in failed to start; last lines of $(pwd)/server.log:" >&2
tail -n 30 server.log >&2
exit 1
