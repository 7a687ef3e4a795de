package com.api.applications.boxer.data.volumeviewer;

import com.api.applications.boxer.managers.ConcurrencyManager;
import com.api.framework.util.Debug;
import com.api.iwl.util.PerfUtil;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Background thread for creating animation frames from channel data. This
 * thread creates the display frames in batches that are run on the thread
 * pool, saving the results as each frame is completed. Setting the stop flag
 * terminates the creation of further frames. When this thread finishes, or is
 * stopped, it will notify listeners and set the model's state to "IDLE".
 */
class _VolumeViewerThread_FrameCreator implements Runnable {

	/** The model data. */
	private final VolumeViewerDataModel	m_Model;

	/** The stop indicator. */
	private boolean						m_Stop	= false;

	/** The current number of created views. */
	private int							m_nCreated = 1;

	/**
	 * Constructor.
	 * @param model The model data
	 */
	public _VolumeViewerThread_FrameCreator(VolumeViewerDataModel model) {
		// Setting the state here, not in run(), marks frames as being created as soon as the
		// creator exists; run() always sets it back to IDLE when it ends.
		m_Model = model;

		m_Model.setState(VolumeViewerResources.State.CREATING_FRAMES);

	} // _VolumeViewerThread_FrameCreator

	/**
	 * Stops the processing. Once this method is called, this thread will
	 * terminate completely.
	 */
	public void stop() {
		// The flag is checked inside every pixel and interpolation loop, so work ends at the next
		// check rather than at a frame boundary.
		m_Stop = true;

	} // stop

	@Override
	public void run() {
		try {
			PerfUtil.PerfMark pmark = PerfUtil.getMark(this);

			// Do we have an image stack to work with?
			//
			if (m_Model.getJyImageStack() != null) {

				// Iterate over the channels and get min and max values for the
				// projected data.
				//
				double maxVal = -Double.MAX_VALUE;
				double minVal = Double.MAX_VALUE;
				Point2D minMaxVal;
				int pixelValue;
				for (Integer channelIndex : m_Model.getChannelIndices()) {

					// Get the minimum and maximum pixel values.
					//
					minMaxVal = m_Model.getProjectedDataMinMax(channelIndex);
					// A channel that already has a stored min/max is not scanned again.
					if (minMaxVal != null)
						continue;
					maxVal = -Double.MAX_VALUE;
					minVal = Double.MAX_VALUE;

					// Check the pointer to the channel data.
					//
					short channelData[][][] = m_Model.getChannelData(channelIndex);
					if (channelData != null) {
						for (short zValues[][] : channelData) {
							for (short xValues[] : zValues) {
								for (short pixel : xValues) {
									// The mask reads the short as unsigned 0..65535, e.g. (short)
									// -1 becomes 65535.
									pixelValue = 0xFFFF & pixel;
									if (pixelValue > maxVal)
										maxVal = pixelValue;
									if (pixelValue < minVal)
										minVal = pixelValue;
									if (m_Stop)
										throw new StopException();
								} // for
							} // for
						} // for
						channelData = null;
					} else {
						Debug.info(this, "Invalid image pointer. Channel="
								+ channelIndex);
						continue;
					}

					// Save the data.
					//
					minMaxVal = new Point2D.Double(minVal, maxVal);
					m_Model.setProjectedDataMinMax(channelIndex, minMaxVal);
					pmark.mark("Frame min max calculated for channel "
							+ channelIndex);
				} // for

				// Get the image scale.
				//
				double dx = m_Model.getJyImageStack().getPixelSizeX();
				double dz = m_Model.getJyImageStack().getPixelSizeZ();
				// For example, dx 0.5 and dz 2.0 give 4, so one z slice spans four x pixel widths.
				double pixelScale = dz / dx;

				// Calculate the interpolated frames.
				//
				List<_FrameGenerator> runnables = new ArrayList<_FrameGenerator>();
				int frameIndex = m_Model.getCurrentFrame();

				m_Model.notifyPropertyChange("VV.status",
						"Calculating views...", null);

				// Define the frames to compute: every third frame, starting at
				// the current frame.
				//
				int[] fArray;
				int iter = 0;
				int fDir = 1; // Direction of frame creation.
				int nRotationSteps = 36; // Number of views in a full rotation.
				int theta;

				// 36 / 3 = 12 entries, for theta offsets 0, 3, ..., 33.
				fArray = new int[nRotationSteps / 3];
				for (theta = 0; theta < nRotationSteps; theta += 3) {
					// fDir is fixed at 1, so only the forward branch runs. For example, frameIndex
					// 34 gives 34, 1, 4, ..., 31. Adding nRotationSteps keeps the backward branch
					// non-negative before the modulo.
					fArray[iter++] = fDir < 0 ? (frameIndex
							+ nRotationSteps - theta)
							% nRotationSteps
							: (frameIndex + theta)
									% nRotationSteps;
				} // for

				// The other two batches hold the frames following each frame
				// of the first batch.
				int[] fArray1 = new int[fArray.length];
				int[] fArray2 = new int[fArray.length];
				int array = 0;
				for (int f : fArray) {
					// Offsets +0, +1 and +2 from each entry cover every residue mod 36, so the
					// three batches together build each of the 36 frames exactly once.
					fArray1[array] = (f + 1) % nRotationSteps;
					fArray2[array++] = (f + 2) % nRotationSteps;
				} // for

				// The three batches run in parallel, and each starts at or just after the current
				// frame, so frames near the current view finish first.
				runnables.add(new _FrameGenerator(fArray, pixelScale));
				runnables.add(new _FrameGenerator(fArray1, pixelScale));
				runnables.add(new _FrameGenerator(fArray2, pixelScale));

				// invokeAll blocks until every batch ends. An exception thrown by a batch stays in
				// its Future and does not reach the catch blocks below.
				try {
					// Run the batches and wait for them to complete.
					//
					ConcurrencyManager.s_ThreadPool.invokeAll(runnables);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} // try

				pmark.mark("Frame calculated");
			} // if
		} catch (StopException e) {
			// A stop during the min/max scan lands here; the frame batches handle their own stops.
			m_Model.notifyPropertyChange("VV.status",
					"Calculating views...reset", null);
			Debug.info("Frame creation STOPPED");
		} catch (Exception e) {
			Debug.warn("Frame creation failed", e);
			m_Model.notifyPropertyChange("VV.status",
					"Frame creation failed. See log for details.", true);
		} // try
		// These steps run on every path, including stop and failure, so the model always returns
		// to IDLE and a display refresh (-1) is sent.
		m_Model.notifyPropertyChange("VV.status",
				"Calculating views...done", null);

		m_Model.setState(VolumeViewerResources.State.IDLE);
		m_Model.notifyPropertyChange("VV.status",
				"Finished creating views", null);
		m_Model.notifyPropertyChange("VV.display_frame",
				new Integer(-1), null);

	} // run

