/*
 * Swing component that renders a FiveDImage into an off-screen frame and paints that frame zoomed
 * and centred, with overlay renderers on top. The inner PixelRenderer builds the frame again from
 * the pixel data whenever set5DImage, setPhotometricInterpretation, refresh(true) or a channel
 * change calls render. It takes the scaling from a custom scaler, else a DisplayScalingModel, else
 * the image. paintComponent only scales the existing frame, so moving the centre needs no new
 * render. Geometry helpers convert between canvas and image pixels through m_Scale and the centre,
 * and rendering runs synchronously on the calling thread.
 */
package com.api.ui.components;

import com.api.framework.util.Debug;
import com.api.image.FiveDImage;
import com.api.image.ImageEvent;
import com.api.image.ImageListener;
import com.api.image.exception.FailedToAllocateMemoryException;
import com.api.image.processing.PixelEncoder;
import com.api.image.processing.dataprocessors.ICustomImageAutoScaler;
import com.api.tools.color.ColorMapModel;
import com.api.tools.displayscaling.DisplayScalingModel;
import com.api.ui.renderers.ImageOverlayRenderer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.event.EventListenerList;

/**
 * Draws a five-dimensional image: the current z section and time point of its enabled channels,
 * each scaled from its display minimum to maximum with its gamma, at a zoom (in percent) around an
 * image pixel that lies at the middle of the canvas, with overlays drawn on top. A single drawn
 * channel takes the colours of the display scaling model's colour map.
 * <p>
 * Action listeners hear of changes: ID 1 when the zoom changes and ID 3 when another image is set
 * (both with the zoom in percent as command), ID 2 when the centre changes.
 */
public class ImageCanvas extends JComponent
{
	private static final long serialVersionUID = 1L;

	public static final int EVENT_ZOOM_CHANGED = 1;
	public static final int EVENT_CENTER_CHANGED = 2;
	public static final int EVENT_IMAGE_CHANGED = 3;

	/**
	 * How the channels become screen colours: monochrome shows the first enabled channel in grey;
	 * RGB adds the enabled channels, each in its assigned colour.
	 */
	public static enum ImageCanvasPhotometricInterp { PHOTOINTERPRETATION_MONOCHROME, PHOTOINTERPRETATION_RGB };

	private final EventListenerList m_ActionListeners = new EventListenerList();
	/**
	 * A copy-on-write list, so paint iterates a snapshot and overlays can be added or removed
	 * while a paint runs.
	 */
	private final List<ImageOverlayRenderer> m_Overlays = new CopyOnWriteArrayList<ImageOverlayRenderer>();
	private final PixelRenderer m_PixelRenderer = new PixelRenderer();
	/**
	 * Draws the shown image anew when its enabled channels or their colours change, as the frame
	 * holds the channels that were enabled, in the colours they had, when it was drawn.
	 */
	private final ImageListener m_ChannelsListener = new ImageListener()
	{
		@Override
		public void imageChanged(ImageEvent e)
		{
			// Only these two event IDs render again; other image events leave the frame as it was
			// drawn.
			if (e.getID() == FiveDImage.EVENT_CHANNELS_ENABLED_CHANGE || e.getID() == FiveDImage.EVENT_CHANNEL_COLOR_CHANGE)
			{
				refresh(true);
			}
		}
	};

	private FiveDImage m_5DImage = null;
	/**
	 * Zoom in percent, at least 1; m_CenterX and m_CenterY are the image pixel shown at the middle
	 * of the canvas.
	 */
	private int m_Scale = 100;
	private int m_CenterX = 0;
	private int m_CenterY = 0;
	private ImageCanvasPhotometricInterp m_PhotometricInterp = ImageCanvasPhotometricInterp.PHOTOINTERPRETATION_RGB;
	private ICustomImageAutoScaler m_CustomImageScaler = null;
	private DisplayScalingModel m_DisplayScalingModel = null;
	/**
	 * m_ImageReady false hides both image and overlays, while m_DrawingImage false hides only the
	 * image and still draws the overlays.
	 */
	private boolean m_ImageReady = true;
	private boolean m_DrawingImage = true;
	private boolean m_DrawingOverlays = true;
	private String m_NoImageText = null;

	public ImageCanvas()
	{
		setOpaque(true);
		setBackground(Color.black);
	}

