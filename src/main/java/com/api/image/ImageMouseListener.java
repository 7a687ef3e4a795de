/*
 * Mirror of the AWT MouseListener callbacks, each taking an ImageMouseEvent so handlers get image
 * coordinates as well.
 */
package com.api.image;

import java.util.EventListener;

/**
 * Listens to mouse button and enter/exit events over a displayed image.
 */
public interface ImageMouseListener extends EventListener
{
	public void mouseClicked(ImageMouseEvent e);

	public void mousePressed(ImageMouseEvent e);

	public void mouseReleased(ImageMouseEvent e);

	public void mouseEntered(ImageMouseEvent e);

	public void mouseExited(ImageMouseEvent e);
}
