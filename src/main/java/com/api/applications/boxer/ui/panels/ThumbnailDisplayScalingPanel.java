/*
 * Lays out the minimum and maximum sliders inherited from DisplayScalingSlidersPanel in a grid of
 * label, slider and value text. It listens to the data review model, and when the channel index
 * property changes it switches the display scaling model to that channel. _modelShown overrides a
 * base-class hook and copies the slider positions into the value labels. setDisplayScalingModel is
 * called last, once the sliders are laid out and the listener is registered.
 */
package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.tools.displayscaling.DisplayScalingModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JSlider;

/**
 * The contrast of the thumbnails (and heat maps) of a plate view: sliders for the intensity shown
 * black and the one shown at full color, for the channel the data review model shows. The display
 * scaling model takes the values; its listeners redraw the plate.
 */
@SuppressWarnings("serial")
public class ThumbnailDisplayScalingPanel extends DisplayScalingSlidersPanel implements PropertyChangeListener
{
	private final IDataReviewViewerModel m_DrModel;
	private final JLabel m_MinValue = new JLabel("0");
	/**
	 * Starting texts, kept until _modelShown replaces them.
	 */
	private final JLabel m_MaxValue = new JLabel("65535");

	public ThumbnailDisplayScalingPanel(IDataReviewViewerModel drModel, DisplayScalingModel model)
	{
		m_DrModel = drModel;
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createTitledBorder("Contrast"));
		_addRow(0, "Minimum:", m_MinSlider, m_MinValue);
		_addRow(1, "Maximum:", m_MaxSlider, m_MaxValue);
		// With no data review model, no listener is added and the scaling never follows a channel.
		if (m_DrModel != null)
			m_DrModel.addPropertyChangeListener(this);
		// Called after the sliders are in the layout, so the model's values land in visible
		// components.
		setDisplayScalingModel(model);
	}

	private void _addRow(int row, String label, JSlider slider, JLabel value)
	{
		Insets insets = new Insets(1, 2, 1, 2);
		add(new JLabel(label), new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
		// Only the slider column gets weight and horizontal fill; the value column's ipadx of 30
		// keeps room for wider numbers.
		add(slider, new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		add(value, new GridBagConstraints(2, row, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets, 30, 0));
	}

	/** The values shown beside the sliders follow the model's limits. */
	@Override
	protected void _modelShown()
	{
		// With no model, the labels keep their last text.
		if (m_Model == null)
			return;
		// Reads the slider positions, so this must run after the sliders have taken the model's
		// values.
		m_MinValue.setText(String.valueOf(m_MinSlider.getValue()));
		m_MaxValue.setText(String.valueOf(m_MaxSlider.getValue()));
	}

	/** The scaling follows the channel the data review model shows. */
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		// Other properties and negative channel indexes, such as -1, are ignored.
		if (IDataReviewViewerModel.WV_INDEX_PROPERTY.equals(evt.getPropertyName()) && m_Model != null && m_DrModel.getDRChannelIndex() >= 0)
			m_Model.setSelectedChannel(m_DrModel.getDRChannelIndex());
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// Enabling a Swing container does not reach its children, so the sliders are set
		// explicitly.
		super.setEnabled(enabled);
		m_MinSlider.setEnabled(enabled);
		m_MaxSlider.setEnabled(enabled);
	}
}
