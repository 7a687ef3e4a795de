/*
 * Generates a synthetic 16-bit grayscale pattern, writes it to a temporary TIFF file with ImageIO,
 * loads it back through the application's image loader, and shows the result in the channel
 * renderer of the Setup mode. Because the pattern goes through a file, it reaches the viewer by
 * the same loading path as an image file. Any IOException, including a missing TIFF writer or a
 * file that cannot be read back, is logged and shown in an error dialog.
 */
package com.api.applications.boxer.ui.actions.diagnostic;

import com.api.applications.boxer.ui.datareview.renderers.ProtocolByChannelRenderer;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;
import com.api.image.FiveDImage;
import com.api.image.ImageUtil;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Diagnostics/Field Image Generator: makes a 16-bit test field image of a known pattern and shows
 * it in the field viewer of the Setup mode, so the viewer (display range, zoom, tools) can be
 * checked without the instrument. The pattern is a left-to-right intensity ramp from 0 to 4095
 * with a bright grid every 64 pixels.
 */
@SuppressWarnings("serial")
public class DiagnosticFieldViewerTestAction extends AbstractAction
{
	static final int WIDTH = 512;
	static final int HEIGHT = 512;
	static final int GRID_SPACING = 64;
	static final int MAX_RAMP_VALUE = 4095;
	static final int GRID_VALUE = 65535;

	private final BoxerAppWindow m_MainFrame;

	public DiagnosticFieldViewerTestAction(BoxerAppWindow mainFrame)
	{
		m_MainFrame = mainFrame;
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			// The temporary file is deleted when the JVM exits, not after loading, so it stays on
			// disk for the rest of the session.
			File file = File.createTempFile("field_test_", ".tif");
			file.deleteOnExit();
			// ImageIO.write returns false when no writer for "tif" is registered; that case is
			// turned into an IOException so it takes the same error path.
			if (!ImageIO.write(createTestPattern(), "tif", file))
			{
				throw new IOException("No TIFF writer is available");
			}
			FiveDImage image = ImageUtil.loadImageFromFile(file.getAbsolutePath(), "DAPI | DAPI");
			if (image == null)
			{
				throw new IOException("The test image " + file.getAbsolutePath() + " could not be read back");
			}
			m_MainFrame.displayAssayDevelopmentModeUI();
			ProtocolByChannelRenderer viewer = BoxerAppWindow.getProtocolByChannelRenderer();
			viewer.set5DImage(image);
			m_MainFrame.displayStatus("Field Image Generator", "Showing a " + WIDTH + " x " + HEIGHT + " test field image");
		}
		catch (IOException ex)
		{
			Debug.warn(this, "Failed to generate the test field image", ex);
			JOptionPane.showMessageDialog(m_MainFrame, "The test field image could not be generated: " + ex.getMessage(),
					"Field Image Generator", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * The ramp value at x is x * 4095 / (width - 1), so column 0 is 0 and the last column 4095;
	 * every 64th row and column is 65535.
	 */
	static BufferedImage createTestPattern()
	{
		// TYPE_USHORT_GRAY holds one 16-bit sample per pixel in band 0, so 65535 is the largest
		// value it can store.
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_USHORT_GRAY);
		WritableRaster raster = image.getRaster();
		for (int y = 0; y < HEIGHT; y++)
		{
			for (int x = 0; x < WIDTH; x++)
			{
				// Grid pixels come first: rows and columns 0, 64, 128 up to 448 are set to 65535.
				// Everywhere else the value follows the ramp, so x = 256 gives 256 * 4095 / 511 =
				// 2051 with integer division; the largest product, 511 * 4095, fits easily in an
				// int.
				int value = (x % GRID_SPACING == 0 || y % GRID_SPACING == 0)
						? GRID_VALUE : (x * MAX_RAMP_VALUE) / (WIDTH - 1);
				raster.setSample(x, y, 0, value);
			}
		}
		return image;
	}
}
