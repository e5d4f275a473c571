#!/usr/bin/env bash
# Starts the stand-ins of stubs/ and then the document server on port 16097 over plain HTTP.
# Arguments are handed on to the server (see README).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
java -cp "$CP" docsrvstubs.MongoStubKt 27017 &
java -cp "$CP" docsrvstubs.MailStubKt &
java -cp "$CP" docsrvstubs.OAuth2StubKt 16180 &
until (exec 3<>/dev/tcp/127.0.0.1/27017) 2>/dev/null; do sleep 0.5; done
DOCSRV_ALLOW_INSECURE_HTTP=true exec java -cp "$CP" de.qualelin.docsrv.MainKt --mongo mongodb://127.0.0.1:27017 "$@"
