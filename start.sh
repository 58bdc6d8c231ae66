#!/usr/bin/env bash
# Starts the stand-in game server (unless one already listens) and the MIDlet in MicroEmulator's window.
#   ./start.sh [JAD] [MicroEmulator options]   JAD: match.jad (HTTP, the default) or match-socket.jad
#   GAME_ID=20 ./start.sh                      a four-seat table (13, the default, has two seats)
set -e
cd "$(dirname "$0")"
jad=${1:-match.jad}
shift || true
listening() { (exec 3<>/dev/tcp/127.0.0.1/84) 2>/dev/null; }
if ! listening; then
  java stubs/GameServer.java "${GAME_ID:-13}" &
  until listening; do sleep 0.5; done
fi
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main "$@" --propertiesjad "$jad" app.core.MainMidlet
