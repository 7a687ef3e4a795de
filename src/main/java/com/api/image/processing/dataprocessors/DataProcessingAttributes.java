/*
 * Common base of processor settings: clear resets them, isConfiguredForProcessing says whether to
 * act, and clone copies them.
 */
package com.api.image.processing.dataprocessors;

/**
 * The settings of a data processor, which can be stored and handed to another processor.
 */
public abstract class DataProcessingAttributes implements Cloneable
{
	/** Resets the settings, so that the processor changes nothing. */
	public abstract void clear();

	/** Whether the settings ask the processor to change the data. */
	public abstract boolean isConfiguredForProcessing();

	@Override
	public Object clone()
	{
		// Object.clone makes a shallow copy; the exception cannot arise because the class is
		// Cloneable.
		try {
			return super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
