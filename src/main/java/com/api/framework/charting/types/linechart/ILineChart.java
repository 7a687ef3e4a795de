package com.api.framework.charting.types.linechart;

public interface ILineChart
{
}
