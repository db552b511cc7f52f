#!/usr/bin/env bash
# Builds QQ阅读 and starts it in the MicroEmulator window, with the stand-ins of stubs/:
# the book server (stubs/BookServer.java) and the phone's SMS service (stubs/sms/SmsOutbox.java).
# The emulator's home (RMS, file roots, sms-outbox.txt) is ./run/home; its file root c/ holds QQReader/ and the sample books.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt
HOME_DIR="$PWD/run/home"
ROOT="$HOME_DIR/.microemulator/filesystem/c"
mkdir -p "$ROOT/books" "$HOME_DIR/.microemulator/filesystem/e"
cp -n stubs/samples/*.txt "$ROOT/books/"
PORT=${READER_PORT:-18080}
java stubs/BookServer.java "$PORT" run/server &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
sleep 2
java -Duser.home="$HOME_DIR" -Dreader.gateway=127.0.0.1:$PORT -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=$PORT \
	-cp "target/classes:target/test-classes:$(cat target/cp.txt)" \
	org.microemu.app.Main --usesystemclassloader --impl org.microemu.cldc.file.FileSystem --impl SmsOutbox \
	com.tencent.mqqreader.MQQReader "$@"
