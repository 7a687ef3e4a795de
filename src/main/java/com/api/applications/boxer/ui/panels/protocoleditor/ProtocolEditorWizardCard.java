/*
 * Builds the shared frame of every wizard page. The frame is a BorderLayout panel whose bottom
 * holds Previous/Next buttons, and each button asks the parent wizard UI to show another card by
 * name. The panel's border carries the HTML title. Subclasses set m_Description, call
 * updateTitleAndDescription again and add their controls to the centre. They also implement the
 * four abstract methods, which copy values between the current protocol and the controls and
 * enable or disable those controls.
 */
package com.api.applications.boxer.ui.panels.protocoleditor;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.panels.IProtocolEditorWizardUI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * Base of every page of the protocol editor wizard. A card carries the name it is registered
 * under, a title and description shown in its border, and Previous/Next buttons that show the
 * cards named by setPreviousCardName and setNextCardName. Subclasses put their controls in the
 * centre of the BorderLayout and move values between the protocol and their controls.
 */
@SuppressWarnings("serial")
public abstract class ProtocolEditorWizardCard extends JPanel
{
	/**
	 * Preferred size of the main table or panel of a card.
	 */
	protected static final Dimension PLATE_INFO_TABLE_DIMENSIONS = new Dimension(700, 320);

	protected final BoxerAppWindow m_MainFrame;
	protected final IProtocolEditorWizardUI m_ParentInternalFrame;
	/**
	 * Empty while the base constructor first draws the border; a subclass that sets it must call
	 * updateTitleAndDescription again for the description to appear.
	 */
	protected String m_Description = "";

	private final String m_CardName;
	/**
	 * Null means there is no neighbour in that direction, and the matching button then stays
	 * hidden.
	 */
	private String m_PreviousCardName = null;
	private String m_NextCardName = null;
	private final JButton m_PreviousButton;
	private final JButton m_NextButton;
	private final JPanel m_NavigationPanel;

	public ProtocolEditorWizardCard(BoxerAppWindow mainFrame, IProtocolEditorWizardUI parent, String cardName)
	{
		m_MainFrame = mainFrame;
		m_ParentInternalFrame = parent;
		m_CardName = cardName;
		// This call reaches the overridden setLayout before m_NavigationPanel is assigned, which
		// is why that override checks for null.
		setLayout(new BorderLayout());

		m_PreviousButton = new JButton("< Previous");
		m_PreviousButton.setVisible(false);
		m_PreviousButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The name is read when the button is pressed, so a later setPreviousCardName
				// takes effect without touching the listener.
				m_ParentInternalFrame.showWizardCard(m_PreviousCardName);
			}
		});
		m_NextButton = new JButton("Next >");
		m_NextButton.setVisible(false);
		m_NextButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				m_ParentInternalFrame.showWizardCard(m_NextCardName);
			}
		});
		m_NavigationPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		m_NavigationPanel.add(m_PreviousButton);
		m_NavigationPanel.add(m_NextButton);
		add(m_NavigationPanel, BorderLayout.SOUTH);

		// Draws the border once with the still empty description; subclasses draw it again after
		// setting theirs.
		updateTitleAndDescription();
	}

	/**
	 * Shows the card name as the title and m_Description below it, in the card's border.
	 */
	protected void updateTitleAndDescription()
	{
		// With a description the title has two lines: the card name in bold, then the description
		// after a line break.
		String title = "<HTML><B>" + m_CardName + "</B>";
		if (m_Description != null && !m_Description.isEmpty())
		{
			title += "<BR>" + m_Description;
		}
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5),
				BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), title,
						TitledBorder.LEFT, TitledBorder.TOP)));
	}

	/**
	 * A card that sets a BorderLayout of its own (the Fields card does) keeps the Previous/Next
	 * buttons at the bottom.
	 */
	@Override
	public void setLayout(LayoutManager layout)
	{
		// The JPanel constructor and this class's constructor both call this before
		// m_NavigationPanel exists, hence the null check. A fresh BorderLayout does not know the
		// constraints of children added earlier, so the navigation panel is registered again under
		// SOUTH, or it would not be placed.
		super.setLayout(layout);
		if (m_NavigationPanel != null && layout instanceof BorderLayout)
			((BorderLayout) layout).addLayoutComponent(m_NavigationPanel, BorderLayout.SOUTH);
	}

	public String getCurrentCardName()
	{
		return m_CardName;
	}

	public void setPreviousCardName(String cardName)
	{
		m_PreviousCardName = cardName;
		// The button is shown only while a target card name is set.
		m_PreviousButton.setVisible(cardName != null);
	}

	public void setNextCardName(String cardName)
	{
		m_NextCardName = cardName;
		m_NextButton.setVisible(cardName != null);
	}

	/**
	 * Shows the values of the current protocol in the card's controls.
	 */
	public abstract void updateGuiInfoFromProtocol();

	/**
	 * Writes the values of the card's controls into the current protocol.
	 */
	public abstract void retrieveProtocolInfoFromGui();

	public abstract void lockUI();

	public abstract void unlockUI();
}
