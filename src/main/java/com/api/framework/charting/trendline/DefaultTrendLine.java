package com.api.framework.charting.trendline;

import com.api.framework.charting.ChartEvent;
import com.api.framework.charting.ChartListener;
import com.api.framework.charting.IChart;
import com.api.framework.charting.model.ChartModelEvent;
import com.api.framework.charting.model.ChartModelListener;
import com.api.framework.charting.model.IChartModel;
import com.api.framework.charting.prefs.ChartingPrefsAdapter;
import com.api.image.analysis.LinearRegression;

import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.util.Vector;

/**
 * Computes per-channel trend results from the chart's current model. It follows the chart so that
 * a replaced model is listened to instead of the old one.
 */
public class DefaultTrendLine implements ITrendLine
{   
    // The trendline period
    private int m_TrendLinePeriod;  
    
    private boolean m_IsShowingTrendLines;
    
    // The trendline type (linear etc...)
    private ITrendLine.TrendLineType m_TrendLineType;   
    
    // True if the trendline formula should be shown.
    private boolean m_IsShowingTrendLineFormula;

    private Vector<TrendLineListener> m_Listeners;  

    private ITrendLineRenderer m_TrendLineRenderer;
    private IChart m_Chart;
    
    // The chart model for this trendline.
    private IChartModel m_ChartModel;
    
    // The ChartModelListener registered on the chart model.
    private ChartModelListener m_ChartModelListener;
    
    // The trendline model
    private ITrendLineModel m_TrendLineModel;

    private DecimalFormat m_FormulaFormatter;

    private ChartingPrefsAdapter m_PrefsAdapter;

    /**
     * Create a new DefaultTrendLine instance.
     * 
     * @param chart The IChart that the renderer should use.
     */
    public DefaultTrendLine(IChart chart)
    {
        // The chart must be non-null and already hold a model. _init subscribes to the chart and
        // reads its model at once.
        _init(chart, null, null);
    }
    
    /**
     * Create a new DefaultTrendLine instance with the given model and renderer.
     * 
     * @param trendLineRenderer A custom instance of ITrendLineRenderer to use.
     * @param model The model to use with this trend line.
     */
    public DefaultTrendLine(IChart chart, ITrendLineRenderer trendLineRenderer, ITrendLineModel model)
    {
        _init(chart, trendLineRenderer, model);
    }     
    
    // Initalize the state of this DefaultTrendLine and generate the default results.
    private void _init(IChart chart, ITrendLineRenderer trendLineRenderer, ITrendLineModel trendLineModel)
    {
        if (trendLineRenderer == null)
        {
            m_TrendLineRenderer = new DefaultTrendLineRenderer(this);
        }
        else
        {
            m_TrendLineRenderer = trendLineRenderer;
        }
        
        if (trendLineModel == null)
        {
            // Placeholder sized for one series. Every calculation replaces it with a model sized
            // to the channel count.
            m_TrendLineModel = new DefaultTrendLineModel(1);
        }
        else
        {
            m_TrendLineModel = trendLineModel;
        }
        
        m_Chart = chart;
        m_FormulaFormatter = new DecimalFormat("##0.###");
        m_Listeners = new Vector<TrendLineListener>();
        m_IsShowingTrendLines = false;
        m_TrendLinePeriod = 2;
        m_TrendLineType = TrendLineType.TRENDLINE_LINEAR;
        m_IsShowingTrendLineFormula = true;        
        m_PrefsAdapter = new ChartingPrefsAdapter();

        // Must come before _generateTrendLineResults, which reads m_ChartModel. Only
        // _addChartModelListener sets that field.
        _addListeners();
        // Results are computed here even though trend lines start hidden.
        _generateTrendLineResults();
    }
    
    /**
     * With fewer than two data points nothing is computed and the previous trend model stays in
     * place.
     */
    private synchronized void _generateTrendLineResults()
    {
        // Trend calculations need more than one data point.
        if (m_ChartModel.getNumDataPoints() > 1)
        {
            TrendLineType type = getTrendLineType();
            switch (type)
            {
                case TRENDLINE_LINEAR:
                {
                    _calcualteLinearTrendLine();
                    break;
                }
                case TRENDLINE_MOVING_AVERAGE:
                {
                    _calculateMovingAverageTrendLine();
                    break;
                }
            }
        }
    }
    
