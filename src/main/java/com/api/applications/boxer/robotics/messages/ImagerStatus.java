package com.api.applications.boxer.robotics.messages;

import com.api.applications.boxer.robotics.RoboticsControlDialog;
import com.api.applications.boxer.robotics.RoboticsStateMachine;
import com.api.framework.applications.BaseApplication;
import com.api.iwl.util.CommonUtil;

import java.text.DecimalFormat;
import java.util.Vector;

import javax.swing.text.NumberFormatter;

/**
 * Status message sent as an m:ImagerStatus XML fragment held in m_SoapMessage. The constructor and
 * the setters for fields that appear in it rebuild the whole fragment at once. Each change costs a
 * full rebuild, and the fragment always carries the latest values.
 */
public class ImagerStatus extends RoboticsMessage
{
    /**
     * Field values below are what the first message carries before any setter runs.
     */
    private String                      m_PlateStatus                           = "LOADED";
    private String                      m_LampStatus                            = "READY";
    private int                         m_LampSecondsUntilReady                 = 0;
    private String                      m_PlateHeaterStatus                     = "OFF";
    private float                       m_PlateHeaterTargetTemperature          = 25.0f;
    private float                       m_PlateHeaterCurrentTemperature         = 10.0f;
    private int                         m_ImagerState                           = 0;
    private String                      m_LastImageStackFolderPath              = "unknown";
    private String                      m_ProtocolStatus;
    private Vector                      m_ProtocolList                          = null;         // Vector<String> names of acquisition protocols.
    private NumberFormatter             m_TemperatureFormatter                  = null;

    /**
     * The formatter and the list must exist before _createMessage runs, because building the
     * message formats both temperatures and reads the list. Calling it earlier would hit null
     * fields.
     */
    public ImagerStatus()
    {
        // create temperature formatter (one decimal place required)
        m_TemperatureFormatter = new NumberFormatter(new DecimalFormat("###########0.0"));
        // The pattern keeps at least one integer digit and one decimal place, so 25.0f is written
        // as "25.0" and 0.5f as "0.5".
        m_TemperatureFormatter.setValueClass(float.class);

        // create list
        m_ProtocolList = new Vector();

        // create the message.
        _createMessage();
    }

    /**
     * Return the status of the plate, as reported by Plate.
     * 
     * @return PlateStatus
     */
    public String getPlateStatus()
    {
        return Plate.getPlateStatus();
    }// end getPlateStatus()

    /**
     * Set the status of the plate.
     * 
     * @param plateStatus plate status.
     */
    public void setPlateStatus(String plateStatus)
    {
        m_PlateStatus = plateStatus;
        _createMessage( );
    }// end setPlateStatus()

    /**
     * Return the lamp status.
     * 
     * @return LampStatus
     */
    public String getLampStatus()
    {
        return m_LampStatus;
    }// end getLampStatus()

    /**
     * Set the lamp status.
     * 
     * @param lampStatus lamp status.
     */
    public void setLampStatus(String lampStatus)
    {
        m_LampStatus = lampStatus;
        _createMessage( );
    }// end setLampStatus()

    /**
     * Return the number of seconds until the lamp will be ready.
     * 
     * @return LampSecondsUntilReady.
     */
    public int getLampSecondsUntilReady()
    {
        return m_LampSecondsUntilReady;
    }// end getLampSecondsUntilReady()

    /**
     * Set the number of seconds until the lamp will be ready.
     * 
     * @param secondsUntilReady seconds until ready.
     */
    public void setLampSecondsUntilReady(int secondsUntilReady)
    {
        // Stored as given with no range check. The number reaches m:SecondsUntilReady only when
        // the lamp element is included.
        m_LampSecondsUntilReady = secondsUntilReady;
        _createMessage( );
    }// end setLampSecondsUntilReady()

    /**
     * Return the plate heater status.
     * 
     * @return PlateHeaterStatus
     */
    public String getPlateHeaterStatus()
    {
        return m_PlateHeaterStatus;
    }// end getPlateHeaterStatus()

