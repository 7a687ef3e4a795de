/*
 * Checks FieldSetupModel both on its own, on a fresh 2 x 2 plate built by _protocol, and through
 * the Fields card of the running program. Results are read from the protocol's acquisition-map
 * excludes, which list, for a well given by 1-based row and column, the field indices that well
 * skips. A well with no exclude scans every field. The UI tests run on the event thread and use
 * the shared FieldSetupModel and WellInfoModel instances. They push the plate view's per-well
 * choices into the protocol with applyExcludedFieldsToProtocol, and they set the placement combo
 * back to FIXED in finally blocks so the next test starts from a fixed grid.
 */
package com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.api.applications.boxer.ProgramDriver;
import com.api.applications.boxer.config.devicemanager.Plate;
import com.api.applications.boxer.data.protocoldesign.AcquisitionMap;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.Exclude;
import com.api.applications.boxer.data.protocoldesign.ExcludeMutable;
import com.api.applications.boxer.data.protocoldesign.ObjectiveLensInfo;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfigConstants.AcquisitionModeDirection;
import com.api.applications.boxer.ui.actions.BoxerActions;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.RunningProgram;
import com.api.applications.boxer.ui.panels.protocoleditor.FieldSetupCardPanel;
import com.api.icsconnector.data.WellInfo;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The field layout rules the scans and the plate view rest on: point lists kept per well, the
 * fixed grid, and excludes that follow a change of the number of fields.
 */
public class FieldSetupModelTest
{
	@BeforeClass
	public static void startTheProgram() throws Exception
	{
		// Starts the program once, because even the standalone model tests depend on shared
		// program state, such as BoxerAppWindow's Y-axis setting used below.
		RunningProgram.window();
	}

	/** A protocol on a 2 x 2 plate: wells 6 mm wide, 9 mm apart, the first at (10 mm, 10 mm). */
	private static AcquisitionProtocol _protocol()
	{
		AcquisitionProtocol protocol = new AcquisitionProtocol(false);
		Plate plate = new Plate(protocol);
		plate.setRows(2);
		plate.setColumns(2);
		plate.setTopLeftWellCenterOffsetHorizontal_MM(10);
		plate.setTopLeftWellCenterOffsetVertical_MM(10);
		plate.setWellSpacingHorizontal_MM(9);
		plate.setWellSpacingVertical_MM(9);
		plate.setWellParametersWidth_MM(6);
		plate.setWellParametersHeight_MM(6);
		plate.setWellParametersShape("square");
		// The plate has to be the protocol's device, because _well builds the well list from
		// protocol.getDevice().
		protocol.setDevice(plate);
		return protocol;
	}

	private static WellInfo _well(AcquisitionProtocol protocol, String id)
	{
		// Rebuilds the well list on every call and returns the first well whose ID matches, or
		// null when none does.
		for (WellInfo wi : WellInfoModel.buildWellInfoList(ProtocolConfig.mapDeviceToPlateTypeConfigInfo(protocol.getDevice()), protocol))
			if (wi.getWellID().equals(id))
				return wi;
		return null;
	}

	private static Exclude _exclude(AcquisitionProtocol protocol, int row, int col)
	{
		// Row and column are 1-based here. The WellInfo row and column are 0-based, which is why
		// the callers below add 1. The helper returns null when the well has no exclude.
		for (Exclude ex : protocol.getPlateMap().getAcquisitionMap().getExcludes())
			if (ex.getRow() == row && ex.getCol() == col)
				return ex;
		return null;
	}

