/*
 * Looks up the plate named by the card name in PlateConfig once, when the card is built, and turns
 * its properties into rows of a label and a formatted value. The table shows those rows without a
 * header. AbstractTableModel's cells are not editable by default, which is why commit has nothing
 * to store. Later changes to the plate are not reflected.
 */
package com.api.applications.boxer.ui.panels.devicemanager;

import com.api.applications.boxer.config.devicemanager.Plate;
import com.api.applications.boxer.config.devicemanager.PlateConfig;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.devicemanager.IDeviceManagerUI;
import com.api.framework.util.Debug;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * Card that shows the properties of one plate type, found by the card title, as a read-only table
 * of property and value.
 */
@SuppressWarnings("serial")
public class PlateCard extends DeviceCard
{
	private final PlateTableModel m_TableModel;

	public PlateCard(BoxerAppWindow mainFrame, IDeviceManagerUI deviceManagerUI, String cardName)
	{
		super(mainFrame, deviceManagerUI, cardName);
		// The card name doubles as the key into PlateConfig's plate map.
		m_TableModel = new PlateTableModel(cardName);
		JTable table = new JTable(m_TableModel);
		// No header row; each row carries its own label in column 0.
		table.setTableHeader(null);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane scroller = new JScrollPane(table);
		scroller.setPreferredSize(DEFAULT_DIMENSION);
		add(scroller, BorderLayout.CENTER);
	}

	/**
	 * The plate is shown, not edited.
	 */
	@Override
	public void commit()
	{
	}

	/**
	 * Rows are fixed at construction; each row is a two-element array of label and value.
	 */
	private static class PlateTableModel extends AbstractTableModel
	{
		private final List<String[]> m_Data = new ArrayList<String[]>();

		PlateTableModel(String plateName)
		{
			Plate plate = null;
			try
			{
				// A failed lookup is logged and leaves the table empty, just like an unknown name,
				// which gives null.
				plate = PlateConfig.getPlates().get(plateName);
			}
			catch (Exception ex)
			{
				Debug.debug("Creating the plate card, failed to get the plates");
			}
			if (plate == null)
				return;
			m_Data.add(new String[] { plate.getLabel(), plate.getName() });
			// Shows the well count followed by its factors; for example, 8 rows and 12 columns
			// give "96 (8 x 12)".
			m_Data.add(new String[] { plate.getRowsLabel(), (plate.getRows() * plate.getColumns()) + " (" + plate.getRows() + " x " + plate.getColumns() + ")" });
			m_Data.add(new String[] { "Substrate", plate.getSubstrateMaterial() });
			// Falls back to "Bottom height" when the plate has no label. Values have two decimals,
			// so 1.5 shows as "1.50 mm", with the default locale's decimal separator.
			m_Data.add(new String[] { plate.getBottomHeightLabel() != null ? plate.getBottomHeightLabel() : "Bottom height",
					String.format("%.2f mm", plate.getBottomHeight_mm()) });
			m_Data.add(new String[] { plate.getWellParametersShapeLabel(), plate.getWellParametersShape() });
			m_Data.add(new String[] { plate.getWellParametersWidthLabel(), String.format("%.2f mm", plate.getWellParametersWidth_MM()) });
			m_Data.add(new String[] { plate.getWellParametersHeightLabel(), String.format("%.2f mm", plate.getWellParametersHeight_MM()) });
			// Horizontal value first, then vertical, for example "14.38, 11.24 mm".
			m_Data.add(new String[] { plate.getTopLeftWellCenterOffsetLabel(), String.format("%.2f, %.2f mm",
					plate.getTopLeftWellCenterOffsetHorizontal_MM(), plate.getTopLeftWellCenterOffsetVertical_MM()) });
			m_Data.add(new String[] { plate.getWellSpacingLabel(), String.format("%.2f, %.2f mm",
					plate.getWellSpacingHorizontal_MM(), plate.getWellSpacingVertical_MM()) });
		}

		@Override
		public int getRowCount()
		{
			// Zero rows when the plate was not found, so the table is blank.
			return m_Data.size();
		}

		@Override
		public int getColumnCount()
		{
			return 2;
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			// Column 0 holds the label and column 1 the value.
			return m_Data.get(row)[column];
		}
	}
}
