/*
 * Checks the press rules of SplitToolbarButton and ActionButton on the event thread. A sticky
 * split button stays acting through repeated presses until endStickyAction, while a plain one is
 * neither acting nor selected after a press. Drop-down listeners do not hear a press of the main
 * part. setActionListener leaves only the listener it is given. Each test records listener calls
 * in a list and compares it with the expected calls.
 */
package com.api.applications.boxer.ui.components.userdefined;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The press rules of the tool bar buttons: split buttons, sticky actions, listener replacement. */
public class ButtonsTest
{
	/**
	 * A blank 8x8 image icon lets the buttons be built without loading any image file.
	 */
	private static final Icon ICON = new ImageIcon(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB));

	@Test
	public void stickySplitButtonActsUntilEndedAndPlainOneIsReleasedAfterEachPress() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			SplitToolbarButton sticky = new SplitToolbarButton(ICON);
			sticky.setSticky(true);
			List<String> order = new ArrayList<String>();
			sticky.addActionListener(e -> order.add("main"));
			sticky.getMainButton().doClick();
			assertEquals(1, order.size());
			assertTrue(sticky.isActing());
			// A second press of a sticky button does not toggle its action off; only
			// endStickyAction ends it.
			sticky.getMainButton().doClick();
			assertTrue("a second press keeps the sticky action", sticky.isActing());
			sticky.endStickyAction();
			assertFalse(sticky.isActing());

			SplitToolbarButton plain = new SplitToolbarButton(ICON);
			plain.getMainButton().doClick();
			assertFalse(plain.isActing());
			assertFalse(plain.getMainButton().isSelected());
		});
	}

	@Test
	public void dropDownListenersHearTheDropDownButNotTheMainPart() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			SplitToolbarButton button = new SplitToolbarButton(ICON);
			List<String> heard = new ArrayList<String>();
			button.addDropDownActionListener(e -> heard.add("drop"));
			button.addActionListener(e -> heard.add("main"));
			button.getMainButton().doClick();
			// Only the main listener ran, although the drop-down listener was added first.
			assertEquals(List.of("main"), heard);
		});
	}

	@Test
	public void setActionListenerReplacesEveryEarlierListener() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			List<String> heard = new ArrayList<String>();
			ActionButton button = new ActionButton("Go");
			button.addActionListener(e -> heard.add("old"));
			ActionListener replacement = e -> heard.add("new");
			button.setActionListener(replacement);
			button.doClick();
			assertEquals(List.of("new"), heard);
			// A listener count of one shows the old listener was removed, not just bypassed.
			assertEquals(1, button.getActionListeners().length);
		});
	}
}