    /**
     * Set the plate heater status.
     * 
     * @param plateHeaterStatus plate heater status.
     */
    public void setPlateHeaterStatus(String plateHeaterStatus)
    {
        m_PlateHeaterStatus = plateHeaterStatus;
        _createMessage( );
    }// end setPlateHeaterStatus()

    /**
     * Return the plate heater target temperature.
     * 
     * @return PlateHeaterTargetTemperature
     */
    public float getPlateHeaterTargetTemperature()
    {
        return m_PlateHeaterTargetTemperature;
    }// end getPlateHeaterTargetTemperature()

    /**
     * Set the plate heater target temperature.
     * 
     * @param targetTemperature target temperature.
     */
    public void setPlateHeaterTargetTemperature(float targetTemperature)
    {
        // Written with one decimal place when the message is built, so 37f goes out as "37.0".
        m_PlateHeaterTargetTemperature = targetTemperature;
        _createMessage( );
    }// end setPlateHeaterTargetTemperature()

    /**
     * Return the plate heater current temperature.
     * 
     * @return PlateHeaterCurrentTemperature
     */
    public float getPlateHeaterCurrentTemperature()
    {
        return m_PlateHeaterCurrentTemperature;
    }// end getPlateHeaterCurrentTemperature()

    /**
     * Set the plate heater current temperature.
     * 
     * @param currentTemperature current temperature.
     */
    public void setPlateHeaterCurrentTemperature(float currentTemperature)
    {
        m_PlateHeaterCurrentTemperature = currentTemperature;
        _createMessage( );
    }// end setPlateHeaterCurrentTemperature()

    /**
     * Set the imager state.
     * 
     * @param imagerState
     */
    public void setImagerState(int imagerState)
    {
        // Sent as a plain integer inside m:ImagerState/m:Number and also shown by toString.
        m_ImagerState = imagerState;
        _createMessage( );
    }// end setImagerState()

    /**
     * Get the imager state.
     * 
     */
    public int getImagerState()
    {
        return m_ImagerState;
    }// end getImagerState()

    /**
     * Set the path of the last image stack acquired by the instrument.
     *
     * @param imageStackFolderPath image stack folder path.
     */
    public void setLastImageStack(String imageStackFolderPath)
    {
        m_LastImageStackFolderPath = imageStackFolderPath;
        _createMessage( );
    }// end setLastImageStack()

    /**
     * Get the path of the last image stack acquired by the instrument.
     *
     */
    public String getLastImageStack()
    {
        return m_LastImageStackFolderPath;
    }// end getLastImageStack()

    /**
     * Set the list of names of available acquisition protocols on the instrument.
     * </p> The parameter is a Vector of String objects.
     *
     * @param acquisitionProtocolNamesVector vector of protocol names
     */
    public void setProtocolList(Vector acquisitionProtocolNamesVector)
    {
        // Keeps the caller's Vector itself, not a copy. Each element must be a String, or building
        // the message throws ClassCastException. Later edits to that Vector reach the message only
        // on the next rebuild.
        m_ProtocolList = acquisitionProtocolNamesVector;
        _createMessage( );
    }// end setProtocolList()

    /**
     * Get the list of names of available acquisition protocols on the instrument.
     */
    public Vector getProtocolList()
    {
        // Returns the stored Vector, so changing it does not rebuild the message.
        return m_ProtocolList;
    }// end getProtocolList()

    /**
     * Return stringified version of the object.
     * 
     * @return toString result.
     */
    @Override
    public String toString()
    {
        // Message name followed by the numeric state, so state 2 gives the name plus " (2)".
        return getMessageNameFromTag("m:ImagerStatus") + " (" + m_ImagerState + ")";
    }// end toString().

