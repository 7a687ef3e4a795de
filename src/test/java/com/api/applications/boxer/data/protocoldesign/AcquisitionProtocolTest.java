package com.api.applications.boxer.data.protocoldesign;

import static org.junit.Assert.assertEquals;

import com.api.applications.boxer.TemporaryHome;
import com.api.applications.boxer.config.devicemanager.PlateConfig;
import com.api.scripting.IJyTimeSchedule;

import org.junit.BeforeClass;
import org.junit.Test;

/** The estimate of a protocol's scan time that the main window shows when a plate scan starts. */
public class AcquisitionProtocolTest
{
	@BeforeClass
	public static void application() throws Exception
	{
		TemporaryHome.use();
		PlateConfig.loadConfig();
	}

	/**
	 * A multi-well time series whose last time point is at 1 h, with immersion fluid applied every
	 * half minute: 120 applications of 30 s each come on top of the hour.
	 */
	@Test
	public void multiWellTimeSeriesWithImmersionFluidEveryHalfMinute() throws Exception
	{
		AcquisitionProtocol protocol = _timeSeriesWithImmersionFluid();

		assertEquals(3600000.0 + 120 * 30000.0, protocol.getEstimatedMinScanTime_ms(), 0.0);
	}

	/** A copy of the protocol keeps its immersion fluid intervals, and so the same estimate. */
	@Test
	public void copyKeepsImmersionFluidIntervals() throws Exception
	{
		AcquisitionProtocol protocol = _timeSeriesWithImmersionFluid();

		AcquisitionProtocol copy = protocol.copyObject();

		assertEquals(0.5, copy.getImmersionFluidApplicationIntervals().getTimeInterval_min(), 0.0);
		assertEquals(3600000.0 + 120 * 30000.0, copy.getEstimatedMinScanTime_ms(), 0.0);
	}

	private static AcquisitionProtocol _timeSeriesWithImmersionFluid()
	{
		AcquisitionProtocol protocol = new AcquisitionProtocol(false);
		TimeSchedule schedule = protocol.getPlateMap().getTimeSchedule();
		schedule.setModeName(IJyTimeSchedule.TIME_SERIES_SCAN_MODES[1]);
		schedule.getTimes().addTimePoint(new TimePoint(protocol, 0, 3600000L));
		schedule.setEnabled(true);
		protocol.getImmersionFluidApplicationIntervals().setTimeInterval_min(0.5);
		return protocol;
	}
}
