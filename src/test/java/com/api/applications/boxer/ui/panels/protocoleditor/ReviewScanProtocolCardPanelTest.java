/*
 * Drives the Smart Scan card of the shared program on the event thread. The first test swaps in a
 * copy of the current protocol with no file and ticks the use box if needed. It then presses the
 * create button, found by its tool tip, and in finally restores the original protocol and the card
 * for later tests. The second test types a path that does not exist, opens the chain dialog and
 * reads the note in its south panel. It then hides the dialog and clicks the use box again.
 */
package com.api.applications.boxer.ui.panels.protocoleditor;

import static org.junit.Assert.assertEquals;

import com.api.applications.boxer.ProgramDriver;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.ui.dialogs.ReviewScanProtocolChainViewerDialog;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.RunningProgram;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Smart Scan card of the running program: its button that creates a review scan protocol
 * from the current protocol, used on a new protocol not saved yet, saves the review protocol and
 * names it in the Review Scan Protocol field by its full path; View Protocol Chain follows the
 * review protocol the field names.
 */
public class ReviewScanProtocolCardPanelTest
{
	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	@Test
	public void aReviewProtocolCreatedFromAnUnsavedProtocolIsNamedInTheField() throws Exception
	{
		final BoxerAppWindow window = RunningProgram.window();
		final ReviewScanProtocolCardPanel card = window.getProtocolEditorWizardUI().getReviewScanProtocolCardPanel();
		final File rsFile = new File(m_Folder.getRoot(), "Unsaved_rs.xaqp");
		final AcquisitionProtocol original = ProtocolConfig.getCurrentProtocol();
		// Set before the click, so the review protocol that the button saves goes into the
		// temporary folder.
		ProgramDriver.s_ChosenFile = rsFile;
		ProgramDriver.answerDialogs("rscard.", null);
		try
		{
			SwingUtilities.invokeAndWait(() -> {
				// A copy with its file path cleared gives an unsaved protocol, while the original
				// object stays untouched for the restore.
				AcquisitionProtocol unsaved = original.copyObject();
				unsaved.setFileP(null);
				ProtocolConfig.setCurrentProtocol(unsaved);
				AbstractButton use = ProgramDriver.find(card, AbstractButton.class, "Use a review scan protocol");
				// doClick runs only when the box is unticked, so it ends ticked whatever state
				// earlier tests left.
				if (!use.isSelected())
					use.doClick();
				_createButton(card).doClick();
			});
			// The field must hold the canonical path, with links and relative parts resolved.
			assertEquals(rsFile.getCanonicalPath(), ProgramDriver.find(card, JTextField.class, null).getText());
		}
		finally
		{
			// Cleared and restored even when the assertion fails, because the program and
			// s_ChosenFile are shared by every later test in this JVM.
			ProgramDriver.s_ChosenFile = null;
			SwingUtilities.invokeAndWait(() -> {
				ProtocolConfig.setCurrentProtocol(original);
				card.updateGuiInfoFromProtocol();
			});
		}
	}

	@Test
	public void theChainFollowsTheReviewProtocolNamedInTheField() throws Exception
	{
		final BoxerAppWindow window = RunningProgram.window();
		final ReviewScanProtocolCardPanel card = window.getProtocolEditorWizardUI().getReviewScanProtocolCardPanel();
		final File next = new File(m_Folder.getRoot(), "Typed_rs.xaqp");
		final String[] note = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			AbstractButton use = ProgramDriver.find(card, AbstractButton.class, "Use a review scan protocol");
			if (!use.isSelected())
				use.doClick();
			// A path in the temporary folder that nothing has created, so the chain cannot find
			// the next protocol.
			ProgramDriver.find(card, JTextField.class, null).setText(next.getAbsolutePath());
			ProgramDriver.find(card, AbstractButton.class, "View Protocol Chain").doClick();
			ReviewScanProtocolChainViewerDialog dialog = ReviewScanProtocolChainViewerDialog.getSharedInstance(window);
			// the note under the chain's table
			Container south = (Container) ((BorderLayout) dialog.getContentPane().getLayout()).getLayoutComponent(BorderLayout.SOUTH);
			note[0] = ProgramDriver.find(south, JLabel.class, null).getText();
			dialog.setVisible(false);
			// Unticks the box that the block above left ticked, then writes the card back into the
			// protocol.
			use.doClick();
			card.retrieveProtocolInfoFromGui();
		});
		// The note is read inside the event-thread task and asserted outside it through a
		// one-element array.
		assertEquals("The next protocol " + next.getAbsolutePath() + " was not found.", note[0]);
	}

	/** The card's button that creates a review scan protocol, known by its tool tip. */
	private static AbstractButton _createButton(Container parent)
	{
		for (Component c : parent.getComponents())
		{
			// String.valueOf makes a missing tool tip the text "null" instead of throwing; the
			// search is depth-first and returns the first match, or null.
			if (c instanceof AbstractButton && String.valueOf(((AbstractButton) c).getToolTipText()).contains("Create a review scan protocol"))
				return (AbstractButton) c;
			AbstractButton found = (c instanceof Container) ? _createButton((Container) c) : null;
			if (found != null)
				return found;
		}
		return null;
	}
}
