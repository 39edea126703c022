#!/usr/bin/env bash
# The start: runs the quiz server stand-in (stubs/QuizServer.java) on this machine, then the app from its
# launcher activity in Robolectric (src/test/java/com/renvoro/android/Launcher.kt), with the JVM proxy
# settings pointing the app's https://quizserver.example/ at the stand-in. PORT (default 8080) sets its port.
set -euo pipefail
cd "$(dirname "$0")"
port=${PORT:-8080}
java stubs/QuizServer.java "$port" &
server=$!
trap 'kill $server' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/"$port") 2>/dev/null; do sleep 0.2; done
mvn -B test -Dtest=Launcher -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort="$port"
