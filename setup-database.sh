#!/usr/bin/env bash
# Creates the roles the README's commands use: syslog (the collectors' user) and syslog_admin
# (the admin user that creates the databases), both with the password syslog.
set -eu
su postgres -c "psql -v ON_ERROR_STOP=1" <<'SQL'
DO $$
BEGIN
  IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'syslog') THEN
    CREATE ROLE syslog LOGIN PASSWORD 'syslog';
  END IF;
  IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'syslog_admin') THEN
    CREATE ROLE syslog_admin LOGIN CREATEDB PASSWORD 'syslog';
  END IF;
END
$$;
GRANT syslog TO syslog_admin;
SQL
