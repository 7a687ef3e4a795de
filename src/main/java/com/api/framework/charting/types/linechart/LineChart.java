/*
 * Builds a line chart component from a model and a renderer. The constructor registers one
 * listener on the model that repaints the chart on any model event. Each paint fills the
 * background and clears the stored chart elements. It then either shows a no-data message or runs
 * the renderer through area, scalings and drawing. The renderer adds elements back through
 * addChartElement, and hit testing reads them until the next paint. Settings live in plain fields,
 * and most setters repaint. Per-series colours, symbols and line styles are kept in maps, and an
 * index with no entry falls back to the chart's value.
 */
package com.api.framework.charting.types.linechart;

import com.api.applications.boxer.ui.lookandfeel.IUIResources;
import com.api.framework.charting.ChartElement;
import com.api.framework.charting.ChartEvent;
import com.api.framework.charting.ChartListener;
import com.api.framework.charting.model.ChartModelEvent;
import com.api.framework.charting.model.ChartModelListener;
import com.api.framework.charting.model.IChartModel;
import com.api.framework.charting.renderers.IChartRenderer;
import com.api.framework.charting.trendline.DefaultTrendLine;
import com.api.framework.charting.trendline.ITrendLine;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * A line chart component. It draws the profiles of its chart model, one line per series, through
 * its renderer (a LineChartRenderer unless another is set), and keeps the drawn points as chart
 * elements for hit testing. It repaints when its model's data change.
 */
public class LineChart extends JPanel implements ILineChart
{
	private static final long serialVersionUID = 1L;

	/**
	 * A palette of eight colours that repeats every eight series, as picked by getDefaultColor.
	 */
	private static final Color[] DEFAULT_COLORS = {
		Color.red, Color.green.darker(), Color.blue, Color.magenta,
		Color.orange, Color.cyan.darker(), Color.pink.darker(), Color.gray
	};

	/**
	 * Shared by all line charts. It is increased under the class lock, so the first chart gets 1.
	 */
	private static int s_ChartInstanceCount = 0;

	/**
	 * This chart's own number in construction order, returned by getChartInstanceCount.
	 */
	private final int m_ChartInstance;
	/**
	 * A Vector, which _fireChartEvent clones before calling out, so a listener may add or remove
	 * listeners while it runs.
	 */
	private final Vector<ChartListener> m_Listeners = new Vector<ChartListener>();
	/**
	 * The elements drawn by the last paint. Every access synchronizes on this vector, so a search
	 * or copy never sees it halfway through being cleared or filled.
	 */
	private final Vector<ChartElement> m_ChartElements = new Vector<ChartElement>();
	/**
	 * Kept in a field so that setChartModel removes from the old model the very listener it added.
	 */
	private final ChartModelListener m_ModelListener;
	/**
	 * Keyed by series index. A missing key means the default colour, and the same holds for the
	 * symbol and line style maps below.
	 */
	private final Map<Integer, Color> m_SeriesColors = new HashMap<Integer, Color>();
	private final Map<Integer, ChartSymbolType> m_SeriesSymbols = new HashMap<Integer, ChartSymbolType>();
	private final Map<Integer, LineStrokeStyle> m_SeriesLineStyles = new HashMap<Integer, LineStrokeStyle>();

	private IChartModel m_ChartModel;
	private IChartRenderer m_ChartRenderer;
	private ITrendLine m_TrendLine;

