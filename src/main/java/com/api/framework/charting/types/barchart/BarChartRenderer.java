/*
 * Lays out grouped bars: each domain element gets a group with one bar per series placed side by
 * side. Bars grow upward from the bottom of the graphing area or rightward from its left edge,
 * depending on orientation. calculateDomainScaling derives the bar width and group pitch from the
 * graphing-area size and stores the width in m_BarWidth, which the pixel-position methods and both
 * render paths read, so it must have run for the current layout before positions are computed.
 * Each bar is filled only when chart elements are shown but is always recorded as a chart element.
 * getDomainLabelPosition centres axis labels on each group.
 */
package com.api.framework.charting.types.barchart;

import com.api.framework.charting.ChartElement;
import com.api.framework.charting.IChart;
import com.api.framework.charting.model.IChartModel;
import com.api.framework.charting.renderers.AbstractChartRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

public class BarChartRenderer extends AbstractChartRenderer
{
	/**
	 * Pixel gap before the first group; it is also subtracted from the available space when sizing
	 * bars.
	 */
	public static final int OFFSET_TO_FIRST_BAR_ELEMENT = 4;

	/**
	 * Gap between neighbouring groups, set equal to the bar width.
	 */
	private int	m_DomainElementSpacing;
	/**
	 * Thickness of one bar in pixels, never below 1 once calculateDomainScaling has set it.
	 */
	private int	m_BarWidth;
	
