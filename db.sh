#!/bin/bash
# Makes sure PostgreSQL (Debian's packages) is installed and running on localhost:5432,
# with the role and database that src/main/resources/server.properties names; installs Redis
# (Debian's redis-server), which o365's RedisManager starts from the PATH.
set -euo pipefail
PGBIN=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -1 || true)
if [ -z "$PGBIN" ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
  PGBIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
fi
command -v redis-server >/dev/null || { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq redis-server >/dev/null; }
# gcc builds the native stand-ins (stubs/src/main/c) in the Maven build
command -v gcc >/dev/null && [ -f /usr/include/stdio.h ] || { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq gcc libc6-dev >/dev/null; }
DATA=${PGDATA_DIR:-/var/tmp/calvodex-pgdata}
if ! "$PGBIN/pg_isready" -q -h localhost -p 5432; then
  if [ ! -f "$DATA/PG_VERSION" ]; then
    mkdir -p "$DATA" && chown postgres:postgres "$DATA"
    su postgres -c "$PGBIN/initdb -D $DATA -A trust -U postgres" >/dev/null
  fi
  su postgres -c "$PGBIN/pg_ctl -D $DATA -l $DATA/server.log -o '-p 5432 -k /tmp' -w start" >/dev/null
fi
# our own cluster listens on /tmp; a cluster that Debian's package started, on its usual socket folder
SOCK=/tmp; [ -S /tmp/.s.PGSQL.5432 ] || SOCK=/var/run/postgresql
psql() { su postgres -c "$PGBIN/psql -h $SOCK -p 5432 -U postgres -tAq $*"; }
[ "$(psql "-c \"select 1 from pg_roles where rolname='calvodex'\"")" = 1 ] || psql "-c \"create role calvodex login password 'calvodex'\""
# archiving writes and reads its CSV files with the server's COPY ... TO / FROM a file (PostgresQueryBuilder); the archive
# folder is opened to the server's OS user with an ACL (setfacl, see the README)
[ "$(psql "-c \"select pg_has_role('calvodex', 'pg_write_server_files', 'member') and pg_has_role('calvodex', 'pg_read_server_files', 'member')\"")" = t ] ||
  psql "-c \"grant pg_write_server_files, pg_read_server_files to calvodex\""
command -v setfacl >/dev/null || { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq acl >/dev/null; }
# calvodex_test: the tests' own database, emptied at the start of each test run
for db in calvodex calvodex_test; do
  [ "$(psql "-c \"select 1 from pg_database where datname='$db'\"")" = 1 ] || psql "-c \"create database $db owner calvodex\""
done
