#!/usr/bin/env bash
# Test support: the certificate of the stand-in server (stubs/server) for the app's https host
# names, and a trust store holding it that the test JVM is told to trust.
set -euo pipefail
cd "$(dirname "$0")/.."
D=target/standin-tls
[ -f $D/truststore.p12 ] && exit 0
mkdir -p $D
SAN="dns:dev.minetools.example,dns:analytics.minetools.example,dns:www.company.example,dns:dev.company.example,dns:dev.o-pitblast.com"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in server" \
    -ext "SAN=$SAN" -keystore $D/server.p12 -storetype PKCS12 -storepass standin -keypass standin -noprompt
keytool -exportcert -alias standin -keystore $D/server.p12 -storepass standin -file $D/server.cer
keytool -importcert -alias standin -file $D/server.cer -keystore $D/truststore.p12 -storetype PKCS12 \
    -storepass standin -noprompt
