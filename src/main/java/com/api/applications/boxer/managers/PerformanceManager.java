/*
 * A single instance, made on first use, holds the settings. Each setter normalizes its input and
 * changes the field under the instance lock. Then, outside that lock, it notifies listeners, but
 * only when the value really changed. Thumbnail sizes are copied in and out, so no caller shares
 * the stored Dimension. isRefreshNeeded is the one reader with a side effect: it advances the
 * image count that the refresh rate divides.
 */
package com.api.applications.boxer.managers;

import com.api.applications.boxer.config.BoxerApplicationConfigInfo;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthPerformanceSettingEvent;

import java.awt.Dimension;

/**
 * The settings that trade display detail for acquisition speed: the thumbnail sizes made during
 * acquisition and for the data review, how often the acquisition display refreshes, and how often
 * the XDCE file is written. Each change is sent to the performance setting listeners.
 */
public class PerformanceManager
{
	/** The thumbnail size that turns thumbnails off. */
	public static final Dimension THUMBNAILS_OFF = new Dimension(0, 0);
	/** The thumbnail size used when thumbnails are turned on without a size. */
	public static final Dimension THUMBNAIL_FALLBACK = new Dimension(128, 128);

	private static PerformanceManager s_Instance = null;

	private Dimension m_AcquisitionThumbnailResolution;
	private Dimension m_DataReviewThumbnailResolution;
	/** The display is refreshed for every Nth image. */
	private int m_RefreshRate = 1;
	/**
	 * Counts the images seen since the last rate change; isRefreshNeeded advances it and
	 * setRefreshRate clears it.
	 */
	private int m_RefreshCount = 0;
	/** The longest time, in seconds, between writes of the XDCE file during a scan. */
	private int m_XDCEWriteInterval = 100;
	/** Whether image files are looked up on disk before they are listed. */
	private final boolean m_UseFileExists = true;

	public static synchronized PerformanceManager getSharedInstance()
	{
		if (s_Instance == null)
			s_Instance = new PerformanceManager();
		return s_Instance;
	}

	/**
	 * The thumbnail sizes start at the configured defaults.
	 */
	private PerformanceManager()
	{
		BoxerApplicationConfigInfo config = BoxerConfigEngine.getSharedInstance().getAppConfig();
		// The sizes are read from the config engine once, when the instance is made, so later
		// config changes do not reach them.
		m_AcquisitionThumbnailResolution = new Dimension(config.getAcqThumbnailDefWidth(), config.getAcqThumbnailDefHeight());
		m_DataReviewThumbnailResolution = new Dimension(config.getDrThumbnailDefWidth(), config.getDrThumbnailDefHeight());
	}

	public synchronized Dimension getAcquisitionThumbnailResolution()
	{
		return new Dimension(m_AcquisitionThumbnailResolution);
	}

	/**
	 * A null size turns the thumbnails off.
	 */
	public void setAcquisitionThumbnailResolution(Dimension resolution)
	{
		// Copying the argument means later changes to the caller's Dimension do not change the
		// setting.
		Dimension d = (resolution == null) ? THUMBNAILS_OFF : new Dimension(resolution);
		synchronized (this)
		{
			// An unchanged size returns early, so listeners hear only of real changes.
			if (d.equals(m_AcquisitionThumbnailResolution))
				return;
			m_AcquisitionThumbnailResolution = d;
		}
		// Listeners are told outside the lock, so other threads calling the getters are not held
		// up while they run. Each listener call gets its own copy of the size.
		EventNotifier.notifyOthPerformanceSettingListeners(OthPerformanceSettingEvent.ACQUISITION_THUMBNAIL_RESOLUTION, new Dimension(d));
	}

	public synchronized Dimension getDataReviewThumbnailResolution()
	{
		return new Dimension(m_DataReviewThumbnailResolution);
	}

	/**
	 * A null size turns the thumbnails off.
	 */
	public void setDataReviewThumbnailResolution(Dimension resolution)
	{
		Dimension d = (resolution == null) ? THUMBNAILS_OFF : new Dimension(resolution);
		synchronized (this)
		{
			if (d.equals(m_DataReviewThumbnailResolution))
				return;
			m_DataReviewThumbnailResolution = d;
		}
		EventNotifier.notifyOthPerformanceSettingListeners(OthPerformanceSettingEvent.DATAREVIEW_THUMBNAIL_RESOLUTION, new Dimension(d));
	}

	public synchronized boolean isGenerateAcquisitionThumbnails()
	{
		// Dimension.equals compares width and height, so any size but 0 by 0 counts as on, even 0
		// by 10.
		return !THUMBNAILS_OFF.equals(m_AcquisitionThumbnailResolution);
	}

	public synchronized boolean isGenerateDataReviewThumbnails()
	{
		return !THUMBNAILS_OFF.equals(m_DataReviewThumbnailResolution);
	}

	public synchronized int getRefreshRate()
	{
		return m_RefreshRate;
	}

	/**
	 * Values below 1 count as 1, every image.
	 */
	public void setRefreshRate(Integer refreshRate)
	{
		// Example: null, 0 or -5 become 1, while 4 stays 4.
		int rate = (refreshRate == null || refreshRate < 1) ? 1 : refreshRate;
		synchronized (this)
		{
			if (rate == m_RefreshRate)
				return;
			m_RefreshRate = rate;
			// Restarting the count makes the very next image refresh under the new rate.
			m_RefreshCount = 0;
		}
		EventNotifier.notifyOthPerformanceSettingListeners(OthPerformanceSettingEvent.REFRESH_RATE_PROPERTY, Integer.valueOf(rate));
	}

	/**
	 * Counts the images shown: true for the first one and then for every Nth, N being the refresh
	 * rate.
	 */
	public synchronized boolean isRefreshNeeded()
	{
		// Example with rate 3: counts 0, 1, 2 and 3 give true, false, false and true.
		boolean needed = (m_RefreshCount % m_RefreshRate) == 0;
		m_RefreshCount++;
		return needed;
	}

	public synchronized Integer getXDCEWriteInterval()
	{
		return m_XDCEWriteInterval;
	}

	/**
	 * Values below 1 count as 1 second.
	 */
	public void setXDCEWriteInterval(Integer seconds)
	{
		// Example: null or 0 become 1, while 30 stays 30. Only a real change is sent on.
		int interval = (seconds == null || seconds < 1) ? 1 : seconds;
		synchronized (this)
		{
			if (interval == m_XDCEWriteInterval)
				return;
			m_XDCEWriteInterval = interval;
		}
		EventNotifier.notifyOthPerformanceSettingListeners(OthPerformanceSettingEvent.XDCE_WRITE_INTERVAL_PROPERTY, Integer.valueOf(interval));
	}

	public boolean isUseFileExists()
	{
		// The field is final and set to true, so this always returns true.
		return m_UseFileExists;
	}
}
