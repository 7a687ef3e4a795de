package com.api.ui.panels;

public class ImagePanel
{
}
