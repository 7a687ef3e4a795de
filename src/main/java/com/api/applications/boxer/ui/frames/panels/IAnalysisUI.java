/*
 * Declares what the main window asks of its Results mode: scanner state, role permissions,
 * locking, the image stack whose analyses are shown, rereading those analyses, and the selection
 * in the review scan chain viewer.
 */
package com.api.applications.boxer.ui.frames.panels;

import com.api.applications.boxer.data.imagestack.ImageStack;

/**
 * The Results mode of the main window: the analyses of an image stack and their results.
 */
public interface IAnalysisUI
{
	void setScannerAvailable();

	void setScannerBusy();

	void setRolePermissions(String user, String role);

	void lockUI();

	void unlockUI();

	/**
	 * Makes the stack the one whose analyses and results are shown.
	 */
	void setCurrentImageStack(ImageStack imageStack);

	/**
	 * Reads the analyses stored with the current image stack again, and reruns them when asked.
	 */
	void retrieveAnalysisInfo(boolean rerun);

	/**
	 * Selects the protocol file in the review scan chain viewer; null selects the newest one.
	 */
	void setChainViewerSelection(java.io.File protocolFile);

	/**
	 * As setChainViewerSelection(File), showing the stack's results afterwards when display is true.
	 */
	void setChainViewerSelection(java.io.File protocolFile, boolean display);
}
