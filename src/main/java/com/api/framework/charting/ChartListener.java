package com.api.framework.charting;

public interface ChartListener
{
}
