/*
 * Static helpers, never instantiated. Fonts are built from the current Label.font, or a 12-point
 * Dialog fallback, adjusted by a StandardFont's style, size change and monospace flag. Colours are
 * looked up in UIManager by key, each with a fixed fallback. filterIcon paints an icon into an
 * image and passes it through a filter that UIManager holds. chooseLookAndFeel installs the look
 * and feel named by the preferences' colour scheme. Every lookup reads UIManager at call time, so
 * results follow the installed look and feel and nothing is cached.
 */
package com.api.applications.boxer.ui.lookandfeel;

import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.ui.dialogs.ColorSchemeEntry;
import com.api.framework.util.Debug;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Fonts, colours and icon filters of the current colour scheme, and the choice of the scheme
 * itself. Values come from the UI defaults of the installed look and feel, with fixed fallbacks
 * for a look and feel that does not define them.
 */
public class IUIResources
{
	/**
	 * Fonts relative to the standard label font: M1 is one point smaller, P2 two points larger.
	 */
	public enum StandardFont
	{
		DEFAULT(Font.PLAIN, 0, false),
		DEFAULT_M1(Font.PLAIN, -1, false),
		DEFAULT_M2(Font.PLAIN, -2, false),
		BOLD(Font.BOLD, 0, false),
		BOLD_M1(Font.BOLD, -1, false),
		BOLD_P2(Font.BOLD, 2, false),
		MONOSPACE(Font.PLAIN, 0, true);

		/**
		 * Style constant from Font, points added to the base size, and whether the Monospaced
		 * family replaces the base family.
		 */
		private final int m_Style;
		private final int m_SizeDelta;
		private final boolean m_Monospace;

		StandardFont(int style, int sizeDelta, boolean monospace)
		{
			m_Style = style;
			m_SizeDelta = sizeDelta;
			m_Monospace = monospace;
		}
	}

	/**
	 * Colours looked up by UI-default key, each with the colour used when the installed look and
	 * feel has no entry for that key.
	 */
	public enum StandardColor
	{
		BLUE_FOREGROUND(INCellLookAndFeel.BLUE_FOREGROUND, new Color(0, 0, 192)),
		GREEN_FOREGROUND(INCellLookAndFeel.GREEN_FOREGROUND, new Color(0, 128, 0));

		private final String m_Key;
		private final Color m_Fallback;

		StandardColor(String key, Color fallback)
		{
			m_Key = key;
			m_Fallback = fallback;
		}
	}

	/**
	 * Used when the look and feel defines no Label.font.
	 */
	private static final Font FALLBACK_FONT = new Font(Font.DIALOG, Font.PLAIN, 12);

	private IUIResources()
	{
	}

	private static Font _getBaseFont()
	{
		Font font = UIManager.getFont("Label.font");
		return (font != null) ? font : FALLBACK_FONT;
	}

	private static Color _getColor(String key, Color fallback)
	{
		Color color = UIManager.getColor(key);
		return (color != null) ? color : fallback;
	}

	public static Font getStandardFont(StandardFont font)
	{
		// Example: with a 12-point Label.font, BOLD_P2 gives a 14-point bold font and DEFAULT_M2 a
		// 10-point plain one.
		return getCustomFont(font, _getBaseFont().getSize() + font.m_SizeDelta);
	}

	/**
	 * The family and style of the standard font at the given point size.
	 */
	public static Font getCustomFont(StandardFont font, int size)
	{
		// MONOSPACE keeps the requested style and size but uses the logical Monospaced family
		// instead of the label font's family.
		String family = font.m_Monospace ? Font.MONOSPACED : _getBaseFont().getFamily();
		return new Font(family, font.m_Style, size);
	}

	public static Color getStandardColor(StandardColor color)
	{
		return _getColor(color.m_Key, color.m_Fallback);
	}

	/**
	 * The colour of link-like text on the component: the link colour while it is enabled, the
	 * disabled link colour otherwise.
	 */
	public static Color getLinkColor(Component component)
	{
		// A null component is treated as enabled and gets the link colour.
		if (component == null || component.isEnabled()) {
			return _getColor(INCellLookAndFeel.LINK_FOREGROUND, new Color(0, 0, 192));
		}
		return _getColor(INCellLookAndFeel.LINK_DISABLED_FOREGROUND, Color.GRAY);
	}

	/**
	 * The colour of the plate outline, wells and labels drawn over images.
	 */
	public static Color getPlateGraphicsColor()
	{
		return _getColor(INCellLookAndFeel.PLATE_GRAPHICS_COLOR, Color.BLACK);
	}

	/**
	 * The icon passed through the image filter that the current scheme defines under the given
	 * name. A scheme that defines no such filter leaves the icon as it is.
	 */
	public static Icon filterIcon(Icon icon, String filterName)
	{
		// The filter is looked up by name on each call, so a scheme may supply one or not.
		// Anything that is not an ImageFilter, including no entry, leaves the icon unchanged.
		Object filter = UIManager.get(filterName);
		if (icon == null || !(filter instanceof ImageFilter)
			|| icon.getIconWidth() <= 0 || icon.getIconHeight() <= 0) {
			return icon;
		}
		BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		try {
			// The icon is painted with no component into a transparent ARGB image of its own size,
			// and the graphics are disposed even if painting throws.
			icon.paintIcon(null, g, 0, 0);
		} finally {
			g.dispose();
		}
		// The toolkit builds a new image from the painted pixels passed through the filter, and a
		// new ImageIcon wraps it; the given icon is not changed.
		Image filtered = Toolkit.getDefaultToolkit().createImage(
			new FilteredImageSource(image.getSource(), (ImageFilter) filter));
		return new ImageIcon(filtered);
	}

	/**
	 * Installs the colour scheme of the preferences (the default scheme when none is chosen) and
	 * updates the window's components to it.
	 *
	 * @throws IllegalStateException when the scheme's look and feel cannot be installed
	 */
	public static void chooseLookAndFeel(Component mainWindow)
	{
		// With no scheme chosen, the INCell look and feel is used.
		ColorSchemeEntry scheme = PreferenceConfigInfo.getSharedInstance().getColorScheme();
		String className = (scheme != null) ? scheme.getClassName() : INCellLookAndFeel.class.getName();
		try {
			UIManager.setLookAndFeel(className);
		} catch (Exception e) {
			// Any failure of setLookAndFeel, such as a missing class, is rethrown unchecked with
			// the class name, so callers need no catch.
			throw new IllegalStateException("Cannot install the look and feel " + className, e);
		}
		Debug.info("Look and feel: " + className);
		// Without a window only the UIManager setting changes; components already built keep their
		// old UI until they are updated.
		if (mainWindow != null) {
			SwingUtilities.updateComponentTreeUI(mainWindow);
		}
	}
}
