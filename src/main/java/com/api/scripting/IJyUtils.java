package com.api.scripting;

import java.awt.Color;

/**
 * Application services analysis scripts may call: folders, logging, status and progress display,
 * preview overlays, instrument commands and TIFF export.
 */
public interface IJyUtils
{
	public String getUserTempFolder();

	public String getAnalysisProtocolFolder();

	public void debug(String message);

	public void info(String message);

	public void warn(String message);

	public void addStatusMessage(String message);

	public void addPopupStatusMessage(String message, String title);

	public void showProgressBar(boolean on);

	public void setProgressBarProgress(int progress, String message);

	public void addPreviewContours(Color cellBorderColor);

	public void addPreviewContours(IJyContourModel contourModel, Color cellBorderColor);

	public void addPreviewShapes(IJyShapeModel shapeModel);

	public void controlworxCommand(String commandString);

	public String controlworxQueryString(String commandString);

	public boolean write48BitTiff(String filename, IJyImageStackImage redImage, IJyImageStackImage greenImage, IJyImageStackImage blueImage, boolean doCompression);
}
