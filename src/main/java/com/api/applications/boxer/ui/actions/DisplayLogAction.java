/*
 * Shows the file named by Debug.getLogPath in a non-modal dialog. actionPerformed first checks
 * that there is a log path. It then builds the dialog on first use through _createDialog and fills
 * it through _loadLog before showing it. The dialog and its text area are kept and reused on every
 * later call. Refresh calls _loadLog again, and Close only hides the dialog, so its contents stay
 * until the next load.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Help/Display Log: shows the application's current log file in a window that stays open beside
 * the main window. Refresh reads the file again.
 */
public class DisplayLogAction extends AbstractAction
{
	private BoxerAppWindow m_MainFrame = null;
	/**
	 * Built once by _createDialog and only hidden afterwards, so repeated Display Log commands
	 * reuse one window instead of stacking new ones.
	 */
	private JDialog m_LogDialog = null;
	private JTextArea m_LogText = null;

	public DisplayLogAction( BoxerAppWindow mainFrame )
	{
		m_MainFrame = mainFrame;
	}

	@Override
	public void actionPerformed( ActionEvent event )
	{
		String logPath = Debug.getLogPath();
		// Without a log file, for example when logging to a file failed, there is nothing to show.
		if ( logPath == null ) {
			JOptionPane.showMessageDialog( m_MainFrame, "The application is not logging to a file.",
					"Display Log", JOptionPane.INFORMATION_MESSAGE );
			return;
		}
		if ( m_LogDialog == null ) {
			_createDialog();
		}
		// Loaded on every call, not only at creation, so a dialog hidden earlier shows the lines
		// written since.
		_loadLog();
		m_LogDialog.setVisible( true );
	}

	private void _createDialog()
	{
		// Non-modal with the main window as owner, so the user can keep working while the log
		// stays open.
		m_LogDialog = new JDialog( m_MainFrame, "Log", false );
		m_LogText = new JTextArea();
		m_LogText.setEditable( false );
		m_LogText.setFont( new Font( Font.MONOSPACED, Font.PLAIN, 12 ) );
		JScrollPane scrollPane = new JScrollPane( m_LogText );
		scrollPane.setPreferredSize( new Dimension( 800, 500 ) );

		JButton refreshButton = new JButton( "Refresh" );
		refreshButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				_loadLog();
			}
		} );
		JButton closeButton = new JButton( "Close" );
		closeButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				m_LogDialog.setVisible( false );
			}
		} );
		JPanel buttonPanel = new JPanel( new FlowLayout( FlowLayout.TRAILING ) );
		buttonPanel.add( refreshButton );
		buttonPanel.add( closeButton );

		m_LogDialog.getContentPane().setLayout( new BorderLayout() );
		m_LogDialog.getContentPane().add( scrollPane, BorderLayout.CENTER );
		m_LogDialog.getContentPane().add( buttonPanel, BorderLayout.SOUTH );
		m_LogDialog.pack();
		m_LogDialog.setLocationRelativeTo( m_MainFrame );
	}

	/**
	 * Reads the whole log file into the text area and scrolls to its end, where the newest lines
	 * are. A file that cannot be read shows the reason instead.
	 */
	private void _loadLog()
	{
		String logPath = Debug.getLogPath();
		// The path is read again here because Refresh can run long after the check in
		// actionPerformed; without a path the text area keeps what it showed last.
		if ( logPath == null ) {
			return;
		}
		File logFile = new File( logPath );
		m_LogDialog.setTitle( "Log: " + logFile.getAbsolutePath() );
		try {
			// The whole file is read into memory at once and decoded as UTF-8.
			m_LogText.setText( new String( Files.readAllBytes( logFile.toPath() ), StandardCharsets.UTF_8 ) );
		} catch ( IOException ex ) {
			Debug.warn( this, "Failed to read the log file " + logFile.getAbsolutePath(), ex );
			m_LogText.setText( "The log file " + logFile.getAbsolutePath() + " could not be read: " + ex.getMessage() );
		}
		// Runs after both success and failure, putting the caret on the last character so the
		// scroll pane shows the end of the text.
		m_LogText.setCaretPosition( m_LogText.getDocument().getLength() );
	}
}
