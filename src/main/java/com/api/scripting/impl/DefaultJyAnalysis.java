/*
 * Holds an analysis script's parameters and runs the script over single images or whole image
 * stacks, collecting what analyzeImage adds into a JyResults. Parameters live in an
 * insertion-ordered map, with a second map holding their labels. getParams writes the name, the
 * instance name and every parameter as URL-encoded key=value pairs joined by semicolons. setParams
 * reads such a string back through toParams and parses each text by the type of the parameter's
 * current value. processImage and processImageStack each make or copy a results table, point it at
 * a row, call analyzeImage and mark it Complete. The table is then kept in m_Results, which
 * getResultsUI shows as a read-only Swing table.
 */
package com.api.scripting.impl;

import com.api.framework.util.Debug;
import com.api.scripting.IJyAnalysis;
import com.api.scripting.IJyImage;
import com.api.scripting.IJyImageStack;
import com.api.scripting.IJyImageStackImage;
import com.api.scripting.IJyResults;
import com.api.scripting.IJySettings;
import com.api.scripting.IJyUtils;
import com.api.scripting.IJyWell;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * The base class of analysis scripts. A script defines a class of the same name as its file that
 * extends this class, declares its parameters with addParameter in its constructor, and
 * implements analyzeImage, which adds the values it computes from one image to the results.
 */
public abstract class DefaultJyAnalysis implements IJyAnalysis
{
	/**
	 * The charset shared by _encode and _decode, so that text written by getParams reads back
	 * unchanged.
	 */
	private static final String ENCODING = "UTF-8";

	private final String m_ClassName;
	/**
	 * Defaults to "1". getResultsUI shows it in parentheses after the name, and getParams stores
	 * it so that setParams can restore it.
	 */
	private String m_InstanceName = "1";
	private String m_Name;
	/**
	 * The key order is the order of the addParameter calls, which fixes the order of the entries
	 * in getParams. The runtime type of each value decides how setParams parses text for it, so
	 * the default passed to addParameter also fixes the parameter's type.
	 */
	private final LinkedHashMap<String, Object> m_Parameters = new LinkedHashMap<String, Object>();
	/**
	 * Has the same keys as m_Parameters and supplies the human-readable names used in the messages
	 * of validate.
	 */
	private final LinkedHashMap<String, String> m_Labels = new LinkedHashMap<String, String>();
	/**
	 * The last table made by processImage or processImageStack. It is volatile so that
	 * getResultsUI on another thread sees the newest table, and processImageStack copies it when a
	 * single well is run again.
	 */
	private volatile IJyResults m_Results = null;

	public DefaultJyAnalysis(String className, String name)
	{
		m_ClassName = className;
		m_Name = name;
	}

	/**
	 * Adds the values computed from one image to the current row of the results.
	 */
	public abstract void analyzeImage(IJyImage image, IJyResults results);

	/**
	 * Declares a parameter with its label and default value: an Integer, Double, Boolean, String,
	 * JyEnumerationParameter or JyWavelengthParameter.
	 */
	public void addParameter(String key, String label, Object defaultValue)
	{
		// Adding an existing key again replaces its value and label but keeps the key's first
		// position in both maps.
		m_Parameters.put(key, defaultValue);
		m_Labels.put(key, label);
	}

	/**
	 * The current value of a parameter, or null when it is not defined.
	 */
	public Object getParameter(String key)
	{
		return m_Parameters.get(key);
	}

