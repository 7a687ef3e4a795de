/*
 * Passes a finished or stopped plate scan to the review scan manager singleton, which starts the
 * review scan. Each job holds the experiment title and the scan status that doWork hands on.
 */
package com.api.icsconnector.data;

import com.api.applications.boxer.managers.ReviewScanManager;

/**
 * Runs the review scan protocol of the current protocol once a plate scan has ended: the scan
 * status is that of the scan (0 finished), the title names the experiment.
 */
public class ReviewScanProtocolJob
{
	private final String m_JobTitle;
	private final int m_ScanStatus;

	/**
	 * For a plate scan that finished.
	 */
	public ReviewScanProtocolJob()
	{
		// The title is null here, so the manager receives no experiment name.
		this(null, 0);
	}

	public ReviewScanProtocolJob(String jobTitle, int scanStatus)
	{
		m_JobTitle = jobTitle;
		m_ScanStatus = scanStatus;
	}

	public void doWork()
	{
		ReviewScanManager.getInstance().processReviewScanOnScanFinish(m_JobTitle, m_ScanStatus);
	}
}
