package com.api.framework.charting;

public class ChartEvent
{
}
