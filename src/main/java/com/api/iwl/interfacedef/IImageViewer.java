/*
 * Contract between an image tool bar and the viewer it drives: the zoom steps and the resets act
 * at once, while each Required and Cancelled pair switches a mouse mode on and off.
 */
package com.api.iwl.interfacedef;

/**
 * The view commands of an image viewer's tool bar: zooming, centring and the interactive modes
 * that a tool starts (Required) and ends (Cancelled).
 */
public interface IImageViewer
{
	public void zoomIn();

	public void zoomOut();

	public void zoomToROIRequired();

	public void zoomToROICancelled();

	public void moveImageRequired();

	public void moveImageCancelled();

	public void measureDistanceRequired();

	public void measureDistanceCancelled();

	public void rotateRuler(double rad);

	public void resetToCenter();

	public void resetToDefault();
}
