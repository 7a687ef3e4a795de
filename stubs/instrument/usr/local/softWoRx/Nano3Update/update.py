#!/bin/sh
# Stand-in for the controller's Nanomotion 3 stage controller firmware update program: "./update.py FILE.hex" loads
# the firmware file (found in this folder) into the Nanomotion 3 stage controller; the installed nano firmware version
# becomes the file's name without .hex. The device then needs its power cycled.
. "$CONTROLLER_ROOT/bin/_common.sh"
[ $# -eq 1 ] || { echo "usage: update.py FILE.hex"; exit 2; }
case "$1" in *.hex) ;; *) echo "update.py: $1 is not a .hex firmware file"; exit 2;; esac
[ -s "$1" ] || { echo "update.py: cannot read $1"; exit 1; }
echo "Loading $1 into the Nanomotion 3 stage controller ..."
sleep 1
printf '# Stand-in controller: the installed nano firmware version, read by bin/get_nano_fw_version.sh.\n%s\n' "${1%.hex}" > "$FW_DIR/nano_fw_version"
log_line "Nanomotion 3 stage controller firmware updated to ${1%.hex}"
echo "Update complete."
echo "Turn the power off and restart"
