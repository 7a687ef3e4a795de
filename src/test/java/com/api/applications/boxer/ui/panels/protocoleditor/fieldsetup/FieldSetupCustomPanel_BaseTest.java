/*
 * On the event dispatch thread, switches the Fields card to point-list placement, clears the model
 * and adds one point 12.36 um to the right of the first well's centre. It checks that the cell
 * shows 12.4 and that opening and committing the editor unchanged keeps 12.36 in both the table
 * and the model. The finally block restores fixed placement for later tests.
 */
package com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup;

import static org.junit.Assert.assertEquals;

import com.api.applications.boxer.ProgramDriver;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.RunningProgram;
import com.api.applications.boxer.ui.panels.protocoleditor.FieldSetupCardPanel;
import com.api.icsconnector.data.WellInfo;

import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The offset table of the point list on the Fields card: its cells are shown with one decimal and
 * edited in place.
 */
public class FieldSetupCustomPanel_BaseTest
{
	@Test
	public void anOffsetOpenedAndCommittedUnchangedKeepsItsDecimals() throws Exception
	{
		BoxerAppWindow window = RunningProgram.window();
		SwingUtilities.invokeAndWait(() -> {
			FieldSetupModel model = FieldSetupModel.getInstance();
			FieldSetupCardPanel card = window.getProtocolEditorWizardUI().getFieldSetupCardPanel();
			JComboBox<?> placement = ProgramDriver.find(card, JComboBox.class, null);
			placement.setSelectedItem(FieldSetupModel.FieldSpacingType.POINTLIST);
			try
			{
				Vector<WellInfo> wells = WellInfoModel.getCurrentProtocolInstance().getWellInfoList();
				model.clear();
				// X is the well centre plus 12.36, so the point's X offset, shown in column 2, is
				// 12.36.
				model.addOffsetPointField(wells.get(0).getCenterPositionX_um() + 12.36, wells.get(0).getCenterPositionY_um());
				JTable table = ProgramDriver.find(ProgramDriver.find(card, FieldSetupPointListPanel.class, null), JTable.class, null);
				// One decimal in the renderer: 12.36 is shown as 12.4.
				assertEquals("12.4", ((JLabel) table.prepareRenderer(table.getCellRenderer(0, 2), 0, 2)).getText());

				// the X offset cell opened and Enter pressed on its text
				table.editCellAt(0, 2);
				JFormattedTextField text = (JFormattedTextField) table.getEditorComponent();
				// commitEdit parses the editor's text, so the assertions below would see 12.4 if
				// the editor held the one-decimal display text.
				text.commitEdit();
				table.getCellEditor().stopCellEditing();

				assertEquals(12.36, (Double) table.getValueAt(0, 2), 1e-9);
				// The model's first point, first coordinate (X).
				assertEquals(12.36, model.getPanelOffsets().get(0).get(0), 1e-9);
			}
			catch (java.text.ParseException e)
			{
				throw new AssertionError(e);
			}
			finally
			{
				placement.setSelectedItem(FieldSetupModel.FieldSpacingType.FIXED);
			}
		});
	}
}
