/*
 * Separates single clicks from double clicks: a press and release within 250 ms that moved less
 * than 10 pixels counts as a click. A first click schedules a timer that calls doSingleClick on
 * the Swing event thread after 300 ms. A press within 250 ms of the previous press marks the next
 * click as second, which cancels that timer and calls doDoubleClick directly from mouseReleased.
 */
package com.api.applications.boxer.utils;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

public abstract class DoubleClickMouseAdapter extends MouseAdapter {
	
	protected Point m_MousePoint;
	protected int   m_MouseClick;
	protected long  m_MouseTime;

	protected Timer m_ClickTimer = null;
	
	protected int m_Interval = 250;
	
	public DoubleClickMouseAdapter() {
	}
	
	
	public DoubleClickMouseAdapter(int interval) {
		m_Interval = interval;
	}
	
	public abstract void doSingleClick(MouseEvent e);
	
	public abstract void doDoubleClick(MouseEvent e);
	
	@Override
	public void mousePressed(MouseEvent e) {		
		m_MousePoint = e.getPoint();
		// BUTTON1 (1) and BUTTON2 (2) mark a first or a second press here, not the physical
		// button.
		m_MouseClick = MouseEvent.BUTTON1;
		if ( System.currentTimeMillis() - m_MouseTime < 250 ) {
			m_MouseClick = MouseEvent.BUTTON2;
		}
		m_MouseTime = System.currentTimeMillis();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		double d;
		double dx = m_MousePoint != null ? e.getPoint().x - m_MousePoint.x : 0.0;
		double dy = m_MousePoint != null ? e.getPoint().y - m_MousePoint.y : 0.0;
		d = Math.sqrt(dx * dx + dy * dy);
		if(d < 10){
			if ( System.currentTimeMillis() - m_MouseTime < 250 ) {
				pMouseClicked(m_MouseClick, e);
			}
		}
	}

	
	
	private void pMouseClicked(int btn, MouseEvent e) {
		// Trace: press at 0, release at 100 schedules the timer; press at 180 (within 250) marks a
		// second press, and its release cancels the timer and fires a double click.
		if(btn == 1 || m_ClickTimer == null) {
			m_ClickTimer = new Timer();
			m_ClickTimer.schedule(new ClickTimerTask(e), 300);
		} 
		else if(btn == 2 && m_ClickTimer != null && e.getButton() == MouseEvent.BUTTON1) {
			m_ClickTimer.cancel();
			doDoubleClick(e);				
		}
	}	
	

	
	class ClickTimerTask extends TimerTask {
		
		private MouseEvent m_Event;
		
		public ClickTimerTask(MouseEvent event) {
			super();
			m_Event = event;
		}
		
		/**
		 * @see java.util.TimerTask#cancel()
		 */
		@Override
		public boolean cancel() {
			boolean result = super.cancel();
			return result;
		}


		/**
		 * @see java.util.TimerTask#run()
		 */
		@Override
		public void run() {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					doSingleClick(m_Event);
				}
			});

		}

	}

		
	
}
