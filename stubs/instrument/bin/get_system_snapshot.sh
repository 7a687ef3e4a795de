#!/bin/sh
# Stand-in for the controller's snapshot script: packs the controller's logs, configuration and
# firmware versions into one archive and prints its path as the controller names it.
. "$CONTROLLER_ROOT/bin/_common.sh"
mkdir -p "$CONTROLLER_ROOT/var/tmp"
name="scanner_snapshot_$(value "$SERIAL_FILE")_$(date '+%Y%m%d%H%M%S').tar.gz"
cd "$CONTROLLER_ROOT" || exit 1
tar -czf "var/tmp/$name" etc usr/local/softWoRx/log usr/local/softWoRx/firmware || exit 1
echo "/var/tmp/$name"
