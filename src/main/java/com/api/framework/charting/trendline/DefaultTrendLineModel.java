package com.api.framework.charting.trendline;

public class DefaultTrendLineModel
{
}