	@Test
	public void pointListPointsBelongToTheirNearestWellAndAClickFindsThem()
	{
		AcquisitionProtocol protocol = _protocol();
		FieldSetupModel model = new FieldSetupModel(protocol);
		// Empties the fields the constructor may have set up, so only the two points added below
		// exist.
		model.clear();
		model.setType(FieldSetupModel.FieldSpacingType.POINTLIST);
		WellInfo a01 = _well(protocol, "A01");
		WellInfo b02 = _well(protocol, "B02");
		// The first point is given as an offset from A01's centre, and getPanelOffsets reports
		// exactly that offset (100, 50). addPointListField takes an absolute position plus a third
		// value, which the absolute vectors report at index 2.
		model.addOffsetPointField(a01.getCenterPositionX_um() + 100, a01.getCenterPositionY_um() + 50);
		model.addPointListField(b02.getCenterPositionX_um() - 30, b02.getCenterPositionY_um(), 7.5);

		assertEquals(2, model.getCurrentNumFields());
		assertEquals(Arrays.asList(100.0, 50.0), model.getPanelOffsets().get(0));
		// Each well scans only its own point; a well without points scans none.
		assertEquals(Arrays.asList(1), _exclude(protocol, 1, 1).getImmutableFields());
		assertEquals(Arrays.asList(0), _exclude(protocol, 2, 2).getImmutableFields());
		// Worked case: field 0 is A01's point and field 1 is B02's. So A01 (1,1) skips field 1,
		// B02 (2,2) skips field 0, and A02 (1,2), which has no point, skips both.
		assertEquals(Arrays.asList(0, 1), _exclude(protocol, 1, 2).getImmutableFields());
		@SuppressWarnings("unchecked")
		Vector<Vector<Double>> absolute = model.getFieldsInAbsoluteCoordinates();
		assertEquals(b02.getCenterPositionX_um() - 30, absolute.get(1).get(0), 1e-6);
		assertEquals(7.5, absolute.get(1).get(2), 1e-6);
		// A point added as an offset carries no third value, so its entry is null.
		assertNull(absolute.get(0).get(2));

		// A click 5 µm right of and 5 µm below B02's point falls close enough to return field
		// index 1. A click at (0, 0) is near no point and gives -1.
		assertEquals(1, model.getPointListFieldAtPoint(b02.getCenterPositionX_um() - 25, b02.getCenterPositionY_um() + 5));
		assertEquals(-1, model.getPointListFieldAtPoint(0, 0));
	}

	@Test
	public void theFixedGridFollowsRowsColumnsSpacingAndPattern()
	{
		FieldSetupModel model = new FieldSetupModel(_protocol());
		model.setType(FieldSetupModel.FieldSpacingType.FIXED);
		model.setCurrentNumRows(2);
		model.setCurrentNumCols(3);
		model.setCurrentNumFields(5);
		model.setFixedSpacingXY_X(10);
		model.setFixedSpacingXY_Y(20);
		model.setPattern(AcquisitionModeDirection.VERTICAL_RASTER);
		model.resetCCDPanelPositions(false);

		// Neighbouring columns are one panel width plus the X spacing of 10 apart. Rows are one
		// panel height plus the Y spacing of 20 apart.
		double stepX = model.getPanelWidthInMicron() + 10;
		// rows run down the plate: to lower Y unless the window's Y axis is inverted
		double stepY = (model.getPanelHeightInMicron() + 20) * (BoxerAppWindow.getSharedInstance().isYAxisInverted() ? 1 : -1);
		Vector<Vector<Double>> offsets = model.getPanelOffsets();
		assertEquals(5, offsets.size());
		// Column by column: (row 0, col 0), (row 1, col 0), (row 0, col 1), ...
		assertEquals(-stepX, offsets.get(0).get(0), 1e-6);
		assertEquals(-stepY / 2, offsets.get(0).get(1), 1e-6);
		assertEquals(stepY / 2, offsets.get(1).get(1), 1e-6);
		assertEquals(0.0, offsets.get(2).get(0), 1e-6);

		// For 5 fields the model reports the 2 x 3 grid that was set above.
		assertArrayEquals(new int[] { 2, 3 }, model.getNumRowsColsFixedPanelPositions(5));
		model.setType(FieldSetupModel.FieldSpacingType.FIXED_CIRCULAR);
		// The circular layout keeps 12 of the 16 positions of a 4 x 4 grid.
		assertEquals(12, model.getNumFixedPanelPositions(4, 4));
	}

