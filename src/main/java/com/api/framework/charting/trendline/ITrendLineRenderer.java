/*
 * Interface whose one call draws the trend lines of a chart onto the given graphics.
 */
package com.api.framework.charting.trendline;

import java.awt.Graphics2D;

/**
 * Draws the trend lines of a chart over its data.
 */
public interface ITrendLineRenderer
{
	public void renderTrendLines(Graphics2D g2d);
}
