package com.api.framework.charting;

import com.api.framework.charting.model.IChartModel;
import com.api.framework.charting.renderers.IChartRenderer;
import com.api.framework.charting.trendline.ITrendLine;

import java.awt.Color;
import java.awt.Font;
import java.util.Vector;

/**
 * Generic charting interface
 */
public interface IChart
{
    // Chart orientation types
    public static enum ChartOrientation { CHART_ORIENTATION_VERTICAL, 
								   		  /**
								   		   * Vertical or horizontal layout, set with
								   		   * setOrientation.
								   		   */
								   		  CHART_ORIENTATION_HORIZONTAL };
    
    
    // Error bar types
    public static enum ErrorBarType { ERRORBARS_POSITIVE_AND_NEGATIVE, 
    								  /**
    								   * Bar on the positive side of each value only.
    								   */
    								  ERRORBARS_POSITIVE,
    								  /**
    								   * Bar on the negative side of each value only.
    								   */
    								  ERRORBARS_NEGATIVE };
    /**
     * Decides how getErrorBarCalculationValue is read: as an absolute size or as a percentage.
     */
    public static enum ErrorBarCalculationMode { ERRORBARS_CALC_FIXED_VALUE, 
    									    	 ERRORBARS_CALC_PERCENT };
    
    //-- Chart data point symbol properties
    // Chart data point symbol types
    public static enum ChartSymbolType { SYMBOL_FILLED_CIRCLE,
    								     /**
    								      * Each shape comes as a filled and a hollow pair.
    								      */
    								     SYMBOL_HOLLOW_CIRCLE,
										 SYMBOL_FILLED_SQUARE,
										 SYMBOL_HOLLOW_SQUARE,
										 SYMBOL_FILLED_UP_TRIANGLE,
										 SYMBOL_HOLLOW_UP_TRIANGLE,
										 SYMBOL_FILLED_DOWN_TRIANGLE,
										 SYMBOL_HOLLOW_DOWN_TRIANGLE,
										 SYMBOL_FILLED_DIAMOND,
										 SYMBOL_HOLLOW_DIAMOND };
    
    // Line stroke styles
    public static enum LineStrokeStyle { LINE_STYLE_SOLID,
									     /**
									      * Styles used by setRangeGridlineStrokeStyle.
									      */
									     LINE_STYLE_DASHED,
									     LINE_STYLE_DOTTED };

    /**
     * Data chart model
     */
    public void setChartModel(IChartModel chartModel);
    public IChartModel getChartModel();
    
    /**
     * Delegates the chart rendering
     * @return IChartRenderer
     */
    public IChartRenderer getChartRenderer();
    public void setChartRenderer(IChartRenderer chartRenderer);
    
    //-- Set//get chart attributes
    /**
     * Set the chart title (drawn above the chart)
     */
    public void setTitle(String title);
    public String getTitle();
    
    /**
     * Override any showing/hiding of the chart title
     * @param showTitle
     */
    public void setShowingTitle(boolean showTitle);
    public boolean isShowingTitle();
    
    /**
     * Override any showing/hiding of the chart legend
     * @param showLegend
     */
    public void setShowingLegend(boolean showLegend);
    public boolean isShowingLegend();
    
    /**
     * Horizontal axis label and its showing/hiding
     * @param domainAxisLabel
     */
    public void setDomainAxisLabel(String domainAxisLabel);
    public String getDomainAxisLabel();
    /**
     * Showing the label is set apart from its text, so a label can be kept while hidden.
     */
    public void setShowingDomainAxisLabel(boolean showDomainAxisLabel);
    public boolean isShowingDomainAxisLabel();
    
    /**
     * Toggle on or off drawing horizontal (domain axis) grid lines
     * @param showDomainGridlines
     */
    public void setShowingDomainGridlines(boolean showDomainGridlines);
    public boolean isShowingDomainGridlines();
    
    /**
     * Show domain tick marks
     * @param showDomainTickMarks
     */
    public void setShowingDomainTickMarks(boolean showDomainTickMarks);
  	public boolean isShowingDomainTickMarks();
  	
  	/**
  	 * Show only the domain endpoint labels
  	 * @param showOnlyDomainEndpointLabels
  	 */
  	public void setShowingOnlyDomainEndpointLabels(boolean showOnlyDomainEndpointLabels);
  	public boolean isShowingOnlyDomainEndpointLabels();

