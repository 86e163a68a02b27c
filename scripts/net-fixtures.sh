#!/usr/bin/env bash
# Network fixtures for the runs: a hosts file that maps the app's server names to the stand-in
# server's loopback address, and a self-signed certificate for those names (server key store +
# client trust store).
#   $1 = output dir (target/net), $2 = loopback address of the stand-in server (127.0.0.1)
set -euo pipefail
out=$1; ip=${2:-127.0.0.1}; pw=changeit
hosts="api.disaster-feed.example api.events.example maps.googleapis.com api.twitter.com api.parse.com api.openweathermap.org openweathermap.org"
mkdir -p "$out"
# jdk.net.hosts.file replaces ALL name resolution: list every name the runs resolve.
{ for h in $hosts; do printf '%s %s\n' "$ip" "$h"; done
  printf '127.0.0.1 localhost\n127.0.0.1 %s\n' "$(hostname)"; } > "$out/hosts"
if [ ! -f "$out/truststore.jks" ]; then
  rm -f "$out/server.jks" "$out/server.crt"
  san=$(printf 'dns:%s,' $hosts); san=${san%,}
  keytool -genkeypair -alias feed -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=api.events.example" -ext "SAN=$san" \
    -keystore "$out/server.jks" -storetype JKS -storepass "$pw" -keypass "$pw" -noprompt 2>/dev/null
  keytool -exportcert -alias feed -keystore "$out/server.jks" -storepass "$pw" -file "$out/server.crt" 2>/dev/null
  keytool -importcert -alias feed -file "$out/server.crt" \
    -keystore "$out/truststore.jks" -storetype JKS -storepass "$pw" -noprompt 2>/dev/null
fi
