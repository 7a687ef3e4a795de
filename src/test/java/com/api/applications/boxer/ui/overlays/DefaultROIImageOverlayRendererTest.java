/*
 * Feeds DefaultROIImageOverlayRenderer synthetic image mouse events, built by at with chosen raw
 * and constrained pixel coordinates, and checks the rectangle it reports. The renderer reacts only
 * after activate, and each activate clears the previous region.
 */
package com.api.applications.boxer.ui.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.api.image.ImageMouseEvent;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

import org.junit.Test;

/** The region of interest drawn with the mouse, in image pixels kept within the image. */
public class DefaultROIImageOverlayRendererTest
{
	/**
	 * Screen fields are zero and the source is a throwaway label, so the renderer can act only on
	 * the image and constrained coordinates given.
	 */
	private static ImageMouseEvent at(int id, int imageX, int imageY, int constrainedX, int constrainedY)
	{
		return new ImageMouseEvent(new JLabel(), id, 0L, 0, 0, 0, 1, false, imageX, imageY, constrainedX, constrainedY);
	}

	@Test
	public void regionIsNormalisedAndTakesTheConstrainedPixels()
	{
		DefaultROIImageOverlayRenderer roi = new DefaultROIImageOverlayRenderer(null);
		roi.activate();
		assertNull(roi.getROI());
		roi.mousePressed(at(MouseEvent.MOUSE_PRESSED, 50, 40, 50, 40));
		roi.mouseDragged(at(MouseEvent.MOUSE_DRAGGED, -7, 20, 0, 20));
		// Press at (50, 40) and drag to constrained (0, 20): x runs 0 to 50 and y runs 20 to 40.
		// The rectangle is normalised to its top-left corner, width 50 and height 20, and the raw
		// -7 is not used.
		assertEquals(new Rectangle(0, 20, 50, 20), roi.getROI());
	}

	@Test
	public void inactiveRendererIgnoresTheMouseAndActivatingStartsAfresh()
	{
		DefaultROIImageOverlayRenderer roi = new DefaultROIImageOverlayRenderer(null);
		roi.mousePressed(at(MouseEvent.MOUSE_PRESSED, 5, 5, 5, 5));
		// Not yet active, so the press is ignored.
		assertNull(roi.getROI());
		roi.activate();
		roi.mousePressed(at(MouseEvent.MOUSE_PRESSED, 5, 5, 5, 5));
		roi.mouseReleased(at(MouseEvent.MOUSE_RELEASED, 9, 8, 9, 8));
		// Press (5, 5) and release (9, 8): width 9 - 5 = 4 and height 8 - 5 = 3, so the release
		// also sets the far corner.
		assertEquals(new Rectangle(5, 5, 4, 3), roi.getROI());
		roi.activate();
		assertNull(roi.getROI());
	}
}
