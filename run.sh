#!/usr/bin/env bash
# Builds QQ阅读 and starts it in the MicroEmulator window, with the book server's stand-in (stubs/BookServer.java).
# The emulator's home (RMS, file roots) is ./run/home; its file root c/ holds QQReader/.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt
HOME_DIR="$PWD/run/home"
mkdir -p "$HOME_DIR/.microemulator/filesystem/c" "$HOME_DIR/.microemulator/filesystem/e"
PORT=${READER_PORT:-18080}
java stubs/BookServer.java "$PORT" run/server &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
sleep 2
java -Duser.home="$HOME_DIR" -Dreader.gateway=127.0.0.1:$PORT -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=$PORT \
	-cp "target/classes:$(cat target/cp.txt)" \
	org.microemu.app.Main --usesystemclassloader --impl org.microemu.cldc.file.FileSystem \
	com.tencent.mqqreader.MQQReader "$@"
