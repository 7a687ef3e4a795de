package com.api.applications.boxer.ui.panels.protocoleditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.TemporaryHome;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.TimePoint;
import com.api.icsconnector.data.ScanSetupInfo;

import java.awt.Component;
import java.awt.Container;
import java.text.ParseException;

import javax.swing.JButton;

import org.junit.Test;

public class TimeSeriesCardPanelTest
{
	@Test
	public void timesAreReadAsSecondsOrAsHms() throws ParseException
	{
		assertEquals(90.0, TimeSeriesCardPanel.parseTime(" 90 "), 1e-9);
		assertEquals(90.0, TimeSeriesCardPanel.parseTime("00:01:30"), 1e-9);
		assertEquals("00:01:30.00", TimeSeriesCardPanel.formatTime(90.0, true));
	}

	@Test
	public void pointsAddedOnTheCardAreSelectedAndGoToTheScanSetup() throws Exception
	{
		TemporaryHome.use();
		AcquisitionProtocol protocol = new AcquisitionProtocol(false);
		protocol.getPlateMap().getTimeSchedule().setEnabled(true);
		ProtocolConfig.setCurrentProtocol(protocol);
		TimeSeriesCardPanel card = new TimeSeriesCardPanel(null, null, "Time Series");
		card.updateGuiInfoFromProtocol();
		// the interval is the spinner's 60 s; Add twice
		for (int i = 0; i < 2; i++)
			_addButton(card).doClick();
		for (TimePoint point : protocol.getPlateMap().getTimeSchedule().getTimes().getTimes())
			assertTrue(point.isSelected());
		ScanSetupInfo setup = new ScanSetupInfo(protocol);
		card.updateScanSetupInfoFromGUI(setup);
		assertEquals(2, setup.getTimeSeriesList().size());
		assertEquals(60.0, setup.getTimeSeriesList().get(1).getPlannedAcqTime_sec(), 1e-9);
		assertEquals(ScanSetupInfo.TIME_SERIES_SCAN_MODE_SINGLE_WELL, setup.getTimeSeriesScanMode());
	}

	private static JButton _addButton(Container c)
	{
		for (Component child : c.getComponents())
		{
			JButton found = child instanceof JButton && "Add".equals(((JButton) child).getText()) ? (JButton) child
					: (child instanceof Container ? _addButton((Container) child) : null);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test(expected = ParseException.class)
	public void aNegativeTimeIsRefused() throws ParseException
	{
		TimeSeriesCardPanel.parseTime("-1");
	}

	@Test
	public void modeNamesAreMatchedIgnoringCaseAndUnknownOnesAreTheFirst()
	{
		assertEquals(3, TimeSeriesCardPanel.findModeIndex("burst"));
		assertEquals(0, TimeSeriesCardPanel.findModeIndex("no such mode"));
	}
}
