/*
 * Mirror of the AWT motion callbacks, taking ImageMouseEvent so handlers get image pixels.
 */
package com.api.image;

import java.util.EventListener;

/**
 * Listens to mouse moves and drags over a displayed image.
 */
public interface ImageMouseMotionListener extends EventListener
{
	public void mouseMoved(ImageMouseEvent e);

	public void mouseDragged(ImageMouseEvent e);
}
