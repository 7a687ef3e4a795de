/*
 * Shows one table row per single channel viewer and edits that viewer directly. setListOfPanels
 * stores the viewers and fills the shared channel combo box from the first viewer's image stack.
 * PanelTableModel reads each cell live from its ViewerImagePanel. Its setValueAt pushes a chosen
 * channel to the viewer's data review model and a chosen color map to its display scaling model,
 * then repaints the row. The table therefore holds no state of its own beyond the viewer list, and
 * updateWavelengthFromColorMapChange refreshes a row after a viewer changes elsewhere.
 */
package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.tools.color.ColorMapManager;
import com.api.tools.color.ColorMapModel;
import com.api.tools.displayscaling.DisplayScalingModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * Chooses what each single channel viewer shows: a table with one row per viewer, giving its
 * number, the channel it shows, its color map and its display range. Choosing a channel or a
 * color map applies it to the viewer at once.
 */
@SuppressWarnings("serial")
public class SingleChannelWavelengthColorMapSetupPanel extends JPanel
{
	/**
	 * Model column indices; the cell editors, isCellEditable and hideColumn refer to these, not to
	 * view positions.
	 */
	public static final int COLUMN_VIEWER = 0;
	public static final int COLUMN_CHANNEL = 1;
	public static final int COLUMN_COLOR_MAP = 2;

	private static final String[] s_ColumnNames = { "Viewer", "Channel", "Color Map", "Range" };
	/**
	 * Only these two color maps can be picked; the name chosen is looked up in ColorMapManager
	 * when it is set.
	 */
	private static final String[] s_ColorMaps = { ColorMapManager.MONOCHROME, ColorMapManager.AUTO_COLOR_HDR };

	private final List<ViewerImagePanel> m_Panels = new ArrayList<ViewerImagePanel>();
	private final PanelTableModel m_TableModel = new PanelTableModel();
	private final JTable m_Table = new JTable(m_TableModel);
	private final JComboBox<String> m_ChannelComboBox = new JComboBox<String>();

	public SingleChannelWavelengthColorMapSetupPanel(JDialog popup)
	{
		super(new BorderLayout());
		m_Table.getTableHeader().setReorderingAllowed(false);
		// One combo box serves every row, so all viewers are offered the same channel list, the
		// one setListOfPanels last filled in.
		m_Table.getColumnModel().getColumn(COLUMN_CHANNEL).setCellEditor(new DefaultCellEditor(m_ChannelComboBox));
		m_Table.getColumnModel().getColumn(COLUMN_COLOR_MAP).setCellEditor(new DefaultCellEditor(new JComboBox<String>(s_ColorMaps)));
		JScrollPane scroll = new JScrollPane(m_Table);
		scroll.setPreferredSize(new Dimension(300, 110));
		add(scroll, BorderLayout.CENTER);
	}

	/** Removes a column from view (0 viewer, 1 channel, 2 color map, 3 range). */
	public void hideColumn(int modelColumn)
	{
		// The search is by model index because view positions shift once a column has been
		// removed; a column that is already hidden is not found, and nothing happens.
		for (int i = 0; i < m_Table.getColumnModel().getColumnCount(); i++)
		{
			TableColumn column = m_Table.getColumnModel().getColumn(i);
			if (column.getModelIndex() == modelColumn)
			{
				m_Table.removeColumn(column);
				return;
			}
		}
	}

	/** The viewers listed, one row each; the channels offered are those of the first one's stack. */
	public void setListOfPanels(List<? extends ViewerImagePanel> panels)
	{
		m_Panels.clear();
		// A null list is treated as empty, which leaves no rows and no channel choices.
		if (panels != null)
			m_Panels.addAll(panels);
		m_ChannelComboBox.removeAllItems();
		for (String channel : _channelNames())
			m_ChannelComboBox.addItem(channel);
		m_TableModel.fireTableDataChanged();
	}

	/** Shows again the channel and color map of the viewer at row n, after they changed. */
	public void updateWavelengthFromColorMapChange(int n, ViewerImagePanel panel)
	{
		// A negative row is ignored; a row inside the list replaces that viewer, and any other row
		// appends the viewer at the end.
		if (n < 0)
			return;
		if (n < m_Panels.size())
			m_Panels.set(n, panel);
		else
			m_Panels.add(panel);
		m_TableModel.fireTableRowsUpdated(n, n);
	}

	/** Forgets the viewers. */
	public void release()
	{
		m_Panels.clear();
		m_TableModel.fireTableDataChanged();
	}

	private List<String> _channelNames()
	{
		List<String> names = new ArrayList<String>();
		// Only the first viewer's stack is consulted; with no viewers, model, stack or protocol
		// the list is empty.
		IDataReviewViewerModel model = m_Panels.isEmpty() ? null : m_Panels.get(0).getDataReviewModel();
		ImageStack stack = model != null ? model.getDRImageStack() : null;
		if (stack != null && stack.getProtocol() != null)
		{
			// The position of a name in this list is the index passed to setDRChannelIndex, so it
			// follows the protocol's wavelength order.
			for (Object w : stack.getProtocol().getWavelengths())
				names.add(((Wavelength) w).wavelengthPairAsStrings());
		}
		return names;
	}

	private class PanelTableModel extends AbstractTableModel
	{
		@Override
		public int getRowCount()
		{
			return m_Panels.size();
		}

		@Override
		public int getColumnCount()
		{
			return s_ColumnNames.length;
		}

		@Override
		public String getColumnName(int column)
		{
			return s_ColumnNames[column];
		}

		@Override
		public boolean isCellEditable(int row, int column)
		{
			// The channel can be edited only when the viewer has a data review model to receive
			// it; the color map can always be edited, although setValueAt skips viewers without a
			// scaling model.
			return (column == COLUMN_CHANNEL && m_Panels.get(row).getDataReviewModel() != null) || column == COLUMN_COLOR_MAP;
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			ViewerImagePanel panel = m_Panels.get(row);
			DisplayScalingModel scaling = panel.getDisplayScalingModel();
			switch (column)
			{
				case COLUMN_VIEWER:
					return Integer.valueOf(row + 1);
				case COLUMN_CHANNEL:
					return panel.getDataReviewModel() != null ? panel.getDataReviewModel().getDRChannel() : "";
				case COLUMN_COLOR_MAP:
					return scaling != null && scaling.getColorMapModel() != null ? scaling.getColorMapModel().getDisplayName() : "";
				default:
					if (scaling == null)
						return "";
					// The range shown is that of the scaling model's selected channel, rounded:
					// 100.4 and 4095.6 show as "100 - 4096".
					int c = scaling.getSelectedChannel();
					return Math.round(scaling.getDisplayMin(c)) + " - " + Math.round(scaling.getDisplayMax(c));
			}
		}

		@Override
		public void setValueAt(Object value, int row, int column)
		{
			ViewerImagePanel panel = m_Panels.get(row);
			if (column == COLUMN_CHANNEL && value != null)
			{
				// The chosen name is looked up again in the current channel list; a name no longer
				// in it changes nothing.
				int index = _channelNames().indexOf(value);
				if (index >= 0)
					panel.getDataReviewModel().setDRChannelIndex(index, (String) value);
			}
			else if (column == COLUMN_COLOR_MAP && value != null && panel.getDisplayScalingModel() != null)
			{
				ColorMapModel map = ColorMapManager.getSharedInstance().getColorMap((String) value);
				if (map != null)
					panel.getDisplayScalingModel().setColorMapModel(map);
			}
			// The whole row is refreshed, so the range column also shows any change the new
			// channel or color map brought.
			fireTableRowsUpdated(row, row);
		}
	}
}
