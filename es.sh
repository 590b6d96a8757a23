#!/bin/bash
# Makes sure the Elasticsearch node of ES/ (unpacked by the build: mvn -q generate-resources or
# package) answers on the http.port of ES/config/elasticsearch.yml, as rmp.es.ESUtil expects it.
# Elasticsearch refuses to run as root, so as root it runs as the user "elasticsearch" (made when
# missing); its data goes to esdata/ and its logs to logs/eslogs/ of the home folder.
set -euo pipefail
cd "$(dirname "$0")"
HOME_DIR=$PWD
YML=ES/config/elasticsearch.yml
PORT=$(sed -n 's/^http\.port: \([0-9]*\).*/\1/p' $YML)
URL=http://127.0.0.1:$PORT/
answers() { curl -s -m 5 "$URL" 2>/dev/null | grep -q '"cluster_name" : "RMP-CLUSTER"'; }
if answers; then exit 0; fi
[ -x ES/bin/elasticsearch ] || { echo "es.sh: ES/ is not unpacked; run mvn -q generate-resources first" >&2; exit 1; }
ES_HOME=$HOME_DIR/ES DATA=$HOME_DIR/esdata LOGS=$HOME_DIR/logs/eslogs
mkdir -p "$DATA" "$LOGS"
RUN=()
if [ "$(id -u)" = 0 ]; then
  id elasticsearch >/dev/null 2>&1 || useradd --system --no-create-home --shell /usr/sbin/nologin elasticsearch
  if ! runuser -u elasticsearch -- test -r "$ES_HOME/bin/elasticsearch"; then
    # the home folder is not open to that user (e.g. below /root): the node runs from a copy
    ES_HOME=/var/tmp/calvodex-es/ES DATA=/var/tmp/calvodex-es/esdata LOGS=/var/tmp/calvodex-es/eslogs
    mkdir -p "$ES_HOME" "$DATA" "$LOGS"
    cp -a ES/. "$ES_HOME/"
  fi
  chown -R elasticsearch "$ES_HOME" "$DATA" "$LOGS"
  RUN=(runuser -u elasticsearch --)
fi
"${RUN[@]}" env ES_PATH_CONF="$ES_HOME/config" "$ES_HOME/bin/elasticsearch" -d -p "$ES_HOME/es.pid" \
  -Epath.data="$DATA" -Epath.logs="$LOGS"
for i in $(seq 1 180); do
  if answers; then echo "es.sh: Elasticsearch answers at $URL"; exit 0; fi
  sleep 1
done
echo "es.sh: Elasticsearch did not answer at $URL within 180 s (see $LOGS)" >&2
exit 1
