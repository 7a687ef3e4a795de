/*
 * Two sliders edit the display minimum and maximum of the model's selected channel, and the
 * model's events bring them back in line. A slider change goes through _apply to setDisplayMinMax,
 * and a model event goes through handleDisplayScalingEvent to _updateFromModel. _updateFromModel
 * resets the sliders' range and values from the model, then calls the subclass hook _modelShown.
 * The m_IsUpdating flag is shared by both paths and blocks the slider listeners while code itself
 * moves the sliders, so those moves are not written back.
 */
package com.api.applications.boxer.ui.panels;

import com.api.tools.displayscaling.DisplayScalingEvent;
import com.api.tools.displayscaling.DisplayScalingListener;
import com.api.tools.displayscaling.DisplayScalingModel;

import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Base of the contrast controls: a slider for the intensity shown black and one for the intensity
 * shown at full color, acting on the selected channel of a display scaling model within the range
 * its scaling offers. The sliders follow the scaling model when it changes elsewhere.
 */
@SuppressWarnings("serial")
public abstract class DisplayScalingSlidersPanel extends JPanel implements DisplayScalingListener
{
	protected DisplayScalingModel m_Model = null;
	/**
	 * Both sliders start on a fixed 0 to 65535 range until a model with a selected channel gives
	 * them its own range.
	 */
	protected final JSlider m_MinSlider = new JSlider(0, 65535, 0);
	protected final JSlider m_MaxSlider = new JSlider(0, 65535, 65535);
	/**
	 * True only while code sets slider values, so the change listeners that fire meanwhile return
	 * without writing to the model.
	 */
	private boolean m_IsUpdating = false;

	protected DisplayScalingSlidersPanel()
	{
		m_MinSlider.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				_apply(true);
			}
		});
		m_MaxSlider.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				_apply(false);
			}
		});
	}

	/** Acts from now on on another scaling model, or on none. */
	public void setDisplayScalingModel(DisplayScalingModel model)
	{
		// The old model is left first, so it no longer refreshes this panel once it is replaced.
		if (m_Model != null)
			m_Model.removeDisplayScalingListener(this);
		m_Model = model;
		if (m_Model != null)
			m_Model.addDisplayScalingListener(this);
		// This runs for a null model too, so the subclass hook still hears that the model was
		// dropped.
		_updateFromModel();
	}

	/** Called each time the sliders have taken the model's values, or the model was dropped. */
	protected abstract void _modelShown();

	private void _apply(boolean minMoved)
	{
		if (m_IsUpdating || m_Model == null)
			return;
		int min = m_MinSlider.getValue();
		int max = m_MaxSlider.getValue();
		// The limits may not cross: the slider moved pushes the other one along.
		m_IsUpdating = true;
		// For example, with max at 400, dragging min to 500 sets max to 500 as well, and the model
		// gets 500 and 500.
		if (min > max)
		{
			if (minMoved)
				m_MaxSlider.setValue(max = min);
			else
				m_MinSlider.setValue(min = max);
		}
		m_IsUpdating = false;
		m_Model.setDisplayMinMax(m_Model.getSelectedChannel(), min, max, true);
	}

	private void _updateFromModel()
	{
		// a selected channel below 0 is none (the overlay's, while it is off): the sliders stay
		if (m_Model != null && m_Model.getSelectedChannel() >= 0)
		{
			m_IsUpdating = true;
			int channel = m_Model.getSelectedChannel();
			int uiMin = (int) m_Model.getUiMin(channel);
			// The slider range is kept at least one wide: a uiMin and uiMax both of 100 give 100
			// to 101. The casts truncate the model's float limits.
			int uiMax = Math.max(uiMin + 1, (int) m_Model.getUiMax(channel));
			for (JSlider slider : new JSlider[] { m_MinSlider, m_MaxSlider })
			{
				slider.setMinimum(uiMin);
				slider.setMaximum(uiMax);
			}
			// A NaN display limit leaves that slider's value where the new range put it.
			if (!Float.isNaN(m_Model.getDisplayMin(channel)))
				m_MinSlider.setValue(Math.round(m_Model.getDisplayMin(channel)));
			if (!Float.isNaN(m_Model.getDisplayMax(channel)))
				m_MaxSlider.setValue(Math.round(m_Model.getDisplayMax(channel)));
			m_IsUpdating = false;
		}
		_modelShown();
	}

	@Override
	public void handleDisplayScalingEvent(DisplayScalingEvent event)
	{
		// Events that arrive while this panel is setting its own sliders are ignored, so the
		// refresh does not start again inside itself.
		if (!m_IsUpdating)
			_updateFromModel();
	}
}
