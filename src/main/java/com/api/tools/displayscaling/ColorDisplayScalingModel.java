/*
 * Adds to the per-channel display scaling a channel combination mode and, for each of up to
 * MAX_CHANNELS channels, a cached enabled flag and color. updateRGBFromImageCanvas copies channel
 * state from the image into the cache, refresh pushes the cached colors back to the image, and
 * copyFrom takes the mode and the cache from another model. Listeners hear of changes through the
 * inherited fireDisplayScalingEvent: a color map event from refresh, and a min/max/gamma event
 * when ranges are reset.
 */
package com.api.tools.displayscaling;

import com.api.applications.boxer.ui.datareview.models.ColorImageWavelengthColorMapSetupCachedState;
import com.api.image.FiveDImage;

import java.awt.Color;

/**
 * Display scaling of a color (multi channel) image. Besides the per channel scaling it keeps
 * how the channels are combined (MODE) and, for the RGB setup controls, the enabled state and
 * color of each channel.
 */
public class ColorDisplayScalingModel extends DisplayScalingModel
{
	public enum MODE
	{
		/** Every enabled channel is blended in its color. */
		BLENDED_MODE,
		/** Only the selected channel is shown. */
		SINGLE_CHANNEL_MODE
	}

	private MODE m_Mode = MODE.BLENDED_MODE;
	private boolean m_ResetColors;
	private final boolean m_ColorMerge;
	/**
	 * One slot per possible channel, created up front so the loops never meet a null entry.
	 */
	private final ColorImageWavelengthColorMapSetupCachedState[] m_RGBCachedState = new ColorImageWavelengthColorMapSetupCachedState[FiveDImage.MAX_CHANNELS];

	/** @param colorMerge whether the channels are merged into one color image. */
	public ColorDisplayScalingModel(String name, boolean colorMerge)
	{
		super(name);
		m_ColorMerge = colorMerge;

		for (int c = 0; c < m_RGBCachedState.length; ++c) {
			m_RGBCachedState[c] = new ColorImageWavelengthColorMapSetupCachedState();
		}
	}

	public void setMode(MODE mode)
	{
		m_Mode = mode;
	}

	/** Asks the next refresh to give every channel its wavelength color again. */
	public void setResetColors(boolean reset)
	{
		m_ResetColors = reset;
	}

	/** The enabled state and color of each channel as the setup controls show them. */
	public ColorImageWavelengthColorMapSetupCachedState[] getRGBCachedState()
	{
		return m_RGBCachedState;
	}

	/**
	 * Gives the image the channel colors of the setup controls (the enabled channels are set on
	 * the image by the controls themselves) and tells the listeners.
	 */
	public void refresh()
	{
		final FiveDImage image = get5DImage();

		if (image == null) {
			return;
		}
		// The loops stop at the smaller of the image's channel count and the cache size, so a 3
		// channel image touches only slots 0 to 2.
		for (int c = 0; c < image.getNumChannels() && c < FiveDImage.MAX_CHANNELS; ++c) {
			// A channel with no cached color keeps its current image color.
			if (m_RGBCachedState[c].getColor() != null) {
				image.setAssignedChannelColor(c, m_RGBCachedState[c].getColor());
			}
		}
		// The image is told once, after all colors are set, and then the listeners get a color map
		// change.
		image.triggerChannelColorChange();
		fireDisplayScalingEvent(DisplayScalingEvent.DisplayScalingEventType.EVENT_COLORMAP_CHANGE);
	}

	/**
	 * Takes the channel states of the setup controls from the image (the one the image canvas
	 * shows); after setResetColors(true) the channels first get their primary color from their
	 * wavelength (see getRedGreenOrBlueForWavelength). With updateRangeLevel the display range of
	 * each enabled channel is also reset to its intensity range.
	 */
	public void updateRGBFromImageCanvas(boolean updateRangeLevel)
	{
		final FiveDImage image = get5DImage();

		if (image == null) {
			return;
		}
		for (int c = 0; c < image.getNumChannels() && c < FiveDImage.MAX_CHANNELS; ++c) {
			// The reset writes the wavelength color as both the assigned and the default color
			// before the cache reads it back, so the cache holds the new color.
			if (m_ResetColors) {
				final Color color = getRedGreenOrBlueForWavelength(c, image.getChannelWavelength(c));
				image.setAssignedChannelColor(c, color);
				image.setDefaultChannelColor(c, color);
			}
			m_RGBCachedState[c].setEnabled(image.isChannelEnabled(c));
			m_RGBCachedState[c].setColor(image.getAssignedChannelColor(c));

			if (updateRangeLevel && image.isChannelEnabled(c)) {
				// Ranges come from each channel's intensities over all Z sections; the single
				// min/max/gamma event for all channels is fired after the loop.
				setDisplayMinMax(c, image.getChannelAllZsMinInten(c), image.getChannelAllZsMaxInten(c), false);
			}
		}
		if (m_ResetColors) {
			// The reset happens once: the flag is cleared after use, so later updates keep the
			// colors the user has chosen.
			m_ResetColors = false;
			image.triggerChannelColorChange();
		}
		if (updateRangeLevel) {
			fireDisplayScalingEvent(DisplayScalingEvent.DisplayScalingEventType.EVENT_SCALING_MIN_MAX_GAMMA_CHANGE);
		}
	}

	/**
	 * Takes the scaling of source and, from a color model, its mode and channel states, which
	 * notify also gives the image (see refresh).
	 */
	@Override
	public void copyFrom(DisplayScalingModel source, boolean notify)
	{
		// The inherited scaling is copied first; the channel part applies only when source is also
		// a color model.
		super.copyFrom(source, notify);

		if (source instanceof ColorDisplayScalingModel) {
			final ColorDisplayScalingModel color = (ColorDisplayScalingModel) source;
			m_Mode = color.m_Mode;

			// Values are copied into this model's own state objects rather than sharing the
			// source's objects, so later edits to one model do not reach the other.
			for (int c = 0; c < m_RGBCachedState.length; ++c) {
				m_RGBCachedState[c].setEnabled(color.m_RGBCachedState[c].getEnabled());
				m_RGBCachedState[c].setColor(color.m_RGBCachedState[c].getColor());
			}
			if (notify) {
				refresh();
			}
		}
	}

	/**
	 * Red, green or blue for a wavelength in nm (blue below 500, green below 560, red up to 820).
	 * Without a wavelength the channel index cycles blue, green, red.
	 */
	public static Color getRedGreenOrBlueForWavelength(int channelIndex, int wavelength)
	{
		// For example, 488 gives blue, 532 green and 640 red; 0 or 900 fall back to the channel
		// index, so channel 4 gives green.
		if (wavelength >= 380 && wavelength < 820) {
			if (wavelength < 500) {
				return Color.blue;
			}
			return wavelength < 560 ? Color.green : Color.red;
		}
		// floorMod keeps a negative index in 0 to 2, so -1 gives red.
		switch (Math.floorMod(channelIndex, 3)) {
		case 0:
			return Color.blue;
		case 1:
			return Color.green;
		default:
			return Color.red;
		}
	}
}
