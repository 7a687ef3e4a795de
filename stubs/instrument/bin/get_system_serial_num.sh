#!/bin/sh
# Stand-in for the controller's serial number script: prints the instrument's serial number.
. "$CONTROLLER_ROOT/bin/_common.sh"
value "$SERIAL_FILE"
