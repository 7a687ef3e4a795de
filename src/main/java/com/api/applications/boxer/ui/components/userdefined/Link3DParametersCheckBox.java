/*
 * Check box that marks the protocol's plate-map 3D parameters as linked across channels and stays
 * in step with link events. On a user click that turns the link on, it copies the current 3D
 * wavelength's slice count, start index and step into the shared ZDimensionParameters, then stores
 * the new linked state. Link events set the check mark from the event's parameters.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.data.protocoldesign.ZDimensionParameters;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.PclLink3DEvent;
import com.api.applications.boxer.events.PclLink3DListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

public class Link3DParametersCheckBox extends JCheckBox implements PclLink3DListener
{
    public static final String toolTip = "When selected, all appropriate channels will use the same 3D scan parameters.";

    public Link3DParametersCheckBox()
    {
        // The no-argument form is the fully wired one: selected at start, with the click handler
        // attached and registered for link events.
        this( false );
    }

    public Link3DParametersCheckBox( boolean noEventListeners )
    {
        super( "Link 3D Parameters" );
        this.setToolTipText( toolTip );
        // With noEventListeners true the box starts unselected and neither reacts to clicks nor
        // follows link events.
        if ( !noEventListeners )
        {
            setSelected( true );
            addActionListener( new ActionListener()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
                    // no protocols == nothing to do
                    if ( protocol == null || protocol.getPlateMap() == null )
                        return;

                    ZDimensionParameters dims = protocol.getPlateMap().getZdimensionsParameters();
                    Wavelength w = NonProtocolModel.getInstance().getCurrentWavelength();
                    // Values are copied only when linking and the current wavelength uses a 3D or
                    // 3D deconvolution image mode; unlinking, or a non-3D channel, changes just
                    // the linked flag.
                    if ( isSelected() && w != null &&
                         ( ImageModeConfig.isMatchingAndValid( w.getImageModeName(), ImageModeConfig.IMAGE_TYPE_3D )
                           || ImageModeConfig
                             .isMatchingAndValid( w.getImageModeName(), ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION ) ) )
                    {
                        dims.setNumber_of_slices( w.getNumZ_steps() );
                        dims.setStart_index( w.getZ_start_index() );
                        dims.setStep_um( w.getZ_step_um() );
                    }
                    dims.setLinked( Link3DParametersCheckBox.this.isSelected() );
                }
            } );
            EventNotifier.addPclLink3DEventListener( this );
        }
    }

    @Override
    public void evtPclLink3D( PclLink3DEvent event )
    {
        ZDimensionParameters dp = event.getZDimensionParameters();
        // setSelected fires no ActionEvent, so following an event here does not rerun the copy in
        // the click handler.
        setSelected( dp.isLinked() );
    }
}
