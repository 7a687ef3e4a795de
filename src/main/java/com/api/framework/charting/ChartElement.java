package com.api.framework.charting;

public class ChartElement
{
}
