#!/bin/sh
# Stand-in for the controller's camera firmware version script: prints the version installed by the
# last firmware update.
. "$CONTROLLER_ROOT/bin/_common.sh"
value "$FW_DIR/camera_fw_version"
