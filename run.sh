#!/usr/bin/env bash
# Builds the game, starts the stand-in for the game's server on the port that game.jad names,
# and runs the MIDlet in MicroEmulator's window with game.jad's properties. Sound plays through
# stubs/asound.conf, the stand-in for a sound card.
set -e
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
port=$(sed -n 's/^Server: localhost:\([0-9]*\).*/\1/p' game.jad)
java stubs/GameServer.java "$port" &
server=$!
trap 'kill $server' EXIT
export ALSA_CONFIG_PATH="/usr/share/alsa/alsa.conf:$PWD/stubs/asound.conf"
java -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main GameMIDlet --propertiesjad game.jad
