/*
 * Models one well of a plate: where it is in the plate grid, its labels and ids, its geometry, its
 * fields and which of them are excluded, and its control well type. Labels are derived from the
 * row and column unless they have been set. The centre is the nominal one until a fine-tuned value
 * is set. clone and equals both work on the same set of values, so a copied plate still equals the
 * one it came from. isCloseToEdge reads the slide size from the scanner singleton.
 */
package com.api.icsconnector.data;

import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.utils.PlateUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

/**
 * One well of a plate: its row and column (0-based) and their labels, its nominal centre (from the
 * plate definition) and its centre as fine-tuned (um), its inner size and the spacing of the wells,
 * its shape (0 round, 1 square), its fields (CCD panels) with those excluded from the scan, and its
 * control well type.
 * <p>
 * Well ids are the row label and the two-digit column number ("A01"); the labels written with the
 * images are the row label, " - " and the column number ("A - 1").
 */
public class WellInfo implements Cloneable
{
	private static final String LABEL_SEPARATOR = " - ";

	/** A well whose edge comes this close (um) to an edge of the plate is near the edge. */
	private static final double EDGE_DISTANCE_UM = 15000;

	/**
	 * Zero-based; ids and labels show the column as m_WellCol + 1.
	 */
	private int m_WellRow = 0;
	private int m_WellCol = 0;
	private String m_WellRowLabel = null;
	private String m_WellColLabel = null;
	private double m_NominalCenterPositionX_um = 0;
	private double m_NominalCenterPositionY_um = 0;
	/**
	 * A Double so that null can mean not fine-tuned; the centre getters then fall back to the
	 * nominal centre.
	 */
	private Double m_CenterPositionX_um = null;
	private Double m_CenterPositionY_um = null;
	private double m_InternalWellWidth_um = 0;
	private double m_InternalWellHeight_um = 0;
	private double m_WellSpacingX_um = 0;
	private double m_WellSpacingY_um = 0;
	private double m_PanelSpaceX = 0;
	private double m_PanelSpaceY = 0;
	private int m_NumberOfCCDRows = 0;
	private int m_NumberOfCCDCols = 0;
	private int m_WellShape = 0;
	/**
	 * The field index used by isFieldSelected and hasSelectedFields is a position in this vector.
	 */
	private Vector<CCDPanelInfo> m_CCDPanelVector = new Vector<CCDPanelInfo>();
	/**
	 * Never null when set through setExcludedFields, which replaces null with an empty list.
	 */
	private List<Integer> m_ExcludedFields = new ArrayList<Integer>();
	private ControlWellType m_ControlWellType = null;

	public WellInfo()
	{
	}

	/**
	 * A copy with its own field list and excluded field list (the fields are copied too).
	 */
	@Override
	public WellInfo clone()
	{
		try
		{
			// super.clone copies every field reference, so the two lists are replaced below and
			// the control well type stays shared with the original.
			WellInfo copy = (WellInfo) super.clone();
			copy.m_CCDPanelVector = new Vector<CCDPanelInfo>();
			for (CCDPanelInfo panel : m_CCDPanelVector)
			{
				// Only the geometry and the indices are copied, so the new panels have no id, no
				// thumbnail and no raw range.
				CCDPanelInfo p = new CCDPanelInfo();
				p.setPanelCenterPositionX(panel.getPanelCenterPositionX());
				p.setPanelCenterPositionY(panel.getPanelCenterPositionY());
				p.setCCDPanelWidth(panel.getCCDPanelWidth());
				p.setCCDPanelHeight(panel.getCCDPanelHeight());
				p.setRowIndexInWell(panel.getRowIndexInWell());
				p.setColIndexInWell(panel.getColIndexInWell());
				p.setFieldIndex(panel.getFieldIndex());
				copy.m_CCDPanelVector.add(p);
			}
			copy.m_ExcludedFields = new ArrayList<Integer>(m_ExcludedFields);
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			throw new AssertionError(e);
		}
	}

