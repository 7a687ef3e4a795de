/*
 * Callback that receives each LclFontChooserEvent.
 */
package com.api.applications.boxer.events;

public interface LclFontChooserListener
{
    public void evtFontChooser(LclFontChooserEvent evt);
}
