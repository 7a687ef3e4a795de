/*
 * Callback interface that image listeners implement to receive each ImageEvent.
 */
package com.api.image;

import java.util.EventListener;

/**
 * Listens to the changes of an image.
 */
public interface ImageListener extends EventListener
{
	public void imageChanged(ImageEvent event);
}
