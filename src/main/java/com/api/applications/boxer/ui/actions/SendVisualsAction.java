/*
 * Copies the colour display scaling model of one composite viewer into another's when the action
 * fires, passing true as the second argument of copyFrom. Both viewers are fixed at construction.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.ui.datareview.renderers.CompositeViewer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Send Visuals To / Window n: gives the destination viewer the display settings (contrast and
 * colours) of the source viewer, as dropping the source's visuals on it does.
 */
@SuppressWarnings("serial")
public class SendVisualsAction extends AbstractAction
{
	private final CompositeViewer m_Source;
	private final CompositeViewer m_Destination;

	public SendVisualsAction(CompositeViewer source, CompositeViewer destination)
	{
		m_Source = source;
		m_Destination = destination;
	}

	public void actionPerformed(ActionEvent e)
	{
		// A viewer sent to itself is skipped, so a model is never copied onto itself.
		if ((m_Source == null) || (m_Destination == null) || (m_Source == m_Destination))
		{
			return;
		}
		m_Destination.getColorDisplayScalingModel().copyFrom(m_Source.getColorDisplayScalingModel(), true);
	}
}
