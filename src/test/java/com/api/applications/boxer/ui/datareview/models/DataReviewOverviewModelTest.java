/*
 * Tests DataReviewOverviewModel inside the running program. Some tests give the program's own
 * overview model, held by BoxerAppWindow's renderer, an ImageStack built from a protocol through
 * _overviewShowing. Others build a fresh model for a stack that TestImageStacks writes and
 * ImageStackConfig loads. Together they cover the wells of a plate, enabling the field spinner,
 * clamping a typed field, raw-contrast thumbnails, thumbnails kept across reopening a stack, and
 * the heat-map range of a single-slice channel.
 */
package com.api.applications.boxer.ui.datareview.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.ProgramDriver;
import com.api.applications.boxer.config.devicemanager.Plate;
import com.api.applications.boxer.data.imagestack.Image;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.applications.boxer.data.imagestack.TestImageStacks;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.ui.components.datareview.DRFieldSpinner;
import com.api.applications.boxer.ui.datareview.renderers.DataReviewRendererUtils;
import com.api.applications.boxer.ui.datareview.renderers.ThumbnailMasterCache;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.RunningProgram;
import com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup.FieldSetupModel;
import com.api.applications.boxer.utils.BoxerSpinnerNumberEditor;
import com.api.icsconnector.data.CCDPanelInfo;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JFormattedTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.tuple.MutablePair;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The running program's review overview shows the wells of the plate of the image stack it is given,
 * lets a field be picked while it does not display all fields, and draws a thumbnail in the raw
 * intensity contrast of the stack.
 */
public class DataReviewOverviewModelTest
{
	/**
	 * A new temporary folder for each test, deleted afterwards, holds the .xdce files the stacks
	 * use.
	 */
	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	@Test
	public void theOverviewShowsTheWellsOfASmallImageStack() throws Exception
	{
		RunningProgram.window();
		// newFile creates an empty file, which the stack is given as its file.
		File file = m_Folder.newFile("small.xdce");
		SwingUtilities.invokeAndWait(() -> {
			AcquisitionProtocol protocol = new AcquisitionProtocol(false);
			Plate plate = new Plate(protocol);
			plate.setRows(2);
			// 2 rows by 3 columns makes 6 wells, the last being B03.
			plate.setColumns(3);
			plate.setTopLeftWellCenterOffsetHorizontal_MM(10);
			plate.setTopLeftWellCenterOffsetVertical_MM(10);
			plate.setWellSpacingHorizontal_MM(9);
			plate.setWellSpacingVertical_MM(9);
			plate.setWellParametersWidth_MM(6);
			// Wells 6 mm wide on a 9 mm spacing do not overlap.
			plate.setWellParametersHeight_MM(6);
			protocol.setDevice(plate);

			DataReviewOverviewModel model = _overviewShowing(protocol, file);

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
			DRFieldSpinner spinner = ProgramDriver.find(BoxerAppWindow.getDataReviewOverviewRenderer(), DRFieldSpinner.class, null);
			// The spinner starts disabled while the model displays all fields.
			assertFalse(spinner.isEnabled());
			model.setDisplayAllFields(false);
			assertTrue(spinner.isEnabled());
			// Display-all is restored because this model belongs to the program, and later tests
			// use it too.
			model.setDisplayAllFields(true);
			assertFalse(spinner.isEnabled());
		});
	}

	@Test
	public void aFieldTypedPastTheCountSelectsTheLastField() throws Exception
	{
		RunningProgram.window();
		File file = m_Folder.newFile("fields.xdce");
		SwingUtilities.invokeAndWait(() -> {
			AcquisitionProtocol protocol = new AcquisitionProtocol(false);
			// The protocol has 2 fields.
			new FieldSetupModel(protocol).setCurrentNumFields(2);
			DataReviewOverviewModel model = _overviewShowing(protocol, file);
			model.setDisplayAllFields(false);
			DRFieldSpinner spinner = ProgramDriver.find(BoxerAppWindow.getDataReviewOverviewRenderer(), DRFieldSpinner.class, null);
			JFormattedTextField field = ((BoxerSpinnerNumberEditor) spinner.getEditor()).getTextField();
			// 3 is past the 2 fields, so the model selects the last field, index 1 counting from
			// 0.
			field.setText("3");
			// Enter as the field's listeners get it when it has the focus
			KeyEvent enter = new KeyEvent(field, KeyEvent.KEY_PRESSED, 0L, 0, KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED);
			for (KeyListener l : field.getKeyListeners())
				l.keyPressed(enter);
			// The index is read before display-all is restored, so the assertion sees the value
			// the typed field produced.
			int index = model.getDRFieldIndex();
			model.setDisplayAllFields(true);

			assertEquals(1, index);
		});
	}

