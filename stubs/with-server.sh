#!/usr/bin/env bash
# Runs a command with the payment servers' stand-in (payment_server.py) up on 127.0.0.1:443,
# and stops the stand-in after it.
cd "$(dirname "$0")/.." || exit 1
python3 stubs/payment_server.py & server=$!
trap 'kill $server 2>/dev/null' EXIT
for i in $(seq 1 50); do
  (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
  kill -0 $server 2>/dev/null || { echo "payment stand-in did not start" >&2; exit 1; }
  sleep 0.2
done
"$@"
