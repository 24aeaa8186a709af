#!/usr/bin/env bash
# Stand-in for the platform's database: installs PostgreSQL from Debian's packages where it is missing,
# starts a cluster on 127.0.0.1 and creates the database that kd.bos.db.DB opens.
# Settings: NOCODE_DB_PORT (default 55432), NOCODE_DB_NAME (default nocode), NOCODE_PG_DATA (default /tmp/nocode-pgdata).
set -euo pipefail
port=${NOCODE_DB_PORT:-55432}
name=${NOCODE_DB_NAME:-nocode}
data=${NOCODE_PG_DATA:-/tmp/nocode-pgdata}
bin=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1 || true)
if [ -z "$bin" ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
    bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
fi
as_pg() { if [ "$(id -u)" = 0 ]; then su postgres -s /bin/sh -c "$*"; else sh -c "$*"; fi; }
if [ ! -f "$data/PG_VERSION" ]; then
    mkdir -p "$data"
    [ "$(id -u)" = 0 ] && chown postgres "$data"
    as_pg "$bin/initdb -D '$data' -U postgres -A trust -E UTF8 --locale=C.UTF-8" >/dev/null
fi
if ! as_pg "$bin/pg_ctl -D '$data' status" >/dev/null 2>&1; then
    as_pg "$bin/pg_ctl -D '$data' -w -l '$data/server.log' -o \"-h 127.0.0.1 -p $port -k /tmp\" start" >/dev/null
fi
if [ "$(as_pg "$bin/psql -h 127.0.0.1 -p $port -U postgres -tAc \"select 1 from pg_database where datname='$name'\"")" != 1 ]; then
    as_pg "$bin/createdb -h 127.0.0.1 -p $port -U postgres $name"
fi
echo "PostgreSQL on 127.0.0.1:$port, database $name"
