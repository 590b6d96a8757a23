#!/bin/bash
# Starts the program (after `mvn -q -DskipTests package`): PostgreSQL and Redis (db.sh), the
# Elasticsearch node of ES/ (es.sh), then the host stand-in
# com.adventnet.mfw.Starter with the settings of src/main/resources/server.properties
# (a -Dname=value argument overrides one, e.g. bash run.sh -Dhttp.port=9090).
set -euo pipefail
cd "$(dirname "$0")"
bash db.sh
bash es.sh
# the heap that MemoryConfig writes to conf/wrapper.conf
HEAP=$(sed -n 's/^wrapper\.java\.maxmemory *= *\([0-9][0-9]*\).*/\1/p' conf/wrapper.conf 2>/dev/null)
exec java ${HEAP:+-Xmx${HEAP}m} -Djava.library.path=target/native -Djdk.net.hosts.file=target/hosts --add-exports java.base/sun.security.x509=ALL-UNNAMED --add-exports java.management/sun.management=ALL-UNNAMED -Djavax.net.ssl.trustStore=target/cloud/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit "$@" -cp "target/classes:target/lib/*" com.adventnet.mfw.Starter
