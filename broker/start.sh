#!/usr/bin/env bash
# Starts the real Kafka broker (kafka_2.13 from broker/pom.xml) on localhost:9092; its data lives
# in broker/target/kraft-logs and is formatted on the first start.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
classpath=$(cat target/classpath.txt)
if [ ! -f target/kraft-logs/meta.properties ]; then
  java -cp "$classpath" kafka.tools.StorageTool format -c server.properties \
    -t "$(java -cp "$classpath" kafka.tools.StorageTool random-uuid)"
fi
exec java -cp "$classpath" kafka.Kafka server.properties
