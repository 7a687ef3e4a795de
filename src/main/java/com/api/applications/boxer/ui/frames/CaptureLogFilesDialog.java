/*
 * Wraps a StateRecorderTreePanel in a modeless dialog owned by the main window and tied to the
 * running application instance.
 */
package com.api.applications.boxer.ui.frames;

import com.api.applications.boxer.ui.panels.StateRecorderTreePanel;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.SimpleImageIcon;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JDialog;

/**
 * Help/Capture Log Files: the log capture of the standalone IncellStateRecorder inside the
 * application. The user picks the log, configuration and protocol files (and optionally an
 * instrument snapshot) and writes them to one ZIP file. Closing hides the dialog, so the same one
 * is shown again with its choices.
 */
public class CaptureLogFilesDialog extends JDialog
{
	private final StateRecorderTreePanel m_TreePanel;

	public CaptureLogFilesDialog(BoxerAppWindow parentFrame)
	{
		// The final false makes the dialog modeless, so the main window stays usable while it is
		// open.
		super(parentFrame, BaseApplication.getInstance().getApplicationName() + " Log File Capture", false);
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		// The icon is loaded from a classpath resource.
		setIconImage(SimpleImageIcon.loadImageIcon("/images/state_recorder_32.gif").getImage());

		// The panel works with the running application rather than starting one of its own.
		m_TreePanel = new StateRecorderTreePanel(parentFrame, BaseApplication.getInstance());
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(m_TreePanel, BorderLayout.CENTER);
		setSize(new Dimension(700, 500));
		// Sized to 700 by 500 before centring, so the placement uses the final size.
		setLocationRelativeTo(parentFrame);
	}
}
