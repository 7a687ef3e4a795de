package com.api.scripting;

import com.api.image.FiveDImage;
import com.api.image.exception.ErrorProcessingFileException;
import com.api.image.exception.FailedToAllocateMemoryException;
import com.api.scripting.impl.JyFieldFinderResults;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Map;

/**
 * A camera snapshot: the image plus the stage position it was taken at.
 */
public interface IJySnapshotImage extends IJyImage
{
	public double getPositionX();

	public double getPositionY();

	public double getPositionZ();

	public void setRawDataShort(short[][] rawData) throws ErrorProcessingFileException, FailedToAllocateMemoryException;

	public Map<Point, Float> convolve(float minimumFeatureSize, float minimumContrast, int pixelFilterRadius, int[][] ftMatrix);

	public JyFieldFinderResults findSubfieldsByContouring(double camcalMicronsPerPixel, double scalingFactor, double contourThreshold, int minCells, int maxCells, int pixelFilterRadius, boolean approxShape, boolean includeContours, double fieldOffset);

	public double getSBR();

	public IJyChannel getChannel();

	public boolean saveAsTiff(String filename);

	public BufferedImage asBufferedImage();

	public FiveDImage asScannerImage();
}
