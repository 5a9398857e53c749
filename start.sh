#!/bin/bash
# Builds the plug-in, installs it in Nexus 2.0.6 under run/, and starts the Insight stand-in and Nexus in the
# background. Settings (environment): NEXUS_PORT, INSIGHT_PORT, REMOTE_BASE (where Nexus's proxy repositories
# point instead of their internet hosts) and ENABLED_REPOS (repositories with the health check enabled).
set -e
cd "$(dirname "$0")"
NEXUS_PORT=${NEXUS_PORT:-8081}
INSIGHT_PORT=${INSIGHT_PORT:-8585}
REMOTE_BASE=${REMOTE_BASE:-http://127.0.0.1:8090}
ENABLED_REPOS=${ENABLED_REPOS:-central}
RUN=$PWD/run
WORK=$RUN/sonatype-work/nexus
PLUGIN=nexus-healthcheck-plugin-1.0.0

mvn -q -B -DskipTests package
mkdir -p "$RUN"
for a in org.sonatype.nexus:nexus-webapp:2.0.6:war org.mortbay.jetty:jetty-runner:7.6.15.v20140411; do
  mvn -q -B dependency:copy -Dartifact=$a -DoutputDirectory="$RUN" -Dmdep.stripVersion=true
done

if [ ! -d "$RUN/nexus" ]; then
  unzip -q "$RUN/nexus-webapp.war" -d "$RUN/nexus"
  # the host's HierarchicalMap overflows the stack on Java 17: replace it in appcontext-2.1.jar
  mkdir -p "$RUN/appcontext"
  javac --release 8 -nowarn -d "$RUN/appcontext" stubs/appcontext/HierarchicalMap.java
  jar uf "$RUN/nexus/WEB-INF/lib/appcontext-2.1.jar" -C "$RUN/appcontext" .
fi

mkdir -p "$WORK/conf" "$WORK/plugin-repository/$PLUGIN"
if [ ! -f "$WORK/conf/nexus.xml" ]; then
  unzip -p "$RUN/nexus/WEB-INF/lib/nexus-oss-edition-2.0.6.jar" META-INF/nexus/nexus.xml \
    | sed "s#<url>https\?://[^/]*/#<url>$REMOTE_BASE/#" > "$WORK/conf/nexus.xml"
fi
cp "target/$PLUGIN.jar" "$WORK/plugin-repository/$PLUGIN/"

SETTINGS=$WORK/conf/healthcheck.properties
ID=$(grep -s '^nexusId=' "$SETTINGS" || true)
{
  echo "insightUrl=http://127.0.0.1:$INSIGHT_PORT"
  echo "scanRate=${SCAN_RATE:-100}"
  [ -n "$ID" ] && echo "$ID"
  for r in $ENABLED_REPOS; do echo "enabled.$r=true"; done
} > "$SETTINGS"

java -Dinsight.port=$INSIGHT_PORT stubs/insight-server/InsightServer.java > "$RUN/insight.log" 2>&1 &
INSIGHT_PID=$!
java --add-opens=java.base/java.lang=ALL-UNNAMED --add-opens=java.base/java.util=ALL-UNNAMED \
  --add-opens=java.base/java.lang.reflect=ALL-UNNAMED --add-opens=java.base/java.text=ALL-UNNAMED \
  --add-opens=java.desktop/java.awt.font=ALL-UNNAMED -Dplexus.nexus-work="$WORK" \
  -jar "$RUN/jetty-runner.jar" --port $NEXUS_PORT --path /nexus "$RUN/nexus" > "$RUN/nexus.log" 2>&1 &
NEXUS_PID=$!

echo "Nexus:   http://127.0.0.1:$NEXUS_PORT/nexus (admin/admin123), log $RUN/nexus.log and $WORK/logs/nexus.log"
echo "Insight: http://127.0.0.1:$INSIGHT_PORT, log $RUN/insight.log"
echo "Stop both: kill $NEXUS_PID $INSIGHT_PID"
