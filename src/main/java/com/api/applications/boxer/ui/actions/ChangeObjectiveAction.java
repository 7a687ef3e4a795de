package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.DeltaVisionObjectiveLensConfigEngine;
import com.api.applications.boxer.config.DeltaVisionObjectiveLensConfigInfo;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.FieldOffsets;
import com.api.applications.boxer.data.protocoldesign.ObjectiveLensInfo;
import com.api.applications.boxer.data.protocoldesign.PlateMap;
import com.api.applications.boxer.data.protocoldesign.PlateMapAcquisitionMode;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.LclWorkingEvent;
import com.api.applications.boxer.events.LclWorkingListener;
import com.api.applications.boxer.events.LocalEventNotifier;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.protocoleditor.TimeSeriesCardPanel;
import com.api.framework.util.Debug;
import com.api.framework.util.RunnableWithArgs;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.managers.ScanManager;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Item listener that switches the objective lens in the protocol and, when needed, in the
 * instrument.
 */
public class ChangeObjectiveAction extends Component implements ItemListener
{
	public LocalEventNotifier<LclWorkingEvent<ObjectiveLensInfo>, LclWorkingListener<ObjectiveLensInfo>> LocalWorkingEvents = new LocalEventNotifier<LclWorkingEvent<ObjectiveLensInfo>, LclWorkingListener<ObjectiveLensInfo>>(LclWorkingListener.class);
	
	/*
	 * Changes the objective lens of the given protocol.
	 */
	public static void exec_obj_change(AcquisitionProtocol curProt, DeltaVisionObjectiveLensConfigInfo lens)
	{
		// Uses a fresh instance, so no listener is registered on its LocalWorkingEvents here and
		// any VETOED event it raises goes to that empty notifier.
		new ChangeObjectiveAction().executeChange( curProt, lens );
	}
	
	/*
	 * Changes the objective lens of the current protocol.
	 */
	public void execute(DeltaVisionObjectiveLensConfigInfo lens)
	{
		//------------------------------------------------------------
		// Get access to the current acquisition protocol.
		//------------------------------------------------------------
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		// A null current protocol is logged in executeChange and nothing changes.
		executeChange(protocol, lens);
	}
	