	private String m_Title = "";
	private boolean m_ShowingTitle = true;
	private boolean m_ShowingLegend = true;
	private String m_DomainAxisLabel = "";
	private boolean m_ShowingDomainAxisLabel = true;
	private boolean m_ShowingDomainGridlines = false;
	private boolean m_ShowingDomainTickMarks = true;
	private boolean m_ShowingOnlyDomainEndpointLabels = false;
	private String m_RangeAxisLabel = "";
	private boolean m_ShowingRangeAxisLabel = true;
	private boolean m_ShowingRangeGridlines = true;
	/**
	 * Range gridlines are dotted by default, unlike the solid data lines.
	 */
	private LineStrokeStyle m_RangeGridlineStrokeStyle = LineStrokeStyle.LINE_STYLE_DOTTED;
	private boolean m_ShowingDomainAxis = true;
	private boolean m_ShowingRangeAxis = true;
	private String[] m_DomainLabels = null;
	private String m_DefaultDomainLabel = "";
	private boolean m_ShowingDomainLabels = true;
	private String[] m_SeriesLabels = null;
	private boolean m_ShowingRangeLabels = true;
	private int m_NumRangeGridlines = 5;
	private boolean m_ShowingZDataAxisLabel = false;
	private String m_ZDataAxisLabel = "";
	private String[] m_ZDataLabels = null;
	private boolean m_ShowingZDataLabels = false;
	private ChartOrientation m_Orientation = ChartOrientation.CHART_ORIENTATION_VERTICAL;
	/**
	 * The fonts are taken once, when the chart is constructed.
	 */
	private Font m_LabelFont = IUIResources.getStandardFont(IUIResources.StandardFont.DEFAULT_M1);
	private Font m_AxisLabelFont = IUIResources.getStandardFont(IUIResources.StandardFont.BOLD_M1);
	private Font m_TitleFont = IUIResources.getStandardFont(IUIResources.StandardFont.BOLD);
	private Font m_LegendFont = IUIResources.getStandardFont(IUIResources.StandardFont.DEFAULT_M1);
	private boolean m_ShowingChartBorder = true;
	private Color m_ChartBackgroundColor = Color.white;
	private Color m_TextColor = Color.black;
	/**
	 * Its setter does not repaint, because it changes nothing drawn.
	 */
	private boolean m_Interactive = false;
	private boolean m_ShowingErrorBars = false;
	private ErrorBarType m_ErrorBarType = ErrorBarType.ERRORBARS_POSITIVE_AND_NEGATIVE;
	private ErrorBarCalculationMode m_ErrorBarCalculationMode = ErrorBarCalculationMode.ERRORBARS_CALC_PERCENT;
	/**
	 * With the default percent mode, this means 10 percent.
	 */
	private float m_ErrorBarCalculationValue = 10.0f;
	private boolean m_ShowingValues = false;
	private boolean m_ShowingValuesAboveDataPoint = true;
	private boolean m_ShowingOnlyMinMaxValues = false;
	private boolean m_ShowingChartElements = true;

	/**
	 * In pixels. Line thickness, also in pixels, sets the stroke width in getLineStroke.
	 */
	private int m_SymbolSize = 7;
	private int m_LineThickness = 1;
	private LineStrokeStyle m_LineStyle = LineStrokeStyle.LINE_STYLE_SOLID;
	private boolean m_UsingSeriesSpecificLineStyle = false;
	private boolean m_DrawingSymbols = true;
	private boolean m_ShowingSeriesSpecificSymbols = false;
	private ChartSymbolType m_Symbol = ChartSymbolType.SYMBOL_FILLED_CIRCLE;

	/**
	 * @param chartModel the data of the chart; it must not be null
	 */
	public LineChart(IChartModel chartModel)
	{
		// The class lock keeps two charts built on different threads from getting the same number.
		// The pre-increment makes the first number 1.
		synchronized (LineChart.class)
		{
			m_ChartInstance = ++s_ChartInstanceCount;
		}
		// Opaque is true because paintComponent fills the whole component, so Swing need not paint
		// whatever lies behind it.
		setOpaque(true);
		m_ModelListener = new ChartModelListener()
		{
			@Override
			public void chartModelEventOccurred(ChartModelEvent event)
			{
				// Any model event repaints, whatever its ID. repaint only queues a paint, so
				// several quick events can merge into one.
				repaint();
			}
		};
		m_ChartModel = chartModel;
		// The model is used here without a null check, so the constructor needs a real model. A
		// null can be set later through setChartModel, and paints then show the no-data message.
		m_ChartModel.addChartModelListener(m_ModelListener);
		// Created last, once the model is in place.
		m_ChartRenderer = new LineChartRenderer(this);
		m_TrendLine = new DefaultTrendLine(this);
	}

	//-- Drawing

