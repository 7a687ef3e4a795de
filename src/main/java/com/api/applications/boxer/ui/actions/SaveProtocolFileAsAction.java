/*
 * Validates and saves the current acquisition protocol through the shared SaveProtocolFileAction.
 * Excluded fields are applied and GUI edits are pulled into the protocol before validation, so the
 * check sees what the user entered. A successful save clears admin-lock state across the protocol
 * editor, analysis UI and any full-screen ocular window, sets the protocol type from the user's
 * role and updates the title. A failed validation shows the action's report instead.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.PclLockStateEvent;
import com.api.applications.boxer.ui.components.BoxerToolBarData;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.FullScreenOcularViewWindow;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import com.api.applications.boxer.IncellConstants;

public class SaveProtocolFileAsAction extends AbstractAction {
    private final BoxerAppWindow m_MainFrame;
    
    public SaveProtocolFileAsAction(BoxerAppWindow mainFrame) {
        m_MainFrame = mainFrame;
    }
    
    public void actionPerformed(ActionEvent e) {
        AcquisitionProtocol p = ProtocolConfig.getCurrentProtocol();
        
        // Nothing happens when no protocol is current.
        if (p != null) {
            BoxerActions.getSharedInstance(m_MainFrame).getSaveProtocolFileAction().applyExcludedFieldsToProtocol(p);
            BoxerAppWindow.getProtocolEditorWizardUI().retrieveProtocolInfoFromGui();
            int validity = BoxerActions.getSharedInstance(m_MainFrame).getSaveProtocolFileAction().validateProtocol(p, SaveProtocolFileAction.Reason.SAVE_PROTOCOL_ACTION);
            
            // 0 means valid. 1 is titled as incomplete and any other value as invalid, and both
            // show the report from the same validation.
            if (validity == 0) {
                boolean was_saved                     =
                	BoxerActions.getSharedInstance(m_MainFrame).getSaveProtocolFileAction().saveProtocolToFile(p, true, true);
                
                // A false result leaves lock state, title and change codes untouched.
                if (was_saved) {
                    // notify corresponding event notifiers about protocol being saved
                    EventNotifier.notifyPclLockStateListeners(p, PclLockStateEvent.Reason.PROTOCOL_SAVED);
                    BoxerAppWindow.getProtocolEditorWizardUI().unlockUI();
                    BoxerAppWindow.getProtocolEditorWizardUI().getDescriptionCardPanel().setProtocolLockedByAdmin(false);  
                    BoxerAppWindow.getProtocolEditorWizardUI().getDescriptionCardPanel().clearPasswordFields();  
                    BoxerToolBarData.getInstance().setEnableSaveProtocolButton(true);
                    BoxerAppWindow.getAnalysisUI().unlockUI();
                    FullScreenOcularViewWindow fsovw = BoxerToolBarData.getInstance().getFullScreenOcularViewWindow();
                    if (fsovw != null) {
                        fsovw.getWavelengthChooserPanel().unlockUI();
                    }
                    // This is an exact, case-sensitive role match; every other role is recorded as
                    // a protocol defined by a non-admin user.
                    if (m_MainFrame.getRole().equals("Administrator")) {
                        m_MainFrame.setCurrentProtocolType(IncellConstants.CURRENT_PROTOCOL_TYPE_UNLOCKED_BY_ADMIN);
                    } else {
                        m_MainFrame.setCurrentProtocolType(IncellConstants.CURRENT_PROTOCOL_TYPE_DEFINED_BY_NONE_ADMIN_USER);
                    }
                    m_MainFrame.setOriginalProtocolIsLockedByAdmin(false); 
                    BoxerAppWindow.getProtocolEditorWizardUI().getDescriptionCardPanel().resetFieldsModified();
                    m_MainFrame.setTitle(p.getNameP(), p.getFileP());
                // Cleared last, after the title update, so no pending changes stay recorded once
                // the save succeeds.
                p.clearChangeCodes();
                }
            }
            else {
                JOptionPane.showMessageDialog(
                	m_MainFrame,
                	BoxerActions.getSharedInstance(m_MainFrame).getSaveProtocolFileAction().getReport().toString(),
                    ((validity == 1)? "The protocol is incomplete." : "The protocol is invalid."),
                    JOptionPane.INFORMATION_MESSAGE
               );
            }
        }
    }
}