	@Test
	public void aThumbnailInTheStacksRawContrastShowsItsImage() throws Exception
	{
		RunningProgram.window();
		ImageStackConfig.loadFile(TestImageStacks.write(m_Folder.getRoot(), "balls", 1, "A - 1"), true);
		ImageStack stack = ImageStackConfig.getOpenedImageStack();
		// The path tables must be filled before getImagePathFromPathTable can find each image's
		// file by GUID.
		stack.updateImagePathTables();
		for (Image image : stack.getImagesElement().getImageSet())
		{
			// the statistics the scanner writes into the .xdce
			image.setMinInten(100);
			image.setMaxInten(1000);
			image.setMeanInten(500);
			String guid = image.getGUID().toString();
			// Each image is read once through read5DImage, and the result is closed at once.
			DataReviewRendererUtils.read5DImage(stack, stack.getImagePathFromPathTable(guid), guid, guid).close();
		}
		SwingUtilities.invokeAndWait(() -> {
			DataReviewOverviewModel model = new DataReviewOverviewModel();
			model.setDRImageStack(stack);
			model.setMapType("Thumbnails");
			// Fills the well info of model A01 with its CCD panels for the given indexes.
			ThumbnailMasterCache.updateThumbnailInfo(model, 0, 0, 0);
			CCDPanelInfo panel = model.getWellInfoMap().get("A01").getCCDPanelVector().get(0);
			MutablePair<Double, Double> range = model.getDataSetRange(0);

			// The range's ends are turned into thumbnail levels, and the thumbnail is scaled
			// between them, so values above the range show as 255 and values below as 0.
			BufferedImage shown = panel.getScaledThumbnail(null, panel.toThumbnailLevel(range.left), panel.toThumbnailLevel(range.right));
			// the ball (1000) lies above the contrast range, the ground (100) below it
			assertEquals("ball in " + range, 255, shown.getRaster().getSample(shown.getWidth() / 2, shown.getHeight() / 2, 0));
			assertEquals("ground in " + range, 0, shown.getRaster().getSample(0, 0, 0));
		});
	}

	@Test
	public void aStackOpenedAgainShowsTheThumbnailsMadeWhenItWasFirstShown() throws Exception
	{
		RunningProgram.window();
		File file = TestImageStacks.write(m_Folder.getRoot(), "again", 1, "A - 1");
		// The same file is opened twice; thumbnails are generated only on the first opening.
		for (int opening = 0; opening < 2; opening++)
		{
			ImageStackConfig.loadFile(file, true);
			ImageStack stack = ImageStackConfig.getOpenedImageStack();
			stack.updateImagePathTables();
			final boolean first = opening == 0;
			SwingUtilities.invokeAndWait(() -> {
				DataReviewOverviewModel model = new DataReviewOverviewModel();
				model.setDRImageStack(stack);
				model.setMapType("Thumbnails");
				// the overview makes the thumbnails of the images it shows the first time
				if (first)
					model.generateThumbnails(0, 0, 0, 0);
				ThumbnailMasterCache.updateThumbnailInfo(model, 0, 0, 0);
				CCDPanelInfo panel = model.getWellInfoMap().get("A01").getCCDPanelVector().get(0);

				// A non-empty GUID on the second opening shows the thumbnail made on the first was
				// found again.
				assertFalse("opening " + (first ? 1 : 2), panel.getGuid().isEmpty());
			});
		}
	}

	@Test
	public void theHeatMapRangeOfASingleSliceChannelHoldsItsWellsAtAnyZ() throws Exception
	{
		RunningProgram.window();
		ImageStackConfig.loadFile(TestImageStacks.write(m_Folder.getRoot(), "zAndFlat", new String[] { "DAPI", "FITC" }, 3, "A - 1", "A - 2"), true);
		ImageStack stack = ImageStackConfig.getOpenedImageStack();
		// FITC taken in 2D, as a scan writes it beside a 3D channel: one slice, Z index 0
		stack.getProtocol().getWavelengths().get(1).setImageModeName("2D");
		// FITC keeps only its Z index 0 images, so it is a single slice.
		stack.getImagesElement().getImageSet().removeIf(image -> image.getWaveIndex() == 1 && image.getZIndex() > 0);
		for (Image image : stack.getImagesElement().getImageSet())
			image.setMeanInten(image.getWellLabel().equals("A - 1") ? 150 : 250);
		SwingUtilities.invokeAndWait(() -> {
			DataReviewOverviewModel model = new DataReviewOverviewModel();
			model.setDRImageStack(stack);
			model.setMapType("Mean Intensity");
			// FITC has no Z index 1, but the range for channel index 1 must still span both wells,
			// 150 to 250.
			model.setDRZIndex(1);
			MutablePair<Double, Double> range = model.getDataSetRange(1);

			assertEquals(150.0, range.left, 0.0);
			assertEquals(250.0, range.right, 0.0);
		});
	}

	/** The program's overview model, showing an image stack of the protocol saved in the file. */
	private static DataReviewOverviewModel _overviewShowing(AcquisitionProtocol protocol, File file)
	{
		ImageStack stack = new ImageStack();
		stack.setProtocol(protocol);
		stack.setFile(file);
		// The model is the one held by the program's overview renderer, so the renderer and its
		// spinner show this stack.
		DataReviewOverviewModel model = (DataReviewOverviewModel) BoxerAppWindow.getDataReviewOverviewRenderer().getDataReviewModel();
		model.setDRImageStack(stack);
		return model;
	}
}
