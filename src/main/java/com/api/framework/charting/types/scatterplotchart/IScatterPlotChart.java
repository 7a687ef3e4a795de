package com.api.framework.charting.types.scatterplotchart;

public interface IScatterPlotChart
{
}
