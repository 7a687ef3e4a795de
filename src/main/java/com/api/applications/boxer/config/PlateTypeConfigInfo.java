/*
 * Mutable bean that carries a plate's drawing geometry. Callers fill it through setters and can
 * clone it with the copy constructor, so later edits to one instance do not reach the other. A new
 * instance has null text fields and zero counts and sizes until they are set.
 */
package com.api.applications.boxer.config;

/**
 * Geometry of a plate or slide as the plate views draw it: the well grid, the well shape and the
 * well origin, size and spacing in micrometres. Plate and Slide fill it from their definitions,
 * the configuration engine from the default plate.
 */
public class PlateTypeConfigInfo
{
	private String m_PlateName;
	private String m_PlateShape;
	/**
	 * The plate type, type id and label setting are stored and copied, but this class has no
	 * getters for them.
	 */
	private String m_PlateType;
	private String m_TypeId;
	private String m_ShowLabelTagValue;
	private int m_Rows;
	private int m_Columns;
	/**
	 * Positions and sizes are floats in micrometres, so a 9 mm well spacing is stored as 9000.
	 */
	private float m_WellOriginX_um;
	private float m_WellOriginY_um;
	private float m_WellSizeX_um;
	private float m_WellSizeY_um;
	private float m_WellSpacingX_um;
	private float m_WellSpacingY_um;

	public PlateTypeConfigInfo()
	{
	}

	/**
	 * Copy constructor.
	 */
	public PlateTypeConfigInfo(PlateTypeConfigInfo other)
	{
		// Every field is a primitive or an immutable String, so this field-by-field copy shares
		// nothing that either instance can change.
		m_PlateName = other.m_PlateName;
		m_PlateShape = other.m_PlateShape;
		m_PlateType = other.m_PlateType;
		m_TypeId = other.m_TypeId;
		m_ShowLabelTagValue = other.m_ShowLabelTagValue;
		m_Rows = other.m_Rows;
		m_Columns = other.m_Columns;
		m_WellOriginX_um = other.m_WellOriginX_um;
		m_WellOriginY_um = other.m_WellOriginY_um;
		m_WellSizeX_um = other.m_WellSizeX_um;
		m_WellSizeY_um = other.m_WellSizeY_um;
		m_WellSpacingX_um = other.m_WellSpacingX_um;
		m_WellSpacingY_um = other.m_WellSpacingY_um;
	}

	public String getPlateName()
	{
		return m_PlateName;
	}

	public void setPlateName(String plateName)
	{
		m_PlateName = plateName;
	}

	/**
	 * The well shape, "round" or "square".
	 */
	public String getPlateShape()
	{
		return m_PlateShape;
	}

	public void setPlateShape(String plateShape)
	{
		m_PlateShape = plateShape;
	}

	/**
	 * True when the wells are round; any other or missing shape counts as square.
	 */
	public boolean isCirculorWell()
	{
		// The test is null-safe and ignores case, so "Round" and "ROUND" both count as round.
		return m_PlateShape != null && m_PlateShape.equalsIgnoreCase("round");
	}

	public void setPlateType(String plateType)
	{
		m_PlateType = plateType;
	}

	public void setTypeId(String typeId)
	{
		m_TypeId = typeId;
	}

	public void setShowLabelTagValue(String showLabelTagValue)
	{
		m_ShowLabelTagValue = showLabelTagValue;
	}

	public int getRows()
	{
		return m_Rows;
	}

	/**
	 * Rows and columns are not checked; zero or negative values are stored as given.
	 */
	public void setRows(int rows)
	{
		m_Rows = rows;
	}

	public int getColumns()
	{
		return m_Columns;
	}

	public void setColumns(int columns)
	{
		m_Columns = columns;
	}

	public float getWellOriginX_um()
	{
		return m_WellOriginX_um;
	}

	public void setWellOriginX_um(float wellOriginX_um)
	{
		m_WellOriginX_um = wellOriginX_um;
	}

	public float getWellOriginY_um()
	{
		return m_WellOriginY_um;
	}

	public void setWellOriginY_um(float wellOriginY_um)
	{
		m_WellOriginY_um = wellOriginY_um;
	}

	public float getWellSizeX_um()
	{
		return m_WellSizeX_um;
	}

	public void setWellSizeX_um(float wellSizeX_um)
	{
		m_WellSizeX_um = wellSizeX_um;
	}

	public float getWellSizeY_um()
	{
		return m_WellSizeY_um;
	}

	public void setWellSizeY_um(float wellSizeY_um)
	{
		m_WellSizeY_um = wellSizeY_um;
	}

	public float getWellSpacingX_um()
	{
		return m_WellSpacingX_um;
	}

	public void setWellSpacingX_um(float wellSpacingX_um)
	{
		m_WellSpacingX_um = wellSpacingX_um;
	}

	public float getWellSpacingY_um()
	{
		return m_WellSpacingY_um;
	}

	public void setWellSpacingY_um(float wellSpacingY_um)
	{
		m_WellSpacingY_um = wellSpacingY_um;
	}
}
