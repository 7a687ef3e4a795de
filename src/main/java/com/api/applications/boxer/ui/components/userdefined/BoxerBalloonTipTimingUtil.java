/*
 * A static helper that shows a BoxerBalloonTip and hides it with a single-shot Swing Timer kept in
 * the balloon's m_HideTimer. The timer can also take the balloon out of its parent.
 */
package com.api.applications.boxer.ui.components.userdefined;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Shows balloon tips for a limited time.
 */
public class BoxerBalloonTipTimingUtil
{
	private BoxerBalloonTipTimingUtil()
	{
	}

	/**
	 * Shows the balloon and hides it again after the given time. Showing it again before then
	 * starts the time anew. A balloon that is closed when done is also taken out of its window.
	 *
	 * @param balloon the balloon to show
	 * @param time_ms how long it stays visible, in milliseconds
	 * @param closeWhenDone whether the balloon is removed from its window when the time is up
	 */
	public static void showTimedBalloon(final BoxerBalloonTip balloon, int time_ms, final boolean closeWhenDone)
	{
		// The earlier timer is stopped so it cannot hide the balloon before the new time is up.
		if (balloon.m_HideTimer != null) {
			balloon.m_HideTimer.stop();
		}
		// setVisible(true) places the balloon first, adding it back to the window's layer if it
		// was removed earlier.
		balloon.setVisible(true);
		Timer timer = new Timer(time_ms, new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				balloon.setVisible(false);
				if (closeWhenDone) {
					Container parent = balloon.getParent();
					if (parent != null) {
						// Once removed, the balloon comes back only when a later setVisible(true)
						// runs refreshLocation.
						parent.remove(balloon);
						parent.repaint();
					}
				}
			}
		});
		// The timer fires only once.
		timer.setRepeats(false);
		balloon.m_HideTimer = timer;
		timer.start();
	}
}
