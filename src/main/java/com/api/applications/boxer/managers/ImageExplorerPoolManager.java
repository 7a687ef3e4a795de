/*
 * Two lists track the explorers, one for those handed out and one for those returned. Both methods
 * are synchronized on the pool, so an explorer moves between the lists in one step and the total
 * of both lists never exceeds MAX_INSTANCES. Callers must release what they take, or the pool
 * fills up.
 */
package com.api.applications.boxer.managers;

import com.api.applications.boxer.ui.datareview.renderers.DataReviewCompositeRenderer;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * A pool of the data review's image explorers. An explorer taken from the pool stays in use until
 * it is released; released explorers are handed out again before new ones are made, and at most
 * MAX_INSTANCES exist.
 */
public class ImageExplorerPoolManager
{
	public static final int MAX_INSTANCES = 4;

	private final List<DataReviewCompositeRenderer> m_Free = new ArrayList<DataReviewCompositeRenderer>();
	private final List<DataReviewCompositeRenderer> m_InUse = new ArrayList<DataReviewCompositeRenderer>();

	public ImageExplorerPoolManager()
	{
	}

	/**
	 * A free explorer, made for the main window when the pool has none and is not full.
	 */
	public synchronized DataReviewCompositeRenderer getImageExplorerInstance(BoxerAppWindow mainFrame) throws ImageExplorerNotAvailableException
	{
		DataReviewCompositeRenderer explorer;
		if (!m_Free.isEmpty())
		{
			// Takes from the end of the list, so the explorer released last is reused first and no
			// elements are shifted.
			explorer = m_Free.remove(m_Free.size() - 1);
		}
		else if (m_InUse.size() < MAX_INSTANCES)
		{
			explorer = new DataReviewCompositeRenderer(mainFrame)
			{
				private static final long serialVersionUID = 1L;
			};
		}
		else
		{
			// Reached only when no explorer is free and 4 are in use; for example, a fifth request
			// with no release in between.
			throw new ImageExplorerNotAvailableException("All " + MAX_INSTANCES + " image explorers are in use");
		}
		m_InUse.add(explorer);
		return explorer;
	}

	/**
	 * Returns an explorer to the pool; one the pool did not hand out is ignored.
	 */
	public synchronized void releaseImageExplorerInstance(DataReviewCompositeRenderer explorer)
	{
		// remove() matches by equals, so an explorer released twice is added to the free list only
		// once.
		if (m_InUse.remove(explorer))
			m_Free.add(explorer);
	}
}
