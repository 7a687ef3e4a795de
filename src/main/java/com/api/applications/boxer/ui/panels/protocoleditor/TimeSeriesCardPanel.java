/*
 * Keeps the time schedule of the current protocol's plate map in step with a card of controls and
 * a table of time points. The table model reads the points from the protocol on every call. Every
 * edit (add, remove, change of time) writes the whole list back through _setPoints, which sorts it
 * by planned time and renumbers it, so the protocol stays the only store of points. The other
 * settings reach the schedule only in retrieveProtocolInfoFromGui and are shown again by
 * updateTimeSeriesFromProtocol. updateScanSetupInfoFromGUI turns the controls and the selected
 * points into the scan setup, and _updateEnabled decides which controls are live from the lock
 * flag, the enable box and the burst mode.
 */
package com.api.applications.boxer.ui.panels.protocoleditor;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.TimePoint;
import com.api.applications.boxer.data.protocoldesign.TimeSchedule;
import com.api.applications.boxer.data.protocoldesign.Times;
import com.api.applications.boxer.ui.actions.BurstTestAction;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.panels.IProtocolEditorWizardUI;
import com.api.applications.boxer.ui.panels.utils.HMSFormatter;
import com.api.framework.util.SortableVector;
import com.api.icsconnector.data.ScanSetupInfo;
import com.api.icsconnector.data.TimeSeriesPoint;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.Comparator;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.AbstractTableModel;

/**
 * Wizard card "Time Series": whether the protocol repeats over time, the scan mode, the time
 * points (planned times and their liquid handling operations), incubation between points and the
 * burst settings with their test.
 */
@SuppressWarnings("serial")
public class TimeSeriesCardPanel extends ProtocolEditorWizardCard
{
	/**
	 * Scan modes as written in protocol files: one well at a time, all wells per time point, as fast
	 * as possible (a time point is then an index, not a time) and burst.
	 */
	public static final String[] TIME_SERIES_SCAN_MODE_LIST_XML = { "SingleWell", "MultiWell", "AFAP", "Burst" };
	/** The same modes as shown to the user, in the same order. */
	public static final String[] TIME_SERIES_SCAN_MODE_LIST_GUI = { "Single Well", "Multiple Wells", "As Fast As Possible", "Burst" };

	private final JCheckBox m_EnabledCheckBox = new JCheckBox("Time series");
	private final JComboBox<String> m_ModeComboBox = new JComboBox<String>(TIME_SERIES_SCAN_MODE_LIST_GUI);
	private final JCheckBox m_DisplayHmsCheckBox = new JCheckBox("Show times as hh:mm:ss");
	private final JCheckBox m_IncubateCheckBox = new JCheckBox("Incubate between time points");
	/**
	 * The interval in seconds that is added after the latest point when a point is added; 60 s
	 * until changed.
	 */
	private final JSpinner m_IntervalSpinner = new JSpinner(new SpinnerNumberModel(60.0, 0.0, 1.0e7, 1.0));
	/**
	 * At least one burst image; the burst test can overwrite this value.
	 */
	private final JSpinner m_BurstCountSpinner = new JSpinner(new SpinnerNumberModel(100, 1, 1000000, 1));
	private final JSpinner m_BurstDurationSpinner = new JSpinner(new SpinnerNumberModel(10.0, 0.0, 1.0e6, 1.0));
	private final JButton m_BurstTestButton = new JButton("Burst Test");
	private final JButton m_AddButton = new JButton("Add");
	private final JButton m_RemoveButton = new JButton("Remove");
	private final TimePointTableModel m_TableModel = new TimePointTableModel();
	private final JTable m_Table = new JTable(m_TableModel);
	/**
	 * Set by lockUI. It overrides the enable check box in _updateEnabled and makes the time column
	 * read-only.
	 */
	private boolean m_IsUILocked = false;

	/**
	 * The time points of the current protocol's schedule, shown in the table.
	 */
	private class TimePointTableModel extends AbstractTableModel
	{
		private final String[] m_Columns = { "Point", "Time", "Liquid Handling" };

		/**
		 * Read anew on each call, so the table always shows the current protocol's points and
		 * never a cached copy; no schedule gives an empty table.
		 */
		private TimePoint[] _points()
		{
			Times times = _getTimes();
			return times == null ? new TimePoint[0] : times.getTimePoints();
		}

