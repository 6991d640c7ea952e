#!/bin/bash
# Runs the XMPP stand-in (stubs/prosody/prosody.cfg.lua) in the run folder target/prosody.
#   prosody.sh start                    stops one left there, starts afresh with the system account
#   prosody.sh stop
#   prosody.sh register USER PASSWORD   creates (or resets) USER@messaging.example
# The certificate and key come from the stand-ins' key store target/stub.p12 (password changeit).
set -e
cd "$(dirname "$0")/../.."
RUN="$PWD/target/prosody"
CFG="$RUN/prosody.cfg.lua"
DOMAIN=messaging.example

stop() {
    if [ -f "$RUN/prosody.pid" ]; then
        pid=$(cat "$RUN/prosody.pid")
        kill "$pid" 2>/dev/null || true
        for _ in $(seq 50); do
            kill -0 "$pid" 2>/dev/null || break
            sleep 0.1
        done
        rm -f "$RUN/prosody.pid"
    fi
}

case "$1" in
start)
    stop
    rm -rf "$RUN/data" "$RUN/prosody.log" "$RUN/prosody.err"
    mkdir -p "$RUN/data"
    sed -e "s#RUN#$RUN#g" -e "s#STUBS#$PWD/stubs/prosody#g" stubs/prosody/prosody.cfg.lua > "$CFG"
    openssl pkcs12 -in target/stub.p12 -passin pass:changeit -nokeys -out "$RUN/cert.pem" 2>/dev/null
    openssl pkcs12 -in target/stub.p12 -passin pass:changeit -nocerts -nodes -out "$RUN/key.pem" 2>/dev/null
    prosodyctl --config "$CFG" register system "$DOMAIN" system
    prosody --config "$CFG"
    for _ in $(seq 100); do
        [ -f "$RUN/prosody.pid" ] && (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && exit 0
        sleep 0.1
    done
    echo "prosody did not start: see $RUN/prosody.err" >&2
    exit 1
    ;;
stop)
    stop
    ;;
register)
    prosodyctl --config "$CFG" register "$2" "$DOMAIN" "$3"
    ;;
*)
    echo "usage: $0 start|stop|register USER PASSWORD" >&2
    exit 2
    ;;
esac
