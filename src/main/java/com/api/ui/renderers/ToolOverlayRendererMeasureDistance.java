package com.api.ui.renderers;

public class ToolOverlayRendererMeasureDistance
{
}
