/*
 * Starts a new acquisition protocol, first offering to save the current one. actionPerformed
 * copies the editor's data into the current protocol and, if that protocol has change codes and
 * the role is not "Analyst", asks through SaveConfirmWithDetailsDialog whether to save. Yes saves
 * and then creates; No creates without saving; Cancel stops. Any other dialog result also leaves
 * the current protocol in place. _new does the creation and the switch to the assay development
 * view, and the new protocol's name is reported afterwards except when an unchanged protocol is
 * replaced.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolChange;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.ui.components.userdefined.SaveConfirmWithDetailsDialog;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class NewProtocolFileAction extends AbstractAction
{
	  private final BoxerAppWindow m_MainFrame;

	  public NewProtocolFileAction(BoxerAppWindow mainFrame)
	  {
	    m_MainFrame = mainFrame;
	  }

	  @Override
	  public void actionPerformed(ActionEvent evt)
	  {
		// Stays NO_OPTION unless the save dialog is shown; only the dialog's answer overwrites it.
		int returnVal = JOptionPane.NO_OPTION;
		
		AcquisitionProtocol acqProt = ProtocolConfig.getCurrentProtocol();

		if (null != acqProt)
		{
			// Make sure the wizard's control data is copied to the protocol
			// object's fields before checking the protocol for changes.
			BoxerActions.getSharedInstance(m_MainFrame).getSaveProtocolFileAction().applyExcludedFieldsToProtocol(acqProt);
			BoxerAppWindow.getProtocolEditorWizardUI().retrieveProtocolInfoFromGui();
			
		    // An unchanged protocol, or any protocol when the role is "Analyst", is replaced
		    // without a prompt and without the naming message.
		    if (acqProt.hasChangeCode() && !BoxerAppWindow.getSharedInstance().getRole().equals("Analyst"))
		    {
		      // Reads the first entry of getChangeCodes(false), so this relies on hasChangeCode()
		      // meaning that list has at least one entry.
		      Debug.info("Current protocol has change code " + acqProt.getChangeCodes(false).get(0).m_Name +
		                 " (before opening a new protocol).");

		      // Only at debug mode 4 are the remaining change codes, from getChangeCodes(true),
		      // written to the log.
		      if (Debug.getDebugMode() == 4)
		      {
		        for (ProtocolChange change : acqProt.getChangeCodes(true))
		        {
		          Debug.debug("    Additional change code: " + change.m_Name);
		        }
		      }

		      // The name is quoted when present: a protocol named Assay1 gives 'Save changes made
		      // to the current protocol, "Assay1" ?', and a null name gives '...current
		      // protocol?'.
		      returnVal = SaveConfirmWithDetailsDialog.showDialog(m_MainFrame,
		                                                          "New Protocol",
		                                                          "Save changes made to the current protocol" +
		                                                          (acqProt.getNameP() != null ? ", \"" + acqProt.getNameP() + "\" ?" : "?"),
		                                                          acqProt.getChangeCodeDetailsText(),
		                                                          JOptionPane.INFORMATION_MESSAGE);

		      // Cancel returns before _new, so the current protocol and view stay as they were.
		      if (returnVal == JOptionPane.CANCEL_OPTION)
		      {
		        return;
		      }
		      else if (returnVal == JOptionPane.YES_OPTION)
		      {
		        Debug.info("User chose to save existing acq protocol before creating a new protocol...");
		        // The save must come before _new, because _new replaces the current protocol that
		        // the save acts on.
		        BoxerActions.getSharedInstance(m_MainFrame).getSaveProtocolFileAction().saveWithoutPrompt(acqProt);
		        _new();
		        // Re-read because _new has installed a different current protocol; acqProt still
		        // refers to the old one.
		        AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		        JOptionPane.showMessageDialog(m_MainFrame, "The new protocol has been named \"" + protocol.getNameP() + "\".", "Started New Protocol", JOptionPane.INFORMATION_MESSAGE);
		      }
		      else if (returnVal == JOptionPane.NO_OPTION)
		      {
		        Debug.info("User chose not to save changed to existing acq protocol before creating a new protocol...");
		        _new();
		        AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		        JOptionPane.showMessageDialog(m_MainFrame, "The new protocol has been named \"" + protocol.getNameP() + "\".", "Started New Protocol", JOptionPane.INFORMATION_MESSAGE);
		      }
		    }
		    else
		    {
		      _new();
		      acqProt = ProtocolConfig.getCurrentProtocol();
		    }
		}
		else
		{
		    _new();
		    acqProt = ProtocolConfig.getCurrentProtocol();
		    JOptionPane.showMessageDialog(m_MainFrame, "The new protocol has been named \"" + acqProt.getNameP() + "\".", "Started New Protocol", JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	/**
	 * Shows the wait cursor while the protocol is created and the view is switched; the finally
	 * block restores the default cursor even if either call throws.
	 */
	private void _new()
	{
		EventNotifier.notifyOthCursorWaitListeners();
	    try
	    {
	      m_MainFrame.createNewProtocol();
	      m_MainFrame.displayAssayDevelopmentModeUI();
	    }
	    finally
	    {
	    	EventNotifier.notifyOthCursorDefaultListeners();
	    }
	}
}
