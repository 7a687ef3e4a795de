/*
 * Lays out the RIFF headers in the constructor with placeholder sizes and remembers where they
 * sit. Frames are then appended as "00db" chunks, with a 16 byte index entry per frame collected
 * in memory. finishAVI appends the index, seeks back to fill in the real sizes and frame counts,
 * and closes the file. Calls must run in the order constructor, addImage, then finishAVI; after
 * either close the object cannot be used.
 */
package com.api.applications.boxer.utils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes a movie as an uncompressed AVI file: 24-bit frames of a fixed size at a fixed frame
 * rate. The file is opened by the constructor; addImage appends a frame (scaled to the movie's
 * size when it differs), finishAVI writes the index and the final sizes and closes the file, and
 * closeFileIOStream closes it unfinished.
 */
public class SaveAviMovieUtility
{
	/**
	 * Set in the main header's flags to mark that an idx1 index follows the frames.
	 */
	private static final int AVIF_HASINDEX = 0x10;
	private static final int AVIIF_KEYFRAME = 0x10;

	private final RandomAccessFile m_File;
	private final int m_Width;
	private final int m_Height;
	private final int m_FrameSize;
	/**
	 * Four little-endian ints per frame: chunk id, flags, offset and size.
	 */
	private final ByteArrayOutputStream m_Index = new ByteArrayOutputStream();
	private int m_Frames = 0;
	/** File offsets of the values that finishAVI fills in. */
	private long m_RiffSizePos;
	private long m_AvihFramesPos;
	private long m_StrhLengthPos;
	private long m_MoviSizePos;
	private long m_MoviStart;

	/**
	 * Creates the file and writes the headers.
	 *
	 * @param file the movie file; an existing file is replaced
	 * @param width the width of the frames in pixels
	 * @param height the height of the frames in pixels
	 * @param framesPerSecond the frame rate
	 * @param expectedFrames the number of frames the movie will have
	 */
	public SaveAviMovieUtility(File file, int width, int height, double framesPerSecond, int expectedFrames) throws IOException
	{
		if (width <= 0 || height <= 0)
			throw new IllegalArgumentException("Invalid movie size " + width + "x" + height);
		m_Width = width;
		m_Height = height;
		// Width 5 and height 2 give rows of 16 bytes and a frame of 32 bytes.
		m_FrameSize = _rowSize() * height;
		// The old file is deleted first because opening a RandomAccessFile in "rw" mode keeps an
		// existing file's length, which would leave stale bytes after a shorter movie.
		if (file.exists() && !file.delete())
			throw new IOException("Cannot replace " + file.getAbsolutePath());
		m_File = new RandomAccessFile(file, "rw");

		int scale = 1000;
		// Rate over scale gives the frame rate; 25 fps writes rate 25000 and scale 1000, and 12.5
		// fps writes 12500.
		int rate = (int) Math.max(1, Math.round(framesPerSecond * scale));
		// Guards against a zero frame rate; 25 fps gives 40000 microseconds per frame.
		int microSecPerFrame = (int) Math.round(1000000.0 / Math.max(framesPerSecond, 1e-6));

		_fourcc("RIFF");
		m_RiffSizePos = m_File.getFilePointer();
		_int(0);
		_fourcc("AVI ");

		_fourcc("LIST");
		// The hdrl list holds its four-byte type, avih, and an strl list with strh and strf, which
		// adds up to 192 bytes.
		_int(4 + (8 + 56) + (8 + 4 + (8 + 56) + (8 + 40)));
		_fourcc("hdrl");
		_fourcc("avih");
		_int(56);
		_int(microSecPerFrame);
		// Estimated bytes per second, the frame size times the rounded frame rate, capped at
		// Integer.MAX_VALUE.
		_int((int) Math.min(Integer.MAX_VALUE, (long) m_FrameSize * Math.max(1, Math.round(framesPerSecond))));
		_int(0);
		_int(AVIF_HASINDEX);
		m_AvihFramesPos = m_File.getFilePointer();
		// Written as a placeholder; finishAVI replaces it with the number of frames actually
		// added.
		_int(expectedFrames);
		_int(0);
		_int(1);
		_int(m_FrameSize);
		_int(width);
		_int(height);
		_int(0);
		_int(0);
		_int(0);
		_int(0);

		_fourcc("LIST");
		// The strl list type plus the strh and strf chunks adds up to 116 bytes.
		_int(4 + (8 + 56) + (8 + 40));
		_fourcc("strl");
		_fourcc("strh");
		_int(56);
		_fourcc("vids");
		_fourcc("DIB ");
		_int(0);
		_short(0);
		_short(0);
		_int(0);
		_int(scale);
		_int(rate);
		_int(0);
		m_StrhLengthPos = m_File.getFilePointer();
		_int(expectedFrames);
		_int(m_FrameSize);
		_int(-1);
		_int(0);
		_short(0);
		_short(0);
		_short(width);
		_short(height);
		_fourcc("strf");
		_int(40);
		// A positive height in this 40 byte bitmap header means rows are stored bottom up, which
		// is why addImage flips them.
		_int(40);
		_int(width);
		_int(height);
		_short(1);
		_short(24);
		// Compression 0 means uncompressed RGB, matching the 24 bits per pixel above.
		_int(0);
		_int(m_FrameSize);
		_int(0);
		_int(0);
		_int(0);
		_int(0);

		_fourcc("LIST");
		m_MoviSizePos = m_File.getFilePointer();
		_int(0);
		// Index offsets and the movi list size are measured from the position of the "movi" tag.
		m_MoviStart = m_File.getFilePointer();
		_fourcc("movi");
	}

