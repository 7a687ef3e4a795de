/*
 * Keeps one image stack for the whole process. It is created on the first request, and each
 * acquisition session resets it with cleanImageStack before filling it again.
 */
package com.api.applications.boxer.data.imagestack;

import java.util.LinkedHashMap;

/**
 * The image stack that acquisition sessions fill: one instance, cleaned at the start of each
 * session and filled again.
 */
public class ImageStackShared extends ImageStack
{
	private static ImageStackShared s_Instance = null;

	/**
	 * The method is synchronized so that two first callers cannot each create an instance; every
	 * later call returns the same one.
	 */
	public static synchronized ImageStackShared getSharedInstance()
	{
		if (s_Instance == null)
			s_Instance = new ImageStackShared();
		return s_Instance;
	}

	private ImageStackShared()
	{
		super();
	}

	/**
	 * Forgets the previous session: its protocol, images, identity, creation, annotation,
	 * performance events and path tables. The file stays until the next session sets its own.
	 */
	public synchronized void cleanImageStack()
	{
		setProtocol(null);
		setImagesElement(null);
		setUuid(null);
		setCreation(null);
		// The annotation becomes an empty string rather than null, unlike the other text fields.
		setAnnotation("");
		setComputerName(null);
		setOperatorLogin(null);
		setImageStackDestinationFolder(null);
		setPerformanceEvents(new LinkedHashMap<String, PerformanceEvent>());
		setFusedImageModel(new FusedImageModel());
		setShouldDisplayReviewMode(false);
		clearImagePathTable();
		clearThumbnailPathTable();
	}
}