	/**
	 * Equal when the values clone copies are equal (the fields by their position, size and
	 * indices), so a plate or slide equals its copy, whose wells are clones.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (!(obj instanceof WellInfo))
		{
			return false;
		}
		WellInfo other = (WellInfo) obj;
		// A centre set to the same value as the nominal centre still differs from an unset (null)
		// centre, because the Double fields are compared and not their getters.
		if (m_WellRow != other.m_WellRow || m_WellCol != other.m_WellCol || m_WellShape != other.m_WellShape
				|| m_NumberOfCCDRows != other.m_NumberOfCCDRows || m_NumberOfCCDCols != other.m_NumberOfCCDCols
				|| Double.compare(m_NominalCenterPositionX_um, other.m_NominalCenterPositionX_um) != 0
				|| Double.compare(m_NominalCenterPositionY_um, other.m_NominalCenterPositionY_um) != 0
				|| Double.compare(m_InternalWellWidth_um, other.m_InternalWellWidth_um) != 0
				|| Double.compare(m_InternalWellHeight_um, other.m_InternalWellHeight_um) != 0
				|| Double.compare(m_WellSpacingX_um, other.m_WellSpacingX_um) != 0
				|| Double.compare(m_WellSpacingY_um, other.m_WellSpacingY_um) != 0
				|| Double.compare(m_PanelSpaceX, other.m_PanelSpaceX) != 0
				|| Double.compare(m_PanelSpaceY, other.m_PanelSpaceY) != 0
				|| !Objects.equals(m_WellRowLabel, other.m_WellRowLabel) || !Objects.equals(m_WellColLabel, other.m_WellColLabel)
				|| !Objects.equals(m_CenterPositionX_um, other.m_CenterPositionX_um)
				|| !Objects.equals(m_CenterPositionY_um, other.m_CenterPositionY_um)
				|| !Objects.equals(m_ExcludedFields, other.m_ExcludedFields)
				|| !Objects.equals(m_ControlWellType, other.m_ControlWellType)
				|| m_CCDPanelVector.size() != other.m_CCDPanelVector.size())
		{
			return false;
		}
		for (int i = 0; i < m_CCDPanelVector.size(); i++)
		{
			CCDPanelInfo panel = m_CCDPanelVector.get(i);
			CCDPanelInfo otherPanel = other.m_CCDPanelVector.get(i);
			// Compares what clone copies and nothing else, so a panel's thumbnail and id do not
			// affect equality.
			if (Double.compare(panel.getPanelCenterPositionX(), otherPanel.getPanelCenterPositionX()) != 0
					|| Double.compare(panel.getPanelCenterPositionY(), otherPanel.getPanelCenterPositionY()) != 0
					|| Double.compare(panel.getCCDPanelWidth(), otherPanel.getCCDPanelWidth()) != 0
					|| Double.compare(panel.getCCDPanelHeight(), otherPanel.getCCDPanelHeight()) != 0
					|| panel.getRowIndexInWell() != otherPanel.getRowIndexInWell()
					|| panel.getColIndexInWell() != otherPanel.getColIndexInWell()
					|| panel.getFieldIndex() != otherPanel.getFieldIndex())
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode()
	{
		// Uses only fields that equals compares, so equal wells always have equal hashes.
		return Objects.hash(m_WellRow, m_WellCol, m_NominalCenterPositionX_um, m_NominalCenterPositionY_um);
	}

	//==========================================================================
	// Ids and labels
	//==========================================================================
	/**
	 * "A - 1" gives "A01".
	 */
	public static String wellLabelToWellId(String wellLabel)
	{
		// A label without " - " makes indexOf return -1, and substring then throws.
		int i = wellLabel.indexOf(LABEL_SEPARATOR);
		String row = wellLabel.substring(0, i).trim();
		int col = Integer.parseInt(wellLabel.substring(i + LABEL_SEPARATOR.length()).trim());
		// Column 100 is written as "100", because %02d only pads numbers shorter than two digits.
		return String.format("%s%02d", row, col);
	}

