/*
 * Builds a continuous heat-map scale from a colour map. The constructor samples STOPS evenly
 * spaced entries of the map's RGB table, adds each entry as a colour stop at its fraction, and
 * then places the scale on the view. _colorTable is shared with ValueMarkerScale, so both scales
 * resolve map names the same way.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.scripting.impl.IJyHeatMapScale;
import com.api.scripting.impl.JyHeatMapScale;
import com.api.tools.color.ColorMapManager;
import com.api.tools.color.ColorMapModel;

import java.awt.Color;
import java.awt.Component;

/**
 * The colour bar of a heat map with a spectrum of values: the colours of the named colour map
 * from the lowest value (fraction 0) to the highest (fraction 1), titled with the map type. It is
 * placed centred near the bottom of the view it is drawn on (or at its right edge, when
 * vertical).
 */
public class ValueColorScale extends JyHeatMapScale {

	/** Number of colour stops taken from the colour map. */
	private static final int STOPS = 11;

	public ValueColorScale(Component view, IJyHeatMapScale.Style style, IJyHeatMapScale.Orientation orientation,
			String mapType, String colorMapName) {
		super(style, orientation);
		setMainLabel(mapType);
		int[] rgb = _colorTable(colorMapName);
		for (int i = 0; i < STOPS; i++) {
			// With 11 stops the fractions are 0, 0.1, ..., 1. For a 256-entry table, fraction 0.5
			// picks index round(0.5 × 255) = 128, and fraction 1 picks the last index, 255.
			float fraction = i / (float) (STOPS - 1);
			int index = Math.round(fraction * (rgb.length - 1));
			addColor(fraction, new Color(rgb[index]));
		}
		ScalePlacement.place(this, view, orientation);
	}

	/** The named colour map's table; the default colour map when there is no map of that name. */
	static int[] _colorTable(String colorMapName) {
		ColorMapModel model = ColorMapManager.getSharedInstance().getColorMap(colorMapName);
		return ((model != null) ? model : ColorMapManager.getDefaultColorMap()).getColorMap();
	}

}
