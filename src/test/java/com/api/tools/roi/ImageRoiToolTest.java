/*
 * Drives ImageRoiTool through real mouse events on a shown viewer panel set to 100 % with the
 * image centred, the tool reaching the panel through a provider. A press and a release draw one
 * box. The test checks that exactly one ROI_SELECTED event fires and that the box centre is right.
 * It also checks that the tool then disarms and ignores further drags.
 */
package com.api.tools.roi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.api.applications.boxer.ui.imageviewers.IViewerImagePanelProvider;
import com.api.applications.boxer.ui.imageviewers.ShownViewer;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.image.formats.ScannerImage;
import com.api.tools.ZoomModel;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Zoom In to Selection: the box drawn with the mouse on the armed tool's panel becomes the region. */
public class ImageRoiToolTest
{
	@Test
	public void boxDrawnOnTheArmedPanelIsSelectedAndDisarmsTheTool() throws Exception
	{
		final List<Integer> events = new ArrayList<Integer>();
		ShownViewer.use(panel -> {
			ScannerImage image = new ScannerImage(400, 300, 1, 1, 1, 4);
			panel.set5DImage(image);
			// Fit-to-window is switched off so that the 100 % scale and the centre set next,
			// rather than the panel's size, fix where image pixels fall.
			panel.setScaleToFit(false);
			panel.setScale(100);
			panel.setImageCenterPoint(200, 150);
			ImageRoiTool tool = new ImageRoiTool(_provider(panel));
			tool.set5DImage(image);
			// The listener records only event IDs, so the later checks can count events and
			// compare their kinds.
			tool.addListener(e -> events.add(e.getEventID()));
			// Arming the tool is what makes drags on the panel draw a box.
			tool.setEnabled(true);

			// at 100 % the canvas shows the image pixel for pixel: a box from (100, 50) to (140, 90)
			_mouse(panel, MouseEvent.MOUSE_PRESSED, 100, 50);
			_mouse(panel, MouseEvent.MOUSE_RELEASED, 140, 90);
			assertEquals(Collections.singletonList(ImageRoiEvent.ROI_SELECTED), events);
			// The centre of the box from (100, 50) to (140, 90) is ((100 + 140) / 2, (50 + 90) /
			// 2) = (120, 70).
			assertEquals(new Point(120, 70), tool.computeRoiCenter());
			assertFalse(tool.isEnabled());

			// disarmed, the mouse draws nothing more
			_mouse(panel, MouseEvent.MOUSE_PRESSED, 10, 10);
			_mouse(panel, MouseEvent.MOUSE_RELEASED, 30, 30);
			// The count is still the single event from the first box.
			assertEquals(1, events.size());
		});
	}

	private static void _mouse(ViewerImagePanel panel, int id, int x, int y)
	{
		// dispatchEvent delivers the event to the canvas's listeners on the calling thread, so the
		// tool has reacted before the next line runs; the event is a single click of button 1 at
		// the given canvas point.
		panel.getImageCanvas().dispatchEvent(new MouseEvent(panel.getImageCanvas(), id, 0L, 0, x, y, 1, false, MouseEvent.BUTTON1));
	}

	private static IViewerImagePanelProvider _provider(final ViewerImagePanel panel)
	{
		// Serves the one panel both as the focused panel and as the whole list; the zoom model and
		// ROI tool lookups return null.
		return new IViewerImagePanelProvider() {
			public ViewerImagePanel getFocusedImagePanel() {
				return panel;
			}

			public ZoomModel getZoomModel() {
				return null;
			}

			public ImageRoiTool getImageRoiTool() {
				return null;
			}

			public List<ViewerImagePanel> getAllImagePanels() {
				return Collections.singletonList(panel);
			}
		};
	}
}
