/*
 * Wraps the shared access-protocol action in a single button that fills the panel; only setState
 * sets the button's enabled state, from the window's access state, so it must be called again
 * whenever that state changes.
 */
package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.ui.actions.BoxerActions;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Shown on the dashboard beside the preview mode message: the button that leaves preview mode by
 * giving the protocol's password or unlocking it.
 */
@SuppressWarnings("serial")
public class AdvancedButtonPanel extends JPanel
{
	private final BoxerAppWindow m_MainFrame;
	private final JButton m_AccessProtocolButton;

	public AdvancedButtonPanel(BoxerAppWindow mainFrame)
	{
		m_MainFrame = mainFrame;
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createTitledBorder(" "));
		m_AccessProtocolButton = new JButton(BoxerActions.getSharedInstance(mainFrame).getAccessProtocolAction());
		// Set after the action is attached, so they replace the text and tooltip the action gives.
		m_AccessProtocolButton.setText("Access Protocol");
		m_AccessProtocolButton.setToolTipText("Enter the protocol's password, or unlock it, to edit it.");
		add(m_AccessProtocolButton, BorderLayout.CENTER);
	}

	/**
	 * The button is usable only while access to the protocol is restricted.
	 */
	public void setState()
	{
		m_AccessProtocolButton.setEnabled(m_MainFrame.getAccessState().isRestricted());
	}
}
