#!/bin/sh
# Stand-in for the controller's Nanomotion 3 stage controller firmware update program: "./update.py FILE.hex" loads
# the firmware file (found in this folder) into the Nanomotion 3 stage controller; the installed nano firmware version
# becomes the file's name without .hex. The device then needs its power cycled.
. "$CONTROLLER_ROOT/bin/_common.sh"
hex_update "Nanomotion 3 stage controller" nano "$@"
