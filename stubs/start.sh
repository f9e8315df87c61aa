#!/usr/bin/env bash
# The app's start: builds it, then runs stubs.start.StartApp (Robolectric as the device, the server
# replacement and the stand-in meter), which reads commands from standard input.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath
exec java -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:$(cat target/test.classpath)" stubs.start.StartApp "$@"