    private void _calcualteLinearTrendLine()
    {
        float[][][] data = m_ChartModel.getLineProfiles();
        int dataSetCount = m_ChartModel.getNumChannels();
        
        // Each run builds a new model. A caller holding the result of an earlier getTrendLineModel
        // keeps the old results.
        m_TrendLineModel = new DefaultTrendLineModel(dataSetCount);
        
        // Calculate a linear regression for each channel/series
        for (int i = 0; i < dataSetCount; i++)
        {
            float[] profile = data[i][0];
            if(profile != null && profile.length > 0)
            {
                int len = profile.length;
                Point2D.Float[] pts = new Point2D.Float[len];
                for (int j = 0; j < len; j++)
                {
                    // x is the sample index, not a position scaled by the data spacing: the third
                    // value sits at x = 2.
                    pts[j] = new Point2D.Float(j, profile[j]);
                }

                LinearRegression lr = new LinearRegression(pts);
                double slope = lr.getSlope();
                double yIntercept = lr.getYIntercept();
                double r2 = lr.getR2();

                m_TrendLineModel.setSlope(i, slope);
                m_TrendLineModel.setYIntercept(i, yIntercept);
                m_TrendLineModel.setR2(i, r2);

                // A line only needs its first and last data points.
                Point2D.Float[] points = new Point2D.Float[2];
                // These keep the raw data y values. The renderer recomputes y from the slope and
                // intercept at these x positions.
                points[0] = pts[0];
                points[1] = pts[len - 1];
                m_TrendLineModel.setDataPoints(i, points);
            }
            else
            {
                m_TrendLineModel.setDataPoints(i, null);
            }
        }
    }
    
    private void _calculateMovingAverageTrendLine()
    {
        float[][][] data = m_ChartModel.getLineProfiles();
        int dataSetCount = m_ChartModel.getNumChannels();
        
        m_TrendLineModel = new DefaultTrendLineModel(dataSetCount);
        
        // Calculate a moving average for each channel/series
        for (int i = 0; i < dataSetCount; i++)
        {
            float[] profile = data[i][0];
            if(profile != null && profile.length > 0)
            {
                // The set of points is smaller by the amount of points not
                // in the first window.
                int pointCount = profile.length;
                // Example: 10 points with period 3 give 8 averages, at x = 2 through 9. A period
                // longer than the profile gives none.
                int windowCount = pointCount - (m_TrendLinePeriod - 1);
                if(windowCount > 0)
                {
                    Point2D.Float[] points = new Point2D.Float[windowCount];
                    
                    int idx = m_TrendLinePeriod - 1;
                    int count = 0;
                    while(idx < pointCount)
                    {
                        // Calculate an average over the given range
                        float total = 0;
                        // Sums the period values that end at idx, inclusive: with period 3 and idx
                        // 5, that is indices 5, 4 and 3.
                        for(int j = idx ; j >= idx - (m_TrendLinePeriod - 1); j--)
                        {
                            total += profile[j];
                        }
                        float average = total/m_TrendLinePeriod;

                        // An average ends at a specific point,
                        // so we use the last point
                        points[count] = new Point2D.Float(idx, average);

                        idx++;
                        count++;
                    }

                    // Set data in the model.
                    m_TrendLineModel.setDataPoints(i, points);
                }
                else
                {
                    m_TrendLineModel.setDataPoints(i, null);
                }
            }
            else
            {
                m_TrendLineModel.setDataPoints(i, null);
            }
        }        
    }    

    // Listen to chart and chart model events.
    private void _addListeners()
    {
        // Listen for when a new ChartModel is set (event ID 1). When it is,
        // remove the old listener and add one to the new model.
        m_Chart.addChartListener
        (
            new ChartListener()
            {
                @Override
                public void chartEventOccurred(ChartEvent event)
                {
                    // Event ID 1 from the chart means its model was replaced.
                    if(event.getEventID() == ChartEvent.CHART_MODEL_CHANGED)
                    {
                        _addChartModelListener();
                        _generateTrendLineResults();
                    }
                }
            }
        );
        
        _addChartModelListener();
    }
    
