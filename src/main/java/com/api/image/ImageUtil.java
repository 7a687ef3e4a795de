/*
 * Static helpers whose only state is a once-only format registration flag. Loading a file runs
 * determineImageFileFormat, which first registers the built-in formats, then createImage by
 * reflection, then decoder initialisation and metadata reading. Display images are built by
 * downSampleImage from frames that _readFrame decodes into floats. The script analyses share
 * _boxFilter: convolve smooths, convolves and picks separated peaks, while
 * findSubfieldsByCellCountingContouring smooths, subsamples, flood-fills regions above a threshold
 * and outlines them with _boundingBox or _convexHull.
 */
package com.api.image;

import com.api.framework.geometry.Region5D;
import com.api.framework.util.Debug;
import com.api.image.formats.DeltaVisionImage;
import com.api.image.formats.FileFormat;
import com.api.image.formats.JpegImage;
import com.api.image.formats.TiffImage;
import com.api.image.formats.codecs.IDecoder;
import com.api.image.processing.PixelEncoder;
import com.api.image.processing.dataprocessors.ScalingProcessingAttributes;
import com.api.scripting.impl.JyFieldFinderResults;
import com.api.scripting.impl_p.JySnapshotImage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.awt.color.ColorSpace;
import java.awt.Transparency;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.media.jai.PlanarImage;

/**
 * Helpers to find, load and create images, thumbnails and display images, and the pixel
 * analyses the scripts use (feature finding by convolution, sub-field finding by contouring).
 */
public class ImageUtil
{
	/**
	 * Guarded by the class lock in _registerFileFormats; becomes true as soon as registration
	 * begins.
	 */
	private static boolean s_FormatsRegistered;

	private ImageUtil()
	{
	}

	/** Registers the formats of this library once, so that files can be recognised by suffix. */
	private static synchronized void _registerFileFormats()
	{
		// Checking the flag under synchronized means concurrent first callers register the formats
		// only once, and every later call returns at once.
		if (!s_FormatsRegistered) {
			s_FormatsRegistered = true;
			DeltaVisionImage.registerFileFormat();
			TiffImage.registerFileFormat();
			JpegImage.registerFileFormat();
		}
	}

	/** The registered format whose suffix the file has, or null. */
	public static FileFormat determineImageFileFormat(String path)
	{
		_registerFileFormats();
		// Registration must come before the lookup, or no suffix would match.
		return FileFormatManager.getSharedInstance().findFileFormat(path);
	}

	/** A new, empty image of the format's class; null when it cannot be created. */
	public static FiveDImage createImage(FileFormat format)
	{
		try {
			// The format's image class needs an accessible no-argument constructor. A missing
			// class, a failed construction or a class that is not a FiveDImage all end in the
			// catch below and give null.
			return (FiveDImage) Class.forName(format.getImageClassName()).getDeclaredConstructor().newInstance();
		} catch (Exception ex) {
			Debug.warn("ImageUtil.createImage() - Cannot create an image of " + format.getImageClassName(), ex);
			return null;
		}
	}

