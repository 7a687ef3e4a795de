/*
 * Gates editing of the current acquisition protocol behind the main window's access state, the
 * user role and a protocol password. actionPerformed uses the admin-lock and password restrictions
 * to decide whether to refuse, unlock at once, or open the nested modal PasswordDialog. The dialog
 * checks the typed text, can strip the password for administrators, and reports through
 * EventNotifier. Both share m_PasswordValidationSucceed: the action clears it before showing the
 * dialog and the dialog sets it on a match, so isPasswordValidationSucceed reflects the last
 * attempt once actionPerformed has returned.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.data.AccessState;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.events.PclLockStateEvent;
import com.api.applications.boxer.managers.PasswordManager;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.iwl.util.GuiUtil;
import com.api.ui.UIUtility;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import com.api.applications.boxer.IncellConstants;

public class AccessProtocolAction extends AbstractAction
{
    private BoxerAppWindow m_MainFrame = null;

    /**
     * Built once per action and reused for every attempt, so clean() must run before each showing
     * or the previous entry and Reset visibility would carry over.
     */
    private PasswordDialog m_PasswordDialog = null;

    /**
     * Result of the latest access attempt: false while a password is still required or was not
     * matched (including Cancel), true after a direct unlock or a matching password.
     */
    private boolean m_PasswordValidationSucceed = false;

    public AccessProtocolAction(BoxerAppWindow iMainFrame)
    {
        super();
        m_MainFrame = iMainFrame;
        // The dialog is created only after m_MainFrame is assigned, because clean() and the
        // dialog's handlers read it.
        m_PasswordDialog = new PasswordDialog(m_MainFrame);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Read once up front; null means no protocol is loaded, in which case the password paths
        // below open no dialog and the flag stays false.
        AcquisitionProtocol currentProto = ProtocolConfig.getCurrentProtocol();
        AccessState eAccess = m_MainFrame.getAccessState();

        // The admin-lock case is checked before the plain password case; when neither restriction
        // applies the method does nothing.
        if( eAccess.isAdminLockRestricted() )
        {
            // Only the Administrator and Default roles get past a protocol locked by an
            // administrator; for example an Analyst on such a protocol gets the error and returns
            // before any password prompt.
            if( !m_MainFrame.getRole().equals("Administrator") //$NON-NLS-1$				
                    && !m_MainFrame.getRole().equals("Default") //$NON-NLS-1$				
                    && m_MainFrame.getCurrentProtocolType() == IncellConstants.CURRENT_PROTOCOL_TYPE_LOCKED_BY_ADMIN )
            {
                JOptionPane.showMessageDialog(m_MainFrame, "Protocol was locked by administrator.", //$NON-NLS-1$			
                        "Error Message", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$

                return;
            }
            
            if( eAccess.isPasswordRestricted() )
            {
                // Cleared before showing so that a Cancel or wrong entries leave it false; the
                // dialog is modal, so setVisible(true) blocks until it is disposed and the flag
                // then holds the outcome.
                m_PasswordValidationSucceed = false;
                if( currentProto != null )
                {
                    m_PasswordDialog.clean();
                    m_PasswordDialog.setVisible(true);
                }
            }
            else
            {
                // No password is needed here, so access is granted directly, listeners are told
                // the protocol was accessed, and a status message is requested from the main
                // frame.
                m_PasswordValidationSucceed = true;
                m_MainFrame.setProtocolAccessed(true);
                EventNotifier.notifyPclLockStateListeners(ProtocolConfig.getCurrentProtocol(),
                        PclLockStateEvent.Reason.PROTOCOL_ACCESSED);
                EventNotifier.notifyOthMainFrameRequestListeners(
                        OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST, "Protocol Unlocked.", //$NON-NLS-1$ //$NON-NLS-2$
                        "The protocol has been unlocked and may now be modified."); //$NON-NLS-1$
            }
        }
        else if( eAccess.isPasswordRestricted() )
        {
            m_PasswordValidationSucceed = false;

            // Without the admin lock, the Analyst role is refused outright, before any password
            // prompt.
            if( m_MainFrame.getRole().equals("Analyst") ) //$NON-NLS-1$
            {
                JOptionPane.showMessageDialog(m_MainFrame, "Analysts cannot access the protocol.", //$NON-NLS-1$

                "Error Message", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
                return;
            }

            if( currentProto != null )
            {
                m_PasswordDialog.clean();
                m_PasswordDialog.setVisible(true);
            }
        }
    }

    /**
     * Meaningful after actionPerformed returns, because by then the modal dialog has closed.
     */
    public boolean isPasswordValidationSucceed()
    {
        return m_PasswordValidationSucceed;
    }

    private class PasswordDialog extends JDialog
    {
        private JPasswordField m_JPasswordField = null;

        private final JButton m_OKButton;

        private final JButton m_CancelButton;

        private JButton m_ResetButton;

        public PasswordDialog(BoxerAppWindow iMainFrame)
        {
            // The true argument makes the dialog modal to the main frame, which is what makes
            // actionPerformed wait for the user's answer.
            super(iMainFrame, true);
            setTitle("Enter Protocol Password"); //$NON-NLS-1$
            GuiUtil.centerWindow(this, 280, 140);
            setResizable(false);

            Dimension fieldSize = new Dimension(176, UIUtility.getDefaultWidgetHeight());
            m_JPasswordField = new JPasswordField();
            m_JPasswordField.setMaximumSize(fieldSize);
            m_JPasswordField.setMinimumSize(fieldSize);
            m_JPasswordField.setPreferredSize(fieldSize);
            // Pressing Enter in the field validates the same way as clicking OK.
            m_JPasswordField.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent ie)
                {
                    _validatePassword();
                }
            });

            Dimension buttonSize = new Dimension(76, UIUtility.getDefaultWidgetHeight());
            m_ResetButton = new JButton("Reset");
            m_ResetButton.setMaximumSize(buttonSize);
            m_ResetButton.setMinimumSize(buttonSize);
            m_ResetButton.setPreferredSize(buttonSize);
            m_ResetButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    _resetPassword();
                }
            });
            
            m_OKButton = new JButton("OK"); //$NON-NLS-1$
            m_OKButton.setMaximumSize(buttonSize);
            m_OKButton.setMinimumSize(buttonSize);
            m_OKButton.setPreferredSize(buttonSize);
            m_OKButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    _validatePassword();
                }
            });

            m_CancelButton = new JButton("Cancel"); //$NON-NLS-1$
            m_CancelButton.setMaximumSize(buttonSize);
            m_CancelButton.setMinimumSize(buttonSize);
            m_CancelButton.setPreferredSize(buttonSize);
            m_CancelButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Cancel only closes the dialog; the flag keeps the false value set before it
                    // was shown.
                    dispose();
                }
            });

            Container contentPane = getContentPane();

            JPanel mainPanel = new JPanel();
            mainPanel.setBorder(GuiUtil.etchedBorder);
            mainPanel.setLayout(new BorderLayout());
            contentPane.add(mainPanel, BorderLayout.CENTER);

            JPanel panel = new JPanel();
            panel.setLayout(new FlowLayout(FlowLayout.CENTER));

            panel.setBorder(new EmptyBorder(10, 0, 0, 0));
            panel.add(new JLabel("Password:", SwingConstants.RIGHT)); //$NON-NLS-1$
            panel.add(m_JPasswordField);
            mainPanel.add(panel, BorderLayout.CENTER);

            panel = new JPanel();
            panel.setLayout(new FlowLayout(FlowLayout.RIGHT));
            panel.setBorder(new EmptyBorder(0, 26, 6, 6));
            panel.add(m_ResetButton);
            panel.add(m_OKButton);
            panel.add(m_CancelButton);
            mainPanel.add(panel, BorderLayout.SOUTH);

            // pack() sizes the dialog to the preferred sizes fixed above for the field and the
            // three buttons.
            pack();
        }

        public void clean()
        {
            // Reset is offered only to the Administrator role, and this is re-evaluated on every
            // showing because the dialog instance is reused.
            m_ResetButton.setVisible(m_MainFrame.getRole().equals("Administrator"));
            m_JPasswordField.setText(""); //$NON-NLS-1$
        }
        
        private void _resetPassword()
        {
            int choice = JOptionPane.showConfirmDialog(m_MainFrame,
                        "This will remove the current protocol's password. Continue?", "Remove Password", JOptionPane.YES_NO_OPTION);
            // Any answer other than Yes, including closing the confirmation, leaves the password
            // and the dialog untouched.
            if( choice != JOptionPane.YES_OPTION )
                return;
            
            // Closes the prompt first, then grants access and clears all three stored password
            // forms before notifying listeners, so the protocol is unlocked without any password
            // check.
            this.dispose();
            m_MainFrame.setProtocolAccessed(true);
            AcquisitionProtocol currentProto = ProtocolConfig.getCurrentProtocol();
            currentProto.setPassword(null);
            currentProto.setVerifyPassword(null);
            currentProto.setEncryptedPassword(null);
            EventNotifier.notifyPclLockStateListeners(currentProto, PclLockStateEvent.Reason.PROTOCOL_ACCESSED);
        }
        
        private void _validatePassword()
        {
            String password = new String(m_JPasswordField.getPassword());
            // The entered text is checked against the stored fingerprint, never against a stored
            // plain password.

            AcquisitionProtocol currentProto = ProtocolConfig.getCurrentProtocol();

            // Stays null when no protocol is loaded, and PasswordManager then judges the entry
            // against a null fingerprint.
            String protoFingerPrint = null;

            if( currentProto != null )
            {
                protoFingerPrint = currentProto.getEncryptedPassword();
            }

            if( PasswordManager.getSharedInstance().protocolPasswordMatches(password, protoFingerPrint) )
            {
                m_PasswordValidationSucceed = true;

                // A correct password grants access only for the Administrator or Default roles, or
                // for protocols unlocked by an admin or defined by a non-admin user; in other
                // cases the flag is set but the protocol is neither marked accessed nor announced
                // to listeners.
                if( m_MainFrame.getRole().equals("Administrator") //$NON-NLS-1$
                        || m_MainFrame.getRole().equals("Default") //$NON-NLS-1$
                        || m_MainFrame.getCurrentProtocolType() == IncellConstants.CURRENT_PROTOCOL_TYPE_UNLOCKED_BY_ADMIN
                        || m_MainFrame.getCurrentProtocolType() == IncellConstants.CURRENT_PROTOCOL_TYPE_DEFINED_BY_NONE_ADMIN_USER )
                {
                    m_MainFrame.setProtocolAccessed(true);
                    currentProto = ProtocolConfig.getCurrentProtocol();
                    EventNotifier.notifyPclLockStateListeners(currentProto,
                            PclLockStateEvent.Reason.PROTOCOL_ACCESSED);
                }

                // The verified text is kept on the protocol as both the password and the
                // verification value, next to the existing fingerprint.
                currentProto.setPassword(password);
                currentProto.setVerifyPassword(password);

                dispose();
            }
            else
            {
                // On a mismatch the dialog stays open with its text intact, so the user can retry
                // or cancel.
                JOptionPane.showMessageDialog(this, "Please try again using the correct password", //$NON-NLS-1$
                        "Invalid Password", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
            }
        }
    }
}