	/**
	 * A canvas whose preferred size is width by height, with the frame buffer for an image of that
	 * size allocated at once.
	 *
	 * @throws FailedToAllocateMemoryException when the frame buffer cannot be allocated
	 */
	public ImageCanvas(int width, int height) throws FailedToAllocateMemoryException
	{
		this();
		setViewSize(width, height);
		// Allocating here fails early when memory is short; the frame is replaced by the first
		// render of an image of another size, and dropped by a render without an image.
		m_PixelRenderer.allocateFrame(width, height);
	}

	//-- Image, zoom and position

	/**
	 * Shows the image at the zoom, in percent (100 draws one image pixel per screen pixel). The
	 * image is drawn anew; listeners hear ID 3 for another image, ID 1 for another zoom.
	 */
	public void set5DImage(FiveDImage image, int scalePercent)
	{
		boolean newImage = (image != m_5DImage);
		boolean newScale = (scalePercent != m_Scale);
		// The centre is reset only when the first image arrives; going from one image to another
		// keeps the viewed position.
		if (newImage && image != null && m_5DImage == null)
		{
			m_CenterX = image.getCenterX();
			m_CenterY = image.getCenterY();
		}
		// The channel listener moves to the new image, so only the shown image can trigger a new
		// render.
		if (newImage && m_5DImage != null)
		{
			m_5DImage.removeImageListener(m_ChannelsListener);
		}
		if (newImage && image != null)
		{
			image.addImageListener(m_ChannelsListener);
		}
		m_5DImage = image;
		// The zoom is clamped, so 0 or a negative value shows the image at 1 percent.
		m_Scale = Math.max(1, scalePercent);
		m_PixelRenderer.render();
		repaint();
		// When both image and zoom change, only ID 3 fires, and its command carries the new zoom.
		if (newImage)
		{
			_fireAction(EVENT_IMAGE_CHANGED, Integer.toString(m_Scale));
		}
		else if (newScale)
		{
			_fireAction(EVENT_ZOOM_CHANGED, Integer.toString(m_Scale));
		}
	}

	public FiveDImage get5DImage()
	{
		return m_5DImage;
	}

	/**
	 * The image whose pixel values are shown, for measurements.
	 */
	public FiveDImage getQuantitativeDataImage()
	{
		return m_5DImage;
	}

	/**
	 * Puts the image pixel (x, y) at the middle of the canvas.
	 */
	public void setImagePosition(int x, int y)
	{
		// Any pixel is accepted, including one outside the image; only a real change repaints and
		// fires ID 2.
		if (x != m_CenterX || y != m_CenterY)
		{
			m_CenterX = x;
			m_CenterY = y;
			repaint();
			notifyImageCenterChanged();
		}
	}

	/**
	 * Tells the listeners (ID 2) that the centre changed.
	 */
	public void notifyImageCenterChanged()
	{
		_fireAction(EVENT_CENTER_CHANGED, "center");
	}

	/**
	 * Draws the image anew from its pixel data first when redraw is true, then repaints.
	 */
	public void refresh(boolean redraw)
	{
		if (redraw)
		{
			// Without redraw the existing frame is painted as it is, so scaling changes made since
			// the last render do not show.
			m_PixelRenderer.render();
		}
		repaint();
	}

	public void setPhotometricInterpretation(ImageCanvasPhotometricInterp interp)
	{
		m_PhotometricInterp = interp;
		m_PixelRenderer.render();
		repaint();
	}

	/**
	 * The display scaling source that replaces the image's own channel minimum and maximum.
	 */
	public void setCustomImageScaler(ICustomImageAutoScaler scaler)
	{
		// Neither this nor setDisplayScalingModel renders again; the new source is used at the
		// next render, which DisplayScalingModel itself triggers through refresh(true) when it
		// fires a scaling change.
		m_CustomImageScaler = scaler;
	}

	public ICustomImageAutoScaler getCustomImageScaler()
	{
		return m_CustomImageScaler;
	}

	/**
	 * The display scaling (minimum, maximum, gamma and colour map of each channel) that the canvas
	 * draws with, unless a custom scaler is set. The model sets itself when it is given the canvas.
	 */
	public void setDisplayScalingModel(DisplayScalingModel model)
	{
		m_DisplayScalingModel = model;
	}

	/**
	 * While not ready, the canvas shows no image.
	 */
	public void setImageReady(boolean ready)
	{
		m_ImageReady = ready;
		repaint();
	}

	public void setDrawingImage(boolean drawing)
	{
		m_DrawingImage = drawing;
		repaint();
	}

	public boolean isDrawingImage()
	{
		return m_DrawingImage;
	}

