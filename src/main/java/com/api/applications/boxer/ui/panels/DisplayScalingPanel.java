/*
 * Binds Swing controls and a histogram to one DisplayScalingModel at a time. The control listeners
 * write to the model for the selected channel. The model's events call reinit, which reads every
 * control back and counts the histogram again. m_IsUpdating is raised while code writes the
 * controls, so their listeners do not send those values back to the model and the model's events
 * do not start reinit again. The model is given directly or taken from a viewer panel by attachTo,
 * and _setModel moves this panel's listener from the old model to the new one before reading it.
 * Rows can be hidden for each use, as configureForThumbnails does.
 */
package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.framework.util.Debug;
import com.api.image.FiveDImage;
import com.api.tools.color.ColorMapManager;
import com.api.tools.color.ColorMapModel;
import com.api.tools.displayscaling.DisplayScalingEvent;
import com.api.tools.displayscaling.DisplayScalingListener;
import com.api.tools.displayscaling.DisplayScalingModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The display settings of an image: the channel edited, the intensity shown black (minimum) and
 * at full color (maximum), the gamma, whether the range follows the image (auto scaling) and the
 * color map, over a histogram of the channel's intensities with the minimum and maximum marked.
 * It edits a display scaling model, given or taken from the viewer panel it is attached to.
 */
@SuppressWarnings("serial")
public class DisplayScalingPanel extends JPanel implements DisplayScalingListener
{
	/**
	 * Histogram bins; the bars span the panel width in this many steps.
	 */
	private static final int BINS = 256;
	/** At most this many pixels are counted for the histogram; larger images are sampled. */
	private static final int MAX_HISTOGRAM_SAMPLES = 1 << 18;

	private DisplayScalingModel m_Model = null;

	private final JComboBox<String> m_ChannelComboBox = new JComboBox<String>();
	/**
	 * Spinner bounds are wide; reinit sets the values shown from the model.
	 */
	private final JSpinner m_MinSpinner = new JSpinner(new SpinnerNumberModel(0.0, -1e9, 1e9, 1.0));
	private final JSpinner m_MaxSpinner = new JSpinner(new SpinnerNumberModel(65535.0, -1e9, 1e9, 1.0));
	private final JSpinner m_GammaSpinner = new JSpinner(new SpinnerNumberModel(1.0, 0.05, 10.0, 0.05));
	private final JCheckBox m_AutoCheckBox = new JCheckBox("Auto");
	private final JComboBox<String> m_ColorMapComboBox = new JComboBox<String>(new String[] { ColorMapManager.MONOCHROME, ColorMapManager.AUTO_COLOR_HDR });
	private final JPanel m_ChannelRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
	private final JPanel m_GammaRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
	private final JPanel m_ColorMapRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
	private final Histogram m_Histogram;
	private boolean m_IsUpdating = false;

	public DisplayScalingPanel(Container parent, ViewerImagePanel viewerPanel, boolean dataReviewMode, DisplayScalingModel model, boolean colorMerge)
	{
		// The short form always shows channels, gamma and auto scaling, shows the color map only
		// when not merging colors, and uses a 440 by 160 histogram.
		this(parent, viewerPanel, dataReviewMode, model, colorMerge, true, !colorMerge, true, true, 440, 160);
	}

