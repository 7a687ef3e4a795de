package com.api.framework.charting.trendline;

public interface ITrendLineModel
{
}
