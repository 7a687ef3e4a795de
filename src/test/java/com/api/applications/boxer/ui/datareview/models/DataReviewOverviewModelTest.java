package com.api.applications.boxer.ui.datareview.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.config.devicemanager.Plate;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.ui.components.datareview.DRFieldSpinner;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.RunningProgram;

import java.awt.Component;
import java.awt.Container;
import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The running program's review overview shows the wells of the plate of the image stack it is given,
 * and lets a field be picked while it does not display all fields.
 */
public class DataReviewOverviewModelTest
{
	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	@Test
	public void theOverviewShowsTheWellsOfASmallImageStack() throws Exception
	{
		RunningProgram.window();
		File file = m_Folder.newFile("small.xdce");
		SwingUtilities.invokeAndWait(() -> {
			AcquisitionProtocol protocol = new AcquisitionProtocol(false);
			Plate plate = new Plate(protocol);
			plate.setRows(2);
			plate.setColumns(3);
			plate.setTopLeftWellCenterOffsetHorizontal_MM(10);
			plate.setTopLeftWellCenterOffsetVertical_MM(10);
			plate.setWellSpacingHorizontal_MM(9);
			plate.setWellSpacingVertical_MM(9);
			plate.setWellParametersWidth_MM(6);
			plate.setWellParametersHeight_MM(6);
			protocol.setDevice(plate);
			ImageStack stack = new ImageStack();
			stack.setProtocol(protocol);
			stack.setFile(file);

			DataReviewOverviewModel model = (DataReviewOverviewModel) BoxerAppWindow.getDataReviewOverviewRenderer().getDataReviewModel();
			model.setDRImageStack(stack);

			assertEquals(6, model.getWellInfoList().size());
			assertTrue(model.getWellInfoMap().containsKey("B03"));
		});
	}

	@Test
	public void theFieldSpinnerIsEnabledWhileNotAllFieldsAreDisplayed() throws Exception
	{
		RunningProgram.window();
		SwingUtilities.invokeAndWait(() -> {
			DataReviewOverviewModel model = (DataReviewOverviewModel) BoxerAppWindow.getDataReviewOverviewRenderer().getDataReviewModel();
			DRFieldSpinner spinner = _fieldSpinner(BoxerAppWindow.getDataReviewOverviewRenderer());
			assertFalse(spinner.isEnabled());
			model.setDisplayAllFields(false);
			assertTrue(spinner.isEnabled());
			model.setDisplayAllFields(true);
			assertFalse(spinner.isEnabled());
		});
	}

	private static DRFieldSpinner _fieldSpinner(Container c)
	{
		for (Component child : c.getComponents())
		{
			DRFieldSpinner found = child instanceof DRFieldSpinner ? (DRFieldSpinner) child
					: (child instanceof Container ? _fieldSpinner((Container) child) : null);
			if (found != null)
				return found;
		}
		return null;
	}
}