	private void executeChange(AcquisitionProtocol curProt, DeltaVisionObjectiveLensConfigInfo lens)
	{
		if( curProt != null )
		{
			Debug.info("Objective lens being changed to: " + lens.getDescription() + "..." );
			
			// The water-lens check runs only when the application config allows LH and
			// water-immersion coexistence; the immersion type must equal "water" exactly.
			if( BoxerConfigEngine.getSharedInstance().getAppConfig().allow_lh_wi_coexist() && 
					lens.immersionType.equals("water") )
			{
				// Check if time series has LH operations when water
				// lens specified
				TimeSeriesCardPanel tsPanel = BoxerAppWindow.getProtocolEditorWizardUI().getTimeSeriesCardPanel();
				boolean hasLHInWells = false;
				// With no time point list, hasLHInWells stays false and no prompt is shown.
				if(tsPanel.getTimePointList()!=null)
					hasLHInWells = tsPanel.hasLHOperationInTimeSeries();
				
				if( hasLHInWells )
				{            		
            		int confirm = JOptionPane.showConfirmDialog(BoxerAppWindow.getSharedInstance(), 
            				"Using water immersion objective lens removes LH operations in Time Series. Continue?",  
            				"Use water type lens and remove LH operations", JOptionPane.YES_NO_OPTION);
            		
            		// Any answer other than Yes, including closing the dialog, keeps the
            		// previous lens.
            		if( confirm != JOptionPane.YES_OPTION )
            		{
            			Debug.debug(this,"choosen not to use lens: " + lens.getDescription());
	        			// Do not use water lens right now.
            			// Revert to the last objective lens used
            			ObjectiveLensInfo oli = curProt.getObjectiveLensInfo();
            			if( oli == null )
            				return;
            			
            			ICLen cam = oli.getICLen();
            			// Looks up the config entry of the protocol's current lens, so the
            			// protocol must already hold objective lens info here.
            			lens = DeltaVisionObjectiveLensConfigEngine.getInstance().getDeltaVisionObjectiveLensConfigInfoById(cam.getId());
                		Debug.info("You've choosen no, so objective lens will be changed back to: " + lens.getDescription() + "..." );

            			// Re-applies the previous lens and notifies listeners so the UI selection
            			// reverts; the instrument and s_LensChangeInProgress are left untouched.
            			_updateObjectiveInProtocol(curProt, lens);

            			// Update the ObjectiveLensInfo
                        EventNotifier.notifyPclObjectiveLensListeners(curProt, oli);
            			
                        return;
            		}
            		else
            		{
            			Debug.debug(this,"erasing the available operations in Liquid handling" );
        				// Yes path: both the LH tree and the time-series LH operations are cleared
        				// before the water lens is applied.
        				BoxerAppWindow.getProtocolEditorWizardUI().getLiquidHandingCardPanel().clearTree();
        				
        				Debug.debug(this,"erasing the LH operations in Time Series" );
        				tsPanel.clearLHOperationInTimeSeries();
            		}
				}
			}
			
			// Set before the protocol update and the hardware move; every exit below clears it
			// again.
			ScanManager.getSharedInstance().s_LensChangeInProgress = true;

			// Ensures _updateObjectiveInProtocol has existing info to copy from.
			if( curProt.getObjectiveLensInfo() == null )
			{
				// Create the object Lens Info now
				curProt.setObjectiveLensInfo( new ObjectiveLensInfo( curProt) );
			}
			
			_updateObjectiveInProtocol(curProt, lens);
			
			ObjectiveLensInfo updatedInfo = curProt.getObjectiveLensInfo();
			if( lens.getId() >= 1 && (updatedInfo == null || updatedInfo.getId() != lens.getId()) )
			{
				// The protocol kept its previous objective, so the instrument is not moved.
				ScanManager.getSharedInstance().s_LensChangeInProgress = false;
				return;
			}
			
			/*---------------------------------------------------*
			 * Ask the ScanManager for the lens actually in the  *
			 * microscope; if it is already the requested one,   *
			 * no lens change is needed.                         *
			 *---------------------------------------------------*/
			ICLen currLens = ScanManager.getSharedInstance().getCurrentLens();
			
			/* if the current lens is still the same, don't change the lens*/
			if( lens.getId() == currLens.getId() )
			{
				// Ids are compared as values; on a match the instrument is not moved, and the flag
				// is cleared here because this return skips the reset below.
				Debug.info("Requested objective lens " + currLens.getId() + " is already in place. Skipping lens change.");
				ScanManager.getSharedInstance().s_LensChangeInProgress = false;
				return;
			}

			//------------------------------------------------------------
			// Update the shared instance with the new objective.
			//------------------------------------------------------------
			ScanManager.getSharedInstance().setLensPosByID( (Integer.valueOf(lens.getId())) );
			// Cleared only after setLensPosByID has returned.
			ScanManager.getSharedInstance().s_LensChangeInProgress = false;
			Debug.info("Objective lens changed to " + currLens.getId() + " in the instrument.");
		}
		else
		{
			Debug.info("Unable to change objective lens. Acquisition protocol is null");
		}
	}
	