	public void setDrawingOverlays(boolean drawing)
	{
		m_DrawingOverlays = drawing;
		repaint();
	}

	/**
	 * True when the canvas shows a drawn image.
	 */
	public boolean isImageRendered()
	{
		// False also after a failed render, because render drops the frame on any exception.
		return m_ImageReady && m_DrawingImage && m_PixelRenderer.getBufferedImageFrame() != null;
	}

	/**
	 * The text shown in the middle of the canvas when it has no image.
	 */
	public void setNoImageText(String text)
	{
		m_NoImageText = text;
		repaint();
	}

	public void setViewSize(int width, int height)
	{
		Dimension d = new Dimension(width, height);
		setPreferredSize(d);
		setSize(d);
	}

	public int getViewWidth()
	{
		// Before layout the size is 0, so the preferred size stands in and the geometry works on a
		// canvas not yet shown.
		return (getWidth() > 0) ? getWidth() : getPreferredSize().width;
	}

	public int getViewHeight()
	{
		return (getHeight() > 0) ? getHeight() : getPreferredSize().height;
	}

	public PixelRenderer getPixelRenderer()
	{
		return m_PixelRenderer;
	}

	//-- Geometry

	/**
	 * The image pixel under a canvas point: index 0 as computed, index 1 kept within the image.
	 */
	public Point[] getImagePointsFromCanvasPoint(int canvasX, int canvasY)
	{
		// Example: with a 400 by 300 view, centre (50, 40) and zoom 200, canvas (300, 150) gives
		// image (100, 40), and in a 64 by 64 image the constrained point is (63, 40). Floor makes
		// points just left of or above the image negative rather than 0.
		double s = m_Scale / 100.0;
		Point image = new Point((int) Math.floor(m_CenterX + (canvasX - getViewWidth() / 2.0) / s),
			(int) Math.floor(m_CenterY + (canvasY - getViewHeight() / 2.0) / s));
		Point constrained = new Point(image);
		if (m_5DImage != null)
		{
			constrained.x = Math.max(0, Math.min(m_5DImage.getImageWidth() - 1, image.x));
			constrained.y = Math.max(0, Math.min(m_5DImage.getImageHeight() - 1, image.y));
		}
		return new Point[] { image, constrained };
	}

	/**
	 * The part of the image shown, in image pixels.
	 */
	public Rectangle getSourceBounds()
	{
		if (m_5DImage == null)
		{
			return new Rectangle();
		}
		double s = m_Scale / 100.0;
		double x0 = m_CenterX - getViewWidth() / 2.0 / s;
		double y0 = m_CenterY - getViewHeight() / 2.0 / s;
		// One pixel is added to the rounded-up size so that partly shown pixels at both edges are
		// included. Example: with view 400, zoom 200 and centre x 50, x0 is -50 and the width 201,
		// clipped to columns 0..99 of a 100-wide image.
		Rectangle view = new Rectangle((int) Math.floor(x0), (int) Math.floor(y0), (int) Math.ceil(getViewWidth() / s) + 1,
			(int) Math.ceil(getViewHeight() / s) + 1);
		return view.intersection(new Rectangle(0, 0, m_5DImage.getImageWidth(), m_5DImage.getImageHeight()));
	}

	/**
	 * The part of the canvas that the image covers.
	 */
	public Rectangle getImagePixelBounds()
	{
		if (m_5DImage == null)
		{
			return new Rectangle();
		}
		double s = m_Scale / 100.0;
		int x = _offsetX();
		int y = _offsetY();
		Rectangle image = new Rectangle(x, y, (int) Math.round(m_5DImage.getImageWidth() * s), (int) Math.round(m_5DImage.getImageHeight() * s));
		return image.intersection(new Rectangle(0, 0, getViewWidth(), getViewHeight()));
	}

	private int _offsetX()
	{
		// Canvas x of image column 0, chosen so that m_CenterX lands at the middle: view 400,
		// centre 50 and zoom 200 give 200 - 100 = 100.
		return (int) Math.round(getViewWidth() / 2.0 - m_CenterX * (m_Scale / 100.0));
	}

	private int _offsetY()
	{
		return (int) Math.round(getViewHeight() / 2.0 - m_CenterY * (m_Scale / 100.0));
	}

	//-- Overlays and listeners

	public void addOverlayRenderer(ImageOverlayRenderer overlay)
	{
		// Null and duplicate overlays are ignored, so each overlay draws once per paint.
		if (overlay != null && !m_Overlays.contains(overlay))
		{
			m_Overlays.add(overlay);
		}
	}