    /**
     * Pack the object into a SOAP message.
     */
    private void _createMessage()
    {
        // open envelope and message objects.
        m_SoapMessage = "<m:ImagerStatus>";

        // add plate.
        m_SoapMessage = m_SoapMessage + _createPlateSoapMessage( );

        // The lamp element is added only when BaseApplication.isBoxer() is true. Otherwise the
        // fragment goes straight from Plate to PlateHeater. The order of appends here is the
        // element order the receiver sees.
        if ( BaseApplication.isBoxer( ) )
        {
            // add lamp.
            m_SoapMessage = m_SoapMessage + _createLampSoapMessage( );
        }

        // add plate heater.
        m_SoapMessage = m_SoapMessage + _createPlateHeaterSoapMessage( );

        // add imager state.
        m_SoapMessage = m_SoapMessage + _createImagerStateSoapMessage( );

        // add last image stack path.
        m_SoapMessage = m_SoapMessage + _createLastImageStackSoapMessage( );

        // add protocol list.
        m_SoapMessage = m_SoapMessage + _createProtocolListSoapMessage( );

        // Protocol validity comes last. Unlike the other parts, it is recomputed from live state
        // on every build rather than taken from a stored field.
        m_SoapMessage = m_SoapMessage + _createProtocolStatusMessage( );

        // close envelope and message objects and set message.
        m_SoapMessage = m_SoapMessage + "</m:ImagerStatus>";
    }// end _createMessage().

    /**
     * Create and return the <Plate>...</Plate> SOAP message.
     * 
     * @return message created.
     */
    private String _createPlateSoapMessage()
    {
        // Status text is taken from getPlateStatus() at build time.
        return "<" + "m:Plate" + ">" + "<" + "m:Status" + ">" + getPlateStatus() + "</" + "m:Status" + ">"
                        + "</" + "m:Plate" + ">";
    }// end _createPlateSoapMessage()

    /**
     * Create and return the <ImagerState>...</ImagerState> SOAP message.
     *
     * @return message created.
     */
    private String _createImagerStateSoapMessage()
    {
        return "<" + "m:ImagerState" + ">" + "<" + "m:Number" + ">" + m_ImagerState + "</" + "m:Number" + ">" + "</"
                        + "m:ImagerState" + ">";
    }// end _createImagerStateSoapMessage()

    /**
     * Create and return the <LastImageStack>...</LastImageStack> SOAP message.
     *
     * @return message created.
     */
    private String _createLastImageStackSoapMessage()
    {
        return "<" + "m:LastImageStack" + ">" + m_LastImageStackFolderPath + "</" + "m:LastImageStack" + ">";
    }// end _createLastImageStackSoapMessage()

    /**
     * Create and return the <Lamp>...</Lamp> SOAP message.
     * 
     * @return message created.
     */
    private String _createLampSoapMessage()
    {
        // The seconds value goes out as a plain integer beside the lamp status text.
        return "<" + "m:Lamp" + ">" + "<" + "m:Status" + ">" + m_LampStatus + "</" + "m:Status" + ">" + "<"
                        + "m:SecondsUntilReady" + ">" + m_LampSecondsUntilReady + "</" + "m:SecondsUntilReady"
                        + ">" + "</" + "m:Lamp" + ">";
    }// end _createLampSoapMessage()

    /**
     * Create and return the <PlateHeater>...</PlateHeater> SOAP message.
     * 
     * @return message created.
     */
    private String _createPlateHeaterSoapMessage()
    {
        // The same formatter serves both temperatures, so target and current always share the
        // one-decimal layout.
        String plateHeaterTemperature;

        // pack the message.
        String message = "<" + "m:PlateHeater" + ">" + "<" + "m:Status" + ">" + m_PlateHeaterStatus + "</"
                        + "m:Status" + ">";

        // create plate heater target temperature string.
        plateHeaterTemperature = CommonUtil.getRequiredFloatFormatString(
                m_PlateHeaterTargetTemperature, m_TemperatureFormatter);

        // add plate heater target temperature.
        message = message + "<" + "m:TargetTemperature" + ">" + plateHeaterTemperature + "</"
                        + "m:TargetTemperature" + ">";

        // create plate heater current temperature string.
        plateHeaterTemperature = CommonUtil.getRequiredFloatFormatString(
                m_PlateHeaterCurrentTemperature, m_TemperatureFormatter);

        // add plate heater current temperature.
        message = message + "<" + "m:CurrentTemperature" + ">" + plateHeaterTemperature + "</"
                        + "m:CurrentTemperature" + ">";

        // close the plate heater object and return.
        return message + "</" + "m:PlateHeater" + ">";
    }// end _createPlateHeaterSoapMessage()

