/*
 * Lays the base class's two sliders out in a tool bar and binds them to the scaling model of the
 * panel that the provider reports as focused when setViewerPanelProvider is called. _modelShown
 * and setEnabled both lead to _updateEnabled, so the sliders are enabled only while this panel is
 * enabled and a model is attached. release detaches by setting a null model.
 */
package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.ui.imageviewers.IViewerImagePanelProvider;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.tools.displayscaling.DisplayScalingModel;

import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * The contrast control of a viewer tool bar: two sliders that set the display minimum and maximum
 * of the selected channel of the focused viewer panel, within the range its scaling offers. The
 * sliders follow the scaling model when it changes elsewhere.
 */
@SuppressWarnings("serial")
public class DisplayScalingToolbarPanel extends DisplayScalingSlidersPanel
{
	private final JLabel m_Label = new JLabel("Contrast ");

	public DisplayScalingToolbarPanel(IViewerImagePanelProvider provider)
	{
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		m_MinSlider.setToolTipText("Intensity shown black");
		m_MaxSlider.setToolTipText("Intensity shown at full color");
		// Both sliders share one 100 by 20 preferred size, so they take equal room in the bar.
		Dimension size = new Dimension(100, 20);
		m_MinSlider.setPreferredSize(size);
		m_MaxSlider.setPreferredSize(size);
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
		// A null provider and a provider with no focused panel both lead to a null model, which
		// leaves the sliders disabled.
		ViewerImagePanel panel = provider != null ? provider.getFocusedImagePanel() : null;
		_setModel(panel != null ? panel.getDisplayScalingModel() : null);
	}

	private void _setModel(DisplayScalingModel model)
	{
		// Calling this again with the same model changes nothing; otherwise its listener would be
		// removed and added again and the sliders refreshed.
		if (m_Model != model)
			setDisplayScalingModel(model);
	}

	/** The sliders are enabled while there is a scaling to act on. */
	@Override
	protected void _modelShown()
	{
		_updateEnabled();
	}

	private void _updateEnabled()
	{
		// A slider is usable only when the whole panel is enabled and there is a scaling to act
		// on.
		boolean enabled = isEnabled() && m_Model != null;
		m_MinSlider.setEnabled(enabled);
		m_MaxSlider.setEnabled(enabled);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		_updateEnabled();
	}

	public void setOrientation(int orientation)
	{
		// The box axis follows the slider orientation, so vertical sliders stack one above the
		// other; revalidate then lays the panel out again.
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
