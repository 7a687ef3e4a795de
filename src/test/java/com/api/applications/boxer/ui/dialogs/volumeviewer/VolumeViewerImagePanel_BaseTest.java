/*
 * Steps a ZoomLevel through its preset levels, checking that an in-between value steps down to the
 * level below and that values past either end are clamped.
 */
package com.api.applications.boxer.ui.dialogs.volumeviewer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The volume viewer's zoom steps through its levels and stays within them. */
public class VolumeViewerImagePanel_BaseTest
{
	@Test
	public void zoomStepsToNeighbouringLevelsAndIsClamped()
	{
		VolumeViewerImagePanel_Base.ZoomLevel zoom = new VolumeViewerImagePanel_Base.ZoomLevel();
		zoom.increaseZoom();
		assertEquals(150, zoom.getZoom());
		// 120 lies between levels; decreasing from it lands on 100, the level below.
		zoom.setZoom(120);
		zoom.decreaseZoom();
		assertEquals(100, zoom.getZoom());
		zoom.setZoom(5000);
		assertEquals(800, zoom.getZoom());
		zoom.increaseZoom();
		assertEquals(800, zoom.getZoom());
		zoom.setZoom(1);
		zoom.decreaseZoom();
		assertEquals(10, zoom.getZoom());
	}
}
