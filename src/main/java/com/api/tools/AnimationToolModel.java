package com.api.tools;

import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.framework.util.Debug;
import com.api.image.FiveDImage;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Plays the Z sections or time points of the image of a viewer panel as a movie: from the start
 * to the end index, with a delay (ms) between frames and a loop delay (ms) between passes, in
 * the play mode chosen. run() plays in the thread that calls it and returns when the movie ends
 * or when synchronizedStop() is called from another thread.
 */
public class AnimationToolModel
{
	public enum PlayMode
	{
		/** Start to end once. */
		PLAY_METHOD_FORWARD,
		/** End to start once. */
		PLAY_METHOD_BACKWARD,
		/** Start to end, again and again. */
		PLAY_METHOD_LOOP,
		/** Start to end and back, again and again. */
		PLAY_METHOD_PING_PONG
	}

	private ViewerImagePanel m_ViewerImagePanel;
	private IDataReviewViewerModel m_DataReviewModel;
	private PlayMode m_PlayMode = PlayMode.PLAY_METHOD_FORWARD;
	private boolean m_LoopThruZ = true;
	private boolean m_LoopThruT;
	private int m_StartZ;
	private int m_EndZ;
	private int m_StartT;
	private int m_EndT;
	private int m_IncrementZ = 1;
	private int m_IncrementT = 1;
	private int m_Delay;
	private int m_LoopDelay;
	private volatile boolean m_Running;
	/** The thread in run(), null while idle. */
	private Thread m_Thread;
	/** Set while synchronizedStop() has interrupted the thread in run(). */
	private boolean m_StopInterrupt;

	public void setViewerImagePanel(ViewerImagePanel panel, IDataReviewViewerModel model)
	{
		m_ViewerImagePanel = panel;
		m_DataReviewModel = model;
	}

	public void setPlayMode(PlayMode mode)
	{
		m_PlayMode = mode;
	}

	public void setLoopThruZ(boolean loop)
	{
		m_LoopThruZ = loop;
	}

	public void setLoopThruT(boolean loop)
	{
		m_LoopThruT = loop;
	}

	public void setStartZ(int z)
	{
		m_StartZ = z;
	}

	public void setEndZ(int z)
	{
		m_EndZ = z;
	}

	public void setStartT(int t)
	{
		m_StartT = t;
	}

	public void setEndT(int t)
	{
		m_EndT = t;
	}

	/** Z sections from one frame to the next. */
	public void setIncrementZ(int increment)
	{
		m_IncrementZ = increment;
	}

	/** Time points from one frame to the next. */
	public void setIncrementT(int increment)
	{
		m_IncrementT = increment;
	}

	/** Milliseconds between frames. */
	public void setDelay(int delay_ms)
	{
		m_Delay = delay_ms;
	}

	/** Milliseconds between passes of a loop (the Movie Generator's repeat delay). */
	public void setLoopDelay(int delay_ms)
	{
		m_LoopDelay = delay_ms;
	}

	public boolean isRunning()
	{
		return m_Running;
	}

	/**
	 * Plays the movie in the calling thread: returns after the last frame of a Forward or
	 * Backward movie, or when synchronizedStop() is called from another thread. Returns at once
	 * while a movie plays or without a panel.
	 */
	public void run()
	{
		synchronized (this) {
			if (m_Running || m_ViewerImagePanel == null) {
				return;
			}
			m_Running = true;
			m_Thread = Thread.currentThread();
		}
		try {
			_play();
		} catch (InterruptedException ex) {
			if (!_isStopInterrupt()) {
				// interrupted by someone else: the caller's thread keeps the interrupt
				Thread.currentThread().interrupt();
			}
		} catch (Exception ex) {
			Debug.warn(this, "run() - Exception playing the movie.", ex);
		} finally {
			synchronized (this) {
				if (m_StopInterrupt) {
					// synchronizedStop's interrupt may come after the last frame: it is not left
					// on the caller's thread
					Thread.interrupted();
					m_StopInterrupt = false;
				}
				m_Running = false;
				m_Thread = null;
				notifyAll();
			}
		}
	}

	/** Stops playing and waits (at most 2 s) for run() to return. */
	public synchronized void synchronizedStop()
	{
		m_Running = false;
		if (m_Thread == null || m_Thread == Thread.currentThread()) {
			return;
		}
		m_StopInterrupt = true;
		m_Thread.interrupt();

		final long end = System.currentTimeMillis() + 2000;
		long left;

		while (m_Thread != null && (left = end - System.currentTimeMillis()) > 0) {
			try {
				wait(left);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	private synchronized boolean _isStopInterrupt()
	{
		return m_StopInterrupt;
	}

	/** The frame indexes of one pass in play order. */
	int[] framesOfPass(boolean backward)
	{
		final int start = m_LoopThruZ ? m_StartZ : m_StartT;
		final int end = m_LoopThruZ ? m_EndZ : m_EndT;
		final int increment = m_LoopThruZ ? m_IncrementZ : m_IncrementT;
		final int n = Math.abs(end - start) / increment + 1;
		final int step = end >= start ? increment : -increment;
		final int[] frames = new int[n];

		for (int i = 0; i < n; ++i) {
			frames[backward ? n - 1 - i : i] = start + i * step;
		}
		return frames;
	}

	private void _play() throws InterruptedException
	{
		boolean backward = m_PlayMode == PlayMode.PLAY_METHOD_BACKWARD;

		while (m_Running) {
			for (int index : framesOfPass(backward)) {
				if (!m_Running) {
					return;
				}
				_showFrame(index);
				Thread.sleep(Math.max(1, m_Delay));
			}
			if (m_PlayMode == PlayMode.PLAY_METHOD_FORWARD || m_PlayMode == PlayMode.PLAY_METHOD_BACKWARD) {
				break;
			}
			if (m_PlayMode == PlayMode.PLAY_METHOD_PING_PONG) {
				backward = !backward;
			}
			Thread.sleep(m_LoopDelay);
		}
	}

	/**
	 * Shows the frame: through the data review model when there is one (the viewer then loads
	 * that plane, as the dialog's own steps do), else as the current plane of the panel's image.
	 */
	private void _showFrame(final int index) throws InterruptedException
	{
		final IDataReviewViewerModel model = m_DataReviewModel;

		if (model != null) {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run()
					{
						// a frame still queued when synchronizedStop() returned is not shown
						if (!m_Running) {
							return;
						}
						if (m_LoopThruZ) {
							model.setDRZIndex(index);
						} else {
							model.setDRTimeIndex(index);
						}
					}
				});
			} catch (InvocationTargetException ex) {
				Debug.warn(this, "_showFrame() - Exception showing frame " + index, ex);
			}
			return;
		}
		final FiveDImage image = m_ViewerImagePanel.get5DImage();

		if (image == null) {
			return;
		}
		if (m_LoopThruZ) {
			image.setCurrentZSection(Math.min(index, image.getNumZSections() - 1));
		} else {
			image.setCurrentTimePoint(Math.min(index, image.getNumTimePoints() - 1));
		}
		m_ViewerImagePanel.repaint();
	}
}
