/*
 * Holds the state of a plate heater, made of a bottom (plate) heater and a top (lid) heater, whose
 * statuses, temperatures, set points and on-times are all pushed in through setters rather than
 * read from hardware here. The application config is captured once when the object is built, and
 * its tolerance and disconnected-signal thresholds are read on each check. isAtSetPoints and
 * getPlateHeaterStatusTable judge each heater by comparing its current reading against its set
 * point within that tolerance. The table also flags faults from the raw readings.
 * getCurrentTempMessage works from a separate pair of overall current and set-point fields.
 */
package com.api.icsconnector.hardware;

import com.api.applications.boxer.config.BoxerApplicationConfigInfo;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.framework.util.Debug;


/** Plate Heater class definition. */
public class ICPlateHeater 
{
    /**
     * setStatus takes OFF, ON or PLATE_AND_TOP_HEATER_ON; ON and PLATE_HEATER_ON_ONLY share the
     * value 1, so both select the plate-only branch. The per-heater status fields hold only OFF
     * (0) or ON (1).
     */
    public static final int PLATE_HEATER_STATUS_OFF                      = 0;
    public static final int PLATE_HEATER_STATUS_ON                       = 1;
    public static final int PLATE_HEATER_STATUS_PLATE_HEATER_ON_ONLY     = 1;
    public static final int PLATE_HEATER_STATUS_PLATE_AND_TOP_HEATER_ON  = 2;
    
    //===================
    // Instance data
    //===================
    private int             m_TopStatus = PLATE_HEATER_STATUS_OFF;
    /**
     * Set by setStatus or setBottomStatus, and read by isPlateHeaterOn to decide whether the
     * bottom heater is judged and shown.
     */
    private int             m_BottomStatus = PLATE_HEATER_STATUS_OFF;
    /**
     * Overall reading and set point used only by getCurrentTempMessage, kept apart from the top
     * and bottom pairs below.
     */
    private float           m_CurrentTemperature = -1;
    private float           m_SetPointTemperature = -1;

    /**
     * A -1 default stays in place until a reading is set; in the status table such a value is
     * below 2.0 and so shows as an electrical short.
     */
    private float           m_TopCurrentTemperature = -1;
    private float           m_TopSetPointTemperature = -1;
    private int             m_TopHeaterOnTime_sec = 0;

    private float           m_BottomCurrentTemperature = -1;
    private float           m_BottomSetPointTemperature = -1;
    private int             m_BottomHeaterOnTime_sec = 0;

    /**
     * Defaults to true; nothing in this class reads it except its getter and showInfo.
     */
    private boolean         m_PlateHeaterOnly = true;
    private BoxerApplicationConfigInfo   m_AppConfig = null;


    //========================================
    // Constructor
    //========================================
    public ICPlateHeater()
    {
        // The shared config engine must already have its app config loaded when this runs, because
        // every tolerance check later dereferences m_AppConfig.
        m_AppConfig = BoxerConfigEngine.getSharedInstance().getAppConfig();
    }

    /**
     * Are the PlateHeaters at their setPoints?
     */
    public boolean isAtSetPoints()
    {
        // A heater that is off counts as at its set point, so with both off the result is true.
        boolean bottomIsAtSetPoint = true;
        boolean topIsAtSetPoint = true;

        if (isLidHeaterOn())
        {
            float diff = getTopCurrentTemperature() - getTopSetPointTemperature();
            // Strict comparison: with a tolerance of 0.5, set point 37.0 and reading 36.6 gives
            // |−0.4| < 0.5, true; a reading of 36.5 gives exactly 0.5, false.
            topIsAtSetPoint = Math.abs(diff) < m_AppConfig.getPlateHeatingTolerance();
        }
        
        if (isPlateHeaterOn())
        {
            float diff = getBottomCurrentTemperature() - getBottomSetPointTemperature();
            bottomIsAtSetPoint = Math.abs(diff) < m_AppConfig.getPlateHeatingTolerance();
        }
        
        Debug.debug("Plate Heater TopIsAtSetPoint = " + topIsAtSetPoint + "; BottomIsAtSetPoint = " + bottomIsAtSetPoint);

        return bottomIsAtSetPoint && topIsAtSetPoint;
    }

