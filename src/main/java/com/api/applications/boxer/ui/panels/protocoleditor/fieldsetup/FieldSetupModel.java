/*
 * Reads and writes the field layout of a protocol's plate map: fixed rectangular or elliptical
 * grids, random placement inside the representative well, custom offsets and point lists. The
 * getters and setters pass straight through to the parts of the acquisition mode, creating any
 * missing part. The layout builders resetCCDPanelPositions, randomize and _storePointList all end
 * in _storeOffsets, which replaces the offset points and the field count and fires
 * "field.model_updated". Point-list edits go through plate positions: existing points are turned
 * into absolute coordinates, changed, and stored again, which reassigns each point to its nearest
 * well and rebuilds the excludes. Listeners also hear selection, spacing type and maximum
 * exclusion size changes.
 */
package com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup;

import com.api.applications.boxer.config.PlateTypeConfigInfo;
import com.api.applications.boxer.data.protocoldesign.AcquisitionMap;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.Exclude;
import com.api.applications.boxer.data.protocoldesign.ExcludeMutable;
import com.api.applications.boxer.data.protocoldesign.FieldOffsets;
import com.api.applications.boxer.data.protocoldesign.Layout;
import com.api.applications.boxer.data.protocoldesign.OffsetPoint;
import com.api.applications.boxer.data.protocoldesign.PlateMap;
import com.api.applications.boxer.data.protocoldesign.PlateMapAcquisitionMode;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfigConstants;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfigConstants.AcquisitionModeDirection;
import com.api.applications.boxer.data.protocoldesign.Shifting;
import com.api.applications.boxer.data.protocoldesign.Spacing;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthPlateViewEvent;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.CCDPanelInfo;
import com.api.icsconnector.data.WellInfo;
import com.api.icsconnector.hardware.ICScanner;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The field layout of one protocol: how many fields each well gets and where they lie relative to
 * the well centre. Everything is read from and written to the protocol's acquisition mode (field
 * offsets, layout, spacing, shifting) and acquisition map (excludes), so the model itself keeps
 * only the field selection of the plate view.
 * <p>
 * Offsets are in um from the well centre, in system coordinates. A point list stores each point as
 * the offset from its nearest well, and the excludes of every well leave only the well's own
 * points, so that each point is acquired once.
 * <p>
 * getInstance() follows the current protocol; new FieldSetupModel(protocol) works on the given one.
 */
public class FieldSetupModel
{
	/**
	 * The field spacing modes, each stored as the mode text of the field offsets.
	 */
	public enum FieldSpacingType
	{
		/**
		 * Both fixed types show the same label, so a list built from toString cannot tell them
		 * apart; getMode can.
		 */
		FIXED(ProtocolConfigConstants.ACQUISITIONMODE_MODE_FORMATION, "Fixed Spacing"),
		FIXED_CIRCULAR(ProtocolConfigConstants.ACQUISITIONMODE_MODE_FORMATION_CIRCULAR, "Fixed Spacing"),
		RANDOM(ProtocolConfigConstants.ACQUISITIONMODE_MODE_RANDOM, "Random"),
		CUSTOM(ProtocolConfigConstants.ACQUISITIONMODE_MODE_CUSTOM, "Custom"),
		POINTLIST(ProtocolConfigConstants.ACQUISITIONMODE_MODE_POINTLIST, "Point List");

		private final String m_Mode;
		private final String m_Label;

		FieldSpacingType(String mode, String label)
		{
			m_Mode = mode;
			m_Label = label;
		}

		public String getMode()
		{
			return m_Mode;
		}

		@Override
		public String toString()
		{
			return m_Label;
		}

		/**
		 * Any mode text that names no spacing type (the older "formation" variants included) is
		 * fixed spacing.
		 */
		public static FieldSpacingType fromMode(String mode)
		{
			// A null mode, as from field offsets without one, also falls back to FIXED.
			for (FieldSpacingType type : values())
			{
				if (type.m_Mode.equals(mode))
					return type;
			}
			return FIXED;
		}
	}

	/**
	 * How fixed spacing is given: as X/Y distances between fields, or as a percentage of the field
	 * size. The percentage is unset (Spacing.UNUSED_SPACING) for X/Y spacing.
	 */
	public enum FixedSpacingType
	{
		FIXED_SPACING_XY, FIXED_SPACING_OVERLAP
	}

	/**
	 * The region of a well that random fields avoid, stored as the weight of the field offsets.
	 */
	public enum ExclusionType
	{
		EXCLUSION_NONE(ProtocolConfigConstants.ACQUISITIONMODE_MODE_USERDEFINED),
		EXCLUSION_CENTER(ProtocolConfigConstants.ACQUISITIONMODE_MODE_CENTER),
		EXCLUSION_BORDER(ProtocolConfigConstants.ACQUISITIONMODE_MODE_EDGE);

		private final String m_Weight;

		ExclusionType(String weight)
		{
			m_Weight = weight;
		}

		/**
		 * A null or unknown weight means no exclusion zone.
		 */
		static ExclusionType fromWeight(String weight)
		{
			for (ExclusionType type : values())
			{
				if (type.m_Weight.equals(weight))
					return type;
			}
			return EXCLUSION_NONE;
		}
	}

	/** Tries per random field before a field that fits nowhere is placed at the well centre. */
	private static final int RANDOM_TRIES = 1000;

	/**
	 * Created on the first getInstance call; models built with the constructor are separate and
	 * are not kept here.
	 */
	private static FieldSetupModel s_Instance = null;

	/** Null for the shared instance, which follows the current protocol. */
	private final AcquisitionProtocol m_Protocol;

	private final PropertyChangeSupport m_PropertyChangeSupport = new PropertyChangeSupport(this);

	/**
	 * Replaced as a whole by setSelectedPanelIndices, so the old list handed to listeners is not
	 * the new one.
	 */
	private ArrayList<Integer> m_SelectedPanelIndices = new ArrayList<Integer>();

	/**
	 * Built on first use from the protocol's plate type and rebuilt only by
	 * updateRepresentativeWell, so a device change shows here only after that call.
	 */
	private WellInfo m_RepresentativeWell = null;

	/**
	 * The last largest exclusion size, kept so that "Exclusion.max_size" fires only on a change.
	 * It starts at 0, so the first update fires for any well of positive size.
	 */
	private double m_MaxExclusionZoneSize = 0;

	private final Random m_Random = new Random();

	/**
	 * The model of the current protocol. Its controller keeps the layout in step with protocol,
	 * device, lens, camera ROI and pixel size changes.
	 */
	public static synchronized FieldSetupModel getInstance()
	{
		if (s_Instance == null)
		{
			s_Instance = new FieldSetupModel(null);
			// The controller is created for the shared instance only, and the model keeps no
			// reference to it.
			new FieldSetupModelController(s_Instance);
		}
		return s_Instance;
	}

	/**
	 * A model of the given protocol; its changes go to that protocol only.
	 */
	public FieldSetupModel(AcquisitionProtocol protocol)
	{
		m_Protocol = protocol;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		m_PropertyChangeSupport.addPropertyChangeListener(listener);
	}

	//==============================================================================================
	// Protocol access
	//==============================================================================================

	private AcquisitionProtocol _getProtocol()
	{
		// The shared instance has no protocol of its own, so it always sees the protocol that is
		// current at the time of the call.
		return m_Protocol != null ? m_Protocol : ProtocolConfig.getCurrentProtocol();
	}

	private PlateMapAcquisitionMode _getAcquisitionMode()
	{
		AcquisitionProtocol protocol = _getProtocol();
		if (protocol == null)
			return null;
		// Reading through this method creates a missing plate map and acquisition mode, so even a
		// getter can add empty parts to the protocol.
		if (protocol.getPlateMap() == null)
			protocol.setPlateMap(new PlateMap(protocol));
		if (protocol.getPlateMap().getAcquisitionMode() == null)
			protocol.getPlateMap().setAcquisitionMode(new PlateMapAcquisitionMode(protocol));
		return protocol.getPlateMap().getAcquisitionMode();
	}

	private FieldOffsets _getFieldOffsets()
	{
		PlateMapAcquisitionMode mode = _getAcquisitionMode();
		if (mode == null)
			return null;
		// The same holds for each part: the first read of field offsets, layout, spacing or
		// shifting stores a new empty one.
		if (mode.getFieldOffsets() == null)
			mode.setFieldOffsets(new FieldOffsets(_getProtocol()));
		return mode.getFieldOffsets();
	}

	private Layout _getLayout()
	{
		PlateMapAcquisitionMode mode = _getAcquisitionMode();
		if (mode == null)
			return null;
		if (mode.getLayout() == null)
			mode.setLayout(new Layout(_getProtocol()));
		return mode.getLayout();
	}

