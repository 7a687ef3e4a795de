/*
 * A process-wide flag held in a lazily created singleton. getInstance is synchronized, so
 * concurrent first calls create one instance. isSynced and setSynced read and write the flag
 * without locking.
 */
package com.api.applications.boxer.ui.datareview.models;

/**
 * Whether the data review viewers are synchronised: while synced, a change of well, field, time
 * point or Z section in one viewer is passed on to the others.
 */
public class DataReviewSyncModel
{
	private static DataReviewSyncModel s_Instance = null;

	private boolean m_Synced = false;

	private DataReviewSyncModel()
	{
	}

	public static synchronized DataReviewSyncModel getInstance()
	{
		if (s_Instance == null)
			s_Instance = new DataReviewSyncModel();
		return s_Instance;
	}

	public boolean isSynced()
	{
		return m_Synced;
	}

	public void setSynced(boolean synced)
	{
		m_Synced = synced;
	}
}
