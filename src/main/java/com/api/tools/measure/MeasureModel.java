/*
 * Serves as the Swing table model for line measurements drawn on image viewer panels. It keeps a
 * separate MeasureModelData for each ViewerImagePanel, or a default set while no panel is current,
 * and nearly every accessor reaches that state through _getModelData. Adding a point appends it to
 * the point list and lets the active measurement method decide which line, if any, it closes. It
 * then adds that line's distance and time to running totals and appends one or two formatted
 * string rows to the table. Changes to units, pixel dimensions or the image rebuild the lines and
 * rows from the stored points through recalculateTableData. Method, unit and image changes go out
 * as ActionEvents to the current panel's listeners, and the method and spatial units are saved to
 * and restored from user preferences.
 */
package com.api.tools.measure;

import com.api.applications.boxer.ui.datareview.renderers.IImageRendererProvider;
import com.api.applications.boxer.ui.datareview.renderers.ISingleRendererContainer;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.framework.geometry.Point4D;
import com.api.image.FiveDImage;
import com.api.ui.panels.ImagePanel;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

//-----------------------------------------------------------------------------
/**
 * The component that holds information about where line measurements are located
 * in the image window, their spatio-temporal distances, etc. and serves this data
 * as the model of the measurement table.
 */
public class MeasureModel extends AbstractTableModel
{
	/**
	 * Holds the whole measurement state of one panel as plain fields with accessors and no logic;
	 * the outer class keeps the point and line counters in step with their lists and keeps each
	 * table row's length equal to the column count.
	 */
	public static class MeasureModelData
	{
/**
 * Points in the order they were placed; lines are built from entries of this list and row numbers
 * shown in the table are positions in it plus one.
 */
protected Vector<Point4D> m_PointList;	
protected Vector<MeasureLine> m_LineList;
/**
 * One inner Vector of display strings per table row, padded or clipped to the current column count
 * when inserted.
 */
protected Vector<Vector<String>> m_TableRowData;
protected FiveDImage m_5DImage;
protected boolean m_EnableMeasurements;
/**
 * Counter kept beside the point list by _addPointToList, deletePoint and clear; clear tests this
 * counter, not the list size.
 */
protected int m_NumPoints;
protected int m_LineWidth_pix;
/**
 * Counter kept beside the line list by _addLine, recalculateTableData and clear, and passed as the
 * line number into new rows.
 */
protected int m_NumLines; 
protected boolean m_ShowTimeValues;
protected boolean m_ShowSecondsValues;
/**
 * Seconds value for each time point, indexed by a point's T; filled only for images with more than
 * one time point and valid time values, otherwise null.
 */
protected float [] m_TimePointValues;
/**
 * 7, 8 or 10, matching the no-time, time-point and seconds column layouts.
 */
protected int m_NumColumns;
/**
 * 0 pixels, 1 nanometers, 2 micrometers, 3 millimeters, as mapped by the abbreviation and
 * preference methods.
 */
protected int m_SpatialUnits;
/**
 * 0 seconds, 1 milliseconds, as mapped by getTemporalUnitAbbreviation.
 */
protected int m_TemporalUnits;
/**
 * Running sum of spatial distances of every line added since the last clear or rebuild.
 */
protected double m_TotalDistance;
/**
 * Running sum of temporal distances of every line added since the last clear or rebuild.
 */
protected double m_TotalTime;
protected boolean m_ValidTimeValues;
/**
 * 0 two point, 1 single reference, 2 leap frog, 3 multiple segment.
 */
protected int m_MeasureMethod; 
/**
 * Pixel size along x in micrometers taken from the image; with Y and Z it is passed to
 * calculateSpatialDistance.
 */
protected double m_DimensionX; 
protected double m_DimensionY;
protected double m_DimensionZ; 
protected DecimalFormat m_DistanceFormatter;
protected DecimalFormat m_TimeFormatter;
/**
 * Listeners of this panel only; events fired while another panel is current never reach them.
 */
protected Vector<ActionListener> m_Listeners; 
protected MeasurePreferences m_Prefs;
		

		
		/**
		 * Sets only the three codes; every list, formatter and the preferences stay null, so any
		 * instance must be filled in as _getModelData and the outer constructor do before use.
		 */
		public MeasureModelData(int spatialUnits_i, int temporalUnits_i, int measureMethod_i)
		{
			m_SpatialUnits = spatialUnits_i;
			m_TemporalUnits = temporalUnits_i;
			m_MeasureMethod = measureMethod_i; 
		}
		
		public Vector<Point4D> getPointList() 
		{ 
			return m_PointList;
		}
		
		public void setPointList(Vector<Point4D> pointList_i)
		{
			m_PointList = pointList_i;
		}
		
		public Vector<MeasureLine> getLineList()
		{
			return m_LineList;
		}
		
		public void setLineList(Vector<MeasureLine> lineList_i)
		{
			m_LineList = lineList_i;
		}
		
		public Vector<Vector<String>> getTableRowData()
		{
			return m_TableRowData;
		}
		
		public void setTableRowData(Vector<Vector<String>> tableRowData_i)
		{			
			m_TableRowData = tableRowData_i;
		}
		
		public FiveDImage get5DImage()
		{
			return m_5DImage;
		}
		
		public void set5DImage(FiveDImage value_i)
		{
			m_5DImage = value_i;
		}
		
		public boolean isM_EnableMeasurements()
		{
			return m_EnableMeasurements;
		}
		
		public void setEnableMeasurements(boolean value_i)
		{
			m_EnableMeasurements = value_i;
		}
		
		public int getNumPoints()
		{
			return m_NumPoints;
		}
		
		public void setNumPoints(int value_i)
		{
			m_NumPoints = value_i;
		}
		
		public int getLineWidth_pix()
		{
			return m_LineWidth_pix;
		}
		
		public void setLineWidth_pix(int value_i)
		{
			m_LineWidth_pix = value_i;
		}
		
		public int getNumLines()
		{
			return m_NumLines;
		}
		
		public void setNumLines(int value_i)
		{
			m_NumLines = value_i;
		}
		
		public boolean isM_ShowTimeValues()
		{
			return m_ShowTimeValues;
		}
		
		public void setShowTimeValues(boolean value_i)
		{
			m_ShowTimeValues = value_i;
		}
		
		
		
		public boolean isM_ShowSecondsValues()
		{
			return m_ShowSecondsValues;
		}
		
		public void setShowSecondsValues(boolean value_i)
		{
			m_ShowSecondsValues = value_i;
		}
		

		public float[] getTimePointValues()
		{
			return m_TimePointValues;
		}

		public void setTimePointValues(float[] value_i)
		{
			m_TimePointValues = value_i;
		}
		
		public int getNumColumns()
		{
			return m_NumColumns;
		}
		
		public void setNumColumns(int value_i)
		{
			m_NumColumns = value_i;
		}
		
		
		public int getSpatialUnits()
		{
			return m_SpatialUnits;
		}
		
		public void setSpatialUnits(int value_i)
		{
			m_SpatialUnits = value_i;
		}
		
		public int getTemporalUnits()
		{
			return m_TemporalUnits;
		}
		
		public void setTemporalUnits(int value_i)
		{
			m_TemporalUnits = value_i;
		}
		
		public double getTotalDistance()
		{
			return m_TotalDistance;
		}
		
		public void setTotalDistance(double value_i)
		{
			m_TotalDistance = value_i;
		}
		
		public double getTotalTime()
		{
			return m_TotalTime;
		}
		
		public void setTotalTime(double value_i)
		{
			m_TotalTime = value_i;
		}
		