	public BarChartRenderer( IChart chart )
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
		// Any orientation other than vertical takes the horizontal path.
		if( getChart().getOrientation() == IChart.ChartOrientation.CHART_ORIENTATION_VERTICAL )
		{
			_renderVericalBarChart( g2d );
		}
		else
		{
			_renderHorizontalBarChart( g2d );
		}
	}



	@Override
	public void calculateDataPixelPosition( Point p, int domainElementIndex, int lineIndex )
	{
		int dataPoint = 0, offset = 0;
		
		IBarChart chart = (IBarChart) getChart();
		
		float[][][] lineProfiles = chart.getChartModel().getLineProfiles();

		Rectangle chartGraphingArea = getChartGraphingArea();
		
		float domainScaling = getDomainScaling();
		float rangeScaling = getRangeScaling();

		// The value is scaled to pixels and rounded half-up for non-negative values, e.g. 12.3 *
		// 2.0 = 24.6, plus 0.5 gives 25.
		int yv = (int) (lineProfiles[lineIndex][0][domainElementIndex] * rangeScaling + 0.5f);

		if( m_Chart.getOrientation() == IChart.ChartOrientation.CHART_ORIENTATION_VERTICAL )
		{
			// Centre of series 0's bar in group i: with domainScaling 104 and bar width 25, group
			// 1 gives x + 4 + 104 + 12.5, truncated to x + 120.
			int cx = (int) (chartGraphingArea.x + 
					OFFSET_TO_FIRST_BAR_ELEMENT + domainElementIndex * domainScaling + (float) m_BarWidth * 0.5f);
			
			// Each later series shifts by one bar width plus the series spacing, e.g. series 2
			// with spacing 2 adds 2 * 27 = 54.
			cx += (lineIndex * (m_BarWidth + chart.getSeriesSpacing()));
			
			// Screen y grows downward, so a larger value moves the bar top up from the bottom
			// edge.
			int cy = (int) (chartGraphingArea.getMaxY() - yv);

			p.x = cx;
			p.y = cy;
		}
		else
		{
			int cy = (int) (chartGraphingArea.y + 
					OFFSET_TO_FIRST_BAR_ELEMENT + domainElementIndex * domainScaling + (float) m_BarWidth * 0.5f);
			
			cy += ((lineIndex * (m_BarWidth + chart.getSeriesSpacing())));
			
			// Horizontal bars grow rightward from the left edge by the scaled value.
			int cx = chartGraphingArea.x + yv;

			p.x = cx;
			p.y = cy;
		}
	}

	/**
	 * Same geometry as calculateDataPixelPosition but for a supplied value instead of a model
	 * value; with value 0 it yields the bar's base on the axis.
	 */
	@Override
	public void calculateValuePixelPosition( Point p, int domainElementIndex, int lineIndex, float value )
	{
		int dataPoint = 0, offset = 0;
		
		IBarChart chart = (IBarChart) getChart();
		
		Rectangle chartGraphingArea = getChartGraphingArea();
		
		float domainScaling = getDomainScaling();
		float rangeScaling = getRangeScaling();

		int yv = (int) (value * rangeScaling + 0.5f);

		if( m_Chart.getOrientation() == IChart.ChartOrientation.CHART_ORIENTATION_VERTICAL )
		{
			int cx = (int) (chartGraphingArea.x + 
					OFFSET_TO_FIRST_BAR_ELEMENT + 
							domainElementIndex * domainScaling + 
							(float) m_BarWidth * 0.5f);
			
			cx += ((lineIndex * (m_BarWidth + chart.getSeriesSpacing())));
			
			int cy = (int) (chartGraphingArea.getMaxY() - yv);

			p.x = cx;
			p.y = cy;
		}
		else
		{
			int cy = (int) (chartGraphingArea.y + 
					OFFSET_TO_FIRST_BAR_ELEMENT + domainElementIndex * domainScaling + (float) m_BarWidth * 0.5f);
			
			cy += ((lineIndex * (m_BarWidth + chart.getSeriesSpacing())));
			
			int cx = chartGraphingArea.x + yv;

			p.x = cx;
			p.y = cy;
		}
	}
	
	/**
	 * Calculates the scaling factor for the domain axis for the current
	 * chart configuration.
	 * 
	 * @return float
	 * 		Domain scaling value.
	 */
	@Override
	public float calculateDomainScaling()
	{
		IBarChart chart = (IBarChart) this.getChart();
		
		// Get the chart model.
		IChartModel chartModel = m_Chart.getChartModel();
		
		int numDataPoints = chartModel.getNumDataPoints();
		int numSeries = chartModel.getNumChannels();
		
		float domainScaling = 0.0f;
		int domainDataRange = 0, displayRange = 0;
		
		Rectangle chartGraphingArea = getChartGraphingArea();
		
		// The domain runs along the width for vertical bars and along the height otherwise.
		if( m_Chart.getOrientation() == IChart.ChartOrientation.CHART_ORIENTATION_VERTICAL )
		{
			displayRange = chartGraphingArea.width;
		}
		else
		{
			// For Horizontal Bar charts, we use the height of the chart to determine
			// domain scaling.
			displayRange = chartGraphingArea.height;
		}

		// Numerator of the calculation consists of the display range, our offset to
		// the start of the first data point, as well as the separation between each
		// series data group.
		m_BarWidth = 
			(displayRange - 
				OFFSET_TO_FIRST_BAR_ELEMENT - 
				(chart.getSeriesSpacing() * (numSeries - 1)) * 
				numDataPoints);
		
		// Denominator of the calculation consists of:
		//
		// 	* Total number of series elements
		//  * Total element separation factor 
		m_BarWidth /= (((numDataPoints * numSeries) + (numDataPoints - 1)));
		
		// Example: displayRange 404, 4 data points, 3 series and spacing 2 give (404 - 4 - 2 * 2 *
		// 4) / (12 + 3) = 384 / 15 = 25 by integer division.
		if( m_BarWidth < 1 )
		{
			// Clamping keeps bars at least one pixel wide when the area is too small for the
			// computed width.
			m_BarWidth = 1;
		}
		
		// Our domain element width is dependent on the number of
		// series displayed for the selected  domain element.
		m_DomainElementSpacing = m_BarWidth;
		
		// Group pitch covers all bars, the gaps between them and one bar-width gap to the next
		// group: 25 * 3 + 2 * 2 + 25 = 104.
		int domainElementWidth = 
			(m_BarWidth * numSeries) + 
			((numSeries - 1) * chart.getSeriesSpacing()) + 
			m_DomainElementSpacing;
		
		domainScaling = (float) domainElementWidth;

		return domainScaling;
	}

	/**
	 * Draws each bar as a rectangle from its top at the data point down to the bottom edge,
	 * centred on the computed x. Series are drawn in index order, and the recorded element's
	 * reference point is the top centre of the bar.
	 */
	private void _renderVericalBarChart(Graphics2D g2d)
	{
		IChart chart = getChart();
		
        IChartModel chartModel = chart.getChartModel();
        
		float[][][] lineProfiles = chartModel.getLineProfiles();
		int seriesCount = chartModel.getNumChannels();
        BarChartRenderer chartRenderer = ( BarChartRenderer ) chart.getChartRenderer();

		Rectangle chartGraphingArea = chartRenderer.getChartGraphingArea();

        chartRenderer.renderChartComponents( g2d, chartGraphingArea );
        
		Point p = new Point();

		for( int lineIndex = 0; lineIndex < seriesCount; lineIndex++ )
		{
			Color seriesColor = chart.getSeriesColor( lineIndex );
			g2d.setColor( seriesColor );

			int len = lineProfiles[ lineIndex ][ 0 ].length;
			
			int x = 0, y = 0, width = 0, height = 0;
			
			for( int i = 0; i < len; i++ )
			{
				calculateDataPixelPosition( 
					p, 
					i, 
					lineIndex );

				x = p.x - (m_BarWidth / 2);
				y = p.y;
				
				width = m_BarWidth;
				// Height is the distance from the scaled value to the baseline.
				height = (int) (chartGraphingArea.getMaxY() - p.y);
				
				if( chart.isShowingChartElements() )
				{
					g2d.fillRect( x, y, width, height );
				}

				chart.addChartElement( 
					new ChartElement( 
						new Rectangle( x, y, width, height ),
						seriesColor, 
						i, 
						lineIndex, 
						0, 
						i + 1, 
						lineProfiles[ lineIndex ][ 0 ][ i ],
						x + (width / 2),
						y ) );
			}
		}
		
		
		chartRenderer.renderAnalysisTools( g2d, chartGraphingArea );

		// Render the legend if necessary.
        chartRenderer.renderLegend( g2d, chartGraphingArea );
	}
	
	/**
	 * Draws each bar from the left edge of the graphing area out to the data point, centred on the
	 * computed y; the recorded element's reference point is the middle of the bar's right end.
	 */
	private void _renderHorizontalBarChart(Graphics2D g2d)
	{
		IChart chart = getChart();
		
        IChartModel chartModel = chart.getChartModel();
        
		float[][][] lineProfiles = chartModel.getLineProfiles();
		int seriesCount = chartModel.getNumChannels();
        BarChartRenderer chartRenderer = ( BarChartRenderer ) chart.getChartRenderer();

		Rectangle chartGraphingArea = chartRenderer.getChartGraphingArea();

        chartRenderer.renderChartComponents( g2d, chartGraphingArea );
        
		Point p = new Point();

		for( int lineIndex = 0; lineIndex < seriesCount; lineIndex++ )
		{
			Color seriesColor = chart.getSeriesColor( lineIndex );
			g2d.setColor( seriesColor );

			int len = lineProfiles[ lineIndex ][ 0 ].length;
			
			int x = 0, y = 0, width = 0, height = 0;
			
			for( int i = 0; i < len; i++ )
			{
				calculateDataPixelPosition( 
					p, 
					i, 
					lineIndex );

				x = chartGraphingArea.x;
				y = p.y - (m_BarWidth / 2);
				
				width = p.x - chartGraphingArea.x;
				height = m_BarWidth;
				
				if( chart.isShowingChartElements() )
				{
					g2d.fillRect( x, y, width, height );
				}

				chart.addChartElement( 
					new ChartElement( 
						new Rectangle( x, y, width, height ),
						seriesColor, 
						i, 
						lineIndex, 
						0, 
						i + 1, 
						lineProfiles[ lineIndex ][ 0 ][ i ],
						x + width,
						y + (height / 2)) );
			}
		}
		
		chartRenderer.renderAnalysisTools( g2d, chartGraphingArea );

		// Render the legend if necessary.
        chartRenderer.renderLegend( g2d, chartGraphingArea );
	}

	/**
	 * Returns the pixel coordinate along the domain axis (x for vertical, y otherwise) at the
	 * centre of a group, found by locating the base of the middle bar or bars.
	 */
	@Override
	public int getDomainLabelPosition( int domainElementIndex )
	{
		int label = 0, yPos = 0;
		Point p = new Point();
		int seriesCount = getChart().getChartModel().getNumChannels();
		// The low bit tells whether the series count is odd.
		int axis = (seriesCount & 0x01);
		
		if( axis == 1 )
		{
			// With an odd count the middle bar is the centre, e.g. 3 series use index 1.
			calculateValuePixelPosition( 
				p, 
				domainElementIndex, 
				seriesCount / 2, 
				0.0f );
			
			if( m_Chart.getOrientation() == IChart.ChartOrientation.CHART_ORIENTATION_VERTICAL )
			{
				label = p.x;
			}
			else
			{
				label = p.y;
			}
		}
		else
		{
			// With an even count the centre lies between bars seriesCount/2 - 1 and seriesCount/2,
			// e.g. bars 1 and 2 of 4.
			int seriesIndex = seriesCount / 2;
			
			calculateValuePixelPosition( p, domainElementIndex, seriesIndex, 0.0f );			

			if( m_Chart.getOrientation() == IChart.ChartOrientation.CHART_ORIENTATION_VERTICAL )
			{
				yPos = p.x;
				calculateValuePixelPosition( p, domainElementIndex, seriesIndex - 1, 0.0f );
				
				// Midpoint of the two bar centres, e.g. 174 and 147 give 147 + 27 / 2 = 147 + 13 =
				// 160 with integer division.
				label = p.x + ((yPos-p.x) / 2);
			}
			else
			{
				yPos = p.y;
				calculateValuePixelPosition( p, domainElementIndex, seriesIndex - 1, 0.0f );
				
				label = p.y + ((yPos-p.y) / 2);
			}
		}
		
		return label;
	}
}
