/*
 * Empty implementations of all five ImageMouseListener callbacks, so a listener can extend this
 * class and override only the events it handles instead of implementing every method.
 */
package com.api.image;

/**
 * An ImageMouseListener that ignores every event; subclasses override the events they need.
 */
public class ImageMouseAdapter implements ImageMouseListener
{
	@Override
	public void mouseClicked(ImageMouseEvent e)
	{
		// no action unless overridden
	}

	@Override
	public void mousePressed(ImageMouseEvent e)
	{
		// no action unless overridden
	}

	@Override
	public void mouseReleased(ImageMouseEvent e)
	{
		// no action unless overridden
	}

	@Override
	public void mouseEntered(ImageMouseEvent e)
	{
		// no action unless overridden
	}

	@Override
	public void mouseExited(ImageMouseEvent e)
	{
		// no action unless overridden
	}
}
