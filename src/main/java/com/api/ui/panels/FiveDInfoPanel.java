package com.api.ui.panels;

public class FiveDInfoPanel
{
}
