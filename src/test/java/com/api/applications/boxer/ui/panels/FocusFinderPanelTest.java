/*
 * Runs against the whole program that RunningProgram starts. It takes a full-frame snapshot into
 * the Setup image and sets a 512 x 512 camera region on the protocol. It then renders the Setup
 * canvas with the Focus Finder toggle off, on and off again. With the tool open, every changed
 * pixel must be red and at least one must change; closed again, the rendering must match the first
 * exactly.
 */
package com.api.applications.boxer.ui.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.CameraRoiSettings;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.icsconnector.ICSController;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.ui.components.ImageCanvas;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The Focus Finder toggle of the running program's tool bar: while the tool is open, the Setup
 * image outlines the protocol's camera region, which the sweep's snapshots take.
 */
public class FocusFinderPanelTest
{
	/**
	 * Depth-first search for the button by its tooltip, since the toggle is found by what it says
	 * rather than through a field.
	 */
	private static AbstractButton _toggle(Container root)
	{
		for (Component c : root.getComponents())
		{
			if (c instanceof AbstractButton && "Open the Focus Finder tool for semi-automated focusing.".equals(((AbstractButton) c).getToolTipText()))
				return (AbstractButton) c;
			AbstractButton found = (c instanceof Container) ? _toggle((Container) c) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Paints the canvas into an off-screen image of its current size, so the result shows what
	 * paint draws now, before any relayout.
	 */
	private static BufferedImage _drawn(ImageCanvas canvas)
	{
		BufferedImage drawn = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = drawn.createGraphics();
		canvas.paint(g);
		g.dispose();
		return drawn;
	}

	@Test
	public void theOpenToolOutlinesTheCameraRegionOnTheSetupImage() throws Exception
	{
		final BoxerAppWindow window = RunningProgram.window();
		final AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		final ImageCanvas canvas = BoxerAppWindow.getProtocolByChannelRenderer().getViewerPanel().getImageCanvas();
		// a full-frame snapshot on the Setup image, then a smaller camera region for the protocol
		assertTrue(ICSController.getSharedInstance().acquireSnapshotImage(new ChannelSetupInfo((Wavelength) protocol.getWavelengths().get(0)),
				new CameraRoiSettings(), 1));
		// The snapshot arrives asynchronously, so the test polls up to 100 times at 100 ms, about
		// 10 s, until the canvas has an image.
		for (int i = 0; i < 100 && canvas.get5DImage() == null; i++)
			Thread.sleep(100);
		// closed, open and closed again, drawn before the layout follows the tool
		final BufferedImage[] drawn = new BufferedImage[3];
		// All three renderings run in one event-thread task, so no queued layout or repaint runs
		// between the clicks.
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				// A region smaller than the full frame, so its outline can be drawn inside the
				// snapshot.
				protocol.getCamera().setRoiValue(new CameraRoiSettings(512, 512));
				AbstractButton toggle = _toggle(window);
				drawn[0] = _drawn(canvas);
				// doClick runs the toggle's action at once, and rendering straight after captures
				// the state before the layout follows.
				toggle.doClick();
				drawn[1] = _drawn(canvas);
				toggle.doClick();
				drawn[2] = _drawn(canvas);
			}
		});

		// Counts the pixels that changed when the tool opened.
		int outline = 0;
		for (int x = 0; x < drawn[0].getWidth(); x++)
			for (int y = 0; y < drawn[0].getHeight(); y++)
			{
				if (drawn[1].getRGB(x, y) != drawn[0].getRGB(x, y))
				{
					// Any change must be the red outline; anything else, such as a moved image,
					// fails.
					assertEquals(Color.red.getRGB(), drawn[1].getRGB(x, y));
					outline++;
				}
				// Closing must remove every trace of the outline.
				assertEquals(drawn[0].getRGB(x, y), drawn[2].getRGB(x, y));
			}
		// At least one red pixel is required, so an outline that draws nothing does not pass.
		assertTrue(outline > 0);
	}
}
