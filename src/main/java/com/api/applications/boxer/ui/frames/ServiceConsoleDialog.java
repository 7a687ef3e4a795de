package com.api.applications.boxer.ui.frames;

import com.api.applications.boxer.ui.components.ServiceConsoleInternalFrameToolBar;
import com.api.applications.boxer.ui.frames.panels.IServiceConsoleUI;
import com.api.applications.boxer.ui.lookandfeel.IUISplitPane;
import com.api.applications.boxer.ui.panels.service.ServiceCommandPanel;
import com.api.applications.boxer.ui.panels.service.ServiceWavelengthPanel;
import com.api.framework.util.Debug;
import com.api.iwl.util.GuiUtil;

import java.awt.BorderLayout;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**
 * An interactive, modeless dialog used to configure IC hardware from the
 * service console.<br>
 */
public class ServiceConsoleDialog extends JDialog implements IServiceConsoleUI {
    private BoxerAppWindow m_MainFrame = null;
    /**
     * Single instance, created and set up only in getSharedInstance.
     */
    private static ServiceConsoleDialog s_Instance = null;
    private ServiceConsoleInternalFrameToolBar m_ServiceConsoleInternalFrameToolBar = null;
    private ServiceWavelengthPanel m_ServiceWavelengthPanel = null;
    private ServiceCommandPanel m_ServiceCommandPanel = null;

    /**
     * Returns the shared instance of this class.
     * 
     * @param mainframe
     *            main frame
     * @return shared instance of this class
     */
    static public synchronized ServiceConsoleDialog getSharedInstance(
        final BoxerAppWindow mainframe) {
        // The listener is added only when the instance is first created, so it is never registered
        // twice.
        if (s_Instance == null) {
            s_Instance = new ServiceConsoleDialog(mainframe);

            // When the service console dialog is deactivated, the display
            // mode is set back to the mode used before service mode.
            s_Instance.addWindowListener(new WindowListener() {
                @Override
                public void windowActivated(final WindowEvent event) {
                }

                @Override
                public void windowClosed(final WindowEvent event) {
                }

                @Override
                public void windowClosing(final WindowEvent event) {
                }

                @Override
                public void windowDeactivated(final WindowEvent event) {
                    // Runs whenever the dialog loses activation, for example when focus moves to
                    // another window while the console stays open, not only when it closes.
                    mainframe.setCurrentDisplayMode(mainframe
                        .getModeBeforeServiceMode());
                    Debug
                        .debug("current display mode was set to previous display mode.");
                }

                @Override
                public void windowDeiconified(final WindowEvent event) {
                }

                @Override
                public void windowIconified(final WindowEvent event) {
                }

                @Override
                public void windowOpened(final WindowEvent event) {
                }
            });
        }
        return s_Instance;
    }

    // SINGLETON
    private ServiceConsoleDialog(final BoxerAppWindow mainframe) {
        // Owned by the main window and non-modal, so the main window stays usable.
        super(mainframe);
        setTitle("Service Console");
        setLayout(new BorderLayout());
        m_MainFrame = mainframe;

        // Hide rather than dispose the dialog when X is clicked
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

        // Make the toolbar
        m_ServiceConsoleInternalFrameToolBar = new ServiceConsoleInternalFrameToolBar(
            m_MainFrame, this);
        // "First" is the BorderLayout page-start constraint, which places the toolbar above the
        // bordered panel.
        add(m_ServiceConsoleInternalFrameToolBar, "First");

        // Scope everything below the tool bar into a bordered JPanel
        final JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setBorder(GuiUtil.etchedBorder);
        add(panel, BorderLayout.CENTER);

        // Now stack these panels up
        m_ServiceWavelengthPanel = new ServiceWavelengthPanel(m_MainFrame,
            this);
        m_ServiceCommandPanel = new ServiceCommandPanel(m_MainFrame,
            this);
        // The wavelength panel goes on top and the command panel below.
        final JSplitPane splitPane = new IUISplitPane(JSplitPane.VERTICAL_SPLIT,
            m_ServiceWavelengthPanel, m_ServiceCommandPanel);

        // Initial height of the wavelength panel
        splitPane.setDividerLocation(220);
        panel.add(splitPane, BorderLayout.CENTER);

        // Do any final preparations
        pack();
        Debug.info(this, "Finished creating InternalFrame "
            + getClass().getName());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.api.applications.boxer.ui.frames.panels.IServiceConsoleUI#open()
     */
    // Show the dialog
    @Override
    public void open() {
        // Shows the same instance again. Because it hides on close, its state carries over between
        // openings.
        setVisible(true);
    }
}
