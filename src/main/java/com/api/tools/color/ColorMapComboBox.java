/*
 * A combo box over the given color maps; each entry is shown by its toString, which is the display
 * name.
 */
package com.api.tools.color;

import java.util.Vector;

import javax.swing.JComboBox;

/**
 * A choice among color maps, shown by their names.
 */
public class ColorMapComboBox extends JComboBox<ColorMapModel>
{
	private static final long serialVersionUID = 1L;

	public ColorMapComboBox(Vector<ColorMapModel> colorMaps)
	{
		super(colorMaps);
	}

}
