/*
 * Fills each series of the chart model as a shaded polygon between its data points and the bottom
 * edge of the graphing area. The shared chart components are drawn first, and the analysis tools
 * and legend are drawn after. Series are visited from last to first, so series 0 is painted last
 * and lies on top. Each point is recorded as an 8-pixel circular chart element for later hit
 * testing, whether or not the area is filled.
 */
package com.api.framework.charting.types.areachart;

import com.api.framework.charting.ChartElement;
import com.api.framework.charting.IChart;
import com.api.framework.charting.model.IChartModel;
import com.api.framework.charting.renderers.AbstractChartRenderer;
import com.api.framework.charting.renderers.IChartRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;

public class AreaChartRenderer extends AbstractChartRenderer
{
	/**
	 * Diameter of each chart element's hit circle; it is halved so the circle is centred on the
	 * data point.
	 */
	private final int	m_PointSize = 8;
	
	public AreaChartRenderer( IChart chart )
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
        IAreaChart chart = ( IAreaChart ) getChart();
		IChartModel chartModel = chart.getChartModel();
		float[][][] lineProfiles = chartModel.getLineProfiles();
		int seriesCount = chartModel.getNumChannels();
        IChartRenderer chartRenderer = chart.getChartRenderer();
        
        Rectangle chartGraphingArea = chartRenderer.getChartGraphingArea();

        chartRenderer.renderChartComponents( g2d, chartGraphingArea );
		
		
		Stroke saveStroke = g2d.getStroke();		

		// Define our symbol, a centered circle of the specified size
		int	pointOffset = m_PointSize / 2;

		Color areaColor;
		Point p = new Point();
		
		// Walking backwards paints higher-indexed series first, so lower-indexed series overlap
		// them.
		for( int lineIndex = (seriesCount - 1); lineIndex >= 0; lineIndex-- )
		{
			areaColor = chart.getSeriesColor( lineIndex );

			if( chart.isUsingTransparency() )
			{
				// Transparency scales the 0–255 alpha channel, e.g. 0.5 gives (int) 127.5 = 127.
				int alpha = (int) ((float) 255 * chart.getTransparency());
				g2d.setColor( new Color( areaColor.getRed(), areaColor.getGreen(), areaColor.getBlue(), alpha ) );
			}
			else
			{
				g2d.setColor( areaColor );
			}

			Polygon polygon = new Polygon();
			
			// This represents the lower left point (b0)
			polygon.addPoint( chartGraphingArea.x, (int) (chartGraphingArea.getMaxY()) );

			
			int len = lineProfiles[ lineIndex ][ 0 ].length;

			for( int i = 0; i < len; i++ )
			{
				// p is reused for every point, so after the loop it still holds the last point,
				// whose x closes the right edge of the polygon.
				calculateDataPixelPosition( p, i, lineIndex );
				
				polygon.addPoint( p.x, p.y );
				
				chart.addChartElement( 
					new ChartElement( 
						new Ellipse2D.Float( p.x - pointOffset, p.y - pointOffset, m_PointSize, m_PointSize ),
						areaColor, 
						i, 
						lineIndex, 
						0, 
						i + 1, 
						lineProfiles[ lineIndex ][ 0 ][ i ],
						p.x,
						p.y ) );
			}

			// This represents the lower right point (b1)
			polygon.addPoint( p.x, (int) (chartGraphingArea.getMaxY()) );
			// Returns to the lower-left corner so the outline ends where it started.
			polygon.addPoint( chartGraphingArea.x, (int) (chartGraphingArea.getMaxY()) );
			
			if( chart.isShowingChartElements() )
			{
				g2d.fillPolygon( polygon );
			}
		}

		g2d.setStroke( saveStroke );
		
		
		
		chartRenderer.renderAnalysisTools( g2d, chartGraphingArea );

		// Render the legend if necessary.
        chartRenderer.renderLegend( g2d, chartGraphingArea );
	}
}
