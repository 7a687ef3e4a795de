/*
 * Extends IChart with the symbol and line settings of a line chart. A series uses its own line
 * style or symbol only when the matching series-specific flag is true, and uses the chart's
 * otherwise.
 */
package com.api.framework.charting.types.linechart;

import com.api.framework.charting.IChart;

import java.awt.Stroke;

/**
 * A chart that joins the points of each series with lines, optionally drawing a symbol on each
 * point.
 */
public interface ILineChart extends IChart
{
	/**
	 * The width and height of the point symbols, in pixels.
	 */
	public int getSymbolSize();

	/**
	 * In pixels. LineChart also scales its dash patterns by this value.
	 */
	public int getLineThickness();

	/**
	 * The stroke of the current line style and thickness.
	 */
	public Stroke getLineStroke();

	/**
	 * LineChart stores the new style without repainting, so it shows at the next paint.
	 */
	public void setLineStyle(LineStrokeStyle lineStyle);

	/**
	 * Whether each series is drawn in its own line style (getSeriesLineStyle) rather than the
	 * chart's.
	 */
	public boolean isUsingSeriesSpecificLineStyle();

	/**
	 * LineChart falls back to the chart's style when the series has no style of its own.
	 */
	public LineStrokeStyle getSeriesLineStyle(int seriesIdx);

	public void setDrawingSymbols(boolean isDrawingSymbols);

	public boolean isDrawingSymbols();

	/**
	 * Whether each series' points get its own symbol (getSeriesDataPointSymbol) rather than the
	 * chart's (getSymbol).
	 */
	public boolean isShowingSeriesSpecificSymbols();

	public ChartSymbolType getSymbol();
}
