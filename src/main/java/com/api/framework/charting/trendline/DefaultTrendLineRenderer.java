package com.api.framework.charting.trendline;

import com.api.applications.boxer.ui.lookandfeel.IUIResources;
import com.api.framework.charting.IChart;
import com.api.framework.charting.renderers.IChartRenderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;

/**
 * Draws from the trend line's model. Linear lines are one segment plus a formula box per series.
 * Moving averages are a polyline per series.
 */
public class DefaultTrendLineRenderer implements ITrendLineRenderer
{
    // The offset in pixels in x, from the edge of the chart's graphing
    // area.
    private static final int FORMULA_X_OFFSET = 10;
    
    // The offset in pixels in y, from the edge of the chart's graphing
    // area.
    private static final int FORMULA_Y_OFFSET = 15;
    
    // The spacing between each line of the formula display.
    private static final int FORMULA_SPACING_BETWEEN_LINES = 4;
    
    // The spacing between each series on the chart.    
    private static final int FORMULA_SPACING_BETWEEN_SERIES = 10;
    
    /**
     * Margin between the formula text and the edge of its background box.
     */
    private static final int FORMULA_AREA_PADDING = 2;
    
    // The 2 pixel wide stroke used to draw the trend lines.
    static final BasicStroke STROKE_2PIXEL = new BasicStroke(2.0f);
    
    // The font to use when displaying the formula text.
    static final Font FONT_11 = IUIResources.getStandardFont(IUIResources.StandardFont.DEFAULT_M1);
        
    // The symbol for R squared
    private static final char[] R_SQR_CHAR_SYMBOL = {'R', '\u00B2'};
    static final String R_SQR_SYMBOL = new String(R_SQR_CHAR_SYMBOL);
    
    private DecimalFormat m_FormulaFormatter;
    
    // The TrendLine that will be rendered.
    private final ITrendLine m_TrendLine;

