/*
 * Callback contract for receiving wavelength definition events, such as reloads, selections or
 * renames.
 */
package com.api.applications.boxer.events;

public interface LclWavelengthDefinitionListener {
    void evtLclWavelengthDefinition(LclWavelengthDefinitionEvent e);
}
