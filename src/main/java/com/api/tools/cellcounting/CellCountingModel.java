/*
 * Works in two steps. readIntensityData turns raw bytes into one int intensity per pixel, top row
 * first. countCells thresholds those intensities, flood fills each bright region and keeps the
 * bounding box of every region it accepts, for getCells and the overlay renderer. The intensity
 * array, the frame size and the cell list are shared state, so a count always uses whichever frame
 * was read last.
 */
package com.api.tools.cellcounting;

import java.awt.Rectangle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Counts cells in an unsigned 16 bit frame: pixels brighter than the frame mean plus two
 * standard deviations form cells, one per 8-connected region of at least MIN_CELL_AREA pixels
 * that the cell acceptor (when set) accepts.
 */
public class CellCountingModel
{
	public static final int MIN_CELL_AREA = 4;

	private int[] m_Intensities = new int[0];
	private int m_Width;
	private int m_Height;
	private ICellAcceptor m_CellAcceptor;
	private final List<Rectangle> m_Cells = new ArrayList<Rectangle>();

	public void setCellAcceptorHandler(ICellAcceptor acceptor)
	{
		m_CellAcceptor = acceptor;
	}

	/**
	 * Takes a frame of little endian unsigned 16 bit pixels (low byte first), row by row.
	 *
	 * @param mirrorY the rows are stored bottom row first; they are turned top row first.
	 * @param copy keeps a copy, so later changes of data do not change the counted frame.
	 * @param clearCells forgets the cells of the previous count.
	 */
	public void readIntensityData(byte[] data, int width, int height, boolean mirrorY, boolean copy, boolean clearCells)
	{
		m_Width = width;
		m_Height = height;
		// The byte array must hold at least width*height*2 bytes; with fewer, the buffer read
		// throws partway through.
		m_Intensities = new int[width * height];
		final ByteBuffer buf = ByteBuffer.wrap(copy ? data.clone() : data).order(ByteOrder.LITTLE_ENDIAN);

		for (int y = 0; y < height; ++y) {
			// With mirrorY on a 3 row frame, output row 0 reads stored row 2.
			final int row = mirrorY ? height - 1 - y : y;

			for (int x = 0; x < width; ++x) {
				// The mask turns the signed short into 0 to 65535, so the bytes 0xFF 0xFF give
				// 65535 rather than -1.
				m_Intensities[y * width + x] = buf.getShort((row * width + x) * 2) & 0xFFFF;
			}
		}
		if (clearCells) {
			m_Cells.clear();
		}
	}

	/** Counts the cells of the frame read last; their bounds are kept for getCells. */
	public int countCells()
	{
		m_Cells.clear();
		final int n = m_Intensities.length;

		if (n == 0) {
			return 0;
		}
		double sum = 0;
		double sumSq = 0;

		for (int v : m_Intensities) {
			sum += v;
			sumSq += (double) v * v;
		}
		final double mean = sum / n;
		// The variance is the mean of squares minus the squared mean, floored at zero against
		// rounding. For example, pixels 0, 0, 0, 4 give mean 1, variance 3 and a threshold of
		// about 4.46, so no pixel passes. A flat frame gives a threshold equal to every pixel, and
		// the strict greater-than test counts nothing.
		final double threshold = mean + 2 * Math.sqrt(Math.max(0, sumSq / n - mean * mean));
		final boolean[] seen = new boolean[n];
		// A pixel is pushed at most once because seen is set when it is pushed, so a stack of n
		// entries cannot overflow.
		final int[] stack = new int[n];

		for (int start = 0; start < n; ++start) {
			if (seen[start] || m_Intensities[start] <= threshold) {
				continue;
			}
			int top = 0;
			stack[top++] = start;
			seen[start] = true;
			int area = 0;
			double inten = 0;
			final Rectangle bounds = new Rectangle(start % m_Width, start / m_Width, 1, 1);

			while (top > 0) {
				final int p = stack[--top];
				final int px = p % m_Width;
				final int py = p / m_Width;
				++area;
				inten += m_Intensities[p];
				// Adding both corners makes the box cover the whole pixel, so a lone pixel at (3,
				// 2) has bounds (3, 2, 1, 1).
				bounds.add(px + 1, py + 1);
				bounds.add(px, py);

				// All eight neighbours are tested (the centre is already seen), so pixels touching
				// only diagonally join one region.
				for (int dy = -1; dy <= 1; ++dy) {
					for (int dx = -1; dx <= 1; ++dx) {
						final int nx = px + dx;
						final int ny = py + dy;

						if (nx >= 0 && ny >= 0 && nx < m_Width && ny < m_Height) {
							final int q = ny * m_Width + nx;

							if (!seen[q] && m_Intensities[q] > threshold) {
								seen[q] = true;
								stack[top++] = q;
							}
						}
					}
				}
			}
			// Regions below MIN_CELL_AREA are dropped before the acceptor is asked. The acceptor
			// gets the mean intensity: 4 pixels summing to 8000 give 2000.
			if (area >= MIN_CELL_AREA && (m_CellAcceptor == null || m_CellAcceptor.acceptCell(bounds, area, inten / area))) {
				m_Cells.add(bounds);
			}
		}
		return m_Cells.size();
	}

	/** Bounding boxes of the cells of the last count, in image pixels. */
	public List<Rectangle> getCells()
	{
		// A new list, though the rectangles in it are the model's own.
		return new ArrayList<Rectangle>(m_Cells);
	}
}
