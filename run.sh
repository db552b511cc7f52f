#!/usr/bin/env bash
# Builds QQ阅读 and starts it in the MicroEmulator window.
# The emulator's home (RMS, file roots) is ./run/home; its file root c/ holds QQReader/.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt
HOME_DIR="$PWD/run/home"
mkdir -p "$HOME_DIR/.microemulator/filesystem/c" "$HOME_DIR/.microemulator/filesystem/e"
exec java -Duser.home="$HOME_DIR" -cp "target/classes:$(cat target/cp.txt)" \
	org.microemu.app.Main --usesystemclassloader --impl org.microemu.cldc.file.FileSystem \
	com.tencent.mqqreader.MQQReader "$@"
