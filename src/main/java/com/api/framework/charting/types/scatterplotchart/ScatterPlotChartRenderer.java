/*
 * Draws a scatter plot and records a hit-test element for every data point it places. renderChart
 * first draws the chart's own components into the graphing area. It then walks each channel's
 * points, converting each to a pixel position and optionally filling a dot in the series colour.
 * It registers a ChartElement covering each dot, whether or not the dot was painted. Analysis
 * tools and the legend are drawn last, so they sit on top of the data.
 */
package com.api.framework.charting.types.scatterplotchart;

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
 * Scatter plot renderer.
 */
public class ScatterPlotChartRenderer  extends AbstractChartRenderer {

	/**
	 * Constructor.
	 * 
	 * @param measuredObject
	 */
	public ScatterPlotChartRenderer(IChart measuredObject) {
		super(measuredObject);
	}

	@Override
	public void renderChart(Graphics2D g2d) {
		Point point = new Point();
		Color seriesColor;
		float[][][] lineProfiles;
		int length;
		
		IScatterPlotChart scatterPlotChartObject = (IScatterPlotChart) getChart();
		IChartModel model = scatterPlotChartObject.getChartModel();
		lineProfiles = model.getLineProfiles();
		 
		int numChannels = model.getNumChannels();
	 
		IChartRenderer chartRenderer = scatterPlotChartObject.getChartRenderer();
		Rectangle rect = chartRenderer.getChartGraphingArea();

		// Render the chart components
		//
		chartRenderer.renderChartComponents(g2d, rect);
		
		// Render the data
		//
		Stroke prevStroke = g2d.getStroke();
		
		int elemSize = scatterPlotChartObject.getDotSize(); 
		// Integer division centres the dot: a size of 5 gives a radius of 2, so the dot spans x-2
		// to x+2, which is five pixels.
		int elemRadius = elemSize/2; 
		 
		for(int ch=0; ch < numChannels; ch++) { 
			seriesColor = scatterPlotChartObject.getSeriesColor(ch); 
			g2d.setColor( seriesColor); 
			// The point count for a channel is taken from the first row of its line profile, and
			// the same row supplies each element's value below.
			length = lineProfiles[ch][0].length; 

			for (int pi = 0; pi < length; pi++) { 
				calculateDataPixelPosition(point, pi, ch); 
				// Only the painting depends on this flag; the overlay element below is still built
				// and added for every point, so hit-testing works even when dots are hidden.
				if(scatterPlotChartObject.isShowingChartElements()) { 
					g2d.fillOval(point.x - elemRadius, point.y - elemRadius, elemSize, elemSize); 
				}

				// define the overlay element surrounding the rendered point 
				//
				Ellipse2D.Float ellipsePoint = new Ellipse2D.Float(point.x - elemRadius, point.y - elemRadius, elemSize, elemSize); 
 
				// The element receives both the zero-based point index pi and pi+1, along with the
				// data value and the pixel centre.
				ChartElement chartElement = new ChartElement(ellipsePoint, seriesColor, pi, ch, 
						0, pi+1, lineProfiles[ch][0][pi],
						point.x, point.y); 

				scatterPlotChartObject.addChartElement(chartElement); 
			}
		}
 
		g2d.setStroke(prevStroke); 
 
		// Graphics2D paints later calls over earlier ones, so drawing tools and legend after the
		// data keeps them above the dots.
		chartRenderer.renderAnalysisTools(g2d, rect); 
 
		// render the legend
		//
		chartRenderer.renderLegend(g2d, rect); 
	}
}
