package com.api.framework.charting.prefs;

public class ChartingPrefsAdapter
{
}
