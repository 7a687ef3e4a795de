/*
 * Gathers the construction of the main window's renderers in one place. The acquisition and
 * protocol renderers are registered as image acquisition listeners with EventNotifier as they are
 * made, so they receive images from then on. The mini-scan and overview renderers are returned
 * without any registration.
 */
package com.api.applications.boxer.ui.datareview.renderers;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;

/**
 * Makes the image renderers of the main window, each joined to the events it shows.
 */
public class RendererFactory
{
	/**
	 * Only the static factory methods are meant to be used, so no instance can be made.
	 */
	private RendererFactory()
	{
	}

	/** The color image view of mini-scans. */
	public static MiniScanCompositeRenderer createMiniscanColorRenderer(BoxerAppWindow mainFrame)
	{
		// Not registered with EventNotifier, unlike the acquisition renderers below.
		return new MiniScanCompositeRenderer(mainFrame);
	}

	/** The per-channel view of acquisitions, shown each image as it is received. */
	public static AcquisitionByChannelRenderer createAcquisitionByChannelRenderer(BoxerAppWindow mainFrame)
	{
		AcquisitionByChannelRenderer renderer = new AcquisitionByChannelRenderer(mainFrame);
		// Registered before it is returned, so no acquired image is missed once the caller has it.
		EventNotifier.addImgAcquisitionEventListener(renderer);
		return renderer;
	}

	/** The preview of single images (snapshots and previews), shown as they are received. */
	public static ProtocolByChannelRenderer createProtocolByChannelRenderer(BoxerAppWindow mainFrame)
	{
		ProtocolByChannelRenderer renderer = new ProtocolByChannelRenderer(mainFrame);
		// Uses the same listener registration as the acquisition renderer.
		EventNotifier.addImgAcquisitionEventListener(renderer);
		return renderer;
	}

	/** The plate overview of data review. */
	public static DataReviewOverviewRenderer createDataReviewOverviewRenderer(BoxerAppWindow mainFrame)
	{
		return new DataReviewOverviewRenderer(mainFrame);
	}
}
