#!/usr/bin/env bash
# Stand-in key material for tries and tests, not this project's code: a self-signed certificate
# and key for the stand-in server at 127.0.0.1 (server.pem, server.key), the client's certificate
# and key (client.pem for the server to check, client.p12 for -Djavax.net.ssl.keyStore) and a JKS
# trust store with the server certificate (truststore.jks for -Djavax.net.ssl.trustStore).
# Usage: make-keys.sh DIR [CERTPASS] [TRUSTPASS]   (passwords default to changeit)
set -e
dir=$1 certpass=${2:-changeit} trustpass=${3:-changeit}
mkdir -p "$dir" && cd "$dir"
for who in server client; do
  openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj "/CN=$who" \
    -addext "subjectAltName=IP:127.0.0.1" -keyout $who.key -out $who.pem 2>/dev/null
done
openssl pkcs12 -export -name client -in client.pem -inkey client.key -out client.p12 \
  -passout "pass:$certpass"
rm -f truststore.jks
keytool -importcert -noprompt -alias server -file server.pem -keystore truststore.jks \
  -storetype JKS -storepass "$trustpass" >/dev/null 2>&1
