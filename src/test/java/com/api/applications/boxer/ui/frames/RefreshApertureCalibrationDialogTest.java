package com.api.applications.boxer.ui.frames;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.ui.panels.RunningProgram;
import com.api.icsconnector.communications.ICCommandStrings;
import com.api.icsconnector.managers.ScanManager;

import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Closing the aperture calibration dialog with the window's close button ends it as its Close
 * button does: the galvo is used again and its coordinates are read again from the instrument.
 */
public class RefreshApertureCalibrationDialogTest
{
	@Test
	public void theWindowCloseButtonReadsTheGalvoCoordinatesAgain() throws Exception
	{
		final BoxerAppWindow window = RunningProgram.window();
		final RefreshApertureCalibrationDialog[] dialog = new RefreshApertureCalibrationDialog[1];
		SwingUtilities.invokeAndWait(() -> {
			dialog[0] = (RefreshApertureCalibrationDialog) RefreshApertureCalibrationDialog.getSharedInstance(window);
			dialog[0].open();
		});
		// the coordinates of a lens and colour change on the instrument while the dialog is open
		ScanManager.getSharedInstance().getICCommands().sendCommand(false, ICCommandStrings.GALVO_SET_AGS_COORDS, "2.1", "30", "40");
		assertFalse(_coordinates().toString().contains("2.1:"));
		SwingUtilities.invokeAndWait(() -> dialog[0].dispatchEvent(new WindowEvent(dialog[0], WindowEvent.WINDOW_CLOSING)));
		SwingUtilities.invokeAndWait(() -> { });
		assertFalse("dialog shown", dialog[0].isVisible());
		assertTrue("coordinates read again: " + _coordinates(), _coordinates().toString().contains("2.1:30"));
	}

	/** The galvo coordinates the scan manager last read from the instrument. */
	private static List<String> _coordinates() throws Exception
	{
		Field field = ScanManager.class.getDeclaredField("m_GalvoCoords");
		field.setAccessible(true);
		@SuppressWarnings("unchecked")
		List<String> coords = (List<String>) field.get(ScanManager.getSharedInstance());
		synchronized (coords)
		{
			return new ArrayList<String>(coords);
		}
	}
}