		@Override
		public int getRowCount()
		{
			return _points().length;
		}

		@Override
		public int getColumnCount()
		{
			return m_Columns.length;
		}

		@Override
		public String getColumnName(int column)
		{
			return m_Columns[column];
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			TimePoint point = _points()[row];
			// Column 0 shows a 1-based row number, not the stored point index.
			if (column == 0)
				return row + 1;
			if (column == 1)
				return formatTime(point.getPlannedAcqTime_ms() / 1000.0, m_DisplayHmsCheckBox.isSelected());
			return point.getLiquidOperation() == null ? "" : point.getLiquidOperation().getName();
		}

		@Override
		public boolean isCellEditable(int row, int column)
		{
			// Only the time can be edited, and not while the card is locked.
			return column == 1 && !m_IsUILocked;
		}

		@Override
		public void setValueAt(Object value, int row, int column)
		{
			try
			{
				// Accepts both forms the column shows, so a shown value can be edited as it is.
				double seconds = parseTime(String.valueOf(value));
				TimePoint point = _points()[row];
				// Converts seconds back to whole milliseconds, e.g. 2.5 s to 2500 ms.
				point.setPlannedAcqTime_ms(Math.round(seconds * 1000.0));
				// Storing the list again re-sorts and renumbers it, so an edited point can move to
				// another row.
				_setPoints(_pointsAsVector());
			}
			catch (ParseException e)
			{
				// On a bad entry the point keeps its time; the table is refreshed either way, so
				// the cell shows the stored value again.
				m_MainFrame.displayStatus("Invalid time", "Enter seconds or a time as 'hh:mm:ss.ss'");
			}
			fireTableDataChanged();
		}
	}

