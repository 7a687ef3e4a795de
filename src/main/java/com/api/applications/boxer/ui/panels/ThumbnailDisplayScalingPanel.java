package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.tools.displayscaling.DisplayScalingEvent;
import com.api.tools.displayscaling.DisplayScalingListener;
import com.api.tools.displayscaling.DisplayScalingModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * The contrast of the thumbnails (and heat maps) of a plate view: sliders for the intensity shown
 * black and the one shown at full color, for the channel the data review model shows. The display
 * scaling model takes the values; its listeners redraw the plate.
 */
@SuppressWarnings("serial")
public class ThumbnailDisplayScalingPanel extends JPanel implements DisplayScalingListener, PropertyChangeListener
{
	private final IDataReviewViewerModel m_DrModel;
	private DisplayScalingModel m_Model = null;
	private final JSlider m_MinSlider = new JSlider(0, 65535, 0);
	private final JSlider m_MaxSlider = new JSlider(0, 65535, 65535);
	private final JLabel m_MinValue = new JLabel("0");
	private final JLabel m_MaxValue = new JLabel("65535");
	private boolean m_IsUpdating = false;

	public ThumbnailDisplayScalingPanel(IDataReviewViewerModel drModel, DisplayScalingModel model)
	{
		m_DrModel = drModel;
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createTitledBorder("Contrast"));
		_addRow(0, "Minimum:", m_MinSlider, m_MinValue);
		_addRow(1, "Maximum:", m_MaxSlider, m_MaxValue);
		m_MinSlider.addChangeListener(e -> _apply(true));
		m_MaxSlider.addChangeListener(e -> _apply(false));
		if (m_DrModel != null)
			m_DrModel.addPropertyChangeListener(this);
		setDisplayScalingModel(model);
	}

	private void _addRow(int row, String label, JSlider slider, JLabel value)
	{
		Insets insets = new Insets(1, 2, 1, 2);
		add(new JLabel(label), new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
		add(slider, new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		add(value, new GridBagConstraints(2, row, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets, 30, 0));
	}

	/** Acts from now on on another scaling model, such as the one of another map type. */
	public void setDisplayScalingModel(DisplayScalingModel model)
	{
		if (m_Model != null)
			m_Model.removeDisplayScalingListener(this);
		m_Model = model;
		if (m_Model != null)
			m_Model.addDisplayScalingListener(this);
		_updateFromModel();
	}

	private void _apply(boolean minMoved)
	{
		if (m_IsUpdating || m_Model == null)
			return;
		int min = m_MinSlider.getValue();
		int max = m_MaxSlider.getValue();
		m_IsUpdating = true;
		if (min > max)
		{
			if (minMoved)
				m_MaxSlider.setValue(max = min);
			else
				m_MinSlider.setValue(min = max);
		}
		m_MinValue.setText(String.valueOf(min));
		m_MaxValue.setText(String.valueOf(max));
		m_IsUpdating = false;
		m_Model.setDisplayMinMax(m_Model.getSelectedChannel(), min, max, true);
	}

	private void _updateFromModel()
	{
		if (m_Model == null)
			return;
		m_IsUpdating = true;
		int channel = m_Model.getSelectedChannel();
		int uiMin = (int) m_Model.getUiMin(channel);
		int uiMax = Math.max(uiMin + 1, (int) m_Model.getUiMax(channel));
		for (JSlider slider : new JSlider[] { m_MinSlider, m_MaxSlider })
		{
			slider.setMinimum(uiMin);
			slider.setMaximum(uiMax);
		}
		if (!Float.isNaN(m_Model.getDisplayMin(channel)))
			m_MinSlider.setValue(Math.round(m_Model.getDisplayMin(channel)));
		if (!Float.isNaN(m_Model.getDisplayMax(channel)))
			m_MaxSlider.setValue(Math.round(m_Model.getDisplayMax(channel)));
		m_MinValue.setText(String.valueOf(m_MinSlider.getValue()));
		m_MaxValue.setText(String.valueOf(m_MaxSlider.getValue()));
		m_IsUpdating = false;
	}

	@Override
	public void handleDisplayScalingEvent(DisplayScalingEvent event)
	{
		if (!m_IsUpdating)
			_updateFromModel();
	}

	/** The scaling follows the channel the data review model shows. */
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		if (IDataReviewViewerModel.WV_INDEX_PROPERTY.equals(evt.getPropertyName()) && m_Model != null && m_DrModel.getDRChannelIndex() >= 0)
			m_Model.setSelectedChannel(m_DrModel.getDRChannelIndex());
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		m_MinSlider.setEnabled(enabled);
		m_MaxSlider.setEnabled(enabled);
	}
}