	@Test
	public void excludesFollowANewNumberOfFields()
	{
		AcquisitionProtocol protocol = _protocol();
		ExcludeMutable whole = new ExcludeMutable(protocol);
		whole.setRow(1);
		whole.setCol(1);
		whole.setFields(Arrays.asList(0, 1));
		ExcludeMutable part = new ExcludeMutable(protocol);
		part.setRow(1);
		part.setCol(2);
		// A01 skips both of its two fields, while A02 skips only field 1.
		part.setFields(Arrays.asList(1));
		protocol.getPlateMap().setAcquisitionMap(new AcquisitionMap(protocol));
		protocol.getPlateMap().getAcquisitionMap().setExcludes(new HashSet<Exclude>(Arrays.asList(whole, part)));

		FieldSetupModel model = new FieldSetupModel(protocol);
		// Going from 2 to 4 fields, a well that skipped all of its fields skips all four, while
		// A02's partial exclude [1] stays as it is.
		model.rebuildExcludes(2, 4);
		assertEquals(Arrays.asList(0, 1, 2, 3), _exclude(protocol, 1, 1).getImmutableFields());
		assertEquals(Arrays.asList(1), _exclude(protocol, 1, 2).getImmutableFields());

		// Going from 4 fields to 1, A01 skips the single field 0. Field 1 no longer exists, so
		// A02's exclude is removed and the well scans its one field.
		model.rebuildExcludes(4, 1);
		assertEquals(Arrays.asList(0), _exclude(protocol, 1, 1).getImmutableFields());
		assertNull(_exclude(protocol, 1, 2));
	}

	@Test
	public void deletingAFieldKeepsTheExcludesOfTheFieldsAfterIt()
	{
		AcquisitionProtocol protocol = _protocol();
		protocol.getPlateMap().setAcquisitionMap(new AcquisitionMap(protocol));
		FieldSetupModel model = new FieldSetupModel(protocol);
		model.setType(FieldSetupModel.FieldSpacingType.CUSTOM);
		Vector<Vector<Double>> offsets = new Vector<Vector<Double>>();
		for (double x : new double[] { -500, 0, 500 })
			offsets.add(new Vector<Double>(Arrays.asList(x, 0.0)));
		// Three custom fields at x = -500, 0 and 500.
		model.setPanelOffsets(offsets);
		ExcludeMutable lastTwo = new ExcludeMutable(protocol);
		lastTwo.setRow(1);
		lastTwo.setCol(1);
		lastTwo.setFields(Arrays.asList(1, 2));
		protocol.getPlateMap().getAcquisitionMap().setExcludes(new HashSet<Exclude>(Arrays.asList(lastTwo)));

		// the first field deleted: the excluded second and third fields are now the first two
		model.setSelectedPanelIndices(Arrays.asList(0));
		model.deleteCurrentlySelectedPoints();
		// The fields at 0 and 500 remain, now numbered 0 and 1.
		assertEquals(2, model.getCurrentNumFields());
		assertEquals(Arrays.asList(0, 1), _exclude(protocol, 1, 1).getImmutableFields());
	}

	@Test
	public void aPointMovedToAnotherWellInTheOffsetTableIsSavedInThatWell() throws Exception
	{
		BoxerAppWindow window = RunningProgram.window();
		SwingUtilities.invokeAndWait(() -> {
			AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
			// This is the shared instance that the card edits, not a new model built on a copy of
			// the protocol.
			FieldSetupModel model = FieldSetupModel.getInstance();
			FieldSetupCardPanel card = window.getProtocolEditorWizardUI().getFieldSetupCardPanel();
			JComboBox<?> placement = ProgramDriver.find(card, JComboBox.class, null);
			// Choosing POINTLIST through the combo switches the shared model the same way a user
			// choice would.
			placement.setSelectedItem(FieldSetupModel.FieldSpacingType.POINTLIST);
			try
			{
				Vector<WellInfo> wells = WellInfoModel.getCurrentProtocolInstance().getWellInfoList(); // A01, A02, ...
				double a01 = wells.get(0).getCenterPositionX_um(), a02 = wells.get(1).getCenterPositionX_um();
				model.clear();
				model.addOffsetPointField(a01 + 100, wells.get(0).getCenterPositionY_um());
				// X offset 100 in A01 becomes 100 + the well spacing: X offset 100 in A02
				ProgramDriver.find(ProgramDriver.find(card, FieldSetupPointListPanel.class, null), JTable.class, null).setValueAt(100 + a02 - a01, 0, 2);
				// The point is written back per well only at this step, which is where it moves
				// from A01's record to A02's.
				BoxerActions.getSharedInstance(window).getSaveProtocolFileAction().applyExcludedFieldsToProtocol(protocol);

				// Field 0 must keep the same 100 µm X offset, now measured from A02's centre.
				assertEquals(a02 + 100, (Double) ((Vector<?>) model.getFieldsInAbsoluteCoordinates().get(0)).get(0), 1e-6);
			}
			finally
			{
				placement.setSelectedItem(FieldSetupModel.FieldSpacingType.FIXED);
			}
		});
	}

