package com.api.applications.boxer.ui.panels.utils;

import static org.junit.Assert.assertEquals;

import com.api.applications.boxer.events.LclRangeSliderListener;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The arrow keys move the range slider's thumbs while it is enabled, and nothing once it is
 * disabled, even when it still holds the focus.
 */
public class RangeSliderTest
{
	@Test
	public void arrowKeysMoveAnEnabledSliderOnly() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			RangeSlider slider = new RangeSlider(0, 100);
			AtomicInteger events = new AtomicInteger();
			slider.LocalRangeSliderEvents.addEventListener((LclRangeSliderListener) e -> events.incrementAndGet());
			Component thumbs = slider.getComponent(0);
			_press(thumbs, KeyEvent.VK_RIGHT, 0);
			_press(thumbs, KeyEvent.VK_LEFT, KeyEvent.SHIFT_DOWN_MASK);
			assertEquals("min after the right arrow", 1, slider.getCurrentMinValue());
			assertEquals("max after shift and the left arrow", 99, slider.getCurrentMaxValue());
			assertEquals(2, events.get());

			// disabled with the focus kept: the same keys
			slider.setEnabled(false);
			_press(thumbs, KeyEvent.VK_RIGHT, 0);
			_press(thumbs, KeyEvent.VK_LEFT, KeyEvent.SHIFT_DOWN_MASK);
			assertEquals("min of the disabled slider", 1, slider.getCurrentMinValue());
			assertEquals("max of the disabled slider", 99, slider.getCurrentMaxValue());
			assertEquals("listeners told of the disabled slider", 2, events.get());
		});
	}

	/** The key pressed on the component, as its key listeners hear it when it has the focus. */
	private static void _press(Component c, int key, int modifiers)
	{
		KeyEvent e = new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, key, KeyEvent.CHAR_UNDEFINED);
		for (KeyListener l : c.getKeyListeners())
			l.keyPressed(e);
	}
}
