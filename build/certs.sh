#!/usr/bin/env bash
# Makes the stand-in back-end's certificate for every host in stubs/stubs/server/hosts
# (target/stubs/server.p12) and a truststore of the JDK's CAs plus that certificate
# (target/stubs/truststore.p12), both with password changeit.
set -euo pipefail
cd "$(dirname "$0")/.."
D=target/stubs
[ -f $D/truststore.p12 ] && exit 0
mkdir -p $D
san=$(grep -v '^#' stubs/stubs/server/hosts | tr -s ' \t' '\n' | grep -v '^127\.' | grep . | sed 's/^/dns:/' | paste -sd, -)
keytool -genkeypair -noprompt -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in-backend \
  -ext "san=$san" -storetype PKCS12 -keystore $D/server.p12 -storepass changeit -keypass changeit
keytool -exportcert -alias server -keystore $D/server.p12 -storepass changeit -file $D/server.crt
JH=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")
keytool -importkeystore -noprompt -srckeystore "$JH/lib/security/cacerts" -srcstorepass changeit \
  -destkeystore $D/truststore.p12 -deststoretype PKCS12 -deststorepass changeit >/dev/null 2>&1
keytool -importcert -noprompt -alias stand-in-backend -file $D/server.crt -keystore $D/truststore.p12 -storepass changeit