    /**
     * Sets the status of the plate and top heaters.
     * 
     * @param status Must be one of the PLATE_HEATER_STATUS values
     */
    public void setStatus(int status)
    {
        // The assert only runs with assertions enabled; without them an unlisted value falls
        // through to the warning branch and leaves both statuses unchanged.
        assert(status == PLATE_HEATER_STATUS_OFF || status == PLATE_HEATER_STATUS_ON || status == PLATE_HEATER_STATUS_PLATE_AND_TOP_HEATER_ON);
        
        if (status == PLATE_HEATER_STATUS_OFF)
        {
            m_TopStatus = PLATE_HEATER_STATUS_OFF;
            m_BottomStatus = PLATE_HEATER_STATUS_OFF;
        }
        else if (status == PLATE_HEATER_STATUS_ON)
        {
            // Plate-only mode: the lid heater is forced off even if it was on before.
            m_TopStatus = PLATE_HEATER_STATUS_OFF;
            m_BottomStatus = PLATE_HEATER_STATUS_ON;
        }
        else if (status == PLATE_HEATER_STATUS_PLATE_AND_TOP_HEATER_ON)
        {
            m_TopStatus = PLATE_HEATER_STATUS_ON;
            m_BottomStatus = PLATE_HEATER_STATUS_ON;
        }
        else
        {
            Debug.warn("Unknown plate status");
        }
    }

    public int getTopStatus() 
    {
        return m_TopStatus;
    }

    public void setTopStatus(int m_TopStatus)
    {
        // As with setBottomStatus, any int is stored when assertions are disabled, but
        // isLidHeaterOn only treats exactly ON (1) as on.
        assert(m_TopStatus == PLATE_HEATER_STATUS_OFF || m_TopStatus == PLATE_HEATER_STATUS_ON);

        this.m_TopStatus = m_TopStatus;
    }

    public int getBottomStatus() 
    {
        return m_BottomStatus;
    }

    public void setBottomStatus(int status) 
    {
        assert(status == PLATE_HEATER_STATUS_OFF || status == PLATE_HEATER_STATUS_ON);

        this.m_BottomStatus = status;
    }

    public float getCurrentTemperature() 
    {
        return m_CurrentTemperature;
    }

    public void setCurrentTemperature(float temperature) 
    {
        this.m_CurrentTemperature = temperature;
    }

    public void setTopCurrentTemperature(float currentTemperature)
    {
        m_TopCurrentTemperature = currentTemperature;
    }

    public float getTopCurrentTemperature()
    {
        return m_TopCurrentTemperature;
    }

    public void setBottomCurrentTemperature(float currentTemperature)
    {
        m_BottomCurrentTemperature = currentTemperature;
    }

    public float getBottomCurrentTemperature()
    {
        return m_BottomCurrentTemperature;
    }

    public float getSetPointTemperature() 
    {
        return m_SetPointTemperature;
    }

    public void setSetPointTemperature(float temperature) 
    {
        this.m_SetPointTemperature = temperature;
    }

    public float getTopSetPointTemperature() 
    {
        return m_TopSetPointTemperature;
    }

    public void setTopSetPointTemperature(float temperature)
    {
        this.m_TopSetPointTemperature = temperature;
    }

    public float getBottomSetPointTemperature() 
    {
        return m_BottomSetPointTemperature;
    }

    public void setBottomSetPointTemperature(float temperature)
    {
        this.m_BottomSetPointTemperature = temperature;
    }
    /**
     * Returns whether this is a plate-heater-only configuration.
     */
    public boolean isPlateHeaterOnly()
    {
        return m_PlateHeaterOnly;
    }

    public void setPlateHeaterOnly(boolean plateHeaterOnly)
    {
        this.m_PlateHeaterOnly = plateHeaterOnly;
    }

    public boolean isPlateHeaterOn()
    {
        // Compares against ON (1), so the combined status value 2 is never stored here; setStatus
        // maps it to ON for each heater.
        return m_BottomStatus == PLATE_HEATER_STATUS_ON;
    }

    public boolean isLidHeaterOn()
    {
        return m_TopStatus == PLATE_HEATER_STATUS_ON;
    }

    public int getTopHeaterOnTime_sec()
    {
        return m_TopHeaterOnTime_sec;
    }

    public void setTopHeaterOnTime_sec(int topHeaterOnTime_sec)
    {
        m_TopHeaterOnTime_sec = topHeaterOnTime_sec;
    }

    public int getBottomHeaterOnTime_sec()
    {
        return m_BottomHeaterOnTime_sec;
    }

    public void setBottomHeaterOnTime_sec(int bottomHeaterOnTime_sec)
    {
        m_BottomHeaterOnTime_sec = bottomHeaterOnTime_sec;
    }