	@Override
	protected void paintComponent(Graphics g)
	{
		// Since the chart is opaque, this lets Swing paint the component background first.
		super.paintComponent(g);
		// Drawing happens on a copy, so the rendering hints and colours set here do not leak into
		// the Graphics that Swing passes on. The finally block disposes of the copy.
		Graphics2D g2d = (Graphics2D) g.create();
		try
		{
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setBackground(m_ChartBackgroundColor);
			g2d.setColor(m_ChartBackgroundColor);
			g2d.fillRect(0, 0, getWidth(), getHeight());
			// Cleared before the no-data test, so an empty chart offers no elements left over from
			// an earlier paint to getChartElementAt.
			synchronized (m_ChartElements)
			{
				m_ChartElements.clear();
			}
			// Any of the three shows the message. A model with 3 channels but 0 data points still
			// counts as having no data.
			if (m_ChartModel == null || m_ChartModel.getNumChannels() < 1 || m_ChartModel.getNumDataPoints() < 1)
			{
				m_ChartRenderer.renderNoDataMessage(this, g2d);
				return;
			}
			// The order matters: the area is stored before the scalings are computed from it, and
			// renderChart runs last with all three in place.
			Rectangle area = m_ChartRenderer.calculateChartSize(g2d, this);
			m_ChartRenderer.setChartGraphingArea(area);
			m_ChartRenderer.setRangeScaling(m_ChartRenderer.calculateRangeScaling());
			m_ChartRenderer.setDomainScaling(m_ChartRenderer.calculateDomainScaling());
			m_ChartRenderer.renderChart(g2d);
		}
		finally
		{
			g2d.dispose();
		}
	}

	//-- Model, renderer, trend line

	/**
	 * Replaces the model and tells the chart listeners (event ID 1).
	 */
	@Override
	public void setChartModel(IChartModel chartModel)
	{
		// Detaches this chart's listener so the old model no longer repaints it.
		if (m_ChartModel != null)
		{
			m_ChartModel.removeChartModelListener(m_ModelListener);
		}
		m_ChartModel = chartModel;
		if (m_ChartModel != null)
		{
			m_ChartModel.addChartModelListener(m_ModelListener);
		}
		// Fired even when the same model or null is passed. Listeners hear of the change before
		// the repaint is queued.
		_fireChartEvent(ChartEvent.CHART_MODEL_CHANGED);
		repaint();
	}

	@Override
	public IChartModel getChartModel()
	{
		return m_ChartModel;
	}

	@Override
	public IChartRenderer getChartRenderer()
	{
		return m_ChartRenderer;
	}

	@Override
	public void setChartRenderer(IChartRenderer chartRenderer)
	{
		// The new renderer is used from the next paint on.
		m_ChartRenderer = chartRenderer;
		repaint();
	}

	@Override
	public ITrendLine getTrendLine()
	{
		return m_TrendLine;
	}

	@Override
	public void setTrendLine(ITrendLine trendLine)
	{
		m_TrendLine = trendLine;
		repaint();
	}

	//-- Chart elements

	@Override
	public ChartElement getChartElementAt(int x, int y)
	{
		// Returns the first added element whose shape holds the point, or null when none does. The
		// elements come from the last paint only.
		synchronized (m_ChartElements)
		{
			for (ChartElement element : m_ChartElements)
			{
				if (element.contains(x, y))
				{
					return element;
				}
			}
		}
		return null;
	}

	@Override
	public Vector<ChartElement> getChartSeriesElements(int seriesIdx)
	{
		// Always a new vector, which is empty when the series drew nothing in the last paint.
		Vector<ChartElement> result = new Vector<ChartElement>();
		synchronized (m_ChartElements)
		{
			for (ChartElement element : m_ChartElements)
			{
				if (element.getSeriesIndex() == seriesIdx)
				{
					result.add(element);
				}
			}
		}
		return result;
	}

	@Override
	public void addChartElement(ChartElement element)
	{
		synchronized (m_ChartElements)
		{
			m_ChartElements.add(element);
		}
	}

	@Override
	public Vector<ChartElement> getChartElements()
	{
		synchronized (m_ChartElements)
		{
			// A copy made under the lock, so the caller can iterate it while the next paint
			// refills the original.
			return new Vector<ChartElement>(m_ChartElements);
		}
	}

