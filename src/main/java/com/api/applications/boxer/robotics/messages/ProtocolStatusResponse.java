/*
 * Reply sent back to the robot for a protocol-creation command: it wraps a ProtocolStatus, stamps
 * it with the request's command name, and performs no action.
 */
package com.api.applications.boxer.robotics.messages;

import com.api.applications.boxer.robotics.messages.jaxb.ProtocolStatus;

import java.util.List;

public class ProtocolStatusResponse extends ProtocolCreationExt<ProtocolStatus>
{

    public ProtocolStatusResponse(ProtocolStatus extData, ProtocolCreationExt<ProtocolStatus> row)
    {
        super(extData);
        extData.setCommandName(row.getCommandName( ));
    }

    @Override
    public String toString()
    {
        return this.getClass( ).getSimpleName( );
    }

    @Override
    protected boolean IsResponseToRobot()
    {
        // Unlike its base class, marks this message as a response to the robot.
        return true;
    };

    @Override
    public List<String> DoAction()
    {
        // do nothing
        return null;
    }

    public static enum Status
    {
        OK, ERROR
    }

}
