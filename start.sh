#!/usr/bin/env bash
# Builds the game, starts the tracking/config server stand-in on 127.0.0.1 and runs the GloftOTSP MIDlet in
# MicroEmulator 2.0.4 on a resizable 800x480 screen. The game's fixed server host is reached through the JVM's
# HTTP proxy setting, which points at the stand-in. PORT (default 8099) picks the stand-in's port; JAVA_OPTS
# adds JVM options (e.g. -Duser.home=DIR for a separate record store).
set -e
cd "$(dirname "$0")"
PORT=${PORT:-8099}
mvn -q -DskipTests package dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
CP=$(tr ':' '\n' < target/classpath.txt | grep -E 'microemulator-|kxml2-' | paste -sd:)
java stubs/server/TrackingServer.java "$PORT" &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
java $JAVA_OPTS -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "$CP" org.microemu.app.Main \
  --resizableDevice 800 480 --appclasspath target/classes GloftOTSP "$@"
