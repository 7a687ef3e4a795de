/*
 * Lays out a table on RGBColorTableModel and hands it, with a scaling model, to an
 * RGBColorController that does the work. setModel switches the model the channel states are kept
 * in, setImageCanvas loads the canvas's channels into the table, and release empties it. The three
 * color columns share one ColorChoice class as both renderer and editor. It shows a cell value as
 * an on or off radio button and, when clicked, commits the column's own color.
 */
package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.ui.datareview.models.RGBColorTableModel;
import com.api.tools.displayscaling.ColorDisplayScalingModel;
import com.api.ui.components.ImageCanvas;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Chooses the channels of a color image and the primary color of each: a table with one row per
 * channel, its check box to show it and a blue, a green and a red choice. The RGB color
 * controller keeps each primary on one enabled channel at most and passes the choices to the
 * image and to the color display scaling model.
 */
@SuppressWarnings("serial")
public class ColorImageWavelengthColorMapSetupPanel extends JPanel
{
	private final RGBColorTableModel m_TableModel = new RGBColorTableModel();
	private final JTable m_Table = new JTable(m_TableModel);
	private final RGBColorController m_Controller;

	/**
	 * @param popup the window the panel is shown in
	 */
	public ColorImageWavelengthColorMapSetupPanel(JDialog popup)
	{
		super(new BorderLayout());
		ColorChoice colorChoice = new ColorChoice();
		m_Table.setDefaultRenderer(Color.class, colorChoice);
		// A separate instance from the renderer, because the editor keeps the value being edited
		// while the renderer's one button is reused for every cell.
		m_Table.setDefaultEditor(Color.class, new ColorChoice());
		m_Table.setRowSelectionAllowed(true);
		m_Table.getTableHeader().setReorderingAllowed(false);
		// The loop runs from COLUMN_BLUE to COLUMN_RED, so the three color columns are the
		// consecutive indexes between them.
		for (int c = RGBColorTableModel.COLUMN_BLUE; c <= RGBColorTableModel.COLUMN_RED; c++)
			m_Table.getColumnModel().getColumn(c).setMaxWidth(30);
		m_Table.getColumnModel().getColumn(RGBColorTableModel.COLUMN_ENABLED).setMaxWidth(45);
		// Until setModel is called the choices are kept in a scaling model of the panel's own.
		m_Controller = new RGBColorController(m_Table, new ColorDisplayScalingModel("ColorImageWavelengthColorMapSetup", true));
		JScrollPane scroll = new JScrollPane(m_Table);
		scroll.setPreferredSize(new Dimension(300, 140));
		add(scroll, BorderLayout.CENTER);
	}

	/** The color scaling whose channel states the choices are kept in. */
	public void setModel(ColorDisplayScalingModel model)
	{
		m_Controller.setSetupModel(model);
	}

	/**
	 * Shows the channels of the image on the canvas; the choices then act on that image. The
	 * display ranges are left as they are: the tool bar calls this each time the focus moves.
	 */
	public void setImageCanvas(ImageCanvas canvas)
	{
		m_Controller.updateFromImageCanvas(canvas, false);
	}

	/** Lets go of the image and empties the table. */
	public void release()
	{
		m_TableModel.updateFromImageCanvas(null);
	}

	/**
	 * A color column cell: a radio button, on when the channel is drawn in the column's color.
	 * Editing stops as soon as it is clicked, with the column's color as the value.
	 */
	private static class ColorChoice extends AbstractCellEditor implements TableCellRenderer, TableCellEditor
	{
		private final JRadioButton m_Button = new JRadioButton();
		/**
		 * White stands for no primary; the editor sets the column's color before each edit.
		 */
		private Color m_Value = Color.white;

		ColorChoice()
		{
			m_Button.setHorizontalAlignment(SwingConstants.CENTER);
			m_Button.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Clicking ends the edit at once, so the table writes the column's color to
					// the model without a click elsewhere.
					stopCellEditing();
				}
			});
		}

		private Component _configure(JTable table, Object value, boolean isSelected, int column)
		{
			// Any value other than null or white turns the button on; for example, red in the red
			// column is on and white is off.
			m_Button.setSelected(value != null && !Color.white.equals(value));
			m_Button.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
			return m_Button;
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			return _configure(table, value, isSelected, column);
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
		{
			// Mapped to the model column so that it matches the model's column constants. A click
			// in the green column gives Color.green, and any column that is neither blue nor green
			// gives red.
			int modelColumn = table.convertColumnIndexToModel(column);
			m_Value = modelColumn == RGBColorTableModel.COLUMN_BLUE ? Color.blue : modelColumn == RGBColorTableModel.COLUMN_GREEN ? Color.green : Color.red;
			// Drawn with the selection background while editing, whatever the row's selection.
			return _configure(table, value, true, column);
		}

		@Override
		public Object getCellEditorValue()
		{
			// Always the column's color, never white, so clicking a cell can set that primary but
			// not clear it.
			return m_Value;
		}
	}
}
