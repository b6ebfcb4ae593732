#!/usr/bin/env bash
# Points the hostnames that the app names at this machine, for the stand-in server (stubs/standin):
# a hosts file for the JVM (-Djdk.net.hosts.file) and a PKCS12 key with every hostname as a SAN,
# which the server serves with and the JVM trusts (-Djavax.net.ssl.trustStore).
set -euo pipefail
d=target/standin
hosts="forum.blog.example forum.budgetblog.example www.blog.example forum.example secure.geonames.org api.ipstack.com"
mkdir -p "$d"
echo "127.0.0.1 $hosts" > "$d/hosts"
if [ ! -f "$d/keystore.p12" ]; then
  san=$(printf 'dns:%s,' $hosts)
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
    -ext "SAN=${san%,}" -keystore "$d/keystore.p12" -storetype PKCS12 -storepass standin -keypass standin
fi