	private int _rowSize()
	{
		return ((m_Width * 3) + 3) & ~3;
	}

	/**
	 * Appends a frame. An image of another size is scaled to the movie's size.
	 */
	public void addImage(BufferedImage image) throws IOException
	{
		BufferedImage frame = image;
		// Images of another type are also redrawn into INT_RGB, with transparent pixels painted
		// black.
		if (image.getWidth() != m_Width || image.getHeight() != m_Height || image.getType() != BufferedImage.TYPE_INT_RGB)
		{
			frame = new BufferedImage(m_Width, m_Height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = frame.createGraphics();
			g.drawImage(image, 0, 0, m_Width, m_Height, Color.BLACK, null);
			g.dispose();
		}
		int rowSize = _rowSize();
		byte[] data = new byte[m_FrameSize];
		int[] rgb = new int[m_Width];
		// DIB rows go from the bottom up, each pixel as blue, green, red
		for (int y = 0; y < m_Height; y++)
		{
			// Row y of the output is image row height - 1 - y, and padding bytes at the end of
			// each row stay 0.
			frame.getRGB(0, m_Height - 1 - y, m_Width, 1, rgb, 0, m_Width);
			int p = y * rowSize;
			for (int x = 0; x < m_Width; x++)
			{
				data[p++] = (byte) (rgb[x] & 0xff);
				data[p++] = (byte) ((rgb[x] >> 8) & 0xff);
				data[p++] = (byte) ((rgb[x] >> 16) & 0xff);
			}
		}
		// Taken before the chunk header is written, so the offset points at the "00db" tag.
		long offset = m_File.getFilePointer() - m_MoviStart;
		_fourcc("00db");
		_int(m_FrameSize);
		m_File.write(data);

		_indexInt(0x62643030); // "00db"
		_indexInt(AVIIF_KEYFRAME);
		_indexInt((int) offset);
		_indexInt(m_FrameSize);
		m_Frames++;
	}

	/**
	 * Writes the index and the sizes and closes the file.
	 */
	public void finishAVI() throws IOException
	{
		try
		{
			// Marks the end of the frame data, before idx1, for the movi list size.
			long moviEnd = m_File.getFilePointer();
			_fourcc("idx1");
			_int(m_Index.size());
			m_File.write(m_Index.toByteArray());
			long end = m_File.getFilePointer();

			m_File.seek(m_RiffSizePos);
			// The RIFF size excludes the 8 bytes of the "RIFF" tag and the size field.
			_int((int) (end - 8));
			m_File.seek(m_MoviSizePos);
			_int((int) (moviEnd - m_MoviStart));
			m_File.seek(m_AvihFramesPos);
			_int(m_Frames);
			m_File.seek(m_StrhLengthPos);
			_int(m_Frames);
		}
		finally
		{
			// The file is closed even when filling in the sizes fails.
			m_File.close();
		}
	}

	/**
	 * Closes the file without finishing it.
	 */
	public void closeFileIOStream() throws IOException
	{
		// Leaves the placeholder sizes and frame counts in the file and writes no index.
		m_File.close();
	}

	private void _fourcc(String code) throws IOException
	{
		m_File.write(code.getBytes("US-ASCII"));
	}

	private void _int(int v) throws IOException
	{
		m_File.write(v & 0xff);
		m_File.write((v >> 8) & 0xff);
		m_File.write((v >> 16) & 0xff);
		m_File.write((v >> 24) & 0xff);
	}

	private void _short(int v) throws IOException
	{
		m_File.write(v & 0xff);
		m_File.write((v >> 8) & 0xff);
	}

	private void _indexInt(int v)
	{
		m_Index.write(v & 0xff);
		m_Index.write((v >> 8) & 0xff);
		m_Index.write((v >> 16) & 0xff);
		m_Index.write((v >> 24) & 0xff);
	}
}
