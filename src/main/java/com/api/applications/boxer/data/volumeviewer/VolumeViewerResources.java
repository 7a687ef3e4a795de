/*
 * Collects the volume viewer's shared icon and enums as static members. SimpleImageIcon loads the
 * fill icon once, when this class is initialised.
 */
package com.api.applications.boxer.data.volumeviewer;

import com.api.framework.util.SimpleImageIcon;

import javax.swing.ImageIcon;

/**
 * States, modes and shared resources of the volume viewer.
 */
public class VolumeViewerResources
{
	/** Icon of the action that zooms the current sub-region to fill the display window. */
	public static final ImageIcon s_FillIcon = SimpleImageIcon.loadImageIcon("/images/zoom_to_well20.png");

	/**
	 * Processing state of the volume viewer data model.
	 */
	public enum State
	{
		/** No image stack has been given yet. */
		INIT_NO_IMAGE_STACK,
		/** Nothing is being loaded or computed. */
		IDLE,
		LOADING_IMAGE_STACK_START,
		LOADING_IMAGE_STACK_END,
		LOADING_IMAGE_STACK_FAILED,
		/** Channel data is being read from the image files. */
		LOADING_DATA,
		/**
		 * The data loader sets this in done() after success, failure and cancellation alike, then
		 * moves on to frame creation or to IDLE.
		 */
		LOADING_DATA_DONE,
		/** The rotated projections are being computed. */
		CREATING_FRAMES
	}

	/**
	 * What the display shows: the rendered volume, or the navigation image used to pick the
	 * sub-region.
	 */
	public enum DisplayMode
	{
		RENDER,
		NAVIGATE
	}

	/**
	 * Why cached data of the model is reset; see VolumeViewerDataModel.reset.
	 */
	public enum ResetReason
	{
		IMAGE_STACK_CHANGE,
		DATA_CHANGE,
		ROI_CHANGE,
		ZCLIP_CHANGE,
		/**
		 * The data loader passes this together with the list of channels it just loaded, so only
		 * those channels lose their projections.
		 */
		CHANNEL_DATA_CHANGED,
		CHANNEL_ADDED,
		CHANNEL_REMOVED,
		BLENDING_CHANGE
	}

	/**
	 * Which kinds of 3D image modes a set of channels holds.
	 */
	public enum ThreeDMode
	{
		/** Neither 3D nor 3D deconvolution. */
		NONE,
		/** 3D only. */
		THREE_D,
		/** 3D deconvolution only. */
		THREE_D_DECON,
		/** Both 3D and 3D deconvolution. */
		THREE_D_MIXED
	}

	/**
	 * What a mouse drag on an image panel selects.
	 */
	public enum SelectionMode
	{
		/** The drag outlines a new sub-region. */
		CLIP
	}
}
