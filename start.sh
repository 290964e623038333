#!/bin/bash
# Starts the stand-in market server of stubs/ and launches MainActivity under Robolectric.
cd "$(dirname "$0")"
python3 stubs/market_server.py 2>/dev/null & server=$!
trap 'kill $server' EXIT
set -o pipefail
mvn -B -ntp -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false -Dmaven.test.redirectTestOutputToFile=false 2>&1 | grep -E '^[a-z]+:  '