	private Spacing _getSpacing()
	{
		PlateMapAcquisitionMode mode = _getAcquisitionMode();
		if (mode == null)
			return null;
		if (mode.getSpacing() == null)
			mode.setSpacing(new Spacing(_getProtocol()));
		return mode.getSpacing();
	}

	private Shifting _getShifting()
	{
		PlateMapAcquisitionMode mode = _getAcquisitionMode();
		if (mode == null)
			return null;
		if (mode.getShifting() == null)
			mode.setShifting(new Shifting(_getProtocol()));
		return mode.getShifting();
	}

	private PlateTypeConfigInfo _getPlateType()
	{
		AcquisitionProtocol protocol = _getProtocol();
		// The plate type follows the protocol's device; no protocol gives null.
		return protocol != null ? ProtocolConfig.mapDeviceToPlateTypeConfigInfo(protocol.getDevice()) : null;
	}

	private Set<Exclude> _getExcludes()
	{
		AcquisitionProtocol protocol = _getProtocol();
		// Unlike the other accessors, reading the excludes creates nothing; null means there are
		// none.
		if (protocol == null || protocol.getPlateMap() == null || protocol.getPlateMap().getAcquisitionMap() == null)
			return null;
		return protocol.getPlateMap().getAcquisitionMap().getExcludes();
	}

	private void _setExcludes(HashSet<Exclude> excludes)
	{
		AcquisitionProtocol protocol = _getProtocol();
		if (protocol == null)
			return;
		// Called for its side effect: it makes sure the plate map exists before it is used below.
		_getAcquisitionMode();
		if (protocol.getPlateMap().getAcquisitionMap() == null)
			protocol.getPlateMap().setAcquisitionMap(new AcquisitionMap(protocol));
		// An empty set is stored as null, the same state as a protocol without excludes.
		protocol.getPlateMap().getAcquisitionMap().setExcludes(excludes.isEmpty() ? null : excludes);
		// Only the plate view of the current protocol is asked to reload its wells; a model of
		// another protocol changes its excludes without notice.
		if (protocol == ProtocolConfig.getCurrentProtocol())
			EventNotifier.notifyOthPlateViewListeners(null, OthPlateViewEvent.Reason.CURRENT_SELECTED_WELLS_UPDATE_NEEDED, protocol);
	}

	//==============================================================================================
	// Type and counts
	//==============================================================================================

	public FieldSpacingType getType()
	{
		FieldOffsets fo = _getFieldOffsets();
		return FieldSpacingType.fromMode(fo != null ? fo.getMode() : null);
	}

	public void setType(FieldSpacingType type)
	{
		FieldOffsets fo = _getFieldOffsets();
		if (fo != null)
			fo.setMode(type.getMode());
	}

	public boolean isPointList()
	{
		return getType() == FieldSpacingType.POINTLIST;
	}

	public int getCurrentNumFields()
	{
		FieldOffsets fo = _getFieldOffsets();
		if (fo == null || fo.getNumber_of_fields() == null)
			return 0;
		try
		{
			// The count is stored as text and surrounding spaces are ignored, e.g. " 4 " gives 4;
			// text that is not a number gives 0 after a warning.
			return Integer.parseInt(fo.getNumber_of_fields().trim());
		}
		catch (NumberFormatException e)
		{
			Debug.warn(this, "Number of fields is not a number: " + fo.getNumber_of_fields());
			return 0;
		}
	}

	public void setCurrentNumFields(int numFields)
	{
		FieldOffsets fo = _getFieldOffsets();
		if (fo != null)
			fo.setNumber_of_fields(String.valueOf(numFields));
	}

	public int getCurrentNumRows()
	{
		Layout layout = _getLayout();
		// Without a protocol, a 1 x 1 layout is assumed.
		return layout != null ? layout.getRows() : 1;
	}

	public void setCurrentNumRows(int rows)
	{
		Layout layout = _getLayout();
		if (layout != null)
			layout.setRows(rows);
	}

	public int getCurrentNumCols()
	{
		Layout layout = _getLayout();
		return layout != null ? layout.getColumns() : 1;
	}

	public void setCurrentNumCols(int cols)
	{
		Layout layout = _getLayout();
		if (layout != null)
			layout.setColumns(cols);
	}

	//==============================================================================================
	// Spacing, shift, pattern and options
	//==============================================================================================

	public double getFixedSpacingXY_X()
	{
		Spacing spacing = _getSpacing();
		return spacing != null ? spacing.getSpacing_x() : 0.0;
	}

	public void setFixedSpacingXY_X(double x)
	{
		Spacing spacing = _getSpacing();
		if (spacing != null)
			spacing.setSpacing_x(x);
	}

	public double getFixedSpacingXY_Y()
	{
		Spacing spacing = _getSpacing();
		return spacing != null ? spacing.getSpacing_y() : 0.0;
	}

	public void setFixedSpacingXY_Y(double y)
	{
		Spacing spacing = _getSpacing();
		if (spacing != null)
			spacing.setSpacing_y(y);
	}

	/**
	 * The overlap in percent of the field size; Spacing.UNUSED_SPACING when spacing is given as
	 * X/Y distances.
	 */
	public double getFixedSpacingOverlap()
	{
		Spacing spacing = _getSpacing();
		return spacing != null ? spacing.getSpacing_percentage() : Spacing.UNUSED_SPACING;
	}

	public void setFixedSpacingOverlap(double percentage)
	{
		Spacing spacing = _getSpacing();
		if (spacing != null)
			spacing.setSpacing_percentage(percentage);
	}

	public FixedSpacingType getFixedSpacingType()
	{
		// The sentinel is compared exactly, so only the stored UNUSED_SPACING value marks X/Y
		// spacing.
		return getFixedSpacingOverlap() == Spacing.UNUSED_SPACING ? FixedSpacingType.FIXED_SPACING_XY
				: FixedSpacingType.FIXED_SPACING_OVERLAP;
	}

	/**
	 * X/Y spacing unsets the overlap. Overlap spacing starts from the overlap that the current X
	 * spacing gives, so the layout does not move when the mode changes.
	 */
	public void setFixedSpacingType(FixedSpacingType type)
	{
		FixedSpacingType old = getFixedSpacingType();
		if (old == type)
			return;
		if (type == FixedSpacingType.FIXED_SPACING_XY)
		{
			setFixedSpacingOverlap(Spacing.UNUSED_SPACING);
		}
		else
		{
			double width = getPanelWidthInMicron();
			// The overlap is the negative X gap as a percentage of the field width. With a 500 um
			// field, a spacing of -50 um gives 10 and a gap of +100 um gives -20; without a known
			// width it starts at 0.
			setFixedSpacingOverlap(width > 0 ? -100.0 * getFixedSpacingXY_X() / width : 0.0);
		}
		// Fires only when the type really changed, because the method returns early otherwise.
		m_PropertyChangeSupport.firePropertyChange("Field.fixed_type", old, type);
	}

	public double getShiftPositionX()
	{
		Shifting shifting = _getShifting();
		return shifting != null ? shifting.getShift_x() : 0.0;
	}

	public void setShiftPositionX(double x)
	{
		Shifting shifting = _getShifting();
		// Shifts are stored as float, so a value may come back slightly rounded.
		if (shifting != null)
			shifting.setShift_x((float) x);
	}

	public double getShiftPositionY()
	{
		Shifting shifting = _getShifting();
		return shifting != null ? shifting.getShift_y() : 0.0;
	}

	public void setShiftPositionY(double y)
	{
		Shifting shifting = _getShifting();
		if (shifting != null)
			shifting.setShift_y((float) y);
	}

	/**
	 * The order in which the fields of a well are acquired; horizontal raster when unset.
	 */
	public AcquisitionModeDirection _getPattern()
	{
		FieldOffsets fo = _getFieldOffsets();
		// Text that does not parse gives null, and so also the horizontal raster.
		AcquisitionModeDirection direction = (fo != null && fo.getPattern() != null) ? AcquisitionModeDirection.parse(fo.getPattern()) : null;
		return direction != null ? direction : AcquisitionModeDirection.HORIZONTAL_RASTER;
	}

	public void setPattern(AcquisitionModeDirection pattern)
	{
		FieldOffsets fo = _getFieldOffsets();
		if (fo != null && pattern != null)
			fo.setPattern(pattern.text());
	}

	public boolean isAllowFieldSelection()
	{
		FieldOffsets fo = _getFieldOffsets();
		return fo != null && fo.getAllowFieldSelection();
	}

