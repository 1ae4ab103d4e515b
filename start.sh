#!/bin/bash
# Starts the program: the XMPP server (prosody) and the backend stand-in with the example data, then the
# app under Robolectric, its host, which opens AppStart, logs in as a user of the data file and reports
# the screens that opened. Usage: ./start.sh [username password]
set -euo pipefail
cd "$(dirname "$0")"
stubs/prosody/start.sh
mvn -B -q -Dstyle.color=never test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-cp.txt
java -cp "target/test-classes:target/classes:$(cat target/test-cp.txt)" stubserver.StubServer stubs/server/data.json \
  >target/stub-server.log 2>&1 &
server=$!
trap 'kill $server' EXIT
for i in $(seq 50); do (echo > /dev/tcp/127.0.0.1/8480) 2>/dev/null && break; sleep 0.2; done
mvn -B -q -Dstyle.color=never surefire:test -Dtest=AppLauncher -Dlaunch.username="${1:-wanglaoshi}" -Dlaunch.password="${2:-secret1}" \
  2>target/start.log | grep -aoE '(AppStart|LoginView|Main)[ :].*'
