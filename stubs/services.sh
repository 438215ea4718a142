#!/bin/bash
# Brings up what the short link service and the tests need on this machine: installs the
# Debian packages when missing, starts PostgreSQL 15 (port 5432, role and database upm) and
# redis-server (6379), loads the schema into a new database, writes the GeoIP stand-in
# databases, and starts the conversion-report receiver (8042) and the chat-completions
# stand-in (8043). Safe to run again: what already runs is left alone.
set -euo pipefail
cd "$(dirname "$0")/.."
LOGS=/tmp/mobius-stubs
mkdir -p "$LOGS"

missing=()
command -v pg_ctlcluster >/dev/null || missing+=(postgresql)
command -v redis-server >/dev/null || missing+=(redis-server)
perl -MMaxMind::DB::Writer::Tree -e1 2>/dev/null || missing+=(libmaxmind-db-writer-perl)
command -v curl >/dev/null || missing+=(curl)
if [ ${#missing[@]} -gt 0 ]; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -qq
    apt-get install -y -qq "${missing[@]}" >/dev/null
fi

# PostgreSQL
PGVER=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$PGVER main" || pg_createcluster "$PGVER" main >/dev/null
pg_lsclusters -h | grep "^$PGVER main" | grep -q online || pg_ctlcluster "$PGVER" main start
for _ in $(seq 1 30); do pg_isready -q -h localhost -p 5432 && break; sleep 1; done
as_postgres() { runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 "$@"; }
if [ -z "$(as_postgres -tAc "select 1 from pg_roles where rolname = 'upm'")" ]; then
    as_postgres -c "create role upm login password 'upm'"
fi
if [ -z "$(as_postgres -tAc "select 1 from pg_database where datname = 'upm'")" ]; then
    as_postgres -c "create database upm owner upm"
    export PGPASSWORD=upm
    psql -q -v ON_ERROR_STOP=1 -h localhost -U upm -d upm \
        -f 002_shortlink/src/main/resources/db/schema.sql \
        -f 001_commons/src/main/resources/db/contact-selection.sql
fi

# Redis
redis-cli -p 6379 ping >/dev/null 2>&1 || redis-server --port 6379 --daemonize yes --logfile "$LOGS/redis.log"

# GeoIP stand-in databases
[ -f stubs/geoip/GeoLite2-City.mmdb ] || perl stubs/geoip/make-geoip.pl stubs/geoip

# HTTP stand-ins
start_py() {
    local port=$1 script=$2
    if ! curl -s -o /dev/null "http://localhost:$port/"; then
        nohup python3 "$script" "$port" >"$LOGS/$(basename "$script" .py).log" 2>&1 &
        for _ in $(seq 1 20); do curl -s -o /dev/null "http://localhost:$port/" && break; sleep 0.5; done
    fi
}
start_py 8042 stubs/conversion-report/receiver.py
start_py 8043 stubs/llm/chat_completions.py
echo "services: PostgreSQL, Redis, GeoIP databases, receiver :8042 and LLM stand-in :8043 ready"
