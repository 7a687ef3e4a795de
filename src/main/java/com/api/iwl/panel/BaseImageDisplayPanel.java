package com.api.iwl.panel;

public class BaseImageDisplayPanel
{
}
