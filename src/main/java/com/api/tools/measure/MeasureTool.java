package com.api.tools.measure;

/**
 * A measuring tool attached to an image panel.
 */
public interface MeasureTool
{
	/** Whether the tool ignores the mouse for now. */
	public boolean isFrozen();

	/** Whether a measured point is being dragged. */
	public boolean isMoving();
}