	@Override
	public void itemStateChanged(ItemEvent event)
	{
		// Only selections are handled. This listener sends no WORKING event, only COMPLETE, and
		// sends nothing on deselection.
		if( event.getStateChange() != ItemEvent.SELECTED )
		{
			return;
		}
		//----------------------------------------------------------------
		// Perform the change later on the event dispatch thread instead
		// of inside this event handler.
		//----------------------------------------------------------------
		SwingUtilities.invokeLater( new RunnableWithArgs((DeltaVisionObjectiveLensConfigInfo)event.getItem())
		{
			// The selected item is captured when the runnable is created and read back through
			// getArgs()[0] when it runs on the event thread.
			@Override
			public void run()
			{
				try
				{
					execute( (DeltaVisionObjectiveLensConfigInfo)getArgs()[0] );
					// Custom mode is checked after the change, against whatever protocol is
					// current at that moment.
					if( _isCustomFieldSetupMode() )
					{
						// Queued separately, so the modal message shows only after this runnable
						// finishes and COMPLETE has been sent.
						SwingUtilities.invokeLater( new Runnable()
						{
							public void run()
							{
						        JOptionPane.showMessageDialog( BoxerAppWindow.getSharedInstance(),
						        		"<HTML>Changing the objective lens magnification after customizing the field placement may result in gaps or overlap between fields." + 
						        		"<BR><BR>Use the 'Fields' page to review the field locations.<BR><BR><I>Best practice: Choose the objective lens before placing custom fields.</I>" ,
						        		"Review Custom Field Placement", JOptionPane.INFORMATION_MESSAGE );
							}
						});
					}
				}
				finally
				{
					// Sent from finally, so it also follows an exception thrown by execute.
					LocalWorkingEvents.notifyListeners( new LclWorkingEvent<ObjectiveLensInfo>( LclWorkingEvent.State.COMPLETE, (ObjectiveLensInfo)null ) );
				}
			}
		} );
	}
	
	/**
	 * True only when protocol, plate map, acquisition mode, field offsets and mode all exist and
	 * the mode equals "custom" exactly; any null gives false.
	 */
	private boolean _isCustomFieldSetupMode()
	{
		boolean isCustomMode = false;
		AcquisitionProtocol currentProtocol = ProtocolConfig.getCurrentProtocol();
		if( currentProtocol != null )
		{
			FieldOffsets fieldOffsets = null;
			PlateMap pMap = currentProtocol.getPlateMap();
				if( pMap != null )
				{
					PlateMapAcquisitionMode acquisitionMode = pMap.getAcquisitionMode();
					if( acquisitionMode != null )
					{
						fieldOffsets = acquisitionMode.getFieldOffsets();
						if( (fieldOffsets != null) && (fieldOffsets.getMode() != null) )
						{
							isCustomMode = fieldOffsets.getMode().equals( "custom" );
						}
					}
				}
		}
		return isCustomMode;
	}
	
	/**
	 * An id below 1 clears the protocol's objective. An id with no configured entry leaves the
	 * protocol unchanged and raises no event.
	 */
	private void _updateObjectiveInProtocol( AcquisitionProtocol curProt, DeltaVisionObjectiveLensConfigInfo lens)
	{
		//------------------------------------------------------------
		// Update the protocol with the new objective.
		//------------------------------------------------------------
		if( lens.getId() < 1 )
		{
			curProt.setObjectiveLensInfo( null );
		}
		else
		{
			DeltaVisionObjectiveLensConfigInfo lens_info = DeltaVisionObjectiveLensConfigEngine
			.getInstance().getDeltaVisionObjectiveLensConfigInfoById(lens.getId());
			
			// if the lens is configured
			if( lens_info != null )
			{
				// create a temporary Objective Lens Info from the old one
				ObjectiveLensInfo tempInfo = new ObjectiveLensInfo(curProt.getObjectiveLensInfo(), curProt);
				
				// set the new lens id in it
				tempInfo.setId(lens_info.getId());
				// The combination check is skipped while the main window is not ready.
				if( (!BoxerAppWindow.isReady()) ||
					(BoxerAppWindow.getSharedInstance()
					.isPlateObjectiveLAFComboValid(curProt.getDevice(), tempInfo,
					                               curProt.getLaserAutoFocus().isEnabled())) )
					{
					    // set it in the protocol
					    curProt.setObjectiveLensInfo(tempInfo);
					}
					else
					{
						// VETOED carries the unchanged objective info so listeners can restore the
						// previous selection.
						LocalWorkingEvents.notifyListeners( new LclWorkingEvent<ObjectiveLensInfo>( LclWorkingEvent.State.VETOED,
																									curProt.getObjectiveLensInfo() ) );
					}
			}
		}
	}
}
