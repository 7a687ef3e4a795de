package com.api.framework.charting.types.linechart;

import com.api.framework.charting.ChartElement;
import com.api.framework.charting.IChart;
import com.api.framework.charting.model.IChartModel;
import com.api.framework.charting.renderers.AbstractChartRenderer;
import com.api.framework.charting.renderers.IChartRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;

/**
 * Draws each series as connected segments, then draws symbols over them, and records a hit-test
 * circle for every point.
 */
public class LineChartRenderer extends AbstractChartRenderer
{
	private static final int CHART_ELEMENT_HIT_SIZE = 10;

	public LineChartRenderer( ILineChart chart )
	{
		super( chart );
	}

	/**
	 * Renders this chart to the specified <code>Graphics2D</code> context.
	 * 
	 * @param g2d
	 */
	@Override
	public void renderChart(Graphics2D g2d)
	{
		Point p = new Point();
		
        ILineChart chart = ( ILineChart ) getChart();
		IChartModel chartModel = chart.getChartModel();
		float[][][] lineProfiles = chartModel.getLineProfiles();
		int seriesCount = chartModel.getNumChannels();
        IChartRenderer chartRenderer = chart.getChartRenderer();
        
        Rectangle chartGraphingArea = chartRenderer.getChartGraphingArea();

        chartRenderer.renderChartComponents( g2d, chartGraphingArea );
        
		Stroke saveStroke = g2d.getStroke();		

		// Define our symbol, a centered circle of the specified size
        int cp1x = 0, cp1y = 0;
        
        int symbolSize = chart.getSymbolSize();

        int pointOffset = symbolSize / 2;

		for( int h = 0; h < seriesCount; h++ )
		{
			Color seriesColor = chart.getSeriesColor( h );
			g2d.setColor( seriesColor );

			int len = lineProfiles[ h ][ 0 ].length;

			// Render the line strand first
			if( chart.isUsingSeriesSpecificLineStyle() )
			{
				// This changes the chart's own line style, so the last series' style stays set
				// after rendering. It has to run before getLineStroke reads the style.
				chart.setLineStyle( chart.getSeriesLineStyle( h ) );
			}
			
			Stroke s = chart.getLineStroke();
			g2d.setStroke( s );
			
			for( int i = 0; i < len; i++ )
			{
				calculateDataPixelPosition(
					p,
					i,
					h );
				
				if( chart.isShowingChartElements() )
				{
					// The first point has no predecessor. cp1x and cp1y still hold the previous
					// series' last point, so no segment is drawn from there.
					if( i != 0 )
					{
						g2d.drawLine( cp1x, cp1y, p.x, p.y );
					}
				}

				cp1x = p.x;
				cp1y = p.y;
			}

			// Now we render the symbols on top of the line series strand
			for( int i = 0; i < len; i++ )
			{
				// Positions are recomputed in a second pass so every symbol is drawn after all
				// segments of its series and sits on top of them.
				calculateDataPixelPosition(
					p,
					i,
					h );
				
				// The hit-test element below is added whether or not anything is drawn.
				if( chart.isShowingChartElements() )
				{
					// Render the symbol, if required.
					if( chart.isDrawingSymbols() )
					{
						IChart.ChartSymbolType symbol;
						
						if( chart.isShowingSeriesSpecificSymbols() )
						{
							symbol = chart.getSeriesDataPointSymbol( h );
						}
						else
						{							
							symbol = chart.getSymbol();
						}

						renderSymbol( 
								symbol, 
								symbolSize, 
								chart.getLineThickness(), 
								seriesColor, 
								g2d.getBackground(), 
								g2d, 
								p.x, 
								p.y );
					}
				}

				// Save our symbol's plot on the screen as a ChartElement so we can hit test
				// it later if necessary.
				chart.addChartElement(
					new ChartElement(
						new Ellipse2D.Float( p.x - pointOffset, p.y - pointOffset, CHART_ELEMENT_HIT_SIZE, CHART_ELEMENT_HIT_SIZE ),
						seriesColor,
						i,
						h,
						0,
						i + 1,
						lineProfiles[ h ][ 0 ][ i ],
						p.x,
						p.y ) );
			}
		}

		// Restore the stroke
		g2d.setStroke( saveStroke );
		
		// Analysis tools and the legend are drawn after the series so they appear on top of the
		// data.
		chartRenderer.renderAnalysisTools( g2d, chartGraphingArea );

		// Render the legend if necessary.
        chartRenderer.renderLegend( g2d, chartGraphingArea );
	}
}
