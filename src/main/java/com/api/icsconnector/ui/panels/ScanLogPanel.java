/*
 * Each refresh disables the button and opens a new SSH session in a SwingWorker. There it sends
 * the configured command, waits up to TIMEOUT_SEC for END_MARKER in the output and returns
 * everything collected. done then puts the text, or the error, into the read-only area on the
 * Swing thread and re-enables the button. The panel keeps no connection between refreshes, and
 * nothing is read until refresh is called, either by a caller or by the Refresh button.
 */
package com.api.icsconnector.ui.panels;

import com.api.framework.util.Debug;
import com.api.icsconnector.utils.SshHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/**
 * Shows a log of the instrument: the output of a command run on the instrument controller over
 * SSH, read again with Refresh.
 */
public class ScanLogPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	// marker echoed after the command, so the whole output has arrived when it shows
	private static final String END_MARKER = "END_OF_LOG_OUTPUT";
	private static final double TIMEOUT_SEC = 30;

	private final String m_HostName;
	private final String m_Command;
	private final JTextArea m_LogArea = new JTextArea();
	private final JButton m_RefreshButton = new JButton("Refresh");

	public ScanLogPanel(String hostName, String title, String command)
	{
		super(new BorderLayout());
		m_HostName = hostName;
		m_Command = command;
		setBorder(BorderFactory.createTitledBorder(title));
		m_LogArea.setEditable(false);
		m_LogArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
		add(new JScrollPane(m_LogArea), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(m_RefreshButton);
		add(buttons, BorderLayout.SOUTH);
		m_RefreshButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				refresh();
			}
		});
	}

	/**
	 * Runs the command on the instrument and shows its output.
	 */
	public void refresh()
	{
		// Disabling the button keeps a second read from starting while one runs, and done
		// re-enables it whatever the outcome. refresh touches Swing components directly, so it
		// must be called on the Swing thread.
		m_RefreshButton.setEnabled(false);
		m_LogArea.setText("Reading the log from " + m_HostName + "...");
		new SwingWorker<String, Void>()
		{
			protected String doInBackground() throws Exception
			{
				// Runs off the Swing thread. A new handler for each read means no session outlives
				// the read.
				SshHandler ssh = new SshHandler();
				ssh.setCollectOutputInfo(true);
				try
				{
					ssh.setupSSHConnectionWithPasswordAuthentication(m_HostName, "root", "ROOT_PASSWORD");
					ssh.sendCommand(m_Command);
					ssh.syncCommand(END_MARKER, TIMEOUT_SEC, null);
					return ssh.getOutputInfo();
				}
				finally
				{
					// The session is closed even if connecting or sending throws.
					ssh.disconnectSSH();
				}
			}

			protected void done()
			{
				m_RefreshButton.setEnabled(true);
				try
				{
					// get rethrows a background failure in wrapped form, so the catch below shows
					// the error instead of the log text.
					m_LogArea.setText(get());
					// Moving the caret to the end scrolls the area to the newest lines.
					m_LogArea.setCaretPosition(m_LogArea.getText().length());
				}
				catch (Exception e)
				{
					Debug.warn(ScanLogPanel.this, "Failed to read the log from " + m_HostName, e);
					m_LogArea.setText("Failed to read the log from " + m_HostName + ": " + e.getMessage());
				}
			}
		}.execute();
	}
}
