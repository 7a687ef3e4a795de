/*
 * A non-modal dialog that lists the tests on the left and shows the chosen test's description and
 * a properties box on the right. Selecting a test updates the description and the Run button. Run
 * hands the typed properties to the test and starts a new TestRunner, so the dialog stays
 * responsive while the test runs.
 */
package com.api.applications.boxer.ui.test;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.ComponentRepository;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Lists the tests of the running application. The selected test's description is shown; Run sets
 * the test up from the properties typed in and runs it in the background.
 */
public class IncellTestDialog extends JDialog {

	/**
	 * A fixed list holding one SnapshotChannelTest; the same instance is used for every run.
	 */
	private final JList<IIncellTest> m_TestList;
	private final JEditorPane m_Description = new JEditorPane("text/html", "");
	private final JTextArea m_Args = new JTextArea(4, 30);
	private final JButton m_RunButton = new JButton("Run");

	public IncellTestDialog(BoxerAppWindow owner, String title) {
		// false makes the dialog non-modal, so the main window stays usable while a test runs.
		super(owner, title, false);
		m_TestList = new JList<IIncellTest>(new IIncellTest[] { new SnapshotChannelTest() });
		m_TestList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_Description.setEditable(false);

		JPanel argsPanel = new JPanel(new BorderLayout());
		argsPanel.add(new JLabel("Properties (key=value, one a line):"), BorderLayout.NORTH);
		argsPanel.add(new JScrollPane(m_Args), BorderLayout.CENTER);

		JPanel right = new JPanel(new BorderLayout());
		right.add(new JScrollPane(m_Description), BorderLayout.CENTER);
		right.add(argsPanel, BorderLayout.SOUTH);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton closeButton = new JButton("Close");
		buttons.add(m_RunButton);
		buttons.add(closeButton);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(m_TestList), right), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);

		m_TestList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				IIncellTest test = m_TestList.getSelectedValue();
				m_Description.setText(test != null ? test.getDescription() : "");
				// Scrolls the description back to the top after its text changes.
				m_Description.setCaretPosition(0);
				// Run is enabled only while a test is selected.
				m_RunButton.setEnabled(test != null);
			}
		});
		m_RunButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				_runSelectedTest();
			}
		});
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Hides the dialog instead of disposing of it, so the selection and the typed
				// properties remain when it is shown again.
				setVisible(false);
			}
		});

		// Called after the listener is added, so the listener fills in the first test's
		// description and enables Run.
		m_TestList.setSelectedIndex(0);
		setPreferredSize(new Dimension(700, 450));
		pack();
		setLocationRelativeTo(owner);
	}

	private void _runSelectedTest() {
		IIncellTest test = m_TestList.getSelectedValue();
		if (test == null) {
			return;
		}
		if (test instanceof SnapshotChannelTest) {
			// The snapshot test clicks within the plate view, so it needs the view's bounds.
			Component plateView = ComponentRepository.getSharedInstance().get("PlateViewer");
			// When no component is registered as PlateViewer, the field keeps whatever it held.
			// The rectangle starts at 0,0, so the bounds are in the view's own coordinates.
			if (plateView != null) {
				((SnapshotChannelTest) test).m_PlateViewBounds = new Rectangle(0, 0, plateView.getWidth(), plateView.getHeight());
			}
		}
		// The properties are set on the event dispatch thread before the worker starts, so exec
		// sees them.
		test.setArgs(m_Args.getText());
		// A SwingWorker runs only once, so each run needs a new TestRunner.
		new TestRunner(test).execute();
	}
}