	/**
	 * "A01" gives "A - 1".
	 */
	public static String wellIdToWellLabel(String wellId)
	{
		int i = 0;
		// The leading letters are the row label, so "AA12" gives "AA - 12". An id with no digits
		// makes parseInt throw.
		while (i < wellId.length() && Character.isLetter(wellId.charAt(i)))
		{
			i++;
		}
		return wellId.substring(0, i) + LABEL_SEPARATOR + Integer.parseInt(wellId.substring(i));
	}

	public String getWellID()
	{
		// Column 0 in row A gives "A01". The number comes from m_WellCol and not from a column
		// label that was set.
		return String.format("%s%02d", getWellRowLabel(), m_WellCol + 1);
	}

	public String getGEWellLabel()
	{
		// Same parts as getWellID but unpadded and with the separator: "A - 1".
		return getWellRowLabel() + LABEL_SEPARATOR + (m_WellCol + 1);
	}

	public String getStdWellLabel()
	{
		return getWellRowLabel() + (m_WellCol + 1);
	}

	public String getWellRowLabel()
	{
		// A label that was set takes precedence; without one, the label is derived from the row
		// index.
		return m_WellRowLabel != null ? m_WellRowLabel : PlateUtility.getPlateRowLabel(m_WellRow);
	}

	public void setWellRowLabel(String label)
	{
		m_WellRowLabel = label;
	}

	public String getWellColLabel()
	{
		return m_WellColLabel != null ? m_WellColLabel : PlateUtility.getPlateColumnLabel(m_WellCol);
	}

	public void setWellColLabel(String label)
	{
		m_WellColLabel = label;
	}

	public int getWellRow()
	{
		return m_WellRow;
	}

	public void setWellRow(int row)
	{
		m_WellRow = row;
	}

	public int getWellCol()
	{
		return m_WellCol;
	}

	public void setWellCol(int col)
	{
		m_WellCol = col;
	}

	//==========================================================================
	// Geometry
	//==========================================================================
	public double getNominalCenterPositionX_um()
	{
		return m_NominalCenterPositionX_um;
	}

	public void setNominalCenterPositionX_um(double x)
	{
		m_NominalCenterPositionX_um = x;
	}

	public double getNominalCenterPositionY_um()
	{
		return m_NominalCenterPositionY_um;
	}

	public void setNominalCenterPositionY_um(double y)
	{
		m_NominalCenterPositionY_um = y;
	}

	/**
	 * The centre as fine-tuned; the nominal centre until one is set.
	 */
	public double getCenterPositionX_um()
	{
		return m_CenterPositionX_um != null ? m_CenterPositionX_um.doubleValue() : m_NominalCenterPositionX_um;
	}

	public void setCenterPositionX_um(double x)
	{
		m_CenterPositionX_um = Double.valueOf(x);
	}

	public double getCenterPositionY_um()
	{
		return m_CenterPositionY_um != null ? m_CenterPositionY_um.doubleValue() : m_NominalCenterPositionY_um;
	}

	public void setCenterPositionY_um(double y)
	{
		m_CenterPositionY_um = Double.valueOf(y);
	}

	public double getInternalWellWidth_um()
	{
		return m_InternalWellWidth_um;
	}

	public void setInternalWellWidth_um(double width)
	{
		m_InternalWellWidth_um = width;
	}

	public double getInternalWellHeight_um()
	{
		return m_InternalWellHeight_um;
	}

	public void setInternalWellHeight_um(double height)
	{
		m_InternalWellHeight_um = height;
	}

	public double getWellSpacingX_um()
	{
		return m_WellSpacingX_um;
	}

	public void setWellSpacingX_um(double spacing)
	{
		m_WellSpacingX_um = spacing;
	}

	public double getWellSpacingY_um()
	{
		return m_WellSpacingY_um;
	}

