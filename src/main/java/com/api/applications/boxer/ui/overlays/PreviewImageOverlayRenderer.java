/*
 * Keeps a list of preview thumbnails taken from the preview thumbnail holder of the shared plate
 * viewer manager, and paints each one, scaled to its field on the plate, as an overlay.
 * updatePreviewImage appends only the holder's entries past those already kept. Unless a display
 * range was given, it widens the shared intensity range from them, then converts the thumbnails to
 * display images with toDisplay. setDisplayRange and setColorMapModel convert every kept thumbnail
 * again at once. drawOverlay only reads the converted images and places them with
 * SlideImageMapping. The synchronized methods share the list, the range and the colour map under
 * the object's lock.
 */
package com.api.applications.boxer.ui.overlays;

import com.api.applications.boxer.data.ThumbnailHolder;
import com.api.applications.boxer.data.ThumbnailInfo;
import com.api.applications.boxer.managers.PlateViewerManager;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.tools.color.ColorMapModel;
import com.api.iwl.interfacedef.IImageOverlayRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws the thumbnails of the preview channel, acquired during a scan, at their places on the
 * plate. Each thumbnail is shown in the levels of the colour map (grey without one) stretched
 * over the display range of the display scaling; until one is given, or after a reset, over the
 * intensity range of all the thumbnails shown so far (the range grows as thumbnails come in). A
 * field without a usable thumbnail is filled with the background colour of the plate image.
 */
public class PreviewImageOverlayRenderer implements IImageOverlayRenderer {

	/** A thumbnail as drawn, with its place on the plate in micrometres. */
	private static final class Preview {
		/**
		 * The holder's entry; its thumbnail is converted again whenever the range or the colour
		 * map changes.
		 */
		final ThumbnailInfo m_Info;
		/**
		 * The converted image. It is null until converted, or when toDisplay gave null;
		 * drawOverlay then fills the field with the background colour.
		 */
		BufferedImage m_Image;

		Preview(ThumbnailInfo info) {
			m_Info = info;
		}
	}

	private final BoxerAppWindow m_MainFrame;
	/**
	 * Kept in the holder's order: updatePreviewImage takes the first size() entries of the holder
	 * as those already kept and adds only the ones after them.
	 */
	private final List<Preview> m_Previews = new ArrayList<Preview>();
	private Color m_BackgroundColor = Color.BLACK;
	/**
	 * MAX_VALUE and MIN_VALUE mean no range yet. With max below min, toDisplay returns null, so
	 * fields show the background until a thumbnail sets the range.
	 */
	private int m_RangeMin = Integer.MAX_VALUE;
	private int m_RangeMax = Integer.MIN_VALUE;
	/** True while the range is the one given by setDisplayRange, which thumbnails do not widen. */
	private boolean m_RangeGiven = false;
	/** The packed colours of the colour map; null draws grey levels. */
	private int[] m_ColorMap = null;

	public PreviewImageOverlayRenderer(BoxerAppWindow mainFrame) {
		m_MainFrame = mainFrame;
	}

	public void setBackgroundImageColor(Color color) {
		m_BackgroundColor = color;
	}

	public synchronized int getNumberOfThumbnails() {
		return m_Previews.size();
	}

	/** Forgets the intensity range, so the next update takes it from the thumbnails anew. */
	public synchronized void resetThumbnailRange() {
		// Starting from the extremes lets the first thumbnail's own range replace the range
		// entirely. Images already converted keep the old range until the next update widens it.
		m_RangeMin = Integer.MAX_VALUE;
		m_RangeMax = Integer.MIN_VALUE;
		m_RangeGiven = false;
	}

	/** Shows the thumbnails stretched over the display range given, from min to max. */
	public synchronized void setDisplayRange(int min, int max) {
		m_RangeMin = min;
		m_RangeMax = max;
		m_RangeGiven = true;
		// Thumbnails added later use this same range, because m_RangeGiven keeps
		// updatePreviewImage from widening it.
		_redrawPreviews();
	}