	public void setAllowFieldSelection(boolean allow)
	{
		FieldOffsets fo = _getFieldOffsets();
		if (fo != null)
			fo.setAllowFieldSelection(allow);
	}

	public boolean isOptimize()
	{
		FieldOffsets fo = _getFieldOffsets();
		return fo != null && fo.isOptimize();
	}

	public void setOptimize(boolean optimize)
	{
		FieldOffsets fo = _getFieldOffsets();
		if (fo != null)
			fo.setOptimize(optimize);
	}

	public boolean getPointListSnap()
	{
		FieldOffsets fo = _getFieldOffsets();
		return fo != null && fo.getPointListSnap();
	}

	public void setPointListSnap(boolean snap)
	{
		FieldOffsets fo = _getFieldOffsets();
		if (fo != null)
			fo.setPointListSnap(snap);
	}

	public ExclusionType getExclusionType()
	{
		FieldOffsets fo = _getFieldOffsets();
		return ExclusionType.fromWeight(fo != null ? fo.getWeight() : null);
	}

	public void setExclusionType(ExclusionType type)
	{
		FieldOffsets fo = _getFieldOffsets();
		if (fo != null)
			fo.setWeight(type.m_Weight);
	}

	public boolean isUseExclusion()
	{
		return getExclusionType() != ExclusionType.EXCLUSION_NONE;
	}

	/**
	 * The width of the excluded zone in mm, kept as the margin of the field offsets.
	 */
	public double getExclusionSize()
	{
		FieldOffsets fo = _getFieldOffsets();
		if (fo == null || fo.getMargin() == null)
			return 0.0;
		try
		{
			// The margin is text in mm, and unreadable text counts as no zone.
			return Double.parseDouble(fo.getMargin().trim());
		}
		catch (NumberFormatException e)
		{
			return 0.0;
		}
	}

	public void setExclusionSize(double size_mm)
	{
		FieldOffsets fo = _getFieldOffsets();
		if (fo != null)
			fo.setMargin(String.valueOf(size_mm));
	}

	/**
	 * The largest exclusion zone size in um: half the smaller inner size of the representative well,
	 * beyond which a centre zone covers the well and a border zone leaves nothing.
	 */
	public double getMaxAllowedExclusionZoneSize()
	{
		WellInfo well = getRepresentativeWell();
		// An internal well of 6400 x 6000 um allows 3000 um. This value is in um, while
		// getExclusionSize is in mm.
		return Math.min(well.getInternalWellWidth_um(), well.getInternalWellHeight_um()) / 2.0;
	}

	//==============================================================================================
	// Well and field geometry
	//==============================================================================================

	/**
	 * Rebuilds the representative (first) well of the protocol's plate type. Listeners hear
	 * "Exclusion.max_size" when that changes the largest exclusion zone.
	 */
	public void updateRepresentativeWell()
	{
		m_RepresentativeWell = WellInfoModel.buildRepresentativeWellInfo(_getPlateType());
		double old = m_MaxExclusionZoneSize;
		m_MaxExclusionZoneSize = getMaxAllowedExclusionZoneSize();
		// The event is skipped when the size is unchanged, e.g. after a change to a plate whose
		// wells have the same inner size.
		if (old != m_MaxExclusionZoneSize)
			m_PropertyChangeSupport.firePropertyChange("Exclusion.max_size", Double.valueOf(old), Double.valueOf(m_MaxExclusionZoneSize));
	}

	public WellInfo getRepresentativeWell()
	{
		if (m_RepresentativeWell == null)
			m_RepresentativeWell = WellInfoModel.buildRepresentativeWellInfo(_getPlateType());
		return m_RepresentativeWell;
	}

	/**
	 * The field width in um for the protocol's lens and camera ROI, or the camera's current panel
	 * width when the protocol gives none.
	 */
	public double getPanelWidthInMicron()
	{
		double width = 0;
		AcquisitionProtocol protocol = _getProtocol();
		// The protocol's own field size is used only when the protocol has both a camera and an
		// objective lens.
		if (protocol != null && protocol.getCamera() != null && protocol.getObjectiveLensInfo() != null)
			width = protocol.getCamera().getProtocolPanelWidth_um();
		// !(width > 0) also catches NaN, zero and negative widths; these, and an infinite width,
		// fall back to the scanner camera's present panel width.
		if (!(width > 0) || Double.isInfinite(width))
			width = ICScanner.getSharedInstance().getCamera().getPanelWidth_um();
		return width;
	}

	public double getPanelHeightInMicron()
	{
		double height = 0;
		AcquisitionProtocol protocol = _getProtocol();
		// As for the width, a missing, non-positive, NaN or infinite height falls back to the
		// scanner camera.
		if (protocol != null && protocol.getCamera() != null && protocol.getObjectiveLensInfo() != null)
			height = protocol.getCamera().getProtocolPanelHeight_um();
		if (!(height > 0) || Double.isInfinite(height))
			height = ICScanner.getSharedInstance().getCamera().getPanelHeight_um();
		return height;
	}

	/**
	 * The offset points sorted by field index.
	 */
	private List<OffsetPoint> _getSortedOffsetPoints()
	{
		List<OffsetPoint> points = new ArrayList<OffsetPoint>();
		FieldOffsets fo = _getFieldOffsets();
		// The stored points are a set, so their order carries no meaning; the field index alone
		// gives the order.
		if (fo != null && fo.getOffset_point() != null)
			points.addAll(fo.getOffset_point());
		Collections.sort(points, new Comparator<OffsetPoint>()
		{
			@Override
			public int compare(OffsetPoint a, OffsetPoint b)
			{
				return Integer.compare(a.getIndex(), b.getIndex());
			}
		});
		return points;
	}

	/**
	 * Stores the offsets as the fields 0..n-1, with their optional Z, and n as the number of fields.
	 * Listeners hear "field.model_updated".
	 */
	private void _storeOffsets(List<double[]> offsets, List<Double> zs)
	{
		FieldOffsets fo = _getFieldOffsets();
		if (fo == null)
			return;
		// Stored as a set, so the field index set here is the only record of order.
		HashSet<OffsetPoint> points = new HashSet<OffsetPoint>();
		for (int i = 0; i < offsets.size(); i++)
		{
			OffsetPoint p = new OffsetPoint(_getProtocol());
			p.setIndex(i);
			p.setX(offsets.get(i)[0]);
			p.setY(offsets.get(i)[1]);
			// Without a Z list the new points have no Z, so layouts rebuilt this way drop any
			// stored Z.
			if (zs != null)
				p.setZ(zs.get(i));
			points.add(p);
		}
		fo.setOffset_point(points);
		// After this call, the field count always matches the number of stored points.
		setCurrentNumFields(offsets.size());
		m_PropertyChangeSupport.firePropertyChange("field.model_updated", null, Integer.valueOf(offsets.size()));
	}

	/**
	 * The fields in field order, centred on their offsets, of the protocol's field size.
	 */
	public Vector<CCDPanelInfo> getPanelInfoList()
	{
		Vector<CCDPanelInfo> panels = new Vector<CCDPanelInfo>();
		double width = getPanelWidthInMicron();
		double height = getPanelHeightInMicron();
		for (OffsetPoint p : _getSortedOffsetPoints())
		{
			CCDPanelInfo panel = new CCDPanelInfo();
			panel.setPanelCenterPositionX(p.getX());
			panel.setPanelCenterPositionY(p.getY());
			// Every field gets the same size, that of the protocol's lens and camera.
			panel.setCCDPanelWidth(width);
			panel.setCCDPanelHeight(height);
			panel.setFieldIndex(p.getIndex());
			panels.add(panel);
		}
		return panels;
	}

