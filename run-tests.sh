#!/usr/bin/env bash
# Builds everything, starts the Elasticsearch stand-in of stubs/elasticsearch/, runs the tests
# against it and stops it again, whatever the tests did.
set -e
cd "$(dirname "$0")"

mvn -q -f stubs/elasticsearch/pom.xml package
mkdir -p target
java -cp "stubs/elasticsearch/target/classes:stubs/elasticsearch/target/lib/*" stub.elasticsearch.ElasticsearchLauncher > target/elasticsearch.log 2>&1 &
server=$!
trap 'kill $server' EXIT

for attempt in $(seq 120); do
    curl -sf http://localhost:9200 > /dev/null && break
    kill -0 $server 2> /dev/null || { cat target/elasticsearch.log; exit 1; }
    sleep 1
done

mvn -q package
