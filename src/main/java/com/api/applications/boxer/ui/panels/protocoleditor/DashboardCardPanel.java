/*
 * Wraps the main window's shared dashboard as a wizard card and forwards the wizard's load,
 * commit, lock and unlock calls to it. The dashboard is fetched once, from
 * BoxerAppWindow.getDashboardUI, when the card is constructed. If that returns null, the card
 * stays empty and every forwarded call does nothing.
 */
package com.api.applications.boxer.ui.panels.protocoleditor;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.panels.Dashboard;
import com.api.applications.boxer.ui.frames.panels.IProtocolEditorWizardUI;

import java.awt.BorderLayout;

/**
 * Wizard card that shows the main window's dashboard (the compact view of the whole protocol)
 * inside the protocol editor. The dashboard keeps itself in step with the protocol; the card only
 * hands the wizard's requests on to it.
 */
@SuppressWarnings("serial")
public class DashboardCardPanel extends ProtocolEditorWizardCard
{
	private final Dashboard m_Dashboard;

	public DashboardCardPanel(BoxerAppWindow mainFrame, IProtocolEditorWizardUI parent, String cardName)
	{
		super(mainFrame, parent, cardName);
		m_Description = "An overview of the whole protocol.";
		updateTitleAndDescription();
		// Adding the shared component below moves it into this card, since a Swing component has
		// only one parent at a time.
		m_Dashboard = BoxerAppWindow.getDashboardUI();
		if (m_Dashboard != null)
			add(m_Dashboard, BorderLayout.CENTER);
	}

	@Override
	public void updateGuiInfoFromProtocol()
	{
		if (m_Dashboard != null)
			m_Dashboard.setState();
	}

	@Override
	public void retrieveProtocolInfoFromGui()
	{
		if (m_Dashboard != null)
			m_Dashboard.commit();
	}

	@Override
	public void lockUI()
	{
		if (m_Dashboard != null)
			m_Dashboard.lockUI();
	}

	@Override
	public void unlockUI()
	{
		if (m_Dashboard != null)
			m_Dashboard.unlockUI();
	}
}