	/**
	 * Takes the fields in list order as fields 0..n-1. A field that kept its offset keeps its Z.
	 * Point-list fields are given again to their nearest wells, as a moved field may have left its
	 * well.
	 */
	public void setPanelInfoList(Vector<CCDPanelInfo> panels)
	{
		List<OffsetPoint> old = _getSortedOffsetPoints();
		if (isPointList())
		{
			// Absolute positions of the old points in index order, so they pair with the sorted
			// old list position by position.
			Vector<Vector<Double>> absolute = _getAbsoluteFields(null, null);
			Map<Integer, double[]> centers = new HashMap<Integer, double[]>();
			for (int i = 0; i < old.size() && i < absolute.size(); i++)
			{
				Vector<Double> a = absolute.get(i);
				// Absolute position minus offset gives the centre of the well the old point
				// belonged to, keyed by the old field index. For example, (9100, 4400) with offset
				// (100, -100) gives (9000, 4500).
				centers.put(old.get(i).getIndex(), new double[] { a.get(0) - old.get(i).getX(), a.get(1) - old.get(i).getY() });
			}
			List<Vector<Double>> points = new ArrayList<Vector<Double>>();
			boolean[] used = new boolean[old.size()];
			for (CCDPanelInfo panel : panels)
			{
				int k = _findOldPoint(old, used, panel);
				// A panel's offset is read against its old point's well centre, or against (0, 0)
				// when it has no old point.
				double[] center = k >= 0 ? centers.get(old.get(k).getIndex()) : null;
				if (center == null)
					center = new double[] { 0, 0 };
				// The point at offset (100, 0) in a well centred at (9000, 4500), dragged to
				// offset (5000, 0), now lies at (14000, 4500). It may then belong to the
				// neighbouring well, which _storePointList decides.
				points.add(_point(center[0] + panel.getPanelCenterPositionX(), center[1] + panel.getPanelCenterPositionY(),
						k >= 0 ? old.get(k).getZ() : null));
			}
			// Stored unsorted, so the fields keep the order of the panels.
			_storePointList(points, false);
			return;
		}
		List<double[]> offsets = new ArrayList<double[]>();
		List<Double> zs = new ArrayList<Double>();
		boolean[] used = new boolean[old.size()];
		for (CCDPanelInfo panel : panels)
		{
			int k = _findOldPoint(old, used, panel);
			offsets.add(new double[] { panel.getPanelCenterPositionX(), panel.getPanelCenterPositionY() });
			// Z is kept only when the offset is exactly unchanged, so a moved field loses its Z.
			zs.add(k >= 0 && old.get(k).getX() == panel.getPanelCenterPositionX() && old.get(k).getY() == panel.getPanelCenterPositionY()
					? old.get(k).getZ() : null);
		}
		_storeOffsets(offsets, zs);
	}

	/**
	 * The old point a panel came from: the first unused one at the same offset (a reordered field),
	 * else the one of the panel's field index (a moved field); -1 if none.
	 */
	private int _findOldPoint(List<OffsetPoint> old, boolean[] used, CCDPanelInfo panel)
	{
		for (int k = 0; k < old.size(); k++)
		{
			// Matching by position first lets reordered fields keep their Z, and the used flags
			// stop two panels from claiming the same old point.
			if (!used[k] && old.get(k).getX() == panel.getPanelCenterPositionX() && old.get(k).getY() == panel.getPanelCenterPositionY())
			{
				used[k] = true;
				return k;
			}
		}
		for (int k = 0; k < old.size(); k++)
		{
			// A moved field no longer matches by position, so it is found by its field index
			// instead.
			if (!used[k] && old.get(k).getIndex() == panel.getFieldIndex())
			{
				used[k] = true;
				return k;
			}
		}
		return -1;
	}

	/**
	 * One {x, y} offset per field, in field order.
	 */
	public Vector<Vector<Double>> getPanelOffsets()
	{
		Vector<Vector<Double>> offsets = new Vector<Vector<Double>>();
		for (OffsetPoint p : _getSortedOffsetPoints())
		{
			Vector<Double> row = new Vector<Double>();
			row.add(p.getX());
			row.add(p.getY());
			offsets.add(row);
		}
		return offsets;
	}

	/**
	 * Takes one row per field; the last two values of a row are its X and Y offset, so table rows
	 * that lead with a row-number column are taken as they are.
	 */
	public void setPanelOffsets(Vector<Vector<Double>> rows)
	{
		Vector<CCDPanelInfo> panels = getPanelInfoList();
		Vector<CCDPanelInfo> changed = new Vector<CCDPanelInfo>();
		for (int i = 0; i < rows.size(); i++)
		{
			Vector<?> row = rows.get(i);
			// Rows beyond the present fields get new panels, and field indices are set in row
			// order.
			CCDPanelInfo panel = i < panels.size() ? panels.get(i) : new CCDPanelInfo();
			panel.setFieldIndex(i);
			// A row {3, 100.0, -50.0} gives X 100 and Y -50; each value must be a Number.
			panel.setPanelCenterPositionX(((Number) row.get(row.size() - 2)).doubleValue());
			panel.setPanelCenterPositionY(((Number) row.get(row.size() - 1)).doubleValue());
			changed.add(panel);
		}
		setPanelInfoList(changed);
	}

	/**
	 * Sorts the fields of a well into acquisition order, which is field index order: the fixed
	 * pattern, the optimised random order or the order given by the user.
	 */
	public void sortFields(Vector<CCDPanelInfo> panels)
	{
		if (panels == null)
			return;
		// Sorts in place by field index, so the caller's vector is changed.
		Collections.sort(panels, new Comparator<CCDPanelInfo>()
		{
			@Override
			public int compare(CCDPanelInfo a, CCDPanelInfo b)
			{
				return Integer.compare(a.getFieldIndex(), b.getFieldIndex());
			}
		});
	}

	//==============================================================================================
	// Fixed, custom and random layouts
	//==============================================================================================

	/**
	 * Grid positions (row, column) of a rows x columns layout, for the circular pattern only those
	 * inside the ellipse inscribed in the grid.
	 */
	private List<int[]> _getGridPositions(int rows, int cols, FieldSpacingType type)
	{
		List<int[]> positions = new ArrayList<int[]>();
		for (int r = 0; r < rows; r++)
		{
			for (int c = 0; c < cols; c++)
			{
				if (type == FieldSpacingType.FIXED_CIRCULAR)
				{
					// Each position is scaled so that the grid edges lie at about ±1. In a 4 x 4
					// grid a corner gives 0.75² + 0.75² = 1.125 and is dropped, leaving 12 fields;
					// a 3 x 3 grid keeps all 9, since its corners give 0.89.
					double dx = (c - (cols - 1) / 2.0) / (cols / 2.0);
					double dy = (r - (rows - 1) / 2.0) / (rows / 2.0);
					// The small tolerance keeps positions lying exactly on the ellipse despite
					// rounding.
					if (dx * dx + dy * dy > 1.0 + 1e-9)
						continue;
				}
				positions.add(new int[] { r, c });
			}
		}
		return positions;
	}

	/**
	 * The number of fields a rows x columns layout holds in the current spacing type.
	 */
	public int getNumFixedPanelPositions(int rows, int cols)
	{
		// Negative sizes count as 0 and give no fields.
		return _getGridPositions(Math.max(rows, 0), Math.max(cols, 0), getType()).size();
	}

	/**
	 * The smallest layout {rows, columns}, as square as possible with columns first, that holds the
	 * given number of fields.
	 */
	public int[] getNumRowsColsFixedPanelPositions(int numFields)
	{
		int rows = 1;
		int cols = 1;
		// Grows the columns first, then the rows, until enough fields fit. For 5 fixed fields the
		// sizes go 1x1, 1x2, 2x2, 2x3, giving {2, 3}; a count of 0 or less gives {1, 1}.
		while (getNumFixedPanelPositions(rows, cols) < numFields)
		{
			if (cols <= rows)
				cols++;
			else
				rows++;
		}
		return new int[] { rows, cols };
	}

	/**
	 * Offsets of the fixed layout: the grid of rows x columns fields, centred on the well, stepping
	 * by the field size plus the spacing, taken in pattern order up to the number of fields.
	 */
	private List<double[]> _getFixedOffsets(FieldSpacingType type)
	{
		final int rows = getCurrentNumRows();
		final int cols = getCurrentNumCols();
		List<int[]> positions = _getGridPositions(rows, cols, type);
		final AcquisitionModeDirection pattern = _getPattern();
		// Sorting by pattern makes the list order the acquisition order, which becomes the field
		// index order.
		Collections.sort(positions, new Comparator<int[]>()
		{
			@Override
			public int compare(int[] a, int[] b)
			{
				return FieldOffsets.compareRowColumn(pattern, a[0], a[1], b[0], b[1]);
			}
		});
		// A 500 um field with 20 um spacing steps by 520 um, so three columns sit at -520, 0 and
		// 520 um; a negative spacing makes fields overlap.
		double stepX = getPanelWidthInMicron() + getFixedSpacingXY_X();
		double stepY = getPanelHeightInMicron() + getFixedSpacingXY_Y();
		// Rows run downwards on the plate: to lower Y unless the Y axis is inverted, as the wells do.
		if (BoxerAppWindow.isReady() && !BoxerAppWindow.getSharedInstance().isYAxisInverted())
			stepY = -stepY;
		// Fields beyond the grid are not placed, so the stored count can drop to the grid size,
		// e.g. 10 fields in a 3 x 3 grid become 9.
		int numFields = Math.min(getCurrentNumFields(), positions.size());
		List<double[]> offsets = new ArrayList<double[]>();
		for (int i = 0; i < numFields; i++)
		{
			int[] rc = positions.get(i);
			// Columns and rows are centred on the well, so a 2 x 2 grid gives offsets of ±stepX/2
			// and ±stepY/2.
			offsets.add(new double[] { (rc[1] - (cols - 1) / 2.0) * stepX, (rc[0] - (rows - 1) / 2.0) * stepY });
		}
		return offsets;
	}

