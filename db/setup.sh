#!/usr/bin/env bash
# Creates the role DB_USER (password DB_PASSWORD) and the database javatest in the local
# PostgreSQL, then loads db/schema.sql into it. Run as root or as the postgres user.
set -eu
cd "$(dirname "$0")"
pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
pg psql -qtAc "SELECT 1 FROM pg_roles WHERE rolname = 'DB_USER'" | grep -q 1 ||
  pg psql -qc "CREATE ROLE \"DB_USER\" LOGIN PASSWORD 'DB_PASSWORD'"
pg psql -qtAc "SELECT 1 FROM pg_database WHERE datname = 'javatest'" | grep -q 1 ||
  pg createdb -O DB_USER javatest
PGPASSWORD=DB_PASSWORD PGOPTIONS="-c client_min_messages=warning" psql -q -v ON_ERROR_STOP=1 -h localhost -U DB_USER -d javatest -f schema.sql