	// Thrown to exit processing when the stop flag is set.
	//
	@SuppressWarnings("serial")
	private class StopException extends Exception {
	} // class StopException

	/**
	 * Internal class to simplify image creation. Generates the frames whose
	 * indices are given. Instances of this class are run on the thread pool.
	 */
	private class _FrameGenerator implements Callable<Void> {

		/** The ratio of the z size of each pixel to the x size. */
		private double		m_Dz;

		/** Array of frame indices. */
		private int			m_FArray[];

		/**
		 * Constructor.
		 * @param fArray The array of frame indices to generate
		 * @param dz The ratio of z size of each pixel to the x size
		 */
		public _FrameGenerator(int fArray[], double dz) {
			m_Dz = dz;
			m_FArray = fArray;
		} // _FrameGenerator

		@SuppressWarnings("unchecked")
		@Override
		public Void call() throws Exception {
			try {
				// Frame f is rendered at f * pi/36 radians (5 degrees per frame), e.g. frame 6 at
				// pi/6, so frames 0..35 span 0 to 175 degrees.
				for (int f : m_FArray) {
					// Each frame is rotated by a further 5 degrees.
					_createFrame(f, m_Dz, f * 0.08726646259971647);
					// _createFrame absorbs its own stop, so the flag is checked again here; a
					// frame cut short is neither buffered nor announced.
					if (m_Stop)
						throw new StopException();

					// Create a buffered frame, if necessary.
					//
					if (m_Model.getBufferedFrames()[f] == null)
						m_Model.getBufferedImage(f);

					// Notify observers that a frame has been created and is
					// ready
					// for display.
					//
					m_Model.notifyPropertyChange(
							"VV.display_frame", new Integer(f),
							null);
				} // for
			} catch (StopException e) {
			} // try

			return null;

		} // call