    /**
     * Create a DefaultTrendLineRenderer instance.
     */
    public DefaultTrendLineRenderer(ITrendLine trendLine)
    {
        m_TrendLine = trendLine;        
        m_FormulaFormatter = new DecimalFormat("##0.###");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void renderTrendLines(Graphics2D g2d)
    {
        int pointCount = m_TrendLine.getChart().getChartModel().getNumDataPoints();
        // Charts with one point or none draw nothing, matching the threshold used when results are
        // computed.
        if (m_TrendLine.isShowingTrendLines() && pointCount > 1)
        {
            // Draw some different information based on the type of trendline
            // that is being displayed.
            ITrendLine.TrendLineType type = m_TrendLine.getTrendLineType();
            switch (type)
            {
                case TRENDLINE_LINEAR:
                {
                    _renderLinearTrendLine(g2d);
                    break;
                }
                case TRENDLINE_MOVING_AVERAGE:
                {
                    _renderMovingAverageTrendLine(g2d);
                    break;
                }
            }
        }
    }

    // Draw a line between two points for linear trendlines. The formulas
    // are drawn near the top left corner of the graphing area.
    private void _renderLinearTrendLine(Graphics2D g2d)
    {
        Point pixelPosition = new Point();

        // Get rendering area.
        IChart chart = m_TrendLine.getChart();
        IChartRenderer renderer = chart.getChartRenderer();
        Rectangle graphingArea = renderer.getChartGraphingArea();
        int xorgPx = graphingArea.x + FORMULA_X_OFFSET;
        int yorgPx = graphingArea.y + FORMULA_Y_OFFSET;

        // Use the wider stroke for the trend lines.
        Stroke priorStroke = g2d.getStroke();
        g2d.setStroke(STROKE_2PIXEL);
                
        // Get all trendline info.
        ITrendLineModel tlModel = m_TrendLine.getTrendLineModel();
        int seriesCount = tlModel.getNumSeries();
        
        //Draw the data series
        for(int series = 0; series < seriesCount; series++)
        {
            // The trend line takes a brighter variant of its series' color.
            g2d.setColor(chart.getSeriesColor(series).brighter());
            
            Point2D.Float[] pts = tlModel.getDataPoints(series);
            if(pts != null && pts.length > 0)
            {
                double slope = tlModel.getSlope(series);
                double b = tlModel.getYIntercept(series);                
                // The stored points hold raw data values, so y is taken from the fitted line at
                // the same x.
                double yValue = slope * pts[0].x + b;

                // Convert the start and end of the regression line to
                // pixel positions.
                renderer.calculateValuePixelPosition(pixelPosition, (int) pts[0].x, series, (float)yValue);
                int startX = pixelPosition.x;
                int startY = pixelPosition.y;
                
                yValue = slope * pts[1].x + b;
                renderer.calculateValuePixelPosition(pixelPosition, (int) pts[1].x, series, (float) yValue);
                g2d.drawLine(startX, startY, pixelPosition.x, pixelPosition.y);
            }
        }
        // Restore the caller's stroke. The formula boxes below are filled, so they do not need it.
        g2d.setStroke(priorStroke);

        // Draw the formula for each line.
        if(m_TrendLine.isShowingTrendLineFormula())
        {
            // Formula blocks stack downward from just inside the graphing area's top left corner.
            int xStart = xorgPx;
            int yStart = yorgPx;

            Font font = FONT_11;
            g2d.setFont(font);

            // Draw the formula for each series.
            FontMetrics fm = g2d.getFontMetrics();
            for(int series = 0; series < seriesCount; series++)
            {
                Point2D.Float[] pts = tlModel.getDataPoints(series);

                // Default values to show in the case that the data is
                // not defined for this series.
                String formula = "Formula: N/A";
                String r2Text = R_SQR_SYMBOL + " = N/A";

                if(pts != null && pts.length > 0)
                {
                    formula = tlModel.getFormula(series);
                    r2Text = R_SQR_SYMBOL + " = " + tlModel.getR2String(series);
                }
                // Only the formula line is measured. The box width assumes the R² line is no
                // wider.
                int formulaWidth = (int)fm.getStringBounds(formula, g2d).getWidth();

                // Draw a box for the text to go on.
                g2d.setColor(new Color(0.0f, 0.0f, 0.0f, 0.50f));
                // drawString's y is the baseline, so the box starts a font height above it. For a
                // size of 11, the box begins 13 pixels above the baseline and is 11 * 2 + 4 + 4 =
                // 30 pixels tall.
                g2d.fillRect(xStart - FORMULA_AREA_PADDING, yStart - font.getSize() - FORMULA_AREA_PADDING, 
                             formulaWidth + FORMULA_AREA_PADDING * 2, (font.getSize() * 2) + 
                             FORMULA_SPACING_BETWEEN_LINES + (FORMULA_AREA_PADDING * 2));
                
                g2d.setColor(Color.white);
                g2d.drawString(formula, xStart, yStart);
                yStart += font.getSize() + FORMULA_SPACING_BETWEEN_LINES;
                g2d.drawString(r2Text, xStart, yStart);
                // Move past the R² line plus the extra gap that separates series.
                yStart += font.getSize() + (FORMULA_SPACING_BETWEEN_LINES + FORMULA_SPACING_BETWEEN_SERIES);
            }
        }
    }
    
    // Draw a line between many points for moving average trendlines.
    private void _renderMovingAverageTrendLine(Graphics2D g2d)
    {        
        IChart chart = m_TrendLine.getChart();
        IChartRenderer renderer = chart.getChartRenderer();
        Point pixelPosition = new Point();

        // Use the wider stroke for the trend lines.
        Stroke priorStroke = g2d.getStroke();
        g2d.setStroke(STROKE_2PIXEL);
        
        // Get all trendline info.
        ITrendLineModel tlModel = m_TrendLine.getTrendLineModel();
        int seriesCount = tlModel.getNumSeries();
        
        //Draw the data series
        for(int series = 0; series < seriesCount; series++)
        {
            g2d.setColor(chart.getSeriesColor(series).brighter());

            Point2D.Float[] pts = tlModel.getDataPoints(series);
            if(pts != null && pts.length > 0)
            {
                // The first point only seeds the start. Segments are drawn from the second point
                // on.
                float x1 = 0;
                float y1 = 0;

                for(int i = 0, count = pts.length; i < count; i++)
                {
                    Point2D.Float p = pts[i];

                    if(i != 0)
                    {
                        // The previous point is converted again for each segment, since
                        // pixelPosition is reused for both ends.
                        renderer.calculateValuePixelPosition(pixelPosition, (int) x1, series, y1);
                        int startX = pixelPosition.x;
                        int startY = pixelPosition.y;
                        renderer.calculateValuePixelPosition(pixelPosition, (int) p.x, series, p.y);
                        g2d.drawLine(startX, startY, pixelPosition.x, pixelPosition.y);
                    }

                    x1 = p.x;
                    y1 = p.y;
                }
            }
        }
        // Restore the caller's stroke so later chart drawing is unaffected.
        g2d.setStroke(priorStroke);        
    }
}