	public void removeOverlayRenderer(ImageOverlayRenderer overlay)
	{
		m_Overlays.remove(overlay);
	}

	public void addActionListener(ActionListener listener)
	{
		m_ActionListeners.add(ActionListener.class, listener);
	}

	public void removeActionListener(ActionListener listener)
	{
		m_ActionListeners.remove(ActionListener.class, listener);
	}

	public ActionListener[] getActionListeners()
	{
		return m_ActionListeners.getListeners(ActionListener.class);
	}

	private void _fireAction(int id, String command)
	{
		ActionEvent e = new ActionEvent(this, id, command);
		// getListeners returns a new array, so a listener may remove itself while the event is
		// being delivered.
		for (ActionListener l : getActionListeners())
		{
			l.actionPerformed(e);
		}
	}

	//-- Drawing

	@Override
	protected void paintComponent(Graphics g)
	{
		// The cast selects the paint(Graphics2D) overload; calling paint with a plain Graphics
		// would reach JComponent.paint, which calls paintComponent again.
		paint((Graphics2D) g);
	}

	/**
	 * Draws the canvas: background, the image when it is ready and drawn, and the overlays.
	 */
	public void paint(Graphics2D g)
	{
		int w = getViewWidth();
		int h = getViewHeight();
		g.setColor(getBackground());
		// The background is filled in every case, including when no frame can be drawn.
		g.fillRect(0, 0, w, h);

		BufferedImage frame = m_PixelRenderer.getBufferedImageFrame() != null ? m_PixelRenderer.getBufferedImageFrame().getBufferedImage() : null;
		if (m_5DImage == null || frame == null || !m_ImageReady)
		{
			// The text appears only when no image is set at all, not while the image is unready or
			// failed to render; it is centred horizontally with its baseline at the middle.
			if (m_NoImageText != null && m_5DImage == null)
			{
				g.setColor(Color.white);
				FontMetrics fm = g.getFontMetrics();
				g.drawString(m_NoImageText, (w - fm.stringWidth(m_NoImageText)) / 2, h / 2);
			}
			return;
		}
		double s = m_Scale / 100.0;
		int x = _offsetX();
		int y = _offsetY();
		if (m_DrawingImage)
		{
			// A graphics copy keeps the interpolation hint from reaching the overlays painted with
			// g.
			Graphics2D ig = (Graphics2D) g.create();
			try
			{
				// Bilinear smoothing applies when zoomed out, and nearest neighbour at 100 percent
				// and above, so that image pixels show as sharp blocks.
				ig.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					(s < 1.0) ? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
				ig.drawImage(frame, x, y, (int) Math.round(frame.getWidth() * s), (int) Math.round(frame.getHeight() * s), null);
			}
			finally
			{
				ig.dispose();
			}
		}
		if (m_DrawingOverlays)
		{
			Rectangle canvas = new Rectangle(0, 0, w, h);
			Rectangle clip = (g.getClipBounds() != null) ? g.getClipBounds() : canvas;
			Rectangle visible = getImagePixelBounds();
			for (ImageOverlayRenderer overlay : m_Overlays)
			{
				// Each overlay gets its own graphics copy, and a failing overlay is only logged,
				// so neither its state nor its exception stops the others.
				Graphics2D og = (Graphics2D) g.create();
				try
				{
					// Overlays receive the zoom as a factor (2.0 at 200 percent), the canvas
					// position of image pixel (0, 0) and the visible part of the image.
					overlay.setCanvasScale((float) s);
					overlay.drawOverlay(og, canvas, clip, visible, s, x, y);
				}
				catch (RuntimeException e)
				{
					Debug.warn(this, "paint() - overlay failed to draw", e);
				}
				finally
				{
					og.dispose();
				}
			}
		}
	}

	/**
	 * Turns the pixel data of the shown image into screen colours: the current z section and time
	 * point of the enabled channels, each channel's values mapped from its display minimum (black)
	 * to maximum (full colour) as ((v - min) / (max - min)) ^ (1 / gamma). The display range and
	 * gamma are the custom scaler's when one is set, else the display scaling model's, else the
	 * channel's recorded minimum and maximum (gamma 1), else the frame's own. A single drawn
	 * channel is coloured through the model's colour map, else in grey; several channels are
	 * added, each in its assigned colour.
	 */
	public class PixelRenderer
	{
		/**
		 * Written only by render and allocateFrame; null when there is no image or the last render
		 * failed.
		 */
		private BufferedImageFrame m_Frame = null;

