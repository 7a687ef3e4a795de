#!/bin/sh
# Part of the chromatic correction stand-in (see emxarray.h): builds the two libraries with gcc
# into OUTPUT/<JNA platform prefix>/, a class path folder where JNA finds them on x86 and Arm.
# Usage: build.sh OUTPUT   (the Maven build runs it with target/classes)
set -e
here=$(cd "$(dirname "$0")" && pwd)
case "$(uname -m)" in
	x86_64|amd64) prefix=linux-x86-64 ;;
	aarch64|arm64) prefix=linux-aarch64 ;;
	*) prefix=linux-$(uname -m) ;;
esac
dir="$1/$prefix"
mkdir -p "$dir"
gcc -O2 -shared -fPIC -s -Wl,--hash-style=sysv -o "$dir/libComputeChromaticCorrection.so" "$here/compute.c" -lm
python3 "$here/rename-exports.py" "$dir/libComputeChromaticCorrection.so" \
	'?emxCreate_uint16_T@@YAPEAUemxArray_uint16_T@@HH@Z' \
	'?emxDestroyArray_uint16_T@@YAXPEAUemxArray_uint16_T@@@Z' \
	'?ComputeChromaticCorrection@@YAXPEBUemxArray_uint16_T@@0QEANQEAH@Z'
gcc -O2 -shared -fPIC -s -Wl,--hash-style=sysv -o "$dir/libApplyChromaticCorrection.so" "$here/apply.c" -lm
python3 "$here/rename-exports.py" "$dir/libApplyChromaticCorrection.so" \
	'?ApplyChromaticCorrection@@YAXPEBUemxArray_uint16_T@@QEBNPEAU1@@Z'
