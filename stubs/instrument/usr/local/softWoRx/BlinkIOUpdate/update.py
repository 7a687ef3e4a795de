#!/bin/sh
# Stand-in for the controller's IO board firmware update program: "./update.py FILE.hex" loads
# the firmware file (found in this folder) into the IO board; the installed ioboard firmware version
# becomes the file's name without .hex. The device then needs its power cycled.
. "$CONTROLLER_ROOT/bin/_common.sh"
hex_update "IO board" ioboard "$@"
