#!/usr/bin/env bash
# Stand-in for the printer: starts CUPS (as root) with a default queue whose device is a plain file,
# so every print job lands in /tmp/prinovia-printer.out. Needs Debian's cups and cups-bsd.
set -e
grep -q '^FileDevice Yes' /etc/cups/cups-files.conf || echo 'FileDevice Yes' >> /etc/cups/cups-files.conf
lpstat -r | grep -q "is running" || cupsd
for i in $(seq 30); do lpstat -r | grep -q "is running" && break; sleep 1; done
lpadmin -p Prinovia -E -v file:///tmp/prinovia-printer.out -m drv:///sample.drv/generic.ppd
lpadmin -d Prinovia
lpstat -d