		public BufferedImageFrame getBufferedImageFrame()
		{
			return m_Frame;
		}

		/**
		 * The frame buffer for an image of width by height: the current one when it has that size,
		 * else a new one.
		 */
		private BufferedImage allocateFrame(int width, int height) throws FailedToAllocateMemoryException
		{
			// A frame of the same size is reused, so rendering the same image again allocates no
			// new frame.
			if (m_Frame != null && m_Frame.getBufferedImage().getWidth() == width && m_Frame.getBufferedImage().getHeight() == height)
			{
				return m_Frame.getBufferedImage();
			}
			try
			{
				// BufferedImage needs positive sizes, hence at least 1 by 1.
				m_Frame = new BufferedImageFrame(new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB));
				return m_Frame.getBufferedImage();
			}
			catch (OutOfMemoryError e)
			{
				// The out-of-memory error becomes a checked exception, and the frame is dropped
				// first so that no outdated frame gets drawn.
				m_Frame = null;
				throw new FailedToAllocateMemoryException("No memory for a frame of " + width + " x " + height + " pixels", e);
			}
		}

		private void render()
		{
			FiveDImage image = m_5DImage;
			if (image == null)
			{
				// Without an image the frame is dropped and isImageRendered turns false.
				m_Frame = null;
				return;
			}
			try
			{
				int width = image.getImageWidth();
				int height = image.getImageHeight();
				// Colour sums are kept as floats per pixel and only clamped and packed after all
				// channels, so overlapping channels add up: full red and full green give yellow
				// (255, 255, 0).
				int n = width * height;
				float[] red = new float[n];
				float[] green = new float[n];
				float[] blue = new float[n];
				List<Integer> channels = _channelsToDraw(image);
				int z = image.getCurrentZSection();
				int t = image.getCurrentTimePoint();
				// A single enabled channel in RGB mode also counts as single, and is drawn in grey
				// or through the colour map instead of its assigned colour.
				boolean single = (m_PhotometricInterp == ImageCanvasPhotometricInterp.PHOTOINTERPRETATION_MONOCHROME || channels.size() == 1);
				ColorMapModel colorMapModel = (single && m_DisplayScalingModel != null) ? m_DisplayScalingModel.getColorMapModel() : null;
				int[] colorMap = (colorMapModel != null) ? colorMapModel.getColorMap() : null;
				for (int c : channels)
				{
					float[] values = _readFrame(image, c, z, t, width, height);
					float[] range = _displayRange(image, c, values);
					Color color = single ? Color.white : image.getAssignedChannelColor(c);
					if (color == null)
					{
						color = Color.white;
					}
					// When max is not above min the span is 1, so a value one above min already
					// reaches full colour instead of dividing by zero.
					float span = (range[1] > range[0]) ? range[1] - range[0] : 1.0f;
					// A gamma of zero, a negative gamma or NaN leaves the mapping linear.
					double exponent = (range[2] > 0.0f) ? 1.0 / range[2] : 1.0;
					float cr = color.getRed() / 255.0f;
					float cg = color.getGreen() / 255.0f;
					float cb = color.getBlue() / 255.0f;
					for (int i = 0; i < n; i++)
					{
						// Example: min 100, max 300, gamma 2 and value 200 give 0.5, raised to 1/2
						// gives 0.707, which packs to grey 180.
						float v = Math.max(0.0f, Math.min(1.0f, (values[i] - range[0]) / span));
						if (exponent != 1.0)
						{
							v = (float) Math.pow(v, exponent);
						}
						if (colorMap != null && colorMap.length > 0)
						{
							// The level spreads 0..1 over the map's entries: with 256 entries, 0.5
							// rounds to entry 128.
							int level = Math.round(v * (colorMap.length - 1));
							red[i] += ColorMapModel.getRedAtIndex(level, colorMap) / 255.0f;
							green[i] += ColorMapModel.getGreenAtIndex(level, colorMap) / 255.0f;
							blue[i] += ColorMapModel.getBlueAtIndex(level, colorMap) / 255.0f;
							continue;
						}
						red[i] += v * cr;
						green[i] += v * cg;
						blue[i] += v * cb;
					}
				}
				BufferedImage bi = allocateFrame(width, height);
				int[] rgb = new int[n];
				for (int i = 0; i < n; i++)
				{
					// Sums above 1 are cut to 1, and adding 0.5 before truncating rounds to the
					// nearest of 0..255.
					int r = (int) (Math.min(1.0f, red[i]) * 255.0f + 0.5f);
					int gr = (int) (Math.min(1.0f, green[i]) * 255.0f + 0.5f);
					int b = (int) (Math.min(1.0f, blue[i]) * 255.0f + 0.5f);
					rgb[i] = (r << 16) | (gr << 8) | b;
				}
				bi.setRGB(0, 0, width, height, rgb, 0, width);
			}
			catch (Exception e)
			{
				// Any failure, a failed frame allocation included, leaves no frame, so paint shows
				// only the background.
				Debug.warn(ImageCanvas.this, "PixelRenderer - image could not be drawn", e);
				m_Frame = null;
			}
		}

