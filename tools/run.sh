#!/bin/sh
# The start command: starts one component of the app in Robolectric (the host) through
# com.miui.audiomonitor.host.HostRun. Usage (see README):
#   tools/run.sh [--no-build] activity|service|broadcast TARGET [options]
# --no-build skips the Maven build (for a second run at the same time as another).
set -e
cd "$(dirname "$0")/.."
if [ "$1" = "--no-build" ]; then
  shift
else
  mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/run.cp -Dmdep.includeScope=test
fi
ARGS=$(printf '%s\037' "$@")
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native \
  "-Drun.args=${ARGS%?}" -cp "target/test-classes:target/classes:$(cat target/run.cp)" \
  org.junit.runner.JUnitCore com.miui.audiomonitor.host.HostRun
