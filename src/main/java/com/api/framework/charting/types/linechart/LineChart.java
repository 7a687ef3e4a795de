package com.api.framework.charting.types.linechart;

public class LineChart
{
}
