#!/bin/bash
# Runs a command with the stand-in pinpad on serial port $PINPAD_PORT (default COM3): socat makes a pty
# pair, one end linked as the port in a fresh folder that KERNEL32_COM_DIR names for the kernel32
# stand-in, the stand-in pinpad (stubs.Pinpad) on the other end.
set -e
dir=$(mktemp -d)
socat pty,raw,echo=0,link="$dir/${PINPAD_PORT:-COM3}",ignoreeof pty,raw,echo=0,link="$dir/pinpad",ignoreeof &
socat_pid=$!
for i in $(seq 50); do [ -e "$dir/pinpad" ] && break; sleep 0.1; done
java -cp "$(dirname "$0")/target/stubs-1.0.jar" stubs.Pinpad "$dir/pinpad" &
pinpad_pid=$!
trap 'kill $pinpad_pid $socat_pid 2>/dev/null; rm -rf "$dir"' EXIT
KERNEL32_COM_DIR="$dir" "$@"
