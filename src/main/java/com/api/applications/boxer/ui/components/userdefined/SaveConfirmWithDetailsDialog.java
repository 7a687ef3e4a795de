/*
 * Builds a modal save-confirmation dialog on a JOptionPane. The message panel can gain a toggle
 * button and a hidden, scrollable HTML view of the details. showDialog blocks until the user
 * answers, then maps the pane's value to an option constant. Toggling the details repacks the
 * window, so it grows and shrinks with the details view.
 */
package com.api.applications.boxer.ui.components.userdefined;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * Asks whether to save changes, like a confirm dialog, with a "Details" button that shows or hides
 * the list of the changes.
 */
public class SaveConfirmWithDetailsDialog
{
	/**
	 * Only the static method is used, so no instances are made.
	 */
	private SaveConfirmWithDetailsDialog()
	{
	}

	/**
	 * Shows the modal question and returns the option chosen: JOptionPane.YES_OPTION, NO_OPTION,
	 * CANCEL_OPTION (the buttons of the option type), or CLOSED_OPTION when the dialog is closed
	 * without a choice. Without details, no "Details" button is shown.
	 *
	 * @param parent the component the dialog is centred on
	 * @param title the dialog title
	 * @param message the question
	 * @param details the HTML shown under "Details"
	 * @param optionType the buttons, as for JOptionPane (YES_NO_CANCEL_OPTION and the like)
	 */
	public static int showDialog(Component parent, String title, String message, String details, int optionType)
	{
		JPanel panel = new JPanel(new BorderLayout(0, 8));
		panel.add(new JLabel(message), BorderLayout.NORTH);

		JOptionPane pane = new JOptionPane(panel, JOptionPane.QUESTION_MESSAGE, optionType);
		// The dialog is created before the details are added, which is why it has to be packed
		// again below.
		final JDialog dialog = pane.createDialog(parent, title);

		// Null or whitespace-only details add nothing: no button and no details view.
		if (details != null && !details.trim().isEmpty()) {
			// The details come as HTML (a list of the changed sections).
			JEditorPane detailsArea = new JEditorPane("text/html", details);
			detailsArea.setEditable(false);
			final JScrollPane detailsPane = new JScrollPane(detailsArea);
			// A fixed 400x150 preferred size makes long details scroll instead of stretching the
			// dialog.
			detailsPane.setPreferredSize(new Dimension(400, 150));
			// Hidden at first. It takes up room only once the toggle shows it and the window
			// repacks.
			detailsPane.setVisible(false);
			final JToggleButton detailsButton = new JToggleButton("Details >>");
			detailsButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					detailsPane.setVisible(detailsButton.isSelected());
					detailsButton.setText(detailsButton.isSelected() ? "Details <<" : "Details >>");
					// Repacks whatever window holds the button; while the dialog is showing, that
					// is the dialog.
					Window window = SwingUtilities.getWindowAncestor(detailsButton);
					if (window != null) {
						window.pack();
					}
				}
			});
			JPanel buttonRow = new JPanel(new BorderLayout());
			buttonRow.add(detailsButton, BorderLayout.WEST);
			panel.add(buttonRow, BorderLayout.CENTER);
			panel.add(detailsPane, BorderLayout.SOUTH);
			// Repacks once so the dialog fits the added button row. The hidden view takes no space
			// yet.
			dialog.pack();
		}

		dialog.setResizable(true);
		// createDialog returns a modal dialog, so setVisible blocks here until the dialog closes.
		dialog.setVisible(true);
		// Releases the native window. The pane's value stays readable afterwards.
		dialog.dispose();

		Object value = pane.getValue();
		// A button press leaves an Integer. Anything else, such as null after the window is
		// closed, becomes CLOSED_OPTION.
		return (value instanceof Integer) ? ((Integer) value).intValue() : JOptionPane.CLOSED_OPTION;
	}
}
