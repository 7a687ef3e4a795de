/*
 * Writes the trend line settings as strings under fixed attribute names in the charting node,
 * through BasePreferences.setUserPreferenceAttribute. Booleans are stored as "true" or "false",
 * the period as decimal digits, and the type as its enum constant name. Code that reads them back
 * must parse those forms.
 */
package com.api.framework.charting.prefs;

import com.api.framework.charting.trendline.ITrendLine;
import com.api.framework.preferences.BasePreferences;

/**
 * Keeps the chart settings the user last chose in the node "charting" of the application's user
 * preferences.
 */
public class ChartingPrefsAdapter extends BasePreferences
{
	public static final String PREF_NODE_NAME = "charting";

	public static final String ATTRIBUTE_SHOWING_TREND_LINE = "showing_trend_line";
	public static final String ATTRIBUTE_SHOWING_TREND_LINE_FORMULA = "showing_trend_line_formula";
	public static final String ATTRIBUTE_TREND_LINE_PERIOD = "trend_line_period";
	public static final String ATTRIBUTE_TREND_LINE_TYPE = "trend_line_type";

	public ChartingPrefsAdapter()
	{
		super();
	}

	public void setShowingTrendLine(boolean showing)
	{
		// Each setter writes a single attribute, so a series of calls leaves the node with
		// whatever each call wrote last.
		setUserPreferenceAttribute(PREF_NODE_NAME, ATTRIBUTE_SHOWING_TREND_LINE, Boolean.toString(showing));
	}

	public void setShowingTrendLineFormula(boolean showing)
	{
		setUserPreferenceAttribute(PREF_NODE_NAME, ATTRIBUTE_SHOWING_TREND_LINE_FORMULA, Boolean.toString(showing));
	}

	public void setTrendLinePeriod(int period)
	{
		setUserPreferenceAttribute(PREF_NODE_NAME, ATTRIBUTE_TREND_LINE_PERIOD, Integer.toString(period));
	}

	public void setTrendLineType(ITrendLine.TrendLineType type)
	{
		// type must not be null, because its name is taken. TRENDLINE_MOVING_AVERAGE is stored as
		// exactly that text.
		setUserPreferenceAttribute(PREF_NODE_NAME, ATTRIBUTE_TREND_LINE_TYPE, type.name());
	}
}