	/**
	 * Loads an image file. With a folder as first argument, second names the file in it;
	 * otherwise first is the file and second, when given, holds its channel labels separated by
	 * "|". Returns null when the file cannot be read.
	 */
	public static FiveDImage loadImageFromFile(String first, String second)
	{
		String path = first;
		String labels = second;

		// The folder form is taken only when both arguments are given and first is an existing
		// directory; second then names the file and is not treated as labels. Example: ("dir",
		// "a.tif") loads dir/a.tif with no labels.
		if (first != null && second != null && new File(first).isDirectory()) {
			path = new File(first, second).getPath();
			labels = null;
		}
		// An unrecognised suffix yields null here, so the method logs and returns null before any
		// reading.
		final FileFormat format = determineImageFileFormat(path);

		if (format == null) {
			Debug.warn("ImageUtil.loadImageFromFile() - Unknown image format: " + path);
			return null;
		}
		final FiveDImage image = createImage(format);

		if (image == null) {
			return null;
		}
		try {
			// Set before the decoder is initialised, so the setting is in effect from the first
			// read.
			if (image instanceof TiffImage) {
				((TiffImage) image).setMultiFileImagesSupported(false);
			}
			// The decoder must be initialised before readMetaData. An exception from either call
			// is logged and turns into a null result.
			image.initializeDecoder(IDecoder.DECODER_TYPE.URI_DECODER, path);
			image.readMetaData();
		} catch (Exception ex) {
			Debug.warn("ImageUtil.loadImageFromFile() - Failed to read " + path, ex);
			return null;
		}
		// Labels are applied after the metadata is read so the loop can be bounded by the real
		// channel count. "a | b | c" on a two-channel image sets "a" and "b" and drops "c"; fewer
		// names leave the remaining channels unlabelled by this call.
		if (labels != null) {
			final String[] names = labels.split("\\|");

			for (int c = 0; c < names.length && c < image.getNumChannels(); ++c) {
				image.setChannelLabel(c, names[c].trim());
			}
		}
		return image;
	}

	/** A blank (mid grey) thumbnail of the given size. */
	public static BufferedImage createThumbnailBufferedImage(int width, int height)
	{
		return createEmptyBufferedImage(width, height, Color.gray);
	}

	/**
	 * An 8 bit grey thumbnail of unsigned 16 bit pixels (row by row), spread linearly from their
	 * minimum (black) to their maximum (white).
	 */
	public static BufferedImage createThumbnailBufferedImage(short[] pixels, int width, int height)
	{
		// The first pass finds the unsigned range; the mask reads a short such as -1 as 65535
		// rather than as a negative value.
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		final int n = width * height;

		for (int i = 0; i < n; ++i) {
			final int v = pixels[i] & 0xFFFF;
			min = Math.min(min, v);
			max = Math.max(max, v);
		}
		final BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		final WritableRaster raster = img.getRaster();
		// A flat image (max == min) uses a range of 1, so every pixel maps to 0 instead of
		// dividing by zero. Example: min 1000, max 2000 and value 1500 give 500 * 255 / 1000.0 =
		// 127.5, which rounds to 128.
		final double range = max > min ? max - min : 1;

		for (int y = 0; y < height; ++y) {
			for (int x = 0; x < width; ++x) {
				raster.setSample(x, y, 0, (int) Math.round(((pixels[y * width + x] & 0xFFFF) - min) * 255 / range));
			}
		}
		return img;
	}

	/** An RGB image of the given size filled with color. */
	public static BufferedImage createEmptyBufferedImage(int width, int height, Color color)
	{
		final BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.dispose();
		return img;
	}