		public boolean isM_ValidTimeValues()
		{
			return m_ValidTimeValues;
		}
		
		public void setValidTimeValues(boolean value_i)
		{
			m_ValidTimeValues = value_i;
		}
		
		public int getMeasureMethod()
		{
			return m_MeasureMethod;
		}
		
		public void setMeasureMethod(int value_i)
		{
			m_MeasureMethod = value_i;
		}
		
		public double getDimensionX()
		{
			return m_DimensionX;
		}
		
		public void setDimensionX(double value_i)
		{
			m_DimensionX = value_i;
		}
		
		public double getDimensionY()
		{
			return m_DimensionY;
		}
		
		public void setDimensionY(double value_i)
		{
			m_DimensionY = value_i;
		}
		
		public double getDimensionZ()
		{
			return m_DimensionZ;
		}
		
		public void setDimensionZ(double value_i)
		{
			m_DimensionZ = value_i;
		}
		
		public DecimalFormat getDistanceFormatter()
		{
			return m_DistanceFormatter;
		}
		
		public void setDistanceFormatter(DecimalFormat value_i)
		{
			m_DistanceFormatter = value_i;
		}
		
		public DecimalFormat getTimeFormatter()
		{
			return m_TimeFormatter;
		}
		
		public void setTimeFormatter(DecimalFormat value_i)
		{
			m_TimeFormatter = value_i;
		}
		
		public Vector<ActionListener> getListeners()
		{
			return m_Listeners;
		}
		
		public void setListeners(Vector<ActionListener> value_i)
		{
			m_Listeners = value_i;
		}

		public MeasurePreferences getPrefs()
		{
			return m_Prefs;
		}

		public void setPrefs(MeasurePreferences value_i)
		{
			m_Prefs = value_i;
		}
		
		
		
		
	}
	
	/**
	 * Picks the state for the current panel: a null key yields the default data, and an unseen key
	 * gets a fresh, fully initialised entry. For a fresh entry, the stored preferences are applied
	 * and its points are cleared before it is returned.
	 */
	protected MeasureModelData _getModelData()
	{
		MeasureModelData data = null;
		
		if(m_CurrentKey == null)
		{
			data = m_DefaultData;
		}
		else
		{		
			if(m_ModelData.containsKey(m_CurrentKey) == true)
			{
				data = m_ModelData.get(m_CurrentKey);
			}
			else
			{
				// Method and spatial units start at 0, so a stored preference such as "Single
				// Reference" (1) differs and its setter runs fully, including the clear, event and
				// preference write.
				data = new MeasureModelData(0, 0, 0);
				data.setPointList(new Vector<Point4D>());
				data.setLineList(new Vector<MeasureLine>());
			
				data.setTableRowData(new Vector<Vector<String>>());
				data.setListeners(new Vector<ActionListener>());							
				data.setDistanceFormatter(new DecimalFormat("0.0"));
				data.setTimeFormatter(new DecimalFormat("0.00"));
				data.setEnableMeasurements(true);
				data.setShowTimeValues(false);
				data.setValidTimeValues(false);
				data.setNumColumns(NUM_COLUMNS_NO_TIME);
				data.setTemporalUnits(0);
				data.setPrefs(new MeasurePreferences());
			
				// The entry must be in the map before _readPrefs and clear, since both call
				// _getModelData again and would otherwise create another entry and recurse.
				m_ModelData.put(m_CurrentKey, data);
				_readPrefs();
				clear();
			}
		}//end else
		
		return data;
	}
	
	
	
	
	/**
	 * Event type codes, used as the ActionEvent id and as the index into EVENTS.
	 */
	public static final int MEASUREMENT_METHOD_EVENT = 0;
	public static final int SPATIAL_UNIT_EVENT = 1;
	public static final int TEMPORAL_UNIT_EVENT = 2;
	public static final int NEW_IMAGE_EVENT = 3;
	public static final String MEASUREMENT_METHOD_EVENT_STR = "MeasureMethodEvent";
	public static final String SPATIAL_UNIT_EVENT_STR = "SpatialUnitEvent";
	public static final String TEMPORAL_UNIT_EVENT_STR = "TemporalUnitEvent";
	public static final String NEW_IMAGE_EVENT_STR = "NewImageEvent";
	/**
	 * Order must match the type codes above, since _generateEvent looks up the command string by
	 * type.
	 */
	protected static final String[] EVENTS = new String[]
												{	
													MEASUREMENT_METHOD_EVENT_STR,
													SPATIAL_UNIT_EVENT_STR,
													TEMPORAL_UNIT_EVENT_STR ,
													NEW_IMAGE_EVENT_STR
												};

	protected static final String COLUMN_LINE_STRING = "Line";
	protected static final String COLUMN_POINT_STRING = "Point";
	protected static final String COLUMN_X_STRING = "X";
	protected static final String COLUMN_Y_STRING = "Y";
	protected static final String COLUMN_Z_STRING = "Z";
	protected static final String COLUMN_T_STRING = "T";
	protected static final String COLUMN_DISTANCE_STRING = "Distance";
	protected static final String COLUMN_TOTAL_DISTANCE_STRING = "Total Dist";
	protected static final String COLUMN_SECONDS_STRING = "Time";
	protected static final String COLUMN_TOTAL_SECONDS_STRING = "Total Time";
	/**
	 * Each count equals the length of the matching column-name array below and the number of cells
	 * _createDataVector adds in that mode.
	 */
	protected static final int NUM_COLUMNS_NO_TIME = 7;
	protected static final int NUM_COLUMNS_WITH_TIME = 8;
	protected static final int NUM_COLUMNS_WITH_SECONDS = 10;
	protected static final String[] COLUMN_NAMES_NO_TIME = new String[] {
			COLUMN_LINE_STRING, COLUMN_POINT_STRING, COLUMN_X_STRING, COLUMN_Y_STRING,
			COLUMN_Z_STRING, COLUMN_DISTANCE_STRING, COLUMN_TOTAL_DISTANCE_STRING
	};
	protected static final String[] COLUMN_NAMES_WITH_TIME = new String[] {
			COLUMN_LINE_STRING, COLUMN_POINT_STRING, COLUMN_X_STRING, COLUMN_Y_STRING, 
			COLUMN_Z_STRING, COLUMN_T_STRING, COLUMN_DISTANCE_STRING, COLUMN_TOTAL_DISTANCE_STRING
	};
	protected static final String[] COLUMN_NAMES_WITH_SECONDS = new String[] { 
			COLUMN_LINE_STRING, COLUMN_POINT_STRING, COLUMN_X_STRING, COLUMN_Y_STRING, 
			COLUMN_Z_STRING, COLUMN_T_STRING, COLUMN_SECONDS_STRING, COLUMN_TOTAL_SECONDS_STRING, 
			COLUMN_DISTANCE_STRING, COLUMN_TOTAL_DISTANCE_STRING
	};

	//single reference
	protected static final int DEFAULT_MEASURE_METHOD = 1;
	//micrometers
	protected static final int DEFAULT_SPATIAL_UNITS = 2;

	/**
	 * Per-panel state; entries are created on demand by _getModelData and removed only by reset.
	 */
	protected HashMap<ViewerImagePanel, MeasureModelData> m_ModelData = new HashMap<ViewerImagePanel, MeasureModelData>();
	protected ViewerImagePanel m_CurrentKey;
	/**
	 * Used whenever no panel is current, including during construction.
	 */
	protected MeasureModelData m_DefaultData = null;
	
	/**
	 * Hook consulted by set5DImage; returning false keeps the placed points when a new image
	 * arrives, and they are only rebuilt.
	 */
	protected boolean _clearOnNewImage()
	{
		return false;
	}
	
