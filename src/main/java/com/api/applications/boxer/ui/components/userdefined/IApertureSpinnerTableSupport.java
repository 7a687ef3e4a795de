package com.api.applications.boxer.ui.components.userdefined;

/**
 * A table with a column of confocal apertures in AU, as the aperture cell editor and renderer see
 * it: the per-row settings that decide whether a row's aperture can be changed, and the aperture
 * values themselves.
 */
public interface IApertureSpinnerTableSupport
{
	/** True when the row's channel uses the open aperture. */
	Boolean isOpenAperture(int row);

	/** True when the row's channel uses edge confocal mode. */
	Boolean isEdgeConfocalMode(int row);

	/** The name of the row's excitation filter. */
	String getExFilterName(int row);

	/** The row's aperture in AU. */
	Double getAperture(int row);

	/** The selected row of the table, or -1. */
	int getSelectedRow();

	/** Sets the row's aperture in AU. */
	void setAperture(int row, Double aperture);

	/** True while the user interface is locked against changes. */
	Boolean isUILocked();
}
