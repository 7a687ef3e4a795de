/*
 * Combo box listing the configured objective lenses, whose user selections are handed to a
 * ChangeObjectiveAction item listener. Protocol and objective-lens events move the selection to
 * the protocol's objective with that listener detached, so a selection made by code does not start
 * another objective change. After such a move it may ask whether to zero the protocol's auto focus
 * channel offsets. Working events from the action pause event handling while a change runs and
 * restore the old selection when it is vetoed. The size override reports at least the preferred
 * width outside layout.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.config.DeltaVisionObjectiveLensConfigEngine;
import com.api.applications.boxer.config.DeltaVisionObjectiveLensConfigInfo;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ObjectiveLensInfo;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.CrtProtocolEvent;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.IcsScannerStatusEvent;
import com.api.applications.boxer.events.IcsScannerStatusListener;
import com.api.applications.boxer.events.LclWorkingEvent;
import com.api.applications.boxer.events.LclWorkingListener;
import com.api.applications.boxer.events.PclObjectiveLensEvent;
import com.api.applications.boxer.events.PclObjectiveLensListener;
import com.api.applications.boxer.ui.actions.ChangeObjectiveAction;
import com.api.applications.boxer.ui.frames.panels.IProtocolEditorWizardUI;
import com.api.ui.UIUtility;

import java.awt.Dimension;
import java.awt.event.MouseEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;

public class ObjectiveComboBox extends JComboBox<DeltaVisionObjectiveLensConfigInfo>
    implements LclWorkingListener<ObjectiveLensInfo>, IcsScannerStatusListener, CrtProtocolListener, PclObjectiveLensListener
{
    private ChangeObjectiveAction m_ObjectiveAction;
    /**
     * False while the action reports WORKING, so events caused by its own change are ignored.
     */
    private boolean m_IsListening = true;
    /**
     * Cleared during protocol-switch handling so loading another protocol never brings up the
     * offset prompt.
     */
    private boolean m_CheckOffsets = true;
    /**
     * True only inside doLayout; getSize uses it to give the layout the real size.
     */
    private boolean layingOut;

    public ObjectiveComboBox( IProtocolEditorWizardUI context )
    {
        super( new DefaultComboBoxModel() );
        _buildComboBox( context );
        // Any non-null tooltip registers the box with the tool tip manager; the text shown comes
        // from getToolTipText(MouseEvent).
        setToolTipText( " " ); // activates tool tip manager
        EventNotifier.addCrtProtocolEventListener( this );
        EventNotifier.addPclObjectiveLensEventListener( this );
    }

    @Override
    public String getToolTipText( MouseEvent event )
    {
        // Gives an empty string when nothing is selected; otherwise the selected lens's toString.
        if ( this.getModel() != null && this.getModel().getSelectedItem() != null )
        {
            return this.getModel().getSelectedItem().toString();
        }
        return "";
    }

    /**
     * Unregisters this box from the action's working events and from the event notifier; call it
     * when the box is discarded.
     */
    public void cleanup()
    {
        this.m_ObjectiveAction.LocalWorkingEvents.removeEventListener( this );
        EventNotifier.removePropertyListener( "current.protocol", this );
        EventNotifier.removePropertyListener( "protocol.objectiveLensInfo", this );
    }

    private void _buildComboBox( IProtocolEditorWizardUI context )
    {
        setMaximumSize( new Dimension( 1000, UIUtility.getDefaultWidgetHeight() ) );


        // Populate objectives
        @SuppressWarnings( "unchecked" )
        DefaultComboBoxModel<DeltaVisionObjectiveLensConfigInfo> model = (DefaultComboBoxModel<DeltaVisionObjectiveLensConfigInfo>) this.getModel();
        // On the first build the model is new, so this is null and the else branch below selects
        // null.
        Object selectedObjective = model.getSelectedItem();
        model.removeAllElements();

        for ( DeltaVisionObjectiveLensConfigInfo objectiveLensInfo : DeltaVisionObjectiveLensConfigEngine.getInstance().getDVObjectiveLensConfigList() )
        {
            model.addElement( objectiveLensInfo );
        }

        // A previous selection that is no longer in the list falls back to index 1, the second
        // entry.
        if ( selectedObjective != null && model.getIndexOf( selectedObjective ) < 0 )
        {
            // If the current selection was deleted then select the item at index 1.
            this.setSelectedIndex( 1 );
        } else
        {
            // Otherwise select the current
            this.setSelectedItem( selectedObjective );
        }

        // The action is added only after the initial selection, so filling the model does not
        // trigger an objective change.
        m_ObjectiveAction = new ChangeObjectiveAction();
        this.m_ObjectiveAction.LocalWorkingEvents.addEventListener( this );
        this.addItemListener( m_ObjectiveAction );
    }

    /**
     * Updates objective combobox that fires for changes to global current protocol.
     *
     * @param event
     */
    @Override
    public void evtCrtProtocol( CrtProtocolEvent event )
    {
        if ( m_IsListening && event.isFromCurrentProtocol() )
        {
            m_CheckOffsets = false;
            // Passes on the event's consumed flag; with m_CheckOffsets off no offset prompt
            // appears either way.
            _setObjectiveComboBoxSelection( event.getProtocol().getObjectiveLensInfo(), event.isConsumed() );
            m_CheckOffsets = true;
        }
    }

    @Override
    public void evtPclObjectiveLens( PclObjectiveLensEvent event )
    {
        if ( m_IsListening &&
             event.isFromCurrentProtocol() &&
             event.getReason() == PclObjectiveLensEvent.Reason.NEW_OBJECTIVE )
        {
            // After this call the event is marked consumed, so other objective boxes that receive
            // it later pass consumed as true and skip the offset prompt.
            _setObjectiveComboBoxSelection( event.getObjectiveLensInfo(), event.isConsumed() );
            // This event is for the other objective list(s), but doesn't need to be vetoed
            event.setConsumed( true );
        }
    }

    @Override
    public void evtLclWorking( LclWorkingEvent<ObjectiveLensInfo> des )
    {
        if ( des.getState() == LclWorkingEvent.State.VETOED )
        {
            // A vetoed change puts back the lens carried by the event, and because consumed is
            // false the offset prompt may follow.
            _setObjectiveComboBoxSelection( des.getArg(), false );
        } else
        {
            // Any state other than VETOED or WORKING turns listening back on.
            m_IsListening = des.getState() != LclWorkingEvent.State.WORKING;
        }
    }


    private void _setObjectiveComboBoxSelection( ObjectiveLensInfo objectiveLensInfo, boolean consumed )
    {
        @SuppressWarnings( "unchecked" )
        DefaultComboBoxModel<DeltaVisionObjectiveLensConfigInfo> model = (DefaultComboBoxModel<DeltaVisionObjectiveLensConfigInfo>) this.getModel();
        // Select current objective in ComboBox
        int id = objectiveLensInfo.getId();
        // Looks up the configured entry by id; if it is not in the model, getIndexOf returns -1
        // and setSelectedIndex(-1) clears the selection.
        DeltaVisionObjectiveLensConfigInfo info = DeltaVisionObjectiveLensConfigEngine.getInstance().getDeltaVisionObjectiveLensConfigInfoById( id );
        // Detaching the action around setSelectedIndex keeps this selection made by code from
        // being handled as a user change.
        this.removeItemListener( m_ObjectiveAction );
        this.setSelectedIndex( model.getIndexOf( info ) );
        this.addItemListener( m_ObjectiveAction );

        // After an objective change, offer to reset the auto focus channel offsets.
        AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
        // Prompts only outside protocol switches, for an event not already consumed, and when the
        // protocol has non-zero offsets.
        if ( m_CheckOffsets && !consumed && AutoOffsetButton.nonZeroOffsets( protocol ) )
        {
            String msg = "<HTML>The objective lens has been changed. The current auto focus offsets may now be incorrect.<BR>It is recommended that you remove the offsets.<BR><BR>Reset the auto focus channel offsets to 0?";
            int answer = JOptionPane.showConfirmDialog( null, msg, "Remove Auto-Offsets", JOptionPane.YES_NO_OPTION );
            // 0 is JOptionPane.YES_OPTION; on Yes every wavelength's focus offset becomes 0 and
            // channel-list listeners are told to refresh.
            if ( answer == 0 )
            {
                for ( Wavelength waveLength : protocol.getWavelengths() )
                {
                    waveLength.setFocusOffset_um( 0 );
                }
                EventNotifier.notifyPclChannelListListeners();
            }
        }
    }

    @Override
    public void evtIcsScannerStatus( IcsScannerStatusEvent des )
    {
        // no op
    }

    @Override public void doLayout()
    {
        try
        {
            layingOut = true;
            // The finally block clears the flag even if layout throws, so getSize does not stay
            // stuck returning the real size.
            super.doLayout();
        }
        finally
        {
            layingOut = false;
        }
    }

    @Override public Dimension getSize()
    {
        Dimension dim = super.getSize();
        if ( !layingOut )
        {
            final Dimension prefSize = getPreferredSize();
            // Component.getSize returns a new Dimension, so widening it does not resize the box;
            // for example, a real width of 120 and a preferred width of 180 give 180 outside
            // layout and 120 during it.
            dim.width = Math.max( dim.width, prefSize.width );
        }
        return dim;
    }
}