    /**
     * Vertical axis label and its showing/hiding
     * @param rangeAxisLabel
     */
    public void setRangeAxisLabel(String rangeAxisLabel);
    public String getRangeAxisLabel();
    /**
     * As with the domain axis, the range label text is kept while the label is hidden.
     */
    public void setShowingRangeAxisLabel(boolean showRangeAxisLabel);
    public boolean isShowingRangeAxisLabel();
    
    /**
     * Toggle on or off drawing vertical (range axis) grid lines
     * @param showRangeGridlines
     */
    public void setShowingRangeGridlines(boolean showRangeGridlines);
    public boolean isShowingRangeGridlines();
    
    /**
     * Set range axis gridline stroke style.
     * @param lineStyle
     */
    public void setRangeGridlineStrokeStyle(LineStrokeStyle lineStyle);
    public LineStrokeStyle getRangeGridlineStrokeStyle();

    /**
     * Sets whether to show domain axis, e.g., for scatter charts
     * @param showDomainAxis
     */
    public void setShowingDomainAxis(boolean showDomainAxis);
    public boolean isShowingDomainAxis();
    
    /**
     * Sets whether to show range axis, e.g., for scatter charts
     * @param showRangeAxis
     */
    public void setShowingRangeAxis(boolean showRangeAxis);
    public boolean isShowingRangeAxis();
    
    //-- Chart data labels
    /**
     * Set horizontal axis labels (e.g., for line/integer data, etc.)
     * @param domainLabels
     */
    public void setDomainLabels(String[] domainLabels);    
    
    /**
     * Horizontal axis labels
     * @return String[]
     */
    public String[] getDomainLabels();
    
    /**
     * The domain label to be used if data-specific labels are 
     * not specified.  For example, if domain labels are a series of
     * "Image 1, Image 2, etc." set the default domain label to be
     * "Image".
     * @param defaultDomainLabel
     */
    public String getDefaultDomainLabel();
    public void setDefaultDomainLabel(String defaultDomainLabel);
    
    /**
     * Show horizontal axis labels
     */
    public void setShowingDomainLabels(boolean showDomainLabels);
    public boolean isShowingDomainLabels();
    
    /**
     * Set legend labels (e.g., chart series) 
     */
    public void setSeriesLabels(String[] seriesLabels);
    public String[] getSeriesLabels();
    
    /**
     * Show value of range axis labels on the vertical axis
     */
    public void setShowingRangeLabels(boolean showRangeLabels);
    public boolean isShowingRangeLabels();
  
    //-- Number of range axis gridlines
    public void setNumRangeGridlines(int numGridlines);
    /**
     * Number of gridlines along the range axis, used with setShowingRangeGridlines.
     */
    public int getNumRangeGridlines();
    
    //-- Z data
    public void setShowingZDataAxisLabel(boolean showZDataAxisLabel);
    /**
     * Z data is a third data dimension beside domain and range. It has its own axis label and
     * value labels, each of which can be shown or hidden.
     */
    public boolean isShowingZDataAxisLabel();
    public void setZDataAxisLabel(String zDataAxisLabel);
    public String getZDataAxisLabel();
    
    /**
     * One label per Z data value, like the domain labels for the horizontal axis.
     */
    public void setZDataLabels(String[] zDataLabels);
    public String[] getZDataLabels();

    public void setShowingZDataLabels(boolean showZDataLabels);
    public boolean isShowingZDataLabels();
    
    //-- Chart orientation
    public void setOrientation(ChartOrientation orientation);
    public ChartOrientation getOrientation();
    /**
     * seriesIdx picks the series whose data points use this symbol.
     */
    public void setSeriesDataPointSymbol(int seriesIdx, ChartSymbolType symbolType);
    /**
     * Counterpart of setSeriesDataPointSymbol for one series.
     */
    public ChartSymbolType getSeriesDataPointSymbol(int seriesIdx);
    
    /**
     * Convenience properties
     */
    public Font getLabelFont();
    /**
     * Each font serves one text role: data labels, axis labels, title and legend.
     */
    public void setLabelFont(Font labelFont);
    
    public Font getAxisLabelFont();
    public void setAxisLabelFont(Font axisLabelFont);
    
    public Font getTitleFont();
    public void setTitleFont(Font titleFont);
    
    public Font getLegendFont();
    public void setLegendFont(Font legendFont);
    
    public void setShowingChartBorder(boolean showChartBorder);
    public boolean isShowingChartBorder();
    