	/**
	 * Puts the fields back where the layout places them. Fixed layouts are always rebuilt from rows,
	 * columns, spacing and pattern; spacing given as an overlap is first worked out again from the
	 * present field size (a new lens or binning). When the layout itself changed (resetAll), a
	 * custom layout keeps its fields and gets grid places for fields added, and a random one is
	 * drawn again if its number of fields changed; a point list keeps its points.
	 */
	public void resetCCDPanelPositions(boolean resetAll)
	{
		FieldSpacingType type = getType();
		if (type == FieldSpacingType.FIXED || type == FieldSpacingType.FIXED_CIRCULAR)
		{
			if (getFixedSpacingType() == FixedSpacingType.FIXED_SPACING_OVERLAP)
			{
				// The inverse of setFixedSpacingType: a 10 percent overlap on a 500 um field gives
				// a spacing of -50 um. Y uses the same percentage of the field height.
				setFixedSpacingXY_X(-getPanelWidthInMicron() * getFixedSpacingOverlap() / 100.0);
				setFixedSpacingXY_Y(-getPanelHeightInMicron() * getFixedSpacingOverlap() / 100.0);
			}
			// Fixed layouts are rebuilt whatever resetAll says.
			_storeOffsets(_getFixedOffsets(type), null);
		}
		else if (resetAll && type == FieldSpacingType.CUSTOM)
		{
			List<double[]> offsets = new ArrayList<double[]>();
			for (Vector<Double> offset : getPanelOffsets())
				offsets.add(new double[] { offset.get(0), offset.get(1) });
			int numFields = getCurrentNumFields();
			// Grid places come from a plain fixed grid of the present rows and columns, whatever
			// the custom layout looked like.
			List<double[]> grid = _getFixedOffsets(FieldSpacingType.FIXED);
			for (int i = offsets.size(); i < numFields; i++)
				offsets.add(i < grid.size() ? grid.get(i) : new double[] { 0, 0 });
			// A smaller count drops the last fields, e.g. 6 offsets with 4 fields keep the first
			// 4.
			_storeOffsets(offsets.subList(0, Math.min(offsets.size(), numFields)), null);
		}
		else if (resetAll && type == FieldSpacingType.RANDOM && _getSortedOffsetPoints().size() != getCurrentNumFields())
		{
			// An unchanged count keeps the existing random fields, so a reset does not move them.
			randomize();
		}
	}

	/**
	 * Places the number of fields at random inside the representative well, each wholly inside the
	 * well and clear of the exclusion zone, and orders them for short stage moves when asked to.
	 */
	public void randomize()
	{
		WellInfo well = getRepresentativeWell();
		double width = getPanelWidthInMicron();
		double height = getPanelHeightInMicron();
		double wellWidth = well.getInternalWellWidth_um();
		double wellHeight = well.getInternalWellHeight_um();
		// The exclusion size is stored in mm and the well in um, hence the factor 1000.
		double zone = getExclusionSize() * 1000.0;
		ExclusionType exclusion = getExclusionType();
		Vector<CCDPanelInfo> panels = new Vector<CCDPanelInfo>();
		for (int i = 0; i < getCurrentNumFields(); i++)
		{
			double x = 0;
			double y = 0;
			for (int t = 0; t < RANDOM_TRIES; t++)
			{
				// Centres are drawn so that the field's bounding box stays within the well's: a
				// 6400 um well with 500 um fields gives centres within ±2950 um. A field larger
				// than the well always gets 0.
				double cx = (m_Random.nextDouble() - 0.5) * Math.max(wellWidth - width, 0);
				double cy = (m_Random.nextDouble() - 0.5) * Math.max(wellHeight - height, 0);
				if (_isRandomFieldAllowed(cx, cy, width, height, well, zone, exclusion))
				{
					x = cx;
					y = cy;
					break;
				}
			}
			// A field for which no try fits keeps x = y = 0, the well centre.
			CCDPanelInfo panel = new CCDPanelInfo();
			panel.setPanelCenterPositionX(x);
			panel.setPanelCenterPositionY(y);
			panel.setFieldIndex(i);
			panels.add(panel);
		}
		if (isOptimize())
			reorderRandomFields(panels);
		List<double[]> offsets = new ArrayList<double[]>();
		for (CCDPanelInfo panel : panels)
			offsets.add(new double[] { panel.getPanelCenterPositionX(), panel.getPanelCenterPositionY() });
		_storeOffsets(offsets, null);
	}

	private boolean _isRandomFieldAllowed(double cx, double cy, double width, double height, WellInfo well, double zone, ExclusionType exclusion)
	{
		double[][] corners = { { cx - width / 2, cy - height / 2 }, { cx + width / 2, cy - height / 2 },
				{ cx - width / 2, cy + height / 2 }, { cx + width / 2, cy + height / 2 } };
		double border = exclusion == ExclusionType.EXCLUSION_BORDER ? zone : 0.0;
		for (double[] c : corners)
		{
			// Well shape 0 is tested as a circle whose diameter is the internal width; any other
			// shape is tested as the internal width x height rectangle. Both are shrunk by a
			// border zone.
			if (well.getWellShape() == 0)
			{
				if (Math.hypot(c[0], c[1]) > well.getInternalWellWidth_um() / 2.0 - border)
					return false;
			}
			else if (Math.abs(c[0]) > well.getInternalWellWidth_um() / 2.0 - border || Math.abs(c[1]) > well.getInternalWellHeight_um() / 2.0 - border)
			{
				return false;
			}
		}
		if (exclusion == ExclusionType.EXCLUSION_CENTER)
		{
			// The centre zone is the square from -zone to +zone on both axes.
			return cx + width / 2 <= -zone || cx - width / 2 >= zone || cy + height / 2 <= -zone || cy - height / 2 >= zone;
		}
		return true;
	}

	/**
	 * Orders the fields for short stage moves: from the top-left field, always on to the nearest
	 * field not yet visited. The list is reordered in place and its field indices renumbered.
	 */
	public void reorderRandomFields(Vector<CCDPanelInfo> panels)
	{
		if (panels == null || panels.size() < 2)
			return;
		List<CCDPanelInfo> left = new ArrayList<CCDPanelInfo>(panels);
		List<CCDPanelInfo> ordered = new ArrayList<CCDPanelInfo>();
		CCDPanelInfo current = left.get(0);
		for (CCDPanelInfo p : left)
		{
			// The start is the field with the smallest X minus Y; ties keep the earlier field.
			if (p.getPanelCenterPositionX() - p.getPanelCenterPositionY() < current.getPanelCenterPositionX() - current.getPanelCenterPositionY())
				current = p;
		}
		while (current != null)
		{
			left.remove(current);
			ordered.add(current);
			CCDPanelInfo next = null;
			double best = Double.MAX_VALUE;
			for (CCDPanelInfo p : left)
			{
				double d = Math.hypot(p.getPanelCenterPositionX() - current.getPanelCenterPositionX(),
						p.getPanelCenterPositionY() - current.getPanelCenterPositionY());
				// The strict comparison keeps the first of several equally near fields.
				if (d < best)
				{
					best = d;
					next = p;
				}
			}
			current = next;
		}
		panels.clear();
		panels.addAll(ordered);
		for (int i = 0; i < panels.size(); i++)
			panels.get(i).setFieldIndex(i);
	}

	/**
	 * Adapts the per-well excludes to a new number of fields: a well that excluded every field
	 * still excludes every field, other wells keep their excluded fields that still exist (of a
	 * point list, whose excludes only served its points, they keep none). The plate view's wells
	 * of the current protocol are read again from the new excludes, which Save and Scan take.
	 */
	public void rebuildExcludes(int oldNumFields, int newNumFields)
	{
		Set<Exclude> excludes = _getExcludes();
		if (excludes == null || excludes.isEmpty())
			return;
		HashSet<Exclude> rebuilt = new HashSet<Exclude>();
		for (Exclude ex : excludes)
		{
			List<Integer> fields = ex.getImmutableFields();
			// A well whose exclude lists no fields, or every old field, counts as whole-well; with
			// 4 old fields, both {} and {0,1,2,3} do.
			boolean wholeWell = fields.isEmpty() || fields.size() >= oldNumFields;
			// Partial excludes of a point list are dropped, since they only assigned points to
			// wells.
			if (!wholeWell && isPointList())
				continue;
			List<Integer> kept = new ArrayList<Integer>();
			for (int f = 0; f < newNumFields; f++)
			{
				// Going from 4 to 6 fields, a whole-well exclude becomes {0..5} and {1,3} stays
				// {1,3}; going to 2 fields, {1,3} becomes {1}.
				if (wholeWell || fields.contains(Integer.valueOf(f)))
					kept.add(Integer.valueOf(f));
			}
			// A well excluding only {3} with a new count of 2 keeps nothing and loses its exclude,
			// so that well then acquires every field.
			if (kept.isEmpty())
				continue;
			ExcludeMutable e = new ExcludeMutable(_getProtocol());
			e.setRow(ex.getRow());
			e.setCol(ex.getCol());
			e.setFields(kept);
			rebuilt.add(e);
		}
		_setExcludes(rebuilt);
	}

