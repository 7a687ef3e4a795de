package com.api.tools;

import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.framework.util.Debug;
import com.api.image.FiveDImage;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Plays the Z sections or time points of the image of a viewer panel as a movie: from the start
 * to the end index, with a delay (ms) between frames and a loop delay (tenths of a second)
 * between passes, in the play mode chosen. run() plays on its own thread until
 * synchronizedStop().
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
	private int m_Delay;
	private int m_LoopDelay;
	private volatile boolean m_Running;
	private Thread m_Thread;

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

	/** Milliseconds between frames. */
	public void setDelay(int delay_ms)
	{
		m_Delay = delay_ms;
	}

	/** Tenths of a second between passes of a loop. */
	public void setLoopDelay(int delay_tenths)
	{
		m_LoopDelay = delay_tenths;
	}

	public boolean isRunning()
	{
		return m_Running;
	}

	/** Starts playing on a new thread; does nothing while playing or without a panel. */
	public synchronized void run()
	{
		if (m_Running || m_ViewerImagePanel == null) {
			return;
		}
		m_Running = true;
		m_Thread = new Thread(this::_play, "AnimationToolModel");
		m_Thread.setDaemon(true);
		m_Thread.start();
	}

	/** Stops playing and waits for the player thread to end. */
	public void synchronizedStop()
	{
		Thread thread;

		synchronized (this) {
			m_Running = false;
			thread = m_Thread;
			m_Thread = null;
		}
		if (thread != null && thread != Thread.currentThread()) {
			thread.interrupt();
			try {
				thread.join(2000);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** The frame indexes of one pass in play order. */
	int[] framesOfPass(boolean backward)
	{
		final int start = m_LoopThruZ ? m_StartZ : m_StartT;
		final int end = m_LoopThruZ ? m_EndZ : m_EndT;
		final int n = Math.abs(end - start) + 1;
		final int step = end >= start ? 1 : -1;
		final int[] frames = new int[n];

		for (int i = 0; i < n; ++i) {
			frames[backward ? n - 1 - i : i] = start + i * step;
		}
		return frames;
	}

	private void _play()
	{
		boolean backward = m_PlayMode == PlayMode.PLAY_METHOD_BACKWARD;

		try {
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
				Thread.sleep(m_LoopDelay * 100L);
			}
		} catch (InterruptedException ex) {
			// stopped
		} catch (Exception ex) {
			Debug.warn(this, "_play() - Exception playing the movie.", ex);
		} finally {
			m_Running = false;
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
				SwingUtilities.invokeAndWait(() -> {
					if (m_LoopThruZ) {
						model.setDRZIndex(index);
					} else {
						model.setDRTimeIndex(index);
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
