package com.api.applications.boxer.ui.datareview.renderers;

/**
 * A composite renderer: a grid of composite (color) viewers that an image of a stack can be opened
 * in, through the data review model of its focused viewer.
 */
public interface IBaseCompositeRenderer extends IMultipleRendererContainer
{
}
