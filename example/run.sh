#!/usr/bin/env bash
# Starts ReportReceiver from this folder, after what it needs: the mail server (GreenMail, test
# ports: SMTP 3025, SMTPS 3465, POP3 3110, POP3S 3995, user report / secret) and the device
# stand-ins of ../stubs/device on 127.0.0.1:8081 and 127.0.0.2:8081. Builds the jar if missing.
# On a machine with no display: xvfb-run -a example/run.sh
set -u
cd "$(dirname "$0")"
root=..
[ -f $root/target/ReportReceiver-1.0.jar ] || (cd $root && mvn -B -q -DskipTests package) || exit 1
gm=$root/target/greenmail-standalone-1.6.15.jar
[ -f $gm ] || mvn -B -q dependency:copy -Dartifact=com.icegreen:greenmail-standalone:1.6.15 -DoutputDirectory=$root/target || exit 1

pids=()
trap 'kill ${pids[@]} 2>/dev/null' EXIT
if ! (exec 3<>/dev/tcp/127.0.0.1/3025) 2>/dev/null; then
  java -Dgreenmail.setup.test.all -Dgreenmail.hostname=127.0.0.1 -Dgreenmail.users=report:secret@localhost \
    -jar $gm > greenmail.log 2>&1 & pids+=($!)
fi
java $root/stubs/device/DeviceStub.java 127.0.0.1:8081 $root/stubs/device/data1 admin admin 3 > device1.log 2>&1 & pids+=($!)
java $root/stubs/device/DeviceStub.java 127.0.0.2:8081 $root/stubs/device/data2 admin admin 3 > device2.log 2>&1 & pids+=($!)
for port in 127.0.0.1/3025 127.0.0.1/8081 127.0.0.2/8081; do
  for i in $(seq 100); do (exec 3<>/dev/tcp/$port) 2>/dev/null && break; sleep 0.2; done
done

java -Dfile.encoding=windows-1251 -Dsun.stdout.encoding=UTF-8 -jar $root/target/ReportReceiver-1.0.jar
