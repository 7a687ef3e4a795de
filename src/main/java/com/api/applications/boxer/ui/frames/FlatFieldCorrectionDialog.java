package com.api.applications.boxer.ui.frames;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.events.OthMainFrameRequestListener;
import com.api.applications.boxer.ui.frames.panels.FlatFieldCorrectionInternalFramePanel;
import com.api.applications.boxer.ui.frames.panels.IFlatFieldCorrectionUI;
import com.api.framework.util.RunnableWithArgs;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Tool for doing flat field correction.
 */
public class FlatFieldCorrectionDialog extends JDialog implements
        IFlatFieldCorrectionUI, OthMainFrameRequestListener {
    private BoxerAppWindow m_MainFrame = null;
    /**
     * Created on the first getSharedInstance call and reused afterwards. The first mainframe
     * passed in is kept.
     */
    private static FlatFieldCorrectionDialog s_Instance = null;

    private FlatFieldCorrectionInternalFramePanel m_InternalProxy = null;

    /**
     * Returns the shared instance of this class.
     * 
     * @param mainframe
     *            main frame
     * @return shared instance of this class
     */
    static public synchronized FlatFieldCorrectionDialog getSharedInstance(
        final BoxerAppWindow mainframe) {
        if (s_Instance == null) {
            s_Instance = new FlatFieldCorrectionDialog(mainframe);
        }
        return s_Instance;
    }

    // SINGLETON
    private FlatFieldCorrectionDialog(final BoxerAppWindow mainframe) {
        // Non-modal, so open() returns at once and refresh() runs while the dialog is already
        // visible.
        super(mainframe);
        setTitle(FlatFieldCorrectionInternalFramePanel.FLAT_FIELD_CORRECTION_FRAME_TITLE);
        setLayout(new BorderLayout());
        m_MainFrame = mainframe;
        m_InternalProxy = new FlatFieldCorrectionInternalFramePanel(mainframe);
        add(m_InternalProxy, BorderLayout.CENTER);

        // Do any final preparations
        pack();

        // Listen for close request; the dialog is hidden rather than disposed
        m_InternalProxy
            .addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(final PropertyChangeEvent evt) {
                    // Only the panel's close property hides the dialog. The instance stays alive,
                    // so getSharedInstance can show it again.
                    if (evt
                        .getPropertyName()
                        .equals(
                            "FlatFieldCorrectionInternalFramePanel.close")) {
                        setVisible(false);
                    }
                }
            });

        // Listen for mouse cursor changes.
        EventNotifier.addOthMainFrameRequestEventListener(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.api.applications.boxer.events.OthMainFrameRequestListener#evtOthMainFrameRequest
     * (com.api.applications.boxer.events.OthMainFrameRequestEvent)
     */
    // Apply mouse cursor requests (id 1) to this dialog
    @Override
    public void evtOthMainFrameRequest(final OthMainFrameRequestEvent event) {
        // Other request ids are ignored. For id 1, value 0 carries the Cursor.
        if (event.getId() == OthMainFrameRequestEvent.CURSOR_REQUEST) {
            Cursor cursor = (Cursor) event.getValue0();
            // A null cursor falls back to the default cursor.
            if (cursor == null) {
                cursor = new Cursor(Cursor.DEFAULT_CURSOR);
            }
            _setCursor(cursor);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.api.applications.boxer.ui.frames.panels.IFlatFieldCorrectionUI#open()
     */
    // Show the dialog
    @Override
    public void open() {
        // Refreshes on every open, not only the first, since the same hidden instance is reused.
        setVisible(true);
        refresh();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.api.applications.boxer.ui.frames.panels.IFlatFieldCorrectionUI#refresh()
     */
    // Refresh the dialog
    @Override
    public void refresh() {
        m_InternalProxy.refresh();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.api.applications.boxer.ui.frames.panels.IFlatFieldCorrectionUI#setScannerAvailable
     * ()
     */
    // Updates the UI to indicate the scanner is available
    @Override
    public void setScannerAvailable() {
        m_InternalProxy.setScannerAvailable();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.api.applications.boxer.ui.frames.panels.IFlatFieldCorrectionUI#setScannerBusy
     * ()
     */
    // Updates the UI to indicate the scanner is busy
    @Override
    public void setScannerBusy() {
        m_InternalProxy.setScannerBusy();
    }

    /**
     * Changes the mouse cursor to the specified cursor.
     * 
     * @param cursor
     *            the new cursor
     */
    // Set the current cursor.
    private void _setCursor(final Cursor cursor) {
        // The cursor is passed in as an argument and read back through getArgs()[0], so the call
        // can run later on another thread.
        final Runnable setCursor = new RunnableWithArgs(cursor) {
            @Override
            public void run() {
                FlatFieldCorrectionDialog.this
                    .setCursor((Cursor) getArgs()[0]);
            }
        };
        // Swing components are changed on the event dispatch thread. Calls already on it run at
        // once; calls from other threads are queued with invokeLater.
        if (SwingUtilities.isEventDispatchThread()) {
            setCursor.run();
        } else {
            SwingUtilities.invokeLater(setCursor);
        }
    }
}
