#!/bin/sh
# Stand-in for the controller's nano firmware version script: prints the version installed by the
# last firmware update.
. "$CONTROLLER_ROOT/bin/_common.sh"
value "$FW_DIR/nano_fw_version"
