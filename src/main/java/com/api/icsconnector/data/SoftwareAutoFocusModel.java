/*
 * Holds the chosen software auto-focus range size, which starts at large, and tells listeners when
 * setRange really changes it. The two adaptive getters turn the current size into a first-channel
 * or other-channel search range. They read that value from the shared application configuration on
 * every call, so a later configuration change shows up on the next call without any update to this
 * model. Listeners are reached only through the public LocalSAFEvents notifier, which
 * _generateEvent feeds.
 */
package com.api.icsconnector.data;

import com.api.applications.boxer.config.BoxerApplicationConfigInfo;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.events.LclSAFEvent;
import com.api.applications.boxer.events.LclSAFListener;
import com.api.applications.boxer.events.LocalEventNotifier;

public class SoftwareAutoFocusModel
{
	public enum AutoFocusRange
	{
		RangeSmall,
		RangeMedium,
		RangeLarge,
	};
	
	private AutoFocusRange m_Range;
	
	public SoftwareAutoFocusModel()
	{
		m_Range = AutoFocusRange.RangeLarge;
	}
	public AutoFocusRange getRange()
	{
		return m_Range;
	}
	
	/**
	 * The old and new values are compared by identity, so setting the current range again fires
	 * nothing. The field is written before the event goes out, so listeners calling getRange see
	 * the new value.
	 */
	public void setRange(AutoFocusRange range)
	{
		AutoFocusRange oldRange = m_Range;
		m_Range = range;
		
		if( oldRange != m_Range )
		{
			_generateEvent(m_Range);
		}
	}

	public float getAdaptiveFirstChannelRange()
	{
		float range = Float.NaN;
		
		// The adaptive auto-focus first channel search range is specified by the application configuration settings.
		BoxerApplicationConfigInfo appConfig = BoxerConfigEngine.getSharedInstance().getAppConfig();

		switch(m_Range)
		{
		case RangeSmall:
			range = appConfig.getAdaptiveSmallFirstChannelRange();
			break;
		case RangeMedium:
			range = appConfig.getAdaptiveMediumFirstChannelRange();
			break;
		case RangeLarge:
			range = appConfig.getAdaptiveLargeFirstChannelRange();
			break;
		}
		return range;
	}
	
	public float getAdaptiveOtherChannelRange()
	{
		float range = Float.NaN;
		
		// The adaptive auto-focus other channel search range is specified by the application configuration settings.
		BoxerApplicationConfigInfo appConfig = BoxerConfigEngine.getSharedInstance().getAppConfig();
		
		switch(m_Range)
		{
		case RangeSmall:
			range = appConfig.getAdaptiveSmallOtherChannelRange();
			break;
		case RangeMedium:
			range = appConfig.getAdaptiveMediumOtherChannelRange();
			break;
		case RangeLarge:
			range = appConfig.getAdaptiveLargeOtherChannelRange();
			break;
		}
		return range;
	}

	/**
	 * The event carries the SAF_METHOD_CHANGED code, this model as its source and the new range.
	 */
	private void _generateEvent(AutoFocusRange range)
	{
       LclSAFEvent event = new LclSAFEvent(LclSAFEvent.SAF_METHOD_CHANGED, this, range);
       LocalSAFEvents.notifyListeners(event);
	}
	
	/**
	 * Public notifier that _generateEvent hands each change event to; other code reaches it
	 * directly through this field.
	 */
	public LocalEventNotifier<LclSAFEvent, LclSAFListener> LocalSAFEvents = new LocalEventNotifier<LclSAFEvent, LclSAFListener>(LclSAFListener.class);
}