		/**
		 * Creates a frame at a specified angle of rotation for the volume at
		 * model frame index. Image values along sample paths through the
		 * volume are interpolated with bicubic splines, and only the maximum
		 * values along the sampling paths are kept. Note that calculations are
		 * only performed on the data within the region of interest.
		 * @param frame The model frame index
		 * @param dz The ratio of the z size of each pixel to the x size
		 * @param theta The angle of rotation
		 */
		private void _createFrame(int frame, double dz, double theta) {
			assert (theta >= 0) || (theta < Math.PI);

			PerfUtil.PerfMark pmark = PerfUtil.getMark(this);
			try {
				List<Point2D.Double> path;
				short colorIndices[][];
				short colorRow[];
				double px, py, zX;

				// Frame boundaries.
				//
				Rectangle roi = m_Model.getROI();
				// Paths are built around x = 0 and shifted by this ROI centre when sampling.
				double xC = roi.getCenterX();
				double zCOS;
				double tan, cot;

				// Check for a frame at the specified index. Use this if it
				// exists. Otherwise, create a new one.
				//
				_VolumeViewerProjectedData viewChannels = m_Model.getFrames()[frame];
				// A cached frame is reused, and only its missing channels are computed.
				if (viewChannels == null)
					viewChannels = new _VolumeViewerProjectedData();

				// Iterate over the channel list and generate frame.
				//
				for (Integer channelIndex : m_Model.getChannelIndices()) {

					// Do not recreate an image for a previously generated
					// channel.
					//
					if (viewChannels.get(channelIndex) != null)
						continue;
					Debug.debug("   Updating frame " + frame + "; channel = "
							+ channelIndex);

					// Stores the values of each frame.
					//
					colorIndices = new short[roi.width][roi.height];

					// Get the image stack for the current channel of the
					// current time frame.
					//
					short viewImage[][][] = m_Model.getChannelData(channelIndex);
					if (viewImage == null)
						continue;

					// Initialize the path points for the current rotation
					// angle.
					//
					cot = 0;
					zCOS = Math.abs(dz * (viewImage.length - 1));
					double pixelTheta = 1.0; // Increment in the z direction.
					// Integer division: a width of 101 gives -50, so columns -50..50 are sampled.
					px = -roi.width / 2; // Starting x-coordinate.
					int xStart = (int) px;
					int xStop = xStart + roi.width;

					// Calculate the z extent of the ROI.
					//
					int zClipStart = m_Model.getZClipMin();
					int zClipStop = m_Model.getZClipMax();
					// Clip 10..30 gives centre 20 and z offsets -10..10. zCOSShift moves these
					// centred, dz-scaled coordinates back relative to the clip range minimum.
					double zCenter = (zClipStop + zClipStart) / 2.0;
					double zCOSShift = Math.abs(dz
							* (zCenter - m_Model.getZClipRangeMin()));
					double zS = zClipStart - zCenter, zE = zClipStop - zCenter;
					double zSScaled = zS * dz, zEScaled = zE * dz;

					// Generate a sample path for each x column, and keep the
					// maximum pixel intensities.
					//
					for (int jX = xStart; jX < xStop; jX++) {

						px = 1.0 * jX;

						// Generate the image paths.
						//
						path = new ArrayList<Point2D.Double>();
						// These are exact comparisons. Any other angle, including values only near
						// pi/2, takes the general branch.
						if (theta == 0) {

							// Create a horizontal path.
							//
							py = 1.0 * zS;
							// At angle 0 the path is the vertical line x = px, with one sample per
							// z slice, scaled by dz.
							while (py < zE) {
								path.add(new Point2D.Double(px, py * dz));
								py += pixelTheta;
							} // while

						} else if (theta == Math.PI / 2.0) {

							// Paths generated from points on the horizontal
							// axis.
							//
							py = -px;
							if ((py >= zSScaled) && (py <= zEScaled))
								for (int jP = xStart; jP < xStop; jP++)
									path.add(new Point2D.Double(jP, py));

						} else {

							// Paths starting from the upper boundary of the
							// angle.
							double cscTheta = 1.0 / Math.sin(theta);
							tan = Math.tan(Math.PI / 2.0 - theta);
							cot = 1.0 / tan;
							// The path is the line z = zOffset + x * tan. It is sampled once per x
							// column and again once per z slice, so both shallow and steep lines
							// get a sample at every pixel step.
							double zOffset = (-px) * cscTheta;
							for (int jP = xStart; jP < xStop; jP++) {
								zX = zOffset + jP * tan;
								if ((zX >= zSScaled) && (zX <= zEScaled))
									path.add(new Point2D.Double(jP, zX));
							} // for

							// Paths starting from the right boundary of the
							// angle.
							py = zS;
							while (py < zE) {
								double xP = cot * (py * dz - zOffset);
								if (Math.abs(xP) < xStop)
									path.add(new Point2D.Double(xP, py * dz));
								py += pixelTheta;
							} // while

						} // if

						if (jX == 0)
							Debug.debug("   Voxels: " + path.size());

						// Process each path, keeping the maximum values.
						//
						colorRow = colorIndices[jX - xStart];
						for (Point2D.Double P : path) {

							// Get the interpolated image column between the
							// top and bottom of the ROI.
							//
							double interp[] = _cubicinterp(viewImage, xC
									+ P.getX(), zCOSShift + P.getY(), dz,
									roi.y, roi.y + roi.height);
							if (m_Stop)
								throw new StopException();

							// Transfer interpolated points to the destination
							// image intensities.
							//
							for (int k = 0; k < colorRow.length; k++) {
								// Maximum-intensity projection. The stored short is compared as
								// unsigned, and the cast keeps values up to 65535 in its bits.
								if (interp[k] > (0xFFFF & colorRow[k]))
									colorRow[k] = (short) interp[k];

								if (m_Stop)
									throw new StopException();
							} // for
							interp = null;
							if (m_Stop)
								throw new StopException();
						} // for

						path = null;
					} // for
					if (m_Stop)
						throw new StopException();

					viewImage = null;

					// Save the generated frame with the previous frames.
					//
					viewChannels.put(channelIndex, colorIndices);

					colorIndices = null;

					pmark.mark("_createFrame interp "
							+ Math.round(theta * 180.0 / Math.PI));
				} // for

				// Reached only when every channel finished without a stop. A stopped frame is not
				// stored, so a later run rebuilds it and reuses only the channels already cached.
				m_Model.notifyPropertyChange("VV.status",
						"Calculating views..." + (m_nCreated++) + "/"
								+ 36 + " done",
						null);

				// Set the sample results.
				//
				m_Model.getFrames()[frame] = viewChannels;

			} catch (StopException e) {
			} catch (Exception e) {
				Debug.warn("Volume rendering failed", e);
				m_Model
						.notifyPropertyChange(
								"VV.status",
								"Volume rendering failed. See log for details.",
								true);
			} // try

		} // _createFrame

