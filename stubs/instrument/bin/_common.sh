# Stand-in controller: shared by the command scripts in this folder (sourced, not run). Reads a
# value file without its comment lines, and names the controller's files.
value() { grep -v '^#' "$1" | head -n 1; }
SERIAL_FILE="$CONTROLLER_ROOT/etc/serial_number"
LOG_DIR="$CONTROLLER_ROOT/usr/local/softWoRx/log"
FW_DIR="$CONTROLLER_ROOT/usr/local/softWoRx/firmware"
ics_log() { echo "$LOG_DIR/ics_log_$(value "$SERIAL_FILE")_active.txt"; }
log_line() { echo "$(date '+%Y-%m-%d %H:%M:%S') INFO  $*" >> "$(ics_log)"; }
# The firmware update programs' work: "hex_update DEVICE KEY FILE.hex" loads the firmware file
# (found in the current folder) into DEVICE; the installed KEY firmware version becomes the file's
# name without .hex. The device then needs its power cycled.
hex_update() {
	device="$1"; key="$2"; shift 2
	[ $# -eq 1 ] || { echo "usage: update.py FILE.hex"; exit 2; }
	case "$1" in *.hex) ;; *) echo "update.py: $1 is not a .hex firmware file"; exit 2;; esac
	[ -s "$1" ] || { echo "update.py: cannot read $1"; exit 1; }
	echo "Loading $1 into the $device ..."
	sleep 1
	printf '# Stand-in controller: the installed %s firmware version, read by bin/get_%s_fw_version.sh.\n%s\n' "$key" "$key" "${1%.hex}" > "$FW_DIR/${key}_fw_version"
	log_line "$device firmware updated to ${1%.hex}"
	echo "Update complete."
	echo "Turn the power off and restart"
}
