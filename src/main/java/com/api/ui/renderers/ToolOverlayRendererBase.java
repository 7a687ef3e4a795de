package com.api.ui.renderers;

public class ToolOverlayRendererBase
{
}
