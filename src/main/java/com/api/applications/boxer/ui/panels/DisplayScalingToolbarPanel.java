package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.ui.imageviewers.IViewerImagePanelProvider;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.tools.displayscaling.DisplayScalingEvent;
import com.api.tools.displayscaling.DisplayScalingListener;
import com.api.tools.displayscaling.DisplayScalingModel;

import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;

/**
 * The contrast control of a viewer tool bar: two sliders that set the display minimum and maximum
 * of the selected channel of the focused viewer panel, within the range its scaling offers. The
 * sliders follow the scaling model when it changes elsewhere.
 */
@SuppressWarnings("serial")
public class DisplayScalingToolbarPanel extends JPanel implements DisplayScalingListener
{
	private DisplayScalingModel m_Model = null;
	private final JSlider m_MinSlider = new JSlider(0, 65535, 0);
	private final JSlider m_MaxSlider = new JSlider(0, 65535, 65535);
	private final JLabel m_Label = new JLabel("Contrast ");
	private boolean m_IsUpdating = false;

	public DisplayScalingToolbarPanel(IViewerImagePanelProvider provider)
	{
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		m_MinSlider.setToolTipText("Intensity shown black");
		m_MaxSlider.setToolTipText("Intensity shown at full color");
		Dimension size = new Dimension(100, 20);
		m_MinSlider.setPreferredSize(size);
		m_MaxSlider.setPreferredSize(size);
		m_MinSlider.addChangeListener(e -> _apply(true));
		m_MaxSlider.addChangeListener(e -> _apply(false));
		add(m_Label);
		add(m_MinSlider);
		add(m_MaxSlider);
		setViewerPanelProvider(provider);
	}

	/**
	 * Acts from now on on the scaling of the provider's focused panel.
	 */
	public void setViewerPanelProvider(IViewerImagePanelProvider provider)
	{
		ViewerImagePanel panel = provider != null ? provider.getFocusedImagePanel() : null;
		_setModel(panel != null ? panel.getDisplayScalingModel() : null);
	}

	private void _setModel(DisplayScalingModel model)
	{
		if (m_Model == model)
			return;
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
		// The limits may not cross: the slider moved pushes the other one along.
		m_IsUpdating = true;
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
		m_IsUpdating = true;
		if (m_Model != null)
		{
			int channel = m_Model.getSelectedChannel();
			int uiMin = (int) m_Model.getUiMin(channel);
			int uiMax = Math.max(uiMin + 1, (int) m_Model.getUiMax(channel));
			for (JSlider slider : new JSlider[] { m_MinSlider, m_MaxSlider })
			{
				slider.setMinimum(uiMin);
				slider.setMaximum(uiMax);
			}
			if (!Float.isNaN(m_Model.getDisplayMin(channel)))
				m_MinSlider.setValue((int) m_Model.getDisplayMin(channel));
			if (!Float.isNaN(m_Model.getDisplayMax(channel)))
				m_MaxSlider.setValue((int) m_Model.getDisplayMax(channel));
		}
		m_IsUpdating = false;
		_updateEnabled();
	}

	private void _updateEnabled()
	{
		boolean enabled = isEnabled() && m_Model != null;
		m_MinSlider.setEnabled(enabled);
		m_MaxSlider.setEnabled(enabled);
	}

	@Override
	public void handleDisplayScalingEvent(DisplayScalingEvent event)
	{
		if (!m_IsUpdating)
			_updateFromModel();
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		_updateEnabled();
	}

	public void setOrientation(int orientation)
	{
		setLayout(new BoxLayout(this, orientation == SwingConstants.VERTICAL ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));
		m_MinSlider.setOrientation(orientation);
		m_MaxSlider.setOrientation(orientation);
		revalidate();
	}

	/** Disables the sliders; the tool bar enables them again with the rest of its controls. */
	public void lockUI()
	{
		setEnabled(false);
	}

	/** Stops following the scaling model. */
	public void release()
	{
		_setModel(null);
	}
}
