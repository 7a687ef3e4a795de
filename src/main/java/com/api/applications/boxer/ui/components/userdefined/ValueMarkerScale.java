/*
 * Builds a discrete legend lazily. The constructor only resolves the colour table and places the
 * scale; each getColor call with a value not seen before adds a colour stop and a label. m_Colors
 * remembers each value's colour in insertion order, so repeated calls give the same colour and add
 * nothing.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.scripting.impl.IJyHeatMapScale;
import com.api.scripting.impl.JyHeatMapScale;

import java.awt.Color;
import java.awt.Component;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The legend of a heat map of whole-number classes: each distinct value gets its own colour from
 * the named colour map and a marker with its value on the scale, in the order the values are
 * first met. A missing value (Integer.MAX_VALUE) is grey and has no marker.
 */
public class ValueMarkerScale extends JyHeatMapScale {

	/** The colour for a well without a value. */
	public static final Color NO_VALUE_COLOR = Color.GRAY;

	/** Markers lie a tenth of the scale apart; the eleventh and later values share the last. */
	private static final int MAX_MARKERS = 11;

	private final int[] m_ColorTable;
	private final Map<Integer, Color> m_Colors = new LinkedHashMap<Integer, Color>();

	public ValueMarkerScale(Component view, IJyHeatMapScale.Style style, IJyHeatMapScale.Orientation orientation,
			String mapType, String colorMapName) {
		super(style, orientation);
		setMainLabel(mapType);
		m_ColorTable = ValueColorScale._colorTable(colorMapName);
		ScalePlacement.place(this, view, orientation);
	}

	/**
	 * The colour of a value. A value not met before is given the next colour of the colour map
	 * (spread over the map in steps of a tenth) and a marker on the scale.
	 */
	public Color getColor(Integer value) {
		if (value == null || value.intValue() == Integer.MAX_VALUE) {
			return NO_VALUE_COLOR;
		}
		Color color = m_Colors.get(value);
		if (color == null) {
			// The n-th new value, counting from 0, sits at fraction n/10. From the eleventh value
			// on, n is held at 10, so all of those share the last colour at fraction 1.
			int n = Math.min(m_Colors.size(), MAX_MARKERS - 1);
			float fraction = n / (float) (MAX_MARKERS - 1);
			// For a 256-entry table, the third value (n = 2, fraction 0.2) takes index round(0.2 ×
			// 255) = 51.
			color = new Color(m_ColorTable[Math.round(fraction * (m_ColorTable.length - 1))]);
			m_Colors.put(value, color);
			addColor(fraction, color);
			addLabel(fraction, String.valueOf(value));
		}
		return color;
	}

}
