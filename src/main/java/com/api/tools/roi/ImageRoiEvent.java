/*
 * Event that an ImageRoiTool sends its listeners, with the tool as source and an ID telling a
 * selection from a clearing.
 */
package com.api.tools.roi;

import java.util.EventObject;

/**
 * Sent by an ImageRoiTool: ROI_SELECTED when a region was drawn, ROI_CLEARED when it was
 * removed.
 */
public class ImageRoiEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	public static final int ROI_SELECTED = 0;
	public static final int ROI_CLEARED = 1;

	private final int m_EventID;

	public ImageRoiEvent(ImageRoiTool source, int eventID)
	{
		super(source);
		m_EventID = eventID;
	}

	public int getEventID()
	{
		return m_EventID;
	}
}