    /**
     * Create and return the <ProtocolList>...</ProtocolList> SOAP message.
     * 
     * @return message created.
     */
    private String _createProtocolListSoapMessage()
    {
        // pack the message.
        String message = "<m:ProtocolList>";

        // add protocol list.
        if ( (m_ProtocolList != null) && (m_ProtocolList.size( ) > 0) )
        {
            // protocol name
            String protocol_name;

            // A null or empty list skips this loop and yields an empty m:ProtocolList element.
            for ( int protocol_i = 0; protocol_i < m_ProtocolList.size( ); protocol_i++ )
            {
                // get protocol name.
                protocol_name = (String) m_ProtocolList.elementAt(protocol_i);

                // add protocol (XML-encoded).
                message = message + "<m:Protocol>" + _xmlEncode(protocol_name) + "</" + "m:Protocol" + ">";

            } // end protocol for loop.
        } // end protocol list exists if.

        // close the protocol list object and return.
        return message + "</m:ProtocolList>";
    }// end _createProtocolListSoapMessage()

    /**
     * Show info.
     */
    public void showInfo()
    {
        // Debug dump to standard output. Temperatures use the same formatter as the message.
        System.out.println("m_PlateStatus                   = " + m_PlateStatus);
        System.out.println("m_LampStatus                    = " + m_LampStatus);
        System.out.println("m_LampSecondsUntilReady         = " + m_LampSecondsUntilReady);
        System.out.println("m_PlateHeaterStatus             = " + m_PlateHeaterStatus);
        System.out
                        .println("m_PlateHeaterTargetTemperature  = "
                                        + CommonUtil.getRequiredFloatFormatString(
                                                m_PlateHeaterTargetTemperature, m_TemperatureFormatter));
        System.out
                        .println("m_PlateHeaterCurrentTemperature = "
                                        + CommonUtil.getRequiredFloatFormatString(
                                                m_PlateHeaterCurrentTemperature, m_TemperatureFormatter));
        System.out.println("m_ImagerState                   = " + m_ImagerState);
        System.out.println("m_LastImageStackFolderPath      = " + m_LastImageStackFolderPath);
        System.out.println("m_ProtocolList :");
        for ( int protocol_i = 0; protocol_i < m_ProtocolList.size( ); protocol_i++ )
        {
            String protocol_name;// name of protocol
            protocol_name = (String) m_ProtocolList.elementAt(protocol_i);
            System.out.println(protocol_name);
        }
    }// end showInfo()

    public String getProtocolStatus()
    {
        return m_ProtocolStatus;
    }

    public void setProtocolStatus(String protocolStatus)
    {
        m_ProtocolStatus = protocolStatus;
    }

    /**
     * Result is "true" only when the robotics control dialog exists and the state machine reports
     * a valid protocol, and "false" otherwise. It overwrites m_ProtocolStatus on each build, so a
     * value from setProtocolStatus lasts only until the next rebuild.
     */
    private String _createProtocolStatusMessage()
    {

        if ( RoboticsControlDialog.getRoboticsControlDialog( ) != null )
        {
            m_ProtocolStatus = String.valueOf(RoboticsStateMachine.getSharedInstance( ).isProtocolValid( ));
        }
        else
        {
            m_ProtocolStatus = String.valueOf(false);
        }
        // This m:Protocol sits directly under m:ImagerStatus and holds m:Status. Protocol names
        // also use m:Protocol, but inside m:ProtocolList, so readers must tell them apart by
        // parent element.
        return "<" + "m:Protocol" + ">" + "<" + "m:Status" + ">" + m_ProtocolStatus + "</" + "m:Status"
                        + ">" + "</" + "m:Protocol" + ">";
    }

}// end class ImagerStatus
