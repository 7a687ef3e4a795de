package com.api.applications.boxer.ui.components.userdefined;

/**
 * Reports who asked for a scan and where its data folders lie, on top of the inherited TIFF naming
 * options.
 */
public interface IRunScanSource extends IRunTiffNamingOptions
{
	enum ScanSource
	{
		USER              // User
		,
		REVIEWSCAN        // Review scan
		,
		MINIWITHSAVE      // Ad hoc with save
		,
		MINI              // Ad hoc (discard)
		,
		CHROMATICCORRECTION//  Chromatic Correction
		,
		ROBOTICS          // Robotics scan (i.e. limited dialog)
	}


	/**
	 * Get who is requesting a scan.
	 */
	ScanSource getScanSource();
	
	/** Get folder style */
	String getFolderStyle();

	/**
	 * Get the user specified data folder for the name
	 */
	String getDataFolder();

	/**
	 * Get basefolder path (i.e. common path for all the data)
	 */
	String getBaseFolder();

	/**
	 * Get default reviewscan folder.
	 */
	String getReviewScanFolder();

	/**
	 * Get fixed up folder suggestion for transferring of the reviewscan.
	 */
	String getFixedUpReviewScanFolder();

	/** Get the data origination */
	String getOrigination();

	/** Return true if we should display the review scan when done. */
	boolean shouldDisplayReviewMode();
}
