/*
 * Wraps a FocusFinderZControl with a titled border, a fixed-width instruction text and a status
 * line. setScannerAvailable and setScannerBusy are called from outside to enable or disable the
 * control's child components and set the status text. While the scanner is busy, the controls stay
 * enabled only if the Z control reports that its own sweep is running. setVisible also switches
 * the camera-region overlay on the protocol renderer.
 */
package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.ui.components.userdefined.FocusFinderZControl;
import com.api.applications.boxer.ui.datareview.renderers.ProtocolByChannelRenderer;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The focus finder tool shown beside the main views: a Z sweep that takes snapshots around the
 * current Z so that the focus can be found by eye. It can be used only while the scanner is free.
 */
@SuppressWarnings("serial")
public class FocusFinderPanel extends JPanel
{
	private final FocusFinderZControl m_ZControl;
	private final JLabel m_StatusLabel = new JLabel(" ");

	public FocusFinderPanel(BoxerAppWindow mainFrame, FocusFinderZControl.Orientation orientation)
	{
		super(new BorderLayout());
		setBorder(BorderFactory.createTitledBorder("Focus Finder"));
		m_ZControl = new FocusFinderZControl(orientation);
		// a fixed text width, so that the preferred height that opens the tool holds the wrapped lines
		add(new JLabel("<HTML><body style='width:240px'>Take snapshots over a Z range around the current position, then move to the sharpest one."),
				BorderLayout.NORTH);
		add(m_ZControl, BorderLayout.CENTER);
		add(m_StatusLabel, BorderLayout.SOUTH);
	}

	/**
	 * Shown, the tool has the Setup image outline the camera region of the current protocol, which
	 * the sweep's snapshots take (nothing is outlined for the full frame); hidden, the outline goes.
	 */
	@Override
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);
		// The current protocol may be null; the overlay then gets a null region.
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		ProtocolByChannelRenderer viewer = BoxerAppWindow.getProtocolByChannelRenderer();
		// If no renderer exists yet, only this panel's own visibility changes.
		if (viewer != null)
		{
			viewer.displayFocusFinderROIOverlay(visible, (protocol != null) ? protocol.getCamera().getRoiValue() : null);
			viewer.repaint();
		}
	}

	/** The scanner is free again: the sweep can be started. */
	public void setScannerAvailable()
	{
		_setControlsEnabled(true);
		m_StatusLabel.setText(" ");
	}

	/** The scanner runs something else: no sweep can be started. */
	public void setScannerBusy()
	{
		// If the busy scanner is running the Z control's own sweep, the controls stay enabled and
		// no busy message is shown.
		_setControlsEnabled(FocusFinderZControl.isRunning());
		m_StatusLabel.setText(FocusFinderZControl.isRunning() ? " " : "The scanner is busy.");
	}

	private void _setControlsEnabled(boolean enabled)
	{
		// Only the direct children of the Z control are switched, not the control itself or
		// anything nested deeper.
		for (Component c : m_ZControl.getComponents())
			c.setEnabled(enabled);
	}
}
