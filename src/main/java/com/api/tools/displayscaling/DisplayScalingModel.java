/*
 * Holds the display scaling of each channel of one image and tells the registered listeners
 * whenever it changes. Setters write into fixed arrays of FiveDImage.MAX_CHANNELS entries and then
 * call fireDisplayScalingEvent, which notifies the listeners and, for changes that alter the
 * picture, asks the attached ImageCanvas to render again. set5DImage fills the control ranges from
 * the image, and setImageCanvas links the canvas back so that its renderer reads the scaling from
 * here. The channel argument is used directly as an array index, so a channel outside
 * 0..MAX_CHANNELS-1 throws ArrayIndexOutOfBoundsException.
 */
package com.api.tools.displayscaling;

import com.api.image.FiveDImage;
import com.api.tools.color.ColorMapManager;
import com.api.tools.color.ColorMapModel;
import com.api.ui.components.ImageCanvas;

import java.util.Vector;

/**
 * How the intensities of each channel of an image are shown: the display minimum (shown
 * black), maximum (shown at full color) and gamma of each channel, the range the controls
 * offer (UI minimum and maximum), whether the range follows the image (auto scaling), the
 * channel being edited and the color map. A display minimum or maximum of NaN means the channel
 * is not scaled.
 */
public class DisplayScalingModel
{
	private final String m_Name;
	/**
	 * These arrays are indexed by channel number, and every channel starts at 0..65535 with gamma
	 * 1 until an image or a setter changes it.
	 */
	private final float[] m_DisplayMin = new float[FiveDImage.MAX_CHANNELS];
	private final float[] m_DisplayMax = new float[FiveDImage.MAX_CHANNELS];
	private final float[] m_DisplayGamma = new float[FiveDImage.MAX_CHANNELS];
	private final float[] m_UiMin = new float[FiveDImage.MAX_CHANNELS];
	private final float[] m_UiMax = new float[FiveDImage.MAX_CHANNELS];
	/**
	 * When true, the intensity range of a new image also becomes its display range; changing the
	 * flag itself only fires an event and redraws.
	 */
	private boolean m_AutoScaling = true;
	private int m_SelectedChannel;
	private FiveDImage m_5DImage;
	private ImageCanvas m_ImageCanvas;
	private ColorMapModel m_ColorMapModel = ColorMapManager.getDefaultColorMap();
	private final Vector<DisplayScalingListener> m_Listeners = new Vector<DisplayScalingListener>();

	public DisplayScalingModel(String name)
	{
		m_Name = name;

		for (int c = 0; c < FiveDImage.MAX_CHANNELS; ++c) {
			m_DisplayMin[c] = 0;
			m_DisplayMax[c] = 65535;
			m_DisplayGamma[c] = 1.0f;
			m_UiMin[c] = 0;
			m_UiMax[c] = 65535;
		}
	}

	/** Whether an image is set, so that the scaling acts on something. */
	public boolean isActionable()
	{
		return m_5DImage != null;
	}

	public FiveDImage get5DImage()
	{
		return m_5DImage;
	}

	/**
	 * Shows image: the controls' range of each channel becomes the image's intensity range, and
	 * with auto scaling so does its display range. Fires EVENT_NEW_IMAGE.
	 */
	public void set5DImage(FiveDImage image)
	{
		m_5DImage = image;

		if (image != null) {
			// Only channels the image has, and no more than the arrays hold, are updated; higher
			// channels keep their earlier ranges. Example: with auto scaling off and channel 0
			// spanning 12..4000, the UI range becomes 12..4000 while the display range stays as it
			// was.
			for (int c = 0; c < image.getNumChannels() && c < FiveDImage.MAX_CHANNELS; ++c) {
				m_UiMin[c] = image.getChannelAllZsMinInten(c);
				m_UiMax[c] = image.getChannelAllZsMaxInten(c);

				if (m_AutoScaling) {
					m_DisplayMin[c] = m_UiMin[c];
					m_DisplayMax[c] = m_UiMax[c];
				}
			}
		}
		// The event also fires for a null image, and this event type does not redraw the canvas.
		fireDisplayScalingEvent(DisplayScalingEvent.DisplayScalingEventType.EVENT_NEW_IMAGE);
	}

	public ImageCanvas getImageCanvas()
	{
		return m_ImageCanvas;
	}

