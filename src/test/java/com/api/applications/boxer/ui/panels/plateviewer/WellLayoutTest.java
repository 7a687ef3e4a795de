/*
 * Checks one well geometry on each path by which the running program produces its well list, all
 * inside one event-thread task. Each list goes through _assertGrid, which checks the first
 * column's top and bottom wells and the total count against the current plate type. The start-up
 * list and the plate definition are checked before File > New and the Fine Tuning reset rebuild
 * the list. The slide change comes last, after every plate check.
 */
package com.api.applications.boxer.ui.panels.plateviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.ProgramDriver;
import com.api.applications.boxer.config.PlateTypeConfigInfo;
import com.api.applications.boxer.config.devicemanager.PlateConfig;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.ui.actions.ChangeDeviceAction;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.RunningProgram;
import com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup.WellInfoModel;
import com.api.icsconnector.data.ScanSetupInfo;
import com.api.icsconnector.data.WellInfo;
import com.api.icsconnector.managers.ScanManager;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * One well layout on every path of the running program: the wells listed at start-up, as the field
 * setup builds them once the window is ready, as the plate definition maps them, after File > New
 * and after Fine Tuning > Reset all put A01 at the plate's well origin and step the rows the way
 * the plate viewer's y runs (row A at its top, where its labels are drawn); and a slide chosen as
 * the Dashboard does leaves its single area as the one well to scan.
 */
public class WellLayoutTest
{
	@Test
	public void everyPathListsTheWellsWhereThePlateViewerShowsThem() throws Exception
	{
		RunningProgram.window();
		SwingUtilities.invokeAndWait(() -> {
			Vector<WellInfo> built = new Vector<WellInfo>();
			// initWellInfoList fills the empty vector from the current plate type, giving a
			// freshly built list beside the one the program already holds.
			WellInfoModel.initWellInfoList(WellInfoModel.getCurrentProtocolInstance().getPlateTypeConfigInfo(), built);
			_assertGrid("start-up", WellInfoModel.getCurrentProtocolInstance().getWellInfoList());
			_assertGrid("field setup", built);
			_assertGrid("plate definition", ProtocolConfig.getCurrentProtocol().getDevice().getWellMap().values());
			PlateViewerFramePanel viewer = (PlateViewerFramePanel) BoxerAppWindow.getPlateViewerUI();
			PlateViewerPanel plate = viewer.getPlateViewerPanel();
			// Pixel y 0 must map to a smaller plate y than the panel's bottom edge, so plate y
			// grows downward on screen.
			assertTrue("plate viewer y runs with the rows", plate._getPlatePosition(0, 0).getY() < plate._getPlatePosition(0, plate.getHeight()).getY());

			ProgramDriver.fileMenuItem("New").doClick();
			_assertGrid("File > New", WellInfoModel.getCurrentProtocolInstance().getWellInfoList());
			// Calls the Fine Tuning panel's handler directly with the command "Reset", without
			// pressing a button.
			viewer.getFineTuningPanel().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Reset"));
			_assertGrid("Fine Tuning > Reset", WellInfoModel.getCurrentProtocolInstance().getWellInfoList());

			new ChangeDeviceAction().execute(PlateConfig.getSlides().get("Standard Slide"));
			ScanSetupInfo setup = ScanManager.getSharedInstance().updateProtocol();
			BoxerAppWindow.getSharedInstance().updateScanSetupInfoFromGUI(setup);
			// With a slide, the scan setup's selected list must hold exactly one well.
			assertEquals(1, setup.getSelectedWellInfoList().size());
		});
	}

	/** A01 at the well origin, the first well of the last row one row spacing per row below it. */
	private static void _assertGrid(String path, Collection<WellInfo> wells)
	{
		PlateTypeConfigInfo plate = WellInfoModel.getCurrentProtocolInstance().getPlateTypeConfigInfo();
		// Rows are 0-based, so a plate with 8 rows has lastRow 7.
		int lastRow = plate.getRows() - 1;
		for (WellInfo well : wells)
		{
			// Only A01 and the first well of the last row are checked; together they pin the
			// origin, the direction of the rows and the row spacing.
			if (well.getWellCol() == 0 && (well.getWellRow() == 0 || well.getWellRow() == lastRow))
			{
				assertEquals(path + " " + well.getWellID(), plate.getWellOriginX_um(), well.getNominalCenterPositionX_um(), 0.5);
				// Expected Y is the origin plus row times spacing: a last row of 7 with a spacing
				// of 9000 um expects origin + 63000 um. The 0.5 um tolerance allows for rounding.
				assertEquals(path + " " + well.getWellID(), plate.getWellOriginY_um() + well.getWellRow() * plate.getWellSpacingY_um(), well.getNominalCenterPositionY_um(), 0.5);
			}
		}
		// The count check catches missing or duplicated wells, which the corner checks cannot see.
		assertEquals(path, plate.getRows() * plate.getColumns(), wells.size());
	}
}
