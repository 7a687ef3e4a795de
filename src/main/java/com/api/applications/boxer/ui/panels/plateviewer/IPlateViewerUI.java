/*
 * Package-private extension of the public plate viewer contract that gives the viewer's own panels
 * access to its sibling panels, toolbars and display scaling model. It also exposes preview
 * settings such as display mode, exposure and binning. CurrentWellPositionPanel receives an
 * implementation in its constructor.
 */
package com.api.applications.boxer.ui.panels.plateviewer;

import com.api.tools.displayscaling.DisplayScalingModel;

interface IPlateViewerUI
	extends IPlateViewerPublic
{
	public PlateViewerPanel getPlateViewerPanel();
	
	public PlateViewerFrameToolBar_Right getPlateViewerFrameToolBar_Right();

	public PlateViewerFrameToolBar_TopLeft getPlateViewerFrameToolBar_TopLeft();

	public PlateViewerFrameToolBar_TopRight getPlateViewerFrameToolBar_TopRight();

	public FineTuningPanel getFineTuningPanel();

	public CurrentWellPanel getCurrentWellPanel();
	
	public void setDisplayMode(int an_Mode);
	
	public void setPreviewExposure(float af_Exposure);
	
	public void setPreviewBinning(int an_Binning);
	
	public void updateGUIWhenPixelSizeChanged();

	public void toggleCurrentWellPanel();
	
	public DisplayScalingModel getDisplayScalingModel();
}