	public void setWellSpacingY_um(double spacing)
	{
		m_WellSpacingY_um = spacing;
	}

	/**
	 * The space left between neighbouring fields (um).
	 */
	public void setPanelSpaceX(double space)
	{
		m_PanelSpaceX = space;
	}

	public void setPanelSpaceY(double space)
	{
		m_PanelSpaceY = space;
	}

	/**
	 * The rows and columns of fields (CCD panels) the field setup lays out in the well.
	 */
	public void setNumberOfCCDRows(int rows)
	{
		m_NumberOfCCDRows = rows;
	}

	public void setNumberOfCCDCols(int cols)
	{
		m_NumberOfCCDCols = cols;
	}

	public int getWellShape()
	{
		return m_WellShape;
	}

	public void setWellShape(int shape)
	{
		m_WellShape = shape;
	}

	/**
	 * Whether the well reaches within EDGE_DISTANCE_UM of an edge of the plate (the slide area of
	 * the scanner, from 0 to its width and height).
	 */
	public boolean isCloseToEdge()
	{
		double x = getCenterPositionX_um();
		double y = getCenterPositionY_um();
		double halfWidth = m_InternalWellWidth_um / 2;
		double halfHeight = m_InternalWellHeight_um / 2;
		double plateWidth = ICScanner.getSharedInstance().getSlide().getSlideWidth_um();
		double plateHeight = ICScanner.getSharedInstance().getSlide().getSlideHeight_um();
		// The left and top edges are at 0 and are always checked. With a centre x of 20000 and a
		// width of 6000, the left edge is at 17000, which is not within 15000 of 0.
		boolean close = x - halfWidth < EDGE_DISTANCE_UM || y - halfHeight < EDGE_DISTANCE_UM;
		// The right and bottom edges are only checked when the slide reports a positive size, so a
		// size of 0 leaves them out.
		if (plateWidth > 0)
		{
			close |= plateWidth - (x + halfWidth) < EDGE_DISTANCE_UM;
		}
		if (plateHeight > 0)
		{
			close |= plateHeight - (y + halfHeight) < EDGE_DISTANCE_UM;
		}
		return close;
	}

	//==========================================================================
	// Fields
	//==========================================================================
	public Vector<CCDPanelInfo> getCCDPanelVector()
	{
		return m_CCDPanelVector;
	}

	public void setCCDPanelVector(Vector<CCDPanelInfo> panels)
	{
		m_CCDPanelVector = panels;
	}

	/**
	 * The indices of the fields left out of the scan; the list itself, so changes to it change the
	 * well.
	 */
	public List<Integer> getExcludedFields()
	{
		return m_ExcludedFields;
	}

	public void setExcludedFields(List<Integer> excludedFields)
	{
		// The list is kept as given, not copied, so the caller and the well share it.
		m_ExcludedFields = excludedFields != null ? excludedFields : new ArrayList<Integer>();
	}

	public boolean hasExcludedFields()
	{
		return !m_ExcludedFields.isEmpty();
	}

	public boolean isFieldSelected(int fieldIndex)
	{
		// A field is selected unless its index is in the list; indices beyond the field count also
		// count as selected.
		return !m_ExcludedFields.contains(Integer.valueOf(fieldIndex));
	}

	/**
	 * Whether at least one field of the well is scanned.
	 */
	public boolean hasSelectedFields()
	{
		// With no fields, or a null vector, the result is false, so such a well is never enabled.
		for (int i = 0; m_CCDPanelVector != null && i < m_CCDPanelVector.size(); i++)
		{
			if (isFieldSelected(i))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * A well is enabled when it has fields to scan.
	 */
	public boolean isEnabled()
	{
		return hasSelectedFields();
	}

	//==========================================================================
	// Control well
	//==========================================================================
	public ControlWellType getControlWellType()
	{
		return m_ControlWellType;
	}

	public void setControlWellType(ControlWellType type)
	{
		m_ControlWellType = type;
	}
}
