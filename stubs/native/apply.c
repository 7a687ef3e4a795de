/*
 * Stand-in for the vendor library ApplyChromaticCorrection (a Windows DLL loaded through JNA,
 * none exists for Linux). It warps an image with a 3x3 matrix in row order: each pixel (x, y)
 * of the corrected image takes the tracker image's value at M * (x, y, 1), interpolated
 * bilinearly; places outside the tracker image give 0.
 */
#include <math.h>

#include "emxarray.h"

void apply_correction(const emxArray_uint16_T *trackerImage, const double M[9], emxArray_uint16_T *correctedImage)
	__asm__("_ApplyChromaticCorrection__YAXPEBUemxArray_uint16_T__QEBNPEAU1__Z");

static double sample(const emxArray_uint16_T *image, int x, int y)
{
	int rows = EMX_ROWS(image), cols = EMX_COLS(image);

	if (x < 0 || y < 0 || x >= cols || y >= rows)
		return 0.0;
	return (double) image->data[(long) x * rows + y];
}

void apply_correction(const emxArray_uint16_T *trackerImage, const double M[9], emxArray_uint16_T *correctedImage)
{
	int rows = EMX_ROWS(correctedImage), cols = EMX_COLS(correctedImage);
	int x, y;

	for (x = 0; x < cols; x++)
	{
		for (y = 0; y < rows; y++)
		{
			double w = M[6] * x + M[7] * y + M[8];
			double sx = (M[0] * x + M[1] * y + M[2]) / (w != 0.0 ? w : 1.0);
			double sy = (M[3] * x + M[4] * y + M[5]) / (w != 0.0 ? w : 1.0);
			int x0 = (int) floor(sx), y0 = (int) floor(sy);
			double fx = sx - x0, fy = sy - y0;
			double v = (1 - fx) * (1 - fy) * sample(trackerImage, x0, y0)
				+ fx * (1 - fy) * sample(trackerImage, x0 + 1, y0)
				+ (1 - fx) * fy * sample(trackerImage, x0, y0 + 1)
				+ fx * fy * sample(trackerImage, x0 + 1, y0 + 1);
			if (v > 65535.0)
				v = 65535.0;
			correctedImage->data[(long) x * rows + y] = (uint16_t) lround(v);
		}
	}
}
