/*
 * Collects thumbnails and keeps running intensity statistics under the instance lock. Each change
 * fires a property event after the lock is released. Readers get a copied list, so they can
 * iterate while acquisition threads keep adding.
 */
package com.api.applications.boxer.data;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

/**
 * The thumbnails acquired for one channel (by index and filters) in the order they arrived, with
 * the intensity range and mean of their images. Listeners hear of each thumbnail added
 * ("ThumbnailHolder.thumbnail_added") and of the list being cleared
 * ("ThumbnailHolder.list_cleared").
 */
public class ThumbnailHolder
{
	public static final String THUMBNAIL_ADDED = "ThumbnailHolder.thumbnail_added";
	public static final String LIST_CLEARED = "ThumbnailHolder.list_cleared";

	private final PropertyChangeSupport m_Pcs = new PropertyChangeSupport(this);
	private final int m_ChannelIndex;
	private final String m_ExFilterName;
	private final String m_EmFilterName;
	private final List<ThumbnailInfo> m_ThumbnailInfoList = new ArrayList<ThumbnailInfo>();
	/**
	 * Start values so that the first add replaces both. An empty holder reports MAX_VALUE and
	 * -MAX_VALUE in showInfo.
	 */
	private double m_MinInten = Double.MAX_VALUE;
	private double m_MaxInten = -Double.MAX_VALUE;
	/**
	 * The sum of each image's mean, divided only when printed.
	 */
	private double m_SumMeanInten = 0;

	public ThumbnailHolder(int channelIndex, String exFilterName, String emFilterName)
	{
		m_ChannelIndex = channelIndex;
		m_ExFilterName = exFilterName;
		m_EmFilterName = emFilterName;
	}

	public void addPropertyChangeListener(PropertyChangeListener l)
	{
		m_Pcs.addPropertyChangeListener(l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l)
	{
		m_Pcs.removePropertyChangeListener(l);
	}

	/**
	 * Adds the thumbnail with its image's minimum, maximum and mean intensity.
	 */
	public void addThumbnailInfo(ThumbnailInfo info, double minInten, double maxInten, double meanInten)
	{
		// Only the update is locked. The event below fires outside the lock, so a listener that
		// calls back into the holder cannot deadlock with another thread that is adding.
		synchronized (this)
		{
			m_ThumbnailInfoList.add(info);
			m_MinInten = Math.min(m_MinInten, minInten);
			m_MaxInten = Math.max(m_MaxInten, maxInten);
			m_SumMeanInten += meanInten;
		}
		// The old value is null, so PropertyChangeSupport always fires, even when the same info
		// object is added twice.
		m_Pcs.firePropertyChange(THUMBNAIL_ADDED, null, info);
	}

	/**
	 * A copy of the thumbnails in the order they arrived.
	 */
	public synchronized List<ThumbnailInfo> getThumbnailInfoList()
	{
		// A copy, so the caller can iterate it without holding the lock while thumbnails keep
		// arriving.
		return new ArrayList<ThumbnailInfo>(m_ThumbnailInfoList);
	}

	/**
	 * Forgets the thumbnails and the intensities.
	 */
	public void clean()
	{
		synchronized (this)
		{
			m_ThumbnailInfoList.clear();
			m_MinInten = Double.MAX_VALUE;
			m_MaxInten = -Double.MAX_VALUE;
			m_SumMeanInten = 0;
		}
		// The event carries the holder itself as its new value.
		m_Pcs.firePropertyChange(LIST_CLEARED, null, this);
	}

	public synchronized void showInfo()
	{
		// The printed mean is the mean of the per-image means. For example, means 100 and 200
		// print 150, and an empty list prints 0.
		System.out.println("Channel " + m_ChannelIndex + " (" + m_ExFilterName + " | " + m_EmFilterName + "): " + m_ThumbnailInfoList.size()
				+ " thumbnails, intensity " + m_MinInten + " to " + m_MaxInten
				+ ", mean " + (m_ThumbnailInfoList.isEmpty() ? 0 : m_SumMeanInten / m_ThumbnailInfoList.size()));
	}
}