	/** A one band float image of the values (row by row). */
	public static PlanarImage createFloatTypeImage(float[] values, int width, int height)
	{
		final ComponentColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), false, false, Transparency.OPAQUE, DataBuffer.TYPE_FLOAT);
		final WritableRaster raster = cm.createCompatibleWritableRaster(width, height);
		// Arrays.copyOf fits values to exactly width * height samples, padding a shorter array
		// with zeros and cutting a longer one, so setSamples gets the length it expects.
		raster.setSamples(0, 0, width, height, 0, Arrays.copyOf(values, width * height));
		return PlanarImage.wrapRenderedImage(new BufferedImage(cm, raster, false, null));
	}

	/** A one band unsigned 16 bit image of the values (row by row). */
	public static PlanarImage createTwoByteUShortImage(short[] values, int width, int height)
	{
		final BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
		final WritableRaster raster = img.getRaster();

		for (int y = 0; y < height; ++y) {
			for (int x = 0; x < width; ++x) {
				// The mask stores each short as its unsigned value 0..65535, the range of a USHORT
				// raster.
				raster.setSample(x, y, 0, values[y * width + x] & 0xFFFF);
			}
		}
		return PlanarImage.wrapRenderedImage(img);
	}

	/**
	 * A display image of the current Z section and time point of image, reduced to fit width x
	 * height (keeping its aspect ratio, never enlarged). Each enabled channel is scaled by its
	 * attributes (entry c, else the last entry) to 0..255; one channel gives a grey image, more
	 * are blended in their assigned colors. sliceMax above 0 takes the maximum over the first
	 * sliceMax Z sections instead of the current one.
	 */
	public static BufferedImage downSampleImage(FiveDImage image, int width, int height, int sliceMax, ScalingProcessingAttributes[] attributes)
	{
		final int srcW = image.getImageWidth();
		final int srcH = image.getImageHeight();

		// Any empty source or target size gives null instead of a zero-sized image.
		if (srcW <= 0 || srcH <= 0 || width <= 0 || height <= 0) {
			return null;
		}
		// step is the number of source pixels per output pixel, kept at least 1 so the image is
		// never enlarged. Example: 1000x500 into 200x200 gives step max(5, 2.5) = 5 and a 200x100
		// output; 100x100 into 200x200 gives step 1 and stays 100x100.
		final double step = Math.max(1.0, Math.max((double) srcW / width, (double) srcH / height));
		final int outW = Math.max(1, (int) (srcW / step));
		final int outH = Math.max(1, (int) (srcH / step));
		final List<Integer> channels = new ArrayList<Integer>();

		for (int c = 0; c < image.getNumChannels(); ++c) {
			if (image.isChannelEnabled(c)) {
				channels.add(c);
			}
		}
		// With no channel enabled, channel 0 is still drawn, so there is always one channel to
		// render.
		if (channels.isEmpty()) {
			channels.add(0);
		}
		// A single channel is written straight into the raster as grey, and its color is ignored.
		// Several channels are summed in rgb and written only after every channel has been added.
		final boolean grey = channels.size() == 1;
		final BufferedImage out = new BufferedImage(outW, outH, grey ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
		final int[][] rgb = new int[outW * outH][3];

		for (int ci = 0; ci < channels.size(); ++ci) {
			final int c = channels.get(ci);
			final float[] values = _readFrame(image, c, sliceMax);

			// A frame that cannot be read aborts the whole display image with null.
			if (values == null) {
				return null;
			}
			// Channels beyond the end of attributes reuse its last entry. Without attributes, each
			// value is clamped to 0..255 as it stands.
			final ScalingProcessingAttributes attr = attributes == null || attributes.length == 0 ? null : attributes[Math.min(c, attributes.length - 1)];
			final Color color = image.getAssignedChannelColor(c) != null ? image.getAssignedChannelColor(c) : Color.white;

			for (int y = 0; y < outH; ++y) {
				// Nearest-neighbour sampling: output pixel (x, y) takes source pixel (x * step, y
				// * step), truncated and clamped to the last row or column.
				final int sy = Math.min(srcH - 1, (int) (y * step));

				for (int x = 0; x < outW; ++x) {
					final int sx = Math.min(srcW - 1, (int) (x * step));
					final double v = values[sy * srcW + sx];
					final int level = attr != null ? attr.scale(v, 255) : (int) Math.max(0, Math.min(255, v));

					if (grey) {
						out.getRaster().setSample(x, y, 0, level);
					} else {
						final int[] p = rgb[y * outW + x];
						// Each channel adds its level scaled by its color component, and the sum
						// is capped at 255. Example: level 128 on color (255, 128, 0) adds 128, 64
						// and 0 to red, green and blue.
						p[0] = Math.min(255, p[0] + level * color.getRed() / 255);
						p[1] = Math.min(255, p[1] + level * color.getGreen() / 255);
						p[2] = Math.min(255, p[2] + level * color.getBlue() / 255);
					}
				}
			}
		}
		if (!grey) {
			for (int y = 0; y < outH; ++y) {
				for (int x = 0; x < outW; ++x) {
					final int[] p = rgb[y * outW + x];
					// Packs red into bits 16-23, green into bits 8-15 and blue into bits 0-7, the
					// layout TYPE_INT_RGB expects.
					out.setRGB(x, y, (p[0] << 16) | (p[1] << 8) | p[2]);
				}
			}
		}
		return out;
	}

	/** The values of one channel, top row first; the maximum over sliceMax sections when above 0. */
	private static float[] _readFrame(FiveDImage image, int c, int sliceMax)
	{
		final int w = image.getImageWidth();
		final int h = image.getImageHeight();
		final int type = image.getDestinationDataType();
		final int size = FiveDImage.getDataTypeByteSize(type);
		// The current time point and Z section are clamped to the last ones the image has.
		final int t = Math.min(image.getCurrentTimePoint(), image.getNumTimePoints() - 1);
		final int firstZ = sliceMax > 0 ? 0 : Math.min(image.getCurrentZSection(), image.getNumZSections() - 1);
		// With sliceMax above 0, sections 0 to min(sliceMax, numZ) - 1 are read; for example,
		// sliceMax 5 on a three-section image reads sections 0..2.
		final int lastZ = sliceMax > 0 ? Math.min(sliceMax, image.getNumZSections()) - 1 : firstZ;
		final float[] values = new float[w * h];
		final byte[] data = new byte[w * h * size];
		// Starting at the lowest float lets the first section's values win the maximum, so with a
		// single section the values are simply copied.
		Arrays.fill(values, -Float.MAX_VALUE);

		for (int z = firstZ; z <= lastZ; ++z) {
			// One data buffer is reused for every section. Math.max keeps the time index
			// non-negative, and a failed read returns null to the caller.
			if (!image.getDataAtDomain(new Region5D(c, z, Math.max(0, t), 0, h - 1), data)) {
				return null;
			}
			for (int y = 0; y < h; ++y) {
				// For an image inverted along Y the source row is flipped, so values always hold
				// the top row at index 0.
				final int row = image.isImageInvertedAlongY() ? h - 1 - y : y;

				for (int x = 0; x < w; ++x) {
					// The offset is the byte position of the pixel: (row * w + x) times the byte
					// size of the destination type.
					final float v = PixelEncoder.readPixel(image.getByteArrayIOObject(), type, data, (row * w + x) * size);
					values[y * w + x] = Math.max(values[y * w + x], v);
				}
			}
		}
		return values;
	}

	/**
	 * Finds features: the image (indexed [column][row]) is convolved with the kernel ftMatrix
	 * (indexed [column][row], centred), after the raw data is smoothed with a box of
	 * pixelFilterRadius. Every local maximum of the response at least minimumContrast above the
	 * response's median, and farther than minimumFeatureSize from a stronger one, is returned
	 * with its response.
	 */
	public static Map<Point, Float> convolve(float minimumFeatureSize, float minimumContrast, int pixelFilterRadius, int[][] rawData, int[][] ftMatrix)
	{
		final Map<Point, Float> features = new LinkedHashMap<Point, Float>();
		final int w = rawData.length;

		// No columns or an empty kernel gives an empty map. Rows are counted from the first
		// column, so all columns must share its length.
		if (w == 0 || ftMatrix.length == 0) {
			return features;
		}
		final int h = rawData[0].length;
		final float[][] smooth = _boxFilter(rawData, pixelFilterRadius);
		final int kw = ftMatrix.length;
		final int kh = ftMatrix[0].length;
		final float[][] response = new float[w][h];

		for (int x = 0; x < w; ++x) {
			for (int y = 0; y < h; ++y) {
				float sum = 0;

				for (int i = 0; i < kw; ++i) {
					// The kernel is centred by offsetting its index by half its size: with kw 3, i
					// = 0, 1, 2 reads columns x - 1, x and x + 1. Samples beyond the border are
					// clamped to the edge pixel.
					final int sx = Math.min(w - 1, Math.max(0, x + i - kw / 2));

					for (int j = 0; j < kh; ++j) {
						final int sy = Math.min(h - 1, Math.max(0, y + j - kh / 2));
						sum += smooth[sx][sy] * ftMatrix[i][j];
					}
				}
				response[x][y] = sum;
			}
		}
		final float[] sorted = new float[w * h];

		for (int x = 0; x < w; ++x) {
			System.arraycopy(response[x], 0, sorted, x * h, h);
		}
		Arrays.sort(sorted);
		// The threshold is the median response plus minimumContrast, so it follows the background
		// level; for an even count the upper middle value is used (index 2 of 4).
		final float threshold = sorted[sorted.length / 2] + minimumContrast;
		final List<Point> candidates = new ArrayList<Point>();

		for (int x = 0; x < w; ++x) {
			for (int y = 0; y < h; ++y) {
				final float v = response[x][y];

				if (v < threshold) {
					continue;
				}
				boolean isMax = true;

				// A candidate must have no 8-neighbour with a strictly larger response, so all
				// equal neighbours on a plateau pass.
				for (int dx = -1; dx <= 1 && isMax; ++dx) {
					for (int dy = -1; dy <= 1; ++dy) {
						final int nx = x + dx;
						final int ny = y + dy;

						if ((dx != 0 || dy != 0) && nx >= 0 && ny >= 0 && nx < w && ny < h && response[nx][ny] > v) {
							isMax = false;
							break;
						}
					}
				}
				if (isMax) {
					candidates.add(new Point(x, y));
				}
			}
		}
		// Sorting strongest first lets the greedy pass below keep the strongest of any close
		// group. The sort is stable, so ties keep scan order (column, then row).
		candidates.sort(new Comparator<Point>() {
			@Override
			public int compare(Point a, Point b) {
				return Float.compare(response[b.x][b.y], response[a.x][a.y]);
			}
		});

		for (Point p : candidates) {
			boolean farEnough = true;

			for (Point q : features.keySet()) {
				// A point closer than minimumFeatureSize to an accepted feature is dropped, but
				// exactly that distance is allowed. Example: with size 5, peaks at (10, 10) and
				// (13, 14) are 5 apart and both kept.
				if (p.distance(q) < minimumFeatureSize) {
					farEnough = false;
					break;
				}
			}
			if (farEnough) {
				// Insertion order in the LinkedHashMap keeps the features strongest first.
				features.put(p, response[p.x][p.y]);
			}
		}
		return features;
	}

	/**
	 * Mean over the (2 * radius + 1) square around each pixel, clipped at the borders and divided
	 * by the number of pixels actually summed: with radius 1 a corner averages 4 pixels and an
	 * inner pixel 9. A radius of 0 or less copies the data as floats. data needs at least one
	 * column, and every column must have the first column's length.
	 */
	private static float[][] _boxFilter(int[][] data, int radius)
	{
		final int w = data.length;
		final int h = data[0].length;
		final float[][] out = new float[w][h];

		for (int x = 0; x < w; ++x) {
			for (int y = 0; y < h; ++y) {
				if (radius <= 0) {
					out[x][y] = data[x][y];
					continue;
				}
				float sum = 0;
				int n = 0;

				for (int i = Math.max(0, x - radius); i <= Math.min(w - 1, x + radius); ++i) {
					for (int j = Math.max(0, y - radius); j <= Math.min(h - 1, y + radius); ++j) {
						sum += data[i][j];
						++n;
					}
				}
				out[x][y] = sum / n;
			}
		}
		return out;
	}

	/**
	 * Finds sub-fields holding cells: the snapshot, smoothed with pixelFilterRadius and reduced
	 * by scalingFactor, is split into connected regions above contourThreshold (a fraction of the
	 * intensity range when at most 1, else an intensity). A region's cell count is its area over
	 * the median region area; regions holding minCells to maxCells cells become sub-fields. Their
	 * centres are given in micrometers from the image centre (plus fieldOffset), and with
	 * includeContours their outlines (the bounding box with approxShape, else the convex hull) in
	 * pixels of the snapshot.
	 */
	public static JyFieldFinderResults findSubfieldsByCellCountingContouring(JySnapshotImage image, double camcalMicronsPerPixel, double scalingFactor,
			double contourThreshold, int minCells, int maxCells, int pixelFilterRadius, boolean approxShape, boolean includeContours, double fieldOffset)
	{
		final int[][] raw = image.getRawDataInt();
		// Rounds scalingFactor to a whole subsampling stride of at least 1: 2.4 gives 2, 0.3 gives
		// 1.
		final int step = Math.max(1, (int) Math.round(scalingFactor));
		final float[][] smooth = _boxFilter(raw, pixelFilterRadius);
		// Reduced grid size. Every step-th smoothed pixel is sampled rather than averaged, and any
		// remainder at the far edge is left out.
		final int w = smooth.length / step;
		final int h = w > 0 ? smooth[0].length / step : 0;
		final JyFieldFinderResults results = new JyFieldFinderResults();

		if (w == 0 || h == 0) {
			return results;
		}
		float min = Float.MAX_VALUE;
		float max = -Float.MAX_VALUE;

		for (int x = 0; x < w; ++x) {
			for (int y = 0; y < h; ++y) {
				min = Math.min(min, smooth[x * step][y * step]);
				max = Math.max(max, smooth[x * step][y * step]);
			}
		}
		// Example: contourThreshold 0.5 with min 100 and max 300 gives 200, while contourThreshold
		// 150 is used as the intensity 150 itself.
		final double threshold = contourThreshold <= 1.0 ? min + contourThreshold * (max - min) : contourThreshold;
		final int[][] label = new int[w][h];
		final List<List<Point>> regions = new ArrayList<List<Point>>();

		for (int x = 0; x < w; ++x) {
			for (int y = 0; y < h; ++y) {
				// Only pixels strictly above the threshold start or join regions.
				if (label[x][y] == 0 && smooth[x * step][y * step] > threshold) {
					final List<Point> region = new ArrayList<Point>();
					final List<Point> stack = new ArrayList<Point>();
					stack.add(new Point(x, y));
					// Labels are set when a pixel is pushed, not when it is popped, so each pixel
					// enters the stack once. A label is the region's index plus 1, leaving 0 for
					// unvisited pixels. The explicit stack takes the place of recursion, so large
					// regions do not deepen the call stack.
					label[x][y] = regions.size() + 1;

					while (!stack.isEmpty()) {
						final Point p = stack.remove(stack.size() - 1);
						region.add(p);
						// Neighbours are the four edge-sharing pixels, so pixels touching only at
						// a corner do not join a region.
						final int[][] next = { { p.x + 1, p.y }, { p.x - 1, p.y }, { p.x, p.y + 1 }, { p.x, p.y - 1 } };

						for (int[] n : next) {
							if (n[0] >= 0 && n[1] >= 0 && n[0] < w && n[1] < h && label[n[0]][n[1]] == 0 && smooth[n[0] * step][n[1] * step] > threshold) {
								label[n[0]][n[1]] = regions.size() + 1;
								stack.add(new Point(n[0], n[1]));
							}
						}
					}
					regions.add(region);
				}
			}
		}
		if (regions.isEmpty()) {
			return results;
		}
		final int[] areas = new int[regions.size()];

		for (int i = 0; i < areas.length; ++i) {
			areas[i] = regions.get(i).size();
		}
		final int[] sortedAreas = areas.clone();
		Arrays.sort(sortedAreas);
		// The median area stands for one cell and is kept at least 1; for an even count the upper
		// middle value is used. Example: areas 10, 20 and 45 give cellArea 20.
		final double cellArea = Math.max(1, sortedAreas[sortedAreas.length / 2]);
		final double umPerPixel = camcalMicronsPerPixel * step;
		int cellCount = 0;

		for (List<Point> region : regions) {
			// With cellArea 20, areas 10, 20 and 45 count as 1 (0.5 rounds up), 1 and 2 cells
			// (2.25 rounds down); any region counts as at least 1.
			final int cells = (int) Math.max(1, Math.round(region.size() / cellArea));
			// The total includes regions later rejected by minCells and maxCells.
			cellCount += cells;

			if (cells < minCells || cells > maxCells) {
				continue;
			}
			double sx = 0;
			double sy = 0;

			for (Point p : region) {
				sx += p.x;
				sy += p.y;
			}
			final double cx = sx / region.size();
			final double cy = sy / region.size();
			// The centroid is in reduced pixels, so umPerPixel includes step. The centroid is
			// taken relative to the reduced grid's centre, and fieldOffset is added on both axes.
			// Example: w 100, cx 60 and 0.5 µm per pixel at step 2 give (60 - 50) * 1.0 = 10 µm,
			// plus fieldOffset.
			results.addField((cx - w / 2.0) * umPerPixel + fieldOffset, (cy - h / 2.0) * umPerPixel + fieldOffset);

			if (includeContours) {
				// Contours are multiplied back by step, so they are in snapshot pixels while
				// centres are in micrometers.
				results.addContour(approxShape ? _boundingBox(region, step) : _convexHull(region, step));
			}
		}
		results.setCellCount(cellCount);
		return results;
	}

	/**
	 * The rectangle is grown to include every point of the region, and its corners are the extreme
	 * points themselves, so a one-pixel region gives a zero-size box. Coordinates are scaled by
	 * step into snapshot pixels.
	 */
	private static Polygon _boundingBox(List<Point> region, int step)
	{
		final Rectangle r = new Rectangle(region.get(0));

		for (Point p : region) {
			r.add(p);
		}
		return new Polygon(new int[] { r.x * step, (r.x + r.width) * step, (r.x + r.width) * step, r.x * step },
				new int[] { r.y * step, r.y * step, (r.y + r.height) * step, (r.y + r.height) * step }, 4);
	}

	/** Convex hull by the monotone chain method. */
	private static Polygon _convexHull(List<Point> region, int step)
	{
		final List<Point> pts = new ArrayList<Point>(region);
		pts.sort(new Comparator<Point>() {
			@Override
			public int compare(Point a, Point b) {
				return a.x != b.x ? Integer.compare(a.x, b.x) : Integer.compare(a.y, b.y);
			}
		});
		// An array of twice the point count holds the lower and upper chains together.
		final Point[] hull = new Point[pts.size() * 2];
		int k = 0;

		for (Point p : pts) {
			// A turn that is not strictly positive (cross <= 0) pops the last point, so collinear
			// points are left off the hull.
			while (k >= 2 && _cross(hull[k - 2], hull[k - 1], p) <= 0) {
				--k;
			}
			hull[k++] = p;
		}
		// lower = k + 1 stops the upper chain from popping points of the finished lower chain.
		for (int i = pts.size() - 2, lower = k + 1; i >= 0; --i) {
			final Point p = pts.get(i);

			while (k >= lower && _cross(hull[k - 2], hull[k - 1], p) <= 0) {
				--k;
			}
			hull[k++] = p;
		}
		final Polygon poly = new Polygon();

		// The last hull point repeats the first and is skipped. Math.max keeps a one-point region
		// as a single vertex, and two points give a two-vertex polygon.
		for (int i = 0; i < Math.max(1, k - 1); ++i) {
			poly.addPoint(hull[i].x * step, hull[i].y * step);
		}
		return poly;
	}

	/**
	 * Cross product of o→a and o→b: its sign tells the direction of the turn, and zero means
	 * collinear. Long arithmetic keeps the products of large coordinates from overflowing int.
	 */
	private static long _cross(Point o, Point a, Point b)
	{
		return (long) (a.x - o.x) * (b.y - o.y) - (long) (a.y - o.y) * (b.x - o.x);
	}

}
