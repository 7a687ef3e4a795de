package com.api.framework.charting.renderers;

public interface IChartRenderer
{
}