	/**
	 * Switches all later calls to the given panel's state, creating it if needed, then syncs it
	 * with the panel's image. set5DImage compares against the new panel's stored image, so
	 * switching back to an unchanged panel rebuilds nothing. The argument must not be null, since
	 * its image is read at once.
	 */
	public void setCurrentKey(ViewerImagePanel data_i)
	{
		m_CurrentKey = data_i;
				
		set5DImage(m_CurrentKey.get5DImage());
	}
	
	
	
	/**
	 * m_DefaultData must be assigned before clear runs, because clear reads through _getModelData;
	 * here clear finds no points and does nothing.
	 */
	public MeasureModel()
	{
		
		m_DefaultData = new MeasureModelData(0, 0, 0);
		m_DefaultData.setPointList(new Vector<Point4D> ());
		m_DefaultData.setLineList(new Vector<MeasureLine> ());
	
		m_DefaultData.setTableRowData(new Vector<Vector<String>>());
		m_DefaultData.setListeners(new Vector<ActionListener>());							
		m_DefaultData.setDistanceFormatter(new DecimalFormat("0.0"));
		m_DefaultData.setTimeFormatter(new DecimalFormat("0.00"));
		
		clear();
		
		m_DefaultData.setEnableMeasurements(true);
		m_DefaultData.setShowTimeValues(false);
		m_DefaultData.setValidTimeValues(false);
		m_DefaultData.setNumColumns(NUM_COLUMNS_NO_TIME);
		m_DefaultData.setTemporalUnits(0);
		m_DefaultData.setPrefs(new MeasurePreferences());
		// Runs last, once the preferences object exists; applying the stored method and units from
		// their initial 0 values normally triggers the setters' clear, rebuild and events, with no
		// listeners yet registered.
		_readPrefs();
	}

	public int getLineWidth_pix()
	{
		return _getModelData().getLineWidth_pix();
	}
	
	public void setLineWidth_pix(int value_i)
	{
		_getModelData().setLineWidth_pix(value_i);
	}
	
	/**
	 * Uses the list size rather than the point counter.
	 */
	public int getNumberPoints()
	{
		return _getModelData().getPointList().size();
	}
	
	public int getNumberLines()
	{
		return _getModelData().getLineList().size();
	}
	
	/**
	 * Does nothing when the method is unchanged; otherwise every point is discarded, because
	 * existing lines were paired by the old method, then listeners are told and the choice is
	 * saved.
	 */
	public void setMeasureMethod(int method_i)
	{
		if(method_i != _getModelData().getMeasureMethod())
		{
			_getModelData().setMeasureMethod(method_i);
			
			clear();
			_generateEvent(MEASUREMENT_METHOD_EVENT);
			_setMeasureMethodPrefs();
		}
	}
	
	public int getMeasureMethod()
	{
		return _getModelData().getMeasureMethod();
	}
	
	/**
	 * Unlike a method change this keeps the points and rebuilds every line and row, so distances
	 * are redisplayed in the new units.
	 */
	public void setSpatialUnits(int units_i)	
	{
		if(units_i != _getModelData().getSpatialUnits())
		{
			_getModelData().setSpatialUnits(units_i);
			recalculateTableData();
			_generateEvent(SPATIAL_UNIT_EVENT);
			_setSpatialUnitsPrefs();
		}
	}
	
	public int getSpatialUnits()
	{
		return _getModelData().getSpatialUnits();
	}
	
	/**
	 * Codes outside 0 to 3 yield null.
	 */
	public String getSpatialUnitAbbreviation()
	{
		String result = null;
		
		switch(_getModelData().getSpatialUnits())
		{
			case 0:
			{
				result = "pixels";
				break;
			}
			
			case 1:
			{
				result = "nm";
				break;
			}
			
			case 2:
			{
				result = MeasureConstants.MICROMETERS_UNIT_ABBREVIATION;
				break;
			}
			
			case 3:
			{
				result = "mm";
				break;
			}
		}
		
		return result;
	}
	
	
	/**
	 * Only stores the code; unlike setSpatialUnits it neither rebuilds rows nor fires an event, so
	 * existing rows keep their times until the next rebuild.
	 */
	public void setTemporalUnits(int units_i)
	{
		_getModelData().setTemporalUnits(units_i);
	}
	
	
	public int getTemporalUnits()
	{
		return _getModelData().getTemporalUnits();
	}
	