	/**
	 * @param showChannels shows the channel chooser
	 * @param showColorMap shows the color map chooser
	 * @param showGamma shows the gamma
	 * @param showAutoScaling shows the auto scaling choice
	 * @param histogramWidth preferred size of the histogram, in pixels
	 */
	public DisplayScalingPanel(Container parent, ViewerImagePanel viewerPanel, boolean dataReviewMode, DisplayScalingModel model, boolean colorMerge,
			boolean showChannels, boolean showColorMap, boolean showGamma, boolean showAutoScaling, int histogramWidth, int histogramHeight)
	{
		super(new BorderLayout());
		m_Histogram = new Histogram();
		m_Histogram.setPreferredSize(new Dimension(histogramWidth, histogramHeight));

		m_ChannelRow.add(new JLabel("Channel:"));
		m_ChannelRow.add(m_ChannelComboBox);
		m_ChannelRow.setVisible(showChannels);

		JPanel rangeRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// sized for the values shown, not the model's bounds, so the row keeps "Auto" in view
		for (JSpinner spinner : new JSpinner[] { m_MinSpinner, m_MaxSpinner })
			((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setColumns(8);
		rangeRow.add(new JLabel("Min:"));
		rangeRow.add(m_MinSpinner);
		rangeRow.add(new JLabel("Max:"));
		rangeRow.add(m_MaxSpinner);
		rangeRow.add(m_AutoCheckBox);
		m_AutoCheckBox.setVisible(showAutoScaling);

		m_GammaRow.add(new JLabel("Gamma:"));
		m_GammaRow.add(m_GammaSpinner);
		m_GammaRow.setVisible(showGamma);

		m_ColorMapRow.add(new JLabel("Color map:"));
		m_ColorMapRow.add(m_ColorMapComboBox);
		m_ColorMapRow.setVisible(showColorMap);

		JPanel controls = new JPanel();
		controls.setLayout(new javax.swing.BoxLayout(controls, javax.swing.BoxLayout.Y_AXIS));
		controls.add(m_ChannelRow);
		controls.add(rangeRow);
		controls.add(m_GammaRow);
		controls.add(m_ColorMapRow);
		add(m_Histogram, BorderLayout.CENTER);
		add(controls, BorderLayout.SOUTH);

		m_ChannelComboBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Ignored while controls are being filled, and for the -1 index that an empty box
				// gives.
				if (!m_IsUpdating && m_Model != null && m_ChannelComboBox.getSelectedIndex() >= 0)
					m_Model.setSelectedChannel(m_ChannelComboBox.getSelectedIndex());
			}
		});
		m_MinSpinner.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				// Both spinners go through _applyRange, which sends the pair only when min <= max.
				_applyRange();
			}
		});
		m_MaxSpinner.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				_applyRange();
			}
		});
		m_GammaSpinner.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				if (!m_IsUpdating && m_Model != null)
					m_Model.setDisplayGamma(m_Model.getSelectedChannel(), ((Number) m_GammaSpinner.getValue()).floatValue());
			}
		});
		m_AutoCheckBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (!m_IsUpdating && m_Model != null)
					m_Model.setAutoScaling(m_AutoCheckBox.isSelected());
			}
		});
		m_ColorMapComboBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (!m_IsUpdating && m_Model != null)
				{
					// Looked up by name in the shared color map manager; an unknown name gives
					// null and leaves the model's map unchanged.
					ColorMapModel map = ColorMapManager.getSharedInstance().getColorMap((String) m_ColorMapComboBox.getSelectedItem());
					if (map != null)
						m_Model.setColorMapModel(map);
				}
			}
		});

		// A viewer panel's own scaling model is used instead of the one passed in.
		if (viewerPanel != null)
			attachTo(viewerPanel);
		else
			_setModel(model);
	}

	/** Edits from now on the scaling of the given viewer panel. */
	public void attachTo(ViewerImagePanel viewerPanel)
	{
		_setModel(viewerPanel != null ? viewerPanel.getDisplayScalingModel() : null);
	}

	public DisplayScalingModel getDisplayScalingModel()
	{
		return m_Model;
	}

	private void _setModel(DisplayScalingModel model)
	{
		// The listener is removed first, so the old model stops calling reinit on this panel.
		if (m_Model != null)
			m_Model.removeDisplayScalingListener(this);
		m_Model = model;
		if (m_Model != null)
			m_Model.addDisplayScalingListener(this);
		reinit();
	}

	/** Reads every control again from the scaling model and its image. */
	public void reinit()
	{
		m_IsUpdating = true;
		try
		{
			// Emptied and refilled inside the muted block, so the selection changes it fires reach
			// no model.
			m_ChannelComboBox.removeAllItems();
			if (m_Model != null)
			{
				FiveDImage image = m_Model.get5DImage();
				// Without an image there are no channels; the spinners then keep the values they
				// showed.
				int channels = image != null ? image.getNumChannels() : 0;
				for (int c = 0; c < channels; c++)
					m_ChannelComboBox.addItem(image.getDisplayedChannelLabel(c));
				int channel = m_Model.getSelectedChannel();
				// A selected channel outside the image's channels leaves the box without a
				// selection.
				if (channel >= 0 && channel < channels)
					m_ChannelComboBox.setSelectedIndex(channel);
				// NaN means the model has no value for that channel, and the spinner keeps its
				// value.
				if (!Float.isNaN(m_Model.getDisplayMin(channel)))
					m_MinSpinner.setValue(Double.valueOf(m_Model.getDisplayMin(channel)));
				if (!Float.isNaN(m_Model.getDisplayMax(channel)))
					m_MaxSpinner.setValue(Double.valueOf(m_Model.getDisplayMax(channel)));
				// Raised to at least 0.05, the spinner's minimum.
				m_GammaSpinner.setValue(Double.valueOf(Math.max(0.05, m_Model.getDisplayGamma(channel))));
				m_AutoCheckBox.setSelected(m_Model.isAutoScaling());
				if (m_Model.getColorMapModel() != null)
					m_ColorMapComboBox.setSelectedItem(m_Model.getColorMapModel().getName());
			}
		}
		finally
		{
			m_IsUpdating = false;
		}
		// Counted after the flag is lowered; counting changes no control and only repaints.
		m_Histogram.recompute();
	}

	private void _applyRange()
	{
		if (m_IsUpdating || m_Model == null)
			return;
		// Spinner values are Doubles, narrowed to float for the model.
		float min = ((Number) m_MinSpinner.getValue()).floatValue();
		float max = ((Number) m_MaxSpinner.getValue()).floatValue();
		// An inverted pair is not sent: for example, while min is raised past max, nothing changes
		// until max is raised too.
		if (min > max)
			return;
		// Sent for the selected channel only; the histogram is repainted so that its min and max
		// marks move.
		m_Model.setDisplayMinMax(m_Model.getSelectedChannel(), min, max, true);
		m_Histogram.repaint();
	}

	/**
	 * Shows the given range in the minimum and maximum without passing it to the scaling model.
	 */
	public void setIntensityRange(float min, float max)
	{
		// Muted so that the spinners' change listeners do not send this range to the model.
		m_IsUpdating = true;
		m_MinSpinner.setValue(Double.valueOf(min));
		m_MaxSpinner.setValue(Double.valueOf(max));
		m_IsUpdating = false;
		m_Histogram.repaint();
	}

	/** Plate thumbnails have one channel and no color map or gamma of their own. */
	public void configureForThumbnails()
	{
		m_ChannelRow.setVisible(false);
		m_ColorMapRow.setVisible(false);
		m_GammaRow.setVisible(false);
	}

	public void showHistogram()
	{
		showHistogram(true);
	}

	public void showHistogram(boolean show)
	{
		m_Histogram.setVisible(show);
		// Counted only when shown, since recompute skips a hidden histogram.
		if (show)
			m_Histogram.recompute();
		revalidate();
	}

	/** The color map of the scaling, as the image is drawn with it. */
	public int[] getImageColorMap()
	{
		return m_Model != null && m_Model.getColorMapModel() != null ? m_Model.getColorMapModel().getColorMap() : null;
	}

	/** Stops following the scaling model and the viewer panel. */
	public void release()
	{
		// The controls keep their values; later edits find no model and change nothing.
		if (m_Model != null)
			m_Model.removeDisplayScalingListener(this);
		m_Model = null;
	}

	@Override
	public void handleDisplayScalingEvent(DisplayScalingEvent event)
	{
		// Events caused by the panel's own updates are ignored.
		if (!m_IsUpdating)
			reinit();
	}

	/**
	 * Counts of the selected channel's intensities over the control range, drawn on a log scale
	 * with the display minimum and maximum marked.
	 */
	private class Histogram extends JComponent
	{
		/**
		 * Counts for each bin, for the current Z section and time point of the selected channel.
		 */
		private final int[] m_Counts = new int[BINS];

		void recompute()
		{
			// Cleared first, so a missing image leaves an empty histogram.
			java.util.Arrays.fill(m_Counts, 0);
			FiveDImage image = m_Model != null ? m_Model.get5DImage() : null;
			// A hidden histogram is not counted; showHistogram(true) counts it when it appears.
			if (image != null && isVisible())
			{
				try
				{
					// A negative selection reads channel 0.
					int channel = Math.max(0, m_Model.getSelectedChannel());
					byte[] frame = image.getFrameData(channel, image.getCurrentZSection(), image.getCurrentTimePoint());
					int width = Math.max(1, image.getImageWidth());
					// Bytes per pixel come from the line size. For example, 2048 bytes per line at
					// width 1024 gives 2, read as unsigned 16-bit; a value of 1 reads single
					// bytes.
					int bytesPerPixel = image.getXYLineSizeBytes() / width;
					int pixels = width * image.getImageHeight();
					// Every step-th pixel is sampled. For example, 2048 x 2048 = 4194304 pixels
					// divided by 262144 gives a step of 16; smaller images count every pixel.
					int step = Math.max(1, pixels / MAX_HISTOGRAM_SAMPLES);
					float uiMin = m_Model.getUiMin(channel);
					// Bins span the model's UI range, which is at least 1 so an equal minimum and
					// maximum does not divide by zero.
					float range = Math.max(1f, m_Model.getUiMax(channel) - uiMin);
					for (int p = 0; p < pixels; p += step)
					{
						// The pixel index is split into row and column and the row is scaled by
						// the line size, so bytes in a line beyond its pixels are skipped.
						int offset = (p / width) * image.getXYLineSizeBytes() + (p % width) * bytesPerPixel;
						int value = bytesPerPixel == 1 ? frame[offset] & 0xff : image.getByteArrayIOObject().readUShort(offset, frame);
						// For example, with a UI range of 0 to 4095 and a value of 2048, 2048 /
						// 4095 * 255 = 127.5 truncates to bin 127. Values outside the UI range
						// fall outside 0..255 and are not counted.
						int bin = (int) ((value - uiMin) / range * (BINS - 1));
						if (bin >= 0 && bin < BINS)
							m_Counts[bin]++;
					}
				}
				catch (Exception e)
				{
					// A failure while reading the frame is logged, and the histogram keeps the
					// counts gathered so far.
					Debug.warn(this, "Cannot count the intensities of the image: " + e);
				}
			}
			repaint();
		}

		@Override
		protected void paintComponent(Graphics g)
		{
			int w = getWidth();
			int h = getHeight();
			g.setColor(Color.black);
			g.fillRect(0, 0, w, h);
			// Bar heights are log(1 + count) divided by the largest such value, which is at least
			// 1 so an empty histogram draws no bars. For example, with a top count of 1000, a
			// count of 31 draws about half height (log 32 / log 1001).
			double top = 1;
			for (int c : m_Counts)
				top = Math.max(top, Math.log1p(c));
			g.setColor(Color.lightGray);
			for (int b = 0; b < BINS; b++)
			{
				int bar = (int) (Math.log1p(m_Counts[b]) / top * (h - 2));
				// Bin edges are scaled with integer division so the bars fill the width without
				// gaps; each bar is at least 1 pixel wide.
				int x0 = b * w / BINS;
				int x1 = (b + 1) * w / BINS;
				g.fillRect(x0, h - bar, Math.max(1, x1 - x0), bar);
			}
			if (m_Model != null)
			{
				int channel = Math.max(0, m_Model.getSelectedChannel());
				float uiMin = m_Model.getUiMin(channel);
				float range = Math.max(1f, m_Model.getUiMax(channel) - uiMin);
				g.setColor(Color.green);
				// The marks are placed from the spinners, not the model, so they follow the values
				// shown, including those set by setIntensityRange. For example, min 1024 over a UI
				// range of 0 to 4096 on a 440-pixel panel sits at x 110.
				int xMin = (int) ((((Number) m_MinSpinner.getValue()).floatValue() - uiMin) / range * w);
				g.drawLine(xMin, 0, xMin, h);
				g.setColor(Color.red);
				int xMax = (int) ((((Number) m_MaxSpinner.getValue()).floatValue() - uiMin) / range * w);
				g.drawLine(xMax, 0, xMax, h);
			}
		}
	}
}
