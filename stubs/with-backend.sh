#!/usr/bin/env bash
# Starts the back end's stand-in (stubs/Backend.java) on this machine, runs the given command
# (e.g. mvn test) and stops the server. The app's JVM reaches it through stubs/hosts and the trust
# store .backend/backend.p12 (both given in pom.xml); the server's log is .backend/log.
set -u
cd "$(dirname "$0")/.."
state=.backend
mkdir -p "$state"
rm -f "$state/ready"
java stubs/Backend.java stubs/plans.tsv "$state" >"$state/log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 150); do
  [[ -f $state/ready ]] && break
  kill -0 $server 2>/dev/null || { cat "$state/log"; exit 1; }
  sleep 0.2
done
[[ -f $state/ready ]] || { echo "back end did not start"; cat "$state/log"; exit 1; }
"$@"
