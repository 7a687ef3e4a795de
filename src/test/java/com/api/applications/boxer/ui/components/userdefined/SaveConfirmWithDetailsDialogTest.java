/*
 * Checks that SaveConfirmWithDetailsDialog shows the changed sections from HTML details as a list
 * of names rather than as markup. showDialog is modal, so it blocks inside the invokeAndWait task
 * while Swing keeps dispatching events. A Swing Timer firing every 100 ms therefore runs during
 * the dialog. It finds each showing JDialog, reads its text component, and answers No through the
 * option pane. The test then checks the answer returned and the text captured.
 */
package com.api.applications.boxer.ui.components.userdefined;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.ProgramDriver;

import java.awt.Window;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

import org.junit.Test;

/** The "Save changes?" question of New, Open and Exit, with the changed sections under Details. */
public class SaveConfirmWithDetailsDialogTest
{
	@Test
	public void detailsShowTheChangedSectionsAsAListNotAsMarkup() throws Exception
	{
		// as ProtocolMember.getChangeCodeDetailsText gives them
		String details = "<HTML>The following sections have changed:<UL><LI>Plate/Slide</LI><LI>Protocol Info</LI>";
		AtomicReference<String> shown = new AtomicReference<>();
		AtomicReference<Integer> answer = new AtomicReference<>();
		Timer answering = new Timer(100, e -> {
			for (Window w : Window.getWindows())
			{
				if (!(w instanceof JDialog) || !w.isShowing())
					continue;
				JTextComponent text = ProgramDriver.find((JDialog) w, JTextComponent.class, null);
				try
				{
					// Reads the document's content rather than the component's text, so tags
					// appear only if they are held as literal characters.
					shown.set(text.getDocument().getText(0, text.getDocument().getLength()));
				}
				catch (Exception ex)
				{
					// A read failure is stored as text, so the assertions below print it as their
					// message.
					shown.set(ex.toString());
				}
				// Setting the option pane's value to NO closes the dialog with that answer, which
				// showDialog returns.
				ProgramDriver.find((JDialog) w, JOptionPane.class, null).setValue(Integer.valueOf(JOptionPane.NO_OPTION));
			}
		});
		answering.start();
		SwingUtilities.invokeAndWait(() -> answer.set(SaveConfirmWithDetailsDialog.showDialog(null, "New Protocol", "Save changes?", details, JOptionPane.YES_NO_CANCEL_OPTION)));
		// The timer is stopped once the dialog returns, so it answers no later dialog.
		answering.stop();
		assertEquals(JOptionPane.NO_OPTION, answer.get().intValue());
		assertTrue(shown.get(), shown.get().contains("Plate/Slide") && shown.get().contains("Protocol Info"));
		assertFalse(shown.get(), shown.get().contains("<LI>"));
	}
}
