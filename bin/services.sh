#!/usr/bin/env bash
# Installs (where missing) and starts MariaDB and Redis, then creates the database(s) and loads the schema.
# Usage: [RESET=1] bin/services.sh [database ...]   (default: sytenix; RESET=1 drops each database first)
set -euo pipefail
cd "$(dirname "$0")/.."
need=()
command -v mariadbd >/dev/null 2>&1 || [ -x /usr/sbin/mariadbd ] || need+=(mariadb-server)
command -v redis-server >/dev/null 2>&1 || need+=(redis-server)
if [ ${#need[@]} -gt 0 ]; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${need[@]}"
fi
if ! mariadb-admin -uroot ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
    service mariadb start >/dev/null 2>&1 || start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
    for _ in $(seq 1 60); do mariadb-admin -uroot ping >/dev/null 2>&1 && break; sleep 1; done
fi
# The code writes table names in mixed case (PartInfo, partinfo): MariaDB must ignore their case.
if [ "$(mariadb -uroot -N -e 'select @@lower_case_table_names')" != "1" ]; then
    grep -q '^lower_case_table_names' /etc/mysql/my.cnf 2>/dev/null ||
        printf '\n[mariadbd]\nlower_case_table_names=1\n' >> /etc/mysql/my.cnf
    mariadb-admin -uroot shutdown
    for _ in $(seq 1 30); do mariadb-admin -uroot ping >/dev/null 2>&1 || break; sleep 1; done
    service mariadb start >/dev/null 2>&1 || start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
    for _ in $(seq 1 60); do mariadb-admin -uroot ping >/dev/null 2>&1 && break; sleep 1; done
fi
if ! redis-cli -h 127.0.0.1 ping >/dev/null 2>&1; then
    mkdir -p /var/lib/redis /var/log/redis
    redis-server --daemonize yes --bind 127.0.0.1 --port 6379 --save "" --appendonly no --dir /var/lib/redis
    for _ in $(seq 1 30); do redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 && break; sleep 1; done
fi
dbs=("$@"); [ ${#dbs[@]} -gt 0 ] || dbs=(sytenix)
for db in "${dbs[@]}"; do
    [ "${RESET:-0}" = 1 ] && mariadb -uroot -e "drop database if exists \`$db\`"
    mariadb -uroot -e "create database if not exists \`$db\` default character set utf8mb4;
        create user if not exists 'sytenix'@'127.0.0.1' identified by 'sytenix';
        create user if not exists 'sytenix'@'localhost' identified by 'sytenix';
        grant all on \`$db\`.* to 'sytenix'@'127.0.0.1'; grant all on \`$db\`.* to 'sytenix'@'localhost';"
    mariadb -uroot "$db" < src/main/resources/db/schema.sql
done
