/*
 * Tracks the mouse over one image viewer and tabulates per-channel pixel intensities in a
 * non-modal dialog. actionPerformed creates the dialog once and attaches a shared mouse listener
 * to the provider's focused panel. Every mouse move or drag then calls _inspect, which rebuilds
 * the table from readPixel and neighbourhoodMean. The listener sits on at most one panel at a
 * time: _attach moves it when the focused panel changes, and closing the window detaches it.
 * readPixel decodes one sample straight from the frame bytes by data type and byte order.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.ui.imageviewers.IViewerImagePanelProvider;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.framework.util.Debug;
import com.api.framework.util.InterfaceByteArrayIO;
import com.api.image.FiveDImage;
import com.api.image.ImageMouseEvent;
import com.api.image.ImageMouseMotionListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Investigate pixel intensities: a window that follows the mouse over the focused image viewer
 * and shows, for each channel of the image at its current Z section and time point, the intensity
 * of the pixel under the mouse and the mean of the 5 x 5 pixels around it (as far as they lie in
 * the image).
 */
@SuppressWarnings("serial")
public class ImageInspectAction extends AbstractAction
{
	/** The neighbourhood averaged reaches this many pixels on each side of the pixel. */
	static final int NEIGHBOURHOOD_RADIUS = 2;

	/**
	 * Can be replaced by setPanelProvider while the dialog is open; _attach always asks it for its
	 * current focused panel.
	 */
	private IViewerImagePanelProvider m_PanelProvider;
	/**
	 * The single panel carrying m_MouseListener, or null when none does; _attach and _detach keep
	 * this field in step with the listener registration.
	 */
	private ViewerImagePanel m_InspectedPanel = null;
	private JDialog m_Dialog = null;
	private JLabel m_Position = null;
	/**
	 * Rows are replaced on every mouse move; the override makes the table read-only.
	 */
	private final DefaultTableModel m_TableModel = new DefaultTableModel(new Object[] { "Channel", "Intensity", "Mean (5 x 5)" }, 0) {
		@Override
		public boolean isCellEditable(int row, int column)
		{
			return false;
		}
	};
	private final ImageMouseMotionListener m_MouseListener = new ImageMouseMotionListener() {
		public void mouseMoved(ImageMouseEvent e)
		{
			// The constrained coordinates are passed on; should one fall outside the image,
			// readPixel throws and _inspect shows dashes for that channel.
			_inspect(e.getConstrainedImageX(), e.getConstrainedImageY());
		}

		public void mouseDragged(ImageMouseEvent e)
		{
			_inspect(e.getConstrainedImageX(), e.getConstrainedImageY());
		}
	};

	public ImageInspectAction(IViewerImagePanelProvider panelProvider)
	{
		m_PanelProvider = panelProvider;
	}

