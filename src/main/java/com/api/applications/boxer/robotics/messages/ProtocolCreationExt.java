/*
 * Base for robot commands that create or edit an acquisition protocol, each wrapping a JAXB data
 * object that names the protocol. The protocol is loaded lazily from the protocol directory on the
 * first getProtocol call and then cached in m_Protocol. Subclasses change it in DoAction and call
 * save, which validates the protocol before writing it. The message sent is the data object
 * marshalled to XML inside a SOAP envelope, not a prebuilt string.
 */
package com.api.applications.boxer.robotics.messages;

import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.robotics.messages.jaxb.JaxbUtilities;
import com.api.applications.boxer.robotics.messages.jaxb.RCPCExtBase;
import com.api.applications.boxer.ui.actions.SaveProtocolFileAction;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public abstract class ProtocolCreationExt<T> extends RoboticsMessage
{
    RCPCExtBase     _data           = null;
    protected AcquisitionProtocol     m_Protocol      = null;

    public ProtocolCreationExt(RCPCExtBase data)
    {
        _data = data;
    }

    protected T data()
    {
        // The cast is unchecked: T must match the concrete RCPCExtBase subclass passed to the
        // constructor, or a ClassCastException surfaces where the caller uses the result.
        return (T)_data;
    }

    @Override
    public String toString()
    {
        return getCommandName( );
    }

    public String getCommandName()
    {
        return _data.getClass( ).getSimpleName( );
    }

    public AcquisitionProtocol getProtocol() throws Exception
    {
        // The protocol is loaded only once; later calls return the cached object even if the file
        // has changed on disk.
        if ( m_Protocol == null )
            load( );
        return m_Protocol;
    };

    @Override
    protected boolean IsResponseToRobot()
    {
        return false;
    };

    public abstract List<String> DoAction();

    protected void load() throws Exception
    {
        String protocolDir = PreferenceConfigInfo.getSharedInstance( ).getApplicationAcquisitionProtocolDir( );
        Path baseDir = Paths.get(protocolDir).toAbsolutePath( ).normalize( );
        // The name resolves against the protocol directory with a .xaqp extension; after
        // normalizing, a name such as "../x" lands outside baseDir and is rejected before any file
        // is read.
        Path protocolFile = Paths.get(protocolDir, _data.getProtocolName( ) + ".xaqp").toAbsolutePath( )
                .normalize( );
        if ( !protocolFile.startsWith(baseDir) )
        {
            throw new IllegalArgumentException("Invalid protocol name: " + _data.getProtocolName( ));
        }
        m_Protocol = ProtocolConfig.loadFile(protocolFile.toFile( ),false);

    }

    protected List<String> save() throws Exception
    {
        List<String> errors = new ArrayList<String>();
        AcquisitionProtocol ap = getProtocol( );

        SaveProtocolFileAction proAction = new SaveProtocolFileAction(BoxerAppWindow.getSharedInstance( ));
        proAction.validateProtocol(ap,SaveProtocolFileAction.Reason.SAVE_PROTOCOL_ACTION);

        // A non-empty validation report stops the method here and nothing is written; an empty
        // returned list means the save succeeded.
        if ( (proAction.getReport( ) != null) && (proAction.getReport( ).length( ) > 0) )
        {
            errors.add(proAction.getReport( ).toString( ));
            return errors;
        }

        // m_Protocol is the same object as ap, because getProtocol fills it and then returns it.
        proAction.saveWithoutPrompt(m_Protocol, true);

        if ( (proAction.getReport( ) != null) && (proAction.getReport( ).length( ) > 0) )
        {
            errors.add(proAction.getReport( ).toString( ));
        }

        return errors;
    }

    @Override
    public String getSoapMessage()
    {
        return "<?xml version=\"1.0\"?><soap:Envelope "
                                        + "xmlns:soap=\"http://www.w3.org/2001/12/soap-envelop\" "
                                        + "soap:encodingStyle=\"http://www.w3.org/2001/12/soap-encoding\">"
                + "<soap:Body>" + JaxbUtilities.toXML(_data)
                + "</soap:Body></soap:Envelope>";
    }
}
