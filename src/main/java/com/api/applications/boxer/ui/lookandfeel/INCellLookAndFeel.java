/*
 * Extends Metal so that, once installed, its initComponentDefaults adds six colour entries under
 * the IUI keys on top of Metal's own defaults. IUIResources reads these keys through UIManager and
 * uses its own fallback colours when another look and feel leaves them out.
 */
package com.api.applications.boxer.ui.lookandfeel;

import java.awt.Color;

import javax.swing.UIDefaults;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * The application's default colour scheme. It is the Metal look and feel with the colours that
 * the IUI components and IUIResources read from the UI defaults.
 */
public class INCellLookAndFeel
	extends MetalLookAndFeel
{
	/** Keys of the defaults that the IUI classes read. */
	public static final String LINK_FOREGROUND = "IUI.linkForeground";
	public static final String LINK_DISABLED_FOREGROUND = "IUI.linkDisabledForeground";
	public static final String PLATE_GRAPHICS_COLOR = "IUI.plateGraphicsColor";
	public static final String BLUE_FOREGROUND = "IUI.blueForeground";
	public static final String GREEN_FOREGROUND = "IUI.greenForeground";
	public static final String STATUS_FOREGROUND = "IUI.statusForeground";

	@Override
	public String getName()
	{
		return "INCell";
	}

	@Override
	public String getID()
	{
		return "INCell";
	}

	@Override
	public String getDescription()
	{
		return "Default colour scheme of the application";
	}

	@Override
	protected void initComponentDefaults(UIDefaults table)
	{
		// Metal's defaults go in first, so the IUI entries add to the table rather than replace
		// it.
		super.initComponentDefaults(table);
		// ColorUIResource marks each value as coming from the look and feel, so Swing replaces it
		// on a change of look and feel while colours set directly by code stay.
		table.put(LINK_FOREGROUND, new ColorUIResource(new Color(0, 0, 192)));
		table.put(LINK_DISABLED_FOREGROUND, new ColorUIResource(Color.GRAY));
		table.put(PLATE_GRAPHICS_COLOR, new ColorUIResource(Color.BLACK));
		// Blue is the same 0,0,192 as the link foreground.
		table.put(BLUE_FOREGROUND, new ColorUIResource(new Color(0, 0, 192)));
		table.put(GREEN_FOREGROUND, new ColorUIResource(new Color(0, 128, 0)));
		table.put(STATUS_FOREGROUND, new ColorUIResource(Color.BLACK));
	}
}
