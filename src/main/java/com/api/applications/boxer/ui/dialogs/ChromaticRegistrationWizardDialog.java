/*
 * Keeps one shared dialog that hosts the chromatic registration wizard panel and passes open,
 * refresh and scanner-busy calls on to it. It also listens for image-processing events and uses
 * them to drive the shared ChromaticWaitingDialog through a correction run: a start event shows
 * it, progress events update its message, a cancelling event appends a notice, and a complete or
 * error event resets and hides it. Hiding the dialog tells the main window to create a new
 * protocol. The one-argument getSharedInstance must run before the no-argument one, which only
 * returns what already exists.
 */
package com.api.applications.boxer.ui.dialogs;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ImgProcessEvent;
import com.api.applications.boxer.events.ImgProcessListener;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.panels.ChromaticRegistrationWizard;
import com.api.applications.boxer.ui.frames.panels.IChromaticRegistrationWizardUI;
import com.api.framework.util.Cursors;

import java.awt.BorderLayout;
import java.awt.Point;
import java.util.List;

import javax.swing.JDialog;

public class ChromaticRegistrationWizardDialog extends JDialog implements IChromaticRegistrationWizardUI, ImgProcessListener
{
    
    /**
     * Created on the first call to the one-argument getter and never replaced, so the main window
     * given on that first call is the owner for the life of the program.
     */
    private static ChromaticRegistrationWizardDialog    s_Instance            = null;
    private BoxerAppWindow                              m_MainFrame           = null;
    /**
     * Static and set only once, so the first open places the dialog relative to the main frame and
     * later opens leave it wherever it was last moved.
     */
    static private boolean                              located               = false;
    private ChromaticRegistrationWizard                 m_InternalProxy       = null;
    
    public synchronized static ChromaticRegistrationWizardDialog getSharedInstance(BoxerAppWindow mainWindow)
    {
        // Synchronized so that two threads cannot each create an instance; on later calls the
        // mainWindow argument is ignored.
        if (null == s_Instance)
        {
            s_Instance = new ChromaticRegistrationWizardDialog(mainWindow);
        }
        return s_Instance;
    }
    
    public static ChromaticRegistrationWizardDialog getSharedInstance()
    {
        // The assert is checked only when assertions are enabled; otherwise this returns null
        // until the one-argument getter has run, and callers such as ChromaticWaitingDialog.lockUI
        // depend on that having happened.
        assert s_Instance != null;
        return s_Instance;
    }
    
    private ChromaticRegistrationWizardDialog(BoxerAppWindow mainWindow)
    {
        super(mainWindow);
        m_MainFrame = mainWindow;
        _init();
        
        // Registered once, because only one instance is ever built, and it keeps receiving events
        // while the dialog is hidden.
        EventNotifier.addImgProcessEventListener(this);
    }
    
    private void _init()
    {
        _setTitle();
        setLayout(new BorderLayout());
        m_InternalProxy = new ChromaticRegistrationWizard(this, m_MainFrame);
        add(m_InternalProxy, BorderLayout.CENTER);
        // Sizes the dialog to the wizard panel's preferred size, so the panel must be added first.
        pack();
    }
    
    @Override
    public void setVisible(boolean b)
    {
        // JDialog's default close action hides the window through setVisible(false), so closing
        // the window also creates a new protocol, and so does a hide call on a dialog that is
        // already hidden.
        if (!b)
        {
            m_MainFrame.createNewProtocol();
        }
        super.setVisible(b);
    }
    
    @Override
    public void evtImgProcess(ImgProcessEvent t)
    {
        // Fetched on every event, so the first event of any kind creates the waiting dialog.
        ChromaticWaitingDialog chromaticWaitingDialog = ChromaticWaitingDialog.getInstance();
        if (t.getEventID() == ImgProcessEvent.EID_CHROMATIC_CORRECTION_START)
        {
            // show the waiting dialog
            @SuppressWarnings("unchecked") List<String> message = (List<String>) t.getValue();
            // for chromatic correction, only first message
            chromaticWaitingDialog.setMessage(message.get(0));
            // The start event's value must be a non-empty List of String; an empty list makes
            // get(0) throw before the dialog is shown.
            chromaticWaitingDialog.setVisible(true);
        }
        else if (t.getEventID() == ImgProcessEvent.EID_CHROMATIC_CORRECTION_COMPLETE || t.getEventID() == ImgProcessEvent.EID_CHROMATIC_CORRECTION_ERROR)
        {
            // hide the waiting dialog
            chromaticWaitingDialog.reset();
            // Resetting before hiding re-enables Cancel and undoes the UI lock left by a
            // cancellation, so the wizard's close button works again.
            chromaticWaitingDialog.setVisible(false);
        }
        else if (t.getEventID() == ImgProcessEvent.EID_CHROMATIC_CORRECTION_PROGRESS)
        {
            // progress message: lens index and channel
            @SuppressWarnings("unchecked") List<Object> message = (List<Object>) t.getValue();
            // The value is read as [lens index, channel], and the int cast needs an Integer in
            // slot 0; for example, [2, "Red"] gives "Lens 2, Channel Red" on the second line.
            String msg = String.format("<HTML>Generating Chromatic Correction<BR>Lens %d, Channel %s", (int) message.get(0), message.get(1));
            chromaticWaitingDialog.setMessage(msg);
        }
        else if (t.getEventID() == ImgProcessEvent.EID_CHROMATIC_CORRECTION_CANCELLING)
        {
            // cancellation in progress
            String msg = chromaticWaitingDialog.getMessage();
            // The cancelling event carries a null value, so the text is built from the message
            // already shown; each further cancelling event appends the notice again.
            msg += "<BR><BR>Cancelling...Will cancel as soon as possible.<BR><BR>This may take a few minutes. <B>Please wait.";
            chromaticWaitingDialog.setMessage(msg);
        }
        
    }
    
    private void _setTitle()
    {
        setTitle("Chromatic Correction");
    }
    
    @Override
    public void open()
    {
        if (!located)
        {
            // getLocationOnScreen needs the main frame to be showing; for example, a frame at
            // (100, 200) places this dialog at (150, 300).
            Point pt = m_MainFrame.getLocationOnScreen();
            setLocation(pt.x + 50, pt.y + 100);
            located = true;
        }
        // The wizard panel is opened before the dialog becomes visible, so it is ready when it
        // first appears.
        m_InternalProxy.open();
        setVisible(true);
    }
    
    @Override
    public void refresh()
    {
        m_InternalProxy.refresh();
    }
    
    @Override
    public void setScannerBusy()
    {
        // The wait cursor is set before the panel is marked busy, and restoring it in
        // setScannerAvailable happens after the panel is updated, so the cursor covers the whole
        // busy period.
        setCursor(Cursors.WAIT_CURSOR);
        m_InternalProxy.setScannerBusy();
    }
    
    @Override
    public void setScannerAvailable()
    {
        m_InternalProxy.setScannerAvailable();
        setCursor(Cursors.DEFAULT_CURSOR);
    }
}
