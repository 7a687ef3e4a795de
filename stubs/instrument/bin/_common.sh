# Stand-in controller: shared by the command scripts in this folder (sourced, not run). Reads a
# value file without its comment lines, and names the controller's files.
value() { grep -v '^#' "$1" | head -n 1; }
SERIAL_FILE="$CONTROLLER_ROOT/etc/serial_number"
LOG_DIR="$CONTROLLER_ROOT/usr/local/softWoRx/log"
FW_DIR="$CONTROLLER_ROOT/usr/local/softWoRx/firmware"
ics_log() { echo "$LOG_DIR/ics_log_$(value "$SERIAL_FILE")_active.txt"; }
log_line() { echo "$(date '+%Y-%m-%d %H:%M:%S') INFO  $*" >> "$(ics_log)"; }