    /** Return an HTML table describing current heater status.
     *
     */
    public String getPlateHeaterStatusTable()
    {
        // Colors to be used in the table
        String failStyle   = "style=\"background:#FF7777\"";
        String passStyle   = "style=\"background:#77FF77\"";
        String offStyle    = "style=\"color:#888888\"";

        float bottomHeatSetPoint       = getBottomSetPointTemperature();
        float topHeatSetPoint          = getTopSetPointTemperature();
        float currentBotHeaterTemp     = getBottomCurrentTemperature();
        float currentTopHeaterTemp     = getTopCurrentTemperature();

        // Process the plate heater information
        boolean botHeaterDisconnected = currentBotHeaterTemp > m_AppConfig.getPlateHeatingSetPointDisconnectedSignal() ? true : false;
        // A reading above the configured disconnected-signal threshold is taken to mean the sensor
        // is disconnected. A reading below 2.0 °C is taken as a short, and the disconnected check
        // wins when the string is built.
        boolean topHeaterDisconnected = currentTopHeaterTemp > m_AppConfig.getPlateHeatingSetPointDisconnectedSignal() ? true : false;
        boolean botHeaterShorted      = currentBotHeaterTemp < 2.0 ? true : false;
        boolean topHeaterShorted      = currentTopHeaterTemp < 2.0 ? true : false;
        String  currentTopHeaterTempStr;
        String  currentBotHeaterTempStr;

        // Get the top heater temperature (if available)
        currentTopHeaterTempStr = String.format("%.1f", currentTopHeaterTemp);
        // The lid cell shows "---" whenever the lid heater is off, before any fault check; the
        // bottom cell has no such off case and always shows a number or a fault.
        if (!isLidHeaterOn())
        {
            currentTopHeaterTempStr = "---";
        }
        else if (topHeaterDisconnected)
        {
            currentTopHeaterTempStr = "<I>Disconnected</I>";
        }
        else if (topHeaterShorted)
        {
            currentTopHeaterTempStr = "<I>Electrical Short</I>";
        }

        // Get the bottom heater temperature (if available)
        currentBotHeaterTempStr = String.format("%.1f", currentBotHeaterTemp);
        if (botHeaterDisconnected)
        {
            currentBotHeaterTempStr = "<I>Disconnected</I>";
        }
        else if (botHeaterShorted)
        {
            currentBotHeaterTempStr = "<I>Electrical Short</I>";
        }

        // Get the number of seconds the heater has been on
        int botHeaterOnTimeSec = getBottomHeaterOnTime_sec();
        int topHeaterOnTimeSec = getTopHeaterOnTime_sec();

        // Only the local copies are zeroed for display; the stored on-time fields keep their
        // values.
        if (botHeaterDisconnected || botHeaterShorted)
        {
            // If the temperature readings indicate that the heater is no longer in a valid state,
            // reset the on time.
            botHeaterOnTimeSec = 0;
        }
        if (topHeaterDisconnected || topHeaterShorted)
        {
            // If the temperature readings indicate that the heater is no longer in a valid state,
            // reset the on time.
            topHeaterOnTimeSec = 0;
        }

        // Example: 3725 s formats as 01:02:05. Math.floorMod is a floor modulo, which gives
        // the same result as % for non-negative times.
        String bottomHeaterOnTimeStr = String.format("%02d:%02d:%02d",
                                                     (botHeaterOnTimeSec)/3600,
                                                     Math.floorMod(botHeaterOnTimeSec, 3600) / 60,
                                                     Math.floorMod(botHeaterOnTimeSec, 60));
        String topHeaterOnTimeStr    = String.format("%02d:%02d:%02d",
                                                     (topHeaterOnTimeSec)/3600,
                                                     Math.floorMod(topHeaterOnTimeSec, 3600) / 60,
                                                     Math.floorMod(topHeaterOnTimeSec, 60));
        // Display the readings in the table
        double heaterTolerance = m_AppConfig.getPlateHeatingTolerance();
        // Both flags are always computed, but they only choose the green or red cell style when
        // the row is shown.
        boolean bottomHeaterAtSetPt = Math.abs(bottomHeatSetPoint - currentBotHeaterTemp) < heaterTolerance;
        boolean topHeaterAtSetPt    = Math.abs(topHeatSetPoint - currentTopHeaterTemp) < heaterTolerance;
        String  bottomHeaterString;
        String  topHeaterString;

        // Show the Bottom Heater state
        boolean showBottomHeaterTemp = isPlateHeaterOn() && !botHeaterDisconnected && !botHeaterShorted;
        // A row that is off or faulty gets the grey text style on the whole row and no colour on
        // the current-temperature cell. For example, if the bottom heater is on and reads 36.9
        // against 37.0 with a tolerance of 0.5, its cell is green.
        String  bottomLabelAttribute = showBottomHeaterTemp ? "" : offStyle;
        String  bottomTextAttribute  = showBottomHeaterTemp ? (bottomHeaterAtSetPt ? passStyle : failStyle) : "";

        // Each row has four cells: label, set point to one decimal, current value (number or fault
        // text) and on-time; the set point is printed even when the heater is off.
        bottomHeaterString = String.format("<TR %s><TD>Bottom Heater</FONT></TD>"
                                         + "<TD align=\"right\">%.1f</TD>"
                                         + "<TD align=\"right\" %s>%s</TD>"
                                         + "<TD align=\"right\">%s</TD></TR>",
                                         bottomLabelAttribute, bottomHeatSetPoint, bottomTextAttribute,
                                         currentBotHeaterTempStr, bottomHeaterOnTimeStr);

        // Show the Top Heater state
        boolean showTopHeaterTemp = isPlateHeaterOn() && isLidHeaterOn() && !topHeaterDisconnected && !topHeaterShorted;
        // The lid row is shown as active only when both the plate heater and the lid heater are on
        // and the lid reading shows no fault.
        String  topLabelAttribute = showTopHeaterTemp ? "" : offStyle;
        String  topTextAttribute  = showTopHeaterTemp ? (topHeaterAtSetPt ? passStyle : failStyle) : "";

        topHeaterString = String.format("<TR %s><TD>Lid Heater</FONT></TD>"
                                      + "<TD align=\"right\">%.1f</TD>"
                                      + "<TD align=\"right\" %s>%s</TD>"
                                      + "<TD align=\"right\">%s</TD></TR>", topLabelAttribute,
                                        topHeatSetPoint, topTextAttribute, currentTopHeaterTempStr, topHeaterOnTimeStr);
        
        // Organize all the information into a single table
        String plateHeaterString = String.format("<TABLE border=\"1\" width=\"400\">" + 
                                    "<COL WIDTH=\"30&#37;\">" + 
                                    "<COL WIDTH=\"30&#37;\">" + 
                                    "<COL WIDTH=\"30&#37;\">" + 
                                    "<COL WIDTH=\"30&#37;\">" + 
                                    "<TR><TH></TH>" +
                                    "<TH>Set Point (&#x00b0;C)</TH>" +
                                    "<TH>Current (&#x00b0;C)</TH>" +
                                    "<TH>On Time<BR> (hh:mm:ss)</TH></TR>" +
                                   bottomHeaterString + topHeaterString + "</TABLE>");
 
        // The table text above passes through String.format with no arguments, so a literal
        // percent sign would be read as a format specifier. &#37; writes it as an HTML entity
        // instead.
        return plateHeaterString;
    }

