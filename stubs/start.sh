#!/usr/bin/env bash
# The app's start: builds it, then runs stubs.start.StartApp (Robolectric as the device, the server
# replacement and the stand-in meter), which reads commands from standard input.
# BUILD_DIR chooses the build directory (default target).
set -euo pipefail
cd "$(dirname "$0")/.."
build=$(realpath -m "${BUILD_DIR:-target}")
mvn -q -DskipTests -DbuildDir="$build" test-compile dependency:build-classpath -Dmdep.outputFile="$build/test.classpath"
exec java ${JAVA_OPTS:-} -Drobolectric.usePreinstrumentedJars=false \
    -cp "$build/test-classes:$build/classes:$(cat "$build/test.classpath")" stubs.start.StartApp "$@"
