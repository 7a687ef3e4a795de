/*
 * Defines the steps a chart uses to draw itself. LineChart first asks calculateChartSize for the
 * graphing area and stores it with setChartGraphingArea. It then computes the range and domain
 * scalings from that area, stores them, and only then calls renderChart. The scalings therefore
 * depend on the area being set first, and the finer render methods share the stored area and
 * scalings. When the model has no channels or no points, renderNoDataMessage is called instead and
 * none of the other steps run.
 */
package com.api.framework.charting.renderers;

import com.api.framework.charting.IChart;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Draws a chart. The chart asks its renderer for the graphing area and the scalings, then for the
 * drawing; renderers of the chart types share the drawing of the common parts.
 */
public interface IChartRenderer
{
	/**
	 * Set on every paint before the scalings are computed, so calculateRangeScaling and
	 * calculateDomainScaling work on the current area.
	 */
	public void setChartGraphingArea(Rectangle bounds);

	public Rectangle getChartGraphingArea();

	/**
	 * Returns whatever was last stored with setRangeScaling, which LineChart refreshes on every
	 * paint.
	 */
	public float getRangeScaling();

	public void setRangeScaling(float factor);

	public float getDomainScaling();

	public void setDomainScaling(float factor);

	/**
	 * Draws the whole chart: its components, the data, the analysis tools and the legend.
	 */
	public void renderChart(Graphics2D graphics);

	public void renderChartComponents(Graphics2D graphics, Rectangle boundingRectangle);

	public void renderAnalysisTools(Graphics2D graphics, Rectangle boundingRectangle);

	public void renderLegend(Graphics2D graphics, Rectangle boundingRectangle);

	/**
	 * The rectangle of the graphing area inside the chart's bounds, leaving room for labels and legend.
	 */
	public Rectangle calculateChartSize(Graphics2D graphics, IChart chart);

	/**
	 * Sets point to the pixel position of the data value at dataIndex of the channel.
	 */
	public void calculateDataPixelPosition(Point point, int dataIndex, int channelIndex);

	/**
	 * Sets point to the pixel position of yValue at dataIndex of the channel.
	 */
	public void calculateValuePixelPosition(Point point, int dataIndex, int channelIndex, float yValue);

	/**
	 * Pixels per range unit for the current graphing area and data.
	 */
	public float calculateRangeScaling();

	/**
	 * Pixels per domain step for the current graphing area and data.
	 */
	public float calculateDomainScaling();

	public void renderChartBackground(Graphics2D graphics, Rectangle boundingRectangle);

	public void renderChartBorder(Graphics2D graphics, Rectangle boundingRectangle);

	public void renderChartTitle(Graphics2D graphics, Rectangle boundingRectangle);

	/**
	 * Takes no rectangle, so it has to rely on the stored graphing area and domain scaling.
	 */
	public void renderDomainGridlines(Graphics2D graphics);

	public void renderRangeGridlines(Graphics2D graphics, Rectangle boundingRectangle);

	public void renderDomainGridlineLabels(Graphics2D graphics);

	public int getDomainLabelPosition(int labelIndex);

	public void renderRangeGridlineLabels(Graphics2D graphics, Rectangle boundingRectangle);

	public void renderDomainAxisLabel(Graphics2D graphics, Rectangle boundingRectangle);

	public void renderRangeAxisLabel(Graphics2D graphics, Rectangle boundingRectangle);

	public void renderDomainAxis(Graphics2D graphics, Rectangle boundingRectangle);

	public void renderRangeAxis(Graphics2D graphics, Rectangle boundingRectangle);

	/**
	 * LineChart calls this in place of every other step, after filling the background.
	 */
	public void renderNoDataMessage(IChart chart, Graphics2D graphics);

	/**
	 * With auto scaling the range follows the data maximum; without it, the range maximum value when one is set.
	 */
	public void setUsingRangeAutoScaling(boolean b);

	public boolean isUsingRangeAutoScaling();

	/**
	 * Together with setUsingRangeAutoScaling, this decides the top of the range axis.
	 */
	public void setRangeMaximumValue(float rangeMaxValue);

	public float getRangeMaximumValue();
}