	public TimeSeriesCardPanel(BoxerAppWindow mainFrame, IProtocolEditorWizardUI parent, String cardName)
	{
		super(mainFrame, parent, cardName);
		m_Description = "Specify the time points of a time series.";
		updateTitleAndDescription();

		// Remove acts on one row at a time.
		m_Table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_EnabledCheckBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				_updateEnabled();
			}
		});
		m_ModeComboBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				_updateEnabled();
			}
		});
		m_DisplayHmsCheckBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Only the display form of the times changes; nothing is written to the protocol.
				m_TableModel.fireTableDataChanged();
			}
		});
		m_AddButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				_addTimePoint();
			}
		});
		m_RemoveButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				_removeSelectedTimePoint();
			}
		});
		m_BurstTestButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				_runBurstTest();
			}
		});

		JPanel top = new JPanel(new GridLayout(0, 1));
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
		row.add(m_EnabledCheckBox);
		row.add(new JLabel("Mode:"));
		row.add(m_ModeComboBox);
		row.add(m_DisplayHmsCheckBox);
		top.add(row);
		row = new JPanel(new FlowLayout(FlowLayout.LEFT));
		row.add(m_IncubateCheckBox);
		row.add(new JLabel("Burst images:"));
		row.add(m_BurstCountSpinner);
		row.add(new JLabel("Burst duration (s):"));
		row.add(m_BurstDurationSpinner);
		row.add(m_BurstTestButton);
		top.add(row);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(new JLabel("Interval (s):"));
		buttons.add(m_IntervalSpinner);
		buttons.add(m_AddButton);
		buttons.add(m_RemoveButton);

		JPanel centre = new JPanel(new BorderLayout());
		centre.add(top, BorderLayout.NORTH);
		JScrollPane scroller = new JScrollPane(m_Table);
		scroller.setPreferredSize(PLATE_INFO_TABLE_DIMENSIONS);
		centre.add(scroller, BorderLayout.CENTER);
		centre.add(buttons, BorderLayout.SOUTH);
		add(centre, BorderLayout.CENTER);
		// Nothing has been loaded yet and the enable box is clear, so everything but that box
		// starts disabled.
		_updateEnabled();
	}

	/**
	 * Seconds as "hh:mm:ss.ss" or as a plain number of seconds.
	 */
	static String formatTime(double seconds, boolean hms)
	{
		// Locale.ROOT keeps a decimal point in every locale, so parseTime can read the text back;
		// e.g. 90.5 s becomes "90.500".
		return hms ? new HMSFormatter().format(seconds) : String.format(Locale.ROOT, "%.3f", seconds);
	}

	/**
	 * Takes either form that formatTime writes.
	 */
	static double parseTime(String text) throws ParseException
	{
		// Any colon selects the hh:mm:ss form, and the sign check below applies only to plain
		// seconds.
		if (text.contains(":"))
			return ((Number) new HMSFormatter().parseObject(text.trim())).doubleValue();
		try
		{
			double seconds = Double.parseDouble(text.trim());
			// A negative number is rejected the same way as text that is not a number, e.g. both
			// "-5" and "abc" throw ParseException.
			if (seconds < 0)
				throw new ParseException(text, 0);
			return seconds;
		}
		catch (NumberFormatException e)
		{
			throw new ParseException(text, 0);
		}
	}

	private TimeSchedule _getSchedule()
	{
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		// A missing protocol, plate map or schedule gives null, which callers take as no schedule.
		return (protocol == null || protocol.getPlateMap() == null) ? null : protocol.getPlateMap().getTimeSchedule();
	}

	private Times _getTimes()
	{
		TimeSchedule schedule = _getSchedule();
		return schedule == null ? null : schedule.getTimes();
	}

	private Vector<TimePoint> _pointsAsVector()
	{
		Times times = _getTimes();
		return times == null ? new Vector<TimePoint>() : times.getTimes();
	}

	/**
	 * Stores the points sorted by planned time and numbered in that order.
	 */
	private void _setPoints(Vector<TimePoint> points)
	{
		// With no schedule there is nowhere to store, so the points are dropped.
		Times times = _getTimes();
		if (times == null)
			return;
		SortableVector<TimePoint> sorted = new SortableVector<TimePoint>();
		sorted.addAll(points);
		// Points are ordered only by planned time; equal times have no further order key.
		sorted.sort(new Comparator<TimePoint>()
		{
			@Override
			public int compare(TimePoint a, TimePoint b)
			{
				return Long.compare(a.getPlannedAcqTime_ms(), b.getPlannedAcqTime_ms());
			}
		});
		for (int i = 0; i < sorted.size(); i++)
			sorted.get(i).setIndex(i);
		times.setTimes(sorted);
	}

	private void _addTimePoint()
	{
		Vector<TimePoint> points = _pointsAsVector();
		// _setPoints leaves the list sorted, so its last element is taken as the latest point;
		// with no points, last is -1.
		long last = points.isEmpty() ? -1 : points.lastElement().getPlannedAcqTime_ms();
		// An interval of 60 s gives 60000 ms, so after a point at 120000 ms the new one lands at
		// 180000 ms.
		long interval = Math.round(((Number) m_IntervalSpinner.getValue()).doubleValue() * 1000.0);
		// the first point is at time 0, each further one an interval after the last
		long time = last < 0 ? 0 : last + interval;
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		// selected, as a point read from a protocol file is by default
		TimePoint point = new TimePoint(protocol, points.size(), time);
		point.setSelected(true);
		// The temporary index points.size() is replaced when _setPoints renumbers the list.
		points.add(point);
		_setPoints(points);
		m_TableModel.fireTableDataChanged();
	}

	private void _removeSelectedTimePoint()
	{
		int row = m_Table.getSelectedRow();
		Vector<TimePoint> points = _pointsAsVector();
		// No selection (-1) or a row beyond the list does nothing.
		if (row < 0 || row >= points.size())
			return;
		points.remove(row);
		_setPoints(points);
		m_TableModel.fireTableDataChanged();
	}

	private void _updateEnabled()
	{
		// A locked card disables everything, even with the enable box checked.
		boolean on = !m_IsUILocked && m_EnabledCheckBox.isSelected();
		// Index 3 is "Burst" in both mode lists. Burst mode swaps the table, incubation and
		// interval for the burst count, duration and test.
		boolean burst = m_ModeComboBox.getSelectedIndex() == 3;
		m_EnabledCheckBox.setEnabled(!m_IsUILocked);
		m_ModeComboBox.setEnabled(on);
		m_DisplayHmsCheckBox.setEnabled(on);
		m_IncubateCheckBox.setEnabled(on && !burst);
		m_IntervalSpinner.setEnabled(on && !burst);
		m_AddButton.setEnabled(on && !burst);
		m_RemoveButton.setEnabled(on && !burst);
		m_Table.setEnabled(on && !burst);
		m_BurstCountSpinner.setEnabled(on && burst);
		m_BurstDurationSpinner.setEnabled(on && burst);
		m_BurstTestButton.setEnabled(on && burst);
	}

	/**
	 * Runs the burst test (a mini scan at the stage's current position); the frame rate it measures
	 * sets 'Burst images' to the images taken in the burst duration, as its adjust-frames flag asks.
	 */
	private void _runBurstTest()
	{
		// the card's settings go to the protocol first: the test scans a copy of it, and the card
		// shows the protocol again when the test ends
		retrieveProtocolInfoFromGui();
		// schedule and action are final so that the listener below can use them when the measured
		// rate arrives.
		final TimeSchedule schedule = _getSchedule();
		// The test starts from the count and duration just written to the schedule.
		final BurstTestAction action = new BurstTestAction(true, schedule.getBurstImageCount(), schedule.getBurstDuration_sec());
		action.addPropertyChangeListener(BurstTestAction.BURST_FRAME_RATE_CALCULATED, new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				// The count changes only when the action was asked to adjust frames.
				if (action.getAdjustFrames())
				{
					// Images equal the measured rate times the duration the test started with,
					// rounded and at least one. A rate of 12.5 over a duration of 10 gives 125; a
					// rate of 0.04 over 10 rounds to 0 and becomes 1.
					schedule.setBurstImageCount(Math.max(1, (int) Math.round(((Number) evt.getNewValue()).doubleValue() * action.getOrigDuration())));
					// The spinner is updated too, or the next retrieveProtocolInfoFromGui would
					// write the old count back.
					m_BurstCountSpinner.setValue(schedule.getBurstImageCount());
				}
			}
		});
		action.execute();
	}

	/**
	 * The index of a mode name of the XML list, ignoring case; 0 when it is none of them.
	 */
	static int findModeIndex(String modeName)
	{
		for (int i = 0; i < TIME_SERIES_SCAN_MODE_LIST_XML.length; i++)
		{
			if (TIME_SERIES_SCAN_MODE_LIST_XML[i].equalsIgnoreCase(modeName))
				return i;
		}
		// Null or unknown names give 0, the single-well mode. The comparison ignores case, so the
		// lower-case names that retrieveProtocolInfoFromGui stores are found again.
		return 0;
	}

	/**
	 * Shows the time schedule of the current protocol.
	 */
	public void updateTimeSeriesFromProtocol()
	{
		TimeSchedule schedule = _getSchedule();
		if (schedule != null)
		{
			m_EnabledCheckBox.setSelected(schedule.isEnabled());
			m_ModeComboBox.setSelectedIndex(findModeIndex(schedule.getModeName()));
			m_DisplayHmsCheckBox.setSelected(schedule.isDisplayHms());
			m_IncubateCheckBox.setSelected(schedule.isIncubate_between_time_points());
			// Values are clamped to the spinners' minimums, e.g. a stored count of 0 shows as 1.
			m_BurstCountSpinner.setValue(Math.max(1, schedule.getBurstImageCount()));
			m_BurstDurationSpinner.setValue(Math.max(0.0, schedule.getBurstDuration_sec()));
		}
		// The table is refreshed and the controls re-enabled even without a schedule, in which
		// case the table is empty.
		m_TableModel.fireTableDataChanged();
		_updateEnabled();
	}

	@Override
	public void updateGuiInfoFromProtocol()
	{
		updateTimeSeriesFromProtocol();
	}

	@Override
	public void retrieveProtocolInfoFromGui()
	{
		TimeSchedule schedule = _getSchedule();
		// Without a schedule the controls are not written anywhere.
		if (schedule == null)
			return;
		schedule.setEnabled(m_EnabledCheckBox.isSelected());
		// The XML name is stored in lower case, e.g. "multiwell"; with nothing selected (-1), the
		// first mode is taken.
		schedule.setModeName(TIME_SERIES_SCAN_MODE_LIST_XML[Math.max(0, m_ModeComboBox.getSelectedIndex())].toLowerCase());
		schedule.setDisplayHms(m_DisplayHmsCheckBox.isSelected());
		schedule.setIncubate_between_time_points(m_IncubateCheckBox.isSelected());
		schedule.setBurstImageCount(((Number) m_BurstCountSpinner.getValue()).intValue());
		schedule.setBurstDuration_sec(((Number) m_BurstDurationSpinner.getValue()).doubleValue());
		// The burst count is written above first, so the points built below follow the count just
		// taken from the spinner.
		if (schedule.isEnabled() && schedule.isBurstMode())
		{
			// a burst's time points are its images, taken one after another (indexes 0 to count - 1),
			// in place of the table's points
			Vector<TimePoint> points = new Vector<TimePoint>();
			for (int i = 0; i < schedule.getBurstImageCount(); i++)
			{
				// Every burst point has planned time 0 and is selected, so all of them reach the
				// scan setup.
				TimePoint point = new TimePoint(ProtocolConfig.getCurrentProtocol(), i, 0);
				point.setSelected(true);
				points.add(point);
			}
			// The table's earlier points are replaced, not kept.
			_setPoints(points);
			m_TableModel.fireTableDataChanged();
		}
	}

	/**
	 * The time points of the current protocol, or null when it has no time schedule.
	 */
	public Vector<TimePoint> getTimePointList()
	{
		// Null tells callers there is no schedule; an empty list means a schedule without points.
		return _getTimes() == null ? null : _pointsAsVector();
	}

	public boolean hasLHOperationInTimeSeries()
	{
		// True as soon as one point has a liquid handling operation.
		for (TimePoint point : _pointsAsVector())
		{
			if (point.getLiquidOperation() != null)
				return true;
		}
		return false;
	}

	public void clearLHOperationInTimeSeries()
	{
		for (TimePoint point : _pointsAsVector())
			point.setLiquidOperation(null);
		// Only the table needs a refresh, because the points were changed in the protocol
		// directly.
		m_TableModel.fireTableDataChanged();
	}

	public void updateScanSetupInfoFromGUI(ScanSetupInfo scanSetupInfo)
	{
		// the modes of the list follow "none" in the scan modes of the scan setup
		int mode = m_EnabledCheckBox.isSelected() ? Math.max(0, m_ModeComboBox.getSelectedIndex()) + 1 : ScanSetupInfo.TIME_SERIES_SCAN_MODE_NONE;
		// The mode is taken from the controls, not the schedule, so unsaved edits count. With the
		// box enabled, "Multiple Wells" (index 1) gives scan mode 2; a cleared enable box gives
		// TIME_SERIES_SCAN_MODE_NONE whatever the mode box shows.
		scanSetupInfo.setTimeSeriesScanMode(mode);
		scanSetupInfo.setIncubateBetweenTimePoints(m_IncubateCheckBox.isSelected());
		// Stays null when the series is off or there is no schedule, and is handed on as null.
		Vector<TimeSeriesPoint> list = null;
		TimeSchedule schedule = _getSchedule();
		// the scanned protocol's count: the burst test's mini scan sets its own
		scanSetupInfo.setBurstImageCount(schedule == null ? ((Number) m_BurstCountSpinner.getValue()).intValue() : schedule.getBurstImageCount());
		// Points come from the protocol, not from the table's view, and each keeps its stored
		// index.
		if (m_EnabledCheckBox.isSelected() && schedule != null)
		{
			// the points the scan acquires: the selected ones
			list = new Vector<TimeSeriesPoint>();
			for (TimePoint point : _pointsAsVector())
			{
				if (!point.isSelected())
					continue;
				String operation = point.getLiquidOperation() == null ? null : point.getLiquidOperation().getName();
				// A planned time of 90500 ms is passed as 90.5 s; the point's enabled waves and
				// their indices are looked up among the schedule's waves.
				list.add(new TimeSeriesPoint(point.getIndex(), point.getPlannedAcqTime_ms() / 1000.0, operation,
						point.findEnabledWavesForTimePoint(schedule.getWaves()), point.findWavesIndicesForPoint(schedule.getWaves())));
			}
		}
		scanSetupInfo.setTimeSeriesPointList(list);
	}

	@Override
	public void lockUI()
	{
		// Locking also makes the time column read-only through isCellEditable.
		m_IsUILocked = true;
		_updateEnabled();
	}

	@Override
	public void unlockUI()
	{
		m_IsUILocked = false;
		_updateEnabled();
	}
}
