/*
 * JTable showing a MeasureModel, with one selected row at a time and the columns kept in a fixed
 * order.
 */
package com.api.tools.measure;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * The table of measured points and lines of a MeasureModel.
 */
public class MeasureTable extends JTable
{
	private static final long serialVersionUID = 1L;

	public MeasureTable(MeasureModel model)
	{
		super(model);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Columns keep the model's order, so view and model column indexes agree.
		getTableHeader().setReorderingAllowed(false);
		setAutoCreateColumnsFromModel(true);
	}
}