	/**
	 * Codes other than 0 and 1 yield null.
	 */
	public String getTemporalUnitAbbreviation()
	{
		String result = null;
		
		switch(_getModelData().getTemporalUnits())
		{
			case 0:
			{
				result = "S";
				break;
			}
			
			case 1:
			{
				result = "mS";
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Throws from Vector when the index is out of range.
	 */
	public Point4D getPoint(int index_i)
	{
		return (_getModelData().getPointList().elementAt(index_i));
	}
	
	
	/**
	 * Edits the stored point in place; lines, totals and rows are not refreshed here, and
	 * recalculateTableData rebuilds them from the points.
	 */
	public void setPoint(int index_i, int x_i, int y_i, int z_i, int t_i)
	{
		Point4D point = _getModelData().getPointList().elementAt(index_i);
		point.setValues(x_i, y_i, z_i, t_i);
	}
	
	
	public MeasureLine getLine(int index_i)
	{
		return _getModelData().getLineList().elementAt(index_i);
	}

	/**
	 * Ignored while measurements are disabled. The counts are read after the point and line are
	 * added, so the third point passes 3 as its point number.
	 */
	public void addMeasurementPoint(int x_i, int y_i, int z_i, int t_i)
	{	
		if(_getModelData().isM_EnableMeasurements() == true)
		{
			//Add point and line to the data model
			Point4D point = _addPointToList(x_i, y_i, z_i, t_i);
			MeasureLine newLine = _addLineToList(_getModelData().getNumPoints());
	
			//Create table data from the new point(s), if any and the new line
			_createPointLineTableData(point, _getModelData().getNumPoints(), newLine, _getModelData().getNumLines());
		}
	}	
	
	/**
	 * The counter is raised together with the list so clear and the line logic see the new count.
	 */
	protected Point4D _addPointToList(int x_i, int y_i, int z_i, int t_i)
	{		
		Point4D point = new Point4D(x_i, y_i, z_i, t_i);
		_getModelData().getPointList().add(point);	
		_getModelData().setNumPoints(_getModelData().getNumPoints() + 1);
		return point;
	}
	
	
	
	
	
	
	/**
	 * Hit-tests a mouse position against the points and lines that can be selected under the
	 * current method, checking points first. It returns 0 when the position lies outside the view,
	 * 0x200000000 plus the index for a point, 0x400000000 plus the index for a line, and
	 * 0x100000000 otherwise.
	 */
	public long determineObjectAtLocation(int xPixel_i, int yPixel_i, int xImage_i, int yImage_i, int zImage_i, int tImage_i, ImagePanel parent_i)
	{
		//nothing found; a hit sets a type flag in the upper bits and the index in the lower bits
		long result = 0x100000000L;
		boolean doneSearching = false;
		// A point is hit inside a 9 by 9 pixel square around its mark centre; lines get a 6 pixel
		// margin.
		int pointRadius_pix = 4;
		// Offset from a data pixel's top-left view corner to its centre; a scaling of 8 gives 4.
		int markRadius_pix = (int) (parent_i.getScaling() / 2.0);
		int lineRadius_pix = 6;
		
		int startSearchIndex = 0;
		int endSearchIndex = _getModelData().getPointList().size();
		int searchStrideSize = 1;
		
		//determine where to begin and end the indices while searching through
		//the lines (endpoints are a special situation)
		if((xPixel_i < 0) || (xPixel_i > parent_i.getViewWidth()) ||
				(yPixel_i < 0) || (yPixel_i > parent_i.getViewHeight()))
		{
			//this means we are way off data panel
			return 0L;
		}
		else
		{
			// Narrows which points are tested. Two point with 5 points checks only index 4, the
			// unpaired one, and with 4 points checks 2 and 3. Single reference with 5 points uses
			// stride 4, visiting 0 and 4. Leap frog checks the last two points, and multiple
			// segment checks all of them.
			switch(_getModelData().getMeasureMethod())
			{
				case 0: //two points
				{
					int size = _getModelData().getPointList().size();
					if(size > 0)
					{
						if((size & 1) == 1)//odd
						{
							startSearchIndex = size-1;
						}
						else
						{
							startSearchIndex = size-2;
						}
					}
					else
					{
						startSearchIndex = 0;
					}
					break;
				}
			
				case 1: //single reference: only the first and the last point
				{
					if(_getModelData().getPointList().size() > 2)
					{
						searchStrideSize = _getModelData().getPointList().size() - 1;
					}
					break;
				}
				
				case 2: //leap frog
				{
					if(_getModelData().getPointList().size() > 1)
					{
						startSearchIndex = _getModelData().getPointList().size() - 2;
					}
					break;
				}
			
				case 3: //multiple segment
				{	
					break;
				}
			}
			
			//check to see if we are on an existing point
			for(int i = startSearchIndex; i < endSearchIndex & doneSearching == false; i+=searchStrideSize)
			{
				// The loop ends at the first hit; its condition uses a non-short-circuit &, so
				// both sides are always evaluated.
				Point4D otherPoint = _getModelData().getPointList().elementAt(i);
				
				Point pixelPoint = parent_i.getPixelPointFromDataPoint((int)otherPoint.getX(), 
																	 (int)otherPoint.getY());
				
				int otherXPixel = pixelPoint.x + markRadius_pix;
				int otherYPixel = pixelPoint.y + markRadius_pix;
				
				// Only points on the displayed section and time point can be hit.
				if(zImage_i == (int)otherPoint.getZ() && tImage_i == (int)otherPoint.getT())
				{
					if(xPixel_i >= (otherXPixel - pointRadius_pix) && xPixel_i <= (otherXPixel + pointRadius_pix) &&
						yPixel_i >= (otherYPixel - pointRadius_pix) && yPixel_i <= (otherYPixel + pointRadius_pix))
					{
						result = 0x200000000L | i;
						doneSearching = true;
					}
				}
			}
			
			//check to see if we are on an existing line (if we haven't found a point)
			if(doneSearching == false)
			{
				// Narrows which lines are tested. Two point with an odd point count tests none,
				// because the last pair is unfinished, and with an even count tests only the last
				// line. Single reference and leap frog test only the last line, and multiple
				// segment tests all lines.
				startSearchIndex = 0;
				endSearchIndex = _getModelData().getLineList().size();
				switch(_getModelData().getMeasureMethod())
				{
					case 0: //two points
					{
						if((_getModelData().getPointList().size() & 1) == 1)
						{
							//odd
							endSearchIndex = 0;
						}
						else
						{
							if(endSearchIndex > 0)
							{
								startSearchIndex = endSearchIndex-1;
							}
						}
						break;
					}
					
					case 1: //single reference
					case 2: //leap frog
					{	
						if(endSearchIndex > 0)
						{
							startSearchIndex = endSearchIndex-1;
						}
						break;
					}
				}

				
				for(int i = startSearchIndex; i < endSearchIndex; i++)
				{
					MeasureLine otherLine = _getModelData().getLineList().elementAt(i);
					
					// Endpoints are data coordinates, converted to view pixels and shifted to
					// pixel centres just below.
					int oldX1Pixel = (int)otherLine.getFirstPoint().getX();
					int oldY1Pixel = (int)otherLine.getFirstPoint().getY();
					int oldX2Pixel = (int)otherLine.getSecondPoint().getX();
					int oldY2Pixel = (int)otherLine.getSecondPoint().getY();
					
					Point oldLine1PixelPoint = parent_i.getPixelPointFromDataPoint(oldX1Pixel,
																				   oldY1Pixel);
					
					int x1Temp = oldLine1PixelPoint.x + markRadius_pix;
					int y1Temp = oldLine1PixelPoint.y + markRadius_pix;
					
					Point oldLine2PixelPoint = parent_i.getPixelPointFromDataPoint(oldX2Pixel, 
																				 oldY2Pixel);
					
					int x2Temp = oldLine2PixelPoint.x + markRadius_pix;
					int y2Temp = oldLine2PixelPoint.y + markRadius_pix;
					
					//Note, only break out of the loop when we have a hit!
		
					int z1 = (int)otherLine.getFirstPoint().getZ();
					// The line is considered when either endpoint lies on the current section and
					// either endpoint on the current time point.
					int z2 = (int)otherLine.getSecondPoint().getZ();
					
					//first check if the line is on this section and time point
					if((zImage_i == z1 || zImage_i == z2)&&
						(tImage_i == (int)otherLine.getFirstPoint().getT() ||
						 tImage_i == (int)otherLine.getSecondPoint().getT()))
					{
						//Adjust line to be visible on current section only
						if(z1 != zImage_i)//must start on this section
						{
							//Interpolate onscreen point
							double numSections = Math.abs(z2 - z1) + 1;
							// Clips a line that spans sections to the part shown on this one. With
							// z1 = 0, z2 = 3 and the current section 3 there are 4 sections; x1 =
							// 0 and x2 = 100 give a step of 25, so testing runs from 75 to 100.
							double interX = (double)(x2Temp - x1Temp) / numSections;
							double interY = (double)(y2Temp - y1Temp) / numSections;
							x1Temp = (int)(x2Temp - interX);
							y1Temp = (int)(y2Temp - interY);
						}
						else if(z2 != zImage_i)//must end on this section
						{
							//Interpolate onscreen point
							double numSections = Math.abs(z2 - z1) + 1;
							// Mirror case: the line starts on this section, so only the first step
							// from the start point is kept.
							double interX = (double)(x2Temp - x1Temp) / numSections;
							double interY = (double)(y2Temp - y1Temp)/ numSections;
							x2Temp = (int)(x1Temp + interX);
							y2Temp = (int)(y1Temp + interY);
						}				
							
						// Min and max form the segment's bounding box, padded by the line margin
						// before the x and y range tests.
						int tempMinX = x1Temp;
						int tempMinY = y1Temp;
						int tempMaxX = x2Temp;
						int tempMaxY = y2Temp;
						//only sort if points are apart
						if(x1Temp > x2Temp)
						{
							tempMinX = x2Temp;
							tempMaxX = x1Temp;
						}
						
												
						if(xPixel_i >= (tempMinX - lineRadius_pix) && xPixel_i <= (tempMaxX + lineRadius_pix))
						{	
							//only sort if points are apart
							if(y1Temp > y2Temp)
							{
								tempMinY = y2Temp;
								tempMaxY = y1Temp;
							}
							
																	
							if(yPixel_i >= (tempMinY - lineRadius_pix) && yPixel_i <= (tempMaxY + lineRadius_pix))
							{
								//if a vertical line and we made it this far, we found the line
								if(tempMaxX == tempMinX)
								{
									// A vertical or horizontal segment whose padded box contains
									// the position counts as a hit without the slope test.
									result = 0x400000000L | i;	
									
									doneSearching = true;
									break;
								}
								else if(tempMaxY == tempMinY)
								{
									result = 0x400000000L | i;
									
									doneSearching = true;
									break;
								}//end else
								else
								{
									// The tolerance grows with steepness: a slope of 0.5 gives 6 /
									// 0.5 = 12 pixels, and a slope of 2 gives 2 × 6 = 12 pixels.
									double slope = otherLine.getXYSlope();
									double lineWidth = 0.0;
								
									if(Math.abs(slope) < 1.0)
									{
										lineWidth = Math.abs((1.0/slope)*lineRadius_pix);
									} //end if
									else
									{	
										lineWidth = Math.abs(slope*lineRadius_pix);
									} //end else

									
									// Intercept is taken from the possibly clipped start point in
									// view pixels.
									double yIntercept = y1Temp - slope*x1Temp;
		
									// Both the vertical distance to the line at this x and the
									// horizontal distance at this y must be within the tolerance.
									if(Math.abs(yPixel_i - (slope*xPixel_i + yIntercept)) <= lineWidth &&
										Math.abs(xPixel_i - ((yPixel_i - yIntercept)/slope)) <= lineWidth)
									{
										result = 0x400000000L | i;
										
										doneSearching = true;
										break;
									}//end if
								}//end else
							} //end if
						}//end if
					}//end outer if
				}//end for i
				}//end outer if
		}
		
		return result;
	}

	
	/**
	 * Returns the line the newest point closes under the current method, or null when it closes
	 * none; numPoints_i is the count including that point.
	 */
	protected MeasureLine _addLineToList(int numPoints_i)
	{
		MeasureLine line = null;
		
		switch(_getModelData().getMeasureMethod())
		{
			case 0: //two points
			{
				// Two point pairs points only on even counts: the fourth point joins points 2 and
				// 3, counting from 0, and the fifth creates no line.
				if(numPoints_i > 1 && ((numPoints_i & 1) == 0))
				{
					line = _addLine(_getModelData().getPointList().elementAt(numPoints_i - 2),
									_getModelData().getPointList().elementAt(numPoints_i - 1));
				}
				break;
			}
		
			case 1: //single reference
			{
				if(numPoints_i > 1)
				{
					// Single reference always measures from the first point, so the fourth point
					// adds a line from point 0 to point 3.
					line = _addLine(_getModelData().getPointList().elementAt(0),
									_getModelData().getPointList().elementAt(numPoints_i - 1));
				}
				break;
			}
			
			case 2: //leap frog
			{
				if(numPoints_i > 1)
				{
					line = _addLine(_getModelData().getPointList().elementAt(numPoints_i - 2),
									_getModelData().getPointList().elementAt(numPoints_i - 1));
				}
				break;
			}
			
			case 3: //multiple segment
			{
				if(numPoints_i > 1)
				{
					line = _addLine(_getModelData().getPointList().elementAt(numPoints_i - 2),
									_getModelData().getPointList().elementAt(numPoints_i - 1));
				}
				break;
			}
		}
		
		return line;
	}
	
	
	/**
	 * Builds the line, adds its distance and time to the running totals and appends it, so a row
	 * formatted afterwards shows totals that include this line.
	 */
	protected MeasureLine _addLine(Point4D point1_i, Point4D point2_i)
	{
		MeasureLine newLine = new MeasureLine(point1_i, point2_i);
		
		if(_getModelData().isM_ShowSecondsValues() == true)
		{
			// Time values are indexed by each endpoint's T, so T must be below the number of time
			// points of the image that filled the array.
			newLine.setTimePoint1(_getModelData().getTimePointValues()[(int)point1_i.getT()]);
			newLine.setTimePoint2(_getModelData().getTimePointValues()[(int)point2_i.getT()]);
		}
		
		_getModelData().setTotalDistance(_getModelData().getTotalDistance() + newLine.calculateSpatialDistance(_getModelData().getDimensionX(), 
												 _getModelData().getDimensionY(),
												 _getModelData().getDimensionZ(),
												 _getModelData().getSpatialUnits()));
		_getModelData().setTotalTime(_getModelData().getTotalTime() + newLine.calculateTemporalDistance(_getModelData().getTemporalUnits()));
		
		_getModelData().getLineList().add(newLine);
		_getModelData().setNumLines(_getModelData().getNumLines() + 1);
		
		return newLine;
	}
	
	/**
	 * Dispatches to the row builder of the current method; the arguments are the new point, the
	 * point count, the line just added (possibly null) and the line count.
	 */
	protected void _createPointLineTableData(Point4D point_i, int numPoints_i, MeasureLine newLine_i, int numLines_i)
	{
		switch(_getModelData().getMeasureMethod())
		{
			case 0: //two points
			{
				_createTwoPointTableData(point_i, numPoints_i, newLine_i, numLines_i);
				break;
			}
			
			case 1: //single reference
			{
				_createSingleRefLineTableData(point_i, numPoints_i, newLine_i, numLines_i);
				break;
			}
		
			case 2: //leap frog
			{
				_createLeapFrogLineTableData(point_i, numPoints_i, newLine_i, numLines_i);
				break;
			}
			
			case 3: //multiple segment
			{
				_createMultiSementLineData(point_i, numPoints_i, newLine_i, numLines_i);
				break;
			}
		}
	}
	
	
	/**
	 * An odd count gives a point-only row for the opening point of a pair; an even count gives a
	 * full row for the closing point, with the new line's distance.
	 */
	protected void _createTwoPointTableData(Point4D point_i, int numPoints_i, MeasureLine newLine_i, int numLines_i)
	{
		Vector<String> newRow = null;
		
		// Z and T are shown 1-based, so a point on section 0 displays as 1.
		if((numPoints_i & 1) == 0)//even
		{
			double distance = newLine_i.calculateSpatialDistance(_getModelData().getDimensionX(), _getModelData().getDimensionY(), _getModelData().getDimensionZ(), _getModelData().getSpatialUnits());
			double time = newLine_i.calculateTemporalDistance(_getModelData().getTemporalUnits());
			
			//create new row (to use for table model update method)
			newRow = _createDataVector(numLines_i, numPoints_i, point_i.getX(), point_i.getY(), point_i.getZ()+1, point_i.getT()+1, time, _getModelData().getTotalTime(),
										distance, _getModelData().getTotalDistance());
		}
		else //odd so do this
		{
			newRow = _createDataVector(numPoints_i, point_i.getX(), point_i.getY(), point_i.getZ()+1, point_i.getT()+1);
		}//end outer else
		
		//add row to actual data model
		addRow(newRow);
	}
	
	
	protected void _createSingleRefLineTableData(Point4D point_i, int numPoints_i, MeasureLine newLine_i, int numLines_i)
	{
		Vector<String> newRow = null;
		
		if(numPoints_i == 1)
		{			
			newRow = _createDataVector(numPoints_i, point_i.getX(), point_i.getY(), point_i.getZ()+1, point_i.getT()+1);
						
			addRow(newRow);
		}
		else if(numPoints_i == 2)//even
		{			
			//note that the second point contribute to the total distance
			double distance = newLine_i.calculateSpatialDistance(_getModelData().getDimensionX(), 
																 _getModelData().getDimensionY(), 
																 _getModelData().getDimensionZ(), 
																 _getModelData().getSpatialUnits());
			double time = newLine_i.calculateTemporalDistance(_getModelData().getTemporalUnits());

			newRow = _createDataVector(numLines_i, numPoints_i, point_i.getX(), point_i.getY(), point_i.getZ()+1, point_i.getT()+1, time, _getModelData().getTotalTime(),
									   distance, _getModelData().getTotalDistance());
									
			addRow(newRow);
		}
		else//greater than 2
		{
			//point
			Point4D firstPoint = _getModelData().getPointList().elementAt(0);
			newRow = _createDataVector(1, firstPoint.getX(), firstPoint.getY(), firstPoint.getZ()+1, firstPoint.getT()+1);			

			addRow(newRow);
			
			//line
			double distance = newLine_i.calculateSpatialDistance(_getModelData().getDimensionX(), 
																 _getModelData().getDimensionY(), 
																 _getModelData().getDimensionZ(), 
																 _getModelData().getSpatialUnits());
			double time = newLine_i.calculateTemporalDistance(_getModelData().getTemporalUnits());
			
			newRow = _createDataVector(numLines_i, numPoints_i, point_i.getX(), point_i.getY(), point_i.getZ()+1, point_i.getT()+1, time, _getModelData().getTotalTime(),
									   distance, _getModelData().getTotalDistance());
			
			addRow(newRow);
		}
	}

	
	protected void _createLeapFrogLineTableData(Point4D point_i, int numPoints_i, MeasureLine newLine_i, int numLines_i)
	{
		Vector<String> newRow = null;
		
		if(numPoints_i == 1)
		{			
			newRow = _createDataVector(numPoints_i, point_i.getX(), point_i.getY(), point_i.getZ()+1, point_i.getT()+1);
			
			addRow(newRow);
		}
		else if(numPoints_i == 2)//even
		{			
			//note that the second point contribute to the total distance
			double distance = newLine_i.calculateSpatialDistance(_getModelData().getDimensionX(), 
																 _getModelData().getDimensionY(), 
																 _getModelData().getDimensionZ(), 
																 _getModelData().getSpatialUnits());
			double time = newLine_i.calculateTemporalDistance(_getModelData().getTemporalUnits());
			
			newRow = _createDataVector(numLines_i, numPoints_i, point_i.getX(), point_i.getY(), point_i.getZ()+1, point_i.getT()+1, time, _getModelData().getTotalTime(),
									   distance, _getModelData().getTotalDistance());
								
			addRow(newRow);
		}
		else//greater than 2
		{
			//point
			Point4D secondToLastPoint = _getModelData().getPointList().elementAt(numPoints_i - 2);
			// The repeated point is numbered by its position, one less than the new count.
			newRow = _createDataVector(numPoints_i - 1, secondToLastPoint.getX(), secondToLastPoint.getY(), 
												secondToLastPoint.getZ()+1, secondToLastPoint.getT()+1);
			
			addRow(newRow);
			
			//line
			double distance = newLine_i.calculateSpatialDistance(_getModelData().getDimensionX(), 
																 _getModelData().getDimensionY(), 
																 _getModelData().getDimensionZ(), 
																 _getModelData().getSpatialUnits());
			double time = newLine_i.calculateTemporalDistance(_getModelData().getTemporalUnits());
			
			newRow = _createDataVector(numLines_i, numPoints_i, point_i.getX(), point_i.getY(), point_i.getZ()+1, 
												point_i.getT()+1, time, _getModelData().getTotalTime(), distance, _getModelData().getTotalDistance());
			
			addRow(newRow);
		}
	}

	
	/**
	 * Only the first point gets a point-only row; each later point adds one full row for the
	 * segment ending at it.
	 */
	protected void _createMultiSementLineData(Point4D point_i, int numPoints_i, MeasureLine newLine_i, int numLines_i)
	{		
		Vector<String> newRow = null;
		
		if(numPoints_i == 1)
		{			
			newRow = _createDataVector(numPoints_i, point_i.getX(), point_i.getY(), point_i.getZ()+1, point_i.getT()+1);
		}
		else
		{			
			double distance = newLine_i.calculateSpatialDistance(_getModelData().getDimensionX(), 
																 _getModelData().getDimensionY(), 
																 _getModelData().getDimensionZ(), 
																 _getModelData().getSpatialUnits());
			double time = newLine_i.calculateTemporalDistance(_getModelData().getTemporalUnits());
			
			//create new row (to use for table model update method)
			newRow = _createDataVector(numLines_i, numPoints_i, point_i.getX(), point_i.getY(), point_i.getZ()+1, point_i.getT()+1, time,
											_getModelData().getTotalTime(), distance, _getModelData().getTotalDistance());
		}
						
		addRow(newRow);
	}
	
	
	/**
	 * Formats a full line row whose cell order matches the column-name array for the mode: seconds
	 * mode adds T and two time cells, time mode adds T only, and the plain mode has neither.
	 * Distances use one decimal and times two, so 12.345 displays as 12.3.
	 */
	protected Vector<String> _createDataVector(int line_i, int point_i, double widthX_pix, double widthY_pix, double sectionZ_i, double tp_i, double time_i, double totalTime_i, double distance_i, double totalDist_i)
	{
		Vector<String> row = new Vector<String>();
		String distance = _getModelData().getDistanceFormatter().format(distance_i);
		String totalDistance = _getModelData().getDistanceFormatter().format(totalDist_i);
		String seconds = _getModelData().getTimeFormatter().format(time_i);
		String totalSeconds = _getModelData().getTimeFormatter().format(totalTime_i);
		
		if(_getModelData().isM_ShowSecondsValues() == true)
		{
			row.add(String.valueOf(line_i));
			row.add(String.valueOf(point_i));
			row.add(String.valueOf((int)widthX_pix));
			row.add(String.valueOf((int)widthY_pix));
			row.add(String.valueOf((int)sectionZ_i));
			row.add(String.valueOf((int)tp_i));
			row.add(seconds);
			row.add(totalSeconds);
			row.add(distance);
			row.add(totalDistance);
		}
		else if(_getModelData().isM_ShowTimeValues() == true)
		{
			row.add(String.valueOf(line_i));
			row.add(String.valueOf(point_i));
			row.add(String.valueOf((int)widthX_pix));
			row.add(String.valueOf((int)widthY_pix));
			row.add(String.valueOf((int)sectionZ_i));
			row.add(String.valueOf((int)tp_i));
			row.add(distance);
			row.add(totalDistance);
		}
		else
		{
			row.add(String.valueOf(line_i));
			row.add(String.valueOf(point_i));
			row.add(String.valueOf((int)widthX_pix));
			row.add(String.valueOf((int)widthY_pix));
			row.add(String.valueOf((int)sectionZ_i));
			row.add(distance);
			row.add(totalDistance);
		}
		
		return row;
	}
	
	/**
	 * Formats a point-only row with the same layout, leaving the line number and every time and
	 * distance cell empty.
	 */
	protected Vector<String> _createDataVector(int point_i, double widthX_pix, double widthY_pix, double sectionZ_i, double tp_i)
	{
		Vector<String> row = new Vector<String>();
		
		if(_getModelData().isM_ShowSecondsValues() == true)
		{
			row.add("");
			row.add(String.valueOf(point_i));
			row.add(String.valueOf((int)widthX_pix));
			row.add(String.valueOf((int)widthY_pix));
			row.add(String.valueOf((int)sectionZ_i));
			row.add(String.valueOf((int)tp_i));
			row.add("");
			row.add("");
			row.add("");
			row.add("");
		}//end if
		else if(_getModelData().isM_ShowTimeValues() == true)
		{
			row.add("");
			row.add(String.valueOf(point_i));
			row.add(String.valueOf((int)widthX_pix));
			row.add(String.valueOf((int)widthY_pix));
			row.add(String.valueOf((int)sectionZ_i));
			row.add(String.valueOf((int)tp_i));
			row.add("");
			row.add("");
		}//end else if
		else
		{
			row.add("");
			row.add(String.valueOf(point_i));
			row.add(String.valueOf((int)widthX_pix));
			row.add(String.valueOf((int)widthY_pix));
			row.add(String.valueOf((int)sectionZ_i));
			row.add("");
			row.add("");
		}//end else
		
		return row;
	}

	
	/**
	 * Discards the lines, totals and rows but keeps the points, then replays each point in order
	 * as if freshly added. The rebuild therefore picks up the current method, units, pixel sizes
	 * and column layout. Each appended row fires its own insert event before the final
	 * data-changed event.
	 */
	public void recalculateTableData()
	{
		_getModelData().getLineList().clear();
		_getModelData().setNumLines(0);
		_getModelData().setTotalDistance(0.0);
		_getModelData().setTotalTime(0.0);
		_getModelData().getTableRowData().clear();
		
		int numberPoints = _getModelData().getPointList().size();
		//recreate all table row data from existing points
		for(int i = 0; i < numberPoints; i++)
		{
			Point4D point = _getModelData().getPointList().elementAt(i);
			// Arguments are evaluated left to right, so the line count is read after
			// _addLineToList and includes the line just added.
			_createPointLineTableData(point, i + 1, _addLineToList(i + 1), _getModelData().getNumLines());
		}
		
		fireTableDataChanged();
	}
		

	/**
	 * Values are in micrometers and affect only lines built afterwards; set5DImage follows this
	 * with a rebuild.
	 */
	public void setPixelDimensions(double dimX_um_i,
								    double dimY_um_i,
								    double dimZ_um_i)
	{
		_getModelData().setDimensionX(dimX_um_i);
	    _getModelData().setDimensionY(dimY_um_i);
	    _getModelData().setDimensionZ(dimZ_um_i);
	}
	
	
	public FiveDImage get5DImage()	
	{
	    return _getModelData().get5DImage();
	}
	
	/**
	 * Rebuilds when the image object differs from the stored one, or when the same image's pixel
	 * sizes differ from the stored ones by more than 0.0001. The column layout is then chosen:
	 * seconds mode for more than one time point with valid time values, time-point mode for more
	 * than one time point without them, and the plain layout otherwise.
	 */
	public void set5DImage(FiveDImage value_i)
	{
		boolean needsDataUpdate = false;
		
		if(value_i != _getModelData().get5DImage())
		{
			needsDataUpdate = true;
		}
		
		else if(value_i != null)
		{
			  //axes 0, 1 and 2 are x, y and z
			  double dimX_um = value_i.getPixelDimension_um(0);
			  double dimY_um = value_i.getPixelDimension_um(1);
			  double dimZ_um = value_i.getPixelDimension_um(2);

			  double dx = Math.abs(dimX_um - _getModelData().getDimensionX());
			  double dy = Math.abs(dimY_um - _getModelData().getDimensionY());
			  double dz = Math.abs(dimZ_um - _getModelData().getDimensionZ());
			  final double PRECISION = .0001;

			  if(dx > PRECISION || dy > PRECISION || dz > PRECISION) 
			  {
				  needsDataUpdate = true;
			  }
		}
		
		if(needsDataUpdate == true)
		{
			_getModelData().set5DImage(value_i);
			// Resets to the plain layout first, so a null or single-time-point image always ends
			// with 7 columns.
			_getModelData().setShowSecondsValues(false);
			_getModelData().setValidTimeValues(false);
			_getModelData().setShowTimeValues(false);
			_getModelData().setNumColumns(NUM_COLUMNS_NO_TIME);
			_getModelData().setTimePointValues(null);
			
			if(value_i != null)
			{
				setPixelDimensions(value_i.getPixelDimension_um(0),
							   value_i.getPixelDimension_um(1),
							   value_i.getPixelDimension_um(2));
				
				// A single time point leaves the plain layout in place.
				if(value_i.getNumTimePoints() > 1)
				{
					if(value_i.isTimeValuesValid() == true)
					{
						//special timestamp view will be chosen
						_getModelData().setShowSecondsValues(true);
						_getModelData().setNumColumns(NUM_COLUMNS_WITH_SECONDS);
						_getModelData().setValidTimeValues(true);
					
						int maxTimePoints = value_i.getNumTimePoints();
					
						_getModelData().setTimePointValues(new float[maxTimePoints]);
					
						for(int i = 0; i < maxTimePoints; i++)
						{
							// Seconds are read for each time point at the first channel and
							// position, giving the array _addLine indexes by T.
							_getModelData().getTimePointValues()[i] = (float) value_i.getTimeValue_sec(0, 0, i);
						}
					}//end outer if
					else
					{
						_getModelData().setShowTimeValues(true);
						_getModelData().setNumColumns(NUM_COLUMNS_WITH_TIME);
					}//end outer else

				}
			}//end if
			else
			{
				setPixelDimensions(0.0, 0.0, 0.0);
			}//end else

			
			// Points are kept here, since _clearOnNewImage returns false.
			if(_clearOnNewImage() == true)
			{
				clear();
			}
			
			recalculateTableData();
			
			// Structure-changed lets a table pick up the new column count and names after the rows
			// were rebuilt.
			fireTableStructureChanged();
			_generateEvent(NEW_IMAGE_EVENT);
			
		}//end if
	}
	
	
	public double getXPixelDimension()
	{
		return _getModelData().getDimensionX();
	}
	
	
	public double getYPixelDimension()
	{
		return _getModelData().getDimensionY();
	}
	
	
	public double getZPixelDimension()
	{
		return _getModelData().getDimensionZ();
	}
	
	public boolean isImageWithValidTimeValues()
	{
		return _getModelData().isM_ValidTimeValues();
	}
	
	
	/**
	 * An out-of-range index throws from Vector before the counter changes. Afterwards every line
	 * and row is rebuilt, so pairings shift: in two-point mode, deleting point 0 of four re-pairs
	 * points 1 and 2.
	 */
	public void deletePoint(int pointIndex_i)
	{
		_getModelData().getPointList().remove(pointIndex_i);
		_getModelData().setNumPoints(_getModelData().getNumPoints()-1);
		fireTableDataChanged();
		recalculateTableData();
	}
	
	//drops the data of panels that no longer belong to any renderer
	public void reset(IImageRendererProvider provider_i)
	{
		// Stale panels are collected into a separate list first, because removing from the map
		// while iterating its key set would throw ConcurrentModificationException.
		List<ViewerImagePanel> pairsToRemove = new ArrayList<ViewerImagePanel>();
		List<ViewerImagePanel> currentPairs = new ArrayList<ViewerImagePanel>();
		
		List<ISingleRendererContainer> pairs = provider_i.getAllRenderers();
		
		for(ISingleRendererContainer pair: pairs)
		{
			currentPairs.addAll(pair.getAllImagePanels());
		}
		
		Set<ViewerImagePanel> keys = m_ModelData.keySet();
		
		for(ViewerImagePanel panel: keys)
		{
			if(currentPairs.contains(panel) == false)
			{
				pairsToRemove.add(panel);
			}
		}
		
		for(ViewerImagePanel pair: pairsToRemove)
		{
			m_ModelData.remove(pair);
		}
	}
	
	/**
	 * Acts only when the point counter is positive, so an empty model fires no event.
	 */
	public void clear()
	{
		if(_getModelData().getNumPoints() > 0)
		{
			_getModelData().getPointList().clear();
			_getModelData().getLineList().clear();
			_getModelData().getTableRowData().clear();
		
			_getModelData().setNumPoints(0);
			_getModelData().setNumLines(0);
			_getModelData().setTotalDistance(0.0);
			_getModelData().setTotalTime(0.0);
		
			fireTableDataChanged();
		}//end if
	}//end clear method

	
	///////////////////////////////////////// TableModel methods ////////////////////////////////////////
	
	public int getColumnCount()
	{
		// Follows the mode chosen in set5DImage, so it always agrees with the name array used by
		// getColumnName.
		return _getModelData().getNumColumns();
	}
	
	
	/**
	 * Cells are the preformatted strings built by _createDataVector, or null for padding added by
	 * _justifyRows.
	 */
	public Object getValueAt(int row_i, int column_i)
	{
		return (_getModelData().getTableRowData().elementAt(row_i)).elementAt(column_i);
	}
	
	
	public boolean isCellEditable(int row_i, int column_i)
	{
		return false;
	}
	
	
	/**
	 * The column index must be within the current mode's name array.
	 */
	public String getColumnName(int column_i)
	{		
		String displayName = null;
		
		if(_getModelData().isM_ShowSecondsValues() == true)
		{
			displayName = COLUMN_NAMES_WITH_SECONDS[column_i];
		}//endif
		else if(_getModelData().isM_ShowTimeValues() == true)
		{
			displayName = COLUMN_NAMES_WITH_TIME[column_i];
		}//end else if
		else
		{
			displayName = COLUMN_NAMES_NO_TIME[column_i];
		}//end else
		
		return displayName;
	}
	
	
	public Class<Number> getColumnClass(int column_i)
	{
		return Number.class;
	}
	
	/**
	 * Appends at the end by inserting at the current row count.
	 */
	public void addRow(Vector<String> newRow_i)
	{
		insertRow(getRowCount(), newRow_i);
	}
	
	
	public int getRowCount() 
	{ 
		return _getModelData().getTableRowData().size(); 
	}
	
	
	public void insertRow(int row, Vector<String> rowData) 
	{
		// Inserted, then padded or clipped to the column count, then announced to the table.
		_getModelData().getTableRowData().insertElementAt(rowData, row);
		_justifyRows(row, row + 1);
		fireTableRowsInserted(row, row);
	}
	
	
	protected void _justifyRows(int from, int to)
	{
		// Set the number of columns in the row to be	
		// equal to the getColumnCount() value by
		// extending or clipping as necessary.
		for (int i = from; i < to; i++) 
		{
			if (_getModelData().getTableRowData().elementAt(i) == null) 
			{
				// Vector.setSize pads with nulls or drops trailing cells.
				_getModelData().getTableRowData().setElementAt(new Vector<String>(), i);
			}
			(_getModelData().getTableRowData().elementAt(i)).setSize(getColumnCount());
		}
	}
	
	
	///////////////Events calling method//////////////////
	public synchronized void addActionListener(ActionListener l_i)
	{
		// Registers with the panel current at call time; listeners follow that panel's data, not
		// the model as a whole.
		_getModelData().getListeners().addElement(l_i);
	}
	
	public synchronized void removeActionListener(ActionListener l_i)
	{
		_getModelData().getListeners().removeElement(l_i);
	}
	
	/**
	 * type_i must be one of the four event codes, since it indexes EVENTS.
	 */
	protected void _generateEvent(int type_i)
	{	
		//create the event to send out to the user interface
		ActionEvent event = new ActionEvent(this, type_i, EVENTS[type_i]);
		
		//prepare a version to send out so we don't have to lock the other Vector while
		//sending a message
		Vector<ActionListener> version = null;
		
		synchronized(this)
		{
			// The listener list is copied under the lock, so listeners can add or remove
			// themselves while this round is delivered without affecting it.
			version = (Vector<ActionListener>) _getModelData().getListeners().clone();
		}
		
		//send out messages
		int numReceivers = version.size();
		for(int i = 0; i < numReceivers; i++)
		{
			version.elementAt(i).actionPerformed(event);
		}
	}
	
	
	//store persistence of attributes
	
	protected void _setMeasureMethodPrefs()
	{
		// Saves the current method under the "measurements" group as the name _readPrefs
		// recognises.
		String measureMethod = null;
		
		switch(_getModelData().getMeasureMethod())
		{
			case 0:
			{
				measureMethod = "Standard Two Point";
				break;
			}
		
			case 1:
			{
				measureMethod = "Single Reference";
				break;
			}
			
			case 2:
			{
				measureMethod = "Leap Frog";
				break;
			}
			
			case 3:
			{
				measureMethod = "Multiple Segment";
				break;
			}
		}
		
		_getModelData().getPrefs().setUserPreferenceAttribute("measurements", 
														 		"measure_method",
														 		measureMethod);
	}

	
		
	/**
	 * Saves the current spatial units under the "measurements" group as the name _readPrefs
	 * recognises.
	 */
	protected void _setSpatialUnitsPrefs()
	{
		String spatialUnits = null;
		
		switch(_getModelData().getSpatialUnits())
		{
			case 0:
			{
				spatialUnits = "Pixels";
				break;
			}
		
			case 1:
			{
				spatialUnits = "Nanometers";
				break;
			}
			
			case 2:
			{
				spatialUnits = "Micrometers";
				break;
			}
			
			case 3:
			{
				spatialUnits = "Millimeters";
				break;
			}
		}
		
		_getModelData().getPrefs().setUserPreferenceAttribute("measurements", 
														 		"spatial_units",
														 		spatialUnits);
	}

	/**
	 * Applies stored preferences through the public setters, so each change also fires its event
	 * and writes the preference back. A missing or empty value falls back to the defaults, single
	 * reference and micrometers. An unrecognised value leaves the current setting unchanged.
	 */
	protected void _readPrefs()
	{
				
		String measureMethod = _getModelData().getPrefs().getUserPreferenceAttribute("measurements", 
																							"measure_method");
		
		if(measureMethod != null && measureMethod.length() > 0)
		{
			if(measureMethod.equalsIgnoreCase("Standard Two Point") == true)
			{
				setMeasureMethod(0);
			}
			
			else if(measureMethod.equalsIgnoreCase("Single Reference") == true)
			{
				setMeasureMethod(1);
			}
			else if(measureMethod.equalsIgnoreCase("Leap Frog") == true)
			{
				setMeasureMethod(2);
			}
			
			else if(measureMethod.equalsIgnoreCase("Multiple Segment") == true)
			{
				setMeasureMethod(3);
			}
		}
		else
		{
			setMeasureMethod(DEFAULT_MEASURE_METHOD);
		}
		
		String spatialUnits = _getModelData().getPrefs().getUserPreferenceAttribute("measurements",
																						"spatial_units");
		
		if(spatialUnits != null && spatialUnits.length() > 0)
		{
			if(spatialUnits.equalsIgnoreCase("Pixels") == true)
			{
				setSpatialUnits(0);
			}
			
			else if(spatialUnits.equalsIgnoreCase("Nanometers") == true)
			{
				setSpatialUnits(1);
			}
			else if(spatialUnits.equalsIgnoreCase("Micrometers") == true)
			{
				setSpatialUnits(2);
			}
			
			else if(spatialUnits.equalsIgnoreCase("Millimeters") == true)
			{
				setSpatialUnits(3);
			}
		}
		else
		{
			setSpatialUnits(DEFAULT_SPATIAL_UNITS);			
		}
	}

	/**
	 * Null while the default data is in use.
	 */
	public ViewerImagePanel getCurrentKey() {
		return m_CurrentKey;
	}

}
