/*
 * Builds a ValueMarkerScale on the automatic colour map and a ValueColorScale on the monochrome
 * map, each on a bare JPanel. For the marker scale, it checks that each class value keeps one
 * colour, that different values get different colours, and that only the values asked for become
 * labels, in the order asked. For the colour scale, it checks that the spectrum has 11 stops from
 * position 0 in black to position 1 in white.
 */
package com.api.applications.boxer.ui.components.userdefined;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.api.scripting.impl.IJyHeatMapScale;
import com.api.tools.color.ColorMapManager;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import org.junit.Test;

/** The heat map legends: a class value keeps its colour and marker; a spectrum spans the map. */
public class HeatMapScalesTest
{
	@Test
	public void eachClassValueKeepsOneColourAndGetsOneMarker()
	{
		ValueMarkerScale scale = new ValueMarkerScale(new JPanel(), IJyHeatMapScale.Style.MARKERS,
			IJyHeatMapScale.Orientation.HORIZONTAL, "Class", ColorMapManager.AUTO_COLOR_HDR);
		Color three = scale.getColor(3);
		Color seven = scale.getColor(7);
		assertEquals(three, scale.getColor(3));
		assertNotEquals(three, seven);
		// Integer.MAX_VALUE gets the no-value colour and adds no label, since the labels below
		// hold only 3 and 7.
		assertEquals(ValueMarkerScale.NO_VALUE_COLOR, scale.getColor(Integer.MAX_VALUE));

		List<String> labels = new ArrayList<String>();
		for (Map.Entry<Float, String> label : scale.getLabels()) {
			labels.add(label.getKey() + "=" + label.getValue());
		}
		// Labels are keyed by a float position, 0.0 for the first value asked and 0.1 for the
		// second, with the value as text. The colours list holds two entries to match.
		assertEquals(List.of("0.0=3", "0.1=7"), labels);
		assertEquals(2, scale.getColors().size());
	}

	@Test
	public void spectrumRunsFromTheFirstToTheLastColourOfTheMap()
	{
		ValueColorScale scale = new ValueColorScale(new JPanel(), IJyHeatMapScale.Style.COLOR_BAR,
			IJyHeatMapScale.Orientation.HORIZONTAL, "Mean Intensity", ColorMapManager.MONOCHROME);
		List<Map.Entry<Float, Color>> colors = new ArrayList<Map.Entry<Float, Color>>(scale.getColors());
		assertEquals(11, colors.size());
		assertEquals(0f, colors.get(0).getKey(), 0f);
		assertEquals(Color.BLACK, colors.get(0).getValue());
		// The 11th stop, index 10, is the last one, at position 1.
		assertEquals(1f, colors.get(10).getKey(), 0f);
		assertEquals(Color.WHITE, colors.get(10).getValue());
		assertEquals("Mean Intensity", scale.getMainLabel());
	}
}
