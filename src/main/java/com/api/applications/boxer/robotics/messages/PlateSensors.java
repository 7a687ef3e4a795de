/*
 * Reports whether the sample and source plates are loaded by asking the instrument through the
 * scan manager's command interface while holding two shared locks. The constructor builds the
 * message once, so the XML is a snapshot of both sensors at construction time and does not refresh
 * later. The static getters read a single sensor on demand. Each reading yields "1" for loaded,
 * "0" for not loaded, or "UNKNOWN" when the instrument call fails.
 */
package com.api.applications.boxer.robotics.messages;

import com.api.applications.boxer.managers.ConcurrencyManager;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.icsconnector.exception.ErrorMessageException;
import com.api.icsconnector.exception.SocketConnectionLostException;
import com.api.icsconnector.exception.UnknownResponseException;
import com.api.icsconnector.managers.ScanManager;

import java.io.IOException;

public class PlateSensors extends RoboticsMessage
{
    public PlateSensors()
    {
        // create the message.
        _createMessage( );
    }

    public static String getSamplePlateSensorStatus()
    {
        return _getPlateSensorStatus("sample");
    }

    public static String getSourcePlateSensorStatus()
    {
        return _getPlateSensorStatus("source");
    }

    private static String _getPlateSensorStatus(final String plate_sensor)
    {
        // Kept as the result when the instrument call throws one of the communication errors
        // caught below.
        String status = "UNKNOWN";
        boolean isLoaded;
        final ScanManager scan_Manager = BoxerAppWindow.getSharedInstance( ).getScanManager( );
        try
        {
            // The focus-finder lock is taken before the scan-access lock and both are released in
            // reverse order in the finally block, so the sensor query cannot interleave with focus
            // finding or other scan access.
            ConcurrencyManager.s_FocusFinderLock
                            .lock(PlateSensors.class.getSimpleName( ) + ".getPlateSensorStatus");
            ConcurrencyManager.s_ScanAccessLock
                            .lock(PlateSensors.class.getSimpleName( ) + ".getPlateSensorStatus");
            // Any sensor name other than "sample" or "source" leaves isLoaded false, so the method
            // reports "0" rather than "UNKNOWN".
            isLoaded = false;
            if ( plate_sensor.equals("sample") )
            {
                isLoaded = scan_Manager.getICCommands( ).isSamplePlateLoaded( );
            }
            else if ( plate_sensor.equals("source") )
            {
                isLoaded = scan_Manager.getICCommands( ).isSourcePlateLoaded( );
            }
            status = ( isLoaded )
                            ? "1"
                            : "0";

        }
        catch ( UnknownResponseException | IOException | SocketConnectionLostException
                        | ErrorMessageException e )
        {
            // status stays UNKNOWN
        }
        finally
        {
            ConcurrencyManager.s_ScanAccessLock
                            .unlock(PlateSensors.class.getSimpleName( ) + ".getPlateSensorStatus");
            ConcurrencyManager.s_FocusFinderLock
                            .unlock(PlateSensors.class.getSimpleName( ) + ".getPlateSensorStatus");
        }
        return status;
    }

    /**
     * Return stringified version of the object.
     *
     * @return toString result.
     */
    @Override
    public String toString()
    {
        return getMessageNameFromTag("m:Plate");
    }// end toString().

    /**
     * Pack the object into a SOAP message.
     */
    private void _createMessage()
    {
        // create plate sensor message.
        m_SoapMessage = _createPlateSoapMessage( );
    }// end _createMessage().

    /**
     * Create and return the <PlateSensors>...</PlateSensors> SOAP message.
     *
     * @return message created.
     */
    private String _createPlateSoapMessage()
    {
        // Each getter takes and releases the locks on its own, so the sample and source readings
        // are two separate queries rather than one reading made under a single lock.
        return "<" + "m:PlateSensors" + ">" + "<" + "m:Sample" + ">" + getSamplePlateSensorStatus( )
                        + "</" + "m:Sample" + ">" + "<" + "m:Source" + ">" + getSourcePlateSensorStatus( )
                        + "</" + "m:Source" + ">" + "</" + "m:PlateSensors" + ">";
    }// end _createPlateSoapMessage()
}// end class PlateSensors
