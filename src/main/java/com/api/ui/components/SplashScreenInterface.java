/*
 * Lets start-up code report its progress as one line of text.
 */
package com.api.ui.components;

/**
 * A splash screen that shows the progress of the start as a line of text.
 */
public interface SplashScreenInterface
{
	public void setText(String text);
}