		/** 3rd order implementation of polyinterp. */
		double[] _cubicinterp(short type[][][], double x_, double z_, double pz,
				int top, int bottom) {
			BicubicInterpolator cubic = new BicubicInterpolator();

			// Data is indexed [z][x][y]; an empty stack throws here.
			int Nz = type.length, Nx = type[0].length, Ny = type[0][0].length;
			double range = 65535;
			int x0 = (int) x_, z0 = (int) (z_ / pz);
			double xp[] = new double[Ny];
			double z_n = z_ / pz - z0;
			double x_n = x_ - x0;
			int yIndex;

			// Make sure we have enough points to use a bicubic interpolation
			//
			if ((x0 <= 0) || (x0 >= (Nx - 2)) || (z0 <= 0) || (z0 >= (Nz - 2)))
				return xp;

			yIndex = 0;
			double A[][] = new double[4][4];
			for (int y = top; y < bottom; y++) {
				for (int z = -1; z < 3; z++)
					for (int x = -1; x < 3; x++) {
						// Read the pixel as an unsigned value.
						//
						int pixel = 0xFFFF & type[z0 + z][x0 + x][y];
						A[x + 1][z + 1] = pixel;
					} // for

				// Perform a Bi-cubic spline interpolation
				//
				xp[yIndex] = cubic.getValue(A, x_n, z_n);
				// A cubic can overshoot its knots, so results are capped at the 16-bit maximum.
				if (xp[yIndex] > range)
					xp[yIndex] = range;
				yIndex++;
			} // for

			return xp;
		} // _cubicinterp

