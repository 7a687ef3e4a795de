/*
 * Wraps a CountDownTimer panel in a dialog and relays its events to one listener that can be
 * replaced. The caller sets the title, description and seconds, then startTimer packs, centres and
 * shows the dialog and starts the count. When the timer reaches zero the dialog disposes itself
 * before passing the end on.
 */
package com.api.icsconnector.ui.dialogs;

import com.api.applications.boxer.events.CountDownTimerEvent;
import com.api.applications.boxer.events.CountDownTimerListener;
import com.api.icsconnector.ui.panels.CountDownTimer;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JDialog;

/**
 * A dialog that counts down (a CountDownTimer) and closes at the end. One listener, which may be
 * replaced or removed (null) while the timer runs, hears the ticks and the end.
 */
public class CountDownTimerDialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	private final CountDownTimer m_Timer = new CountDownTimer();
	/**
	 * volatile so that a listener set from another thread is seen by the timer's callbacks.
	 */
	private volatile CountDownTimerListener m_Listener = null;

	public CountDownTimerDialog(Window owner)
	{
		super(owner);
		setLayout(new BorderLayout());
		add(m_Timer, BorderLayout.CENTER);
		setResizable(false);
		m_Timer.addCountDownTimerListener(new CountDownTimerListener()
		{
			public void countDownTimerTick(CountDownTimerEvent evt)
			{
				// Reads the field once, so the null check and the call use the same listener even
				// if it is swapped in between.
				CountDownTimerListener l = m_Listener;
				if (l != null)
				{
					l.countDownTimerTick(evt);
				}
			}

			public void countDownTimerFinished(CountDownTimerEvent evt)
			{
				// Closes first, so the listener's finished handler already sees the dialog
				// disposed.
				dispose();
				CountDownTimerListener l = m_Listener;
				if (l != null)
				{
					l.countDownTimerFinished(evt);
				}
			}
		});
	}

	public void setDialogTitle(String title)
	{
		setTitle(title);
	}

	public void setDescription(String description)
	{
		m_Timer.setDescription(description);
	}

	public void setTime(int seconds)
	{
		m_Timer.setTime(seconds);
	}

	public void setCountDownTimerListener(CountDownTimerListener listener)
	{
		m_Listener = listener;
	}

	/**
	 * Shows the dialog (not modal) and starts counting.
	 */
	public void startTimer()
	{
		// Packing before placing lets the centring use the final size.
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
		m_Timer.startTimer();
	}
}