	@Override
	public int getChartInstanceCount()
	{
		return m_ChartInstance;
	}

	//-- Colours

	@Override
	public Color[] getDefaultColors()
	{
		// A clone, so callers cannot change the shared palette.
		return DEFAULT_COLORS.clone();
	}

	@Override
	public Color getDefaultColor(int seriesIdx)
	{
		// floorMod keeps the index in range for any int: series 9 gets colour 1, and series -1
		// gets colour 7.
		return DEFAULT_COLORS[Math.floorMod(seriesIdx, DEFAULT_COLORS.length)];
	}

	@Override
	public void setSeriesColor(int seriesIdx, Color color)
	{
		m_SeriesColors.put(seriesIdx, color);
		repaint();
	}

	@Override
	public void setSeriesColors(Color[] seriesColors)
	{
		// Array index i sets series i. Overrides for series past the end of the array stay as they
		// were. A null entry gives the default colour back, because getSeriesColor treats a null
		// value as missing.
		for (int i = 0; i < seriesColors.length; i++)
		{
			m_SeriesColors.put(i, seriesColors[i]);
		}
		repaint();
	}

	@Override
	public Color getSeriesColor(int seriesIdx)
	{
		Color c = m_SeriesColors.get(seriesIdx);
		// An override wins. Otherwise the palette colour is chosen by index.
		return (c != null) ? c : getDefaultColor(seriesIdx);
	}

	@Override
	public void resetSeriesColors()
	{
		// Drops every override, so all series go back to palette colours.
		m_SeriesColors.clear();
		repaint();
	}

	//-- Line chart settings

	@Override
	public int getSymbolSize()
	{
		return m_SymbolSize;
	}

	@Override
	public int getLineThickness()
	{
		return m_LineThickness;
	}