    /**
     * Returns a detailed string based on the current location of the current temperature
     * relative to the setpoint.
     * "At Set Point", or "Above Set Point", or "Below Set Point"
     */
    public String getCurrentTempMessage()
    {
        // Readings within the tolerance on either side, including exactly at it, keep this
        // message. For example, with a tolerance of 0.5, set point 37 and reading 37.5, the
        // difference of 0.5 is not greater than 0.5, so it stays "At Set Point".
        String tempMessage = "At Set Point";

        double plateHeaterTolerance = m_AppConfig.getPlateHeatingTolerance();
        // Uses the overall current and set-point fields, not the top or bottom pairs, so the
        // caller must have set those two values.
        float currentSetPointDifference = getCurrentTemperature() - getSetPointTemperature();
        if (currentSetPointDifference > plateHeaterTolerance)
        {
            tempMessage = "Above Set Point";
        }
        else if (currentSetPointDifference < -plateHeaterTolerance)
        {
            tempMessage = "Below Set Point";
        }

        return tempMessage;
    }

    
    //============
    // Utils
    //============
    public void showInfo()
    {
        // Plain console dump of every field except the config reference, in status, overall, top,
        // bottom and mode order.
        System.out.println("m_BottomStatus        = " + m_BottomStatus);
        System.out.println("m_TopStatus           = " + m_TopStatus);
        System.out.println("m_CurrentTemperature  = " + m_CurrentTemperature);
        System.out.println("m_SetPointTemperature = " + m_SetPointTemperature);

        System.out.println("m_TopCurrentTemperature  = " + m_TopCurrentTemperature);
        System.out.println("m_TopSetPointTemperature = " + m_TopSetPointTemperature);
        System.out.println("m_TopHeaterOnTime_sec    = " + m_TopHeaterOnTime_sec);

        System.out.println("m_BottomCurrentTemperature  = " + m_BottomCurrentTemperature);
        System.out.println("m_BottomSetPointTemperature = " + m_BottomSetPointTemperature);
        System.out.println("m_BottomHeaterOnTime_sec    = " + m_BottomHeaterOnTime_sec);

        System.out.println("m_PlateHeaterOnly     = " + m_PlateHeaterOnly);
    }
}
