package com.api.framework.charting.types.areachart;

public interface IAreaChart
{
}
