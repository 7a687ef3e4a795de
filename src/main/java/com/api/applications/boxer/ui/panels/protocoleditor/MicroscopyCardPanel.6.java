package com.api.applications.boxer.ui.panels.protocoleditor;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.Polychroic;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.PclCameraRoiListener;
import com.api.applications.boxer.events.PclChannelListListener;
import com.api.applications.boxer.events.PclChannelModifiedEvent;
import com.api.applications.boxer.events.PclChannelModifiedListener;
import com.api.applications.boxer.events.PclLink3DListener;
import com.api.applications.boxer.events.PclPolychroicListener;
import com.api.applications.boxer.ui.actions.AddChannelAction;
import com.api.applications.boxer.ui.actions.RemoveChannelAction;
import com.api.applications.boxer.ui.components.userdefined.ApertureSpinner;
import com.api.applications.boxer.ui.components.userdefined.IApertureSpinnerTableSupport;
import com.api.applications.boxer.ui.components.userdefined.UserDefinedWavelengthMenu;
import com.api.applications.boxer.ui.components.userdefined.UserDefinedWavelengthMenuItemMgr;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.DefinedWavelengthBase;
import com.api.icsconnector.hardware.ICFilterWheel;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

public class MicroscopyCardPanel extends ProtocolEditorWizardCard
	implements IApertureSpinnerTableSupport, TableModelListener, PclChannelListListener,
		PclCameraRoiListener, CrtProtocolListener, PclChannelModifiedListener, PclPolychroicListener,
		PclLink3DListener
{

	/**
	 * The column indices are static, so every instance of this panel shares them. Until an index
	 * is assigned, -1 matches no JTable column, so getValueAt returns null and setValueAt changes
	 * nothing for that column.
	 */
	private  static int LABEL_COL_INDEX = -1;

	private  static int EXCITATION_COL_INDEX = -1;

	private static int EMISSION_COL_INDEX = -1;

	private static int	TARGET_COL_INDEX = -1;

	private static int IMAGE_TYPE_COL_INDEX = -1;

	private static int OPEN_APERTURE_COL_INDEX = -1;

	private static int EDGE_CONFOCAL_MODE_COL_INDEX = -1;

	private static int EXPOSURE_COL_INDEX = -1;
	
	private static int LASER_POWER_COL_INDEX = -1;

	private static int APERTURE_COL_INDEX = -1;
	
	private static int Z_INFO_COL_INDEX = -1;

	private static int FFC_STATUS_COL_INDEX = -1;

	final JTable m_MicroscopyTable;

	final MicroscopyTableModel m_MicroscopyTableModel;

	private String[] m_TableColumnNames;

	/**
	 * When set, open aperture and edge confocal cannot be edited.
	 */
	boolean m_IsUILocked = false;

	private boolean m_IsListening = true;

	private boolean m_IsNotifying = true;

	/**
	 * Carries the z-stack fields of one channel between getValueAt and setValueAt for the Z info
	 * column. getValueAt builds a new one on every call.
	 */
	private class ZInfoTableObject
	{
		public  int		frameAvg;
		public int		zSlices;
		public double 	zSection;
		public double 	zStep;
		public int 		zStartIndex;
		public double   dof_factor;
	}
	
	private interface Reorderable
	{
		public void reorder(int fromRow, int toRow);
	}

	/**
	 * Table model with no storage of its own; each row is read live from the current protocol's
	 * wavelength list.
	 */
	@SuppressWarnings("serial")
	class MicroscopyTableModel extends AbstractTableModel implements Reorderable
	{
		public MicroscopyTableModel()
		{
		}

		public void channelsChange()
		{
			fireTableDataChanged();
		}

		@Override
		public int getRowCount()
		{
			// A missing protocol or wavelength list yields zero rows. getValueAt and setValueAt
			// have no such guard.
			AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol(true);

			if (null == protocol)
				return 0;

			ArrayList<Wavelength> wavelengthList = protocol.getWavelengths();
			if (null != wavelengthList)
				return wavelengthList.size();
			else
				return 0;
		}

		/**
		 * Only shrinks the table: rows are removed from the last one down to numRows. A numRows at
		 * or above the current count removes nothing.
		 */
		public void setRowCount(int numRows)
		{
			ArrayList<Wavelength> wavelengthList = ProtocolConfig.getCurrentProtocol(true).getWavelengths();

			// Delete existing rows
			for (int i = wavelengthList.size()-1; i >= numRows; --i)
			{
				RemoveChannelAction.exec(wavelengthList.get(i));
			}
			fireTableDataChanged();			
		}

		@Override
		public String getColumnName(int column)
		{
			return m_TableColumnNames[column];
		}

		@Override
		public int getColumnCount()
		{
			return m_TableColumnNames.length;
		}

		/**
		 * Adds a copy of the given wavelength as a new channel, then refreshes the whole table.
		 */
		public void addRow(Wavelength wavelengthToCopy)
		{
			AddChannelAction.exec(null, wavelengthToCopy, false);
			fireTableDataChanged();
		}

		public void removeRow(int row)
		{
			RemoveChannelAction.exec(ProtocolConfig.getCurrentProtocol(true).getWavelengths().get(row));
			fireTableDataChanged();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			Object retVal = null;

			ArrayList<Wavelength> wavelengths = ProtocolConfig.getCurrentProtocol(true).getWavelengths();
			assert(rowIndex < wavelengths.size());
			Wavelength row = wavelengths.get(rowIndex);
			if (columnIndex == LABEL_COL_INDEX)
			{
				retVal = (row.getLabel_Em());   
			}
			else if (columnIndex == EXCITATION_COL_INDEX)
			{
				retVal = (row.getExFilterName());
			}
			else if (columnIndex == EMISSION_COL_INDEX)
			{
        		retVal = row.getEmFilterName();
			}
			else if (columnIndex == TARGET_COL_INDEX)
			{
        		retVal = row.getTargetType();
			}
			else if (columnIndex == IMAGE_TYPE_COL_INDEX)
			{
				retVal = row.getImageModeName();
			}
			else if (columnIndex == OPEN_APERTURE_COL_INDEX)
			{
				retVal = row.getOpenAperture();
			}
			else if (columnIndex == EDGE_CONFOCAL_MODE_COL_INDEX)
			{
				retVal = row.getEdgeConfocalMode();
			}

			else if (columnIndex == EXPOSURE_COL_INDEX)
			{
				retVal = row.getExposure_sec();
			}
			else if (columnIndex == LASER_POWER_COL_INDEX)
			{
				retVal = row.getLaser_power_pct();
			}
			else if (columnIndex == APERTURE_COL_INDEX)
			{
        		String ex_filter_name = row.getExFilterName();

        		int lens_id = m_ParentInternalFrame.getObjectiveCardPanel().getSelectedLensId();
        		int rows = row.getAperture_rows();
    			// The shown aperture is derived from the Ex filter, the selected lens and the
    			// stored row count. A negative result is logged and still returned.
    			retVal = ApertureSpinner.rowsToAperture(ex_filter_name, lens_id, rows);
    			if ((Double)retVal < 0.0)
    			{
    				Debug.info(String.format("Invalid aperture setting. EX=%s, LensID=%d, rows=%d, AU=%.3f",ex_filter_name,lens_id,rows,retVal));
    			}
			}
			else if (columnIndex == Z_INFO_COL_INDEX)
			{
				ZInfoTableObject zinfo = new ZInfoTableObject();
				zinfo.zSection=row.getZ_section_um();
				zinfo.zSlices=row.getNumZ_steps();
				zinfo.zStep=row.getZ_step_um();
				zinfo.zStartIndex=row.getZ_start_index();
				zinfo.frameAvg = row.getFramesToAvg();
				zinfo.dof_factor = row.getDOF_Factor();
				retVal = zinfo;
			}
			else if (columnIndex == FFC_STATUS_COL_INDEX)
			{
				// Placeholder - no FFC status per wavelength
			}

			return retVal;
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex)
		{
			AcquisitionProtocol currentProtocol = ProtocolConfig.getCurrentProtocol(true);
			// Rows past the end of the wavelength list are ignored and no event is fired.
			if (rowIndex >= currentProtocol.getWavelengths().size())
			{
				return;
			}

			PclChannelModifiedEvent.Reason reason = PclChannelModifiedEvent.Reason.UNSPECIFIED;

			// Edits are skipped when the new value is the same reference or equal to the current
			// one, and a null current value always counts as a change. ZInfoTableObject has no
			// equals override, so Z info edits always pass this check. The cell-updated event
			// below fires in every case.
			if (	(getValueAt(rowIndex, columnIndex) != aValue) &&
					(   (getValueAt(rowIndex, columnIndex) == null)
						||
						!(getValueAt(rowIndex, columnIndex).equals(aValue))
					)
				)
			{
				Wavelength row = currentProtocol.getWavelengths().get(rowIndex);

				if (columnIndex == LABEL_COL_INDEX)
				{
					if (!row.getLabel_Em().equals(aValue))
					{
						row.setLabel((String)aValue);
					}
				}
				else if (columnIndex == EXCITATION_COL_INDEX)
				{
					String ex_filter_name = (String) aValue;
					if (ex_filter_name != null)
					{
						// A match with a defined wavelength copies its name, both filters and its
						// polychroic, then marks the row user-defined. Any other name makes the
						// row manual: the name and polychroic are cleared and the user-defined
						// flag is off.
						DefinedWavelengthBase iFilterSetItem = _findMatchingUserDefinedWavelength(ex_filter_name);
						if (iFilterSetItem != null)
						{
							// We're setting the excitation filter to a predefined channel; clear custom label
							row.setLabel("");
							
							row.setName(iFilterSetItem.getName());
							row.setExFilterName(iFilterSetItem.getExFilterName());
							double exfilt_nm = ICFilterWheel.getFilterWavelength_nm(iFilterSetItem.getExFilterName(),true);
							row.setExFilterWavelength_nm(exfilt_nm);
							
							row.setEmFilterName(iFilterSetItem.getEmFilterName());
							double em_filt = ICFilterWheel.getFilterWavelength_nm(iFilterSetItem.getEmFilterName(),false);
							row.setEmFilterWavelength_nm(em_filt);
							if(iFilterSetItem.getSelectedPolychroic() == null)
							{
								row.setWave_polychroic(null);
							}
							else
							{
								Polychroic poly = new Polychroic(row.getProtocolMemberOwner(), iFilterSetItem.getSelectedPolychroic(), null);
								row.setWave_polychroic(poly);
							}
							row.setUser_defined(true);
						}
						else
						{
							String oldWavelengthName = row.getName();
							row.setExFilterName(ex_filter_name);
							double exfilt_nm = ICFilterWheel.getFilterWavelength_nm(ex_filter_name,true);
							row.setExFilterWavelength_nm(exfilt_nm);
							row.setName(null);
							row.setUser_defined(false);
							row.setWave_polychroic(null);
							
							// Manual changes to Ex or Em add the "*" suffix to the label
							if(((row.getLabel(false) == null || row.getLabel(false).isEmpty()) && oldWavelengthName != null))
							{
								DefinedWavelengthBase userDefinedWavelength = BoxerConfigEngine.getSharedInstance().getDefinedWavelengthConfigInfo().getDefinedWavelengthByName(oldWavelengthName);
								if (userDefinedWavelength != null && 
										(	!(ex_filter_name.equals(userDefinedWavelength.getExFilterName())) ||
												!(row.getEmFilterName().equals(userDefinedWavelength.getEmFilterName()))
												)
										)
								{
									row.setLabel(oldWavelengthName + "*");
								}
								m_MicroscopyTable.repaint();
							}
						}
					}
				}
				else if (columnIndex == EMISSION_COL_INDEX)
				{
					String oldWavelengthName = row.getName();

					String emission_filter_name = (String) aValue;
					row.setEmFilterName(emission_filter_name);
					double em_filt = ICFilterWheel.getFilterWavelength_nm(emission_filter_name,false);
					row.setEmFilterWavelength_nm(em_filt);
					row.setName(null);
					row.setUser_defined(false);
					
					// Manual changes to Ex or Em add the "*" suffix to the label
					if((row.getLabel(false) == null || row.getLabel(false).isEmpty()) && oldWavelengthName != null)
					{
						String newLabel = oldWavelengthName+"*";
						row.setLabel(newLabel);
						
						m_MicroscopyTable.repaint();
					}
					
				}
				else if (columnIndex == TARGET_COL_INDEX)
				{
					if (!row.getTargetType().equals(aValue))
					{
						row.setTargetType((String) aValue);
					}
				}
				else if (columnIndex == IMAGE_TYPE_COL_INDEX)
				{
					if (!row.getImageModeName().equals(aValue))
					{
						row.setImageModeName((String) aValue);
						// A change of image mode also updates the linked 3D parameters of the
						// protocol.
						updateLink3DParameters(currentProtocol); 
					}
				}
				else if (columnIndex == OPEN_APERTURE_COL_INDEX)
				{
					// aValue must be a non-null Boolean; unboxing null throws
					// NullPointerException.
					row.setOpenAperture((boolean)(Boolean) aValue, true);
				}
				else if (columnIndex == EDGE_CONFOCAL_MODE_COL_INDEX)
				{
					// Turning edge confocal on forces open aperture off. Turning it off leaves
					// open aperture as it is.
					row.setEdgeConfocalMode((Boolean) aValue);
					if (row.getEdgeConfocalMode())
					{
						// Edge confocal mode turns open aperture off
						row.setOpenAperture(false);
					}
				}
				else if (columnIndex == EXPOSURE_COL_INDEX)
				{
					row.setExposure_sec(Dbl(aValue));
				}
				else if (columnIndex == LASER_POWER_COL_INDEX)
				{
					row.setLaser_power_pct(Int(aValue));
				}	
				else if (columnIndex == APERTURE_COL_INDEX)
				{
					// The reason becomes APERTURE_SETTING only when the row count actually
					// changes. An unchanged count keeps UNSPECIFIED.
					int rows = row.getAperture_rows();
					int newRowsVal = rows;
					if (!(row.getExFilterWavelength_nm() > 0.0))
					{
						// No excitation filter wavelength: no aperture
						newRowsVal = BoxerConfigEngine.getSharedInstance().getAppConfig().getOpenApertureNumRows();
					}
					else
					{
						if (m_ParentInternalFrame.getObjectiveCardPanel().getSelectedLensId() != -1)
						{
							// A result equal to the open-aperture row count keeps the current rows
							newRowsVal = ApertureSpinner.apertureToRows(row.getOpenAperture(),row.getExFilterName(),Dbl(aValue));
							// If the conversion returns the open-aperture row count, the row count
							// already stored is kept.
							if (newRowsVal == BoxerConfigEngine.getSharedInstance().getAppConfig().getOpenApertureNumRows())
							{
								newRowsVal = rows;
							}
						}
						else
						{
							// No lens selected
							newRowsVal = BoxerConfigEngine.getSharedInstance().getAppConfig().getOpenApertureNumRows();
						}
					}

					if (newRowsVal != rows)
					{
						row.setAperture_rows(newRowsVal);
						reason = PclChannelModifiedEvent.Reason.APERTURE_SETTING;
					}
				}
				else if (columnIndex == Z_INFO_COL_INDEX)
				{
					ZInfoTableObject zinfo  =(ZInfoTableObject)aValue;
					row.setZ_section(zinfo.zSection);
					row.setNumZ_steps(zinfo.zSlices);
					row.setZ_step_um(zinfo.zStep);
					row.setZ_start_index(zinfo.zStartIndex);
					row.setFramesToAvg(zinfo.frameAvg);
					row.setDOF_Factor(zinfo.dof_factor);
				}
				else if (columnIndex == FFC_STATUS_COL_INDEX)
				{
					// Nothing to do
				}
				
				// When notifying is off, the row still changes but no channel-modified event is
				// sent.
				if (m_IsNotifying)
				{
					// Ignore our own channel-modified notification
					m_IsListening = false;
					try
					{
						EventNotifier.notifyPclChannelModifiedListeners(currentProtocol, row, reason);
					}
					finally
					{
						m_IsListening = true;
					}
				}
			}
			
			fireTableCellUpdated(rowIndex, columnIndex);
			// The aperture cell is refreshed too, because its editability depends on open
			// aperture.
			if (columnIndex == OPEN_APERTURE_COL_INDEX)
			{
				fireTableCellUpdated(rowIndex,APERTURE_COL_INDEX);
			}

		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			boolean isEditable = true;

			// These four columns are locked for Brightfield channels, whether the Brightfield
			// filter is named directly or comes from a defined wavelength.
			if (	(columnIndex == OPEN_APERTURE_COL_INDEX) ||
					(columnIndex == APERTURE_COL_INDEX) ||
					(columnIndex == EDGE_CONFOCAL_MODE_COL_INDEX) ||
					(columnIndex == LASER_POWER_COL_INDEX)
				)
			{
				// These are only editable for non-brightfield channels.
				String exFilterName = (String)MicroscopyCardPanel.this.m_MicroscopyTableModel.getValueAt(rowIndex, MicroscopyCardPanel.EXCITATION_COL_INDEX);
				if (exFilterName == null || exFilterName.equals("Brightfield"))
				{
					isEditable = false;
				}
				else
				{
					DefinedWavelengthBase wavelength = _findMatchingUserDefinedWavelength(exFilterName);
						if (wavelength != null && wavelength.getExFilterName().equals("Brightfield"))
						{
							// Brightfield user-defined wavelengths are not editable either
							isEditable = false;
						}
				}
				if (columnIndex == OPEN_APERTURE_COL_INDEX)
				{
					// Not editable for protocol type 1 or when the UI is locked
						if ((MicroscopyCardPanel.this.m_MainFrame.getCurrentProtocolType() == 1) ||
								m_IsUILocked)
						{
							isEditable = false;
						}
				}
				if (columnIndex == EDGE_CONFOCAL_MODE_COL_INDEX)
				{
					// Not editable for protocol type 1 or when the UI is locked
						if ((MicroscopyCardPanel.this.m_MainFrame.getCurrentProtocolType() == 1) ||
								m_IsUILocked)
						{
							isEditable = false;
						}
				}
				if (columnIndex == APERTURE_COL_INDEX)
				{

					// Aperture is edit-disabled during open_aperture_mode
					Boolean openApertureMode =  (Boolean)MicroscopyCardPanel.this.m_MicroscopyTableModel.getValueAt(rowIndex, OPEN_APERTURE_COL_INDEX);

					if (openApertureMode)
					{
						isEditable = false;
					}
				}
			}

			return isEditable;
		}

		@Override
		public void reorder(int fromRow, int toRow)
		{
			ArrayList<Wavelength> wavelengthsList = ProtocolConfig.getCurrentProtocol(true).getWavelengths();

			// Reorder operation
			if (fromRow == toRow)
				return;

			// A negative target is treated as the last index.
			if (toRow < 0)
				toRow = wavelengthsList.size()-1;

			if ( fromRow < toRow)
				Collections.rotate(wavelengthsList.subList(fromRow, toRow), -1);
			else
				Collections.rotate(wavelengthsList.subList(toRow, fromRow+1), 1);

			// Reset channel indices
			for (int i=0;i<wavelengthsList.size();i++)
			{
				wavelengthsList.get(i).setIndex(i);
			}
			
			// Cleared during the broadcast so this panel's own channel-list handlers can skip the
			// event it raised. The finally block restores it even if a listener throws.
			m_IsListening = false;
			try
			{							
				EventNotifier.notifyPclChannelListListeners();
			}
			finally
			{
				m_IsListening = true;
			}
		}
	}


	private class MicroscopyTablePopupMenu extends JPopupMenu
	{
		JMenuItem m_DeleteItem;

		int m_Row = -1;
		private UserDefinedWavelengthMenu m_PredefinedMenu;
		private UserDefinedWavelengthMenuItemMgr m_MenuData;
		private AbstractButton m_DuplicateItem;

		public MicroscopyTablePopupMenu(Wavelength wavelength)
		{
			m_MenuData = new UserDefinedWavelengthMenuItemMgr(wavelength);

			// "Header"
			JMenuItem mi = new JMenuItem("Configure Channel As...");
			mi.setFont(mi.getFont().deriveFont(Font.BOLD));
			add(mi);

			// "System-defined" wavelengths
			int maxIconWidth = 0;
			for (JMenuItem item : UserDefinedWavelengthMenuItemMgr.getSystemDefinedItems(m_MenuData))
			{
				this.add(item);
				Icon icon;
				if ( ((icon = item.getIcon()) != null) && (icon.getIconWidth() > maxIconWidth))
					maxIconWidth = icon.getIconWidth();
			}

			addSeparator();

			// The header gets a negative left margin of the widest system icon width plus 10. For
			// example, a 16-pixel icon gives -26. This must run after the system items are added
			// so that width is known.
			mi.setMargin(new Insets(0,-maxIconWidth-10,0,0));

			// User-Defined wavelengths
			for (JMenuItem item : UserDefinedWavelengthMenuItemMgr.getUserDefinedItems(m_MenuData))
			{
				this.add(item);
			}

			addSeparator();
			addSeparator();

			m_PredefinedMenu = new UserDefinedWavelengthMenu("Insert Channel", null);
			this.add(m_PredefinedMenu);


			m_DuplicateItem = new JMenuItem("Duplicate Channel");
			m_DuplicateItem.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// m_Row must have been set through setRow first. At its initial -1, get()
					// throws IndexOutOfBoundsException.
					Wavelength wavelength = ProtocolConfig.getCurrentProtocol().getWavelengths().get(m_Row);
					AddChannelAction.exec(null, new Wavelength(wavelength, null));
				}
			});
			this.add(m_DuplicateItem);

			m_DeleteItem = new JMenuItem("Remove Channel");
			m_DeleteItem.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					RemoveChannelAction.exec(ProtocolConfig.getCurrentProtocol().getWavelengths().get(m_Row));
				}
			});
			this.add(m_DeleteItem);
		}

		/**
		 * Points the Insert Channel submenu at the clicked row's wavelength and refreshes its list
		 * of defined channels.
		 */
		public void setRow(int row)
		{
			this.m_Row = row;
			List<Wavelength> lst = ProtocolConfig.getCurrentProtocol().getWavelengths();
			m_PredefinedMenu.setWavelength(lst.get(m_Row));
			m_PredefinedMenu.updateDefinedChannels();
		}
	}

}