	//==============================================================================================
	// Point lists
	//==============================================================================================

	private static Vector<Double> _point(double x, double y, Double z)
	{
		Vector<Double> p = new Vector<Double>();
		p.add(x);
		p.add(y);
		// Z may be null and is then stored as a null element.
		p.add(z);
		return p;
	}

	/**
	 * The wells of the protocol's plate type, centred at their nominal centre plus the shift.
	 */
	private Vector<WellInfo> _buildWells(PlateTypeConfigInfo plateType)
	{
		Vector<WellInfo> wells = new Vector<WellInfo>();
		WellInfoModel.initWellInfoList(plateType, wells);
		for (WellInfo wi : wells)
		{
			// Wells are moved by the layout shift, so absolute coordinates and nearest wells use
			// the shifted centres.
			wi.setCenterPositionX_um(wi.getNominalCenterPositionX_um() + getShiftPositionX());
			wi.setCenterPositionY_um(wi.getNominalCenterPositionY_um() + getShiftPositionY());
		}
		return wells;
	}

	/**
	 * The well of each field: the first well, by columns then rows, whose excludes leave the
	 * field in.
	 */
	private Map<Integer, WellInfo> _mapFieldsToWells(Vector<WellInfo> wells, int numFields)
	{
		Map<String, List<Integer>> excluded = new HashMap<String, List<Integer>>();
		Set<Exclude> excludes = _getExcludes();
		if (excludes != null)
		{
			for (Exclude ex : excludes)
				excluded.put((ex.getRow() - 1) + "." + (ex.getCol() - 1), ex.getImmutableFields());
		}
		List<WellInfo> ordered = new ArrayList<WellInfo>(wells);
		Collections.sort(ordered, new Comparator<WellInfo>()
		{
			@Override
			public int compare(WellInfo a, WellInfo b)
			{
				// Wells are tried column by column, lower row index first.
				return a.getWellCol() != b.getWellCol() ? Integer.compare(a.getWellCol(), b.getWellCol())
						: Integer.compare(a.getWellRow(), b.getWellRow());
			}
		});
		Map<Integer, WellInfo> map = new HashMap<Integer, WellInfo>();
		for (int f = 0; f < numFields; f++)
		{
			for (WellInfo wi : ordered)
			{
				List<Integer> fields = excluded.get(wi.getWellRow() + "." + wi.getWellCol());
				// A well takes field f when it has no exclude, or a non-empty exclude that leaves
				// f out; an empty exclude list shuts the well to every field. For example, A1
				// excluding {1} and B1 excluding {0} give field 0 to A1 and field 1 to B1.
				if (fields == null || (!fields.isEmpty() && !fields.contains(Integer.valueOf(f))))
				{
					map.put(Integer.valueOf(f), wi);
					break;
				}
			}
		}
		return map;
	}

	private Vector<Vector<Double>> _getAbsoluteFields(PlateTypeConfigInfo plateType, Vector<WellInfo> wells)
	{
		if (wells == null)
			wells = _buildWells(plateType != null ? plateType : _getPlateType());
		List<OffsetPoint> points = _getSortedOffsetPoints();
		Vector<Vector<Double>> absolute = new Vector<Vector<Double>>();
		if (!isPointList())
		{
			// A fixed, random or custom layout repeats its fields in every well: each well gives
			// the fields its excludes leave in.
			for (WellInfo wi : wells)
			{
				// With a single well, the map holds just the fields that well keeps, so the result
				// runs well by well without excluded fields. A plate of 96 wells with 4 fields and
				// no excludes gives 384 entries.
				Map<Integer, WellInfo> own = _mapFieldsToWells(new Vector<WellInfo>(Collections.singletonList(wi)), points.size());
				for (int i = 0; i < points.size(); i++)
				{
					if (own.containsKey(Integer.valueOf(i)))
						absolute.add(_point(wi.getCenterPositionX_um() + points.get(i).getX(), wi.getCenterPositionY_um() + points.get(i).getY(), points.get(i).getZ()));
				}
			}
			return absolute;
		}
		Map<Integer, WellInfo> fieldWells = _mapFieldsToWells(wells, points.size());
		for (int i = 0; i < points.size(); i++)
		{
			OffsetPoint p = points.get(i);
			WellInfo wi = fieldWells.get(Integer.valueOf(i));
			// A point without a well keeps its offset as its plate position.
			double cx = wi != null ? wi.getCenterPositionX_um() : 0.0;
			double cy = wi != null ? wi.getCenterPositionY_um() : 0.0;
			absolute.add(_point(cx + p.getX(), cy + p.getY(), p.getZ()));
		}
		return absolute;
	}

	/**
	 * The fields on the plate, in field order (well by well for a layout other than a point list):
	 * one {x, y, z} vector each, in um, z null when unset.
	 * The vector is raw so that callers may hold it under the element type they hand on.
	 */
	@SuppressWarnings("rawtypes")
	public Vector getFieldsInAbsoluteCoordinates()
	{
		return _getAbsoluteFields(null, null);
	}

	/**
	 * As getFieldsInAbsoluteCoordinates(), but with the wells of another plate (with their centres
	 * set), as the fields lay before a device change. Null takes the protocol's own plate.
	 */
	@SuppressWarnings("rawtypes")
	public Vector getFieldsInAbsoluteCoordinates(PlateTypeConfigInfo plateType, Vector<WellInfo> wells)
	{
		return _getAbsoluteFields(plateType, wells);
	}

	/**
	 * Makes the given plate positions ({x, y[, z]} vectors or arrays) the point list: each point
	 * goes to its nearest well as an offset from the well centre, and the excludes leave every well
	 * only its own points. Sorted, the points run well by well in acquisition direction, in their
	 * given order within a well.
	 */
	private void _storePointList(List<?> absolutePoints, boolean sort)
	{
		final Vector<WellInfo> wells = _buildWells(_getPlateType());
		final List<double[]> points = new ArrayList<double[]>();
		final List<Double> zs = new ArrayList<Double>();
		for (Object o : absolutePoints)
		{
			Object x, y, z = null;
			// Points arrive either as arrays or as vectors such as those from _getAbsoluteFields;
			// a missing third value means no Z.
			if (o instanceof Object[])
			{
				Object[] a = (Object[]) o;
				x = a[0];
				y = a[1];
				z = a.length > 2 ? a[2] : null;
			}
			else
			{
				List<?> l = (List<?>) o;
				x = l.get(0);
				y = l.get(1);
				z = l.size() > 2 ? l.get(2) : null;
			}
			points.add(new double[] { ((Number) x).doubleValue(), ((Number) y).doubleValue() });
			zs.add(z != null ? Double.valueOf(((Number) z).doubleValue()) : null);
		}
		final List<WellInfo> pointWells = new ArrayList<WellInfo>();
		for (double[] p : points)
			pointWells.add(WellInfoModel.findNearestWell(wells, p[0], p[1]));

		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < points.size(); i++)
			order.add(Integer.valueOf(i));
		if (sort)
		{
			AcquisitionProtocol protocol = _getProtocol();
			String value = protocol != null && protocol.getPlateMap().getAcquisitionMode().getDirection() != null
					? protocol.getPlateMap().getAcquisitionMode().getDirection().getValue() : null;
			AcquisitionModeDirection parsed = value != null ? AcquisitionModeDirection.parse(value) : null;
			// Without a stored direction, the wells are ordered as a horizontal snake.
			final AcquisitionModeDirection direction = parsed != null ? parsed : AcquisitionModeDirection.HORIZONTAL_SNAKE;
			Collections.sort(order, new Comparator<Integer>()
			{
				@Override
				public int compare(Integer i, Integer j)
				{
					WellInfo a = pointWells.get(i);
					WellInfo b = pointWells.get(j);
					// Points without a well go last.
					if (a == null || b == null)
						return (a == null ? 1 : 0) - (b == null ? 1 : 0);
					// Collections.sort is stable, so points in the same well keep their given
					// order.
					return FieldOffsets.compareRowColumn(direction, a.getWellRow(), a.getWellCol(), b.getWellRow(), b.getWellCol());
				}
			});
		}

