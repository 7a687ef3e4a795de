/*
 * Puts a BaseImageDisplayPanel with a 200 x 100 preferred size into a packed frame and loads a 400
 * x 200 image. It then checks fit-to-canvas scaling, the clamping of canvas points to image
 * pixels, the mapping to plate coordinates with y pointing up, and zoom to a region. All of this
 * runs on the Swing event thread through invokeAndWait.
 */
package com.api.iwl.panel;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import java.lang.reflect.InvocationTargetException;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The plate view's mapping between canvas points, image pixels and plate positions. */
public class BaseImageDisplayPanelTest
{
	// on the event thread, where a realized frame's layout runs, so that none runs in between
	@Test
	public void zoomToRegionAndMapCanvasPointsToPlatePositions() throws Throwable
	{
		try
		{
			SwingUtilities.invokeAndWait(BaseImageDisplayPanelTest::_zoomToRegionAndMapCanvasPointsToPlatePositions);
		}
		catch (InvocationTargetException e)
		{
			// invokeAndWait wraps anything thrown on the event thread in
			// InvocationTargetException; rethrowing the cause lets JUnit report the real
			// assertion.
			throw e.getCause();
		}
	}

	private static void _zoomToRegionAndMapCanvasPointsToPlatePositions()
	{
		BaseImageDisplayPanel panel = new BaseImageDisplayPanel(false, false);
		panel.setPreferredSize(new Dimension(200, 100));
		JFrame frame = new JFrame();
		frame.getContentPane().add(panel);
		// pack lays the frame out at its preferred size, so the canvas is 200 x 100 before the
		// image arrives.
		frame.pack();
		panel.setBufferedImage(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB));

		panel.fitToCanvas(false);
		// 400 x 200 into 200 x 100 is 0.5 in both directions.
		assertEquals(0.5, panel.getScaleFactor(), 1e-9);
		// Canvas point (100, 50) divided by 0.5 is image pixel (200, 100).
		Point[] pts = panel.getImagePointsFromCanvasPoint(100, 50);
		assertEquals(new Point(200, 100), pts[0]);
		pts = panel.getImagePointsFromCanvasPoint(-10, 500);
		// A point off the canvas is clamped: x -10 becomes 0, and y 500 (1000 in image pixels)
		// becomes the last row, 199.
		assertEquals(new Point(0, 199), pts[1]);

		// The image spans a 4000 x 2000 slide with y upwards.
		Point2D plate = panel._getPlatePosition(50, 25, 4000, 2000);
		// Canvas (50, 25) is image pixel (100, 50). Its x is 100 / 400 * 4000 = 1000, and its y,
		// flipped, is (200 - 50) / 200 * 2000 = 1500.
		assertEquals(1000.0, plate.getX(), 1e-9);
		assertEquals(1500.0, plate.getY(), 1e-9);

		panel.zoomToROI(new Rectangle(100, 50, 100, 50));
		// The region is in image pixels, so 100 x 50 filling a 200 x 100 canvas gives a scale of
		// 2.
		assertEquals(2.0, panel.getScaleFactor(), 1e-9);
		Point2D center = panel.getImageLocationOfCanvasCenter();
		// The canvas centre maps to the region's centre, (150, 75); the tolerance of one pixel
		// allows for rounding.
		assertEquals(150.0, center.getX(), 1.0);
		assertEquals(75.0, center.getY(), 1.0);
		frame.dispose();
	}
}
