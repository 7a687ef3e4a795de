package com.api.ui.renderers;

public interface ImageOverlayRenderer
{
}
