#!/bin/bash
# Runs a command with the stand-in smart card (stubs.SmartCard) in pcscd's virtual reader "Virtual PCD 00 00"
# (Debian pcscd and vsmartcard-vpcd; pcscd is started if it isn't running). The card writes its
# certificate (DER) to $CARD_CERT (default /tmp/card.der), for checking signatures.
set -e
here=$(dirname "$0")
pgrep -x pcscd >/dev/null || pcscd
java -cp "$here/target/stubs-1.0.jar:$(cat "$here/target/classpath")" stubs.SmartCard "${CARD_CERT:-/tmp/card.der}" &
card_pid=$!
trap 'kill $card_pid 2>/dev/null' EXIT
for i in $(seq 50); do [ -s "${CARD_CERT:-/tmp/card.der}" ] && break; sleep 0.2; done
sleep 2
"$@"