		/**
		 * Internal function that bilinearly interpolates an image column at
		 * the given x and z coordinates. Pixels whose surrounding values are
		 * all below the current value are skipped. Returns all zeros if the
		 * image boundaries are exceeded.
		 */
		double[] _interp(double interpolator, short type[][][], double x, double z,
				double pz, int top, int bottom) {

			int Nz = type.length, Nx = type[0].length, Ny = type[0][0].length;
			double range = Integer.MIN_VALUE;
			int x0 = (int) x, z0 = (int) (z / pz);
			double xp[] = new double[Ny];

			try {
				if ((z0 < 0) || (z0 >= (Nz - 1)) || (x0 < 0)
						|| (x0 >= (Nx - 1))) {

					// Return all zeros, if the image boundaries are exceeded.
					//
					Arrays.fill(xp, 0);
					return xp;
				} else {

					double fx = x - x0;
					double fz = z / pz - z0;
					int yIndex = 0;
					short T00[] = type[z0][x0], T10[] = type[z0 + 1][x0], T11[] = type[z0 + 1][x0 + 1], T01[] = type[z0][x0 + 1];
					double fxbar = 1.0 - fx, fzbar = 1.0 - fz;

					assert (top >= 0) && (bottom <= T00.length);
					assert (fzbar <= 1.0) && (fzbar >= 0.0) && (fz <= 1.0)
							&& (fz >= 0.0);
					for (int y = top; y < bottom; y++) {
						double max = xp[yIndex];

						// Do not perform the interpolation if all points
						// surrounding the desired point are less than the
						// maximum value in the current pixel. If there are
						// values higher than this maximum, then interpolate.
						//
						int t00 = 0xFFFF & T00[y];
						int t01 = 0xFFFF & T01[y];
						int t10 = 0xFFFF & T10[y];
						int t11 = 0xFFFF & T11[y];
						if ((t00 < max) && (t01 < max) && (t10 < max)
								&& (t11 < max))
							continue;
						// Bilinear weights: fx = 0.25 and fz = 0.5 give t00 0.375, t01 0.125, t10
						// 0.375 and t11 0.125, which sum to 1.
						xp[yIndex] = fx * fz * t11 + fxbar * fzbar * t00
								+ fx * fzbar * t01 + fxbar * fz * t10;
						yIndex++;

						if (m_Stop)
							throw new StopException();
					} // for
				} // if
			} catch (StopException e) {
			} // try

			return xp;
		} // _interp

	} // class _FrameGenerator

	/**
	 * Bicubic interpolator over a 4x4 grid of knot values.
	 */
	public class BicubicInterpolator {

		/**
		 * Interpolated values of the grid columns.
		 */
		private double[] arr = new double[4];

		/**
		 * Calculate the interpolated value
		 * @param data Our 2-dimensional 4x4 array
		 * @param px The x coordinate
		 * @param py The y coordinate
		 * @return The interpolated value
		 */
		public double getValue(double[][] data, double px, double py) {
			// arr is an instance field that is overwritten on each call, so one instance must not
			// be shared between threads. _cubicinterp creates a new one per call.
			arr[0] = _VolumeViewerThread_FrameCreator.getValue(data[0], py);
			arr[1] = _VolumeViewerThread_FrameCreator.getValue(data[1], py);
			arr[2] = _VolumeViewerThread_FrameCreator.getValue(data[2], py);
			arr[3] = _VolumeViewerThread_FrameCreator.getValue(data[3], py);

			return _VolumeViewerThread_FrameCreator.getValue(arr, px);

		}

	} // class BicubicInterpolator

	/**
	 * Calculates a cubic interpolation.
	 * @param array The knot points
	 * @param p The signed distance from array[1] along the curve
	 * @return The interpolated value
	 */
	public static double getValue(double[] array, double p) {
		// Catmull-Rom form: p = 0 returns array[1] and p = 1 returns array[2]; values between may
		// overshoot the knots.
		return array[1]
				+ 0.5
				* p
				* (array[2]
						- array[0]
						+ p
						* (2.0 * array[0] - 5.0 * array[1] + 4.0 * array[2]
								- array[3] + p * (3.0 * (array[1] - array[2])
								+ array[3] - array[0])));
	} // getValue

} // class _VolumeViewerThread_FrameCreator
