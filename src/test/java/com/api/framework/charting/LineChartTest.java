/*
 * Checks that LineChart paints one chart element per data point of each line profile in its model,
 * and that its hit test finds those elements by pixel. It also checks that the trend line refits
 * when the data changes, when trend lines are switched on, and when the chart model is replaced.
 * DefaultTrendLineModel is checked on its own for its formula text. Elements exist only after
 * paint, so each hit-test case first paints into an image of the chart's size.
 */
package com.api.framework.charting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.api.framework.charting.model.DefaultChartModel;
import com.api.framework.charting.trendline.DefaultTrendLineModel;
import com.api.framework.charting.trendline.ITrendLine;
import com.api.framework.charting.types.linechart.LineChart;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.Test;

/** The line profile chart: drawing a model, hit testing its points and the trend line. */
public class LineChartTest
{
	@Test
	public void drawsEachPointOfEachSeries()
	{
		DefaultChartModel model = new DefaultChartModel();
		LineChart chart = new LineChart(model);
		chart.setSize(400, 300);
		// Two series of three values each; the float[][][] is series, then profile, then values.
		model.setLineProfiles(new float[][][] { { { 1f, 5f, 3f } }, { { 2f, 2f, 2f } } });

		BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		chart.paint(g);
		g.dispose();

		// 2 series × 3 points = 6 elements. They are counted across series, and series 1 keeps its
		// own three.
		assertEquals(6, chart.getChartElements().size());
		assertEquals(3, chart.getChartSeriesElements(1).size());
		// The top-left corner lies outside the graphing area, so no point can be hit there.
		assertNull(chart.getChartElementAt(0, 0));
	}

	@Test
	public void trendLineFollowsAReplacedModel()
	{
		DefaultChartModel first = new DefaultChartModel();
		LineChart chart = new LineChart(first);
		ITrendLine trend = chart.getTrendLine();
		trend.setShowingTrendLines(true);

		DefaultChartModel second = new DefaultChartModel();
		chart.setChartModel(second);
		second.setLineProfiles(new float[][][] { { { 1f, 3f, 5f } } });
		// The values 1, 3, 5 at x = 0, 1, 2 fit y = 2x + 1. The data was set on the new model
		// after setChartModel, so the chart must be listening to the replacement model.
		assertEquals(2.0, trend.getTrendLineModel().getSlope(0), 1e-6);
		assertEquals(1.0, trend.getTrendLineModel().getYIntercept(0), 1e-6);

		DefaultTrendLineModel m = new DefaultTrendLineModel(1);
		m.setSlope(0, 2);
		m.setYIntercept(0, -1.5);
		// A negative intercept is written with a minus sign instead of "+ -1.5".
		assertEquals("y = 2x - 1.5", m.getFormula(0));
		// A fresh model holds no data points for a series until data is fitted.
		assertTrue(m.getDataPoints(0) == null);
	}

	@Test
	public void aSinglePointIsDrawnAtTheStartOfTheGraphingArea()
	{
		DefaultChartModel model = new DefaultChartModel();
		LineChart chart = new LineChart(model);
		chart.setSize(400, 300);
		model.setLineProfiles(new float[][][] { { { 4f } } });

		BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		chart.paint(g);
		g.dispose();

		// The graphing area is known only after the paint above.
		Rectangle area = chart.getChartRenderer().getChartGraphingArea();
		Point p = new Point();
		chart.getChartRenderer().calculateDataPixelPosition(p, 0, 0);
		// A lone point has no spread in x, so it must sit at the left edge of the graphing area,
		// at the pixel row that the renderer computes for its value.
		assertNotNull(chart.getChartElementAt(area.x, p.y));
	}

	@Test
	public void trendLineIsComputedForTheDataShownWhenTurnedOnOrWhenTheModelIsReplaced()
	{
		DefaultChartModel first = new DefaultChartModel();
		first.setLineProfiles(new float[][][] { { { 1f, 3f, 5f } } });
		LineChart chart = new LineChart(first);
		ITrendLine trend = chart.getTrendLine();

		// the data changes while the trend line is hidden
		first.setLineProfiles(new float[][][] { { { 5f, 3f, 1f } } });
		trend.setShowingTrendLines(true);
		// The refit at switch-on uses the current data 5, 3, 1, which gives slope -2, instead of
		// the data present when the chart was built.
		assertEquals(-2.0, trend.getTrendLineModel().getSlope(0), 1e-6);

		// the new model holds its data before it is set
		DefaultChartModel second = new DefaultChartModel();
		second.setLineProfiles(new float[][][] { { { 0f, 1f, 2f, 3f } } });
		chart.setChartModel(second);
		// The values 0, 1, 2, 3 give slope 1. Replacing the model must refit at once, even though
		// no change event comes from the already-filled model.
		assertEquals(1.0, trend.getTrendLineModel().getSlope(0), 1e-6);
	}
}
