/*
 * Shows a read-only two-column property/value table for one slide, inside a fixed-size scroll pane
 * placed in the centre of the card. The slide is found by using the card title as the key into the
 * slide map from PlateConfig. The inner table model formats thirteen string rows once, in its
 * constructor, and afterwards only serves them back. The card registers itself as a listener on
 * that model, and tableChanged reads the changed cell from the model that raised the event.
 */
package com.api.applications.boxer.ui.panels.devicemanager;

import com.api.applications.boxer.config.BoxerApplicationConfigInfo;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.devicemanager.PlateConfig;
import com.api.applications.boxer.config.devicemanager.Slide;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.devicemanager.IDeviceManagerUI;
import com.api.framework.util.Debug;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class SlideCard extends DeviceCard  implements TableModelListener {

	private static final long serialVersionUID = 1L;

	private final JTable m_SlideTable;

	private final SlideTableModel m_TableModel;
	/**
	 * Starts false and is set true only as the last step of the constructor, after the table and
	 * scroll pane are wired.
	 */
	private boolean m_NotifyOtherGuy = false;

	public SlideCard(BoxerAppWindow parentFrame, IDeviceManagerUI parentIFrame, String cardTitle) {
		super(parentFrame, parentIFrame, cardTitle);

		// The card title doubles as the slide name looked up in the slide map.
		m_TableModel = new SlideTableModel(cardTitle);

		m_SlideTable = new JTable(m_TableModel);

		m_SlideTable.setColumnSelectionAllowed(false);
		m_SlideTable.setRowSelectionAllowed(true);
		m_SlideTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The model's constructor has already fired its data-changed event before this point, so
		// that first event reaches no listener here.
		m_TableModel.addTableModelListener(this);

		JScrollPane scroller = new JScrollPane(m_SlideTable,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);

		// Giving the same dimension as preferred, minimum and maximum size pins the scroll pane to
		// one size under layouts that honour these hints.
		scroller.setPreferredSize(DeviceCard.DEFAULT_DIMENSION);
		scroller.setMinimumSize(DeviceCard.DEFAULT_DIMENSION);
		scroller.setMaximumSize(DeviceCard.DEFAULT_DIMENSION);
		this.add(scroller,BorderLayout.CENTER);

		m_NotifyOtherGuy = true;
	}

	@Override
	public void tableChanged(TableModelEvent evt) {

		// Reads back the cell named by the event's first row and column, from the model that
		// raised the event.
		int row = evt.getFirstRow();
		int col = evt.getColumn();

		TableModel model = (TableModel) evt.getSource();
		model.getValueAt(row, col);

	}

	@Override
	public void commit() {

	}

	/*
	 * SlideTableModel:
	 * Implements our definition of what our slide descriptor table contains.
	 */
	private class SlideTableModel extends AbstractTableModel {

		private final String[] m_ColumnNames = new String[] {"Property", "Value"};
		/**
		 * Must equal the number of rows the constructor adds, which is thirteen (row0a through
		 * row12). getValueAt indexes the Vector directly, so a larger count would throw for the
		 * missing rows.
		 */
		private final int m_Rows = 13;
		private final int m_Cols = 2;
		private final Vector data;
		private HashMap<String, Slide> slides;

		public SlideTableModel(String slideName) {

			// slides is an instance field, so it is null for each new model and the slide map is
			// fetched every time.
			if (slides == null) {
				try {
					slides = PlateConfig.getSlides();
				} catch (Exception ex) {
					// The failure is only logged, and construction carries on.
					Debug.debug("Creating the slide card, failed to get the model");
				}
			}

			Slide slide = slides.get(slideName);

			data =  new Vector();
			BoxerApplicationConfigInfo appConfig = BoxerConfigEngine.getSharedInstance().getAppConfig();

			String[] row0a = { slide.getLabel(), slide.getName() };
			this.data.add(row0a);

			// "%.0f" rounds to whole micrometres, so a thickness of 170.4 is shown as "170 µm".
			String[] row1 = { slide.getSlideThicknessLabel(), String.format("%.0f %s", slide.getSlideThickness_um(), "\u00b5m")};
			this.data.add(row1);

			String[] row2 = { "Substrate", slide.getSubstrateMaterial()};
			this.data.add(row2);

			String[] row3 = { slide.getCoverSlipThicknessLabel(), String.format("%.0f %s", slide.getCoverSlipThickness_um(), "\u00b5m")};
			this.data.add(row3);

			String[] row4 = { slide.getCoverSlipPositionLabel(), slide.getCoverSlipPosition()};
			this.data.add(row4);

			// A bottom height of -1 means the slide has none; fall back to the slide holder's value.
			String bottomHeightLabel = (slide.getBottomHeightLabel() != null) ? slide.getBottomHeightLabel() :  "Bottom height";
			// A slide value of -1 selects the holder's bottom height, which is divided by 1000
			// before being printed in mm, so 1500 prints as "1.50 mm".
			String bottomHeightValue = (slide.getBottomHeight_mm() != -1.0) ?
										String.format("%.2f mm", slide.getBottomHeight_mm()) :
										String.format("%.2f mm", appConfig.getSlideHolderBottomHeight()/1000f);
			String[] row5 = {  bottomHeightLabel, bottomHeightValue};
			this.data.add(row5);

			String bottomHeightVariabilityLabel = (slide.getBottomHeightVariabilityLabel() != null) ? slide.getBottomHeightVariabilityLabel() :  "Bottom height variability";
			// A variability of -1 is shown as "0.00 µm" instead of using the stored value.
			String bottomHeightVariabilityValue = (slide.getBottomHeightVariability_um() != -1.0) ?
										String.format("%.2f %s", slide.getBottomHeightVariability_um(), "\u00b5m") :
										String.format("%.2f %s", 0d, "\u00b5m");
			String[] row6 = { bottomHeightVariabilityLabel, bottomHeightVariabilityValue};
			this.data.add(row6);

			// Shows the total well count followed by the grid, so 8 rows and 12 columns give "96
			// (8 x 12)".
			String[] row7 = { slide.getRowsLabel(), String.valueOf(slide.getRows()*slide.getColumns())+" ("+slide.getRows()+" x "+slide.getColumns()+")" };
			this.data.add(row7);

			String[] row8 = { slide.getWellParametersShapeLabel(), slide.getWellParametersShape()};
			this.data.add(row8);

			String[] row9 = { slide.getWellParametersWidthLabel(), String.format("%.1f mm", slide.getWellParametersWidth_MM())};
			this.data.add(row9);

			String[] row10 = { slide.getWellParametersHeightLabel(), String.format("%.1f mm", slide.getWellParametersHeight_MM())};
			this.data.add(row10);

			// Both offsets share one cell, each with two decimals, for example "14.38, 11.24 mm".
			String row11tmpVar = String.format("%.2f, %.2f mm", slide.getTopLeftWellCenterOffsetHorizontal_MM(),
														slide.getTopLeftWellCenterOffsetVertical_MM());
			String[] row11 = { slide.getTopLeftWellCenterOffsetLabel(), row11tmpVar };
			this.data.add(row11);

			String row12tmpVar = String.format("%.2f, %.2f mm", slide.getWellSpacingHorizontal_MM(),
														slide.getWellSpacingVertical_MM());
			String[] row12 = { slide.getWellSpacingLabel(), row12tmpVar };
			this.data.add(row12);

			fireTableDataChanged();

		}
		@Override
		public String getColumnName(int arg0) {
			return null;
		}

		@Override
		public int getColumnCount() {
			return m_Cols;
		}

		@Override
		public int getRowCount() {
			return m_Rows;
		}

		@Override
		public String getValueAt(int row, int col) {
			// Each Vector element is a String[] holding a label in column 0 and a value in column
			// 1.
			String[] rowData = (String[]) data.elementAt(row);
			return rowData[col];
		}

		@Override
		public Class<?> getColumnClass(int column) {
			return String.class;
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// No cell can be edited, so the table never writes values back into data.
			boolean isEditable = false;
			return isEditable;
		}
	}

	private void _notifyPlateTypeChanged() {


	}

}
