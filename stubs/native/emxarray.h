/*
 * Stand-in for the vendor's chromatic correction libraries (the Windows DLLs
 * ComputeChromaticCorrection and ApplyChromaticCorrection that the application loads through
 * JNA, see IComputeChromaticCorrectionJNA and IApplyChromaticCorrectionJNA); none exists for
 * Linux. This header holds what both libraries share.
 *
 * Images are emxArray_uint16_T: 16-bit samples stored column by column (rows x columns).
 * The exported functions carry placeholder names here; build.sh gives them the exact names that
 * ComputeMapper and ApplyMapper ask for, which the linker would otherwise read as versions.
 */
#ifndef EMXARRAY_H
#define EMXARRAY_H

#include <stdint.h>

typedef struct emxArray_uint16_T
{
	uint16_t *data;
	int *size;          /* size[0] rows, size[1] columns */
	int allocatedSize;
	int numDimensions;
	int canFreeData;    /* a Java boolean field: JNA lays it out as a 4-byte int */
} emxArray_uint16_T;

#define EMX_ROWS(a) ((a)->size[0])
#define EMX_COLS(a) ((a)->size[1])

#endif
