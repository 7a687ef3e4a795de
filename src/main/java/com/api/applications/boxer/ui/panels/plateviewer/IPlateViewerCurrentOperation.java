/*
 * Declares the set of plate viewer operations and a getter and setter pair through which an
 * implementer reports and switches the active one.
 */
package com.api.applications.boxer.ui.panels.plateviewer;

public interface IPlateViewerCurrentOperation
{
	public enum OperationStatus { OPERATION_NONE,
								  OPERATION_PREVIEW_SETUP,
								  OPERATION_ZOOM_IN_TO_ROI,
								  OPERATION_ZOOM_IN_TO_WELL,
								  OPERATION_SELECT_WELL_FOR_SCANNING,
								  OPERATION_POINTLIST_POINT_SELECTION };

	public OperationStatus getCurrentOperation();
	public void setCurrentOperation(OperationStatus aeO);
}