	/** Shows the thumbnails in the levels of the colour map; null for grey levels. */
	public synchronized void setColorMapModel(ColorMapModel colorMapModel) {
		m_ColorMap = (colorMapModel != null) ? colorMapModel.getColorMap() : null;
		_redrawPreviews();
	}

	/**
	 * Converts every kept thumbnail with the current range and colour map; it is only called from
	 * synchronized methods, which hold the lock over the list.
	 */
	private void _redrawPreviews() {
		for (Preview preview : m_Previews) {
			preview.m_Image = toDisplay(preview.m_Info.getThumbnail(), m_RangeMin, m_RangeMax, m_ColorMap);
		}
	}

	/** Removes every thumbnail shown. */
	public synchronized void clearPreviewImage() {
		// Leaves the range and the colour map as they are; newPreviewChannelSelected also resets
		// the range after clearing.
		m_Previews.clear();
	}

	/** Shows the thumbnails of another channel. */
	public void newPreviewChannelSelected(ChannelSetupInfo channel) {
		// The channel is set on the manager first so that updatePreviewImage reads the new
		// channel's holder. Clearing and resetting before the update makes the new thumbnails
		// append from index 0 and set a range of their own.
		PlateViewerManager.getSharedInstance().setPreviewChannel(channel);
		clearPreviewImage();
		resetThumbnailRange();
		updatePreviewImage();
	}

	/**
	 * Takes in the thumbnails of the preview channel not shown yet. When they widen the intensity
	 * range, every thumbnail is drawn again in the new range.
	 */
	public synchronized void updatePreviewImage() {
		ThumbnailHolder holder = PlateViewerManager.getSharedInstance().getPreviewThumbnailHolder();
		if (holder == null) {
			// Without a holder the kept previews stay as they are.
			return;
		}
		// A snapshot of the holder's list, so the loop works on a fixed count.
		List<ThumbnailInfo> infos = new ArrayList<ThumbnailInfo>(holder.getThumbnailInfoList());
		boolean rangeChanged = false;
		// Starts at the number already kept. For example, with 3 kept and 5 in the holder, entries
		// 3 and 4 are added.
		for (int i = m_Previews.size(); i < infos.size(); i++) {
			Preview preview = new Preview(infos.get(i));
			m_Previews.add(preview);
			BufferedImage thumbnail = preview.m_Info.getThumbnail();
			// Missing thumbnails and placeholders 2 pixels wide or less do not count toward the
			// range. Nothing counts while a given range is set.
			if (!m_RangeGiven && thumbnail != null && thumbnail.getWidth() > 2) {
				int[] range = intensityRange(thumbnail.getRaster());
				if (range[0] < m_RangeMin) {
					m_RangeMin = range[0];
					rangeChanged = true;
				}
				if (range[1] > m_RangeMax) {
					m_RangeMax = range[1];
					rangeChanged = true;
				}
			}
		}
		// When the range changed, every preview is converted again so that all share one scale.
		// Otherwise only those without an image are converted: new ones, or ones that toDisplay
		// returned null for before.
		for (Preview preview : m_Previews) {
			if (rangeChanged || preview.m_Image == null) {
				preview.m_Image = toDisplay(preview.m_Info.getThumbnail(), m_RangeMin, m_RangeMax, m_ColorMap);
			}
		}
	}

