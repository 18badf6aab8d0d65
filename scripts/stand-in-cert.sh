#!/usr/bin/env bash
# Runs in Maven's generate-test-resources phase. Makes what lets the app's JVM reach the family
# service stand-in (stubs/family-service) on this machine without changing a line of the app:
#  - target/stand-in/hosts: the app's service hosts mapped to 127.0.0.1 (-Djdk.net.hosts.file);
#  - target/stand-in/keystore.p12: the stand-in's key and a certificate for those names, made by
#    the JDK's keytool; target/stand-in/truststore.p12 trusts that certificate
#    (-Djavax.net.ssl.trustStore).
set -euo pipefail
cd "$(dirname "$0")/.."
D=target/stand-in
HOSTS="localhost service.example updates.example tvinfo.example download.tvinfo.example tvinfo-media.bj.bcebos.com"
mkdir -p "$D"
# The loopback address may be another than 127.0.0.1 (first argument), so that two builds on one
# machine can each run a stand-in on port 443.
echo "${1:-127.0.0.1} $HOSTS" > "$D/hosts"
[ -f "$D/truststore.p12" ] && exit 0
rm -f "$D/keystore.p12" "$D/stand-in.crt"
san=$(printf 'dns:%s,' $HOSTS); san=${san%,}
keytool -genkeypair -alias stand-in -keyalg EC -groupname secp256r1 -dname CN=stand-in \
  -ext "SAN=$san" -validity 3650 -storetype PKCS12 -keystore "$D/keystore.p12" -storepass stand-in >/dev/null
keytool -exportcert -alias stand-in -keystore "$D/keystore.p12" -storepass stand-in -file "$D/stand-in.crt" >/dev/null
keytool -importcert -noprompt -alias stand-in -file "$D/stand-in.crt" -storetype PKCS12 \
  -keystore "$D/truststore.p12" -storepass stand-in >/dev/null