	public void setImageCanvas(ImageCanvas canvas)
	{
		// The canvas is given this model so that its renderer takes the display ranges and colour
		// map from here; nothing is rendered until the next redrawing change or refresh.
		m_ImageCanvas = canvas;
		if (canvas != null)
			canvas.setDisplayScalingModel(this);
	}

	public ColorMapModel getColorMapModel()
	{
		return m_ColorMapModel;
	}

	public void setColorMapModel(ColorMapModel model)
	{
		m_ColorMapModel = model;
		fireDisplayScalingEvent(DisplayScalingEvent.DisplayScalingEventType.EVENT_COLORMAP_CHANGE);
	}

	public int getSelectedChannel()
	{
		return m_SelectedChannel;
	}

	public void setSelectedChannel(int channel)
	{
		// Selecting the current channel again fires nothing, and this event type does not redraw,
		// because the canvas renderer does not read the selection.
		if (channel != m_SelectedChannel) {
			m_SelectedChannel = channel;
			fireDisplayScalingEvent(DisplayScalingEvent.DisplayScalingEventType.EVENT_NEW_SELECTED_CHANNEL);
		}
	}

	public boolean isAutoScaling()
	{
		return m_AutoScaling;
	}

	public void setAutoScaling(boolean autoScaling)
	{
		// Setting the same value again fires nothing.
		if (autoScaling != m_AutoScaling) {
			m_AutoScaling = autoScaling;
			fireDisplayScalingEvent(DisplayScalingEvent.DisplayScalingEventType.EVENT_AUTO_SCALING_CHANGE);
		}
	}

	public float getDisplayMin(int channel)
	{
		return m_DisplayMin[channel];
	}

	public float getDisplayMax(int channel)
	{
		return m_DisplayMax[channel];
	}

	public float getDisplayGamma(int channel)
	{
		return m_DisplayGamma[channel];
	}

	public void setDisplayGamma(int channel, float gamma)
	{
		m_DisplayGamma[channel] = gamma;
		fireDisplayScalingEvent(DisplayScalingEvent.DisplayScalingEventType.EVENT_SCALING_MIN_MAX_GAMMA_CHANGE);
	}

	/** Sets the display minimum; notify fires EVENT_SCALING_MIN_MAX_GAMMA_CHANGE. */
	public void setDisplayMin(int channel, float value, boolean notify)
	{
		// With notify false nothing is fired or redrawn, so a caller can batch: setDisplayMin(c,
		// 10, false) followed by setDisplayMax(c, 500, true) gives one event and one redraw with
		// both limits in place.
		m_DisplayMin[channel] = value;
		if (notify) {
			fireDisplayScalingEvent(DisplayScalingEvent.DisplayScalingEventType.EVENT_SCALING_MIN_MAX_GAMMA_CHANGE);
		}
	}

	/** Sets the display maximum; notify fires EVENT_SCALING_MIN_MAX_GAMMA_CHANGE. */
	public void setDisplayMax(int channel, float value, boolean notify)
	{
		m_DisplayMax[channel] = value;
		if (notify) {
			fireDisplayScalingEvent(DisplayScalingEvent.DisplayScalingEventType.EVENT_SCALING_MIN_MAX_GAMMA_CHANGE);
		}
	}

	public void setDisplayMinMax(int channel, float min, float max)
	{
		setDisplayMinMax(channel, min, max, true);
	}

	/** Sets both limits at once; notify fires one EVENT_SCALING_MIN_MAX_GAMMA_CHANGE. */
	public void setDisplayMinMax(int channel, float min, float max, boolean notify)
	{
		m_DisplayMin[channel] = min;
		m_DisplayMax[channel] = max;
		if (notify) {
			fireDisplayScalingEvent(DisplayScalingEvent.DisplayScalingEventType.EVENT_SCALING_MIN_MAX_GAMMA_CHANGE);
		}
	}

	/** Sets both limits and the gamma at once, firing one EVENT_SCALING_MIN_MAX_GAMMA_CHANGE. */
	public void setDisplayMinMaxGamma(int channel, float min, float max, float gamma)
	{
		m_DisplayMin[channel] = min;
		m_DisplayMax[channel] = max;
		m_DisplayGamma[channel] = gamma;
		fireDisplayScalingEvent(DisplayScalingEvent.DisplayScalingEventType.EVENT_SCALING_MIN_MAX_GAMMA_CHANGE);
	}