    /**
     * Background behind the whole chart; setTextColor sets the color of its text.
     */
    public void setChartBackgroundColor(Color backgroundColor);
    public Color getChartBackgroundColor();
    
    public void setTextColor(Color textColor);
    public Color getTextColor();
    
    /**
     * Get a chart element using a point in view coordinates
     * @param x
     * @param y
     * @return ChartElement
     */
    public ChartElement getChartElementAt(int x, int y);
    
    /**
     * Returns an ordered array of chart elements for the series.
     * 
     * @param seriesIdx
     * @return Vector of chart elements
     */
    public Vector<ChartElement> getChartSeriesElements(int seriesIdx);

    //-- Working with chart elements internally; these are intended for internal use.
    public void addChartElement(ChartElement element);
    
    /**
     * Get default chart colors -- no user override
     * @return Color[]
     */
    public Color[] getDefaultColors();
    /**
     * The built-in color for one series, ignoring any color set with setSeriesColor.
     */
    public Color getDefaultColor(int seriesIdx);
    
    /**
     * Color can be set for each chart series
     * @param seriesIdx
     * @param color
     */
    public void setSeriesColor(int seriesIdx, Color color);
    /**
     * Sets many series colors at once; the array index stands for the series index.
     */
    public void setSeriesColors(Color[] seriesColors);
    /**
     * Counterpart of setSeriesColor for one series.
     */
    public Color getSeriesColor(int seriesIdx);
    
    /**
     * Revert to the set of default colors
     */
    public void resetSeriesColors();
    
    //-- Interactive charts
    public void setInteractive(boolean isInteractive);
    /**
     * Whether the chart responds to user interaction.
     */
    public boolean isInteractive();
    
    //-- Error bars
    /**
     * Show error bars for groups
     * @param showErrorBars
     */
    public void setShowingErrorBars(boolean showErrorBars);
    public boolean isShowingErrorBars();
    
    /**
     * Picks which sides of a value get an error bar.
     */
    public void setErrorBarType(ErrorBarType errorBarType);
    public ErrorBarType getErrorBarType();
    
    /**
     * Error bars are sized either by a fixed value or by a percentage
     * @param errorBarCalculationMode
     */
    public void setErrorBarCalculationMode(ErrorBarCalculationMode errorBarCalculationMode);
    public ErrorBarCalculationMode getErrorBarCalculationMode();
    /**
     * Read under the current calculation mode: 10 means a fixed size of 10 in
     * ERRORBARS_CALC_FIXED_VALUE and 10 percent in ERRORBARS_CALC_PERCENT.
     */
    public void setErrorBarCalculationValue(float errorBarCalculationValue);
    public float getErrorBarCalculationValue();
    
    /**
     * Show values on the various chart types
     * @param showValues
     */
    public void setShowingValues(boolean showValues);
    public boolean isShowingValues();
    
    /**
     * Show values of the data points above the symbol, etc.
     * @param showValuesAboveDataPoint
     */
    public void setShowingValuesAboveDataPoint(boolean showValuesAboveDataPoint);
    public boolean isShowingValuesAboveDataPoint();
    
    /**
     * Show only the min and max values on the chart
     * @param showOnlyMinMaxValues
     */
    public void setShowingOnlyMinMaxValues(boolean showOnlyMinMaxValues);
    public boolean isShowingOnlyMinMaxValues();
    
    //-- Advanced charting features
    public void setShowingChartElements(boolean showChartElements);
    /**
     * Whether chart elements are drawn.
     */
    public boolean isShowingChartElements();
    
    /**
     * Trendline is a line/function/spline fit to charted points.
     */
    public ITrendLine getTrendLine();
    /**
     * Replaces the fitted line drawn over the charted points.
     */
    public void setTrendLine(ITrendLine trendLine);
    
    /**
     * Chart repaint control
     */
    public void repaint();

    /**
     * Chart dimensions
     */
    public int getHeight();
    /**
     * Chart size, in the same view space as the coordinates for getChartElementAt.
     */
    public int getWidth();
    
    
    // Chart data -- support for multiple series
    public int getChartInstanceCount();
    
    /**
     * All chart elements across every series; getChartSeriesElements gives the ordered elements of
     * one series.
     */
    public Vector<ChartElement> getChartElements();

    //-- Listener support
    public void addChartListener(ChartListener chartListener);
    /**
     * Removes a listener added with addChartListener.
     */
    public void removeChartListener(ChartListener chartListener);
}