	@Override
	public Stroke getLineStroke()
	{
		// The dash patterns scale with thickness. At thickness 2, dashed is 12 pixels on and 8
		// off, and dotted is 2 on and 6 off with round caps. Any other style gets a plain solid
		// stroke.
		float w = m_LineThickness;
		switch (m_LineStyle)
		{
			case LINE_STYLE_DASHED:
				return new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10.0f, new float[] { 6.0f * w, 4.0f * w }, 0.0f);
			case LINE_STYLE_DOTTED:
				return new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10.0f, new float[] { w, 3.0f * w }, 0.0f);
			default:
				return new BasicStroke(w);
		}
	}

	@Override
	public void setLineStyle(LineStrokeStyle lineStyle)
	{
		m_LineStyle = lineStyle;
	}

	@Override
	public boolean isUsingSeriesSpecificLineStyle()
	{
		return m_UsingSeriesSpecificLineStyle;
	}

	@Override
	public LineStrokeStyle getSeriesLineStyle(int seriesIdx)
	{
		// With no entry for the series, the chart-wide line style applies.
		LineStrokeStyle s = m_SeriesLineStyles.get(seriesIdx);
		return (s != null) ? s : m_LineStyle;
	}

	@Override
	public void setDrawingSymbols(boolean isDrawingSymbols)
	{
		// A symbol change takes effect on the repaint below.
		m_DrawingSymbols = isDrawingSymbols;
		repaint();
	}

	@Override
	public boolean isDrawingSymbols()
	{
		return m_DrawingSymbols;
	}

	@Override
	public boolean isShowingSeriesSpecificSymbols()
	{
		return m_ShowingSeriesSpecificSymbols;
	}

	@Override
	public ChartSymbolType getSymbol()
	{
		return m_Symbol;
	}

	@Override
	public void setSeriesDataPointSymbol(int seriesIdx, ChartSymbolType symbolType)
	{
		m_SeriesSymbols.put(seriesIdx, symbolType);
		repaint();
	}

	@Override
	public ChartSymbolType getSeriesDataPointSymbol(int seriesIdx)
	{
		ChartSymbolType s = m_SeriesSymbols.get(seriesIdx);
		// With no entry for the series, the chart-wide symbol applies.
		return (s != null) ? s : m_Symbol;
	}

	//-- Listeners

	@Override
	public void addChartListener(ChartListener chartListener)
	{
		m_Listeners.add(chartListener);
	}

	@Override
	public void removeChartListener(ChartListener chartListener)
	{
		m_Listeners.remove(chartListener);
	}

	@SuppressWarnings("unchecked")
	private void _fireChartEvent(int eventID)
	{
		ChartEvent event = new ChartEvent(this, eventID);
		// A snapshot taken before the loop, so a listener that removes itself does not disturb the
		// iteration. The unchecked cast is needed because clone returns Object.
		Vector<ChartListener> listeners = (Vector<ChartListener>) m_Listeners.clone();
		for (ChartListener l : listeners)
		{
			// Called on the thread that made the change, before that method returns.
			l.chartEventOccurred(event);
		}
	}

	//-- Plain settings: each setter repaints the chart.

	@Override
	public void setTitle(String title)
	{
		m_Title = title;
		repaint();
	}

	@Override
	public String getTitle()
	{
		return m_Title;
	}

	@Override
	public void setShowingTitle(boolean showTitle)
	{
		m_ShowingTitle = showTitle;
		repaint();
	}

	@Override
	public boolean isShowingTitle()
	{
		return m_ShowingTitle;
	}

	@Override
	public void setShowingLegend(boolean showLegend)
	{
		m_ShowingLegend = showLegend;
		repaint();
	}

	@Override
	public boolean isShowingLegend()
	{
		return m_ShowingLegend;
	}

	@Override
	public void setDomainAxisLabel(String domainAxisLabel)
	{
		m_DomainAxisLabel = domainAxisLabel;
		repaint();
	}

	@Override
	public String getDomainAxisLabel()
	{
		return m_DomainAxisLabel;
	}

	@Override
	public void setShowingDomainAxisLabel(boolean showDomainAxisLabel)
	{
		m_ShowingDomainAxisLabel = showDomainAxisLabel;
		repaint();
	}

	@Override
	public boolean isShowingDomainAxisLabel()
	{
		return m_ShowingDomainAxisLabel;
	}

	@Override
	public void setShowingDomainGridlines(boolean showDomainGridlines)
	{
		m_ShowingDomainGridlines = showDomainGridlines;
		repaint();
	}

	@Override
	public boolean isShowingDomainGridlines()
	{
		return m_ShowingDomainGridlines;
	}

	@Override
	public void setShowingDomainTickMarks(boolean showDomainTickMarks)
	{
		m_ShowingDomainTickMarks = showDomainTickMarks;
		repaint();
	}

	@Override
	public boolean isShowingDomainTickMarks()
	{
		return m_ShowingDomainTickMarks;
	}

	@Override
	public void setShowingOnlyDomainEndpointLabels(boolean showOnlyDomainEndpointLabels)
	{
		m_ShowingOnlyDomainEndpointLabels = showOnlyDomainEndpointLabels;
		repaint();
	}

	@Override
	public boolean isShowingOnlyDomainEndpointLabels()
	{
		return m_ShowingOnlyDomainEndpointLabels;
	}

	@Override
	public void setRangeAxisLabel(String rangeAxisLabel)
	{
		m_RangeAxisLabel = rangeAxisLabel;
		repaint();
	}

	@Override
	public String getRangeAxisLabel()
	{
		return m_RangeAxisLabel;
	}

	@Override
	public void setShowingRangeAxisLabel(boolean showRangeAxisLabel)
	{
		m_ShowingRangeAxisLabel = showRangeAxisLabel;
		repaint();
	}

	@Override
	public boolean isShowingRangeAxisLabel()
	{
		return m_ShowingRangeAxisLabel;
	}

	@Override
	public void setShowingRangeGridlines(boolean showRangeGridlines)
	{
		m_ShowingRangeGridlines = showRangeGridlines;
		repaint();
	}

	@Override
	public boolean isShowingRangeGridlines()
	{
		return m_ShowingRangeGridlines;
	}

	@Override
	public void setRangeGridlineStrokeStyle(LineStrokeStyle lineStyle)
	{
		m_RangeGridlineStrokeStyle = lineStyle;
		repaint();
	}

	@Override
	public LineStrokeStyle getRangeGridlineStrokeStyle()
	{
		return m_RangeGridlineStrokeStyle;
	}

	@Override
	public void setShowingDomainAxis(boolean showDomainAxis)
	{
		m_ShowingDomainAxis = showDomainAxis;
		repaint();
	}

	@Override
	public boolean isShowingDomainAxis()
	{
		return m_ShowingDomainAxis;
	}

	@Override
	public void setShowingRangeAxis(boolean showRangeAxis)
	{
		m_ShowingRangeAxis = showRangeAxis;
		repaint();
	}

	@Override
	public boolean isShowingRangeAxis()
	{
		return m_ShowingRangeAxis;
	}

	@Override
	public void setDomainLabels(String[] domainLabels)
	{
		// The array is stored as given, not copied, and getDomainLabels returns the same array.
		// The series and z-data label setters behave the same way.
		m_DomainLabels = domainLabels;
		repaint();
	}

	@Override
	public String[] getDomainLabels()
	{
		return m_DomainLabels;
	}

	@Override
	public String getDefaultDomainLabel()
	{
		return m_DefaultDomainLabel;
	}

	@Override
	public void setDefaultDomainLabel(String defaultDomainLabel)
	{
		m_DefaultDomainLabel = defaultDomainLabel;
		repaint();
	}

	@Override
	public void setShowingDomainLabels(boolean showDomainLabels)
	{
		m_ShowingDomainLabels = showDomainLabels;
		repaint();
	}

	@Override
	public boolean isShowingDomainLabels()
	{
		return m_ShowingDomainLabels;
	}

	@Override
	public void setSeriesLabels(String[] seriesLabels)
	{
		m_SeriesLabels = seriesLabels;
		repaint();
	}

	@Override
	public String[] getSeriesLabels()
	{
		return m_SeriesLabels;
	}

	@Override
	public void setShowingRangeLabels(boolean showRangeLabels)
	{
		m_ShowingRangeLabels = showRangeLabels;
		repaint();
	}

	@Override
	public boolean isShowingRangeLabels()
	{
		return m_ShowingRangeLabels;
	}

	@Override
	public void setNumRangeGridlines(int numGridlines)
	{
		// Any int is stored and taken up at the next paint.
		m_NumRangeGridlines = numGridlines;
		repaint();
	}

	@Override
	public int getNumRangeGridlines()
	{
		return m_NumRangeGridlines;
	}

	@Override
	public void setShowingZDataAxisLabel(boolean showZDataAxisLabel)
	{
		m_ShowingZDataAxisLabel = showZDataAxisLabel;
		repaint();
	}

	@Override
	public boolean isShowingZDataAxisLabel()
	{
		return m_ShowingZDataAxisLabel;
	}

	@Override
	public void setZDataAxisLabel(String zDataAxisLabel)
	{
		m_ZDataAxisLabel = zDataAxisLabel;
		repaint();
	}

	@Override
	public String getZDataAxisLabel()
	{
		return m_ZDataAxisLabel;
	}

	@Override
	public void setZDataLabels(String[] zDataLabels)
	{
		m_ZDataLabels = zDataLabels;
		repaint();
	}

	@Override
	public String[] getZDataLabels()
	{
		return m_ZDataLabels;
	}

	@Override
	public void setShowingZDataLabels(boolean showZDataLabels)
	{
		m_ShowingZDataLabels = showZDataLabels;
		repaint();
	}

	@Override
	public boolean isShowingZDataLabels()
	{
		return m_ShowingZDataLabels;
	}

	@Override
	public void setOrientation(ChartOrientation orientation)
	{
		m_Orientation = orientation;
		repaint();
	}

	@Override
	public ChartOrientation getOrientation()
	{
		return m_Orientation;
	}

	@Override
	public Font getLabelFont()
	{
		return m_LabelFont;
	}

	@Override
	public void setLabelFont(Font labelFont)
	{
		m_LabelFont = labelFont;
		repaint();
	}

	@Override
	public Font getAxisLabelFont()
	{
		return m_AxisLabelFont;
	}

	@Override
	public void setAxisLabelFont(Font axisLabelFont)
	{
		m_AxisLabelFont = axisLabelFont;
		repaint();
	}

	@Override
	public Font getTitleFont()
	{
		return m_TitleFont;
	}

	@Override
	public void setTitleFont(Font titleFont)
	{
		m_TitleFont = titleFont;
		repaint();
	}

	@Override
	public Font getLegendFont()
	{
		return m_LegendFont;
	}

	@Override
	public void setLegendFont(Font legendFont)
	{
		m_LegendFont = legendFont;
		repaint();
	}

	@Override
	public void setShowingChartBorder(boolean showChartBorder)
	{
		m_ShowingChartBorder = showChartBorder;
		repaint();
	}

	@Override
	public boolean isShowingChartBorder()
	{
		return m_ShowingChartBorder;
	}

	@Override
	public void setChartBackgroundColor(Color backgroundColor)
	{
		// paintComponent fills the whole component with this colour before anything else is drawn.
		m_ChartBackgroundColor = backgroundColor;
		repaint();
	}

	@Override
	public Color getChartBackgroundColor()
	{
		return m_ChartBackgroundColor;
	}

	@Override
	public void setTextColor(Color textColor)
	{
		m_TextColor = textColor;
		repaint();
	}

	@Override
	public Color getTextColor()
	{
		return m_TextColor;
	}

	@Override
	public void setInteractive(boolean isInteractive)
	{
		// Unlike the setters around it, this does not repaint.
		m_Interactive = isInteractive;
	}

	@Override
	public boolean isInteractive()
	{
		return m_Interactive;
	}

	@Override
	public void setShowingErrorBars(boolean showErrorBars)
	{
		m_ShowingErrorBars = showErrorBars;
		repaint();
	}

	@Override
	public boolean isShowingErrorBars()
	{
		return m_ShowingErrorBars;
	}

	@Override
	public void setErrorBarType(ErrorBarType errorBarType)
	{
		m_ErrorBarType = errorBarType;
		repaint();
	}

	@Override
	public ErrorBarType getErrorBarType()
	{
		return m_ErrorBarType;
	}

	@Override
	public void setErrorBarCalculationMode(ErrorBarCalculationMode errorBarCalculationMode)
	{
		m_ErrorBarCalculationMode = errorBarCalculationMode;
		repaint();
	}

	@Override
	public ErrorBarCalculationMode getErrorBarCalculationMode()
	{
		return m_ErrorBarCalculationMode;
	}

	@Override
	public void setErrorBarCalculationValue(float errorBarCalculationValue)
	{
		// Read together with the calculation mode. The defaults pair 10 with percent mode.
		m_ErrorBarCalculationValue = errorBarCalculationValue;
		repaint();
	}

	@Override
	public float getErrorBarCalculationValue()
	{
		return m_ErrorBarCalculationValue;
	}

	@Override
	public void setShowingValues(boolean showValues)
	{
		m_ShowingValues = showValues;
		repaint();
	}

	@Override
	public boolean isShowingValues()
	{
		return m_ShowingValues;
	}

	@Override
	public void setShowingValuesAboveDataPoint(boolean showValuesAboveDataPoint)
	{
		m_ShowingValuesAboveDataPoint = showValuesAboveDataPoint;
		repaint();
	}

	@Override
	public boolean isShowingValuesAboveDataPoint()
	{
		return m_ShowingValuesAboveDataPoint;
	}

	@Override
	public void setShowingOnlyMinMaxValues(boolean showOnlyMinMaxValues)
	{
		m_ShowingOnlyMinMaxValues = showOnlyMinMaxValues;
		repaint();
	}

	@Override
	public boolean isShowingOnlyMinMaxValues()
	{
		return m_ShowingOnlyMinMaxValues;
	}

	@Override
	public void setShowingChartElements(boolean showChartElements)
	{
		// A change shows at the next paint, which this setter queues.
		m_ShowingChartElements = showChartElements;
		repaint();
	}

	@Override
	public boolean isShowingChartElements()
	{
		return m_ShowingChartElements;
	}
}
