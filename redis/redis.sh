#!/usr/bin/env bash
# Starts two Redis masters (6479 as master1, 6480 as master2) with keyspace notifications on and a
# Sentinel (26479) that monitors both, all on loopback; runs the given command; then stops them.
# Usage: bash redis/redis.sh mvn -B test
set -u
if ! command -v redis-server >/dev/null; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq redis-server >/dev/null || exit 1
fi
dir=$(mktemp -d)
stop() {
  for port in 26479 6479 6480; do redis-cli -p "$port" shutdown nosave >/dev/null 2>&1; done
  rm -rf "$dir"
}
trap stop EXIT
for port in 6479 6480; do
  redis-server --port "$port" --bind 127.0.0.1 --daemonize yes --save '' --dir "$dir" \
    --logfile "$dir/$port.log" --notify-keyspace-events KA || exit 1
done
cat > "$dir/sentinel.conf" <<CONF
port 26479
bind 127.0.0.1
daemonize yes
logfile $dir/sentinel.log
dir $dir
sentinel monitor master1 127.0.0.1 6479 1
sentinel monitor master2 127.0.0.1 6480 1
CONF
redis-server "$dir/sentinel.conf" --sentinel || exit 1
for port in 6479 6480 26479; do
  for _ in $(seq 50); do redis-cli -p "$port" ping >/dev/null 2>&1 && break; sleep 0.1; done
done
"$@"
