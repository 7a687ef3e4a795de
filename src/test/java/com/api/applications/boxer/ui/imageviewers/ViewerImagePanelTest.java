package com.api.applications.boxer.ui.imageviewers;

import static org.junit.Assert.assertEquals;

import com.api.image.ImageMouseAdapter;
import com.api.image.ImageMouseEvent;
import com.api.image.formats.ScannerImage;

import java.awt.Point;
import java.awt.event.MouseEvent;

import org.junit.Test;

/** The viewer's zoom to fit, and the image pixel that a point of its canvas shows. */
public class ViewerImagePanelTest
{
	@Test
	public void zoomFitsTheImageAndCanvasPointsMapToImagePixels() throws Exception
	{
		final ImageMouseEvent[] heard = new ImageMouseEvent[1];
		ShownViewer.use(panel -> {
			ScannerImage image = new ScannerImage(800, 300, 1, 1, 1, 4);
			// 400 x 300 of canvas over 800 x 300 of image: the width limits the zoom to 50 %.
			assertEquals(50, panel.determineZoomToFitScale(image));
			panel.set5DImage(image);
			assertEquals(new Point(image.getCenterX(), image.getCenterY()), panel.getImageCenterPoint());

			panel.addImageMouseListener(new ImageMouseAdapter() {
				@Override
				public void mousePressed(ImageMouseEvent e) {
					heard[0] = e;
				}
			});
			panel.setScale(200);
			panel.setImageCenterPoint(100, 50);
			// At 200 % the canvas middle (200, 150) shows pixel (100, 50); 10 screen pixels
			// left and 4 up are 5 and 2 image pixels.
			panel.getImageCanvas().dispatchEvent(new MouseEvent(panel.getImageCanvas(), MouseEvent.MOUSE_PRESSED,
				0L, 0, 190, 146, 1, false, MouseEvent.BUTTON1));
			assertEquals(95, heard[0].getImageX());
			assertEquals(48, heard[0].getImageY());
			// A point left of the image is kept to its first column.
			panel.setImageCenterPoint(0, 50);
			panel.getImageCanvas().dispatchEvent(new MouseEvent(panel.getImageCanvas(), MouseEvent.MOUSE_PRESSED,
				0L, 0, 10, 150, 1, false, MouseEvent.BUTTON1));
			assertEquals(-95, heard[0].getImageX());
			assertEquals(0, heard[0].getConstrainedImageX());
		});
	}
}
