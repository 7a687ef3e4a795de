/*
 * Stand-in for the vendor library ComputeChromaticCorrection (a Windows DLL loaded through JNA,
 * none exists for Linux). It creates and frees the image arrays, and computes a plain
 * registration: the translation between the intensity centroids of the two images, as a 3x3
 * matrix in row order. The matrix maps a pixel of the corrected image to its place in the
 * tracker image, so applying it (ApplyChromaticCorrection) moves the tracker image onto the
 * reference image.
 */
#include <math.h>
#include <stdlib.h>

#include "emxarray.h"

emxArray_uint16_T *emx_create(int numRows, int numColumns)
	__asm__("_emxCreate_uint16_T__YAPEAUemxArray_uint16_T__HH_Z");
void emx_destroy(emxArray_uint16_T *array)
	__asm__("_emxDestroyArray_uint16_T__YAXPEAUemxArray_uint16_T___Z");
void compute_correction(const emxArray_uint16_T *referenceImage, const emxArray_uint16_T *trackerImage,
	double M[9], int p[2])
	__asm__("_ComputeChromaticCorrection__YAXPEBUemxArray_uint16_T__0QEANQEAH_Z");

emxArray_uint16_T *emx_create(int numRows, int numColumns)
{
	emxArray_uint16_T *array;

	if (numRows < 0 || numColumns < 0)
		return NULL;
	array = calloc(1, sizeof(emxArray_uint16_T));
	if (array == NULL)
		return NULL;
	array->size = calloc(2, sizeof(int));
	array->data = calloc((size_t) numRows * numColumns + 1, sizeof(uint16_t));
	if (array->size == NULL || array->data == NULL)
	{
		free(array->size);
		free(array->data);
		free(array);
		return NULL;
	}
	array->size[0] = numRows;
	array->size[1] = numColumns;
	array->numDimensions = 2;
	array->allocatedSize = numRows * numColumns;
	array->canFreeData = 1;
	return array;
}

void emx_destroy(emxArray_uint16_T *array)
{
	if (array == NULL)
		return;
	if (array->canFreeData)
		free(array->data);
	free(array->size);
	free(array);
}

/* Intensity centroid above the image's minimum; returns 0 for a flat image. */
static int centroid(const emxArray_uint16_T *image, double *cx, double *cy)
{
	int rows = EMX_ROWS(image), cols = EMX_COLS(image);
	long n = (long) rows * cols, i;
	uint16_t lowest = 65535;
	double sum = 0.0, sx = 0.0, sy = 0.0;

	for (i = 0; i < n; i++)
		if (image->data[i] < lowest)
			lowest = image->data[i];
	for (i = 0; i < n; i++)
	{
		double w = (double) (image->data[i] - lowest);
		sum += w;
		sx += w * (double) (i / rows);   /* column: x */
		sy += w * (double) (i % rows);   /* row: y */
	}
	if (sum <= 0.0)
		return 0;
	*cx = sx / sum;
	*cy = sy / sum;
	return 1;
}

void compute_correction(const emxArray_uint16_T *referenceImage, const emxArray_uint16_T *trackerImage,
	double M[9], int p[2])
{
	double rx, ry, tx, ty, dx = 0.0, dy = 0.0;
	int i;

	if (centroid(referenceImage, &rx, &ry) && centroid(trackerImage, &tx, &ty))
	{
		dx = tx - rx;
		dy = ty - ry;
	}
	for (i = 0; i < 9; i++)
		M[i] = 0.0;
	M[0] = 1.0;
	M[4] = 1.0;
	M[8] = 1.0;
	M[2] = dx;
	M[5] = dy;
	p[0] = (int) lround(dx);
	p[1] = (int) lround(dy);
}
