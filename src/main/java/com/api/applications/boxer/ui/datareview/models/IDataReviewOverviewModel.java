/*
 * Extends the viewer model contract with state for the plate overview. That state is a map type
 * and an all-fields flag, each with a property-name constant for listeners added through the
 * inherited addPropertyChangeListener, and the status of the current plate-viewer operation. It
 * also covers thumbnail generation over a z range at one timepoint, and the saved image stack,
 * well info list and well info map that go with it.
 */
package com.api.applications.boxer.ui.datareview.models;

import com.api.applications.boxer.data.imagestack.Image;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.ui.panels.plateviewer.IPlateViewerCurrentOperation;
import com.api.icsconnector.data.CCDPanelInfo;
import com.api.icsconnector.data.WellInfo;

import java.util.Map;
import java.util.Vector;

/**
 * Data Review - Overview Model Interface
 *
 */
public interface IDataReviewOverviewModel extends IDataReviewViewerModel {

	/******Property: MapType - String identifier for map type*******************************************/
	public static final String MAP_TYPE_PROPERTY = "DataReviewOverview.map_type";
	public String getMapType();
	public void setMapType(String mapType);
	
	/**Property: DisplayAllFields**************************************************************************/
	public static final String DISPLAY_ALL_FIELDS_PROPERTY = "DataReviewOverview.display_all_field";
	public boolean isDisplayAllFields();
	public void setDisplayAllFields(boolean displayAllFields);
	
	/**Property: Set Status of current operation
	 * 
	 */
	public static final String CURRENT_STATUS_PROPERTY = "DataReview.current_status";
	/**
	 * The status type comes from the plate viewer's current-operation interface, so an overview
	 * model reports the same set of states a plate viewer uses; its constant uses the DataReview
	 * prefix, not DataReviewOverview.
	 */
	public IPlateViewerCurrentOperation.OperationStatus getCurrentOperation();
	public void setCurrentOperation(IPlateViewerCurrentOperation.OperationStatus status);

	public boolean isThumbnails();

	/**
	 * Both overloads take a z range as start, end and step plus one timepoint; the second also
	 * takes titles and a source object.
	 */
	public void generateThumbnails(int zStart, int zEnd, int zStep,int timepoint);
	public void generateThumbnails(String[] titles, int zStart, int zEnd, int zStep, int timepoint, Object source);

	public ImageStack getSavedImageStack();
	public Vector<WellInfo> getWellInfoList();
	public void setSavedImageStack(ImageStack savedImageStack);

	public void setWellInfoList(Vector<WellInfo> wellInfoList);
	public void updateImageStack(ImageStack is, Image max, boolean zMax);
	public boolean generateNewThumbnail(int zStart, int zEnd, String directory, CCDPanelInfo oldInfo);
	public void updateWellInfoList();
	public void makeThumbDir();
	public Map<String, WellInfo> getWellInfoMap();

}