	/**
	 * Splits a string made by getParams into its keys and decoded values.
	 */
	public static HashMap<String, String> toParams(String params)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		// A null string gives an empty map rather than an error, so setParams(null) changes
		// nothing.
		if (params == null)
		{
			return map;
		}
		// A token without '=', or starting with it (an empty key), is skipped, and a later
		// duplicate key overwrites an earlier one. Example: "Name=Cell+count;Threshold=12" gives
		// Name -> "Cell count" and Threshold -> "12".
		for (String token : params.split(";"))
		{
			int equals = token.indexOf('=');
			if (equals > 0)
			{
				// Only the value is decoded and the key is used as it is, matching getParams,
				// which writes parameter keys unencoded.
				map.put(token.substring(0, equals), _decode(token.substring(equals + 1)));
			}
		}
		return map;
	}

	@Override
	public String getClassName()
	{
		return m_ClassName;
	}

	@Override
	public String getInstanceName()
	{
		return m_InstanceName;
	}

	@Override
	public void setInstanceName(String instanceName)
	{
		m_InstanceName = instanceName;
	}

	@Override
	public String getName()
	{
		return m_Name;
	}

	@Override
	public String getParams()
	{
		StringBuilder sb = new StringBuilder();
		// Values are URL-encoded so that a ';' or '=' inside them cannot split the tokens; for
		// example "a;b" is written as "a%3Bb".
		sb.append("ClassName=").append(_encode(m_ClassName));
		sb.append(";InstanceName=").append(_encode(m_InstanceName));
		sb.append(";Name=").append(_encode(m_Name));
		for (Map.Entry<String, Object> entry : m_Parameters.entrySet())
		{
			// _valueToString writes an unset channel as empty text, which _stringToValue reads
			// back as null.
			sb.append(';').append(entry.getKey()).append('=').append(_encode(_valueToString(entry.getValue())));
		}
		return sb.toString();
	}

	@Override
	public void setParams(String params)
	{
		// ClassName in the string is never applied, because m_ClassName is final. Only keys
		// already declared through addParameter are read, so any other keys are dropped.
		HashMap<String, String> values = toParams(params);
		if (values.containsKey("InstanceName"))
		{
			m_InstanceName = values.get("InstanceName");
		}
		if (values.containsKey("Name"))
		{
			m_Name = values.get("Name");
		}
		// entry.setValue replaces the value inside m_Parameters itself, without changing the key
		// order.
		for (Map.Entry<String, Object> entry : m_Parameters.entrySet())
		{
			String text = values.get(entry.getKey());
			if (text != null)
			{
				try
				{
					// Only the Integer and Double parses can throw here, because Boolean.valueOf
					// gives false for any text other than "true" in any case. Enumeration and
					// channel parameters are changed in place and returned, and an enumeration
					// text that is not one of its choices leaves the value unchanged.
					entry.setValue(_stringToValue(entry.getValue(), text));
				}
				catch (NumberFormatException e)
				{
					// The parameter keeps its value.
					Debug.warn("Analysis " + m_ClassName + ": invalid value \"" + text + "\" for " + entry.getKey());
				}
			}
		}
	}

	@Override
	public Map<String, Object> getParameters()
	{
		// Returns the map itself, not a copy, so changes made through it reach getParams and the
		// running analysis.
		return m_Parameters;
	}

	@Override
	public Map<String, String> getParameterLabels()
	{
		return Collections.unmodifiableMap(m_Labels);
	}

	/**
	 * Checks that each channel parameter names a channel of the settings, or none where that is
	 * allowed.
	 */
	@Override
	public boolean validate(IJySettings settings, IJyUtils utils, StringBuffer message)
	{
		boolean valid = true;
		// Each failing channel parameter appends its own line to message, so every problem is
		// reported at once, not only the first.
		for (Map.Entry<String, Object> entry : m_Parameters.entrySet())
		{
			if (entry.getValue() instanceof JyWavelengthParameter)
			{
				String wavelength = ((JyWavelengthParameter) entry.getValue()).getWavelength();
				// An unset channel fails only when the parameter forbids none. Without settings, a
				// named channel is not checked against the protocol.
				if (wavelength == null)
				{
					if (!((JyWavelengthParameter) entry.getValue()).getAllowNull())
					{
						message.append(m_Name + ": select a channel for " + m_Labels.get(entry.getKey()) + ".\n");
						valid = false;
					}
				}
				else if (settings != null && !settings.getChannelNames().contains(wavelength))
				{
					message.append(m_Name + ": the channel " + wavelength + " of " + m_Labels.get(entry.getKey()) + " is not in the protocol.\n");
					valid = false;
				}
			}
		}
		return valid;
	}

	@Override
	public IJyResults processImage(IJySettings settings, IJyImage image, IJyUtils utils)
	{
		// Each call starts a fresh table with the single row "", so a run on one image never
		// carries earlier values.
		JyResults results = new JyResults();
		results.setCurrentRow("");
		analyzeImage(image, results);
		// The status and m_Results are set only after analyzeImage returns, so an exception from
		// the script leaves m_Results as it was.
		results.setStatus(IJyResults.ResultsStatus.Complete);
		m_Results = results;
		return results;
	}

	/**
	 * With a well, the rows of the other wells are kept from the last run (in a copy, so results
	 * returned before stay as they were), so that a stack can be analysed well by well as it is
	 * acquired. Runs of one analysis take turns. When the analysis has a channel parameter, only
	 * the images of the first such channel are analysed.
	 */
	@Override
	public synchronized IJyResults processImageStack(IJyImageStack imageStack, String wellId, IJyUtils utils)
	{
		// A copy is taken only for a single-well run when a previous JyResults exists. A full run
		// (wellId null) starts empty, so wells that were not scanned this time leave no rows.
		JyResults results = (wellId != null && m_Results instanceof JyResults) ? ((JyResults) m_Results).copy() : new JyResults();
		List<String> wellIds = new ArrayList<String>();
		if (wellId != null)
		{
			wellIds.add(wellId);
		}
		else
		{
			for (IJyWell well : imageStack.getScannedWells())
			{
				wellIds.add(well.getWellId());
			}
		}
		// Worked out once per run from the stack's settings; -1 means that every image of a well
		// is analysed.
		int channelIndex = _getAnalyzedChannelIndex(imageStack.getSettings());
		for (String id : wellIds)
		{
			// The row is cleared before it is made current, so a rerun of a well replaces its
			// earlier values instead of adding to them. Without this, addValue would keep its
			// running sum and count across runs.
			results.clearRow(id);
			results.setCurrentRow(id);
			for (IJyImageStackImage image : imageStack.getImages(id))
			{
				if (channelIndex < 0 || image.getChannelIndex() == channelIndex)
				{
					// Every image of the well adds to the same row, so a column that gets one
					// value per field reads back as the mean over the fields. Example: 10 and 20
					// from two fields give 15 from getValue.
					analyzeImage(image, results);
				}
			}
		}
		results.setStatus(IJyResults.ResultsStatus.Complete);
		m_Results = results;
		return results;
	}

	/**
	 * A table of the last results, one line per row, headed by the analysis name.
	 */
	@Override
	public Component getResultsUI(Mode mode)
	{
		// m_Results is read once here. Before any run it is null, and the table then has only the
		// Well column.
		return resultsUI(m_Name + " (" + m_InstanceName + ")", m_Results, mode);
	}

	/**
	 * A table of the results, one line per row, headed by the title.
	 */
	public static Component resultsUI(String title, IJyResults results, Mode mode)
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JLabel(title), BorderLayout.NORTH);
		// isCellEditable is overridden so that the table only displays values and never lets the
		// user edit them.
		DefaultTableModel model = new DefaultTableModel()
		{
			@Override
			public boolean isCellEditable(int row, int column)
			{
				return false;
			}
		};
		model.addColumn("Well");
		if (results != null)
		{
			// All columns are added before any row, so each row array lines up as Well followed by
			// the columns in getColumns order.
			for (String column : results.getColumns())
			{
				model.addColumn(column);
			}
			for (String row : results.getRows())
			{
				List<Object> line = new ArrayList<Object>();
				line.add(row);
				for (String column : results.getColumns())
				{
					// getValue gives null for a row with no value in that column, and the table
					// shows such a cell as empty.
					line.add(results.getValue(row, column));
				}
				model.addRow(line.toArray());
			}
		}
		JScrollPane scrollPane = new JScrollPane(new JTable(model));
		// Only the image preview window gets a fixed small preferred size; in other modes the
		// layout sizes the table.
		if (mode == Mode.UI_FOR_IMAGE_PREVIEW_WINDOW)
		{
			scrollPane.setPreferredSize(new Dimension(200, 80));
		}
		panel.add(scrollPane, BorderLayout.CENTER);
		return panel;
	}

	@Override
	public String toString()
	{
		return m_Name;
	}

	/**
	 * Returns the index of the first channel parameter, in declaration order, that has a channel
	 * set; any later channel parameters are never looked at. Without settings, or when the name is
	 * not among the channel names, indexOf or the loop gives -1, and every channel is then
	 * analysed.
	 */
	private int _getAnalyzedChannelIndex(IJySettings settings)
	{
		for (Object value : m_Parameters.values())
		{
			if (value instanceof JyWavelengthParameter)
			{
				JyWavelengthParameter parameter = (JyWavelengthParameter) value;
				if (parameter.getWavelength() != null && settings != null)
				{
					return settings.getChannelNames().indexOf(parameter.getWavelength());
				}
			}
		}
		return -1;
	}

	/**
	 * Null values and unset channels become empty text, so the word null is never written.
	 * JyWavelengthParameter is checked first because its toString gives "None".
	 */
	private static String _valueToString(Object value)
	{
		if (value instanceof JyWavelengthParameter)
		{
			String wavelength = ((JyWavelengthParameter) value).getWavelength();
			return (wavelength != null) ? wavelength : "";
		}
		return (value != null) ? value.toString() : "";
	}

	/**
	 * The parse is chosen by the type of the current value, and any other type, String included,
	 * keeps the text as it is. Integer, Double and Boolean texts are trimmed first, so " 12 "
	 * gives 12. An empty text for a channel parameter means no channel, matching _valueToString.
	 */
	private static Object _stringToValue(Object current, String text)
	{
		if (current instanceof Integer)
		{
			return Integer.valueOf(text.trim());
		}
		else if (current instanceof Double)
		{
			return Double.valueOf(text.trim());
		}
		else if (current instanceof Boolean)
		{
			return Boolean.valueOf(text.trim());
		}
		else if (current instanceof JyEnumerationParameter)
		{
			((JyEnumerationParameter) current).setValue(text);
			return current;
		}
		else if (current instanceof JyWavelengthParameter)
		{
			((JyWavelengthParameter) current).setWavelength(text.isEmpty() ? null : text);
			return current;
		}
		return text;
	}

	private static String _encode(String text)
	{
		try
		{
			// Null becomes empty text, so a null name or instance name reads back as an empty
			// string, not as null.
			return URLEncoder.encode((text != null) ? text : "", ENCODING);
		}
		catch (UnsupportedEncodingException e)
		{
			// Java always supports UTF-8, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	private static String _decode(String text)
	{
		try
		{
			// A malformed escape, such as a lone '%', makes URLDecoder throw
			// IllegalArgumentException. The raw text is then kept, so the rest of the string is
			// still parsed.
			return URLDecoder.decode(text, ENCODING);
		}
		catch (UnsupportedEncodingException | IllegalArgumentException e)
		{
			return text;
		}
	}
}
