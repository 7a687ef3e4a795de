/*
 * Opens a standalone window that hosts a StateRecorderTreePanel for the program named in the first
 * command-line argument. main selects the Nimbus look and feel when it is installed, then builds
 * the frame on the Swing event thread. The constructor maps the display name to a preference node
 * name and exits the process for an empty or unrecognised name. Closing the window ends the whole
 * process.
 */
package com.api.applications.boxer;

import com.api.applications.boxer.ui.panels.StateRecorderTreePanel;
import com.api.framework.util.Debug;
import com.api.framework.util.RunnableWithArgs;
import com.api.framework.util.SimpleImageIcon;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class IncellStateRecorder extends JFrame {
	StateRecorderTreePanel	m_TreePanel;
	
	public IncellStateRecorder(final String programName) {
		super();

		setTitle(programName + " Log File Capture");
		setIconImage(SimpleImageIcon.loadImageIcon("/images/state_recorder_32.gif").getImage());

		// System.exit rather than dispose, so every other running thread stops along with the
		// window.
		addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
				System.exit(0);
            }
        });
		
		// An empty name arrives from main when no argument was given; the user sees an error
		// dialog and the process exits before any panel is built.
		if (programName.isEmpty()) {
			final String errorMessage = "Provide the program name (in quotes) as a command line argument.";
			JOptionPane.showMessageDialog(null, errorMessage, "Program Name Required", JOptionPane.ERROR_MESSAGE);
			Debug.warn(errorMessage);
			System.exit(0);
		}
		
		// Each of the eight accepted names maps to its own node name, and the first string is
		// passed as the panel's display name. Anything else exits, so m_TreePanel is set whenever
		// the layout code below runs.
		if (programName.equals("IN Cell Analyzer 2200")) {				
			m_TreePanel = new StateRecorderTreePanel(this, "IN Cell Analyzer 2200", "incell_analyzer_2200");
		}
		else if (programName.equals("Cytell Utility")) {
			m_TreePanel = new StateRecorderTreePanel(this, "Cytell Utility", "cytell_utility");
		}
		else if (programName.equals("Cytell Analyzer")) {
			m_TreePanel = new StateRecorderTreePanel(this, "Cytell Analyzer", "cytell_analyzer");
		}
		else if (programName.equals("IN Cell Analyzer 6000")) {
			m_TreePanel = new StateRecorderTreePanel(this, "IN Cell Analyzer 6000", "incell_analyzer_6000");			
		}
		else if (programName.equals("IN Cell Analyzer 2000")) {
			m_TreePanel = new StateRecorderTreePanel(this, "IN Cell Analyzer 2000", "incell_analyzer_2000");			
		}
		else if (programName.equals("IN Cell Analyzer 2500")) {
			m_TreePanel = new StateRecorderTreePanel(this, "IN Cell Analyzer 2500", "incell_analyzer_2500");			
		}
		else if (programName.equals("Cell DIVE")) {
			m_TreePanel = new StateRecorderTreePanel(this, "Cell DIVE", "cell_dive");			
		}
		else if (programName.equals("IN Cell Analyzer 6500")) {
			m_TreePanel = new StateRecorderTreePanel(this, "IN Cell Analyzer 6500", "incell_analyzer_6500");			
		}
		else {
			Debug.warn("Unrecognized application name: " + programName);
			System.exit(0);
		}
		
		Container	contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(m_TreePanel, BorderLayout.CENTER);
		
		// pack sizes the frame from getPreferredSize, which fixes it at 700 by 500 pixels.
		pack();
	}
	
	@Override
	public Dimension getPreferredSize() {
		return new Dimension(700, 500);
	}

	/**
	 * Main program for the IncellStateRecorder
	 * 
	 * @param argv 				an array of String arguments.
	 */
	public static void main(String[] argv) {
		try {
			// Test if Nimbus is available
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				// Installs Nimbus if it is present; if setting it throws, the catch keeps the
				// default look and feel.
				if ("Nimbus".equals(info.getName())) {
					UIManager.setLookAndFeel(info.getClassName());
				}
			}
		} 
		catch (Exception e) {
			// Keep default look and feel
		}
		
		final String programName = argv.length > 0 ? argv[0] : "";
		
		// The name travels inside RunnableWithArgs and is cast back to String in run, where the
		// frame is created and shown on the event thread.
		SwingUtilities.invokeLater(new RunnableWithArgs(programName) {
			@Override
			public void run() {
				new IncellStateRecorder((String)getArgs()[0]).setVisible(true);
			}

		});
	}
}
