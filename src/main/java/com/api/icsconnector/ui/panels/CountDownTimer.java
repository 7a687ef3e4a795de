/*
 * Holds the seconds left in m_SecondsLeft and lowers it by one each time a one-second Swing timer
 * fires, so ticks and listener calls run on the Swing event thread. Each tick updates the label
 * and notifies every listener with the new count. When the count reaches zero the timer stops and
 * listeners get a finished event. setTime sets the start value before startTimer, and a restart
 * continues from whatever is left.
 */
package com.api.icsconnector.ui.panels;

import com.api.applications.boxer.events.CountDownTimerEvent;
import com.api.applications.boxer.events.CountDownTimerListener;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * Counts down a number of seconds and shows the time left (m:ss) under a description. Listeners
 * hear each tick (with the seconds left) and the end.
 */
public class CountDownTimer extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final JLabel m_DescriptionLabel = new JLabel("", SwingConstants.CENTER);
	private final JLabel m_TimeLabel = new JLabel("", SwingConstants.CENTER);
	/**
	 * Copy-on-write lets a listener be added while events are being delivered without disturbing
	 * the loop.
	 */
	private final List<CountDownTimerListener> m_Listeners = new CopyOnWriteArrayList<CountDownTimerListener>();
	private final Timer m_Timer;
	private int m_SecondsLeft = 0;

	public CountDownTimer()
	{
		super(new BorderLayout(10, 10));
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		m_TimeLabel.setFont(m_TimeLabel.getFont().deriveFont(Font.BOLD, 24f));
		add(m_DescriptionLabel, BorderLayout.NORTH);
		add(m_TimeLabel, BorderLayout.CENTER);
		m_Timer = new Timer(1000, new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				_tick();
			}
		});
		_showTime();
	}

	public void setDescription(String description)
	{
		m_DescriptionLabel.setText(description);
	}

	/**
	 * The seconds to count down from.
	 */
	public void setTime(int seconds)
	{
		// Negative values become 0. A timer started at 0 finishes on its first tick, one second
		// later.
		m_SecondsLeft = Math.max(0, seconds);
		_showTime();
	}

	public void addCountDownTimerListener(CountDownTimerListener listener)
	{
		m_Listeners.add(listener);
	}

	public void startTimer()
	{
		m_Timer.start();
	}

	public boolean isRunning()
	{
		return m_Timer.isRunning();
	}

	private void _tick()
	{
		// Clamped at 0 so that extra firings never go negative. With setTime(2), the first tick
		// reports 1 and the second reports 0, followed by the finished event.
		m_SecondsLeft = Math.max(0, m_SecondsLeft - 1);
		_showTime();
		CountDownTimerEvent tick = new CountDownTimerEvent(CountDownTimerEvent.EID_TIMER_TICK, this, Integer.valueOf(m_SecondsLeft));
		for (CountDownTimerListener l : m_Listeners)
		{
			l.countDownTimerTick(tick);
		}
		if (m_SecondsLeft == 0)
		{
			// Stopped before the finished event, so a listener already sees isRunning as false.
			m_Timer.stop();
			CountDownTimerEvent end = new CountDownTimerEvent(CountDownTimerEvent.EID_TIMER_FINISHED, this, Integer.valueOf(0));
			for (CountDownTimerListener l : m_Listeners)
			{
				l.countDownTimerFinished(end);
			}
		}
	}

	private void _showTime()
	{
		// Shows minutes and zero-padded seconds: 125 seconds gives "2:05".
		m_TimeLabel.setText(String.format("%d:%02d", m_SecondsLeft / 60, m_SecondsLeft % 60));
	}
}
