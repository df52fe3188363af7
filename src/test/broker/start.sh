#!/usr/bin/env bash
# Starts a local MQTT broker (Debian's mosquitto) on 127.0.0.1:PORT with TLS and client certificates, for the
# gateway's tests and start. Makes, in DIR, a CA, the broker's certificate, the gateway's client certificate and
# unencrypted PKCS#8 RSA key, mosquitto.conf, and gateway.json: a gateway configuration that points at the broker.
# Usage: start.sh DIR PORT [GWID]   (runs mosquitto in the foreground)
set -euo pipefail
dir=$1 port=$2 gwid=${3:-gw-0001}
mkdir -p "$dir" && cd "$dir"
if [ ! -f ca.crt ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=Test CA" -keyout ca.key -out ca.crt 2>/dev/null
  for name in broker client; do
    openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out $name.key 2>/dev/null
    openssl req -new -key $name.key -subj "/CN=$name" -out $name.csr 2>/dev/null
    printf 'subjectAltName=IP:127.0.0.1\n' > $name.ext
    openssl x509 -req -in $name.csr -CA ca.crt -CAkey ca.key -CAcreateserial -days ${DAYS:-30} -extfile $name.ext -out $name.crt 2>/dev/null
  done
fi
cat > mosquitto.conf <<CONF
listener $port 127.0.0.1
cafile $PWD/ca.crt
certfile $PWD/broker.crt
keyfile $PWD/broker.key
require_certificate true
allow_anonymous true
persistence false
user root
log_type all
log_dest file $PWD/mosquitto.log
CONF
python3 - "$port" "$gwid" <<'PY'
import json, sys
read = lambda f: open(f).read()
json.dump({"gwId": sys.argv[2], "brokerURL": "127.0.0.1", "brokerPort": int(sys.argv[1]), "keepAlive": 5,
           "reconnectPeriod": 1, "caCert": read("ca.crt"), "clientCert": read("client.crt"), "clientKey": read("client.key"),
           "meshAddress": 1, "networkKey": "7dd7364cd842ad18c17c2b820c84c3d6", "logFolder": "."},
          open("gateway.json", "w"), indent=1)
PY
rm -f mosquitto.log
exec mosquitto -c mosquitto.conf
