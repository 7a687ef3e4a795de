/*
 * Callback contract through which wavelength chooser events reach their observers.
 */
package com.api.applications.boxer.events;

public interface LclWavelengthChooserListener {
    void evtLclWavelengthChooser(LclWavelengthChooserEvent e);
}