	public float getUiMin(int channel)
	{
		return m_UiMin[channel];
	}

	public float getUiMax(int channel)
	{
		return m_UiMax[channel];
	}

	/** Sets the range the controls offer for the channel. */
	public void setUIMinMax(int channel, float min, float max)
	{
		// Only the controls' range changes, and display limits outside it are left as they are;
		// this event type does not redraw the canvas.
		m_UiMin[channel] = min;
		m_UiMax[channel] = max;
		fireDisplayScalingEvent(DisplayScalingEvent.DisplayScalingEventType.EVENT_UI_MIN_MAX_CHANGE);
	}

	/**
	 * Takes the scaling of source: the display and control ranges and gamma of every channel,
	 * auto scaling, the selected channel and the color map; the image and canvas stay. notify
	 * fires one EVENT_SCALING_MIN_MAX_GAMMA_CHANGE.
	 */
	public void copyFrom(DisplayScalingModel source, boolean notify)
	{
		// Whole arrays are copied by value, so later edits of source do not reach this model,
		// whereas the colour map becomes the very same object.
		System.arraycopy(source.m_DisplayMin, 0, m_DisplayMin, 0, m_DisplayMin.length);
		System.arraycopy(source.m_DisplayMax, 0, m_DisplayMax, 0, m_DisplayMax.length);
		System.arraycopy(source.m_DisplayGamma, 0, m_DisplayGamma, 0, m_DisplayGamma.length);
		System.arraycopy(source.m_UiMin, 0, m_UiMin, 0, m_UiMin.length);
		System.arraycopy(source.m_UiMax, 0, m_UiMax, 0, m_UiMax.length);
		m_AutoScaling = source.m_AutoScaling;
		m_SelectedChannel = source.m_SelectedChannel;
		m_ColorMapModel = source.m_ColorMapModel;

		// Without notify the listeners hear nothing, but the canvas is still redrawn so that it
		// matches the copied scaling.
		if (notify) {
			fireDisplayScalingEvent(DisplayScalingEvent.DisplayScalingEventType.EVENT_SCALING_MIN_MAX_GAMMA_CHANGE);
		} else {
			_redrawCanvas();
		}
	}

	public synchronized void addDisplayScalingListener(DisplayScalingListener listener)
	{
		// A listener that is already registered is not added twice, so it hears each event once.
		if (!m_Listeners.contains(listener)) {
			m_Listeners.add(listener);
		}
	}

	public synchronized void removeDisplayScalingListener(DisplayScalingListener listener)
	{
		m_Listeners.remove(listener);
	}

	@SuppressWarnings("unchecked")
	protected void fireDisplayScalingEvent(DisplayScalingEvent.DisplayScalingEventType type)
	{
		Vector<DisplayScalingListener> copy;

		// The list is copied under the lock and the listeners run outside it, so a listener may
		// add or remove listeners, or fire further events, without disturbing the loop it is
		// called from.
		synchronized (this) {
			copy = (Vector<DisplayScalingListener>) m_Listeners.clone();
		}
		final DisplayScalingEvent event = new DisplayScalingEvent(this, type);

		for (DisplayScalingListener listener : copy) {
			listener.handleDisplayScalingEvent(event);
		}
		// The canvas redraws only after every listener has run, and only for the kinds of change
		// that alter how pixels map to colours.
		if (type == DisplayScalingEvent.DisplayScalingEventType.EVENT_SCALING_MIN_MAX_GAMMA_CHANGE
				|| type == DisplayScalingEvent.DisplayScalingEventType.EVENT_AUTO_SCALING_CHANGE
				|| type == DisplayScalingEvent.DisplayScalingEventType.EVENT_COLORMAP_CHANGE) {
			_redrawCanvas();
		}
	}

	/** The canvas showing the image draws it anew with the scaling and color map as they now are. */
	private void _redrawCanvas()
	{
		final ImageCanvas canvas = m_ImageCanvas;

		// refresh(true) renders the frame again from the pixel data rather than only repainting
		// it; without a canvas nothing happens.
		if (canvas != null) {
			canvas.refresh(true);
		}
	}
}