	/** The least and the greatest sample of the raster's first band. */
	static int[] intensityRange(Raster raster) {
		// For an empty raster the extremes come back unchanged, and they cannot widen the range.
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for (int y = 0; y < raster.getHeight(); y++) {
			for (int x = 0; x < raster.getWidth(); x++) {
				// Offset by the raster's minimum coordinates so that a raster whose origin is not
				// 0,0 is read from its own origin.
				int v = raster.getSample(raster.getMinX() + x, raster.getMinY() + y, 0);
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
		}
		return new int[] { min, max };
	}

	/**
	 * The thumbnail in 256 levels: min and below the first, max and above the last, linear
	 * between; the levels are grey, or the colours of the colour map when one is given. Null for a
	 * missing or placeholder (2 x 2) thumbnail, or before any range is known.
	 */
	static BufferedImage toDisplay(BufferedImage thumbnail, int min, int max, int[] colorMap) {
		// max < min is the unset range. A single-value range (max == min) is still drawn.
		if (thumbnail == null || thumbnail.getWidth() <= 2 || max < min) {
			return null;
		}
		Raster source = thumbnail.getRaster();
		BufferedImage image = new BufferedImage(thumbnail.getWidth(), thumbnail.getHeight(),
				(colorMap != null) ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_BYTE_GRAY);
		WritableRaster target = image.getRaster();
		// At least 1, so an equal min and max does not divide by zero. For example, with min and
		// max both 100, the value 100 maps to level 0 and 101 to level 255.
		double span = Math.max(1, max - min);
		for (int y = 0; y < thumbnail.getHeight(); y++) {
			for (int x = 0; x < thumbnail.getWidth(); x++) {
				int v = source.getSample(source.getMinX() + x, source.getMinY() + y, 0);
				// Example: min 1000, max 3000 and v 2000 give round(255 * 1000 / 2000) =
				// round(127.5) = 128.
				int level = (int) Math.round(255.0 * (v - min) / span);
				// Values outside min..max land on level 0 or 255, which also keeps the colour map
				// index within 0..255.
				level = Math.max(0, Math.min(255, level));
				if (colorMap != null) {
					// The colour image takes the packed colour; a grey image gets the level
					// written into its single band.
					image.setRGB(x, y, colorMap[level]);
				} else {
					target.setSample(x, y, 0, level);
				}
			}
		}
		return image;
	}

	@Override
	public int getZPriority() {
		return 5;
	}

	@Override
	public synchronized void drawOverlay(Graphics2D graphics, Rectangle visibleBounds, Rectangle imageBounds,
			Rectangle panelBounds, double scale) {
		// With no previews there is nothing to draw, and the manager is not queried.
		if (m_Previews.isEmpty()) {
			return;
		}
		PlateViewerManager manager = PlateViewerManager.getSharedInstance();
		double slideWidth = manager.getScannerStageWidth_um();
		double slideHeight = manager.getScannerStageHeight_um();
		// Without a main frame the Y axis counts as not inverted, so Y is flipped.
		boolean inverted = m_MainFrame != null && m_MainFrame.isYAxisInverted();
		// Nearest neighbour keeps thumbnail pixels as sharp blocks when they are scaled up to the
		// field size.
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);

		for (Preview preview : m_Previews) {
			ThumbnailInfo info = preview.m_Info;
			int width = (int) Math.round(SlideImageMapping.toPanelWidth(info.getPanelWidth(), imageBounds, slideWidth));
			int height = (int) Math.round(SlideImageMapping.toPanelHeight(info.getPanelHeight(), imageBounds, slideHeight));
			// The thumbnail's position is its centre, so half the size is subtracted to get the
			// top-left corner.
			int x = (int) Math.round(SlideImageMapping.toPanelX(info.getPositionX(), imageBounds, slideWidth)) - width / 2;
			int y = (int) Math.round(SlideImageMapping.toPanelY(info.getPositionY(), imageBounds, slideHeight, inverted)) - height / 2;
			// At least 1 pixel each way, so fields on a far zoomed-out plate still draw and can be
			// tested against the visible bounds.
			Rectangle r = new Rectangle(x, y, Math.max(1, width), Math.max(1, height));
			// Fields outside the visible area are skipped; null visible bounds draw every field.
			if (visibleBounds != null && !r.intersects(visibleBounds)) {
				continue;
			}
			if (preview.m_Image != null) {
				graphics.drawImage(preview.m_Image, r.x, r.y, r.width, r.height, null);
			} else {
				// A field without a converted image is filled in the plate image's background
				// colour so that it blends in.
				graphics.setColor(m_BackgroundColor);
				graphics.fillRect(r.x, r.y, r.width, r.height);
			}
		}
	}
}