    // Listen to the chart model and update TrendLines as needed.
    private void _addChartModelListener()
    {
        // Detach from the old model so its data changes no longer trigger recalculation here.
        if(m_ChartModel != null && m_ChartModelListener != null)
        {
            m_ChartModel.removeChartModelListener(m_ChartModelListener);
            m_ChartModelListener = null;
        }
        
        // The chart's new model must be non-null, since a listener is added to it below.
        m_ChartModel = m_Chart.getChartModel();
        
        m_ChartModelListener = new ChartModelListener()
        {
            @Override
            public void chartModelEventOccurred(ChartModelEvent event)
            {
                // If the data has changed (event ID 0) and we are showing
                // trend lines, then generate new results.
                if (event.getEvenetID() == 0
                    && m_IsShowingTrendLines)
                {
                    _generateTrendLineResults();
                }
            }
        };
        
        m_ChartModel.addChartModelListener(m_ChartModelListener);  
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public IChart getChart()
    {
        return m_Chart;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public ITrendLineRenderer getTrendLineRenderer()
    {
        return m_TrendLineRenderer;
    }    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public ITrendLineModel getTrendLineModel()
    {
        return m_TrendLineModel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setShowingTrendLines(boolean isShowingTrendLines)
    {
        boolean isWas = m_IsShowingTrendLines;
        m_IsShowingTrendLines = isShowingTrendLines;
        // Preferences and listeners are only touched on an actual change. Event IDs are 0 for
        // showing, 1 for type, 2 for period and 3 for formula.
        if(m_IsShowingTrendLines != isWas)
        {
            if(m_IsShowingTrendLines)
            {
                _generateTrendLineResults();
            }
            m_PrefsAdapter.setShowingTrendLine(m_IsShowingTrendLines);
            _generateEvent(0);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isShowingTrendLines()
    {
        return m_IsShowingTrendLines;
    }    

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setTrendLinePeriod(int trendLinePeriod)
    {
        int period = m_TrendLinePeriod;
        m_TrendLinePeriod = trendLinePeriod;
        if(m_TrendLinePeriod != period)
        {
            // Results are recomputed before listeners hear of the change, so they read the new
            // values. This happens whether or not lines are showing.
            _generateTrendLineResults();
            m_PrefsAdapter.setTrendLinePeriod(m_TrendLinePeriod);
            _generateEvent(2);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final int getTrendLinePeriod()
    {
        return m_TrendLinePeriod;
    }    

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setTrendLineType(TrendLineType type)
    {
        TrendLineType was = m_TrendLineType;
        m_TrendLineType = type;
        if(m_TrendLineType != was)
        {
            // Recalculate before notifying so the model matches the new type when listeners react.
            _generateTrendLineResults();
            m_PrefsAdapter.setTrendLineType(m_TrendLineType);
            _generateEvent(1);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final TrendLineType getTrendLineType()
    {
        return m_TrendLineType;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void setShowingTrendLineFormula(boolean isShowingFormula)
    {
        boolean isWas = m_IsShowingTrendLineFormula;
        m_IsShowingTrendLineFormula = isShowingFormula;
        if(m_IsShowingTrendLineFormula != isWas)
        {
            m_PrefsAdapter.setShowingTrendLineFormula(m_IsShowingTrendLineFormula);
            _generateEvent(3);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isShowingTrendLineFormula()
    {
        return m_IsShowingTrendLineFormula;
    }

    @Override
    public void cloneAttributes(ITrendLine other)
    {
        // Copies the settings only. It does not recalculate, update preferences or fire events.
        m_IsShowingTrendLines = other.isShowingTrendLines();
        m_TrendLinePeriod = other.getTrendLinePeriod();
        m_TrendLineType = other.getTrendLineType();
        m_IsShowingTrendLineFormula = other.isShowingTrendLineFormula();        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void addTrendLineListener(TrendLineListener listener)
    {
        m_Listeners.add(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void removeTrendLineListener(TrendLineListener listener)
    {
        m_Listeners.remove(listener);
    }
    
    // Create a TrendLineEvent and notify all TrendLineListeners of it.
    private void _generateEvent(int eventID)
    {
        TrendLineEvent event = new TrendLineEvent(this, eventID);
        Vector<TrendLineListener> listeners;
        synchronized(this)
        {
            // Listeners run on a snapshot, so they may add or remove listeners while being
            // notified.
            listeners  = (Vector<TrendLineListener>)m_Listeners.clone();
        }
        for (int i = 0, size = listeners.size(); i < size; i++)
        {
            listeners.elementAt(i).trendLineEventOccurred(event);
        }
    }
}
