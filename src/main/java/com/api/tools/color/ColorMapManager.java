/*
 * Builds the two 256-entry color maps once, in the constructor of a lazily created shared
 * instance, and hands out the same map objects by name. Per-channel requests get their own copy,
 * cached under the name plus the channel, so each channel's map is a separate object.
 * getDefaultColorMap looks at the preference only when an application is running.
 */
package com.api.tools.color;

import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.framework.applications.BaseApplication;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The color maps of the viewers: "Monochrome" (black to white) and "Auto Color HDR" (a
 * rainbow from dark blue through green and yellow to red, with white at the top level to mark
 * saturation).
 */
public class ColorMapManager
{
	public static final String MONOCHROME = "Monochrome";
	public static final String AUTO_COLOR_HDR = "Auto Color HDR";

	private static ColorMapManager s_Instance;

	private final Map<String, ColorMapModel> m_ColorMaps = new LinkedHashMap<String, ColorMapModel>();
	/**
	 * Kept apart from the base maps, so per-channel copies never replace what getColorMap(name)
	 * returns.
	 */
	private final Map<String, ColorMapModel> m_ChannelColorMaps = new LinkedHashMap<String, ColorMapModel>();

	private ColorMapManager()
	{
		final int[] mono = new int[256];
		final int[] hdr = new int[256];

		for (int i = 0; i < 256; ++i) {
			// Gray level i packs the same value into red, green and blue.
			mono[i] = (i << 16) | (i << 8) | i;
			// Hue from 240 degrees (blue) at 0 down to 0 degrees (red) at 254.
			hdr[i] = Color.HSBtoRGB((2f / 3f) * (1f - i / 254f), 1f, 0.5f + 0.5f * i / 255f) & 0xFFFFFF;
		}
		// Index 255 is overwritten with white, so the top level marks saturation instead of
		// showing the hue the loop computed.
		hdr[255] = 0xFFFFFF;
		m_ColorMaps.put(MONOCHROME, new ColorMapModel(MONOCHROME, mono));
		m_ColorMaps.put(AUTO_COLOR_HDR, new ColorMapModel(AUTO_COLOR_HDR, hdr));
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance.
	 */
	public static synchronized ColorMapManager getSharedInstance()
	{
		if (s_Instance == null) {
			s_Instance = new ColorMapManager();
		}
		return s_Instance;
	}

	/** The color map of that name, or null. */
	public ColorMapModel getColorMap(String name)
	{
		return m_ColorMaps.get(name);
	}

	/**
	 * The copy of the named color map kept for one channel, named "<name> <channel>", made on
	 * first use; null when there is no map of that name.
	 */
	public synchronized ColorMapModel getColorMap(String name, String channel)
	{
		final ColorMapModel base = m_ColorMaps.get(name);

		if (base == null) {
			return null;
		}
		// For example, Auto Color HDR for channel 2 is cached as "Auto Color HDR 2".
		final String channelName = name + " " + channel;
		ColorMapModel model = m_ChannelColorMaps.get(channelName);

		if (model == null) {
			// The copy keeps the base's display name, so it shows like the base in a combo box,
			// and it gets its own copy of the color array.
			model = new ColorMapModel(channelName, base.getDisplayName(), base.getColorMap());
			m_ChannelColorMaps.put(channelName, model);
		}
		return model;
	}

	/**
	 * The map the viewers start with: the running application's Default Display Method preference,
	 * else monochrome.
	 */
	public static ColorMapModel getDefaultColorMap()
	{
		// Without a running application the preference is not read; a preferred name with no map
		// also falls back to monochrome.
		ColorMapModel map = (BaseApplication.getInstance() == null) ? null
				: getSharedInstance().getColorMap(PreferenceConfigInfo.getSharedInstance().getUserDefaultColorMapName());
		return map != null ? map : getMonochromeColorMap();
	}

	public static ColorMapModel getMonochromeColorMap()
	{
		return getSharedInstance().getColorMap(MONOCHROME);
	}
}