		List<double[]> offsets = new ArrayList<double[]>();
		List<Double> orderedZ = new ArrayList<Double>();
		Map<WellInfo, List<Integer>> ownFields = new HashMap<WellInfo, List<Integer>>();
		for (int n = 0; n < order.size(); n++)
		{
			int i = order.get(n).intValue();
			WellInfo wi = pointWells.get(i);
			double cx = wi != null ? wi.getCenterPositionX_um() : 0.0;
			double cy = wi != null ? wi.getCenterPositionY_um() : 0.0;
			// A point at (9100, 4400) in a well centred at (9000, 4500) becomes offset (100,
			// -100).
			offsets.add(new double[] { points.get(i)[0] - cx, points.get(i)[1] - cy });
			orderedZ.add(zs.get(i));
			if (wi != null)
			{
				if (!ownFields.containsKey(wi))
					ownFields.put(wi, new ArrayList<Integer>());
				// Field numbers here are positions in the new order, which become the stored field
				// indices.
				ownFields.get(wi).add(Integer.valueOf(n));
			}
		}

		HashSet<Exclude> excludes = new HashSet<Exclude>();
		// With no points no excludes are made, so emptying the list also clears them.
		if (!offsets.isEmpty())
		{
			for (WellInfo wi : wells)
			{
				List<Integer> own = ownFields.get(wi);
				List<Integer> excluded = new ArrayList<Integer>();
				for (int f = 0; f < offsets.size(); f++)
				{
					// Each well excludes every field but its own. With 3 points, 0 and 1 in A1 and
					// 2 in B1, A1 excludes {2}, B1 excludes {0, 1} and every other well excludes
					// {0, 1, 2}.
					if (own == null || !own.contains(Integer.valueOf(f)))
						excluded.add(Integer.valueOf(f));
				}
				// A well that owns every point needs no exclude.
				if (excluded.isEmpty())
					continue;
				ExcludeMutable ex = new ExcludeMutable(_getProtocol());
				ex.setRow(wi.getWellRow() + 1);
				ex.setCol(wi.getWellCol() + 1);
				ex.setFields(excluded);
				excludes.add(ex);
			}
		}
		// Excludes are stored before the offsets, so listeners of "field.model_updated" already
		// find excludes that match the new points.
		_setExcludes(excludes);
		_storeOffsets(offsets, orderedZ);
	}

	/**
	 * Rebuilds the point list from plate positions (as getFieldsInAbsoluteCoordinates gives them),
	 * well by well in acquisition direction, each point in its nearest well.
	 */
	@SuppressWarnings("rawtypes")
	public void rebuildPointList(Vector absoluteFields)
	{
		_storePointList(absoluteFields, true);
	}

	/**
	 * Adds plate positions {x, y, z} (z may be null) to the point list, after the points there.
	 */
	public void addPointListFields(List<Double[]> absolutePoints)
	{
		// The present points, as plate positions, come first, so the new points get the highest
		// field numbers.
		List<Object> points = new ArrayList<Object>(_getAbsoluteFields(null, null));
		points.addAll(absolutePoints);
		_storePointList(points, false);
	}

	/**
	 * Adds one plate position to the point list; with snapping on it goes to the nearest grid
	 * location of its well.
	 */
	public void addPointListField(double x, double y, Double z)
	{
		List<Object> points = new ArrayList<Object>(_getAbsoluteFields(null, null));
		if (getPointListSnap())
		{
			WellInfo wi = WellInfoModel.findNearestWell(_buildWells(_getPlateType()), x, y);
			if (wi != null)
			{
				// With a 500 um field, an offset of 730 um snaps to 500 um.
				x = wi.getCenterPositionX_um() + _snap(x - wi.getCenterPositionX_um(), getPanelWidthInMicron());
				y = wi.getCenterPositionY_um() + _snap(y - wi.getCenterPositionY_um(), getPanelHeightInMicron());
			}
		}
		points.add(_point(x, y, z));
		_storePointList(points, false);
	}

	public void addOffsetPointField(double x, double y)
	{
		addPointListField(x, y, null);
	}

	private static double _snap(double offset, double step)
	{
		// A step of 0 or less leaves the offset unchanged.
		return step > 0 ? Math.round(offset / step) * step : offset;
	}

	/**
	 * Moves every point to the nearest standard grid location of its well: the grid of field-sized
	 * steps centred on the well.
	 */
	public void snapFieldstoGrid()
	{
		Vector<CCDPanelInfo> panels = getPanelInfoList();
		for (CCDPanelInfo panel : panels)
		{
			// Offsets are relative to each field's well, so each one snaps to the grid centred on
			// that well.
			panel.setPanelCenterPositionX(_snap(panel.getPanelCenterPositionX(), panel.getCCDPanelWidth()));
			panel.setPanelCenterPositionY(_snap(panel.getPanelCenterPositionY(), panel.getCCDPanelHeight()));
		}
		// For a point list this also reassigns wells and rebuilds the excludes.
		setPanelInfoList(panels);
	}

	/**
	 * The point-list field whose area holds the plate position, the one with the nearest centre
	 * when fields overlap; -1 when none does.
	 */
	public int getPointListFieldAtPoint(double x, double y)
	{
		Vector<Vector<Double>> fields = _getAbsoluteFields(null, null);
		double halfWidth = getPanelWidthInMicron() / 2.0;
		double halfHeight = getPanelHeightInMicron() / 2.0;
		int found = -1;
		double best = Double.MAX_VALUE;
		for (int i = 0; i < fields.size(); i++)
		{
			double dx = x - fields.get(i).get(0);
			double dy = y - fields.get(i).get(1);
			// Only a field whose rectangle holds the position counts, and among several the
			// nearest centre wins. The result is a position in the absolute list, which for a
			// point list is the field index.
			if (Math.abs(dx) <= halfWidth && Math.abs(dy) <= halfHeight && Math.hypot(dx, dy) < best)
			{
				best = Math.hypot(dx, dy);
				found = i;
			}
		}
		return found;
	}

	/**
	 * Carries a selection across a rebuild: each selected old field becomes the new field at the
	 * same plate position.
	 */
	@SuppressWarnings("rawtypes")
	public List<Integer> rebuildSelectedIndices(Vector oldFields, List<Integer> oldSelectedIndices, Vector newFields)
	{
		ArrayList<Integer> indices = new ArrayList<Integer>();
		boolean[] used = new boolean[newFields.size()];
		for (Integer i : oldSelectedIndices)
		{
			if (i == null || i < 0 || i >= oldFields.size())
				continue;
			List<?> old = (List<?>) oldFields.get(i);
			for (int j = 0; j < newFields.size(); j++)
			{
				List<?> p = (List<?>) newFields.get(j);
				// Positions match within 1e-6 um, and each new field is taken at most once;
				// selected fields with no match are dropped.
				if (!used[j] && Math.abs(((Number) p.get(0)).doubleValue() - ((Number) old.get(0)).doubleValue()) < 1e-6
						&& Math.abs(((Number) p.get(1)).doubleValue() - ((Number) old.get(1)).doubleValue()) < 1e-6)
				{
					used[j] = true;
					indices.add(Integer.valueOf(j));
					break;
				}
			}
		}
		// The result follows the order of the old selection.
		return indices;
	}

	/**
	 * Deletes the selected fields of a custom layout or a point list; the selection is cleared.
	 */
	public void deleteCurrentlySelectedPoints()
	{
		FieldSpacingType type = getType();
		// Other types, or an empty selection, leave everything as it is.
		if (m_SelectedPanelIndices.isEmpty() || (type != FieldSpacingType.CUSTOM && type != FieldSpacingType.POINTLIST))
			return;
		if (type == FieldSpacingType.POINTLIST)
		{
			Vector<Vector<Double>> fields = _getAbsoluteFields(null, null);
			List<Vector<Double>> kept = new ArrayList<Vector<Double>>();
			for (int i = 0; i < fields.size(); i++)
			{
				// For a point list, selection indices are positions in the absolute list, which
				// equal the field indices.
				if (!m_SelectedPanelIndices.contains(Integer.valueOf(i)))
					kept.add(fields.get(i));
			}
			// The selection is cleared before storing, so listeners never see indices of deleted
			// fields.
			setSelectedPanelIndices(null);
			_storePointList(kept, false);
		}
		else
		{
			int oldNumFields = getCurrentNumFields();
			Vector<CCDPanelInfo> kept = new Vector<CCDPanelInfo>();
			List<Integer> oldIndices = new ArrayList<Integer>();
			for (CCDPanelInfo panel : getPanelInfoList())
			{
				// The selection is read here, before it is cleared below.
				if (!m_SelectedPanelIndices.contains(Integer.valueOf(panel.getFieldIndex())))
				{
					kept.add(panel);
					oldIndices.add(Integer.valueOf(panel.getFieldIndex()));
				}
			}
			setSelectedPanelIndices(null);
			// setPanelInfoList renumbers the kept fields 0..n-1 in their old order.
			setPanelInfoList(kept);
			// Partial excludes are renumbered first, then whole-well ones are fitted to the new
			// count. Deleting field 1 of 4 turns an exclude {2} into {1} and {0,1,2,3} into
			// {0,1,2}.
			_remapExcludes(oldNumFields, oldIndices);
			rebuildExcludes(oldNumFields, kept.size());
		}
	}

	/**
	 * Renumbers the excluded fields of each well to the new field indices, where oldIndices holds
	 * the old index of each remaining field; whole-well excludes stay as they are.
	 */
	private void _remapExcludes(int oldNumFields, List<Integer> oldIndices)
	{
		Set<Exclude> excludes = _getExcludes();
		if (excludes == null || excludes.isEmpty())
			return;
		HashSet<Exclude> remapped = new HashSet<Exclude>();
		for (Exclude ex : excludes)
		{
			List<Integer> fields = ex.getImmutableFields();
			if (fields.isEmpty() || fields.size() >= oldNumFields)
			{
				remapped.add(ex);
				continue;
			}
			List<Integer> mapped = new ArrayList<Integer>();
			for (int j = 0; j < oldIndices.size(); j++)
			{
				// j is the new index of the field whose old index is oldIndices.get(j).
				if (fields.contains(oldIndices.get(j)))
					mapped.add(Integer.valueOf(j));
			}
			// A well whose excluded fields were all deleted loses its exclude.
			if (mapped.isEmpty())
				continue;
			ExcludeMutable e = new ExcludeMutable(_getProtocol());
			e.setRow(ex.getRow());
			e.setCol(ex.getCol());
			e.setFields(mapped);
			remapped.add(e);
		}
		_setExcludes(remapped);
	}

	/**
	 * Empties the layout: no fields, no excludes and no selection.
	 */
	public void clear()
	{
		// Excludes are emptied before the offsets, so "field.model_updated" finds none left.
		setSelectedPanelIndices(null);
		_setExcludes(new HashSet<Exclude>());
		_storeOffsets(new ArrayList<double[]>(), null);
	}

	//==============================================================================================
	// Selection and wells
	//==============================================================================================

	/**
	 * The field indices selected in the plate view; listeners hear "Field.selected" on a change.
	 */
	public List<Integer> getSelectedPanelIndices()
	{
		return m_SelectedPanelIndices;
	}

	public void setSelectedPanelIndices(List<Integer> indices)
	{
		ArrayList<Integer> old = m_SelectedPanelIndices;
		// A copy is kept, so later changes to the caller's list do not reach the model.
		m_SelectedPanelIndices = indices != null ? new ArrayList<Integer>(indices) : new ArrayList<Integer>();
		// PropertyChangeSupport fires only when old and new differ, so setting an equal selection
		// is silent.
		m_PropertyChangeSupport.firePropertyChange("Field.selected", old, m_SelectedPanelIndices);
	}

	/**
	 * The well of each field, from the protocol's plate type and excludes.
	 */
	public Map<Integer, WellInfo> buildFieldToWellMap()
	{
		PlateTypeConfigInfo plateType = _getPlateType();
		if (plateType == null)
			return new HashMap<Integer, WellInfo>();
		// The wells carry the layout shift, as in the point-list methods.
		return WellInfoModel.buildFieldToWellMap(plateType, _getExcludes(), getCurrentNumFields(), _buildWells(plateType));
	}

	/**
	 * Orders well IDs such as "B03" by row letters, then column number; anything else last.
	 */
	public Comparator<String> getWellIdComparator()
	{
		return new Comparator<String>()
		{
			@Override
			public int compare(String a, String b)
			{
				String[] pa = _splitWellId(a);
				String[] pb = _splitWellId(b);
				if (pa == null || pb == null)
					return (pa == null ? 1 : 0) - (pb == null ? 1 : 0);
				// Shorter row letters come first, so "Z" sorts before "AA".
				if (pa[0].length() != pb[0].length())
					return pa[0].length() - pb[0].length();
				int c = pa[0].compareTo(pb[0]);
				// Columns compare as numbers, so "B3" comes before "B12" and "B03" ties with "B3".
				return c != 0 ? c : Integer.compare(Integer.parseInt(pa[1]), Integer.parseInt(pb[1]));
			}
		};
	}

	private static String[] _splitWellId(String id)
	{
		if (id == null)
			return null;
		int i = 0;
		while (i < id.length() && Character.isLetter(id.charAt(i)))
			i++;
		// "B03" splits into "B" and "03", while "12", "B" and "B3x" give null.
		if (i == 0 || i == id.length())
			return null;
		for (int j = i; j < id.length(); j++)
		{
			if (!Character.isDigit(id.charAt(j)))
				return null;
		}
		return new String[] { id.substring(0, i), id.substring(i) };
	}

	//==============================================================================================
	// Field placement files
	//==============================================================================================

	/**
	 * Writes the fields to a field placement file: plate positions for a point list, offsets from
	 * the well centre for a custom layout.
	 */
	public void writeFieldList(String path)
	{
		boolean absolute = isPointList();
		// Written in UTF-8; try-with-resources closes the file even when writing fails.
		try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)))
		{
			out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			out.println("<FieldPlacement coordinates=\"" + (absolute ? "absolute" : "offset") + "\">");
			if (absolute)
			{
				for (Vector<Double> p : _getAbsoluteFields(null, null))
					out.println("  <Point" + _attr("x", p.get(0)) + _attr("y", p.get(1)) + (p.get(2) != null ? _attr("z", p.get(2)) : "") + "/>");
			}
			else
			{
				// Offsets from the well centre, without Z.
				for (Vector<Double> p : getPanelOffsets())
					out.println("  <Point" + _attr("x", p.get(0)) + _attr("y", p.get(1)) + "/>");
			}
			out.println("</FieldPlacement>");
		}
		catch (Exception e)
		{
			// Write failures are only logged.
			Debug.warn(this, "The Field Placement could not be written to " + path, e);
		}
	}

	private static String _attr(String name, double value)
	{
		// Three decimals with a decimal point in every locale, e.g. x="9100.500".
		return String.format(Locale.ROOT, " %s=\"%.3f\"", name, value);
	}

	/**
	 * Reads a field placement file written for the current type; false when it cannot be read or
	 * holds the other kind of coordinates.
	 */
	public boolean readFieldList(File file)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Documents that declare a DOCTYPE are rejected with an exception and so give false.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = factory.newDocumentBuilder().parse(file);
			Element root = doc.getDocumentElement();
			// A missing coordinates attribute reads as an empty string, so the file counts as
			// offsets.
			boolean absolute = "absolute".equals(root.getAttribute("coordinates"));
			// A file with the other kind of coordinates is refused without changing anything.
			if (!"FieldPlacement".equals(root.getTagName()) || absolute != isPointList())
				return false;
			NodeList nodes = root.getElementsByTagName("Point");
			List<Vector<Double>> points = new ArrayList<Vector<Double>>();
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element e = (Element) nodes.item(i);
				// A missing z attribute also reads as empty and gives no Z.
				String z = e.getAttribute("z");
				points.add(_point(Double.parseDouble(e.getAttribute("x")), Double.parseDouble(e.getAttribute("y")),
						z.isEmpty() ? null : Double.valueOf(z)));
			}
			// Every point has been parsed before this, so a bad number leaves the model unchanged.
			setSelectedPanelIndices(null);
			if (absolute)
			{
				_storePointList(points, false);
			}
			else
			{
				int oldNumFields = getCurrentNumFields();
				Vector<Vector<Double>> offsets = new Vector<Vector<Double>>();
				for (Vector<Double> p : points)
					offsets.add(new Vector<Double>(p.subList(0, 2)));
				setPanelOffsets(offsets);
				// The excludes are fitted from the old field count to the number of points read.
				rebuildExcludes(oldNumFields, points.size());
			}
			return true;
		}
		catch (Exception e)
		{
			Debug.warn(this, "Could not read the Field Placement " + file, e);
			return false;
		}
	}
}