		private List<Integer> _channelsToDraw(FiveDImage image)
		{
			List<Integer> channels = new ArrayList<Integer>();
			if (m_PhotometricInterp == ImageCanvasPhotometricInterp.PHOTOINTERPRETATION_MONOCHROME)
			{
				// A negative result for the first enabled channel falls back to channel 0.
				int first = image.getFirstEnabledChannel();
				channels.add(Math.max(0, first));
				return channels;
			}
			for (int c = 0; c < image.getNumChannels(); c++)
			{
				if (image.isChannelEnabled(c))
				{
					channels.add(c);
				}
			}
			// With no channel enabled, channel 0 is still drawn; an image without channels gives
			// an empty list and a black frame.
			if (channels.isEmpty() && image.getNumChannels() > 0)
			{
				channels.add(0);
			}
			return channels;
		}

		/**
		 * The values of one frame, top row first: the rows of an image inverted along Y are stored
		 * bottom row first.
		 */
		private float[] _readFrame(FiveDImage image, int c, int z, int t, int width, int height) throws Exception
		{
			int n = width * height;
			byte[] data = image.getFrameData(c, z, t);
			int type = image.getDestinationDataType();
			// The bytes per pixel come from the buffer length: a 512 by 512 frame of 524288 bytes
			// gives 2. Missing data leaves all values at 0.
			int size = (data != null && n > 0) ? data.length / n : 0;
			float[] values = new float[n];
			if (size > 0)
			{
				boolean inverted = image.isImageInvertedAlongY();
				for (int y = 0; y < height; y++)
				{
					// Example: with height 4 and inverted rows, output row 0 reads stored row 3.
					int storedRow = inverted ? height - 1 - y : y;
					for (int x = 0; x < width; x++)
					{
						values[y * width + x] = PixelEncoder.readPixel(image.getByteArrayIOObject(), type, data, (storedRow * width + x) * size);
					}
				}
			}
			return values;
		}

		/**
		 * The display minimum, maximum and gamma of channel c.
		 */
		private float[] _displayRange(FiveDImage image, int c, float[] values)
		{
			if (m_CustomImageScaler != null)
			{
				return new float[] { m_CustomImageScaler.getScalingMin(image, c), m_CustomImageScaler.getScalingMax(image, c),
					m_CustomImageScaler.getScalingGamma(image, c) };
			}
			DisplayScalingModel model = m_DisplayScalingModel;
			// The model's arrays hold only MAX_CHANNELS channels, and a model range that is NaN or
			// not increasing falls through to the image's own values.
			if (model != null && c < FiveDImage.MAX_CHANNELS)
			{
				float min = model.getDisplayMin(c);
				float max = model.getDisplayMax(c);
				if (!Float.isNaN(min) && !Float.isNaN(max) && max > min)
				{
					return new float[] { min, max, model.getDisplayGamma(c) };
				}
			}
			float min = image.getChannelMinInten(c);
			float max = image.getChannelMaxInten(c);
			if (max > min)
			{
				return new float[] { min, max, 1.0f };
			}
			// As a last resort the range of this frame's values is used: for values 5..40, 5 is
			// drawn black and 40 at full colour.
			min = Float.MAX_VALUE;
			max = -Float.MAX_VALUE;
			for (float v : values)
			{
				if (v < min)
				{
					min = v;
				}
				if (v > max)
				{
					max = v;
				}
			}
			return new float[] { min, max, 1.0f };
		}
	}

	/**
	 * One drawn frame of the image, at one screen pixel per image pixel.
	 */
	public static class BufferedImageFrame
	{
		private final BufferedImage m_Image;

		/**
		 * Package-private, so only code in this package creates frames.
		 */
		BufferedImageFrame(BufferedImage image)
		{
			m_Image = image;
		}

		public BufferedImage getBufferedImage()
		{
			return m_Image;
		}
	}
}
