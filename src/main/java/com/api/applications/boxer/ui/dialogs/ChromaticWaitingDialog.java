/*
 * Provides the one shared waiting dialog shown during a chromatic correction run, sized and
 * centred on the screen, with a Cancel button below the inherited working panel. Pressing Cancel
 * sets ChromaticRegistrationManager.IsCancelRequested, disables the button, locks the main window
 * and the wizard dialog, and broadcasts a cancelling event that the wizard dialog turns into an
 * appended message. reset() re-enables the button and removes the lock; the wizard dialog calls it
 * when the run completes or fails. Locking and unlocking go through
 * ChromaticRegistrationWizardDialog.getSharedInstance(), so the wizard dialog must exist first.
 */
package com.api.applications.boxer.ui.dialogs;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ImgProcessEvent;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.utils.ChromaticRegistrationManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class ChromaticWaitingDialog extends WaitingDialog implements ActionListener
{
    private JPanel                                      m_FirstRowPanel;
    protected JButton                                   m_CancelButton;
    private static ChromaticWaitingDialog               s_Instance                         = null;
    /**
     * Has no handlers of its own; registering it makes a visible glass pane receive mouse events
     * in place of the components beneath it. The same instance must be used for adding and
     * removing, or the removal would not find it.
     */
    private MouseAdapter    m_mouseAdapter = new MouseAdapter()
    {
    };
    
    /**
     * Created on first use with the main window's shared instance as owner.
     */
    public static ChromaticWaitingDialog getInstance()
    {
        if (null == s_Instance)
        {
            s_Instance = new ChromaticWaitingDialog(BoxerAppWindow.getSharedInstance());
        }
        return s_Instance;
    }
    
    private ChromaticWaitingDialog(JFrame frame)
    {
        super(frame);
        // Keeps the waiting dialog above the wizard dialog, which it locks while a cancellation is
        // pending.
        setAlwaysOnTop(true);
    }
    
    public void reset()
    {
        // m_CancelButton is created in init(), so this relies on init() having run. Unlocking when
        // no lock is in place does no harm, because removing a listener that was never added does
        // nothing.
        m_CancelButton.setEnabled(true);
        lockUI(false);
    }
    
    @Override
    protected void init()
    {
        super.init();
        // The fixed size is clamped to the inherited screen size, then centred; on a 1920x1080
        // screen dialogTop is (1920-320)/2 = 800 and dialogLeft is (1080-180)/2 = 450.
        int dialogWidth = 320;
        int dialogHeight = 180;
        
        if (dialogWidth >= screen.width)
        {
            dialogWidth = screen.width;
        }
        if (dialogHeight >= screen.height)
        {
            dialogHeight = screen.height;
        }
        int dialogTop = (screen.width - dialogWidth) / 2;
        int dialogLeft = (screen.height - dialogHeight) / 2;
        setSize(dialogWidth, dialogHeight);
        // dialogTop is passed as the x coordinate and dialogLeft as the y coordinate, and these
        // bounds replace the size set just before.
        setBounds(dialogTop, dialogLeft, dialogWidth, dialogHeight);
        
        m_FirstRowPanel = new JPanel();
        m_FirstRowPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        m_CancelButton = new JButton("Cancel");
        m_CancelButton.addActionListener(this);
        m_CancelButton.setToolTipText("Cancel the chromatic correction measurement.");
        m_FirstRowPanel.add(m_CancelButton);
        // WorkingPanel comes from WaitingDialog; the Cancel row sits along its bottom edge.
        WorkingPanel.add(m_FirstRowPanel, BorderLayout.SOUTH);
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // start the cancellation process
        ChromaticRegistrationManager.IsCancelRequested = true;
        // Disabled so that the cancel request and the lock happen once per run; only reset()
        // enables it again.
        m_CancelButton.setEnabled(false);
        lockUI(true);
        // Sent with a null value; the wizard dialog's handler appends its notice to the message
        // already shown instead of reading the value.
        EventNotifier.notifyImgProcessListeners(new ImgProcessEvent(ImgProcessEvent.EID_CHROMATIC_CORRECTION_CANCELLING, null));
    }
    
    /**
     * Locking adds the shared adapter to both glass panes, shows the wizard dialog's glass pane
     * and makes the wizard's close button do nothing; unlocking reverses each step and restores
     * hide-on-close. Each lock adds the adapter again, so it stays balanced only while locks and
     * unlocks alternate, which the disabled Cancel button ensures.
     */
    private void lockUI(boolean _lock)
    {
        if (_lock)
        {
            BoxerAppWindow.getSharedInstance().getGlassPane().addMouseListener(m_mouseAdapter);
            ChromaticRegistrationWizardDialog.getSharedInstance().getGlassPane().addMouseListener(m_mouseAdapter);
            ChromaticRegistrationWizardDialog.getSharedInstance().getGlassPane().setVisible(true);
            ChromaticRegistrationWizardDialog.getSharedInstance().setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        }
        else
        {
            BoxerAppWindow.getSharedInstance().getGlassPane().removeMouseListener(m_mouseAdapter);
            ChromaticRegistrationWizardDialog.getSharedInstance().getGlassPane().removeMouseListener(m_mouseAdapter);
            ChromaticRegistrationWizardDialog.getSharedInstance().getGlassPane().setVisible(false);
            ChromaticRegistrationWizardDialog.getSharedInstance().setDefaultCloseOperation(HIDE_ON_CLOSE);
        }
    }
    
}
