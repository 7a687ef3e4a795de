/*
 * Shows the image size and, when the mouse is over the image, the pixel position and its value,
 * rebuilding the whole label text from a StatusBarModel each time that model fires a property
 * change. statusText builds the text and pixelValue reads the pixel from the frame bytes of the
 * current Z section and time point.
 */
package com.api.applications.boxer.ui.imageviewers;

import com.api.applications.boxer.ui.datareview.models.StatusBarModel;
import com.api.image.FiveDImage;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The status line under a viewer: the image size, and the image pixel under the mouse with its
 * value, as the status bar model it listens to reports them. A position of -1 means the mouse is
 * not over the image.
 */
public class ViewerStatusBar extends JPanel implements PropertyChangeListener
{
	private final JLabel m_Label = new JLabel(" ");

	public ViewerStatusBar()
	{
		super(new BorderLayout());
		add(m_Label, BorderLayout.CENTER);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		// Changes from other sources are ignored; any change of the model, whatever its property,
		// rebuilds the whole text.
		if (evt.getSource() instanceof StatusBarModel) {
			StatusBarModel model = (StatusBarModel) evt.getSource();
			m_Label.setText(statusText(model.get5DImage(), model.getPosX(), model.getPosY()));
		}
	}

	/**
	 * "W x H", followed by "X: x  Y: y  Value: v" when the position lies within the image; a blank
	 * without an image.
	 */
	static String statusText(FiveDImage image, int x, int y)
	{
		if (image == null) {
			return " ";
		}
		StringBuilder text = new StringBuilder();
		text.append(image.getImageWidth()).append(" x ").append(image.getImageHeight());
		// A position of -1 from the model, or any pixel outside the image, leaves only the size in
		// the text.
		if (x >= 0 && y >= 0 && x < image.getImageWidth() && y < image.getImageHeight()) {
			text.append("    X: ").append(x).append("  Y: ").append(y);
			Integer value = pixelValue(image, x, y);
			if (value != null) {
				text.append("  Value: ").append(value);
			}
		}
		return text.toString();
	}

	/**
	 * The value of the pixel in the first enabled channel, at the image's current Z section and
	 * time point; null when it cannot be read.
	 */
	static Integer pixelValue(FiveDImage image, int x, int y)
	{
		try {
			// A negative first enabled channel is read as channel 0.
			int channel = Math.max(0, image.getFirstEnabledChannel());
			byte[] frame = image.getFrameData(channel, image.getCurrentZSection(), image.getCurrentTimePoint());
			// Bytes per pixel come from the line size; a 2048 wide image with 4096 byte lines
			// gives 2, and Math.max guards against a width of 0.
			int bytesPerPixel = image.getXYLineSizeBytes() / Math.max(1, image.getImageWidth());
			int offset = y * image.getXYLineSizeBytes() + x * bytesPerPixel;
			// Only 1 and 2 bytes per pixel are read; other sizes, and any exception while reading,
			// give null, so the value is left out.
			if (bytesPerPixel == 1) {
				// Masked with 0xff so a byte reads as 0 to 255 rather than as a signed value.
				return Integer.valueOf(frame[offset] & 0xff);
			}
			if (bytesPerPixel == 2) {
				return Integer.valueOf(image.getByteArrayIOObject().readUShort(offset, frame));
			}
		} catch (Exception e) {
			// the value is left out of the status
		}
		return null;
	}
}
