package com.api.applications.boxer.events;

import com.api.icsconnector.data.DefinedWavelengthBase;

/**
 * Event IDs run from 0 to 6 and are compile-time constants, so they can be used as switch labels.
 * This class is not an EventObject and has no source.
 */
public class LclWavelengthDefinitionEvent {
    /*
     *  wavelength definition events
     */
    public static final int WDE_RELOAD = 0;
    public static final int WDE_NEW_FILTER_SELECTED = 1;
    public static final int WDE_DEFINED_WAVELENGTH_CREATED = 2;
    public static final int WDE_DEFINED_WAVELENGTH_DELETED = 3;
    public static final int WDE_DEFINED_WAVELENGTH_MODIFIED = 4;
    public static final int WDE_DEFINED_WAVELENGTH_SELECTED = 5;
    public static final int WDE_DEFINED_WAVELENGTH_RENAMED = 6;
    private DefinedWavelengthBase m_SourceWavelength; // from protocol filter
    private DefinedWavelengthBase m_DestWavelength; // to display filter
    private final int m_EventID;
    /**
     * Both wavelengths stay null with this constructor.
     */
    public LclWavelengthDefinitionEvent(int eventID) {
        this(eventID, null, null);
    }
    /**
     * @param pSourceWavelength  The feature to be added to the
     * LCWavelengthDefinitionEvent attribute
     */
    public LclWavelengthDefinitionEvent(int eventID, DefinedWavelengthBase pSourceWavelength) {
        // The destination wavelength stays null with this constructor.
        this(eventID, pSourceWavelength, null);
    }
    /**
     * @param pSourceWavelength  The feature to be added to the
     * LCWavelengthDefinitionEvent attribute
     * @param pDestWavelength    The feature to be added to the
     * LCWavelengthDefinitionEvent attribute
     */
    public LclWavelengthDefinitionEvent(int eventID, DefinedWavelengthBase pSourceWavelength, DefinedWavelengthBase pDestWavelength) {
        m_EventID = eventID;
        m_SourceWavelength = pSourceWavelength;
        m_DestWavelength = pDestWavelength;
    }
    /**
     * @return   The sourceWavelength, in different cases may be
     * protocoldefinition or filterDefinition.
     */
    public DefinedWavelengthBase getSourceWavelength() {
        return m_SourceWavelength;
    }
    /**
     * @return   The destWavelengthy, generaly a language dependant name
     * of thewavelength when needed.
     */
    public DefinedWavelengthBase getDestWavelength() {
        return m_DestWavelength;
    }
    /**
     * @return   The eventID.
     */
    public int getEventID() {
        return m_EventID;
    }
    public void showInfo() {
        System.out.println(" m_EventID                   = " + m_EventID);
    }
}