	@Test
	public void wellsChosenBeforeTheFieldsCardRaisesTheFieldCountAreTheOnlyOnesSaved() throws Exception
	{
		BoxerAppWindow window = RunningProgram.window();
		SwingUtilities.invokeAndWait(() -> {
			AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
			// the spinner after the "Fields: " label
			JSpinner fields = (JSpinner) ProgramDriver.find(window.getProtocolEditorWizardUI().getFieldSetupCardPanel(), FieldSetupRowColumnPanel.class, null).getComponent(1);
			// Starts from one field per well, so a non-chosen well skips just field 0.
			fields.setValue(1);
			// A01, A02 and B03 chosen in the plate view: every other well leaves out its field
			List<String> chosen = Arrays.asList("A01", "A02", "B03");
			for (WellInfo wi : WellInfoModel.getCurrentProtocolInstance().getWellInfoList())
				wi.setExcludedFields(chosen.contains(wi.getWellID()) ? new ArrayList<Integer>() : new ArrayList<Integer>(Arrays.asList(0)));
			BoxerActions.getSharedInstance(window).getSaveProtocolFileAction().applyExcludedFieldsToProtocol(protocol);

			// Raising the field count after the excludes were applied is the case under test.
			fields.setValue(2);
			// Save, Save As and Scan take the excludes from the plate view's wells
			BoxerActions.getSharedInstance(window).getSaveProtocolFileAction().applyExcludedFieldsToProtocol(protocol);

			assertEquals(2, FieldSetupModel.getInstance().getCurrentNumFields());
			for (WellInfo wi : WellInfoModel.getCurrentProtocolInstance().getWellInfoList())
			{
				// Chosen wells must end with no exclude, so they scan both fields. Every other
				// well must skip fields 0 and 1.
				Exclude ex = _exclude(protocol, wi.getWellRow() + 1, wi.getWellCol() + 1);
				if (chosen.contains(wi.getWellID()))
					assertNull(ex);
				else
					assertEquals(wi.getWellID(), Arrays.asList(0, 1), ex.getImmutableFields());
			}
		});
	}

	@Test
	public void aPointListStartsFromTheFieldsOfEveryChosenWell() throws Exception
	{
		BoxerAppWindow window = RunningProgram.window();
		SwingUtilities.invokeAndWait(() -> {
			AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
			FieldSetupCardPanel card = window.getProtocolEditorWizardUI().getFieldSetupCardPanel();
			JComboBox<?> placement = ProgramDriver.find(card, JComboBox.class, null);
			((JSpinner) ProgramDriver.find(card, FieldSetupRowColumnPanel.class, null).getComponent(1)).setValue(2);
			// A01 and B03 chosen in the plate view, with two fields each
			List<String> chosen = Arrays.asList("A01", "B03");
			for (WellInfo wi : WellInfoModel.getCurrentProtocolInstance().getWellInfoList())
				wi.setExcludedFields(chosen.contains(wi.getWellID()) ? new ArrayList<Integer>() : new ArrayList<Integer>(Arrays.asList(0, 1)));
			BoxerActions.getSharedInstance(window).getSaveProtocolFileAction().applyExcludedFieldsToProtocol(protocol);

			placement.setSelectedItem(FieldSetupModel.FieldSpacingType.POINTLIST);
			try
			{
				// both wells keep their two fields as points
				assertEquals(4, FieldSetupModel.getInstance().getCurrentNumFields());
				// A01's two fields become points 0 and 1, so A01 skips 2 and 3. B03 (row 2, column
				// 3) owns points 2 and 3, so it skips 0 and 1.
				assertEquals(Arrays.asList(2, 3), _exclude(protocol, 1, 1).getImmutableFields());
				assertEquals(Arrays.asList(0, 1), _exclude(protocol, 2, 3).getImmutableFields());
			}
			finally
			{
				placement.setSelectedItem(FieldSetupModel.FieldSpacingType.FIXED);
			}
		});
	}

