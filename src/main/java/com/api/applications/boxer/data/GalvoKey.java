/*
 * Builds the string keys ("lensId.exFilterIndex") used to look up entries in a map of galvo
 * coordinates, turning excitation filter names into wheel indices through the shared ICScanner
 * filter set, and picks emission filter names for excitation filters. getGalvoIds walks the
 * channels in order and tries to add one key per channel. It tries the exact lens and filter key
 * first, then a fixed list of wavelength names on the same lens, then keys on the lens whose
 * magnification is 10, and otherwise the default "0 0". Every constructor that takes a name, and
 * getExName, reads the filter wheel from ICScanner.getSharedInstance().
 */
package com.api.applications.boxer.data;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.hardware.ICFilterSet;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICScanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 *
 * Key into the galvo coordinates map; its string form is "lensId.exFilterIndex".
 */
public class GalvoKey 
{
    private int m_LensId;
    private int m_WvIndex;

    /**
     * Left null by the index-based constructor; getColorPossiblyRGB then falls back to the filter
     * name read from the wheel.
     */
    private String m_ColorPossiblyRGB = null;

    /**
     * Integer.valueOf throws NumberFormatException when lensId is not a decimal integer.
     */
    public GalvoKey(String lensId, String color2) {
        this(Integer.valueOf(lensId), color2);
    }
    
    /**
     * color2 must not be null, because equals is called on it below.
     */
    public GalvoKey(int lensId, String color2) 
    {
        m_ColorPossiblyRGB = color2;
        m_LensId = lensId;
        ICFilterSet filters = ICScanner.getSharedInstance().getFilterSet();
        // "RGB" maps to the default excitation filter
        String defaultColor = "Blue";
        // Under isBlueFin() the filter wheel uses wavelength names, so "RGB" resolves to "488"
        // instead of "Blue".
        if ( BaseApplication.isBlueFin() )
            defaultColor = "488";
        // The stored colour keeps the literal "RGB", while the index comes from the default name.
        m_WvIndex = filters.getExFilterWheel().getFilterIndexByName(
            m_ColorPossiblyRGB.equals("RGB") ? defaultColor : m_ColorPossiblyRGB);
    }
    
    public GalvoKey(int lensId, int wvIndex) 
    {
        m_LensId = lensId;
        m_WvIndex = wvIndex;
    }

    public int getLensId() {
        return m_LensId;
    }

    public int getWvIndex() {
        return m_WvIndex;
    }

    public String getColorPossiblyRGB() {
        if (m_ColorPossiblyRGB == null) {
            return getExName();
        }
        return m_ColorPossiblyRGB;
    }


    public String getExName() {
        ICFilterSet filters = ICScanner.getSharedInstance().getFilterSet();

        // Reads the wheel on every call, so the name reflects the filter at m_WvIndex at that
        // moment.
        return filters.getExFilterWheel().getFilterAt(m_WvIndex).getFilterName();
    }
    
