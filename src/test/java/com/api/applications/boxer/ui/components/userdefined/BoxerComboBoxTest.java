/*
 * Shows an 80-pixel-wide BoxerComboBox with a drop-down width of 250 in a real frame, opens its
 * popup, and checks that the popup is at least 250 wide while the box stays 80 wide. Every Swing
 * call runs on the event thread through invokeAndWait, and the frame is disposed in a finally
 * block. A display is needed, because a JFrame cannot be built headless.
 */
package com.api.applications.boxer.ui.components.userdefined;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** A narrow combo box opens a drop-down list at least as wide as its drop-down width. */
public class BoxerComboBoxTest
{
	@Test
	public void dropDownListIsWidenedButTheBoxKeepsItsWidth() throws Exception
	{
		final BoxerComboBox box = new BoxerComboBox(new Object[] { "A fairly long entry of the list", "B" });
		final JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			box.setPreferredSize(new Dimension(80, 24));
			box.setDropDownWidth(250);
			frame.getContentPane().setLayout(new java.awt.FlowLayout());
			frame.getContentPane().add(box);
			frame.pack();
			frame.setVisible(true);
		});
		try {
			// The popup is opened in its own event-thread task. Events it posts are then handled
			// before the next task measures the popup.
			SwingUtilities.invokeAndWait(() -> box.showPopup());
			SwingUtilities.invokeAndWait(() -> {
				// The cast relies on the combo box's first accessible child being its popup menu.
				JPopupMenu popup = (JPopupMenu) box.getAccessibleContext().getAccessibleChild(0);
				assertTrue("popup " + popup.getWidth(), popup.getWidth() >= 250);
				assertEquals(80, box.getWidth());
				box.hidePopup();
			});
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}
}