	/**
	 * Points the action at another viewer; an open inspection window follows it.
	 */
	public void setPanelProvider(IViewerImagePanelProvider panelProvider)
	{
		m_PanelProvider = panelProvider;
		// Only a visible dialog re-attaches here; for a hidden one the next actionPerformed does
		// it.
		if (m_Dialog != null && m_Dialog.isVisible())
		{
			_attach();
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		// Without a focused panel nothing happens, so the dialog is never created without a
		// component to take its owner frame and position from.
		if (m_PanelProvider == null || m_PanelProvider.getFocusedImagePanel() == null)
		{
			return;
		}
		if (m_Dialog == null)
		{
			_createDialog();
		}
		// Attached on every call, not only on creation, because the focused panel may have changed
		// while the dialog was hidden.
		_attach();
		m_Dialog.setVisible(true);
	}

	private void _createDialog()
	{
		ViewerImagePanel panel = m_PanelProvider.getFocusedImagePanel();
		// Owned by the frame holding the panel and non-modal, so the mouse can keep moving over
		// the viewer while the window is open.
		m_Dialog = new JDialog(JOptionPane.getFrameForComponent(panel), "Pixel Intensities", false);
		m_Position = new JLabel("Move the mouse over the image.");
		JScrollPane scrollPane = new JScrollPane(new JTable(m_TableModel));
		scrollPane.setPreferredSize(new Dimension(340, 140));
		m_Dialog.getContentPane().setLayout(new BorderLayout());
		m_Dialog.getContentPane().add(m_Position, BorderLayout.NORTH);
		m_Dialog.getContentPane().add(scrollPane, BorderLayout.CENTER);
		m_Dialog.pack();
		m_Dialog.setLocationRelativeTo(panel);
		// The viewer stops reporting the mouse once the window is closed.
		m_Dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e)
			{
				_detach();
			}
		});
	}

	private void _attach()
	{
		ViewerImagePanel panel = m_PanelProvider.getFocusedImagePanel();
		// Returning here keeps the listener from being added to the same panel a second time.
		if (panel == m_InspectedPanel)
		{
			return;
		}
		// Removes the listener from the previous panel first, so only one panel ever feeds the
		// table.
		_detach();
		m_InspectedPanel = panel;
		if (m_InspectedPanel != null)
		{
			m_InspectedPanel.addImageMouseMotionListener(m_MouseListener);
		}
	}

	private void _detach()
	{
		if (m_InspectedPanel != null)
		{
			m_InspectedPanel.removeImageMouseMotionListener(m_MouseListener);
			m_InspectedPanel = null;
		}
	}

	private void _inspect(int x, int y)
	{
		// When the panel has no image the table keeps its last contents.
		FiveDImage image = (m_InspectedPanel != null) ? m_InspectedPanel.get5DImage() : null;
		if (image == null)
		{
			return;
		}
		m_Position.setText("X: " + x + "  Y: " + y);
		// Cleared first so the table holds exactly one row per current channel, even when the
		// channel count has changed.
		m_TableModel.setRowCount(0);
		for (int c = 0; c < image.getNumChannels(); c++)
		{
			String label = image.getChannelLabel(c);
			// Each channel is read on its own, so a failing channel gets dashes while the others
			// still show values.
			try
			{
				// Unlabelled channels are numbered from 1, for example index 0 shows as Channel 1.
				m_TableModel.addRow(new Object[] { (label != null) ? label : "Channel " + (c + 1),
						_format(readPixel(image, c, x, y)), _format(neighbourhoodMean(image, c, x, y, NEIGHBOURHOOD_RADIUS)) });
			}
			catch (Exception ex)
			{
				Debug.warn(this, "Failed to read the pixel intensities of channel " + c, ex);
				m_TableModel.addRow(new Object[] { (label != null) ? label : "Channel " + (c + 1), "-", "-" });
			}
		}
	}

	private static String _format(double value)
	{
		// Whole values print without a decimal point: 42.0 gives 42, while 42.5 gives 42.500.
		return (value == Math.rint(value)) ? String.valueOf((long) value) : String.format("%.3f", value);
	}

	/**
	 * The mean intensity of the pixels within radius of (x, y) along both axes that lie in the
	 * image. For example radius 2 at a corner averages 3 x 3 pixels.
	 */
	static double neighbourhoodMean(FiveDImage image, int channel, int x, int y, int radius) throws Exception
	{
		double sum = 0.0;
		int count = 0;
		// Both ranges are clipped to the image: with radius 2 at x = 0, columns 0 to 2 are summed
		// instead of -2 to 2.
		for (int j = Math.max(0, y - radius); j <= Math.min(image.getImageHeight() - 1, y + radius); j++)
		{
			for (int i = Math.max(0, x - radius); i <= Math.min(image.getImageWidth() - 1, x + radius); i++)
			{
				// readPixel calls getFrameData for every pixel, 25 times per channel for a point
				// away from the edges.
				sum += readPixel(image, channel, i, j);
				count++;
			}
		}
		// count is zero only when a clipped range is empty, for example on an image with no rows;
		// returning 0.0 then avoids dividing by zero.
		return (count > 0) ? sum / count : 0.0;
	}

	/**
	 * The intensity of pixel (x, y) of the channel at the image's current Z section and time
	 * point. The frame holds the destination data type in the byte order of the image's byte IO,
	 * with the bottom row first when the image is inverted along Y.
	 */
	static double readPixel(FiveDImage image, int channel, int x, int y) throws Exception
	{
		// Checked first because an x at or past the width would otherwise land silently in the
		// next row, and ByteBuffer.wrap below fails only past the end of the array.
		if (x < 0 || y < 0 || x >= image.getImageWidth() || y >= image.getImageHeight())
		{
			throw new IllegalArgumentException("Pixel (" + x + ", " + y + ") is outside the image");
		}
		byte[] frame = image.getFrameData(channel, image.getCurrentZSection(), image.getCurrentTimePoint());
		// Inverted images store the bottom row first: with height 100, y = 0 reads row 99.
		int row = image.isImageInvertedAlongY() ? (image.getImageHeight() - 1 - y) : y;
		int byteSize = image.getDestinationDataTypeByteSize();
		// Samples are interleaved per pixel and only the first sample of the pixel is read; for
		// example width 512, 2 bytes, 1 sample and pixel (10, 3) give (3 * 512 + 10) * 2 = 3092.
		int offset = (row * image.getImageWidth() + x) * image.getSamplesPerPixel() * byteSize;
		// wrap sets the buffer's position to offset, so the relative get calls below read exactly
		// this pixel's bytes.
		ByteBuffer buffer = ByteBuffer.wrap(frame, offset, byteSize).order(_byteOrder(image.getByteArrayIOObject()));
		switch (image.getDestinationDataType())
		{
		case 1:
			return buffer.get();
		case 2:
			// Masking moves the signed Java value into the unsigned range: byte -1 gives 255,
			// short -1 gives 65535, and int -1 with the long mask gives 4294967295.
			return buffer.get() & 0xFF;
		case 3:
			return buffer.getShort();
		case 4:
			return buffer.getShort() & 0xFFFF;
		case 5:
			return buffer.getInt();
		case 6:
			return buffer.getInt() & 0xFFFFFFFFL;
		case 7:
			return buffer.getFloat();
		case 8:
			return buffer.getDouble();
		default:
			throw new IllegalStateException("Unknown data type " + image.getDestinationDataType());
		}
	}

	/**
	 * The byte order the byte IO reads: an unsigned 16-bit value read from the bytes 1, 0 is 1
	 * only when the least significant byte comes first.
	 */
	private static ByteOrder _byteOrder(InterfaceByteArrayIO io)
	{
		// A null byte IO gives big-endian.
		return (io != null && io.readUShort(0, new byte[] { 1, 0 }) == 1) ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
	}
}