    @Override
    public String toString()
    {
        // For example, lens 3 and filter index 2 give "3.2"; galvosMap is looked up with exactly
        // this text.
        return String.valueOf(m_LensId) + "." + m_WvIndex;
    }

// ===============================================================================
    public static String getEmFilter(int excitation_filter_index, String filt_id)
    {
        // Returned unchanged when the excitation name matches none of the cases below.
        String emf = "Blue";
        ICFilterSet filterSet = ICScanner.getSharedInstance().getFilterSet();
        // The emission choice is driven by the filter name at that wheel index, not by the index
        // itself.
        String ex_filt = filterSet.getExFilterWheel().getFilterAt(excitation_filter_index).getFilterName();

        // Filter set id containing "29003369" uses its own emission mapping
        if ( filt_id!= null && filt_id.contains("29003369") )
        { if ( ex_filt.equals("UV") ) emf = "FITC";
          else if ( ex_filt.equals("Blue") ) emf = "FITC";
          else if ( ex_filt.equals("Green") ) emf = "dsRed";
          else if ( ex_filt.equals("Red") ) emf = "Cy5";
        }
        else
        { if ( ex_filt.equals("UV") ) emf = "DAPI";
          else if ( ex_filt.equals("Blue") ) emf = "FITC";
          else if ( ex_filt.equals("Green") ) emf = "dsRed";
          else if ( ex_filt.equals("Red") ) emf = "Cy5";
          // BlueFin filterwheels, which use these strings
          else if( ex_filt.equals("405") ) emf = "Blue";
          else if( ex_filt.equals("488") ) emf = "Green";
          else if( ex_filt.equals("561") ) emf = "Orange";
          else if( ex_filt.equals("562") ) emf = "Orange";
          else if( ex_filt.equals("642") ) emf = "FarRed";
        }
        return emf;
    }

// ===============================================================================
// return a list of galvo ids given a list of channels
    public static List<String> getGalvoIds(HashMap<String, GalvoCoords> galvosMap,
                                           int lensId,
                                           Vector<ChannelSetupInfo> channels )
    {
        // If an exception is thrown, the catch prints it and the list keeps only the ids added so
        // far, which the size check below then logs.
        List<String> galvoIds = new ArrayList<String>();
        try 
        {
            ICFilterSet filters = ICScanner.getSharedInstance().getFilterSet();
            
            int filtIndex;
            GalvoKey galvoKey;
            
            for (ChannelSetupInfo channel : channels)
            {
                filtIndex = filters.getExFilterWheel().getFilterIndexByName(channel.getExFilterName());
                // A negative index means the channel's excitation name is not on the wheel; a
                // status message is sent and the default key "0 0" stands in for that channel.
                if (filtIndex < 0) // couldn't find it
                {
                    String errMsg = String.format("Wavelength %s not found. Using default Galvo ID.", channel.getExFilterName());
                    EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, errMsg, null);
                    Debug.warn( errMsg );
                    galvoIds.add("0 0");
                }
                else {
                    galvoKey = new GalvoKey(lensId, filtIndex);
                    // The exact key for this lens and this channel's own filter is preferred.
                    if ( galvosMap.containsKey( galvoKey.toString() ) )
                    {
                        galvoIds.add( galvoKey.toString() );
                    }
                    else {
                        boolean foundGalvoId = false;
                        // search the other possible wavelengths on this lens ...
                        String[] wvNames = { "Blue", "Green", "Red", "UV" };
                        // The search order becomes 488, 561, 642, 405 under isBlueFin(), and is
                        // Blue, Green, Red, UV otherwise; the first name whose key is in the map
                        // wins.
                        if ( BaseApplication.isBlueFin() )
                        {
                            wvNames[0] = "488";
                            wvNames[1] = "561";
                            wvNames[2] = "642";
                            wvNames[3] = "405";
                        }
                        for (String wv : wvNames)
                        {
                            // Uses the name-based constructor, so each candidate key is built from
                            // the wheel index of that name.
                            galvoKey = new GalvoKey( lensId, wv );
                            if ( galvosMap.containsKey( galvoKey.toString() ) )
                            {
                                galvoIds.add( galvoKey.toString() );
                                foundGalvoId = true;
                                break;
                            }
                        }
                        // try the 10x lens equivalent wavelength ...
                        if (foundGalvoId == false)
                        {
                            int scopeLensId10x = -1;
                            // Takes the first lens whose magnification is within 0.0001 of 10.
                            for (ICLen lens : ICScanner.getSharedInstance().getICLenList().getLensList())
                            {
                                if ( Math.abs( 10.0f - lens.getMagnification() ) < .0001f )
                                {
                                    scopeLensId10x = lens.getId();
                                    break;
                                }
                            }
                            if ( scopeLensId10x == -1 )
                            {
                                String errMsg = "No 10X lens found. Using default key.";
                                Debug.warn( errMsg );
                                galvoIds.add("0 0");                                
                            }
                            else
                            {
                                // On the 10x lens the channel's own filter is accepted only when
                                // its name is "UV" or "405" and that key is present.
                                galvoKey = new GalvoKey( scopeLensId10x, filtIndex );
                                String exFiltName = galvoKey.getExName();
                                if ( exFiltName.equals("UV") && 
                                     galvosMap.containsKey( galvoKey.toString() ) )
                                {
                                    galvoIds.add( galvoKey.toString() );
                                    foundGalvoId = true;
                                }
                                else {
                                    galvoKey = new GalvoKey( scopeLensId10x, filtIndex );
                                    exFiltName = galvoKey.getExName();
                                    if ( exFiltName.equals("405") && 
                                         galvosMap.containsKey( galvoKey.toString() ) )
                                    {
                                        galvoIds.add( galvoKey.toString() );
                                        foundGalvoId = true;
                                    }
                                }
                                // The last fallback is Blue (or 488 under isBlueFin()) on the 10x
                                // lens, and after that "0 0".
                                if (foundGalvoId == false)
                                {
                                    wvNames = new String[]{ "Blue" };
                                    if ( BaseApplication.isBlueFin() )
                                    {
                                        wvNames[0] = "488";
                                    }

                                    galvoKey = new GalvoKey( scopeLensId10x, wvNames[0] );
                                    if ( galvosMap.containsKey( galvoKey.toString() ) )
                                    {
                                        galvoIds.add( galvoKey.toString() );
                                        foundGalvoId = true;
                                    }
                                    else {
                                        // default key is 0 0
                                        galvoIds.add("0 0");
                                    }
                                }
                            }  
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        } 
        Debug.info( String.format("Generated %d galvo ids", galvoIds.size()) );
        // A mismatch can only come from an exception cutting the loop short, because every branch
        // above adds exactly one id per channel.
        if ( galvoIds.size() != channels.size() )
        {
            Debug.warn( String.format("Number of Galvo IDS (%d) != Number of Channels (%d)", galvoIds.size(), channels.size() ) );
            for (String galvoId : galvoIds)
            {
                Debug.warn( "Galvo ID = " + galvoId );
            }
        }
        return galvoIds;
    }
    
}
