/*
 * Callback that receives each LclRangeSliderEvent.
 */
package com.api.applications.boxer.events;

public interface LclRangeSliderListener
{
    public void evtLclRangeSlider(LclRangeSliderEvent evt);
}