	@Test
	public void aSpacingTypedOnTheFieldsCardReachesTheLayout() throws Exception
	{
		BoxerAppWindow window = RunningProgram.window();
		SwingUtilities.invokeAndWait(() -> {
			FieldSetupModel model = FieldSetupModel.getInstance();
			FieldSetupFixedSpacingPanel fixed = ProgramDriver.find(window.getProtocolEditorWizardUI().getFieldSetupCardPanel(), FieldSetupFixedSpacingPanel.class, null);
			// The text field inside the spinner's editor. commitEdit parses its text into the
			// spinner's value, as entering text by hand does.
			JFormattedTextField x = ((JSpinner.DefaultEditor) fixed.m_FieldSpacingXSpinner.getEditor()).getTextField();
			Object before = fixed.m_FieldSpacingXSpinner.getValue();
			try
			{
				x.setText("25.00");
				x.commitEdit();
				assertEquals(25.0, model.getFixedSpacingXY_X(), 1e-9);
			}
			catch (ParseException e)
			{
				// invokeAndWait takes a Runnable, which cannot throw a checked exception, so a
				// rejected text is rethrown as an assertion failure.
				throw new AssertionError(e);
			}
			finally
			{
				fixed.m_FieldSpacingXSpinner.setValue(before);
			}
		});
	}

	@Test
	public void anOverlapStaysItsShareOfTheFieldWidthWithAnotherLens() throws Exception
	{
		BoxerAppWindow window = RunningProgram.window();
		SwingUtilities.invokeAndWait(() -> {
			AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
			FieldSetupModel model = FieldSetupModel.getInstance();
			FieldSetupFixedSpacingPanel fixed = ProgramDriver.find(window.getProtocolEditorWizardUI().getFieldSetupCardPanel(), FieldSetupFixedSpacingPanel.class, null);
			ObjectiveLensInfo lens = protocol.getObjectiveLensInfo();
			// Switches to overlap mode with a 10 percent overlap before the lens changes.
			fixed.m_OverlapRadioButton.doClick();
			fixed.m_FieldSpacingPercentageSpinner.setValue(10.0);
			try
			{
				// the Objective Lens card's choice of the 20X lens, as ChangeObjectiveAction makes it
				ObjectiveLensInfo twenty = new ObjectiveLensInfo(lens, protocol);
				// Picks an ID different from the current one (1 when the current one is 2,
				// otherwise 2), so the lens really changes.
				twenty.setId(lens.getId() == 2 ? 1 : 2);
				protocol.setObjectiveLensInfo(twenty);

				// After the lens change, the spacing must still be minus a tenth of the new panel
				// size in each axis, which makes neighbouring fields overlap by 10 percent.
				assertEquals(-0.1 * model.getPanelWidthInMicron(), model.getFixedSpacingXY_X(), 0.01);
				assertEquals(-0.1 * model.getPanelHeightInMicron(), model.getFixedSpacingXY_Y(), 0.01);
			}
			finally
			{
				// The original lens is restored before fixed spacing is chosen again, so the panel
				// ends in its earlier mode.
				protocol.setObjectiveLensInfo(lens);
				fixed.m_FixedSpacingRadioButton.doClick();
			}
		});
	}
}
