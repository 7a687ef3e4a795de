package com.api.applications.boxer.ui.frames;

import com.api.applications.boxer.ui.frames.panels.CleanLensInternalFramePanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

/**
 * A UI for executing a lens cleaning operation.
 */
public class CleanLensDialog extends JDialog implements ActionListener {
    /**
     * Created lazily by getSharedInstance; later calls return this same dialog and ignore their
     * mainframe argument.
     */
    private static CleanLensDialog s_Instance = null;
    private BoxerAppWindow m_MainFrame = null;
    private CleanLensInternalFramePanel m_InternalProxy = null;

    /**
     * Returns the singleton instance of this class.
     * 
     * @param mainframe
     *            main application window
     * @return the singleton instance of this class
     */
    public static synchronized CleanLensDialog getSharedInstance(
        final BoxerAppWindow mainframe) {
        if (s_Instance == null) {
            s_Instance = new CleanLensDialog(mainframe);
        }
        return s_Instance;
    }

    /**
     * Note this is a singleton class - use getSharedInstance()
     * 
     * @param mainframe
     *            main application window
     */
    public CleanLensDialog(final BoxerAppWindow mainframe) {
        // Modal, so setVisible(true) in open() blocks the caller until the dialog is hidden or
        // disposed.
        super(mainframe, true);
        m_MainFrame = mainframe;
        _init();
    }

    /**
     * Initializes the UI.
     */
    private void _init() {
        _setTitle();
        setLayout(new BorderLayout());

        // Add the content panel
        m_InternalProxy = new CleanLensInternalFramePanel(m_MainFrame);
        // The Cancel button and the window's X button both go through actionPerformed, so they
        // cancel the same way.
        m_InternalProxy.getCancelButton().addActionListener(this);
        add(m_InternalProxy);

        // Do any final preparations
        pack();

        // Respond to a click of the X button
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) {
                // Passing a null event is fine because actionPerformed only reads the panel's
                // current page.
                actionPerformed(null);
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    // Respond to cancel or close dialog
    @Override
    public void actionPerformed(final ActionEvent e) {
        // Cancel according to the page currently shown
        switch (m_InternalProxy.getCurrentPage()) {
            // Page 1 stops polling first, then finishes without rehoming.
            case 1:
                m_InternalProxy.stopPolling();
                m_InternalProxy
                    .finish(CleanLensInternalFramePanel.FinishReason.CANCEL_WITHOUT_REHOMING);
                break;
            // Page 2 finishes with rehoming.
            case 2:
                m_InternalProxy
                    .finish(CleanLensInternalFramePanel.FinishReason.CANCEL_WITH_REHOMING);
                break;
            // Pages 0 and 3 dispose the dialog without calling finish.
            case 0:
            case 3:
                dispose();
                break;
            // Any other page ignores the request, so the dialog stays open.
            default:
                break;
        }
    }

    /**
     * Sets the title.
     */
    private void _setTitle() {
        final StringBuilder builder = new StringBuilder();
        builder.append("Lens Cleaning");
        setTitle(builder.toString());
    }

    /**
     * Resets the dialog for a new lens.
     * 
     * @param magString
     *            magnification string like "20x"
     * @param lensId
     *            one-based lens id
     * @param color
     *            color of the current lens
     */
    public void reset(final String magString, final int lensId,
        final String color) {
        // Only the panel is reset. The title does not depend on the magnification, lens or color
        // passed in.
        m_InternalProxy.reset();
        _setTitle();
    }

    /**
     * Shows the UI.
     */
    public void open() {
        // The panel is opened before showing, because the modal setVisible call does not return
        // until the dialog closes.
        m_InternalProxy.open();
        setVisible(true);
    }
}
