/*
 * Puts a MergeImageStacksPanel in a modeless dialog shared by the whole application and created on
 * first use. Both the close box and the panel's Cancel button only hide the dialog. The same
 * panel, with whatever it holds, is therefore shown again next time.
 */
package com.api.applications.boxer.ui.dialogs;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.MergeImageStacksPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

/**
 * Application/Merge Image Stacks: the merge tool of the standalone MergeImageStacksTool inside
 * the application. Cancel hides the dialog instead of ending the program.
 */
public class MergeImageStacksDialog extends JDialog
{
	private static MergeImageStacksDialog s_Instance = null;

	/**
	 * Created on the first call, owned by the main window when it exists.
	 */
	public static synchronized MergeImageStacksDialog getSharedInstance()
	{
		if (s_Instance == null)
		{
			// The owner is null when the main window is not ready yet, and it stays so because the
			// dialog is built once.
			s_Instance = new MergeImageStacksDialog(BoxerAppWindow.isReady() ? BoxerAppWindow.getSharedInstance() : null);
		}
		return s_Instance;
	}

	private MergeImageStacksDialog(BoxerAppWindow mainFrame)
	{
		// false makes the dialog modeless, so the main window stays usable while the merge tool is
		// open.
		super(mainFrame, "Merge Image Stacks", false);
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		setLayout(new BorderLayout());
		MergeImageStacksPanel panel = new MergeImageStacksPanel();
		panel.getCancelButton().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Hides without disposing, matching HIDE_ON_CLOSE.
				setVisible(false);
			}
		});
		add(panel, BorderLayout.CENTER);
		pack();
		setLocationRelativeTo(mainFrame);
	}
}
