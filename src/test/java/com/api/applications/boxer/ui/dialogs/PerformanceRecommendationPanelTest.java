/*
 * Builds a protocol with an enabled time schedule in the burst mode, and a PerformanceManager
 * whose other settings already suit it. It checks that the recommendation panel offers a change on
 * two configure calls and that applying the panel sets the burst refresh rate. Debug mode and
 * refresh rate are global, so both are put back in finally.
 */
package com.api.applications.boxer.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.TemporaryHome;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.TimeSchedule;
import com.api.applications.boxer.managers.PerformanceManager;
import com.api.framework.util.Debug;
import com.api.iwl.util.PerfUtil;
import com.api.scripting.IJyTimeSchedule;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The Run dialog's recommendation for a burst time series: a refresh rate other than the burst
 * one is offered by itself, again after the dialog was left without running, and Run applies it.
 */
public class PerformanceRecommendationPanelTest
{
	@Test
	public void aBurstSeriesIsOfferedTheBurstRefreshRateAloneUntilItIsApplied() throws Exception
	{
		TemporaryHome.use();
		final AcquisitionProtocol protocol = new AcquisitionProtocol(false);
		TimeSchedule schedule = protocol.getPlateMap().getTimeSchedule();
		schedule.setEnabled(true);
		// The mode at index 3 of TIME_SERIES_SCAN_MODES is the one treated as burst here.
		schedule.setModeName(IJyTimeSchedule.TIME_SERIES_SCAN_MODES[3]);
		final PerformanceManager manager = PerformanceManager.getSharedInstance();
		final int debugMode = Debug.getDebugMode();
		SwingUtilities.invokeAndWait(() -> {
			// every other setting already as a burst series wants it
			manager.setAcquisitionThumbnailResolution(null);
			manager.setDataReviewThumbnailResolution(null);
			Debug.setDebugMode(Debug.MODE_INFO);
			PerfUtil.setPerfMarksOn(false);
			// A refresh rate of 1 is the one setting left to recommend; the final assertion needs
			// BURST_MODE_REFRESH_RATE to differ from it.
			manager.setRefreshRate(1);
			try
			{
				PerformanceRecommendationPanel panel = new PerformanceRecommendationPanel();
				assertTrue(panel.configure(protocol));
				// A second true shows that the first configure did not mark the offer as handled.
				assertTrue("offered again after the dialog was closed without Run", panel.configure(protocol));
				panel.applyPerformanceOptions();
				assertEquals(PerformanceRecommendationPanel.BURST_MODE_REFRESH_RATE, manager.getRefreshRate());
			}
			finally
			{
				Debug.setDebugMode(debugMode);
				manager.setRefreshRate(1);
			}
		});
	}
}
