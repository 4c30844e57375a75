#!/bin/bash
# Starts CUPS (Debian cups) if it isn't running, with one printer queue, StandInPrinter, that prints to
# /dev/null (a file device, which CUPS refuses until FileDevice is allowed).
set -e
grep -q '^FileDevice Yes' /etc/cups/cups-files.conf || sed -i 's/^#\?FileDevice.*/FileDevice Yes/' /etc/cups/cups-files.conf
pgrep -x cupsd >/dev/null || cupsd
for i in $(seq 50); do lpstat -r >/dev/null 2>&1 && break; sleep 0.2; done
lpadmin -p StandInPrinter -E -v file:///dev/null
