package com.api.framework.charting.types.barchart;

public interface IBarChart
{
}
